/*
 * Accepts the test-cube row-count field only when its text parses as a number within the slider's
 * current bounds.
 */
package klaim.server.mainform;

import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

/**
 * Количество строк тестового куба должно быть целым числом в пределах ползунка
 */
public class CubeSizeVerifier extends InputVerifier {

    private final MainForm form;

    public CubeSizeVerifier(MainForm form) {
        this.form = form;
    }

    @Override
    public boolean verify(JComponent input) {
        JFormattedTextField field = (JFormattedTextField) input;
        try {
            // Parsing goes through the field's own formatter, so the text being typed is checked
            // before it is committed; unparsable text gives false.
            int rows = ((Number) field.getFormatter().stringToValue(field.getText())).intValue();
            // Both bounds are inclusive: with a slider of 1..100, 100 passes and 101 fails.
            return rows >= form.cubeSizeSlider.getMinimum() && rows <= form.cubeSizeSlider.getMaximum();
        } catch (ParseException ex) {
            return false;
        }
    }
}
