/*
 * Collects compiler diagnostics into one text, keeping the first two lines of each Russian-locale
 * message, with each entry followed by CRLF blank lines.
 */
package klaim.cube;

import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;

class Diagnostics implements DiagnosticListener {
    String text = "";
    @Override
    public void report(Diagnostic diagnostic) {
        String m = diagnostic.getMessage(new Locale("ru"));
        String[] line = m.split("\n");
        text += line[0] + "\r\n" + (line.length > 1?line[1] + "\r\n":"") + "\r\n\r\n";
    }
}
