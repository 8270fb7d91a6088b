/*
 * Forwards each press of the work-folder "change" button to MainForm.chooseWorkFolder with the
 * event unchanged; the listener holds only the form.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Изменить" рабочей папки
 */
public class ChooseFolderListener implements ActionListener {

    private final MainForm form;

    public ChooseFolderListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.chooseWorkFolder(evt);
    }
}
