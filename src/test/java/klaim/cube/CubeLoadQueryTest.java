package klaim.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.server.ServerNode;
import klaim.server.TestNodes;

/** Загрузка тестового куба TestSales через ?loadcube узла и запросы к нему; суммы сверяются с файлом фактов */
class CubeLoadQueryTest {

	/**
	 * The facts are generated with seed 7, and the expected sums are accumulated in memory while
	 * the file is being written.
	 */
	static Path dir;
	static ServerNode node;
	static Cube cube;
	static Map<String, String> regionOfShop = new HashMap<>();
	static Map<String, String> ownershipOfShop = new HashMap<>();
	static Map<String, double[]> byRegion = new HashMap<>();
	static Map<String, double[]> byMonth = new HashMap<>();
	static Map<String, Set<String>> shopsByRegion = new HashMap<>();
	static Map<String, String> groupOfItem = new HashMap<>();
	static Map<String, Double> byGroup = new HashMap<>();
	static double[] own = new double[2];
	static double[] rent = new double[2];
	/**
	 * Index equals the day number 1..731, so slot 0 is never used.
	 */
	static double[] stockByDay = new double[732];
	static Set<Integer> factDays = new HashSet<>();
	static Map<String, List<Integer>> daysOfMonth = new HashMap<>();

	@BeforeAll
	static void load() throws Exception {
		dir = TestNodes.testSalesFolder("klaim-cube");
		Path sales = dir.resolve("TestSales");
		// subList(1, 40) skips the header and reads 39 shops, which matches the ids 700001..700039
		// drawn below. Column 2 is the region and column 7 the ownership.
		for (String line : Files.readAllLines(sales.resolve("shops.csv")).subList(1, 40)) {
			String[] f = line.split(";");
			regionOfShop.put(f[0], f[2]);
			ownershipOfShop.put(f[0], f[7]);
		}
		// Reads 3300 items, matching the ids 100001..103300 drawn below.
		for (String line : Files.readAllLines(sales.resolve("items.csv")).subList(1, 3301))
			groupOfItem.put(line.split(";")[0], line.split(";")[2]);
		List<String> days = Files.readAllLines(sales.resolve("days.csv"));
		// Starts at 1 to skip the header, so a day number is also its line index in days.csv.
		for (int day = 1; day < days.size(); day++)
			daysOfMonth.computeIfAbsent(month(days.get(day)), k -> new ArrayList<>()).add(day);
		Random random = new Random(7);
		try (PrintWriter w = new PrintWriter(sales.resolve("Sales_1.csv").toFile(), StandardCharsets.UTF_8)) {
			w.println("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub");
			for (int i = 0; i < 3000; i++) {
				String shop = String.valueOf(700001 + random.nextInt(39));
				int day = 1 + random.nextInt(731);
				// Values run from 0.00 to 999.99 with exactly two decimals, so the "%.2f" text
				// matches the summed double. Locale.US makes the decimal separator a point.
				double revenue = random.nextInt(100000) / 100.0;
				double margin = random.nextInt(10000) / 100.0;
				double stock = random.nextInt(10000) / 100.0;
				String item = String.valueOf(100001 + random.nextInt(3300));
				w.println(shop + ";" + item + ";" + day + ";" + String.format(Locale.US, "%.2f", revenue) + ";1;"
						+ (1 + random.nextInt(6)) + ";0.00;" + String.format(Locale.US, "%.2f", margin) + ";1;" + String.format(Locale.US, "%.2f", stock));
				byRegion.computeIfAbsent(regionOfShop.get(shop), k -> new double[2])[0] += revenue;
				byMonth.computeIfAbsent(month(days.get(day)), k -> new double[2])[0] += revenue;
				stockByDay[day] += stock;
				factDays.add(day);
				byGroup.merge(groupOfItem.get(item), revenue, Double::sum);
				shopsByRegion.computeIfAbsent(regionOfShop.get(shop), k -> new HashSet<>()).add(shop);
				// Ownership "1" counts as own; any other value counts as rent.
				double[] o = ownershipOfShop.get(shop).equals("1") ? own : rent;
				o[0] += revenue;
				o[1] += margin;
			}
		}
		int port = TestNodes.freePort();
		node = TestNodes.start(dir, port);
		// Sales_1.csv has to be complete before the node starts and the cube loads.
		TestNodes.loadCube(port, "TestSales");
		cube = Cube.forName("TestSales");
	}

	@AfterAll
	static void clean() throws Exception {
		Cube.notifyTask(null, "TestSales");
		if (node != null)
			node.stopHttps();
		TestNodes.delete(dir);
	}

	/** Месяц строки days.csv без порядкового номера после "##" */
	static String month(String line) {
		// For example, a second field of "Январь 2023##5" gives "Январь 2023".
		return line.split(";")[1].split("##")[0];
	}

	static String id(String caption) {
		return String.valueOf(cube.model.findItemByName(caption).getDimId());
	}

	static String parameter(String caption) {
		// Scans ids from 0 up to the first null. An unknown caption throws, and parameterExists
		// relies on that.
		for (int i = 0; cube.model.findParameterById(i) != null; i++)
			if (caption.equals(cube.model.findParameterById(i).caption))
				return String.valueOf(i);
		throw new RuntimeException(caption);
	}

	static Map<String, String[]> query(String slice, String params, String order, String page) throws Exception {
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, slice, params, null, null, null, order, null, page, null, null);
		Map<String, String[]> rows = new HashMap<>();
		// Rows are keyed by their first field, and the header line is included too. The limit of
		// -1 keeps trailing empty fields.
		for (String line : out.toString().split(Cube.LINE_SEPARATOR))
			rows.put(line.split(Cube.FIELD_SEPARATOR)[0], line.split(Cube.FIELD_SEPARATOR, -1));
		return rows;
	}

	@Test
	void loadsAndSumsByRegion() throws Exception {
		assertNotNull(cube);
		assertEquals(3000, cube.factCount());
		// A slice is "dimension-item-level". Dimension 0 is the period: level 1 is years and level
		// 2 is months.
		Map<String, String[]> rows = query(id("Регионы") + "-0-1", parameter("Продажи, р"), null, null);
		for (Map.Entry<String, double[]> e : byRegion.entrySet())
			assertEquals(e.getValue()[0], Double.parseDouble(rows.get(e.getKey())[1]), 0.01, e.getKey());
	}

	@Test
	void sumsByMonth() throws Exception {
		Map<String, String[]> rows = query("0-0-2", parameter("Продажи, р"), null, null);
		for (Map.Entry<String, double[]> e : byMonth.entrySet())
			assertEquals(e.getValue()[0], Double.parseDouble(rows.get(e.getKey())[1]), 0.01, e.getKey());
	}

	@Test
	void stockIsAverageOfDaysInMonth() throws Exception {
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, "0-0-2", parameter("Остаток, р"), null, null, null, null, null, null, null, null);
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		// месяцы идут в порядке days.csv, а не по алфавиту
		assertTrue(lines[1].startsWith("Январь 2023\t") && lines[2].startsWith("Февраль 2023\t"), out.toString());
		// The header plus one line per month of days.csv.
		assertEquals(daysOfMonth.size() + 1, lines.length);
		for (int i = 1; i < lines.length; i++) {
			String[] f = lines[i].split(Cube.FIELD_SEPARATOR);
			List<Integer> monthDays = daysOfMonth.get(f[0]);
			double sum = monthDays.stream().mapToDouble(day -> stockByDay[day]).sum();
			// avgPeriod делит на дни месяца с фактами: дни без фактов в среднее не входят
			assertEquals(sum / monthDays.stream().filter(factDays::contains).count(), Double.parseDouble(f[1]), 0.01, f[0]);
		}
	}

	@Test
	void differenceRule() throws Exception {
		Map<String, String[]> rows = query(id("Принадлежность") + "-0-1", parameter("Продажи, р") + "," + parameter("Наценка, р"), null, null);
		assertEquals(own[0], Double.parseDouble(rows.get("собст.")[1]), 0.01);
		// "Разница": продажи складываются, остальные показатели вычитаются
		assertEquals(own[0] + rent[0], Double.parseDouble(rows.get("Разница")[1]), 0.01);
		assertEquals(own[1] - rent[1], Double.parseDouble(rows.get("Разница")[2]), 0.01);
	}

	@Test
	void totalsAndIndicator() throws Exception {
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, id("Регионы") + "-0-1", parameter("Продажи, р") + "," + parameter("Наценка, %"), "true", null, null, null, null,
				null, null, null);
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		String[] total = lines[lines.length - 1].split(Cube.FIELD_SEPARATOR);
		assertEquals("Итого", total[0]);
		double sales = own[0] + rent[0];
		double margin = own[1] + rent[1];
		assertEquals(sales, Double.parseDouble(total[1]), 0.01);
		// The margin percentage is margin / (sales − margin) · 100, e.g. sales 120 and margin 20
		// give 20.
		assertEquals(margin / (sales - margin) * 100, Double.parseDouble(total[2]), 0.01);
	}

	@Test
	void negatedItemFilter() throws Exception {
		String region = byRegion.keySet().iterator().next();
		Dimension regions = cube.model.findItemByName("Регионы");
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, id("Регионы") + "-0-1", parameter("Продажи, р"), "true",
				id("Регионы") + Cube.PART_SEPARATOR + "-" + Integer.toHexString(regions.findItemByCaption(region).getIndex()), null, null, null, null,
				null, null);
		assertTrue(!out.toString().contains(region + Cube.FIELD_SEPARATOR));
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		assertEquals(own[0] + rent[0] - byRegion.get(region)[0], Double.parseDouble(lines[lines.length - 1].split(Cube.FIELD_SEPARATOR)[1]), 0.01);
	}

	@Test
	void measureCountsShopsOfRegion() throws Exception {
		// мера считает различные магазины с фактами в ячейке запроса
		new CubeMeasure(cube.model, "Число магазинов", cube.model.findItemByName("Магазины"), 1);
		Map<String, String[]> rows = query(id("Регионы") + "-0-1", parameter("Число магазинов"), null, null);
		for (Map.Entry<String, Set<String>> e : shopsByRegion.entrySet())
			assertEquals(e.getValue().size(), Double.parseDouble(rows.get(e.getKey())[1]), 0.01, e.getKey());
	}

	@Test
	void orderAndPage() throws Exception {
		StringWriter out = new StringWriter();
		// Order "-1" with page "0,1" leaves the header and one line, which must hold the largest
		// regional sum.
		cube.query(1, "admin", 1, out, id("Регионы") + "-0-1", parameter("Продажи, р"), null, null, null, "-1", null, "0,1", null, null);
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		assertEquals(2, lines.length);
		double max = byRegion.values().stream().mapToDouble(v -> v[0]).max().getAsDouble();
		assertEquals(max, Double.parseDouble(lines[1].split(Cube.FIELD_SEPARATOR)[1]), 0.01);
		assertTrue(lines[0].contains("Продажи, р"));
	}

	@Test
	void groupExpandedTwoLevels() throws Exception {
		// /group: Молочное и Воды - в группе Молочка; на уровне 2 прочие группы стоят сами за себя
		long id = Long.parseLong(cube.createGroup(Long.parseLong(id("Группа")), "Молочка", "Молочное,Воды"));
		Map<String, String[]> rows = query(id + "-0-2", parameter("Продажи, р"), null, null);
		assertEquals(byGroup.size() + 1, rows.size());
		for (Map.Entry<String, Double> e : byGroup.entrySet())
			assertEquals(e.getValue(), Double.parseDouble(rows.get(e.getKey())[1]), 0.01, e.getKey());
		// перенесённый в группу элемент на своём уровне
		int item = cube.model.getItemById(id).findItemByCaption("Воды").getIndex();
		rows = query(id + "-" + Integer.toHexString(item) + "-2", parameter("Продажи, р"), null, null);
		assertEquals(byGroup.get("Воды"), Double.parseDouble(rows.get("Воды")[1]), 0.01);
	}

	@Test
	void headerOverYearsAndCategories() throws Exception {
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, "0-0-1;" + id("Категория") + "-0-1", parameter("Продажи, р"), null, null, null, null, null, null, null, null);
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		// у периода нет заголовка: шапка начинается с пустого поля над годами
		assertEquals(lines[1].split(Cube.FIELD_SEPARATOR).length, lines[0].split(Cube.FIELD_SEPARATOR, -1).length);
		assertEquals("Категория", lines[0].split(Cube.FIELD_SEPARATOR)[1]);
	}

	@Test
	void javaModelGivesSpecFigures() throws Exception {
		// модель на Java SalesCube на тех же фактах даёт те же цифры, что спецификация TestSales
		String slice = id("Принадлежность") + "-0-1;0-0-1", params = parameter("Продажи, р") + "," + parameter("Наценка, %");
		StringWriter spec = new StringWriter(), java = new StringWriter();
		cube.query(1, "admin", 1, spec, slice, params, "true", null, null, null, null, null, null, null);
		// build puts a new TestSales into Cube.cubes. The finally block restores the spec-built
		// cube for the other tests.
		Cube.build(null, (CubeModel) Class.forName("SalesCube").getDeclaredConstructor().newInstance(), node.getDataPath(), node.getCacheName(), 1, 1, 0, 0, 0, 0);
		try {
			Cube.forName("TestSales").query(1, "admin", 1, java, slice, params, "true", null, null, null, null, null, null, null);
		} finally {
			Cube.cubes.put("TestSales", cube);
		}
		assertTrue(spec.toString().contains("Разница"), spec.toString());
		assertEquals(spec.toString(), java.toString());
	}

	@Test
	void stockMaxAndMinSkipDaysWithoutFacts() throws Exception {
		Variable stock = (Variable) cube.model.findParameterById(Integer.parseInt(parameter("Остаток, р")));
		for (boolean max : new boolean[] { true, false }) {
			// The aggregator of the shared model is changed here. The finally block restores
			// avgPeriod whatever the test order.
			stock.aggregator = max ? cube.model.period.maxPeriod : cube.model.period.minPeriod;
			try {
				// дни месяца без фактов не делают максимум и минимум пустыми
				Map<String, String[]> rows = query("0-0-2", parameter("Остаток, р"), null, null);
				for (Map.Entry<String, List<Integer>> e : daysOfMonth.entrySet()) {
					double[] days = e.getValue().stream().filter(factDays::contains).mapToDouble(day -> stockByDay[day]).toArray();
					double expected = max ? Arrays.stream(days).max().getAsDouble() : Arrays.stream(days).min().getAsDouble();
					assertEquals(expected, Double.parseDouble(rows.get(e.getKey())[1]), 0.01, e.getKey());
				}
			} finally {
				stock.aggregator = cube.model.period.avgPeriod;
			}
		}
	}

	/** Число различных магазинов по ячейкам запроса slice из файла фактов; ключ - подписи осей через табуляцию */
	static Map<String, Set<String>> shopsByCell(String... axes) throws Exception {
		Map<String, Set<String>> result = new HashMap<>();
		Path sales = dir.resolve("TestSales");
		List<String> days = Files.readAllLines(sales.resolve("days.csv"));
		Map<String, String> categoryOfItem = new HashMap<>();
		for (String line : Files.readAllLines(sales.resolve("items.csv")).subList(1, 3301))
			categoryOfItem.put(line.split(";")[0], line.split(";")[3]);
		// Index 0 is never used, because discount_perc starts at 1.
		String[] promo = { "", "нет", "5-10%", "11-20%", "21-30%", "31-40%", ">40%" };
		// Skips the header and reads all 3000 facts.
		for (String line : Files.readAllLines(sales.resolve("Sales_1.csv")).subList(1, 3001)) {
			String[] f = line.split(";");
			String key = "";
			for (String axis : axes)
				key += (key.isEmpty() ? "" : Cube.FIELD_SEPARATOR) + switch (axis) {
					case "Регионы" -> regionOfShop.get(f[0]);
					case "Год" -> days.get(Integer.parseInt(f[2])).split(";")[0];
					case "Категория" -> categoryOfItem.get(f[1]);
					default -> promo[Integer.parseInt(f[5])];
				};
			result.computeIfAbsent(key, k -> new HashSet<>()).add(f[0]);
		}
		return result;
	}

	/** Сверяет меру "Число магазинов" по ячейкам запроса с осями axes (Год - годы периода) с файлом фактов */
	static void assertShopCounts(String... axes) throws Exception {
		if (!parameterExists("Число магазинов"))
			new CubeMeasure(cube.model, "Число магазинов", cube.model.findItemByName("Магазины"), 1);
		String slice = "";
		for (String axis : axes)
			slice += (slice.isEmpty() ? "" : ";") + (axis.equals("Год") ? "0-0-1" : id(axis) + "-0-1");
		StringWriter out = new StringWriter();
		cube.query(1, "admin", 1, out, slice, parameter("Число магазинов"), null, null, null, null, null, null, null, null);
		Map<String, Set<String>> expected = shopsByCell(axes);
		String[] lines = out.toString().split(Cube.LINE_SEPARATOR);
		assertEquals(expected.size() + 1, lines.length, out.toString());
		for (int i = 1; i < lines.length; i++) {
			// The count is the last field. Everything before it is the axis captions, joined the
			// same way as the keys of shopsByCell.
			int last = lines[i].lastIndexOf(Cube.FIELD_SEPARATOR);
			String key = lines[i].substring(0, last);
			assertEquals(expected.get(key).size(), Double.parseDouble(lines[i].substring(last + 1)), 0.01, key);
		}
	}

	static boolean parameterExists(String caption) {
		try {
			parameter(caption);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Test
	void measureCountsShopsByYearAndRegion() throws Exception {
		// годы - индексное измерение меры: ячейки запроса расходятся по своим корзинам
		assertShopCounts("Год", "Регионы");
	}

	@Test
	void measureCountsShopsOfRegionByYear() throws Exception {
		// регионы впереди годов: шаг годов в ячейках запроса больше их шага в корзинах
		assertShopCounts("Регионы", "Год");
	}

	@Test
	void measureCountsShopsOverThreeIndexAxes() throws Exception {
		assertShopCounts("Год", "Категория", "Тип промо", "Регионы");
	}
	@Test
	void partitionCountsAddEachPartitionsOffset() {
		// день b - во второй группе первого разбиения и в первой группе второго: смещение 1*1 + 0*2
		Dimension.BitmaskItem a = (Dimension.BitmaskItem) cube.model.period.items().get(0), b = (Dimension.BitmaskItem) cube.model.period.items().get(1);
		CubeMeasure.CellCounter.PartitionCounts counts = new CubeMeasure.CellCounter.PartitionCounts(cube.model, new List[] { List.of(a, b), List.of(b, a) });
		counts.recordCell(b);
		assertEquals(1, counts.countFor(new int[] { 1, 0 }));
	}
}
