/*
 * Forwards each press of the load/abort button to MainForm.toggleLoad; which action runs is
 * decided by the form.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Загрузить" / "Прервать"
 */
public class LoadCubeListener implements ActionListener {

    private final MainForm form;

    public LoadCubeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.toggleLoad(evt);
    }
}
