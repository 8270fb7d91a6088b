package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Пользователи, роли и доступ; узел в своём процессе, users.ksv - в его временной папке */
class UsersTest {

    /**
     * The role name is percent-encoded because it goes straight into the query string and is not
     * ASCII.
     */
    static final String ADMIN_ROLE = URLEncoder.encode("АДМИН", StandardCharsets.UTF_8);
    static Path folder;
    static int port;
    static Process node;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("klaim-users");
        Files.createDirectories(folder.resolve("cubes"));
        // An empty spec file is enough to list a cube named Sales, which the role and deletecube
        // checks below rely on.
        Files.writeString(folder.resolve("cubes").resolve("Sales.kcs"), "");
        port = TestNodes.freePort();
        node = TestNodes.startProcess(folder, port);
    }

    @AfterAll
    static void stop() throws Exception {
        TestNodes.stop(node);
        TestNodes.delete(folder);
    }

    /** Команда админской страницы; пока админа нет, вход открыт для любого */
    static String admin(String query, String... body) throws Exception {
        // Every command sends admin/secret. adminLogin later creates exactly this admin, so the
        // shared node keeps accepting these calls whichever test runs first.
        return TestNodes.request(port, "/?" + query, body.length > 0 ? body[0] : null, "admin", "secret");
    }

    static String row(String page, String name) {
        // Returns "" when no row matches, so a contains check on a missing row is simply false.
        return page.lines().filter(l -> l.startsWith("<tr><td>" + name + "<")).findFirst().orElse("");
    }

    @Test
    void roles() throws Exception {
        assertTrue(admin("addrole=analysts").contains("<td>analysts"));
        assertTrue(admin("renamerole=analysts,buyers").contains("<td>buyers"));
        assertTrue(admin("renamerole=" + ADMIN_ROLE + ",boss").contains("нельзя переименовать"));
        assertTrue(admin("deleterole=" + ADMIN_ROLE).contains("нельзя удалить"));
        assertFalse(admin("deleterole=buyers").contains("<td>buyers"));
    }

    @Test
    void usersAccessAndRestart() throws Exception {
        assertTrue(admin("shownewuserform").contains("name=\"password2\""));
        assertTrue(admin("adduser", "username=petr&password=a&password2=b").contains("Пароли не совпадают"));
        assertFalse(admin("users").contains("<tr><td>petr<"));
        assertTrue(admin("adduser", "username=ivan&password=p1&password2=p1").contains("<tr><td>ivan<"));
        assertTrue(admin("showolduserform=ivan").contains("name=\"password0\""));
        assertTrue(admin("changeuser=ivan", "password0=p1&username=ivan2&password=p2&password2=p2").contains("<tr><td>ivan2<"));

        admin("addrole=readers");
        assertTrue(row(admin("setroletouser=ivan2,readers,true"), "ivan2").contains("checked"));
        assertTrue(row(admin("setroletocube=Sales,readers,true"), "Sales").contains("checked"));
        // Deleting the cube must also drop its role tick.
        assertFalse(row(admin("deletecube=Sales"), "Sales").contains("checked"));

        // Restarting on the same folder and port checks that users and roles survive in users.ksv.
        TestNodes.stop(node);
        node = TestNodes.startProcess(folder, port);
        String page = admin("users");
        // Checks a stored setting, so the page is passed as the failure message.
        assertTrue(row(page, "ivan2").contains("checked"), page);
        assertFalse(admin("deleteuser=ivan2").contains("<tr><td>ivan2<"));
    }

    @Test
    void userWithoutRoleDoesNotSeeCube() throws Exception {
        admin("startcluster");
        // Loading needs the test facts, so generation has to finish first.
        admin("startgeneration=1");
        TestNodes.waitFor(() -> admin("status").contains("Тестовые факты успешно созданы"), 120);
        admin("loadcube=TestSales");
        TestNodes.waitFor(() -> admin("status").contains("Загрузка куба TestSales завершена успешно"), 120);
        admin("adduser", "username=olga&password=o&password2=o");
        admin("adduser", "username=boris&password=b&password2=b");
        admin("addrole=viewers");
        admin("setroletouser=olga,viewers,true");
        admin("setroletocube=TestSales,viewers,true");
        assertTrue(TestNodes.request(port, "/cubesinfo", null, "olga", "o").contains("TestSales,"));
        assertFalse(TestNodes.request(port, "/cubesinfo", null, "boris", "b").contains("TestSales"));
    }

    @Test
    void adminLogin() throws Exception {
        admin("adduser", "username=guest&password=g&password2=g");
        admin("adduser", "username=admin&password=secret&password2=secret");
        // From here on the admin login is really checked, and the other admin() calls still pass
        // because the password matches.
        admin("setroletouser=admin," + ADMIN_ROLE + ",true");
        // A valid login without the admin role is refused on the admin page but accepted on
        // /cubesinfo.
        assertEquals("HTTP 401", TestNodes.request(port, "/?status", null, "guest", "g"));
        assertEquals("HTTP 401", TestNodes.request(port, "/?status", null, "admin", "wrong"));
        assertTrue(admin("status").startsWith("<status>"));
        assertTrue(TestNodes.request(port, "/cubesinfo", null, "guest", "g").length() > 0);
        assertEquals("HTTP 401", TestNodes.request(port, "/cubesinfo", null, "guest", "bad"));
    }

    @Test
    void renameToTakenLoginIsRefused() throws Exception {
        admin("adduser", "username=vera&password=v1&password2=v1");
        admin("adduser", "username=gleb&password=g1&password2=g1");
        assertTrue(admin("changeuser=vera", "password0=v1&username=gleb&password=v2&password2=v2").contains("уже создан"));
        String page = admin("users");
        assertTrue(page.contains("<tr><td>vera<") && page.contains("<tr><td>gleb<"), page);
    }

    @Test
    void deletingUnknownLoginOrCubeIsNoError() throws Exception {
        assertFalse(admin("deleteuser=nobody").contains("alert("));
        assertFalse(admin("deletecube=nocube").contains("alert("));
    }

    @Test
    void namesWithMarkupAreEscaped() throws Exception {
        // The file name turns into a cube name with markup. It is removed in finally so the other
        // tests don't see the extra cube.
        Path spec = Files.writeString(folder.resolve("cubes").resolve("<b>Cube.kcs"), "");
        try {
            String page = admin("addrole=" + URLEncoder.encode("<i>r'x", StandardCharsets.UTF_8));
            assertTrue(page.contains("<td>&lt;i&gt;r&#39;x") && page.contains("<tr><td>&lt;b&gt;Cube<"), page);
            assertFalse(page.contains("<i>r") || page.contains("<b>Cube"), page);
            // The login echoed back from the query must be escaped too.
            assertFalse(admin("showolduserform=%3Cb%3Eivan").contains("<b>ivan"));
        } finally {
            Files.delete(spec);
        }
    }
}
