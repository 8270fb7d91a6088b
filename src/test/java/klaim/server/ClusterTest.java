package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Кластер: вычислительный узел подключается к главному (server=), генерация идёт на обоих, узел уходит */
class ClusterTest {

    static long salesRows(Path folder) throws Exception {
        long rows = 0;
        try (Stream<Path> files = Files.list(folder.resolve("cubes").resolve("TestSales"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("Sales_"))::iterator)
                try (Stream<String> lines = Files.lines(file)) {
                    rows += lines.count() - 1;
                }
        }
        return rows;
    }

    @Test
    void computeNodeJoinsGeneratesAndLeaves() throws Exception {
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path computeFolder = Files.createTempDirectory("klaim-compute");
        int port = TestNodes.freePort();
        int computePort = TestNodes.freePort();
        Process main = TestNodes.startProcess(mainFolder, port);
        Process compute = null;
        try {
            compute = TestNodes.startProcess(computeFolder, computePort, "server=localhost:" + port);
            TestNodes.waitFor(() -> TestNodes.get(port, "/").contains("<td>localhost:" + computePort + "</td>"), 30);
            assertTrue(TestNodes.get(port, "/").contains("Итого в кластере узлов: 2"));

            TestNodes.get(port, "/?startcluster");
            TestNodes.get(port, "/?startgeneration=1");
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status").contains("Тестовые факты успешно созданы"), 120);
            long mainRows = salesRows(mainFolder);
            long computeRows = salesRows(computeFolder);
            assertTrue(mainRows > 0 && computeRows > 0, mainRows + " " + computeRows);
            assertEquals(1000000, mainRows + computeRows);

            // так уходящий узел сообщает главному об отключении
            assertEquals("OK", TestNodes.get(port, "/disconnect?localhost:" + computePort));
            assertTrue(TestNodes.get(port, "/").contains("Итого в кластере узлов: 1"));
            assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>false</cluster_started>"));
        } finally {
            if (compute != null)
                TestNodes.stop(compute);
            TestNodes.stop(main);
            TestNodes.delete(mainFolder);
            TestNodes.delete(computeFolder);
        }
    }
}
