/*
 * Forwards each press of the start/stop cluster button to MainForm.toggleCluster; which action
 * runs is decided by the form, not here.
 */
package klaim.server.mainform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Кнопка "Стартовать кластер" / "Остановить кластер"
 */
public class ClusterListener implements ActionListener {

    private final MainForm form;

    public ClusterListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        form.toggleCluster(evt);
    }
}
