package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.cube.Cube;

/** Клиентские вызовы над загруженным TestSales: поиск, отбор, группировки, удаление, коррекция, статусы; суммы сверяются с фактами */
class ClientApiTest {

    static Path dir;
    static int port;
    static ServerNode node;
    static String session;
    static Map<String, String> regionOfShop = new HashMap<>();
    static Map<String, Double> byShop = new HashMap<>();
    static Map<String, Double> byCell = new HashMap<>();
    static double firstQuarter;

    @BeforeAll
    static void load() throws Exception {
        // Works on a copy of the TestSales folder, so its files can be rewritten.
        dir = TestNodes.testSalesFolder("klaim-client");
        Path sales = dir.resolve("TestSales");
        // только магазины фактов: стартовый срез (магазины x товары) остаётся небольшим
        List<String> shops = Files.readAllLines(sales.resolve("shops.csv")).subList(0, 40);
        Files.write(sales.resolve("shops.csv"), shops);
        // The header is skipped, leaving 39 shops. Column 0 is the shop id and column 2 the
        // region.
        for (String line : shops.subList(1, 40))
            regionOfShop.put(line.split(";")[0], line.split(";")[2]);
        // The fixed seed makes the facts repeatable. Expected sums come from the same draws, so no
        // number is hardcoded.
        Random random = new Random(11);
        try (PrintWriter w = new PrintWriter(sales.resolve("Sales_1.csv").toFile(), StandardCharsets.UTF_8)) {
            w.println("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub");
            for (int i = 0; i < 2000; i++) {
                // Shops 700001–700039 match the 39 rows kept, days run 1–731, items 100001–103300,
                // and revenue 0.00–999.99 in whole cents.
                String shop = String.valueOf(700001 + random.nextInt(39));
                int day = 1 + random.nextInt(731);
                double revenue = random.nextInt(100000) / 100.0;
                String item = String.valueOf(100001 + random.nextInt(3300));
                // Locale.US keeps a decimal point whatever the default locale. All other measures
                // are constant.
                w.println(shop + ";" + item + ";" + day + ";" + String.format(Locale.US, "%.2f", revenue) + ";1;1;0.00;1.00;1;10.00");
                byShop.merge(shop, revenue, Double::sum);
                byCell.merge(shop + "\t" + item, revenue, Double::sum);
                // Days 1–90 match the range 01.01.2023–31.03.2023 used by
                // groupDatesCombineRegroupAndLevels: 31 + 28 + 31 = 90.
                if (day <= 90)
                    firstQuarter += revenue;
            }
        }
        port = TestNodes.freePort();
        node = TestNodes.start(dir, port);
        TestNodes.loadCube(port, "TestSales");
        session = TestNodes.get(port, "/cubesinfo").split("\t")[0];
    }

    @AfterAll
    static void clean() throws Exception {
        Cube.notifyTask(null, "TestSales");
        node.stopHttps();
        TestNodes.delete(dir);
    }

    static String call(String path, String body) throws Exception {
        // Adds en=UTF-8 with ? or &, depending on whether the path already has a query.
        return TestNodes.request(port, path + (path.contains("?") ? "&" : "?") + "en=UTF-8", body, "admin", "");
    }

    /** Без en=: тело и ответ в windows-1251 */
    static String call1251(String path, String body) throws Exception {
        return TestNodes.request(port, path, body, "admin", "", Charset.forName("windows-1251"));
    }

    static String id(String caption) {
        return String.valueOf(Cube.forName("TestSales").model.findItemByName(caption).getDimId());
    }

    static String encode(String text) {
        // URLEncoder writes a space as +. %20 decodes to a space either way.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Строки ответа /query: подпись первой колонки - значение продаж */
    static Map<String, Double> query(String slice, String filter) throws Exception {
        Map<String, Double> rows = new HashMap<>();
        String table = call("/query?cube=TestSales&session=" + session + "&slice=" + slice + "&params=0" + (filter == null ? "" : "&filtercriterias=" + filter), null);
        // The header line is skipped. A repeated caption keeps only the last row.
        for (String line : table.lines().skip(1).toList())
            rows.put(line.split("\t")[0], Double.parseDouble(line.split("\t")[1]));
        return rows;
    }

    static double sum(Iterable<String> shops) {
        double result = 0;
        // A shop without facts adds 0.
        for (String shop : shops)
            result += byShop.getOrDefault(shop, 0.0);
        return result;
    }

    @Test
    void cubesInfoDimensionsAndSession() throws Exception {
        String old = session;
        String info = call("/cubesinfo", null);
        // The static session is replaced, because the new /cubesinfo call invalidates the old one
        // for all later tests.
        session = info.split("\t")[0];
        // Throws unless the session is a whole number.
        Long.parseLong(session);
        assertTrue(info.startsWith(session + "\tTestSales,"), info);
        String dims = call("/calcdims?cube=TestSales", null);
        for (String caption : new String[] { "Магазины", "Товары", "Регионы" })
            assertTrue(dims.contains(caption + "\t" + id(caption) + "\t"), dims);
        // новый /cubesinfo заменяет сессию пользователя, прежняя больше не действует
        assertTrue(call("/query?cube=TestSales&session=" + old + "&slice=" + id("Регионы") + "-0-1&params=0", null)
                .endsWith("Неверная сессия, переподключитесь!"));
    }

    @Test
    void findShopsAndQueryBySelection() throws Exception {
        // The pattern matches exactly 700001–700015: 7000 followed by 01–09 or 10–15.
        String found = call("/find?cube=TestSales&dimid=" + id("Магазины") + "&dimname=" + encode("Найденные") + "&level=0", "7000(0[1-9]|1[0-5])");
        Map<String, Double> rows = query(found + "-0-1", null);
        TreeSet<String> shops = new TreeSet<>();
        for (int i = 700001; i <= 700015; i++)
            shops.add(String.valueOf(i));
        assertEquals(sum(shops), rows.get("Найдено"), 0.01, rows.toString());
        // The found dimension answers with one row, Найдено, holding the sum of the matched shops.
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(call("/calcdims?cube=TestSales", null).contains("Найденные\t" + found + "\t"));
        // Without en=, the body СЗФО is sent in windows-1251 and must still match.
        String north = call1251("/find?cube=TestSales&dimid=" + id("Регионы") + "&dimname=north&level=0", "СЗФО");
        assertEquals(sum(regionOfShop.keySet().stream().filter(s -> regionOfShop.get(s).equals("СЗФО")).toList()),
                query(north + "-0-1", null).get("Найдено"), 0.01);
    }

    @Test
    void filterShopsOverThreshold() throws Exception {
        double threshold = 26000;
        String filtered = call("/filter?cube=TestSales&session=" + session + "&name=big&slice=" + id("Магазины") + "-0-1&dims=" + id("Магазины")
                + "&param=0&cond=" + encode("None,0\tGt\t" + threshold) + "&crit=0", "");
        Map<String, Double> rows = query(id("Магазины") + "-0-1", filtered + ":2");
        TreeSet<String> expected = new TreeSet<>();
        byShop.forEach((shop, value) -> {
            if (value > threshold)
                expected.add(shop);
        });
        // Guards against a pass where both sets are empty.
        assertFalse(expected.isEmpty());
        assertEquals(expected, new TreeSet<>(rows.keySet()));
        // без slice= и dims= - стартовый срез куба: магазины x товары
        String cells = call("/filter?cube=TestSales&session=" + session + "&name=cells&param=0&cond=" + encode("None,0\tGt\t500") + "&crit=0", "");
        String table = call("/query?cube=TestSales&session=" + session + "&slice=" + id("Магазины") + "-0-1;" + id("Товары") + "-0-1&params=0&filtercriterias="
                + cells + ":2", null);
        assertEquals(byCell.keySet().stream().filter(c -> byCell.get(c) > 500).collect(Collectors.toSet()),
                table.lines().skip(1).map(l -> l.substring(0, l.lastIndexOf('\t'))).collect(Collectors.toSet()));
    }

    @Test
    void groupRegionsDeleteGroupAndDimension() throws Exception {
        // The comma-separated body names the regions merged into one group.
        String grouped = call("/group?cube=TestSales&olddimid=" + id("Регионы") + "&groupname=" + encode("Запад"), "СЗФО,ЦФО");
        Map<String, Double> rows = query(grouped + "-0-1", null);
        List<String> west = regionOfShop.keySet().stream().filter(s -> List.of("СЗФО", "ЦФО").contains(regionOfShop.get(s))).toList();
        assertEquals(sum(west), rows.get("Запад"), 0.01, rows.toString());
        assertFalse(rows.containsKey("СЗФО"));

        // Deleting the group item answers with an empty string. Its regions then show up on their
        // own again.
        assertEquals("", call("/delete?cube=TestSales&dimid=" + grouped + "&itemid=" + encode("Запад"), null));
        rows = query(grouped + "-0-1", null);
        assertFalse(rows.containsKey("Запад"));
        assertTrue(rows.containsKey("СЗФО"), rows.toString());

        assertEquals("", call("/delete?cube=TestSales&dimid=" + grouped + "&newname=west", null));
        assertEquals("", call("/delete?cube=TestSales&dimid=" + grouped, null));
        // Once the dimension is deleted, a query on its id answers with Error:.
        assertTrue(call("/query?cube=TestSales&session=" + session + "&slice=" + grouped + "-0-1&params=0", null).startsWith("Error:"));
        // Regions is a permanent dimension and may not be deleted.
        assertTrue(call("/delete?cube=TestSales&dimid=" + id("Регионы"), null).contains("Нельзя удалить постоянное измерение"));
    }

    @Test
    void groupDatesCombineRegroupAndLevels() throws Exception {
        // The body holds group caption, first date and last date, separated by tabs.
        String quarter = call("/grouplevels?cube=TestSales&name=q&datedim=0", "1 кв.\t01.01.2023\t31.03.2023");
        assertEquals(firstQuarter, query(quarter + "-0-1", null).get("1 кв."), 0.01);

        // Each line is "region\tgroup"; both regions go into group Север.
        String regrouped = call("/group?cube=TestSales&olddimid=" + id("Регионы"), "СЗФО\tСевер\nДФО\tСевер");
        assertTrue(query(regrouped + "-0-1", null).containsKey("Север"));

        String combined = call("/group?cube=TestSales&dimname=pairs&firstdimid=" + id("Регионы") + "&seconddimid=" + id("Принадлежность"), null);
        double total = query(combined + "-0-1", null).values().stream().mapToDouble(Double::doubleValue).sum();
        // The combined dimension must add up to all facts, so no shop is lost or counted twice.
        assertEquals(sum(byShop.keySet()), total, 0.01);

        String levels = call("/grouplevels?cube=TestSales&name=top&dim=" + id("Регионы") + "&func=0&cond=" + encode("None,0\tGt\t0") + "&crit=0", "");
        assertEquals(sum(byShop.keySet()), query(levels + "-0-1", null).get("Найдено"), 0.01);
    }

    @Test
    void correctDimensionByTable() throws Exception {
        // The body is a table with CRLF line ends. The header names the source dimension and the
        // new one, then each row gives a region and its value.
        assertEquals("OK", call("/correctdimension?cube=TestSales&dim=" + encode("Крупные"), "Регионы\tКрупные\r\nЦФО\tда\r\nПФО\tда"));
        List<String> big = regionOfShop.keySet().stream().filter(s -> List.of("ЦФО", "ПФО").contains(regionOfShop.get(s))).toList();
        assertEquals(sum(big), query(id("Крупные") + "-0-1", null).get("да"), 0.01);
    }

    @Test
    void saveAndLoadStatus() throws Exception {
        assertEquals("Успешно сохранено", call("/savestatus?cube=TestSales&id=s1&action=save", "вид: таблица"));
        assertEquals("вид: таблица", call("/savestatus?cube=TestSales&id=s1&action=load", null));
        // The saved status is kept as statuses/s1.kts inside the cube folder.
        assertTrue(Files.exists(dir.resolve("TestSales").resolve("statuses").resolve("s1.kts")));
        assertEquals("Успешно сохранено", call1251("/savestatus?cube=TestSales&id=s2&action=save", "вид: таблица"));
        // Loading twice in windows-1251 must return the same text both times.
        for (int i = 0; i < 2; i++)
            assertEquals("вид: таблица", call1251("/savestatus?cube=TestSales&id=s2&action=load", null));
        // An id of .. is refused with Invalid id. An unknown id gives an Error: answer.
        assertTrue(call("/savestatus?cube=TestSales&id=..&action=load", null).contains("Invalid id"));
        assertTrue(call("/savestatus?cube=TestSales&id=none&action=load", null).startsWith("Error:"));
    }

    @Test
    void errorPaths() throws Exception {
        for (String path : new String[] { "/find", "/grouplevels", "/group", "/delete", "/correctdimension", "/savestatus" }) {
            // Each command checks the cube name first: a missing name and an unknown cube give
            // these exact texts.
            assertEquals("Error:No cube name", call(path, null));
            assertEquals("Error:Cube Nope not found", call(path + "?cube=Nope", null));
        }
        assertEquals("Error:Cube Nope not found", call("/filter?cube=Nope&session=" + session, null));
    }

    @Test
    void filterOverSliceWithoutCells() throws Exception {
        // регион - лист: на уровне ниже у него нет ячеек, отбор пуст, а не ошибка
        String region = regionOfShop.values().iterator().next();
        int index = Cube.forName("TestSales").model.findItemByName("Регионы").findItemByCaption(region).getIndex();
        // The slice takes the item index in hex, e.g. index 26 becomes 1a. Level 2 is one level
        // below the region.
        String filtered = call("/filter?cube=TestSales&session=" + session + "&name=empty&slice=" + id("Регионы") + "-" + Integer.toHexString(index)
                + "-2&dims=" + id("Регионы") + "&param=0&cond=" + encode("None,0\tGt\t0") + "&crit=0", "");
        // Even an empty selection answers with a numeric id.
        assertTrue(filtered.matches("\\d+"), filtered);
        assertTrue(query(id("Регионы") + "-0-1", filtered + ":2").isEmpty());
    }
}
