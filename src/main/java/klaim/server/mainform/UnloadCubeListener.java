/*
 * Forwards each press of the "Unload" button to MainForm.unloadSelectedCube; which cube is
 * affected is decided by the form.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Выгрузить"
 */
public class UnloadCubeListener implements ActionListener {

    private final MainForm form;

    public UnloadCubeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.unloadSelectedCube(evt);
    }
}
