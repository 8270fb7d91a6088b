package klaim.server.mainform;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Поле количества строк тестового куба: двигает ползунок и пересчитывает объём на диске
 */
public class CubeSizeFieldListener implements PropertyChangeListener {

    private final MainForm form;

    public CubeSizeFieldListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        form.updateDiskEstimate(evt);
    }
}
