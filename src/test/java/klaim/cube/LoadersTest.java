package klaim.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.cube.loaders.ConnectionConfig;
import klaim.cube.loaders.EtlWriter;
import klaim.cube.loaders.WarehouseWriter;
import klaim.server.TestNodes;

/** Загрузчики измерений из файла csv, списка и SQL запроса (БД H2 в памяти) на модели из спецификации; писатели фактов по слотам узлов */
class LoadersTest {

    static Path dir;
    static Connection db;
    static CubeModel model;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("klaim-loaders");
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so
        // the spec URL jdbc:h2:mem:loaders sees these tables.
        db = DriverManager.getConnection("jdbc:h2:mem:loaders;DB_CLOSE_DELAY=-1");
        try (Statement s = db.createStatement()) {
            s.execute("create table cities(region varchar, city varchar, id int)");
            // Row id 2 has a null city, which sqlNullLevelValue relies on.
            s.execute("insert into cities values ('СЗФО', 'Петербург', 1), ('СЗФО', null, 2), ('ЦФО', 'Москва', 3)");
        }
        // Set only when empty, so a class loader assigned earlier in the same JVM is kept.
        if (CubeModel.driverClassLoader == null)
            CubeModel.driverClassLoader = LoadersTest.class.getClassLoader();
    }

    @AfterAll
    static void stop() throws Exception {
        db.close();
        TestNodes.delete(dir);
    }

    /** Модель с ключевым измерением testDim из источника source и строками others; загружены others, затем testDim */
    static Dimension load(String source, String... others) throws Exception {
        // testDim is always the key dimension with caption Тест. Each entry of others is a
        // complete dimension line.
        String spec = "connections\nDB := org.h2.Driver @ jdbc:h2:mem:loaders\ndimensions\nkey testDim : Тест << " + source + "\n" + String.join("\n", others) + "\n";
        model = CubeEnvironment.compile("Loaders", spec, null);
        model.config = new Cube.CubeConfig("Loaders");
        model.config.threadCount = 2;
        model.connectionConfig = new ConnectionConfig(spec, null);
        // Fields of every dimension are registered before any loader runs.
        for (Dimension d : model.getItems())
            d.registerFields(model);
        for (String other : others) {
            // The second space-separated token is the caption, e.g. typesDim. These dimensions
            // load first, so links like @typesDim:1 in testDim can resolve.
            Dimension d = model.findItemByCaption(other.split(" ")[1]);
            d.getLoader().load(model, d);
        }
        Dimension dimension = model.findItemByCaption("testDim");
        dimension.getLoader().load(model, dimension);
        return dimension;
    }

    @Test
    void csvSameCaptionOfTwoIdsRepeated() throws Exception {
        // City id 2 appears on two rows. Shops 11 and 12 must get one shared parent, not two items
        // with the same caption.
        Path csv = Files.writeString(dir.resolve("shops.csv"), "id:Город;Город;Магазины;id\n1;Кировск;Ленина;10\n2;Кировск;Мира;11\n2;Кировск;Садовая;12\n");
        Dimension d = load("csv : " + csv);
        assertEquals(d.getItemById("11").getParent(), d.getItemById("12").getParent());
        assertEquals("Кировск", d.getItemById("12").getParent().getText());
    }

    @Test
    void listLinksWithoutIds() throws Exception {
        Dimension d = load("list : Первый@typesDim:1; Второй@typesDim:2", "testDim typesDim : Типы << list : 1:малый; 2:большой");
        assertEquals("большой", d.findItemByCaption("Второй").getLinkedItem(model.findItemByCaption("typesDim")).getText());
    }

    @Test
    void sqlNullLevelValue() throws Exception {
        Dimension d = load("DB : select region as \"Регион\", city as \"Город\", id from cities");
        assertEquals("СЗФО", d.getItemById("2").getParent().getText());
    }

    @Test
    void sqlSegmentsInSequentialMode() throws Exception {
        // Cube.sequential is static, so it is reset in finally; later tests then run in the
        // default mode.
        Cube.sequential = true;
        try {
            // Each region returned by the query after # is bound to ?. Id 2 is excluded, so the
            // null-city row takes no part.
            Dimension d = load("DB : select region as \"Регион\", city as \"Город\", id from cities where region = ? and id <> 2#select distinct region from cities");
            assertEquals("Москва", d.getItemById("3").getText());
        } finally {
            Cube.sequential = false;
        }
    }

    /** Куб на модели с периодом из двух дней; узел localNode из nodeCount */
    static Cube cube(int nodeCount, int localNode) throws Exception {
        Path days = Files.writeString(dir.resolve("days.csv"), "Дата;id\n01.01.2023;1\n02.01.2023;2\n");
        load("csv : " + days, "period periodDim : << csv : " + days);
        // The folder name includes node count and node index, so each cube() call gets its own
        // data folder. The last folder is named after the model, Loaders.
        Path data = Files.createDirectories(dir.resolve("data" + nodeCount + localNode).resolve("Loaders"));
        Cube cube = new Cube(model, data.getParent().toString(), 1);
        cube.nodeCount = nodeCount;
        cube.localNode = localNode;
        return cube;
    }

    static Dimension.BitmaskItem day(String id) {
        return (Dimension.BitmaskItem) model.getPeriod().getItemById(id);
    }

    @Test
    void warehouseKeepsEarlierDayAfterFlush() throws Exception {
        WarehouseWriter writer = new WarehouseWriter(cube(1, 0));
        writer.writeRecord(day("1"), "a", "a;1");
        writer.flush(day("1"));
        writer.writeRecord(day("2"), "a", "a;2");
        writer.closeAll();
        // Day 1 was flushed before day 2 was written, so two files must remain. The chunk index is
        // |hash % 20|: "a".hashCode() is 97, and 97 % 20 = 17.
        assertEquals(2, new java.io.File(writer.getDirectory(), "chunk" + Math.abs("a".hashCode() % 20)).list().length);
    }

    @Test
    void lastSlotsOfThreeNodes() throws Exception {
        // ключ "c" попадает в последний слот: 19 из 20 и 99 из 100
        WarehouseWriter writer = new WarehouseWriter(cube(3, 2));
        writer.writeRecord(day("1"), "c", "c;1");
        writer.closeAll();
        // No assertion here; the test passes if writing into the last slot throws nothing.
        EtlWriter etl = new EtlWriter(cube(3, 2));
        etl.writeRecord(day("1"), "c", "c;1");
        etl.closeAll();
    }
}
