package klaim.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import klaim.server.TestNodes;

/**
 * Куб из БД H2 (её TCP-сервер на localhost) в кластере из главного и вычислительного узла: измерения и факты читаются по
 * подключению из спецификации, пользователь и пароль спрашиваются при загрузке; драйвер - в drivers/ папки каждого узла
 */
class SqlSourceTest {

	static Path dir;
	static Path computeDir;
	static int port;
	static Server h2;
	static Process main;
	static Process compute;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("klaim-sql");
		computeDir = Files.createTempDirectory("klaim-sql-compute");
		// The file database lies under dir/db. The spec reaches it only through the folder
		// constant typed into the load form, and IFEXISTS=TRUE makes a wrong folder fail instead
		// of creating an empty database.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("db/sales"), "sa", "secret"); Statement s = c.createStatement()) {
			s.execute("create table days(year_name varchar, month_name varchar, day_name varchar, id int)");
			s.execute("insert into days values ('2024', 'Январь 2024', '01.01.2024', 1), ('2024', 'Февраль 2024', '01.02.2024', 2)");
			s.execute("create table shops(id int, city varchar, name varchar)");
			s.execute("insert into shops values (1, 'Москва', 'Тверская'), (2, 'Москва', 'Арбат'), (3, 'Казань', 'Баумана')");
			s.execute("create table sales(shop_id int, day_id int, revenue decimal(10,2))");
			// Expected totals: Москва 10.5 + 20 + 5.25 = 35.75, Казань 100 + 1 = 101, all 136.75.
			// By day, id 1 gives 31.50 and id 2 gives 105.25.
			s.execute("insert into sales values (1, 1, 10.5), (2, 1, 20), (2, 2, 5.25), (3, 2, 100), (3, 1, 1)");
		}
		h2 = Server.createTcpServer("-tcpPort", String.valueOf(TestNodes.freePort())).start();
		// The H2 jar goes into drivers/ of both node folders, because each node runs the queries
		// itself.
		for (Path folder : new Path[] { dir, computeDir })
			Files.copy(Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
					Files.createDirectories(folder.resolve("drivers")).resolve("h2.jar"));
		// The folder constant is declared empty and is asked for in the load form. It replaces
		// %%folder%% in the connection URL.
		Files.writeString(Files.createDirectories(dir.resolve("cubes")).resolve("SqlSales.kcs"), "constants\nfolder:Папка БД:=\nconnections\n"
				+ "DB := org.h2.Driver @ jdbc:h2:tcp://localhost:" + h2.getPort() + "/%%folder%%/sales;IFEXISTS=TRUE\n"
				+ "dimensions\n"
				+ "period periodDim : Дни << DB : select year_name as \"Год\", month_name as \"Месяц\", day_name as \"Дата\", id from days\n"
				+ "key shopsDim : Магазины << DB : select city as \"Город\", name as \"Магазин\", id from shops where city = ?#select distinct city from shops\n"
				+ "variable salesRevenue : Продажи, р\n"
				+ "facts << DB : select shop_id, day_id, revenue from sales\n");
		port = TestNodes.freePort();
		int computePort = TestNodes.freePort();
		main = TestNodes.startProcess(dir, port);
		// The compute node joins the main node through server=host:port.
		compute = TestNodes.startProcess(computeDir, computePort, "server=localhost:" + port);
		// The cluster is started only after the main page counts both nodes.
		TestNodes.waitFor(() -> request("/", null).contains("Итого в кластере узлов: 2"), 30);
		request("/?startcluster", null);
	}

	@AfterAll
	static void stop() throws Exception {
		if (compute != null)
			TestNodes.stop(compute);
		if (main != null)
			TestNodes.stop(main);
		if (h2 != null)
			h2.stop();
		TestNodes.delete(dir);
		TestNodes.delete(computeDir);
	}

	/** Загрузка через админскую страницу: форма спрашивает пользователя и пароль подключения DB и папку БД, ответ формы запускает загрузку */
	static String load(String password) throws Exception {
		TestNodes.waitFor(() -> request("/?now", null).startsWith("true"), 30);
		String form = request("/?loadcube=SqlSales", null);
		// The form must ask for user and password of connection DB and for the folder constant.
		assertTrue(form.contains("name=\"DB_user\"") && form.contains("name=\"DB_password\"") && form.contains("name=\"folder_constant\""), form);
		// Posting the form answer to the same address starts the load.
		request("/?loadcube=SqlSales", "DB_user=sa&DB_password=" + password + "&folder_constant=" + dir.resolve("db"));
		String status = "";
		// Polls at most 300 times every 100 ms, about 30 s. Either final message stops the loop;
		// if none appears, the last status is returned anyway.
		for (int i = 0; i < 300 && !status.matches("(?s).*(Загрузка куба SqlSales завершена|Ошибка при загрузке куба SqlSales).*"); i++) {
			Thread.sleep(100);
			status = request("/?status", null);
		}
		return status;
	}

	/** Оба узла выполняют запрос фактов, но каждый факт держит один из них: итоги кластера равны суммам БД */
	@Test
	void dimensionAndFactsFromDatabase() throws Exception {
		String status = load("secret");
		assertTrue(status.contains("Загрузка куба SqlSales завершена успешно"), status);
		assertEquals("Магазины\tПродажи, р\nКазань\t101.00\nМосква\t35.75\nИтого\t136.75", query("1-0-1"));
		assertEquals("Дни\tПродажи, р\nФевраль 2024\t105.25\nЯнварь 2024\t31.50\nИтого\t136.75", query("0-0-2"));
	}

	static String query(String slice) throws Exception {
		// The session is the first tab-separated field of /cubesinfo.
		String session = request("/cubesinfo", null).split("\t")[0];
		return request("/query?cube=SqlSales&session=" + session + "&slice=" + slice + "&params=0&totals=true&en=UTF-8", null).trim();
	}

	@Test
	void wrongPasswordEndsLoadWithDriverMessage() throws Exception {
		String status = load("wrong");
		// The driver's own error text must reach the status.
		assertTrue(status.contains("Ошибка при загрузке куба SqlSales") && status.contains("Wrong user name or password"), status);
	}

	static String request(String path, String body) throws Exception {
		return TestNodes.request(port, path, body, "admin", "");
	}
}
