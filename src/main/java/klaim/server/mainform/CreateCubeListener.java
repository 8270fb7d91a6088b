package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Создать": пустая спецификация нового куба
 */
public class CreateCubeListener implements ActionListener {

    private final MainForm form;

    public CreateCubeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only forwards the event; the form builds the empty specification for the new cube.
        form.createCube(evt);
    }
}
