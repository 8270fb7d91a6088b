package klaim.server;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import klaim.Klaim;
import klaim.server.mainform.MainForm;
import klaim.server.mainform.MainFormTest;

/** Управляющий узел: форма узла в этом процессе подключается к главному узлу (отдельный процесс с администратором) */
class ControlNodeTest {

    /** Открытое окно сообщения или вопроса, или null */
    static JOptionPane pane() {
        // This returns the first pane found in any showing window, or null when no dialog is open.
        return Stream.of(Window.getWindows()).filter(Window::isShowing).map(w -> MainFormTest.find(w, JOptionPane.class, p -> true))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    static boolean connected(MainForm form) {
        // The connected state is detected by the "Отключиться" button being present.
        return MainFormTest.find(form, AbstractButton.class, b -> b.getText().equals("Отключиться")) != null;
    }

    /** Подключиться как управляющий узел с этим логином и паролем; ответ - текст сообщения об ошибке или null */
    static String connect(MainForm form, String login, String password) throws Exception {
        // Swing components are touched only on the event thread, hence invokeAndWait.
        EventQueue.invokeAndWait(() -> MainFormTest.find(form, AbstractButton.class, b -> b.getText().equals("как управляющий узел")).setSelected(true));
        MainFormTest.click(form, "Подключиться");
        TestNodes.waitFor(() -> pane() != null, 30);
        JOptionPane ask = pane();
        EventQueue.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so the login field is the text field that is not
            // a password field.
            MainFormTest.find(ask, JTextField.class, f -> !(f instanceof JPasswordField)).setText(login);
            MainFormTest.find(ask, JPasswordField.class, f -> true).setText(password);
            // setValue closes the dialog as if its OK button were pressed.
            ask.setValue("OK");
        });
        // The error is a new pane; the closing login pane can still be found for a moment.
        TestNodes.waitFor(() -> connected(form) || pane() != null && pane() != ask, 30);
        if (connected(form))
            return null;
        JOptionPane error = pane();
        EventQueue.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
        return error.getMessage().toString();
    }

    @Test
    void controlNodeDrivesMainNode() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "нет дисплея");
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path dir = Files.createTempDirectory("klaim-control");
        int port = TestNodes.freePort();
        int controlPort = TestNodes.freePort();
        Process main = TestNodes.startProcess(mainFolder, port);
        ServerNode control = null;
        try {
            // The user is created as admin with an empty password.
            TestNodes.request(port, "/?adduser", "username=boss&password=secret&password2=secret", "admin", "");
            TestNodes.get(port, "/?setroletouser=boss,%D0%90%D0%94%D0%9C%D0%98%D0%9D,true");
            // The ServerNode constructor reads Klaim.args, so they are set just before it. There
            // is no "noform", so the form opens.
            Klaim.args = new String[] { "dir=" + dir, "address=localhost:" + controlPort };
            control = new ServerNode();
            MainForm form = control.localView;
            TestNodes.waitFor(form::isShowing, 30);
            form.ownAddressField.setText("localhost:" + port);
            control.setMainAddress("localhost:" + port);

            // отказ за неверный пароль, а свой HTTPS узла снова работает
            String refusal = connect(form, "boss", "wrong");
            // The refusal must not come from the node failing to rebind its own port; the next
            // line checks that its HTTPS answers again.
            assertTrue(refusal.contains("Не удалось подключиться к главному узлу") && !refusal.contains("BindException"), refusal);
            assertTrue(TestNodes.get(controlPort, "/?status").startsWith("<status>"));

            assertNull(connect(form, "boss", "secret"));
            // While a control node is connected, main refuses cluster commands from its page.
            assertTrue(TestNodes.request(port, "/?startcluster", null, "boss", "secret").contains("Управление кластером осуществляется в главной форме!"));
            // форма управляющего узла стартует и останавливает кластер главного узла
            EventQueue.invokeLater(MainFormTest.button(form, "Стартовать")::doClick);
            TestNodes.waitFor(() -> TestNodes.request(port, "/?status", null, "boss", "secret").contains("<cluster_started>true</cluster_started>"), 30);
            MainFormTest.click(form, "Остановить кластер");
            TestNodes.waitFor(() -> pane() != null, 30);
            // This confirms the stop question.
            EventQueue.invokeAndWait(() -> pane().setValue(JOptionPane.OK_OPTION));
            TestNodes.waitFor(() -> TestNodes.request(port, "/?status", null, "boss", "secret").contains("<cluster_started>false</cluster_started>"), 30);

            MainFormTest.click(form, "Отключиться");
            TestNodes.waitFor(() -> !connected(form), 30);
            // главный узел снова принимает команды своей страницы
            TestNodes.waitFor(() -> !TestNodes.request(port, "/?startcluster", null, "boss", "secret").contains("главной форме"), 30);
            // The startcluster request that finally succeeded inside the wait above started the
            // cluster.
            assertTrue(TestNodes.request(port, "/?status", null, "boss", "secret").contains("<cluster_started>true</cluster_started>"));
        } finally {
            if (control != null) {
                control.stopHttps();
                // Leftover windows are disposed so a later pane() finds none of them.
                EventQueue.invokeAndWait(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
            }
            TestNodes.stop(main);
            TestNodes.delete(mainFolder);
            TestNodes.delete(dir);
        }
    }
}
