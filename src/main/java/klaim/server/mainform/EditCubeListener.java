package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Изменить": спецификация выбранного куба
 */
public class EditCubeListener implements ActionListener {

    private final MainForm form;

    public EditCubeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only forwards the event. All the work is done in the form's editCube.
        form.editCube(evt);
    }
}
