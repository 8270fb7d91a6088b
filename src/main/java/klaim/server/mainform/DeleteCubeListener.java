/*
 * Forwards each press of the "Delete" button to MainForm.deleteCube; the listener holds no state
 * beyond the form.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Удалить"
 */
public class DeleteCubeListener implements ActionListener {

    private final MainForm form;

    public DeleteCubeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.deleteCube(evt);
    }
}
