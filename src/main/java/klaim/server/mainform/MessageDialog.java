package klaim.server.mainform;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Спецификация куба: новая (пустое имя) или существующая, сохраняется через контроллер
 */
public class MessageDialog extends JDialog {

    private final MainForm form;
    final JTextField nameField = new JTextField(30);
    final JTextArea specArea = new JTextArea(30, 100);

    public MessageDialog(MainForm form, String cubeName, String spec) {
        // cubeName must not be null. An empty name means a new cube.
        super(form, cubeName.isEmpty() ? "Новый куб" : "Спецификация куба " + cubeName);
        this.form = form;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        nameField.setText(cubeName);
        // The name can be edited only for a new cube; an existing cube keeps its name.
        nameField.setEditable(cubeName.isEmpty());
        specArea.setText(spec);
        specArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Puts the caret at the start so the scroll pane opens at the top of the spec.
        specArea.setCaretPosition(0);
        JPanel namePanel = new JPanel();
        namePanel.add(new JLabel("Куб:"));
        namePanel.add(nameField);
        JButton saveButton = new JButton("Сохранить");
        saveButton.addActionListener(evt -> save());
        JButton closeButton = new JButton("Закрыть");
        closeButton.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(saveButton);
        buttons.add(closeButton);
        getContentPane().add(namePanel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(specArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(form);
    }

    public static void show(MainForm form, String cubeName, String spec) {
        // Swing components are created and shown on the event thread, so show() can be called from
        // any thread.
        EventQueue.invokeLater(() -> {
            new MessageDialog(form, cubeName, spec).setVisible(true);
        });
    }

    void save() {
        // The trimmed name is both checked and saved, so surrounding spaces never reach the
        // controller.
        String cubeName = nameField.getText().trim();
        String error = MainFormHtml.error(cubeName, specArea.getText(), null);
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, "Спецификация не сохранена", JOptionPane.ERROR_MESSAGE);
            // On an error the dialog stays open, so the edited spec is not lost.
            return;
        }
        form.controller.saveCubeSpec(cubeName, specArea.getText(), false);
        dispose();
    }
}
