package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Генерация тестовых данных: ?startgeneration=N и ?stopgeneration */
class GenerationTest {

    static Path dir;
    static int port;
    static ServerNode node;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("klaim-generation");
        port = TestNodes.freePort();
        node = TestNodes.start(dir, port);
        // The cluster is started before any generation.
        TestNodes.get(port, "/?startcluster");
    }

    @AfterAll
    static void stop() throws Exception {
        node.stopHttps();
        TestNodes.delete(dir);
    }

    static String status() throws Exception {
        return TestNodes.get(port, "/?status");
    }

    @Test
    void generateAndStop() throws Exception {
        TestNodes.get(port, "/?startgeneration=1");
        TestNodes.waitFor(() -> status().contains("Тестовые факты успешно созданы"), 120);

        long rows = 0;
        try (Stream<Path> files = Files.list(dir.resolve("TestSales"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("Sales_"))::iterator) {
                List<String> lines = Files.readAllLines(file);
                assertEquals("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub", lines.get(0));
                rows += lines.size() - 1;
            }
        }
        // Generation with 1 gives 1,000,000 rows across all Sales_ files, not counting the header
        // of each file.
        assertEquals(1000000, rows);
        for (String resource : new String[] { "days.csv", "items.csv", "suppliers.csv", "shops.csv" })
            assertTrue(Files.exists(dir.resolve("TestSales").resolve(resource)), resource);
        assertTrue(Files.exists(dir.resolve("TestSales.kcs")));
        assertTrue(TestNodes.get(port, "/").contains("value=\"TestSales\""));

        // A larger run is stopped at once. Which message ends up last depends on whether the stop
        // or the generation thread writes first.
        TestNodes.get(port, "/?startgeneration=3");
        TestNodes.get(port, "/?stopgeneration");
        // остановка пишет "Генерация прервана", поток генерации - "Тестовые факты полностью не созданы"
        TestNodes.waitFor(() -> status().matches(".*(Генерация прервана|Тестовые факты полностью не созданы).*"), 60);
        // Waiting for idle keeps @AfterAll from shutting down while generation still runs.
        TestNodes.waitFor(() -> !node.isBusy(), 60);
    }
}
