/*
 * Forwards each press of the "change" button for this computer's address to
 * MainForm.changeMainNode.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Изменить" адреса этого компьютера
 */
public class MainNodeListener implements ActionListener {

    private final MainForm form;

    public MainNodeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.changeMainNode(evt);
    }
}
