package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Кластер: вычислительный узел подключается к главному (server=), генерация, загрузка и запрос идут на обоих, узел уходит */
class ClusterTest {

    /** Число строк и сумма продаж (sales_rub) в файлах фактов узла */
    static double[] sales(Path folder) throws Exception {
        // The array lets the lambda below add to both totals: [0] is the row count, [1] is the sum
        // of sales_rub.
        double[] result = new double[2];
        try (Stream<Path> files = Files.list(folder.resolve("cubes").resolve("TestSales"))) {
            // The cast makes the Stream usable in a for-each. Only Sales_ files are fact files;
            // the dimension files in the same folder are skipped.
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("Sales_"))::iterator)
                try (Stream<String> lines = Files.lines(file)) {
                    // skip(1) drops the header line of each file.
                    lines.skip(1).forEach(line -> {
                        result[0]++;
                        // Field 3 is sales_rub in the header order shops;items;days;sales_rub. A
                        // line with fewer fields throws and fails the test.
                        result[1] += Double.parseDouble(line.split(";")[3]);
                    });
                }
        }
        return result;
    }

    @Test
    void computeNodeJoinsWorksAndLeaves() throws Exception {
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path computeFolder = Files.createTempDirectory("klaim-compute");
        int port = TestNodes.freePort();
        int computePort = TestNodes.freePort();
        Process main = TestNodes.startProcess(mainFolder, port);
        Process compute = null;
        try {
            // Started inside try, so main is still stopped if this throws. For server= nodes
            // startProcess does not wait, so the join is awaited on main's page instead.
            compute = TestNodes.startProcess(computeFolder, computePort, "server=localhost:" + port);
            TestNodes.waitFor(() -> TestNodes.get(port, "/").contains("<td>localhost:" + computePort + "</td>"), 30);
            assertTrue(TestNodes.get(port, "/").contains("Итого в кластере узлов: 2"));

            // The cluster is started before generation is requested.
            TestNodes.get(port, "/?startcluster");
            // Generation with 1 gives 1,000,000 fact rows for the whole cluster, split between
            // main and compute.
            TestNodes.get(port, "/?startgeneration=1");
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status").contains("Тестовые факты успешно созданы"), 120);
            double[] mainSales = sales(mainFolder);
            double[] computeSales = sales(computeFolder);
            // Both counts above zero show the work was really split. The message carries the two
            // counts.
            assertTrue(mainSales[0] > 0 && computeSales[0] > 0, mainSales[0] + " " + computeSales[0]);
            // The split may be uneven, but the rows must add up to exactly 1,000,000.
            assertEquals(1000000, mainSales[0] + computeSales[0]);

            TestNodes.get(port, "/?loadcube=TestSales");
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status").contains("Загрузка куба TestSales завершена успешно"), 120);
            // The session id is the first tab-separated field of /cubesinfo.
            String session = TestNodes.get(port, "/cubesinfo").split("\t")[0];
            // продажи по годам: измерение периода, уровень лет
            String table = TestNodes.get(port, "/query?cube=TestSales&session=" + session + "&slice=0-0-1&params=0&en=UTF-8");
            // The header line is skipped and field 1 holds each year's sales. The 1.0 tolerance
            // covers double sums added in a different order.
            double total = table.lines().skip(1).mapToDouble(line -> Double.parseDouble(line.split("\t")[1])).sum();
            assertEquals(mainSales[1] + computeSales[1], total, 1.0, table);

            // так уходящий узел сообщает главному об отключении
            assertEquals("OK", TestNodes.get(port, "/disconnect?localhost:" + computePort));
            // After /disconnect the cluster is back to one node and is no longer started.
            assertTrue(TestNodes.get(port, "/").contains("Итого в кластере узлов: 1"));
            assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>false</cluster_started>"));
        } finally {
            // compute is null if startProcess threw.
            if (compute != null)
                TestNodes.stop(compute);
            TestNodes.stop(main);
            TestNodes.delete(mainFolder);
            TestNodes.delete(computeFolder);
        }
    }

    @Test
    void taskForUnreachableNodeIsNotRunOnMain() throws Exception {
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path computeFolder = Files.createTempDirectory("klaim-compute");
        int port = TestNodes.freePort();
        int computePort = TestNodes.freePort();
        // Main runs in this process, so it is shut down with stopHttps rather than stop.
        ServerNode main = TestNodes.start(mainFolder.resolve("cubes"), port);
        try {
            Process compute = TestNodes.startProcess(computeFolder, computePort, "server=localhost:" + port);
            try {
                TestNodes.waitFor(() -> TestNodes.get(port, "/").contains("<td>localhost:" + computePort + "</td>"), 30);
            } finally {
                // The compute node is killed without /disconnect, so main still lists it.
                TestNodes.stop(compute);
            }
            // узел пропал, не отключившись: его часть фактов не пишется на главном узле
            TestNodes.get(port, "/?startcluster");
            TestNodes.get(port, "/?startgeneration=1");
            // This waits for any generation outcome; the next line checks that it is the
            // incomplete one.
            TestNodes.waitFor(() -> TestNodes.get(port, "/?status").contains("<operation_description>Тестовые факты"), 120);
            assertTrue(TestNodes.get(port, "/?status").contains("Тестовые факты полностью не созданы"));
            // 500,000 is half of 1,000,000: main writes only its own share, and the unreachable
            // node's share is not moved to main.
            assertEquals(500000, sales(mainFolder)[0]);
        } finally {
            main.stopHttps();
            TestNodes.delete(mainFolder);
            TestNodes.delete(computeFolder);
        }
    }

    @Test
    void nodeWithComputeNodeJoinsAnotherMain() throws Exception {
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path nodeFolder = Files.createTempDirectory("klaim-node");
        Path computeFolder = Files.createTempDirectory("klaim-compute");
        int port = TestNodes.freePort();
        int nodePort = TestNodes.freePort();
        int computePort = TestNodes.freePort();
        Process main = TestNodes.startProcess(mainFolder, port);
        ServerNode node = TestNodes.start(nodeFolder.resolve("cubes"), nodePort);
        Process compute = null;
        try {
            // The compute node joins the middle node, not main.
            compute = TestNodes.startProcess(computeFolder, computePort, "server=localhost:" + nodePort);
            TestNodes.waitFor(() -> TestNodes.get(nodePort, "/").contains("<td>localhost:" + computePort + "</td>"), 30);
            // так узел подключается к главному из формы: свои вычислительные узлы он сначала отпускает
            node.setMainAddress("localhost:" + port);
            node.connectToMain(false, null, null);
            // Success is main listing the middle node's address.
            TestNodes.waitFor(() -> TestNodes.get(port, "/").contains("<td>localhost:" + nodePort + "</td>"), 30);
            node.disconnectFromMain();
        } finally {
            node.stopHttps();
            if (compute != null)
                TestNodes.stop(compute);
            TestNodes.stop(main);
            TestNodes.delete(mainFolder);
            TestNodes.delete(nodeFolder);
            TestNodes.delete(computeFolder);
        }
    }

    @Test
    void computeNodeReadsOnlyItsOwnClasses() throws Exception {
        Path mainFolder = Files.createTempDirectory("klaim-main");
        Path computeFolder = Files.createTempDirectory("klaim-compute");
        int port = TestNodes.freePort();
        int computePort = TestNodes.freePort();
        ServerNode main = TestNodes.start(mainFolder.resolve("cubes"), port);
        Process compute = null;
        try {
            compute = TestNodes.startProcess(computeFolder, computePort, "server=localhost:" + port);
            TestNodes.waitFor(() -> TestNodes.get(port, "/").contains("<td>localhost:" + computePort + "</td>"), 30);
            // не задание: объект чужого класса отклоняется до того, как создан
            try (java.net.Socket socket = new java.net.Socket("localhost", computePort)) {
                // The compute port takes serialized objects over a raw socket, not HTTPS.
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(socket.getOutputStream());
                // java.io.File is serializable but not one of the node's classes. The reply must
                // name InvalidClassException.
                out.writeObject(new java.io.File("x"));
                out.flush();
                // readAllBytes returns only once the compute node closes the connection.
                String answer = new String(socket.getInputStream().readAllBytes());
                assertTrue(answer.contains("InvalidClassException"), answer);
            }
        } finally {
            main.stopHttps();
            if (compute != null)
                TestNodes.stop(compute);
            TestNodes.delete(mainFolder);
            TestNodes.delete(computeFolder);
        }
    }
}
