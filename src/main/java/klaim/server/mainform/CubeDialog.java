package klaim.server.mainform;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import klaim.server.AccessManager;

/**
 * Окно "Доступ": пользователи, роли и кубы
 */
public class CubeDialog extends JDialog {

    final AccessPanel accessPanel;

    public CubeDialog(MainForm form) {
        super(form, "Доступ");
        // Closing only disposes this dialog; the main form stays open.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        accessPanel = new AccessPanel(form);
        getContentPane().add(accessPanel);
        setSize(900, 400);
        setLocationRelativeTo(form);
    }

    /**
     * Таблица кубов и пользователей по ролям: флажок назначает роль кубу или пользователю.
     * Все изменения идут через контроллер, который затем присылает новое состояние в setAccess
     */
    public static class AccessPanel extends JPanel {

        private final MainForm form;
        final JTable table = new JTable();
        /**
         * Start empty so that the buttons and dialogs work before the first setAccess, with no
         * rows and no roles.
         */
        String[] roles = new String[0];
        String[] cubes = new String[0];
        String[] users = new String[0];

        AccessPanel(MainForm form) {
            super(new BorderLayout());
            this.form = form;
            add(new JScrollPane(table), BorderLayout.CENTER);
            // The 2×4 grid holds seven buttons, so one cell stays empty.
            JPanel buttons = new JPanel(new GridLayout(2, 4, 6, 6));
            addButton(buttons, "Добавить роль", evt -> addRole());
            addButton(buttons, "Изменить роль", evt -> renameRole());
            addButton(buttons, "Удалить роль", evt -> deleteRole());
            addButton(buttons, "Добавить пользователя", evt -> addUser());
            addButton(buttons, "Изменить пользователя", evt -> changeUser());
            addButton(buttons, "Удалить", evt -> deleteSelected());
            addButton(buttons, "Закрыть", evt -> SwingUtilities.getWindowAncestor(this).dispose());
            add(buttons, BorderLayout.SOUTH);
        }

        private void addButton(JPanel buttons, String text, ActionListener listener) {
            JButton button = new JButton(text);
            button.addActionListener(listener);
            buttons.add(button);
        }

        public void setAccess(AccessManager access) {
            // Runs on the event thread because setAccess can be called from a network thread. The
            // name arrays and the model are replaced together there, so row and column indexes in
            // the handlers always match the arrays.
            EventQueue.invokeLater(() -> {
                AccessManager.Role[] accessRoles = access.getRoles();
                roles = new String[accessRoles.length];
                for (int i = 0; i < roles.length; i++) {
                    roles[i] = accessRoles[i].name;
                }
                AccessManager.Cube[] accessCubes = access.getCubes();
                cubes = new String[accessCubes.length];
                for (int i = 0; i < cubes.length; i++) {
                    cubes[i] = accessCubes[i].name;
                }
                AccessManager.User[] accessUsers = access.getUsers();
                users = new String[accessUsers.length];
                for (int i = 0; i < users.length; i++) {
                    users[i] = accessUsers[i].login;
                }
                // Column 0 holds the names and is followed by one column per role. With 2 roles
                // there are 3 columns, and column c refers to roles[c - 1].
                String[] columns = new String[roles.length + 1];
                columns[0] = "Куб/пользователь";
                System.arraycopy(roles, 0, columns, 1, roles.length);
                // Cube rows come first, then user rows. A row r below cubes.length is cube r;
                // otherwise it is user r - cubes.length. For example, with 3 cubes and 2 users,
                // row 4 is users[1].
                Object[][] data = new Object[cubes.length + users.length][columns.length];
                for (int i = 0; i < cubes.length; i++) {
                    data[i][0] = cubes[i];
                    for (int j = 0; j < roles.length; j++) {
                        data[i][j + 1] = access.cubeHasRole(cubes[i], roles[j]);
                    }
                }
                for (int i = 0; i < users.length; i++) {
                    // The prefix is added for display only; users[] keeps the bare login used in
                    // controller calls.
                    data[cubes.length + i][0] = "пользователь " + users[i];
                    for (int j = 0; j < roles.length; j++) {
                        data[cubes.length + i][j + 1] = access.userHasRole(users[i], roles[j]);
                    }
                }
                table.setModel(new DefaultTableModel(data, columns) {
                    @Override
                    public Class<?> getColumnClass(int column) {
                        // The Boolean class makes JTable draw the role cells as checkboxes.
                        return column == 0 ? String.class : Boolean.class;
                    }

                    @Override
                    public boolean isCellEditable(int row, int column) {
                        // The name column stays read-only; only the role flags can be edited.
                        return column > 0;
                    }

                    @Override
                    public void setValueAt(Object value, int row, int column) {
                        // The cell changes locally first and the change is then sent to the
                        // controller. The confirmed state comes back through setAccess, which
                        // rebuilds the whole model.
                        super.setValueAt(value, row, column);
                        if (row < cubes.length) {
                            form.controller.setCubeRole(cubes[row], roles[column - 1], (Boolean) value);
                        } else {
                            form.controller.setUserRole(users[row - cubes.length], roles[column - 1], (Boolean) value);
                        }
                    }
                });
            });
        }

        private String selectRole(String title) {
            // Returns null on cancel. When there are no roles, nothing is preselected.
            return (String) JOptionPane.showInputDialog(this, "Роль:", title, JOptionPane.QUESTION_MESSAGE,
                    null, roles, roles.length == 0 ? null : roles[0]);
        }

        /**
         * Логин и пароли в окне подтверждения, null - отмена
         */
        private String[] ask(String title, String[] labels, String[] values) {
            JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
            JTextField[] fields = new JTextField[labels.length];
            for (int i = 0; i < labels.length; i++) {
                // The first field is the login as plain text; every other field is a password
                // field. values must be as long as labels.
                fields[i] = i == 0 ? new JTextField(16) : new JPasswordField(16);
                fields[i].setText(values[i]);
                panel.add(new JLabel(labels[i]));
                panel.add(fields[i]);
            }
            if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return null;
            }
            String[] result = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                result[i] = fields[i].getText();
            }
            return result;
        }

        void addRole() {
            String role = JOptionPane.showInputDialog(this, "Введите название роли");
            // Cancel gives null and an empty name is ignored, so neither reaches the controller.
            if (role != null && !role.isEmpty()) {
                form.controller.addRole(role, false);
            }
        }

        void renameRole() {
            String role = selectRole("Изменить роль");
            if (role != null) {
                String newName = JOptionPane.showInputDialog(this, "Введите новое название роли " + role, role);
                if (newName != null && !newName.isEmpty()) {
                    form.controller.renameRole(role, newName, false);
                }
            }
        }

        void deleteRole() {
            String role = selectRole("Удалить роль");
            if (role != null && JOptionPane.showConfirmDialog(this, "Удалить роль " + role + "?", "Удалить роль",
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                form.controller.removeRole(role, false);
            }
        }

        void addUser() {
            String[] user = ask("Добавить пользователя", new String[] {"Логин", "Пароль", "Пароль повторно"},
                    new String[] {"", "", ""});
            if (user != null) {
                form.controller.addUser(user[0], user[1], user[2], false);
            }
        }

        void changeUser() {
            // The result is negative both for cube rows and when nothing is selected, because
            // getSelectedRow returns -1 then.
            int row = table.getSelectedRow() - cubes.length;
            if (row < 0) {
                JOptionPane.showMessageDialog(this, "Выберите пользователя", "Не выбран пользователь",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            String[] user = ask("Изменить пользователя " + users[row],
                    new String[] {"Логин", "Старый пароль", "Новый пароль", "Новый пароль повторно"},
                    new String[] {users[row], "", "", ""});
            if (user != null) {
                // Arguments in order: current login, old password, new login (the field may be
                // edited), new password and its repeat.
                form.controller.changeUser(users[row], user[1], user[0], user[2], user[3], false);
            }
        }

        void deleteSelected() {
            // The same row split as the table: cube rows first, then users offset by cubes.length.
            int row = table.getSelectedRow();
            if (row < 0) {
                JOptionPane.showMessageDialog(this, "Выберите куб или пользователя", "Ничего не выбрано",
                        JOptionPane.ERROR_MESSAGE);
            } else if (row < cubes.length) {
                if (JOptionPane.showConfirmDialog(this, "Удалить куб " + cubes[row] + "?", "Удалить куб",
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    form.controller.removeCube(cubes[row]);
                }
            } else if (JOptionPane.showConfirmDialog(this, "Удалить пользователя " + users[row - cubes.length] + "?",
                    "Удалить пользователя", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                form.controller.removeUser(users[row - cubes.length]);
            }
        }
    }
}
