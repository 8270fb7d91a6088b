/*
 * Loads the items of a cube dimension from a semicolon-separated text file whose first row is a
 * header naming the columns. The header sorts columns into level columns, id columns (prefix
 * "id:"), links to other dimensions (prefix "@") and the special ID, Parent_ID and Hierarchy_Level
 * columns. Each data row then walks the level columns from the root, finding or adding one item
 * per level. With Parent_ID, rows are spread over numbered sub-dimensions per hierarchy level and
 * tied to a parent item; when levels are not given, a first pass over the file computes them. Ids
 * and captions collected as duplicates are passed to renameId and renameCaption after all rows are
 * read.
 */
package klaim.cube.loaders;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import klaim.cube.Cube;
import klaim.cube.CubeModel;
import klaim.cube.Dimension;
import klaim.cube.Dimension.DimensionItem;
import klaim.cube.SubDimension;

//-------------------------------------------------------------------------------------------------
public class CsvDimensionLoader implements DimensionLoader{
    /**
     * Path of the CSV file: the part of the constructor spec before any "encoding:" marker.
     */
    String path;
    /**
     * Charset name used for both reads of the file; it defaults to UTF-8.
     */
    String encoding;
    //***************************************************************************************************************
    public CsvDimensionLoader(String spec){
        // The spec has the form "path encoding:name"; for example "data/regions.csv
        // encoding:cp1251" gives path "data/regions.csv" and encoding "cp1251". Without the marker
        // the whole trimmed spec is the path.
        String[] items = spec.split("encoding:");
        path = items[0].trim();
        if(items.length > 1)
            encoding = items[1].trim();
        else
            encoding = "UTF-8";
    }
    //***************************************************************************************************************
    protected void prepare(CubeModel cube, Dimension dimension) {
        // Overridable hook that resets the dimension; load calls it only after the file has
        // opened, so a file that cannot be opened leaves the dimension untouched.
        dimension.reset(cube);
    }
    //***************************************************************************************************************
    /**
     * Удаляет из строки символы с кодами меньше ' ' и символ BOM.
     * @param s исходная строка
     * @return строка без этих символов
     */
    public static String stripControlChars(final String s) {
        // A null input returns null, which lets the end-of-file null from readLine reach the loop
        // conditions in load.
        if (s == null) return null;
        int len = s.length();
        char[] array = new char[len];
        s.getChars(0, len, array, 0);

        int i = 0;
        int j = 0;
        while (i < len) {
            if (array[i] < ' ' || array[i] == '\ufeff') {
                i++; // пропускаем спецсимволы
            } else {
                array[j++] = array[i++];
            }
        }
        return new String(array, 0, j);
    }
    //***************************************************************************************************************
    @Override
    public void load(CubeModel cube,Dimension dimension){
        // A relative path that does not exist and has at least two components drops its first
        // component and is resolved under the server data directory, so "home/dims/a.csv" becomes
        // "<dataDir>/dims/a.csv".
        Path filePath = Paths.get(path);
        //относительный путь, которого нет в домашней папке, ищем в папке данных узла
        if (!filePath.toFile().exists() && !filePath.isAbsolute() && Cube.server != null && filePath.getNameCount() > 1)
            filePath = Paths.get(Cube.server.getDataDir()).resolve(filePath.subpath(1, filePath.getNameCount()));
        // A dimension captioned "<name>_id", when the cube has one, is later linked like an "@"
        // column, keyed by the ID column.
        Dimension idDimension = cube.findItemByCaption(dimension.name + "_id");
        try (BufferedReader bufferedReader = Files.newBufferedReader(
                filePath,
                Charset.forName(encoding))
        ){
            prepare(cube, dimension);
            //считываем первую строку с заголовками

            String line = stripControlChars(bufferedReader.readLine());
            // A file without a header row is rejected.
            if (line == null) {
                throw new Exception("Нет данных в файле " + path);
            }

            // The header is split without a limit, so trailing empty names are dropped;
            // columnsCount is the minimum field count every data row must reach, and extra fields
            // are ignored.
            String[] columns = line.split(";");
            int columnsCount = columns.length;
            /** Список с именами столбцов, которые являются уровнями измерения */
            List<String> columnNames = new ArrayList<>();
            /** Здесь хранятся номера столбцов для названий измерений */
            Map<String, Integer> captionColumnNumbers = new HashMap<>();
            /** Здесь хранятся номера столбцов для id измерений (либо название, либо id:) */
            Map<String, Integer> idColumnNumbers = new HashMap<>();
            /** Номер столбца id */
            int idCol = -1;
            /** Дополнительные измерения */
            Map<Dimension,Integer> additionalDimensions = new HashMap<>();

            // -1 marks an absent column; levels holds one SubDimension per hierarchy level index,
            // with null gaps; parentLevels is built only when levels must be computed.
            int parentIdCol = -1;
            int levelCol = -1;
            List<SubDimension> levels = new ArrayList<>();
            Map<String, Integer> parentLevels = null;
            //разбираем заголовки
            for(int nameCol = 0;  nameCol < columns.length; ++nameCol){
                String name = columns[nameCol];
                // The ID, Parent_ID and Hierarchy_Level names are matched case-insensitively.
                if(name.toLowerCase().equals("id")) {
                    idCol = nameCol;
                } else if(name.toLowerCase().equals("parent_id")) {
                    parentIdCol = nameCol;
                } else if(name.toLowerCase().equals("hierarchy_level")) {
                    levelCol = nameCol;
                } else if(name.toLowerCase().startsWith("id:")) {
                    // "id:Name" supplies the ids for level Name and also serves as its caption
                    // column until a plain "Name" column overrides it; a plain column likewise
                    // supplies ids unless an "id:" column exists.
                    String realName = name.substring(3);
                    idColumnNumbers.put(realName, nameCol);
                    captionColumnNumbers.putIfAbsent(realName, nameCol);
                } else if(name.startsWith("@")){
                    // An "@X" column is looked up by caption first, then by name; an unknown
                    // dimension aborts the load.
                    Dimension additionalDimension = cube.findItemByCaption(name.substring(1));
                    if(additionalDimension==null)
                        additionalDimension = cube.findItemByName(name.substring(1));
                    if(additionalDimension==null)
                        throw new Exception("Не найдено дополнительное измерение " + name.substring(1) + " в файле " + path);
                    else
                        additionalDimensions.put(additionalDimension, nameCol);
                } else {
                    // Every other column is a level, ordered from top to bottom as in the header.
                    columnNames.add(name);
                    captionColumnNumbers.put(name, nameCol);
                    idColumnNumbers.putIfAbsent(name, nameCol);
                }
            }
            // Hierarchy_Level is rejected without Parent_ID.
            if(parentIdCol<0 && levelCol>=0) {
                throw new Exception("Hierarchy_Level без Parent_ID в файле " + path);
            }
            //если не указаны уровни, то придется их вычислить заранее
            if(parentIdCol>=0 && levelCol<0) {
                // Computing levels needs the ID column to identify parents.
                if(idCol<0) {
                    throw new Exception("Parent_ID без ID в файле " + path);
                }
                //разбор строк, пока определяем только уровни
                parentLevels = new HashMap<>();
                // A second reader on the same file keeps the main reader positioned just after the
                // header.
                try (BufferedReader bufferedReader2 = Files.newBufferedReader(
                        filePath,
                        Charset.forName(encoding))
                ) {
                    line = bufferedReader2.readLine();
                    int lineNumber = 1;
                    while ((line = stripControlChars(bufferedReader2.readLine())) != null) {
                        ++lineNumber;
                        // A limit of -1 keeps trailing empty fields, so an empty last Parent_ID
                        // column still yields a field.
                        columns = line.split(";",-1);
                        if(columns.length < columnsCount){
                            throw new Exception("Неверное число столбцов " + columns.length + " в строке " + lineNumber + ", ожидалось " + columnsCount + " в файле "+path);
                        }
                        String id = columns[idCol];
                        String parentId = columns[parentIdCol];
                        // A row with no parent is stored at -1. A negative value means no child
                        // has named this item yet.
                        if(parentId.isEmpty()){
                            parentLevels.put(id, -1);
                            continue;
                        }
                        // When a child names a parent, a negative parent value is flipped
                        // positive. A parent must appear before its children; otherwise the lookup
                        // fails and the load aborts.
                        Integer level = parentLevels.get(parentId);
                        if(level==null){
                            throw new Exception("Не найден предок " + parentId + " для элемента " + id + " в строке " + lineNumber + " в файле "+path);
                        } else if(level<0){
                            level = -level;
                            parentLevels.replace(parentId, level);
                        }
                        // Example: A with no parent gives A=-1; B under A flips A to 1 and stores
                        // B=-2; C under B flips B to 2 and stores C=-3. Items with children end
                        // positive (their sub-dimension level), and leaves stay negative.
                        parentLevels.put(id, -(level+1));
                    }
                }
            }
            //столбец id относится к последнему уровню
            if(idCol>=0)
                idColumnNumbers.put(columnNames.get(columnNames.size()-1), idCol);
            //комментарии задаются, если не установлен формат даты или уровней больше одного
            if(!dimension.hasDateFormat() || columnNames.size()>1)
                dimension.setComments(columnNames);
            //номер строки
            int lineNumber = 1;
            // The "<name>_id" dimension is linked through the ID column like any "@" column.
            if(idDimension!=null)
                additionalDimensions.put(idDimension, idCol);
            //элементы с повторяющимися ID
            Set<String> duplicatedIds = new HashSet<>();
            //элементы с повторяющимися id по паре (id, id родителя)
            Map<List<String>, DimensionItem> subItemsMap = new HashMap<>();
            //элементы с повторяющимися названиями
            Set<String> duplicatedCaptions = new HashSet<>();
            // The main pass continues on the first reader, right after the header.
            while ((line = stripControlChars(bufferedReader.readLine())) != null) {
                ++lineNumber;
                columns = line.split(";",-1);
                if(columns.length < columnsCount){
                    throw new Exception("Неверное число столбцов " + columns.length + " в строке " + lineNumber + ", ожидалось " + columnsCount + " в файле "+path);
                }
                // By default a row goes into the main dimension; level = levels.size() makes the
                // parent search below scan every sub-dimension created so far.
                Dimension levelsDimension = dimension;
                DimensionItem parentItem = null;
                int level = levels.size();
                if(parentIdCol>=0){
                    //определяем уровень элемента
                    if(levelCol<0 || !columns[levelCol].isEmpty()){
                        if(levelCol<0)
                            level = parentLevels.get(columns[idCol]);
                        else
                            level = Integer.parseInt(columns[levelCol]);
                        //отрицательный уровень - элемент остается в основном измерении
                        if(level < 0){
                            // A negative level keeps the row in the main dimension.
                            level = levels.size();
                        }else{
                            //создаем измерение для уровня, если его еще нет
                            while(levels.size()<=level){
                                // The list is padded with nulls so that index level exists.
                                levels.add(null);
                            }
                            SubDimension subDimension = levels.get(level);
                            if(subDimension==null){
                                // Each level's sub-dimension is registered under "<name>_<level>"
                                // with caption "<caption>.Гр.<level>"; an existing one found by
                                // findItemByCaption on that name is reused.
                                String name = dimension.name + "_" + level;
                                subDimension = (SubDimension) cube.findItemByCaption(name);
                                if(subDimension==null){
                                    subDimension = cube.subDimension(dimension.caption + ".Гр." + level, dimension, null);
                                    subDimension.register(cube, name);
                                }
                                levels.set(level, subDimension);
                            }
                            levelsDimension = subDimension;

                        }
                    }
                    //найдем родителя
                    String parentId = columns[parentIdCol];
                    // The parent is searched from level-1 down to 0, only in sub-dimensions, and
                    // the first match wins.
                    if(!parentId.isEmpty()) {
                        //вышестоящий элемент может быть на любом из верхних уровней
                        for(int lvl = level-1; lvl>=0; --lvl) {
                            if(levels.get(lvl)!=null){
                                parentItem = levels.get(lvl).getItemById(parentId);
                                if(parentItem!=null)
                                    break;
                            }
                        }
                        //мы должны найти предка
                        if(parentItem==null){
                            // A Parent_ID that matches no item in a higher level aborts the load.
                            throw new Exception("Не найден родительский элемент с id " + parentId + " в строке " + lineNumber);
                        }
                    }
                }

                // Each row starts at the root of its target dimension and descends one level
                // column at a time.
                DimensionItem currentItem = levelsDimension.getRoot();

                //если у измерения формат даты и один уровень - создаем/находим дату
                if(levelsDimension.hasDateFormat() && columnNames.size()==1){
                    if(idCol>=0) //есть id - находим по id
                        currentItem = levelsDimension.addDateItem(columns[idCol], columns[captionColumnNumbers.get(columnNames.get(0))]);
                    else //находим по значению
                        currentItem = levelsDimension.addItemUnderRoot(columns[captionColumnNumbers.get(columnNames.get(0))]);
                } else {
                    //создаем все уровни иерархии
                    for (int i = 0; i < columnNames.size(); i++) {
                        //название столбца
                        String column = columnNames.get(i);
                        //id значения в текущем измерении
                        String itemId = columns[idColumnNumbers.get(column)];
                        //название нового элемента измерения
                        String itemCaption = columns[captionColumnNumbers.get(column)].trim();
                        //ищем элемент по id
                        DimensionItem foundItem = levelsDimension.getItemById(itemId);
                        // subItemsMap, keyed by (original id, parent id), lets a later row with
                        // the same pair reuse an item that was stored under a suffixed id.
                        if(foundItem==null)
                            foundItem = subItemsMap.get(Arrays.asList(itemId,currentItem.getId()));
                        //если все же все еще не нашли, то добавляем
                        if(foundItem==null){
                            //проверяем, не присутствует ли уже такое название
                            String baseCaption = itemCaption;
                            // Caption suffixes start at #2: while "Moscow" is taken, "Moscow#2",
                            // "Moscow#3" and so on are tried.
                            int count = 2;
                            while(levelsDimension.findItemByCaption(baseCaption)!=null){
                                baseCaption = itemCaption + "#" + count; count++;
                            }
                            //проверяем, не повторялся ли такой id
                            String id = itemId;
                            // The id stays itemId while it is unused; otherwise the first free
                            // itemId#2, itemId#3 and so on is taken, and idCount records which
                            // suffix was used.
                            int idCount = 1;
                            while(levelsDimension.getItemById(id)!=null){
                                idCount++; id = itemId + "#" + idCount;
                            }
                            //подстраховка для названий
                            String caption = baseCaption;
                            int captionCount = 1;
                            while(levelsDimension.findItemByCaption(caption)!=null){
                                captionCount++; caption = itemCaption + "#" + captionCount;
                            }
                            //если такой строки не встречалось, то добавляем
                            foundItem = levelsDimension.addItem(currentItem, id, caption, itemCaption);
                            //если был повтор id
                            if(idCount>1){
                                // idCount == 2 marks the first clash for this id, so it enters
                                // duplicatedIds once.
                                if(idCount==2)
                                    duplicatedIds.add(itemId);
                                //запоминаем элемент по паре (id, id родителя)
                                subItemsMap.put(Arrays.asList(itemId,currentItem.getId()), foundItem);
                            }
                            //если был повтор названия
                            if(captionCount>1 && captionCount==2)
                                duplicatedCaptions.add(itemCaption);
                        }

                        //проверяем, совпадает ли значения (иначе ошибка)
                        if(!foundItem.getText().equals(itemCaption)){
                            // The comparison uses getText, the unsuffixed caption, so one id may
                            // not carry two different captions in the same column.
                            throw new Exception("В столбце " + column + " для id " + itemId + " в строке " + lineNumber + " новое значение "
                                    + itemCaption + " в файле " + path);
                        }
                        // The found item becomes the parent for the next level column.
                        currentItem = foundItem;
                    }
                }

                //для корневой размерности добавляем связи со вспомогательными и подчиненными измерениями
                if(levelsDimension == dimension){
                    //обрабатываем все связи
                    for(Map.Entry<Dimension,Integer> entry : additionalDimensions.entrySet()){
                        // Links are made only for rows placed in the main dimension; the cell
                        // holds the key of the linked item.
                        Dimension additionalDimension = entry.getKey();
                        String itemId = columns[entry.getValue()];
                        //пустой id или "null" означает корень
                        if(itemId.equals("null")||itemId.isEmpty())
                            itemId = null;

                        DimensionItem item;
                        if(itemId!=null && !itemId.equals("")){
                            // An item is looked up by getItemByKey; an unknown key aborts the
                            // load, and an empty or "null" cell links the root instead.
                            item = additionalDimension.getItemByKey(itemId);
                            if(item==null){
                                throw new Exception("Не найден элемент с id " + itemId + " в дополнительном измерении " + additionalDimension + " в строке " + lineNumber + " в файле " + path);
                            }
                        } else
                            item = additionalDimension.getRoot();
                        currentItem.linkDimension(cube, item);
                    }
                    //если есть родительский элемент
                    if(parentItem!=null) {
                        // Main-dimension rows attach to their parent with linkChild; rows placed
                        // in a sub-dimension record their parent through setDependsOn instead,
                        // with null when the row has none.
                        parentItem.linkChild(cube, currentItem);
                    }
                } else {
                    //привязываем подчиненную размерность
                    currentItem.setDependsOn(parentItem);
                }
            }
            //теперь мы добавляем id и названия для элементов с повторяющимися id или названиями
            for(String id : duplicatedIds){
                // Renaming runs on the main dimension, looking up each item by its original id.
                dimension.getItemById(id).renameId(id);
            }
            for(String caption : duplicatedCaptions){
                dimension.findItemByCaption(caption).renameCaption(caption);
            }
        } catch (Throwable e) {
            // Every exception, checked ones included, is rethrown unchanged through sneakyThrow,
            // so callers receive the messages built above.
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
//-------------------------------------------------------------------------------------------------
