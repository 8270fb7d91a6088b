package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Лимиты"
 */
public class LimitsListener implements ActionListener {

    private final MainForm form;

    public LimitsListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only forwards the event to the form's openLimits.
        form.openLimits(evt);
    }
}
