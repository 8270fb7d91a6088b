package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.cube.Cube;

/** Спецификации кубов на странице администратора (?newcube, ?savespec, ?editcube, ?deletespec) и загрузка, прерывание, выгрузка куба */
class CubeSpecPageTest {

    static Path dir;
    static int port;
    static ServerNode node;
    static String spec;

    @BeforeAll
    static void start() throws Exception {
        dir = TestNodes.testSalesFolder("klaim-spec");
        // в коде спецификации есть && и =, которые не должны резать тело POST
        spec = Files.readString(dir.resolve("TestSales.kcs")).replace("if(!factory.matchesItem(cursor)) return cursor.accepts(",
                "if(!factory.matchesItem(cursor) && ui>=0) return cursor.accepts(");
        // This fails if the replaced fragment is missing from the resource; otherwise the
        // POST-body check would pass without && ever being sent.
        assertTrue(spec.contains("&&"));
        // One small file of 2000 rows keeps the successful load short.
        facts(1, 2000);
        port = TestNodes.freePort();
        node = TestNodes.start(dir, port);
        // The cluster is started once for all tests in this class.
        TestNodes.get(port, "/?startcluster");
    }

    @AfterAll
    static void stop() throws Exception {
        Cube.notifyTask(null, "TestSales");
        node.stopHttps();
        TestNodes.delete(dir);
    }

    static void facts(int file, int rows) throws Exception {
        try (PrintWriter w = new PrintWriter(dir.resolve("TestSales").resolve("Sales_" + file + ".csv").toFile(), StandardCharsets.UTF_8)) {
            w.println("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub");
            // The rows cycle through 39 shops, 3300 items and 731 days. For example, i = 40 gives
            // 700002;100041;41.
            for (int i = 0; i < rows; i++)
                w.println((700001 + i % 39) + ";" + (100001 + i % 3300) + ";" + (1 + i % 731) + ";10.00;1;1;0.00;1.00;1;10.00");
        }
    }

    static String save(String name, String text) throws Exception {
        // Both fields are URL-encoded so that & and = inside the spec do not split the form body.
        return TestNodes.request(port, "/?savespec", "cubename=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&cubespec="
                + URLEncoder.encode(text, StandardCharsets.UTF_8), "admin", "");
    }

    static String status() throws Exception {
        return TestNodes.get(port, "/?status");
    }

    @Test
    void saveEditDeleteSpec() throws Exception {
        assertTrue(TestNodes.get(port, "/?newcube").contains("Новый куб"));
        assertFalse(save("SpecTest", spec).contains("alert("));
        assertEquals(spec, Files.readString(dir.resolve("SpecTest.kcs")));
        // & is replaced first; otherwise the &lt; produced next would become &amp;lt;.
        String escaped = spec.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        assertTrue(TestNodes.get(port, "/?editcube=SpecTest").contains(escaped));
        assertTrue(TestNodes.get(port, "/").contains("value=\"SpecTest\""));

        // The data folder holds a file so that deletespec must remove a non-empty folder.
        Files.createDirectories(dir.resolve("SpecTest")).resolve("data.csv").toFile().createNewFile();
        TestNodes.get(port, "/?deletespec=SpecTest");
        assertFalse(Files.exists(dir.resolve("SpecTest.kcs")));
        assertFalse(Files.exists(dir.resolve("SpecTest")));
        assertFalse(TestNodes.get(port, "/").contains("value=\"SpecTest\""));
    }

    @Test
    void misspeltDimensionIsRefused() throws Exception {
        // The misspelt name must show up in the alert, and nothing is saved.
        String page = save("Misspelt", spec.replace("citiesDim regionsDim : Регионы", "citiesDm regionsDim : Регионы"));
        assertTrue(page.contains("<script>alert(") && page.contains("citiesDm"), page);
        assertFalse(Files.exists(dir.resolve("Misspelt.kcs")));
    }

    @Test
    void stopLoadThenLoadAndUnload() throws Exception {
        // Four files of 300,000 rows make loading long enough to interrupt during its data stage.
        for (int file = 2; file <= 5; file++)
            facts(file, 300000);
        // прерывание, пока спецификация ещё компилируется
        TestNodes.get(port, "/?loadcube=TestSales");
        // This stop comes right after loadcube, while the spec is still compiling.
        TestNodes.get(port, "/?stoploading");
        TestNodes.waitFor(() -> status().contains("Загрузка куба TestSales"), 60);
        assertTrue(status().contains("Загрузка куба TestSales прервана"), status());

        TestNodes.get(port, "/?loadcube=TestSales");
        TestNodes.waitFor(() -> status().contains("Загрузка данных"), 60);
        TestNodes.get(port, "/?stoploading");
        // The node must be idle before the cube's state is checked.
        TestNodes.waitFor(() -> !node.isBusy(), 60);
        assertTrue(status().contains("Загрузка куба TestSales прервана"), status());
        assertFalse(node.cubeRegistry.getCube("TestSales").loaded);
        assertNull(Cube.forName("TestSales"));

        // Without the large files the final load ends within the 60 s wait.
        for (int file = 2; file <= 5; file++)
            Files.delete(dir.resolve("TestSales").resolve("Sales_" + file + ".csv"));
        TestNodes.get(port, "/?loadcube=TestSales");
        TestNodes.waitFor(() -> status().contains("Загрузка куба TestSales завершена успешно"), 60);
        assertTrue(TestNodes.get(port, "/").contains("Загрузка куба TestSales завершена успешно, использование ОЗУ"));
        assertTrue(node.cubeRegistry.getCube("TestSales").loaded);
        assertNotNull(Cube.forName("TestSales"));

        TestNodes.get(port, "/?unloadcube=TestSales");
        assertTrue(status().contains("Выгружен куб TestSales"), status());
        assertNull(Cube.forName("TestSales"));
        assertFalse(node.cubeRegistry.getCube("TestSales").loaded);
    }

    @Test
    void loadFormEscapesConstantValue() throws Exception {
        // The constant holds quotes and tags; the load form must show it escaped inside
        // value="...".
        node.saveCubeSpec("Konst", "constants\nregion:Регион:=\"Юг\" <b>1</b>\nconnections\ndb:=org.h2.Driver@jdbc:h2:mem:x\ndimensions\n", false);
        String page = TestNodes.get(port, "/?loadcube=Konst");
        assertTrue(page.contains("value=\"&quot;Юг&quot; &lt;b&gt;1&lt;/b&gt;\""), page);
    }
}
