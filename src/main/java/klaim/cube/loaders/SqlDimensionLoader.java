/*
 * Fills a Dimension from the rows of a SQL query run on a named model connection, building one
 * path of items per row from the top level down, then attaching links to additional dimensions and
 * numeric parameter values to the deepest item reached. load substitutes the %%lastUpdatedAt%%
 * placeholder and optionally resets the dimension. It then either runs the query once, or splits
 * it on '#' into a parameterised per-segment query and a segment-listing query whose values are
 * spread over worker threads. Every loadRows call in one load shares one case-insensitive
 * duplicate-id map and one row counter, and dimension changes are serialised by locking on the
 * loader instance.
 */
package klaim.cube.loaders;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import klaim.cube.Cube;
import klaim.cube.CubeModel;
import klaim.cube.Dimension;
import klaim.cube.Dimension.DimensionItem;
import klaim.cube.DimensionValue;

/**
 * Загружает измерение из БД по указанному подключению и SQL запросу
 * колонка "id" (регистр символа не важен) содержит id элемента
 * остальные колонки - иерархические уровни, начиная от самого верхнего к самому нижнему
 * колонка с префиксом "id:" задаёт id для уровня с тем же названием
 * колонка с префиксом "@" задаёт ссылку на элемент дополнительного измерения
 * колонка с префиксом "=" задаёт значение параметра элемента, например "=nIncomeParam"
 * Если в запросе есть символ #, то вторая часть запроса выбирает значения для параметра первой части,
 * и первая часть выполняется для них в нескольких потоках
*/
public class SqlDimensionLoader implements DimensionLoader {

    /**
     * Name passed to model.connect to open the JDBC connection.
     */
    String connectionName;
    /**
     * Query text; it may hold the %%lastUpdatedAt%% placeholder and a '#' separator.
     */
    String query;


    public SqlDimensionLoader(String connectionName, String query) {
        this.connectionName = connectionName;
        this.query = query;
    }


    @Override
    public void load(CubeModel model, Dimension dimension) {
        try {

            // Maps a lower-cased item id to every item created for that id under different
            // parents; synchronized because segment threads share it.
            Map<String, List<Dimension.DimensionItem>> idsMap = Collections.synchronizedMap(new TreeMap<String, List<Dimension.DimensionItem>>());
            RowCounter rc = new RowCounter();

            String preparedSql;
            if (model.config.incremental) {
                // In incremental mode the placeholder becomes a quoted year-month-day literal
                // built from lastModified, so the query can restrict rows to later changes.
                preparedSql = query.replace("%%lastUpdatedAt%%", String.format("'%1$tY-%1$tm-%1$td'", model.config.lastModified));
            } else {
                //загружать все, если загрузка не инкрементальная
                preparedSql = query.replace("%%lastUpdatedAt%%", "'2000-01-01'");
                // A full load clears the dimension before adding rows; incremental mode keeps
                // existing items and reuses them by id.
                dimension.reset(model);
            }

            try (Connection connection = model.connect(connectionName)) {

                //если в запросе указан символ #, то его нужно обработать отдельным способом
                if (preparedSql.contains("#")) {
                    // Text before the first '#' is the per-segment query, whose first parameter is
                    // bound to each segment value; text after it lists the segment values in its
                    // first column, and any further '#' parts are ignored.
                    final String sql = preparedSql.split("#")[0];
                    String selectAllIdsSql = preparedSql.split("#")[1];

                    final List<String> segmentValues = new ArrayList<>();
                    try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(selectAllIdsSql)) {
                        while (rs.next()) {
                            segmentValues.add(rs.getString(1));

                        }
                    }


                    List<Thread> threads = new ArrayList<>();
                    final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());

                    //для каждого потока свой запрос, значения распределяются по потокам по остатку от деления
                    for (int i = 0; i < model.config.threadCount; i++) {
                        final int currI = i;
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                // Each thread prepares its own statement on the one shared
                                // connection.
                                try (PreparedStatement pstmt = connection.prepareStatement(sql);) {
                                    for (int i = 0; i < segmentValues.size(); i++) {
                                        if (i % model.config.threadCount == currI) {
                                            pstmt.setString(1, segmentValues.get(i));
                                            ResultSet rs = pstmt.executeQuery();
                                            loadRows(rs, model, dimension, idsMap, rc);
                                        }
                                    }
                                } catch (Exception noe) {
                                    // Errors are collected instead of thrown so that the joins
                                    // below still wait for every thread.
                                    errors.add(noe);
                                }
                            }
                        };
                        threads.add(t);
                        // In sequential mode run() executes on the current thread, so segments
                        // load one after another and the later join on an unstarted thread returns
                        // at once.
                        if (!Cube.sequential)
                            t.start();
                        else
                            t.run();
                    }

                    for (Thread t : threads) {
                        t.join();
                    }

                    // Only the first collected error is rethrown: an interrupt as a fresh
                    // InterruptedException, anything else wrapped in an Exception.
                    for (Exception ex : errors) {
                        if (ex instanceof InterruptedException)
                            throw new InterruptedException();
                        else
                            throw new Exception(ex);
                    }
                } else {
                	try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(preparedSql);) {
                    loadRows(rs, model, dimension, idsMap, rc);
                	}

                }
            }


            // Drops the duplicate map's item references once the load is done.
            idsMap.clear();
            //убираем вес памяти
            System.gc();
        } catch (Throwable t) {
            // Passes any failure, checked SQL exceptions included, to the caller unchanged
            // although load declares none.
            throw sneakyThrow(t);
        }
    }


    private void loadRows(ResultSet rs, CubeModel model, Dimension dimension, Map<String, List<Dimension.DimensionItem>> idsMap, RowCounter rc) throws Exception {
        int colsCount = rs.getMetaData().getColumnCount();

        List<String> columnNames = new ArrayList<String>();
        //если 2 одинаковых название будет, перезапишет
        Map<String, Integer> cellsIndexes = new HashMap<String, Integer>();
        // An "id:X" column always wins the id mapping for X, while a plain X column is used as its
        // own id only when none is set; for captions the reverse holds.
        Map<String, Integer> idColumnIndexes = new HashMap<String, Integer>();  //если происходит ссылка на id то она храниться тут
        // Stays -1 without an "id" column; JDBC columns start at 1, so any positive value means
        // present.
        int idIndex = -1;
        Map<Dimension, Integer> additionalDims = new HashMap<Dimension, Integer>();
        Map<DimensionValue, Integer> params = new HashMap<>();

        for (int i = 1; i < colsCount + 1; i++) {
            String colName = rs.getMetaData().getColumnLabel(i);
            if (colName.toLowerCase().equals("id")) {
                idIndex = i;
            } else if (colName.toLowerCase().startsWith("id:")) {
                String idedColName = colName.substring(3);
                columnNames.add(idedColName);
                idColumnIndexes.put(idedColName, i);
                cellsIndexes.putIfAbsent(idedColName, i);
            } else if (colName.startsWith("@")) {
                //если @ то это дополнительное измерение
                Dimension dim = model.findItemByCaption(colName.substring(1));
                if (dim == null)
                    throw new Exception("Не найдено дополнительное измерение " + colName.substring(1) + " указанное в запросе " + query);
                additionalDims.put(dim, i);
            } else if (colName.startsWith("=")) {
                DimensionValue param = (DimensionValue) model.findParameterByName(colName.substring(1));
                if (param == null)
                    throw new Exception("Не найден параметр элемента " + colName.substring(1) + " указанное в запросе " + query);
                params.put(param, i);
            } else {
                columnNames.add(colName);
                cellsIndexes.put(colName, i);
                idColumnIndexes.putIfAbsent(colName, i);
            }
        }

        if (idIndex > 0) {
            // The "id" column supplies ids for the deepest level, replacing that level's own
            // mapping; this needs at least one level column, or get(-1) throws.
            idColumnIndexes.put(columnNames.get(columnNames.size() - 1), idIndex);
        }
        
        //если первый элемент это дата то разваливать ее не нужно
        if (!dimension.hasDateFormat() || columnNames.size() > 1)
        	dimension.setComments(columnNames);

        int row = 1;

        while (rs.next()) {
            rc.increment();
            // Each row restarts at the root; aboveNode ends as the item that links and values are
            // applied to.
            Dimension.DimensionItem aboveNode = dimension.getRoot();
            // Single-level date dimension: one item per row, via addDateItem with id and caption
            // when an "id" column exists, otherwise addItemUnderRoot with the caption; incremental
            // mode first reuses an item found by id.
            if (dimension.hasDateFormat() && columnNames.size() == 1) {
            	synchronized (this) {
	                if (idIndex >= 0) {
	                    if (model.config.incremental) {
	                        aboveNode = dimension.getItemById(rs.getString(idIndex));
	                        if (aboveNode == null) {
	                            aboveNode = dimension.addDateItem(rs.getString(idIndex), rs.getString(cellsIndexes.get(columnNames.get(0))));
	                        }
	                    } else {
	                        aboveNode = dimension.addDateItem(rs.getString(idIndex), rs.getString(cellsIndexes.get(columnNames.get(0))));
	                    }
	                } else if (model.config.incremental) {
	                    aboveNode = dimension.getItemById(rs.getString(cellsIndexes.get(columnNames.get(0))));
	                    if (aboveNode == null) {
	                        aboveNode = dimension.addItemUnderRoot(rs.getString(cellsIndexes.get(columnNames.get(0))));
	                    }
	                } else {
	                    aboveNode = dimension.addItemUnderRoot(rs.getString(cellsIndexes.get(columnNames.get(0))));
	                }
	            }
            } else {
                for (int i = 0; i < columnNames.size(); i++) {
                    String currColumn = columnNames.get(i);
                    // Nulls become empty strings and both texts are trimmed, so a missing id is
                    // looked up as "".
                    String itemId = Objects.toString(rs.getString(idColumnIndexes.get(currColumn)), "").trim();
                    String value = Objects.toString(rs.getString(cellsIndexes.get(currColumn)), "").trim();
                    Dimension.DimensionItem existing;
                    synchronized (this) {
                        existing = dimension.getItemById(itemId);
                    }

                    List<Dimension.DimensionItem> duplicates = null;
                    boolean isDuplicate = false;
                    // An id found under a different parent is a clash, since the same id may occur
                    // under several parents at one level.
                    if (existing == null || existing.getParent() != aboveNode) {
                        synchronized (this) {
                            //еще до рекурсирования могли поток поменять этот объект
                            duplicates = idsMap.get(itemId.toLowerCase());
                            if (duplicates != null) {
                                existing = null;
                                for (Dimension.DimensionItem n : duplicates) {
                                    if (n.getParent() == aboveNode) {
                                    	
                                        existing = n;
                                        break;
                                    }
                                }
                                if (existing == null) {
                                    // No copy under this parent yet, so the new item gets a
                                    // suffixed id, e.g. "x#2" when two items are already listed
                                    // for "x".
                                    itemId += "#" + duplicates.size();
                                    isDuplicate = true;
                                }

                            } else {
                                // First clash for this id: the existing item starts the list and
                                // the new item becomes "x#1".
                                if (existing != null) {
                                    isDuplicate = true;
                                    duplicates = new ArrayList<>();
                                    duplicates.add(existing);
                                    idsMap.put(itemId.toLowerCase(), duplicates);
                                    itemId += "#" + duplicates.size();
                                    existing = null;
                                }
                            }
                        }
                    }

                    //если элемента нет то добавить его, и если он дубликат то добавить его в список дубликатов
                    if (existing == null) {
                        synchronized (this) {
                            String caption = value;
                            int n = 0;
                            // Captions stay unique in the dimension: "A", then "A#1", "A#2"; the
                            // unsuffixed text is still passed as the item's value.
                            while (dimension.findItemByCaption(caption) != null)
                                caption = value + '#' + (++n);
                            existing = dimension.addItem(aboveNode, itemId, caption, value);
                            if (isDuplicate)
                                duplicates.add(existing);
                        }
                    }

                    // The next level is placed under the item just found or created.
                    aboveNode = existing;

                }
            }

            //установить при необходимлсти ссылку на доп. измерение
            for (Map.Entry<Dimension, Integer> v : additionalDims.entrySet()) {
                Dimension dim = v.getKey();
                String val = rs.getString(v.getValue());
                Dimension.DimensionItem node;
                // A null or empty reference links to the additional dimension's root; otherwise
                // the key must exist or the load fails, citing the row number.
                if (val == null || val.equals(""))
                    node = dim.getRoot();
                else {
                    synchronized (this) {
                        node = dim.getItemByKey(val);
                        if (node == null)
                            throw new Exception("Не найден элемент с id " + val + " в дополнительном измерении " + dim + " в строке " + row + " в запросе " + query);
                    }
                }
                aboveNode.linkDimension(model, node);
            }

            //установить при необходимости значения
            for (Map.Entry<DimensionValue, Integer> v : params.entrySet()) {
                DimensionValue param = v.getKey();
                // getDouble returns 0 for SQL NULL, so an empty cell stores 0.
                Double valD = rs.getDouble(v.getValue());
                if (valD == null)
                    valD = 0d;
                aboveNode.setValue(param, valD);
            }

            // Counts rows per result set, used only in the error message above.
            row++;
        }
    }


    //пробрасывает проверяемое исключение без объявления в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable escapes as it is; the declared RuntimeException
        // return lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }


    /**
     * Counts rows across all threads of one load, printing each 100000th total as progress.
     */
    class RowCounter {

        int count;

        synchronized void increment() {
            count++;
            if (count % 100000 == 0)
                System.out.println(count);
        }
    }


}
