package klaim.server.mainform;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Поле "Адрес главного узла": адрес применяется, когда поле блокируется перед подключением
 */
public class OwnAddressListener implements PropertyChangeListener {

    private final MainForm form;

    public OwnAddressListener(MainForm form) {
        this.form = form;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
            form.applyOwnAddress(evt);
        }
    }
}
