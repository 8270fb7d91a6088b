package klaim.server.mainform;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Ползунок количества строк тестового куба: переносит значение в поле
 */
public class CubeSizeChangeListener implements ChangeListener {

    private final MainForm form;

    public CubeSizeChangeListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        form.syncCubeSizeField(evt);
    }
}
