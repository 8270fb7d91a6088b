package klaim.server.mainform;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import klaim.cube.Cube.CubeConfig;
import klaim.cube.loaders.ConnectionConfig.ConnectionInfo;
import klaim.cube.loaders.ConnectionConfig.Constant;

/**
 * Перед загрузкой куба запрашивает пользователей и пароли его соединений и значения констант
 */
public class CubeInfoDialog extends JDialog {

    private final MainForm form;
    private final CubeConfig cube;
    final JTextField[] userFields;
    final JPasswordField[] passwordFields;
    final JTextField[] constantFields;

    public CubeInfoDialog(MainForm form, CubeConfig cube) {
        super(form, "Загрузка куба " + cube.name, true);
        this.form = form;
        this.cube = cube;
        // Closing the window has to go through cancel(); otherwise the main form would never learn
        // that this load was abandoned.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                cancel();
            }
        });
        // Two columns, a label and then its field. A row count of 0 lets the grid grow with the
        // number of connections and constants.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        int connections = cube.connections.getConnectionCount();
        // Both arrays follow the connection order of cube.connections, and load() relies on the
        // same index i to write values back.
        userFields = new JTextField[connections];
        passwordFields = new JPasswordField[connections];
        for (int i = 0; i < connections; i++) {
            ConnectionInfo connection = cube.connections.getConnectionAt(i);
            userFields[i] = new JTextField(connection.user, 20);
            passwordFields[i] = new JPasswordField(connection.password, 20);
            fields.add(new JLabel("Пользователь соединения " + connection.name + ":"));
            fields.add(userFields[i]);
            fields.add(new JLabel("Пароль соединения " + connection.name + ":"));
            fields.add(passwordFields[i]);
        }
        int constants = cube.connections.getConstantCount();
        constantFields = new JTextField[constants];
        for (int i = 0; i < constants; i++) {
            Constant constant = cube.connections.getConstant(i);
            constantFields[i] = new JTextField(constant.value, 20);
            fields.add(new JLabel("Константа " + constant.name + ":"));
            fields.add(constantFields[i]);
        }
        JButton loadButton = new JButton("Загрузить");
        loadButton.addActionListener(evt -> load());
        JButton cancelButton = new JButton("Отмена");
        cancelButton.addActionListener(evt -> cancel());
        JPanel buttons = new JPanel();
        buttons.add(loadButton);
        buttons.add(cancelButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(form);
    }

    /**
     * Writes the edited values into the cube's own connection and constant objects before
     * cube.update(), so the load started next uses them.
     */
    void load() {
        for (int i = 0; i < userFields.length; i++) {
            ConnectionInfo connection = cube.connections.getConnectionAt(i);
            connection.user = userFields[i].getText();
            connection.password = new String(passwordFields[i].getPassword());
        }
        for (int i = 0; i < constantFields.length; i++) {
            cube.connections.getConstant(i).value = constantFields[i].getText();
        }
        cube.update();
        dispose();
        form.controller.startLoading(cube, false);
    }

    /**
     * Both the Cancel button and closing the window end here. The form gets loadFinished() without
     * any load having started.
     */
    void cancel() {
        dispose();
        form.loadFinished();
    }
}
