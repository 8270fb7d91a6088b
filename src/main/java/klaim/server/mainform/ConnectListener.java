/*
 * Forwards each press of the connect/disconnect button to MainForm.toggleConnection; which action
 * runs is decided by the form, not here.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Подключиться" / "Отключиться"
 */
public class ConnectListener implements ActionListener {

    private final MainForm form;

    public ConnectListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.toggleConnection(evt);
    }
}
