/*
 * Forwards each press of the start/stop generation button to MainForm.toggleGeneration; which
 * action runs is decided by the form.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Запустить генерацию" / "Остановить генерацию"
 */
public class GenerateListener implements ActionListener {

    private final MainForm form;

    public GenerateListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.toggleGeneration(evt);
    }
}
