package klaim.cube;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import klaim.cube.loaders.ConnectionConfig;
import klaim.server.ServerNode;
import klaim.server.task.ServerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Загруженный куб: модель, факты узла и запросы к ним.
 */
public class Cube implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(Cube.class);

	public static final String SEPARATOR = ";";
	public static final String FIELD_SEPARATOR = "\t";
	public static final String LINE_SEPARATOR = "\n";
	public static final String ITEM_SEPARATOR = ",";
	public static final String PART_SEPARATOR = ":";
	public static final String NAME_SEPARATOR = "#";
	public static final String RAW_SUFFIX = "~";
	public static final String columnSeparator = ";";

	// шаг прогресса загрузки фактов, байт
	static final long PROGRESS_STEP = 1 << 20;

	public static ServerNode server;
	public static volatile boolean stopped = false;
	public static boolean sequential = false;
	public static List<Throwable> loadErrors = Collections.synchronizedList(new ArrayList<>());

	// загруженные кубы узла по имени
	static Map<String, Cube> cubes = new ConcurrentHashMap<>();

	public transient CubeModel model;
	public String dataPath;
	public String basePath;
	String cacheName;
	public int threadCount;
	public int nodeCount = 1;
	public int localNode = 0;
	public int slotCount;
	int minChunk = 0;
	int maxChunk = Integer.MAX_VALUE;
	transient ServerTask task;
	public boolean readFromDisk = false;
	String allMarker = "all";
	public Map<String, Slice> slices = new ConcurrentHashMap<>();
	CubeConfig info;
	// без лицензии число запросов к кубу, который не бесплатен, ограничено
	static final int DEMO_QUERY_LIMIT = 100;
	int queryCount = 0;

	// факты узла: элементы ключевых и параметрических измерений, период и значения переменных
	int factCount = 0;
	int[][] keyIndexes;
	int[][] parameterIndexes;
	int[] periodIndexes;
	double[][] values;
	// порядок столбцов файла фактов
	transient List<Object> columns;

	Cube(CubeModel model, String dataPath, int threadCount) {
		this.model = model;
		this.dataPath = dataPath;
		this.basePath = dataPath;
		this.threadCount = Math.max(1, threadCount);
		this.slotCount = this.threadCount;
		keyIndexes = new int[model.keyDimensions.size()][0];
		parameterIndexes = new int[model.parameterDimensions.size()][0];
		periodIndexes = new int[0];
		values = new double[model.variables.size()][0];
	}

	Cube(Cube source) {
		this.model = source.model;
		this.dataPath = source.dataPath;
		this.basePath = source.basePath;
		this.threadCount = source.threadCount;
		this.slotCount = source.slotCount;
		this.nodeCount = source.nodeCount;
		this.localNode = source.localNode;
		this.info = source.info;
	}

	public String getName() {
		return model.getName();
	}

	public String getKey() {
		return getName();
	}

	public CubeConfig getInfo() {
		return info;
	}

	public static Cube forName(String name) {
		return cubes.get(name);
	}

	public static Collection<Cube> getAllCubes() {
		return cubes.values();
	}

	/**
	 * Depends only on the statement's class name, so every statement of one driver class gets the
	 * same key; null gives 0.
	 */
	public static int statementKey(PreparedStatement statement) {
		return statement == null ? 0 : statement.getClass().getName().hashCode();
	}

	int size() {
		return factCount;
	}

	int factCount() {
		return factCount;
	}

	Accumulator newKey() {
		return new Accumulator(this);
	}

	CubeCursor.ItemCursor cursorFor(Accumulator key) {
		return createCursor(key);
	}

	public CubeCursor.ItemCursor createCursor(Accumulator source) {
		return new CubeCursor.ItemCursor(source);
	}

	// читает факт с номером index в ключ
	boolean readFact(Accumulator key, int index) {
		// The key must come from this cube's newKey so its arrays match the fact columns; index
		// must be below factCount.
		for (int d = 0; d < keyIndexes.length; d++)
			key.keys[d] = model.keyDimensions.get(d).getItemByIndex(keyIndexes[d][index]);
		for (int d = 0; d < parameterIndexes.length; d++)
			key.parameters[d] = model.parameterDimensions.get(d).getItemByIndex(parameterIndexes[d][index]);
		key.position = (Dimension.BitmaskItem) model.period.getItemByIndex(periodIndexes[index]);
		for (int v = 0; v < values.length; v++)
			key.values[v] = values[v][index];
		return true;
	}

	// ----------------------------------------------------------------------------------------------
	// загрузка

	public static CubeConfig build(ServerTask task, CubeModel model, String dataPath, String cacheName, int nodeSlots, int fileCount,
			int taskId, long minMemory, int start, int end) throws Exception {
		// The error list is static and shared, so errors left from an earlier load would otherwise
		// fail this one.
		loadErrors.clear();
		Cube cube = new Cube(model, dataPath, Runtime.getRuntime().availableProcessors());
		cube.task = task;
		cube.cacheName = cacheName;
		// узел держит слоты start..end из nodeSlots слотов кластера (Cluster.assignRanges): номер узла и число узлов
		cube.nodeCount = nodeSlots / (end - start + 1);
		// The slot range width must divide both nodeSlots and start, and end must not be below
		// start. Example: 12 slots, start 4, end 7 gives width 4, nodeCount 3, localNode 1.
		cube.localNode = start / (end - start + 1);
		CubeConfig config = model.config != null ? model.config : new CubeConfig(model.getName());
		cube.info = config;
		model.config = config;
		cube.loadDimensions();
		if (stopped)
			throw new Exception("Загрузка куба " + model.getName() + " прервана");
		if (model.chunkProcessor != null) {
			// стартовый срез куба - ключевые измерения его фактов
			model.bindings.add(new DimensionGroup(String.join(",", model.keyDimensions.stream().map(d -> d.name).toList()), model.getName()));
			model.chunkProcessor.process(cube, start, end, fileCount);
		}
		// Only the first recorded error is reported; the rest stay in the list until the next
		// build.
		if (!loadErrors.isEmpty())
			throw new Exception(loadErrors.get(0));
		if (stopped)
			throw new Exception("Загрузка куба " + model.getName() + " прервана");
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		long size = cube.memorySize();
		if (task != null)
			sendUsage(task);
		config.lastModified = LocalDateTime.now();
		config.size = size;
		config.minMemory = size;
		config.maxMemory = used;
		// Heap in use is measured against minMemory when given, otherwise against the JVM's
		// maximum heap.
		config.memoryUsage = minMemory > 0 ? 1.0 * used / minMemory : 1.0 * used / rt.maxMemory();
		config.loaded = true;
		config.ready = true;
		// A cube already loaded under the same name is replaced.
		cubes.put(model.getName(), cube);
		log.info("Куб " + model.getName() + " загружен, фактов " + cube.factCount);
		return config;
	}

	public static void shutdown() {
		stopped = true;
	}

	public static void notifyTask(ServerTask task, String cubeName) {
		Cube cube = cubes.remove(cubeName);
		if (cube != null && cube.info != null) {
			cube.info.loaded = false;
			cube.info.ready = false;
		}
		if (task != null)
			sendUsage(task);
	}

	// сообщает узлу-владельцу задачи память узла (всего, занято) и объём данных кубов (всего, в памяти):
	// факты держатся в памяти целиком, на диск ничего не выгружено
	static void sendUsage(ServerTask task) {
		Runtime rt = Runtime.getRuntime();
		task.sendLongs(rt.maxMemory(), rt.totalMemory() - rt.freeMemory(), rt.maxMemory(), rt.maxMemory());
	}

	long memorySize() {
		long result = 0;
		for (Dimension d : model.getItems())
			result += d.memorySize();
		// Per fact, 4 bytes for each key, parameter and period index plus 8 bytes per variable.
		// Example: 3 keys, 1 parameter and 2 variables give 4*5+8*2 = 36 bytes.
		return result + (long) factCount * (4L * (keyIndexes.length + parameterIndexes.length + 1) + 8L * values.length);
	}

	// загружает измерения: период, измерения "Все" и атрибуты со своими загрузчиками, ключи и параметры, остальные
	void loadDimensions() {
		for (Dimension d : model.getItems())
			d.registerFields(model);
		// Only fields declared in the model's own class are scanned; a reflection failure aborts
		// loading.
		for (Field f : model.getClass().getDeclaredFields()) {
			try {
				f.setAccessible(true);
				if (f.get(model) instanceof Parameter)
					((Parameter) f.get(model)).registerName(model);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		List<Dimension> order = new ArrayList<>();
		order.add(model.period);
		// Read as AllDimension, or SubDimension with a loader, since && binds tighter than ||.
		for (Dimension d : model.getItems())
			if (d instanceof AllDimension || d instanceof SubDimension && d.getLoader() != null)
				order.add(d);
		// Read as any key dimension, or a parameter dimension that is not persistent.
		for (Dimension d : model.getItems())
			if (d instanceof KeyDimension || d instanceof ParameterDimension && !(d instanceof PersistentDimension))
				order.add(d);
		for (Dimension d : model.getItems())
			if (!order.contains(d))
				order.add(d);
		// On stop this returns without error; build checks the flag afterwards and throws.
		for (Dimension d : order) {
			if (stopped)
				return;
			if (d == null)
				continue;
				d.load(model);
			d.onRegistered(model);
		}
		model.period.items();
		for (Dimension d : model.getItems())
			d.getRoot().computeCoefficients(null);
		model.init2();
		for (Dimension d : model.getItems())
			d.getRoot().computeCoefficients(null);
	}

	// порядок столбцов файла фактов: ключевые измерения, период, затем параметры и переменные в порядке объявления
	List<Object> factColumns() {
		// Key dimensions come only from model.keyDimensions. The field scan adds parameters and
		// variables only, so persistent parameters and derived variables never appear as file
		// columns.
		List<Object> result = new ArrayList<>(model.keyDimensions);
		result.add(model.period);
		for (Field f : model.getClass().getDeclaredFields()) {
			try {
				f.setAccessible(true);
				Object o = f.get(model);
				if (o instanceof ParameterDimension && !(o instanceof PersistentDimension) || o instanceof Variable && !(o instanceof DerivedVariable))
					result.add(o);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return result;
	}

	// загружает файлы фактов, подходящие под шаблон, из папки куба
	public void load(String pattern) {
		columns = factColumns();
		// dataPath must end with a path separator, because the cube name is appended without one.
		String directory = new File(dataPath + model.getName()).getAbsolutePath();
		List<File> files = new ArrayList<>();
		try {
			// папки куба нет (модель с другим именем на тех же данных): берём папку данных узла, где есть такие файлы
			File[] folders = new File(directory).exists() ? new File[] { new File(directory) } : new File(dataPath).listFiles(File::isDirectory);
			// The first folder that yields at least one matching file is used. If dataPath is not
			// a directory, listFiles gives null and the load fails with the files-not-found
			// message.
			for (int i = 0; i < folders.length && files.isEmpty(); i++) {
				directory = folders[i].getAbsolutePath();
				Files.walkFileTree(folders[i].toPath(), new ChunkFileCollector(this, pattern, directory, files));
			}
		} catch (Exception ex) {
			throw new RuntimeException("Не найдены файлы фактов " + pattern + " в папке " + directory, ex);
		}
		// Sorting by path gives every worker the same file order.
		Collections.sort(files);
		long total = 0;
		// info must already be set, as build does before the chunk processor runs.
		info.diskSize = 0;
		for (File f : files) {
			// One progress unit per started megabyte (PROGRESS_STEP is 1048576). A 2.5 MB file
			// counts 3, an empty file 1, matching the units processFile sends.
			total += f.length() / PROGRESS_STEP + 1;
			info.diskSize += f.length();
		}
		if (task != null)
			task.sendInt((int) total);
		File[] fileArray = files.toArray(new File[0]);
		// Parts must exist before the workers start, because processFile looks up parts[part].
		parts = new FactPart[threadCount];
		List<FileSliceWorker> workers = new ArrayList<>();
		for (short k = 0; k < threadCount; k++) {
			parts[k] = new FactPart();
			FileSliceWorker worker = new FileSliceWorker(this, k, fileArray, pattern);
			workers.add(worker);
			worker.start();
		}
		// An interrupted join is recorded and the remaining workers are still joined, so
		// mergeParts sees every part.
		for (FileSliceWorker worker : workers)
			try {
				worker.join();
			} catch (InterruptedException ex) {
				loadErrors.add(ex);
			}
		mergeParts();
	}

	// загружает факты из БД: connection - подключение из спецификации, sql - запрос; столбцы - как в файле фактов
	public void load(String connection, String sql, Dimension<Dimension.DimensionItem>[] items) {
		columns = factColumns();
		// One part and one progress unit; the unit is sent after the merge.
		parts = new FactPart[] { new FactPart() };
		if (task != null)
			task.sendInt(1);
		StatementWorker worker = new StatementWorker(this, connection, sql, 0, items, null);
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException ex) {
			loadErrors.add(ex);
		}
		mergeParts();
		if (task != null)
			task.sendStringInt("Загрузка данных куба " + getName(), 1);
	}

	// накопленные потоком загрузки факты
	static class FactPart {
		/**
		 * Number of filled rows. All arrays of a part share the capacity periods.length, which
		 * starts at 1024, and addFact doubles it when full.
		 */
		int count;
		int[][] keys = new int[0][];
		int[][] params = new int[0][];
		int[] periods = new int[1024];
		double[][] values = new double[0][];
	}

	transient FactPart[] parts;

	void mergeParts() {
		// Parts are appended after the facts already held, in part order, so facts of part 0 come
		// before those of part 1.
		int total = factCount;
		for (FactPart p : parts)
			total += p.count;
		keyIndexes = grow(keyIndexes, total);
		parameterIndexes = grow(parameterIndexes, total);
		periodIndexes = Arrays.copyOf(periodIndexes, total);
		for (int v = 0; v < values.length; v++)
			values[v] = Arrays.copyOf(values[v], total);
		for (FactPart p : parts) {
			if (p.count == 0)
				continue;
			for (int d = 0; d < keyIndexes.length; d++)
				System.arraycopy(p.keys[d], 0, keyIndexes[d], factCount, p.count);
			for (int d = 0; d < parameterIndexes.length; d++)
				System.arraycopy(p.params[d], 0, parameterIndexes[d], factCount, p.count);
			System.arraycopy(p.periods, 0, periodIndexes, factCount, p.count);
			for (int v = 0; v < values.length; v++)
				System.arraycopy(p.values[v], 0, values[v], factCount, p.count);
			factCount += p.count;
		}
		// The buffers are released; a later merge needs parts created again by a load.
		parts = null;
	}

	static int[][] grow(int[][] arrays, int size) {
		// Replaces each inner array in place and returns the same outer array; new cells are zero.
		for (int i = 0; i < arrays.length; i++)
			arrays[i] = Arrays.copyOf(arrays[i], size);
		return arrays;
	}

	// читает файл фактов потоком part
	void processFile(Path file, String tag, short part) {
		FactPart p = parts[part];
		// A worker that reads several files reuses its part, so buffers are allocated only on the
		// first file.
		if (p.keys.length == 0) {
			p.keys = new int[keyIndexes.length][1024];
			p.params = new int[parameterIndexes.length][1024];
			p.values = new double[values.length][1024];
		}
		// Counts data lines only, so the reported number is one less than the line number in the
		// file.
		int lineNumber = 0;
		long read = 0;
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// The first line is a header and is not added as a fact.
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (stopped)
					return;
				// Empty lines are skipped but still counted in lineNumber.
				if (line.isEmpty())
					continue;
				// The -1 limit keeps trailing empty fields, so an empty last column gives NaN
				// instead of being dropped.
				addFact(p, line.split(columnSeparator, -1));
				// Counts characters plus one per line break, not bytes.
				read += line.length() + 1;
				if (read >= PROGRESS_STEP) {
					if (task != null)
						task.sendStringInt("Загрузка данных куба " + getName(), 1);
					// Keeps the remainder, so progress is not lost between steps.
					read -= PROGRESS_STEP;
				}
			}
			if (task != null)
				task.sendStringInt("Загрузка данных куба " + getName(), 1);
		} catch (Exception ex) {
			// The first bad line ends this file; facts already added from it stay in the part.
			loadErrors.add(new Exception("Ошибка в файле " + file + " в строке " + lineNumber + ": " + ex, ex));
		}
	}

	void loadPart(int k, CubeQuery project, List files, Dimension dimension, Map map, String name, Map lookup, List results, Map keys,
			Map values, int[][] matrix) {
	}

	// читает строки запроса в часть фактов с номером part, как processFile строки файла
	void readRows(PreparedStatement statement, int part, Dimension[] dimensions, List[] lists) throws Exception {
		FactPart p = parts[part];
		// Buffers are sized to the part's current period capacity so every array of the part has
		// one length.
		p.keys = new int[keyIndexes.length][p.periods.length];
		p.params = new int[parameterIndexes.length][p.periods.length];
		p.values = new double[values.length][p.periods.length];
		try (ResultSet rs = statement.executeQuery()) {
			while (rs.next() && !stopped) {
				// The query must return at least as many columns as the fact file has, in the same
				// order.
				String[] fields = new String[columns.size()];
				for (int c = 0; c < fields.length; c++)
					fields[c] = rs.getString(c + 1);
				// каждый узел читает весь запрос, а держит только свою долю строк, как EtlWriter раздаёт их по узлам
				if (Math.floorMod(Arrays.hashCode(fields), nodeCount) == localNode)
					addFact(p, fields);
			}
		}
	}

	// добавляет в часть фактов строку полей в порядке columns; строка с ненайденным элементом измерения пропускается
	void addFact(FactPart p, String[] fields) {
		// Doubling: a full part of 1024 rows grows to 2048.
		if (p.count == p.periods.length) {
			int size = p.count * 2;
			p.keys = grow(p.keys, size);
			p.params = grow(p.params, size);
			p.periods = Arrays.copyOf(p.periods, size);
			for (int v = 0; v < p.values.length; v++)
				p.values[v] = Arrays.copyOf(p.values[v], size);
		}
		for (int c = 0; c < columns.size() && c < fields.length; c++) {
			Object column = columns.get(c);
			// A database null reads as an empty field.
			String s = fields[c] == null ? "" : fields[c].trim();
			if (column instanceof Variable) {
				// A decimal comma is accepted: "12,5" reads as 12.5; an empty field is NaN, and
				// bad text throws, failing the file.
				p.values[((Variable) column).valueIndex][p.count] = s.isEmpty() ? Double.NaN : Double.parseDouble(s.replace(',', '.'));
			} else {
				Dimension d = (Dimension) column;
				Dimension.DimensionItem item = d.getItemById(s);
				// Returning before count++ leaves the slot to be overwritten by the next row.
				if (item == null)
					return;
				if (d == model.period)
					p.periods[p.count] = item.index;
				else if (d instanceof KeyDimension)
					p.keys[d.getSlot()][p.count] = item.index;
				else
					p.params[d.getSlot()][p.count] = item.index;
			}
		}
		p.count++;
	}

	// ----------------------------------------------------------------------------------------------
	// запросы

	public CubeQuery evaluate(CubeQuery query) {
		query.setCube(this);
		// Runtime exceptions pass unchanged; checked ones are wrapped.
		try {
			query.execute(this);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return query;
	}

	public void query(long requestId, String user, long session, Writer writer, String slice, String params, String totals,
			String filterCriterias, String cross, String order, String uniqDims, String page, String dynDims, String body)
			throws Exception {
		// Short-circuit: the counter grows only while the demo limit applies, so the 101st such
		// query fails.
		if (CubeEnvironment.getMemoryLimit() == 0 && info != null && !info.isFree() && ++queryCount > DEMO_QUERY_LIMIT)
			throw new Exception("Превышено количество запросов к кубу " + getName() + " в демо-режиме");
		CubeQuery query = new CubeQuery(this, requestId, slice, cross, params, filterCriterias, totals, order, page, body);
		balance(query).write(this, writer, null, 0);
		// строка итогов: те же оси строк без детализации
		if ("true".equals(totals) && !query.rowPointers.isEmpty()) {
			String totalSlice = "";
			// Example: ownerId 5, itemIndex 26, slot 1 gives "5-1a-1;".
			for (ItemPointer p : query.rowPointers)
				totalSlice += p.ownerId + "-" + Integer.toHexString(p.itemIndex) + "-" + p.slot + ";";
			CubeQuery total = new CubeQuery(this, requestId, totalSlice, cross, params, filterCriterias, null, null, null, body);
			balance(total).write(this, writer, "Итого", query.rowPointers.size());
		}
		writer.flush();
	}

	// запрос на всех узлах кластера или на этом узле
	CubeQuery balance(CubeQuery query) {
		if (server != null && server.nodeList != null && server.nodeList.getNodeCount() > 1)
			server.runBalanceTask(getName(), query);
		else
			evaluate(query);
		return query;
	}

	// ищет листья измерения dimId, подписи которых (или их предков на уровне level, 0 - любых) подходят под шаблон из первой строки тела
	// и не подходят под шаблон из второй; найденное - новое измерение dimName, ответ - его id
	public String find(long dimId, String dimName, int level, String body) throws Exception {
		// The id is read first because addTuple moves nextKey past it. Example: nextKey 40 gives
		// the new dimension 40 and leaves nextKey 41.
		long id = model.nextKey;
		remove(dimId, dimName, level, body);
		if (clustered())
			server.runCubeCopy(getName(), dimId, dimName, level, body);
		return String.valueOf(id);
	}

	// отбор по стартовому срезу куба (и периоду days): элементы, значение показателя param которых проходит условие
	public String filter(String user, long session, String name, String param, String days, String func, String cond, double crit)
			throws Exception {
		String slice = days == null ? "" : days;
		List<String> dims = new ArrayList<>();
		for (DimensionGroup group : model.getBindings()) {
			// Each binding's key string is put in front, so the last binding comes first and days
			// stays at the end.
			slice = group.toKeyString(model) + slice;
			for (String caption : group.names)
				dims.add(String.valueOf(model.findItemByCaption(caption).getDimId()));
		}
		// Thrown when the model has no bindings.
		if (dims.isEmpty())
			throw new Exception("Не задан стартовый срез куба " + getName());
		return filterSlice(session, user, session, name, slice, dims.toArray(new String[0]), param, cond, crit, func, null);
	}

	// отбор ячеек среза slice (элементы измерений dims) по значению показателя param: условие cond, порог crit в единицах oper,
	// тело - фильтры элементов (filtercriterias); ответ - id измерения отобранного
	public String filterSlice(long requestId, String user, long session, String name, String slice, String[] dims, String param,
			String cond, double crit, String oper, String body) throws Exception {
		CubeQuery query = balance(new CubeQuery(this, requestId, slice, null, param, body, null, null, null, null));
		// Everything after the first comma of param is ignored; the first part must parse as an
		// integer id.
		query.entries = query.slots;
		Parameter parameter = model.findParameterById(Integer.parseInt(param.split(ITEM_SEPARATOR)[0].trim()));
		return addDimension(new SelectionRule(name, model, dims, new CellValue(this, query, null, null, parameter, -1), crit, oper, cond));
	}

	// отбор элементов измерения dim в срезе slice
	public String filterDim(long requestId, String user, String name, String slice, long dim, String body, String func, String cond,
			double crit, String total) throws Exception {
		// The indicator comes from func and the threshold units from total.
		return filterSlice(requestId, user, 0, name, (slice == null || slice.isEmpty() ? "" : slice + SEPARATOR) + dim + "-0-1",
				new String[] { String.valueOf(dim) }, func, cond, crit, total, body);
	}

	// группирует даты измерения dateDim по периодам из тела: строки "название\tс\tпо"
	public String filterByDate(String user, String name, String descr, long dateDim, String body, boolean store) throws Exception {
		Dimension<Dimension.DimensionItem> base = model.getItemById(dateDim);
		// Without a dimension format, captions are read as dd.MM.yyyy.
		DateTimeFormatter format = base.hasDateFormat() ? base.getDateFormatter()
				: DateTimeFormatter.ofPattern("dd.MM.yyyy");
		String[] cells = new String[base.getItems().size()];
		for (String line : body.split(LINE_SEPARATOR)) {
			String[] fields = line.trim().split(FIELD_SEPARATOR);
			if (fields.length < 3)
				continue;
			LocalDate from = LocalDate.parse(fields[1].trim(), format), to = LocalDate.parse(fields[2].trim(), format);
			// Bounds are inclusive; a date matched by several lines takes the last one. Leaves
			// whose caption is not a date are left out, while an unreadable bound fails the call.
			for (Dimension.DimensionItem item : base.getLeaves())
				try {
					LocalDate date = LocalDate.parse(item.getCaption(), format);
					if (!date.isBefore(from) && !date.isAfter(to))
						cells[item.getIndex()] = fields[0].trim();
				} catch (DateTimeParseException ex) {
				}
		}
		// Identity table: the cell number is the item index.
		return storedDimension(name, descr, List.of(dateDim), new int[][] { IntStream.range(0, cells.length).toArray() }, cells, store);
	}

	// группирует элементы измерения, перечисленные в теле через ITEM_SEPARATOR; постоянное измерение сначала повторяется
	// пользовательским (regroup), ответ - его id
	public String createGroup(long dimId, String groupName, String body) throws Exception {
		String result = "OK";
		// A dimension that is not user-defined is copied first; the answer is the copy's id,
		// otherwise "OK".
		if (!(model.getItemById(dimId) instanceof ItemDimension))
			dimId = Long.parseLong(result = regroup(null, "", String.valueOf(dimId)));
		replace(dimId, groupName, body);
		if (clustered())
			server.runNodeCommand(getName(), dimId, groupName, body);
		return result;
	}

	ItemDimension itemDimension(long dimId) {
		Dimension d = model.getItemById(dimId);
		if (!(d instanceof ItemDimension))
			throw new RuntimeException("Измерение " + dimId + " не является пользовательским");
		return (ItemDimension) d;
	}

	// измерение из сочетаний элементов двух измерений (первого уровня), встречающихся в срезе slice
	public String combineDims(long requestId, String user, String dimName, String slice, long firstDimId, long secondDimId)
			throws Exception {
		CubeQuery query = balance(new CubeQuery(this, requestId, (slice == null || slice.isEmpty() ? "" : slice + SEPARATOR) + firstDimId
				+ "-0-1;" + secondDimId + "-0-1", null, null, null, null, null, null, null));
		List<ItemPointer> pointers = new ArrayList<>();
		// Pointers of the first dimension come before those of the second, and pointers whose
		// depth equals their slot are left out. At least two must remain.
		for (long id : new long[] { firstDimId, secondDimId })
			for (ItemPointer p : query.pointers)
				if (p.ownerId == id && p.depth != p.slot)
					pointers.add(p);
		int[][] table = new int[2][];
		for (int i = 0; i < 2; i++) {
			List<Dimension.DimensionItem> items = pointers.get(i).dimension.getItems();
			table[i] = new int[items.size()];
			// The root (level below 1) maps to -1.
			for (Dimension.DimensionItem item : items)
				table[i][item.getIndex()] = item.level < 1 ? -1 : pointers.get(i).offsetOf(item);
		}
		// Cells with no slot in the query stay null and fall into no item.
		String[] cells = new String[query.cellCount];
		for (int c = 0; c < cells.length; c++)
			if (query.slots[c] != null)
				cells[c] = pointers.get(0).pickItem(pointers.get(0).dimension, c).getCaption() + " / "
						+ pointers.get(1).pickItem(pointers.get(1).dimension, c).getCaption();
		return storedDimension(dimName, dimName, List.of(firstDimId, secondDimId), table, cells, false);
	}

	// пользовательское измерение, повторяющее листья измерения dimId; строки тела "id элемента\tгруппа" относят элементы к группам
	public String regroup(String user, String body, String dimId) throws Exception {
		Dimension<Dimension.DimensionItem> base = model.getItemById(Long.parseLong(dimId));
		Map<String, String> groups = new HashMap<>();
		// Ids are compared in lower case; lines without a tab are ignored.
		for (String line : body.split(LINE_SEPARATOR))
			if (line.contains(FIELD_SEPARATOR))
				groups.put(line.split(FIELD_SEPARATOR)[0].trim().toLowerCase(), line.split(FIELD_SEPARATOR)[1].trim());
		String[] cells = new String[base.getItems().size()];
		// Leaves with an empty id fall into no item; leaves not listed in the body keep their own
		// caption.
		for (Dimension.DimensionItem item : base.getLeaves())
			if (!item.getId().isEmpty())
				cells[item.getIndex()] = groups.getOrDefault(item.getId().toLowerCase(), item.getCaption());
		return storedDimension(base.caption, base.getDescription(), List.of(base.getDimId()),
				new int[][] { IntStream.range(0, cells.length).toArray() }, cells, false);
	}

	// хранимое пользовательское измерение: сочетание элементов базовых измерений с номером sum(indexTable[i][индекс элемента])
	// попадает в элемент cells[номер] (null - ни в какой)
	String storedDimension(String name, String description, List<Long> baseIds, int[][] indexTable, String[] cells, boolean store)
			throws Exception {
		List<String> captions = new ArrayList<>();
		Map<String, Map> tree = new TreeMap<>();
		Map<String, Integer> positions = new HashMap<>();
		int[] cellIndex = new int[cells.length];
		// Example: cells A, null, B, A give captions A, B and cellIndex 2, 0, 3, 2.
		for (int c = 0; c < cells.length; c++)
			if (cells[c] != null) {
				if (positions.putIfAbsent(cells[c], captions.size()) == null) {
					captions.add(cells[c]);
					tree.put(cells[c], null);
				}
				// элементы загрузчик добавляет после корня и пустого элемента
				cellIndex[c] = 2 + positions.get(cells[c]);
			}
		return addDimension(new StoredDimension(captions, name, description, captions, tree, baseIds, indexTable, cellIndex, false, store));
	}

	public void deleteItem(long dimId, String itemId) throws Exception {
		getTuple(dimId, itemId);
		if (clustered())
			server.runNodeQuery(getName(), dimId, itemId);
	}

	// переименовывает пользовательское измерение, без нового имени - удаляет его
	public void renameItem(String user, long dimId, String newName) throws Exception {
		listTuples(user, dimId, newName);
		if (newName == null && clustered())
			server.runNodeTick(getName(), dimId);
	}

	// применяет таблицу соответствия (строки через \r\n, столбцы через \t, первая строка - названия измерений и столбца dim):
	// к измерению-хранилищу dim, либо строит по ней пользовательское измерение dim (существующее заменяется)
	public void correctDimension(long id, String body, String dim) throws Exception {
		Dimension target = model.findItemByName(dim);
		if (target instanceof PersistentDimension) {
			PersistentDimension store = (PersistentDimension) target;
			CaptionMapping mapping = new CaptionMapping(this, body, store);
			mapping.bindStore(store, this);
			Accumulator key = newKey();
			CubeCursor.ItemCursor cursor = cursorFor(key);
			// The item is cleared before each fact, so a fact the mapping gives no item keeps its
			// stored index.
			for (int i = 0; i < factCount; i++) {
				readFact(key, i);
				key.item = null;
				mapping.accumulate(cursor, localNode);
				if (key.item != null)
					parameterIndexes[store.getSlot()][i] = key.item.index;
			}
			store.closeServers();
			return;
		}
		String[] lines = body.split("\r?\n");
		// Every header column other than dim must name an existing dimension.
		String[] header = lines[0].split(FIELD_SEPARATOR);
		List<Long> baseIds = new ArrayList<>();
		List<Dimension> bases = new ArrayList<>();
		int column = -1;
		for (int i = 0; i < header.length; i++)
			if (header[i].equals(dim))
				column = i;
			else if (model.findItemByName(header[i]) == null)
				throw new Exception("Не найдено измерение " + header[i]);
			else
				bases.add(model.findItemByName(header[i]));
		if (column < 0)
			throw new Exception("Нет столбца " + dim);
		int[][] table = new int[bases.size()][];
		// Mixed-radix numbering where the last base varies fastest. With bases of 3 and 4 items,
		// table[1] is 0..3 and table[0] is 0, 4, 8, so items 2 and 1 give cell 9.
		int size = 1;
		for (int i = bases.size() - 1; i >= 0; i--) {
			baseIds.add(0, bases.get(i).getDimId());
			table[i] = new int[bases.get(i).getItems().size()];
			for (int k = 0; k < table[i].length; k++)
				table[i][k] = k * size;
			size *= table[i].length;
		}
		List<String> captions = new ArrayList<>();
		int[] cellIndex = new int[size];
		String[] cells = new String[size];
		for (int l = 1; l < lines.length; l++) {
			String[] fields = lines[l].split(FIELD_SEPARATOR);
			int cell = 0;
			// Columns must be in header order; b advances only over base columns.
			for (int i = 0, b = 0; i < fields.length; i++)
				if (i != column) {
					Dimension.DimensionItem item = bases.get(b).findItemByCaption(fields[i].trim());
					if (item == null)
						throw new Exception("Не найден элемент " + fields[i] + " измерения " + header[i]);
					cell += table[b++][item.getIndex()];
				}
			// A repeated combination keeps the caption of its last line.
			cells[cell] = fields[column].trim();
			if (!captions.contains(cells[cell]))
				captions.add(cells[cell]);
		}
		// индексы элементов после загрузки: пустой элемент и подписи по порядку
		List<String> sorted = new ArrayList<>(captions);
		// Example: captions B, A sort as "<>", A, B, so A gets 2, B gets 3 and unlisted cells 0.
		sorted.add("<>");
		Collections.sort(sorted);
		for (int c = 0; c < size; c++)
			cellIndex[c] = cells[c] == null ? 0 : 1 + sorted.indexOf(cells[c]);
		Map<String, Map> tree = new TreeMap<>();
		for (String caption : captions)
			tree.put(caption, null);
		// An existing user-defined dimension keeps its id and is replaced; otherwise a new id is
		// taken.
		long key = target instanceof ItemDimension ? target.getDimId() : model.nextKey;
		NoOpUpdateHandler handler = new NoOpUpdateHandler(this, captions, dim, dim, captions, tree, baseIds, table, cellIndex, false, true);
		if (clustered())
			server.runCubeAction(getName(), key, handler, true);
		addTuple(key, handler, new boolean[] { true });
	}

	boolean clustered() {
		return server != null && server.nodeList != null && server.nodeList.getNodeCount() > 1;
	}

	// новое пользовательское измерение с очередным id: на остальных узлах кластера, затем на этом; ответ - его id
	String addDimension(Dimension.DimensionHandle handle) throws Exception {
		// Read before addTuple, which moves nextKey past the id. Other nodes add it first, then
		// this node.
		long id = model.nextKey;
		if (clustered())
			server.runCubeAction(getName(), id, handle);
		addTuple(id, handle, new boolean[] { false });
		return String.valueOf(id);
	}

	// группировка элементов пользовательского измерения (createGroup на узле)
	public void replace(long dimId, String groupName, String body) {
		itemDimension(dimId).groupItems(groupName, new ArrayList<>(Arrays.asList(body.split(ITEM_SEPARATOR))));
	}

	// поиск элементов на узле (find): body - шаблоны
	public void remove(long dimId, String dimName, int level, String body) {
		Dimension<Dimension.DimensionItem> dimension = model.getItemById(dimId);
		List<Dimension.DimensionItem> items = dimension.getItems();
		String[] patterns = body.split("\r?\n");
		// One bit per item. Example: 17 items need 3 bytes.
		byte[] flags = new byte[items.size() / 8 + 1];
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		List<CaptionMatchThread> threads = new ArrayList<>();
		for (int k = 0; k < threadCount; k++) {
			// "(?!)" never matches, so a body of one line excludes nothing.
			CaptionMatchThread thread = new CaptionMatchThread(this, items, k, level, dimension,
					Pattern.compile(patterns.length > 1 ? patterns[1].trim().toLowerCase() : "(?!)"), flags,
					Pattern.compile(patterns[0].trim().toLowerCase()), errors);
			threads.add(thread);
			thread.start();
		}
		try {
			for (CaptionMatchThread thread : threads)
				thread.join();
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
		// The first error from any thread is rethrown after all threads finish.
		if (!errors.isEmpty())
			throw new RuntimeException(errors.get(0));
		addTuple(model.nextKey, new FoundItemSource(this, dimName, dimension, flags), new boolean[] { false });
	}

	// отбор на узле (filter)
	public void insert(String user, long key, String name, String param, String days, String func, String cond, double crit) {
		try {
			filter(user, key, name, param, days, func, cond, crit);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// удаление или переименование пользовательского измерения на узле (renameItem)
	public void listTuples(String user, long key, String name) {
		model.renameItem(key, name);
	}

	// добавляет на узле пользовательское измерение handle с id key; flags[0] - заменить измерение с таким id
	public void addTuple(long key, Dimension.DimensionHandle handle, boolean[] flags) {
		// With flags[0], an existing dimension with this id is removed before the new one is
		// added.
		if (flags.length > 0 && flags[0] && model.getItemById(key) != null)
			model.renameItem(key, null);
		if (handle instanceof SelectionRule)
			for (ItemPointer p : ((SelectionRule) handle).rules)
				if (p.item == null)
					p.relink(this);
		// The key is cut to int, so ids must fit in int for nextKey to stay ahead of them.
		model.nextKey = Math.max(model.nextKey, (int) key + 1);
		Dimension d = model.itemDimension(key, handle);
		d.load(model);
		d.getRoot().computeCoefficients(null);
	}

	// удаление элемента пользовательского измерения на узле (deleteItem)
	public void getTuple(long dimId, String itemId) {
		itemDimension(dimId).removeItem(itemId);
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * Сохранённый результат запроса, который переиспользуется по ключу.
	 */
	public static class Slice implements Serializable {
		/**
		 * Soft reference: the query can be cleared under memory pressure, after which query
		 * returns null.
		 */
		public transient SoftReference<CubeQuery> reference;
		long queryId;

		Slice(CubeQuery query, long queryId) {
			this.reference = new SoftReference<>(query);
			this.queryId = queryId;
		}

		public CubeQuery query(long qid) {
			return reference.get();
		}
	}

	/**
	 * Позиция факта по ключевым измерениям.
	 */
	public static class Position implements Serializable {
		int[] indices;

		Position(int[] indices) {
			this.indices = indices;
		}

		public int getIndex(int dimension) {
			return indices[dimension];
		}
	}

	/**
	 * Конфигурация куба: спецификация, подключения, состояние загрузки и использование памяти.
	 */
	public static class CubeConfig implements Serializable {
		public String name;
		public String spec;
		public String metaFile;
		public ConnectionConfig connections;
		public boolean hasConstants;
		public volatile boolean loaded;
		public volatile boolean ready;
		public long minMemory;
		public long maxMemory;
		public long diskSize;
		public long size;
		public double memoryUsage;
		public LocalDateTime lastModified = LocalDateTime.now();
		public boolean incremental;
		public int threadCount = Runtime.getRuntime().availableProcessors();

		public CubeConfig(String name) {
			this.name = name;
		}

		public void update(CubeConfig source) {
			if (source == this)
				return;
			spec = source.spec;
			metaFile = source.metaFile;
			connections = source.connections;
			hasConstants = source.hasConstants;
			loaded = source.loaded;
			ready = source.ready;
			minMemory = source.minMemory;
			// The larger maximum is kept; name, incremental and threadCount are never copied.
			maxMemory = Math.max(maxMemory, source.maxMemory);
			diskSize = source.diskSize;
			size = source.size;
			memoryUsage = source.memoryUsage;
			lastModified = source.lastModified;
		}

		public void update() {
			if (connections != null)
				connections.applyConstants();
			hasConstants = connections != null && connections.getConstantCount() > 0;
		}

		public void check() throws Exception {
			if (spec == null || spec.isEmpty())
				throw new Exception("Пустая спецификация куба " + name);
		}

		public void unload() {
			loaded = false;
			ready = false;
		}

		// бесплатных кубов нет: без лицензионного ключа любой куб работает в демо-режиме
		public boolean isFree() {
			return false;
		}

		public String describeConstants() {
			return connections == null ? "" : connections.describeConstants();
		}

		public double getMemoryUsage() {
			return memoryUsage;
		}

		public long getSize() {
			return size;
		}
	}
}
