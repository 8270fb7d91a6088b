package klaim.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.server.mainform.MainFormView;

/** Админская страница узла: узлы, старт и остановка кластера, лимиты, состояние */
class AdminPageTest {

    static Path dir;
    static int port;
    static ServerNode node;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("klaim-admin");
        port = TestNodes.freePort();
        node = TestNodes.start(dir, port);
    }

    @AfterAll
    static void stop() throws Exception {
        // The node runs in this JVM, so stopping its HTTPS listener ends it.
        node.stopHttps();
        TestNodes.delete(dir);
    }

    @Test
    void statusAndNow() throws Exception {
        assertTrue(TestNodes.get(port, "/?status").startsWith("<status><cluster_started>false</cluster_started>"));
        assertTrue(TestNodes.get(port, "/?now").startsWith("true"));
    }

    @Test
    void refusesClientWithoutCertificate() throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + port + "/?status").openConnection();
        con.setSSLSocketFactory(TestNodes.ssl(false).getSocketFactory());
        // Host name checking is turned off, so a host name mismatch cannot be what causes the
        // IOException.
        con.setHostnameVerifier((host, session) -> true);
        assertThrows(IOException.class, con::getResponseCode);
    }

    @Test
    void pageListsThisNode() throws Exception {
        String page = TestNodes.get(port, "/");
        // The node row shows host:port and the processor count of this JVM, because the node runs
        // in the same process.
        assertTrue(page.contains("<td>localhost:" + port + "</td><td>" + Runtime.getRuntime().availableProcessors() + "</td>"), page);
        assertTrue(page.contains("Итого в кластере узлов: 1"), page);
        assertTrue(page.contains("Управление кубами"), page);
    }

    @Test
    void startNodeInUseAndStopCluster() throws Exception {
        TestNodes.get(port, "/?startcluster");
        assertTrue(TestNodes.get(port, "/").contains("Остановить кластер"));
        assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>true</cluster_started>"));

        TestNodes.get(port, "/?setnodeinuse=localhost:" + port + ",false");
        // " checked" marks the in-use box. It is switched back on so the node stays in use.
        assertFalse(TestNodes.get(port, "/").contains(" checked"));
        TestNodes.get(port, "/?setnodeinuse=localhost:" + port + ",true");
        assertTrue(TestNodes.get(port, "/").contains(" checked"));

        TestNodes.get(port, "/?stopcluster");
        assertTrue(TestNodes.get(port, "/").contains("Стартовать кластер"));
        assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>false</cluster_started>"));
    }

    @Test
    void limits() throws Exception {
        String page = TestNodes.get(port, "/?limit");
        // The limits page must render as HTML without a script alert.
        assertTrue(page.contains("<html>") && !page.contains("alert("), page);
    }

    @Test
    void failedCompileEndsOperation() throws Exception {
        // citiesDim is used but never defined, so compiling fails. The operation must still end
        // with operation_finished true and an error description.
        Files.writeString(dir.resolve("Broken.kcs"), "dimensions\nshopDim citiesDim : Города\n");
        TestNodes.get(port, "/?startcluster");
        try {
            TestNodes.get(port, "/?loadcube=Broken");
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status")
                    .matches("(?s).*<operation_finished>true</operation_finished><operation_description>Ошибка создания куба Broken.*"), 30);
        } finally {
            // The cluster is stopped and the spec deleted in finally, so other tests start with a
            // stopped cluster and no broken file.
            TestNodes.get(port, "/?stopcluster");
            Files.delete(dir.resolve("Broken.kcs"));
        }
    }

    @Test
    void commandsRefusedWhileFormIsOpen() throws Exception {
        // Every call on this proxy returns null. While view is not null, the node refuses cluster
        // commands and points to the main form.
        node.view = (MainFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MainFormView.class },
                (proxy, method, args) -> null);
        try {
            assertTrue(TestNodes.get(port, "/?startcluster").contains("Управление кластером осуществляется в главной форме!"));
            assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>false</cluster_started>"));
        } finally {
            // Cleared so other tests can control the cluster again.
            node.view = null;
        }
    }

    @Test
    void requestValueWithMarkupIsNotWrittenAsMarkup() throws Exception {
        // The encoded value is <b>1</b>; the answer must not contain it as markup.
        assertFalse(TestNodes.get(port, "/?startgeneration=%3Cb%3E1%3C/b%3E").contains("<b>1"));
    }

    @Test
    void cubeNameWithMarkupIsEscaped() throws Exception {
        // The file name contains angle brackets. On the page the cube name must appear escaped in
        // both the label attribute and its text.
        Files.writeString(dir.resolve("<b>Cube.kcs"), "dimensions\nshopDim citiesDim : Города\n");
        TestNodes.get(port, "/?startcluster");
        try {
            TestNodes.get(port, "/?loadcube=%3Cb%3ECube");
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status").contains("<operation_finished>true</operation_finished><operation_description>Ошибка создания куба <b>Cube"), 30);
            String page = TestNodes.get(port, "/");
            assertTrue(page.contains("<label for=\"&lt;b&gt;Cube\">&lt;b&gt;Cube</label>") && !page.contains("<b>Cube"), page);
        } finally {
            TestNodes.get(port, "/?stopcluster");
            Files.delete(dir.resolve("<b>Cube.kcs"));
        }
    }
}
