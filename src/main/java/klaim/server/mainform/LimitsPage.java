/*
 * Shows licence limits in two forms: a Swing dialog with the computer code, licensed cores and
 * expiry, and a static HTML fragment with cube, user and node limits. In both, a zero value stands
 * for a missing licence key.
 */
package klaim.server.mainform;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Лимиты лицензии: окно главной формы и страница администратора
 */
public class LimitsPage extends JDialog {

    /**
     * A cores value of 0 shows the demo-mode text; a time of 0 shows that there is no key,
     * otherwise time is read as epoch milliseconds for a Date.
     */
    public LimitsPage(int id, int cores, long time) {
        setTitle("Лимиты");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JLabel label = new JLabel("<html>Код компьютера: " + id
                + "<br>Лицензировано ядер: " + (cores == 0 ? "нет лицензионного ключа (демо-режим)" : cores)
                + "<br>Срок действия лицензии: " + (time == 0 ? "нет лицензионного ключа" : new Date(time)));
        label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton closeButton = new JButton("Закрыть");
        // The close button and the window's own close both dispose the dialog rather than just
        // hiding it.
        closeButton.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(closeButton);
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Packing first fixes the final size, so centring on the screen with a null parent uses
        // the real dimensions.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Builds a table of the three limits as an HTML string; each value goes through limit, so
     * zeros become the demo-mode text.
     */
    public static String render(int cubeLimit, int userLimit, int nodeLimit) {
        return "<h3>Лимиты</h3>\n"
                + "<table border=\"1\">\n"
                + "    <tr><td>Кубов</td><td>" + limit(cubeLimit) + "</td></tr>\n"
                + "    <tr><td>Пользователей</td><td>" + limit(userLimit) + "</td></tr>\n"
                + "    <tr><td>Узлов</td><td>" + limit(nodeLimit) + "</td></tr>\n"
                + "</table>\n"
                + "<button onclick=\"reload()\">На главную</button>\n";
    }

    private static String limit(int value) {
        // Zero maps to the demo-mode text; any other value, including negatives, is printed as is,
        // e.g. 5 gives "5".
        return value == 0 ? "нет лицензионного ключа (демо-режим)" : Integer.toString(value);
    }
}
