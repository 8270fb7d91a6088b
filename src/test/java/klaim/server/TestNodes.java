package klaim.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import klaim.Klaim;

/**
 * Общее для тестов: узлы на localhost во временных папках и запросы к ним по HTTPS с клиентским сертификатом из cert.jks
 */
public class TestNodes {

    static final Path CERT = Paths.get("cert.jks").toAbsolutePath();

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the port is
        // free only as of this check.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Узел в этом же процессе; users.ksv он пишет в текущую папку, поэтому здесь без пользователей */
    public static ServerNode start(Path dir, int port, String... args) {
        // "noform" means no window is shown. Extra args go last so callers can add server= and the
        // like.
        List<String> all = new ArrayList<>(List.of("noform", "dir=" + dir, "address=localhost:" + port));
        all.addAll(List.of(args));
        // Klaim.args is static and read by the ServerNode constructor, so it is set just before
        // it.
        Klaim.args = all.toArray(new String[0]);
        return new ServerNode();
    }

    /** Узел в отдельном процессе, текущая папка которого - folder (там же его cert.jks, users.ksv и node.log) */
    public static Process startProcess(Path folder, int port, String... args) throws Exception {
        // The process runs in folder and reads cert.jks from there.
        Files.copy(CERT, folder.resolve("cert.jks"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The child uses the same java, class path and library path as this JVM.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"), Klaim.class.getName(),
                "noform", "dir=" + folder.resolve("cubes"), "address=localhost:" + port));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(folder.toFile())
                .redirectErrorStream(true).redirectOutput(folder.resolve("node.log").toFile()).start();
        // вычислительный узел (server=) отдаёт свой порт под сокет, его ждать не по HTTPS
        try {
            // Only nodes without server= serve HTTPS on their port, so only they are polled.
            if (Stream.of(args).noneMatch(a -> a.startsWith("server=")))
                waitFor(() -> get(port, "/?status").length() > 0, 30);
        } catch (Exception | Error ex) {
            // The process is killed if it never came up, so it does not outlive the test; the
            // error is rethrown.
            stop(process);
            throw ex;
        }
        return process;
    }

    public static void stop(Process process) throws Exception {
        // waitFor makes sure the process has exited before its folder is deleted.
        process.destroy();
        process.waitFor();
    }

    public static String get(int port, String path) throws Exception {
        // get always calls as admin with an empty password.
        return request(port, path, null, "admin", "");
    }

    public static String request(int port, String path, String body, String user, String password) throws Exception {
        return request(port, path, body, user, password, StandardCharsets.UTF_8);
    }

    /** Ответ узла; тело и ответ - в кодировке charset; при отказе - "HTTP <код>" */
    public static String request(int port, String path, String body, String user, String password, Charset charset) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
        // The client presents the key from cert.jks and trusts the certificates in that same
        // store.
        con.setSSLSocketFactory(ssl(true).getSocketFactory());
        con.setHostnameVerifier((host, session) -> true);
        con.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(charset));
            }
        }
        // A refusal comes back as text, so callers can assert on it instead of catching
        // IOException.
        if (con.getResponseCode() != 200)
            return "HTTP " + con.getResponseCode();
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), charset);
        }
    }

    /** TLS с ключом и сертификатом из cert.jks; без ключа - клиент, которому нечего предъявить */
    static SSLContext ssl(boolean withKey) throws Exception {
        char[] password = "password".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(CERT.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // With withKey false no key managers are given, so the client has no certificate to
        // present.
        context.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return context;
    }

    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                // Exceptions, such as a node not yet listening, are retried until the deadline and
                // then rethrown.
                if (condition.call())
                    return;
            } catch (Exception ex) {
                if (System.currentTimeMillis() > end)
                    throw ex;
            }
            // A false result after the deadline fails with AssertionError. Polling is every 200
            // ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("не дождались за " + seconds + " с");
            Thread.sleep(200);
        }
    }

    /** Куб загружается, как его загружает узел: кластер стартует, спецификация грузится через ?loadcube */
    public static void loadCube(int port, String name) throws Exception {
        get(port, "/?startcluster");
        get(port, "/?loadcube=" + name);
        // The finished flag must come directly before the description, so a load still running
        // does not match.
        waitFor(() -> get(port, "/?status")
                .contains("<operation_finished>true</operation_finished><operation_description>Загрузка куба " + name + " завершена успешно"), 60);
    }

    /** Временная рабочая папка с TestSales.kcs и файлами измерений TestSales/ из ресурсов; папка фактов - TestSales */
    public static Path testSalesFolder(String prefix) throws Exception {
        Path dir = Files.createTempDirectory(prefix);
        Path sales = Files.createDirectories(dir.resolve("TestSales"));
        for (String name : new String[] { "days.csv", "items.csv", "suppliers.csv", "shops.csv", "TestSales.kcs" })
            try (InputStream in = TestNodes.class.getResourceAsStream("/resources/" + name)) {
                // The .kcs goes to the folder root; the dimension files go into TestSales.
                Files.write(name.endsWith(".kcs") ? dir.resolve(name) : sales.resolve(name), in.readAllBytes());
            }
        return dir;
    }

    public static void delete(Path dir) throws Exception {
        if (dir != null && Files.exists(dir))
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their folders. The result of File::delete
                // is not checked.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
    }
}
