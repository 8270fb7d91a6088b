/*
 * Forwards every mouse click on the slider to MainForm.onSliderDoubleClick without filtering, so
 * checking the click count is left to the form.
 */
package klaim.server.mainform;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Двойной щелчок по ползунку ставит оптимальное количество строк
 */
public class CubeSizeMouseListener extends MouseAdapter {

    private final MainForm form;

    public CubeSizeMouseListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        form.onSliderDoubleClick(evt);
    }
}
