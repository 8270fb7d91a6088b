package klaim.cube;

import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Запрос к кубу: оси строк и столбцов, фильтры, параметры и накопленные ячейки (слоты) со значениями по периодам.
 */
public class CubeQuery implements Tag, Serializable {

	public String key;
	public String name;
	// текстовые части запроса: строки, столбцы, параметры
	public String slice;
	public String cross;
	public String paramIds;
	String params;
	String filterCriterias;
	String totals;
	String order;
	String page;
	long queryId;

	transient Cube cube;

	List<ItemPointer> rowPointers = new ArrayList<>();
	List<ItemPointer> colPointers = new ArrayList<>();
	List<ItemPointer> pointers = new ArrayList<>();
	List<ItemPointer> extraPointers = new ArrayList<>();
	List<ItemPointer> prefixPointers = new ArrayList<>();
	List<ExplodeFilter> explodeFilters = new ArrayList<>();
	List<CompositeIndex> indexes = new ArrayList<>();
	/**
	 * rowItems and colItems are the same list objects as rowPointers and colPointers, viewed
	 * through a raw cast. Changing one changes the other.
	 */
	List<Object> rowItems = (List) rowPointers;
	List<Object> colItems = (List) colPointers;
	List<Object> subItems = new ArrayList<>();
	transient List<ItemFilter> itemFilters = new ArrayList<>();
	transient CellSelector selector;
	transient List<Parameter> parameters = new ArrayList<>();

	int rowCount = 1;
	int colCount = 1;
	int cellCount = 1;
	int slotCount = 1;
	// слоты ячеек: double[позиция периода][переменная]
	Object[] slots;
	Object[] valueSlots;
	Object[] entries;
	CubeMeasure.CellCounter[] accumulators = new CubeMeasure.CellCounter[0];
	/**
	 * counters and accumulators start as one array, and prepare reassigns both together.
	 */
	CubeMeasure.CellCounter[] counters = accumulators;
	int[] accumulatorIndexes = new int[0];
	long[] allPeriodBits;
	transient List<Dimension.BitmaskItem> periodItemList;
	ObserverFactory observerFactory;

	public interface ObserverFactory extends Serializable {
		CaptionMapping create();
	}

	public CubeQuery(String slice, String cross, String paramIds) {
		this.slice = slice;
		this.cross = cross;
		this.paramIds = paramIds;
	}

	CubeQuery(Cube cube, long queryId, String slice, String cross, String params, String filterCriterias, String totals, String order,
			String page, String body) {
		this(slice, cross, params);
		this.queryId = queryId;
		this.filterCriterias = filterCriterias;
		this.totals = totals;
		this.order = order;
		this.page = page;
		// totals, order and page are not part of the key, so queries that differ only in sorting
		// or paging share a key.
		this.key = slice + "|" + cross + "|" + params + "|" + filterCriterias;
		prepare(cube);
	}

	// разбирает оси, фильтры и параметры запроса
	void prepare(Cube cube) {
		this.cube = cube;
		CubeModel model = cube.model;
		rowPointers.clear();
		colPointers.clear();
		// These lists are transient and are null after deserialization, so they are recreated here
		// rather than cleared.
		itemFilters = new ArrayList<>();
		parameters = new ArrayList<>();
		if (slice != null && !slice.isEmpty()) {
			selector = new CellSelector(cube, queryId, slice, false, null, true);
			rowPointers.addAll(selector.items);
		}
		if (cross != null && !cross.isEmpty())
			colPointers.addAll(new CellSelector(cube, queryId, cross, false, null, true).items);
		pointers = new ArrayList<>(rowPointers);
		pointers.addAll(colPointers);
		if (filterCriterias != null && !filterCriterias.isEmpty())
			for (String row : filterCriterias.split(Cube.SEPARATOR))
				if (!row.isEmpty())
					itemFilters.add(new ItemFilter(this, model, row));
		if (paramIds != null && !paramIds.isEmpty())
			for (String id : paramIds.split(Cube.ITEM_SEPARATOR)) {
				// paramIds must be integers separated by ITEM_SEPARATOR. Non-numeric text throws
				// NumberFormatException, and an unknown id throws RuntimeException.
				Parameter p = model.findParameterById(Integer.parseInt(id.trim()));
				if (p == null)
					throw new RuntimeException("Не найден показатель " + id);
				parameters.add(p);
			}
		// Mixed-radix layout: rows first, then columns, so cell = r + c * rowCount. Example: row
		// axes of 3 and 4 items and a column axis of 2 items give strides 1, 3 and 12, and 24
		// cells.
		int stride = 1;
		rowCount = 1;
		for (ItemPointer p : rowPointers) {
			p.setStride(stride);
			stride *= p.getValue();
			rowCount *= p.getValue();
		}
		colCount = 1;
		for (ItemPointer p : colPointers) {
			p.setStride(stride);
			stride *= p.getValue();
			colCount *= p.getValue();
		}
		cellCount = rowCount * colCount;
		slotCount = cellCount;
		periodItemList = model.period.items();
		// счётчики мер модели по ячейкам этого запроса
		counters = accumulators = new CubeMeasure.CellCounter[model.measures.size()];
		accumulatorIndexes = new int[accumulators.length];
		for (int k = 0; k < accumulators.length; k++) {
			accumulators[k] = model.measures.get(k).createCounter(cube, this);
			accumulators[k].prepare(cube);
			accumulatorIndexes[k] = k;
		}
	}

	public void setCube(Cube cube) {
		// Re-prepares only when a different Cube object is given, including after deserialization,
		// when cube is null.
		if (this.cube != cube)
			prepare(cube);
	}

	// запрос без данных для узлов кластера: каждый узел считает в свою копию
	public CubeQuery emptyCopy() {
		CubeQuery result = new CubeQuery(slice, cross, paramIds);
		result.key = key;
		result.queryId = queryId;
		result.params = params;
		result.filterCriterias = filterCriterias;
		result.totals = totals;
		result.order = order;
		result.page = page;
		return result;
	}

	public void setData(CubeQuery result) {
		if (result != this)
			copyFrom(result);
	}

	int getSliceSize() {
		return cellCount;
	}

	// копии осей запроса для счётчиков мер: счётчик задаёт им свои шаги, не меняя шагов ячеек запроса
	List<ItemPointer> terms(Cube cube) {
		List<ItemPointer> result = new ArrayList<>();
		for (ItemPointer p : pointers) {
			ItemPointer term = p.copy();
			// The copy starts with the query's stride. The counter may change the copy's stride
			// without touching the query's.
			term.setStride(p.stride);
			result.add(term);
		}
		return result;
	}

	// смещение ячейки элемента по оси его измерения
	int indexOf(Dimension.DimensionItem item) {
		for (ItemPointer p : pointers)
			if (p.item.getDimension() == item.getDimension())
				return p.offsetOf(item);
		// Returns 0 when the item's dimension is on no axis.
		return 0;
	}

	// собирает ячейки по фактам куба потоками CollectingWorker
	void execute(Cube source) throws Exception {
		// Replaces any earlier result; slots are rebuilt on every execution.
		slots = new Object[slotCount];
		// Workers add their failures to this shared list. All threads are joined before the first
		// failure is rethrown.
		List<Exception> errors = java.util.Collections.synchronizedList(new ArrayList<>());
		List<CollectingWorker> workers = new ArrayList<>();
		for (int i = 0; i < source.threadCount; i++) {
			CollectingWorker worker = new CollectingWorker(this, source, i, errors);
			workers.add(worker);
			worker.start();
		}
		for (CollectingWorker worker : workers)
			worker.join();
		if (!errors.isEmpty())
			throw errors.get(0);
	}

	QueryState collect(Cube source, QueryState state, int index, List<Dimension.BitmaskItem> periods) {
		Accumulator key = source.newKey();
		CubeCursor.ItemCursor cursor = source.cursorFor(key);
		// The product is taken in long to avoid int overflow. Example: 10 facts over 3 threads
		// gives [0,3), [3,6) and [6,10), contiguous and covering every fact.
		int from = (int) ((long) source.factCount() * index / source.threadCount);
		int to = (int) ((long) source.factCount() * (index + 1) / source.threadCount);
		for (int k : accumulatorIndexes)
			state.accumulators[k].setContext(cursor);
		for (int i = from; i < to; i++) {
			source.readFact(key, i);
			processFact(cursor, source, state.slots, state, null, null);
		}
		return state;
	}

	// добавляет значения факта в ячейку запроса, если факт проходит фильтры
	void processFact(CubeCursor.ItemCursor cursor, Cube source, Object[] slots, QueryState state, int[] rows, int[] cols) {
		for (ItemFilter filter : itemFilters) {
			Dimension.DimensionItem item = filter.dimension.resolveItem(cursor);
			boolean found = false;
			// An item matches if it or any ancestor is in the filter. A negated filter drops
			// matches, and a plain filter drops everything else.
			for (Dimension.DimensionItem it = item; it != null && !found; it = it.getParent())
				found = filter.items.contains(it);
			if (found == filter.negated)
				return;
		}
		int index = 0;
		for (ItemPointer p : pointers) {
			// A negative index means the fact's item lies outside an axis, and the fact is
			// skipped.
			index = p.accumulate(cursor, index);
			if (index < 0)
				return;
		}
		state.dispatch(cursor);
		// Cells are created lazily as [period position][variable]. Values start as NaN so that "no
		// data" stays distinct from zero.
		double[][] cell = (double[][]) slots[index];
		if (cell == null) {
			cell = new double[periodItemList.size()][];
			slots[index] = cell;
		}
		Dimension.BitmaskItem position = cursor.getPosition();
		double[] values = cell[position.bitPosition];
		if (values == null) {
			values = new double[source.model.variables.size()];
			Arrays.fill(values, Double.NaN);
			cell[position.bitPosition] = values;
		}
		for (Variable v : source.model.variables)
			v.accumulate(cursor, values);
		for (int k : accumulatorIndexes)
			state.accumulators[k].countCell(source.model, cursor, index);
	}

	// складывает слоты другого потока или узла
	synchronized void merge(Object[] other, CubeMeasure.CellCounter[] otherAccumulators) {
		if (slots == null)
			slots = new Object[other.length];
		// Counters are merged pairwise up to the shorter of the two arrays.
		for (int k = 0; otherAccumulators != null && k < otherAccumulators.length && k < accumulators.length; k++)
			accumulators[k].mergeFrom(otherAccumulators[k]);
		for (int i = 0; i < other.length; i++) {
			double[][] o = (double[][]) other[i];
			if (o == null)
				continue;
			double[][] s = (double[][]) slots[i];
			if (s == null) {
				slots[i] = o;
				continue;
			}
			for (int p = 0; p < o.length; p++) {
				if (o[p] == null)
					continue;
				if (s[p] == null) {
					s[p] = o[p];
					continue;
				}
				for (int v = 0; v < o[p].length; v++)
					if (!Double.isNaN(o[p][v]))
						s[p][v] = Double.isNaN(s[p][v]) ? o[p][v] : s[p][v] + o[p][v];
			}
		}
	}

	// части всех узлов уже собраны в other
	public void merge(CubeQuery other) {
		if (other.slots != null)
			merge(other.slots, other.accumulators);
	}

	public void copyFrom(CubeQuery other) {
		merge(other);
	}

	// значение показателя в ячейке: по элементу периода ячейки (агрегатор периода) или по позиции периода
	double valueAt(CubeCursor.FactCursor cursor, CellValue value, Dimension.BitmaskItem period) {
		cursor.data = null;
		// A fixed period item takes its data from the period iterator and yields NaN when there is
		// none. Any other period only positions the cursor.
		if (period.fixed)
			cursor.data = cube.model.period.iteratorOf(period, null);
		else
			cursor.prepare(period);
		if (period.fixed && cursor.data == null)
			return Double.NaN;
		return value.get(cursor);
	}

	// элемент периода среза: указанный без детализации или корень периода
	Dimension.BitmaskItem slicePeriod() {
		// The last period axis without drill-down wins. With none, the period root is used.
		Dimension.BitmaskItem result = (Dimension.BitmaskItem) cube.model.period.getRoot();
		for (ItemPointer p : pointers)
			if (p.dimension == cube.model.period && p.depth == p.slot)
				result = (Dimension.BitmaskItem) p.item;
		return result;
	}

	// пишет таблицу: строка заголовков столбцов, затем строки с подписями элементов и значениями
	void write(Cube cube, Writer writer, String totalCaption, int captionCount) throws Exception {
		CubeModel model = cube.model;
		List<CellValue> values = new ArrayList<>();
		for (Parameter p : parameters)
			values.add(new CellValue(cube, this, null, null, p, 1));
		CubeCursor.FactCursor cursor = new CubeCursor.FactCursor(this);
		for (int k : accumulatorIndexes)
			accumulators[k].initialize(cube, cursor, null, null);
		Dimension.BitmaskItem slicePeriod = (Dimension.BitmaskItem) model.period.getRoot();
		boolean periodAxis = false;
		for (ItemPointer p : pointers)
			if (p.dimension == model.period) {
				if (p.depth == p.slot)
					slicePeriod = (Dimension.BitmaskItem) p.item;
				else
					periodAxis = true;
			}
		// шапка
		StringBuilder sb = new StringBuilder();
		// Totals output (totalCaption given) writes no header line.
		if (totalCaption == null) {
		for (int i = 0; i < rowPointers.size(); i++)
			sb.append(rowPointers.get(i).dimension.caption == null ? "" : rowPointers.get(i).dimension.caption).append(Cube.FIELD_SEPARATOR);
		for (int c = 0; c < colCount; c++) {
			cursor.setCurIndex(c * rowCount);
			String colCaption = "";
			for (ItemPointer p : colPointers)
				colCaption += p.pickItem(p.dimension, c * rowCount).getCaption() + Cube.NAME_SEPARATOR;
			for (Parameter p : parameters)
				sb.append(colCaption).append(p.caption).append(Cube.FIELD_SEPARATOR);
		}
		// The trailing field separator is removed before the line end.
		writer.write(sb.toString().replaceAll(Cube.FIELD_SEPARATOR + "$", "") + Cube.LINE_SEPARATOR);
		}
		// строки
		List<double[]> rows = new ArrayList<>();
		for (int r = 0; r < rowCount; r++) {
			// row[0] keeps the row index so it survives sorting. Value v of column c sits at 1 + c
			// * values.size() + v, e.g. 2 parameters, column 1: slots 3 and 4.
			double[] row = new double[1 + colCount * values.size()];
			row[0] = r;
			boolean empty = true;
			for (int c = 0; c < colCount; c++) {
				int cell = r + c * rowCount;
				cursor.setCurIndex(cell);
				Dimension.BitmaskItem period = periodAxis ? (Dimension.BitmaskItem) cursor.getItem(model.period) : slicePeriod;
				if (slots[cell] != null)
					empty = false;
				for (int v = 0; v < values.size(); v++)
					row[1 + c * values.size() + v] = valueAt(cursor, values.get(v), period);
			}
			// Rows with no facts in any column are dropped, unless a row item has a linked rule.
			if (!empty || hasRule(r))
				rows.add(row);
		}
		if (order != null && !order.isEmpty()) {
			// order is an index into the row array, and a leading "-" means descending. "-2" sorts
			// on the second value column, downwards.
			int column = Math.abs(Integer.parseInt(order.trim()));
			boolean descending = order.trim().startsWith("-");
			RowComparator comparator = new RowComparator(this);
			rows.sort((a, b) -> (descending ? -1 : 1) * comparator.compare(new double[] { 0, a[column] }, new double[] { 0, b[column] }));
		}
		int from = 0;
		int count = rows.size();
		// page is "from" optionally followed by a count. A from past the end prints no rows.
		if (page != null && !page.isEmpty()) {
			String[] parts = page.split(Cube.ITEM_SEPARATOR);
			from = Integer.parseInt(parts[0].trim());
			if (parts.length > 1)
				count = Integer.parseInt(parts[1].trim());
		}
		for (int i = from; i < rows.size() && i < from + count; i++) {
			double[] row = rows.get(i);
			int r = (int) row[0];
			sb = new StringBuilder();
			if (totalCaption != null)
				sb.append(totalCaption).append(Cube.FIELD_SEPARATOR.repeat(Math.max(1, captionCount)));
			else
				for (ItemPointer p : rowPointers)
					sb.append(p.pickItem(p.dimension, r).getCaption()).append(Cube.FIELD_SEPARATOR);
			for (int k = 1; k < row.length; k++) {
				if (k > 1)
					sb.append(Cube.FIELD_SEPARATOR);
				// Locale.US keeps "." as the decimal separator whatever the node's locale. NaN
				// prints as an empty field.
				sb.append(Double.isNaN(row[k]) ? "" : String.format(java.util.Locale.US, "%.2f", row[k]));
			}
			writer.write(sb + Cube.LINE_SEPARATOR);
		}
	}

	// строка элемента с правилом (например, "Разница") выводится и без своих фактов
	boolean hasRule(int row) {
		for (ItemPointer p : rowPointers)
			if (p.pickItem(p.dimension, row).link != null)
				return true;
		return false;
	}
}
