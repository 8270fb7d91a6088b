package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Доступ": пользователи и роли
 */
public class AccessListener implements ActionListener {

    private final MainForm form;

    public AccessListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only forwards the event; the form itself decides how the access window is opened.
        form.openAccess(evt);
    }
}
