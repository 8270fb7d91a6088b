package klaim.server.mainform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

import klaim.Klaim;
import klaim.server.ServerNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Главная форма под Xvfb: каждый элемент управления делает то, что написано на нём */
public class MainFormTest {

    static Path dir;
    static ServerNode node;
    static MainForm form;

    @BeforeAll
    static void start() throws Exception {
        // With no display, setup is skipped, and needsDisplay then skips every test.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        dir = Files.createTempDirectory("klaim-form");
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so the node can bind that
        // port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Work folder and address for the node, set before the node is constructed.
        Klaim.args = new String[] {"dir=" + dir, "address=localhost:" + port};
        node = new ServerNode();
        form = node.localView;
        waitFor(() -> form.isShowing());
    }

    @AfterAll
    static void stop() throws Exception {
        if (node != null) {
            node.stopHttps();
            EventQueue.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes files before their directories, because a non-empty
                // directory can't be deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "нет дисплея");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times, 100 ms apart, so about 10 s. The last call after the loop is
        // the one asserted, so a condition that becomes true at the very end still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), "не дождались");
    }

    /**
     * Depth-first search in component order. It returns the first match, or null if there is none.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String text) {
        // Prefix match on trimmed text, so "Остановить" finds "Остановить кластер".
        return find(root, AbstractButton.class, b -> b.getText().trim().startsWith(text));
    }

    /** Нажатие доступной кнопки без ожидания: кнопка может открыть модальное окно */
    public static void click(Container root, String text) {
        // Needs an exact, enabled match. If there is none, the button::doClick reference on null
        // throws NullPointerException at once.
        AbstractButton button = find(root, AbstractButton.class, b -> b.getText().equals(text) && b.isEnabled());
        // invokeLater returns right away. invokeAndWait would block here until a modal dialog
        // opened by the button was closed.
        EventQueue.invokeLater(button::doClick);
    }

    static <T extends Window> T window(Class<T> type) throws Exception {
        waitFor(() -> Stream.of(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return type.cast(Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
    }

    static void startCluster() throws Exception {
        // Tests share one node and their order is not fixed, so the cluster is started only if it
        // isn't running yet, on the event thread.
        EventQueue.invokeAndWait(() -> {
            if (!node.nodeList.started) {
                form.startCluster();
            }
        });
    }

    @Test
    void windowWithIconAndClusterEnablesCubeControls() throws Exception {
        assertFalse(form.getIconImages().isEmpty());
        startCluster();
        EventQueue.invokeAndWait(() -> {
            assertTrue(node.nodeList.started);
            assertEquals("Остановить кластер", button(form, "Остановить").getText());
            assertTrue(button(form, "Создать").isEnabled());
            assertTrue(button(form, "Загрузить").isEnabled());
            assertFalse(form.workFolderButton.isEnabled());
        });
    }

    @Test
    void limitsOpenLimits() throws Exception {
        click(form, "Лимиты");
        LimitsPage limits = window(LimitsPage.class);
        assertEquals("Лимиты", limits.getTitle());
        EventQueue.invokeAndWait(limits::dispose);
    }

    @Test
    void testDataSliderFieldAndEstimateFollowEachOther() throws Exception {
        JFormattedTextField field = find(form, JFormattedTextField.class, f -> true);
        EventQueue.invokeAndWait(() -> {
            form.cubeSizeSlider.setValue(500);
            assertEquals(500, field.getValue());
            // Slider 500 gives 500 × 1E06 × 47.2 / 1024 / 1024 / 1024 ≈ 21.98. Both sides format
            // in the default locale, so the separators match.
            assertTrue(form.diskEstimateLabel.getText().contains(String.format("%,.2f", 500 * 1E06 * 47.2 / 1024 / 1024 / 1024)));
            field.setValue(20);
            assertEquals(20, form.cubeSizeSlider.getValue());
            assertFalse(form.cubeSizeLabel.getText().contains("%d"));
            field.setText("20000");
            // 20000 must be rejected and 300 accepted.
            assertFalse(field.getInputVerifier().verify(field));
            field.setText("300");
            assertTrue(field.getInputVerifier().verify(field));
        });
    }

    @Test
    void createAndEditShowTheSpec() throws Exception {
        startCluster();
        String spec = new String(getClass().getResourceAsStream("/resources/TestSales.kcs").readAllBytes(), StandardCharsets.UTF_8);
        click(form, "Создать");
        MessageDialog create = window(MessageDialog.class);
        EventQueue.invokeAndWait(() -> {
            assertEquals("", create.nameField.getText());
            create.nameField.setText("Пробный");
            // A misspelled dimension name makes the spec fail to compile.
            create.specArea.setText(spec.replace("shopsDim citiesDim", "shopDim citiesDim"));
        });
        // спецификация с ошибкой: сообщение компилятора, файл не пишется
        click(create, "Сохранить");
        // The error pane is shown in a window owned by the create dialog.
        waitFor(() -> Stream.of(create.getOwnedWindows()).anyMatch(Window::isShowing));
        JOptionPane refusal = find((Container) Stream.of(create.getOwnedWindows()).filter(Window::isShowing).findFirst().get(), JOptionPane.class, p -> true);
        assertTrue(refusal.getMessage().toString().contains("shopDim"), refusal.getMessage().toString());
        // Setting the value closes the option pane's dialog.
        EventQueue.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
        assertFalse(Files.exists(dir.resolve("Пробный.kcs")));
        EventQueue.invokeAndWait(() -> {
            create.specArea.setText(spec);
            // This time save runs directly and synchronously, so the file exists before it is read
            // below.
            create.save();
        });
        assertEquals(spec, Files.readString(dir.resolve("Пробный.kcs")));
        waitFor(() -> !create.isShowing());
        EventQueue.invokeAndWait(() -> {
            int row = node.cubeRegistry.indexOf("Пробный");
            form.cubeTable.setRowSelectionInterval(row, row);
        });
        click(form, "Изменить");
        MessageDialog edit = window(MessageDialog.class);
        assertEquals(spec, edit.specArea.getText());
        EventQueue.invokeAndWait(edit::dispose);
    }

    @Test
    void loadAsksConnectionsAndConstants() throws Exception {
        startCluster();
        // One constant with value 77 and one connection, matching the fields asserted below.
        node.saveCubeSpec("Пробный2", "constants\nregion:Регион:=77\nconnections\ndb:=org.h2.Driver@jdbc:h2:mem:x\ndimensions\n", false);
        EventQueue.invokeAndWait(() -> {
            int row = node.cubeRegistry.indexOf("Пробный2");
            form.cubeTable.setRowSelectionInterval(row, row);
        });
        click(form, "Загрузить");
        JDialog demo = window(JDialog.class);
        // A JDialog shows up before CubeInfoDialog and has to be confirmed first.
        EventQueue.invokeAndWait(() -> find(demo, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION));
        CubeInfoDialog info = window(CubeInfoDialog.class);
        assertEquals(1, info.userFields.length);
        assertEquals("77", info.constantFields[0].getText());
        EventQueue.invokeAndWait(info::cancel);
        // After cancel, loading must be possible again.
        EventQueue.invokeAndWait(() -> assertTrue(button(form, "Загрузить").isEnabled()));
    }

    @Test
    void accessOpensUsersAndRoles() throws Exception {
        click(form, "Доступ");
        CubeDialog access = window(CubeDialog.class);
        waitFor(() -> access.accessPanel.table.getColumnCount() > 1);
        // Column 1 is the first role. АДМИН is there from the start.
        assertEquals("АДМИН", access.accessPanel.table.getColumnName(1));
        EventQueue.invokeAndWait(access::dispose);
    }

    @Test
    void renameRoleBeforeRolesArriveOpensTheChoice() throws Exception {
        // The panel is fresh, so its roles have not arrived yet. renameRole runs with invokeLater
        // because the choice dialog is modal.
        CubeDialog.AccessPanel panel = new CubeDialog.AccessPanel(form);
        EventQueue.invokeLater(panel::renameRole);
        JDialog choice = window(JDialog.class);
        assertEquals("Изменить роль", choice.getTitle());
        EventQueue.invokeAndWait(() -> find(choice, JOptionPane.class, p -> true).setValue(JOptionPane.CANCEL_OPTION));
    }
}
