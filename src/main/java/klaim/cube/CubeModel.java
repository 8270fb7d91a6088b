/*
 * Holds a cube's metadata and is the entry point for defining it. It keeps registries of
 * dimensions by name and id, one period dimension, lists of key and parameter dimensions, measures
 * and variables, and counters for the numbers assigned to them. Factory methods and nested factory
 * classes construct the dimension types against this model. A nested factory class refuses a
 * second period or a missing loader. JDBC connections use drivers loaded from jar files in a
 * drivers folder, and chunk processors attach themselves to the model when constructed.
 */
package klaim.cube;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import klaim.cube.loaders.ChunkProcessor;
import klaim.cube.loaders.ConnectionConfig;
import klaim.cube.loaders.DimensionLoader;
import klaim.cube.loaders.Generators;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Мета-информация куба.
 */
public abstract class CubeModel implements Serializable {

    private static final Logger log = LoggerFactory.getLogger("Meta");

    long serial;

    /**
     * Counter for ids; AllDimension takes cm.nextKey++, so ids start at 1 and grow by one per such
     * dimension.
     */
    int nextKey = 1;

    int rootLevel = -1;

    int baseDepth = 0;
    int bitCount = 0;
    int indexCount = 0;

    int formulaCount = 0;

    int measureCount = 0;

    int attributeCount = 0;

    int minLevel = -20;

    /**
     * findItemByCaption and ArrayLoader read this map, while registerItem fills itemsByName and
     * itemsById.
     */
    Map<String, Dimension> itemsByCaption = new TreeMap<String, Dimension>();
    Map<String, Dimension> itemsByName = new TreeMap<String, Dimension>();
    /**
     * A TreeMap, so getItems lists dimensions in ascending id order.
     */
    Map<Long, Dimension> itemsById = new TreeMap<Long, Dimension>();

    /**
     * PeriodFactory and PeriodWithLoadFactory set this at most once and throw if it is already
     * set.
     */
    public PeriodDimension<Dimension.BitmaskItem> period;

    List<KeyDimension> keyDimensions = new ArrayList<KeyDimension>();

    List<ParameterDimension> parameterDimensions = new ArrayList<ParameterDimension>();

    List<Variable> variables = new ArrayList<Variable>();
    int variableCount = 0;

    List<CubeMeasure> measures = new ArrayList<CubeMeasure>();

    int ruleCount = 0;

    List<ComputedIndicator> indicators = new ArrayList<ComputedIndicator>();

    List<DimensionValue> dimensionValues = new ArrayList<DimensionValue>();

    List<DerivedVariable> derivedVariables = new ArrayList<DerivedVariable>();

    List<Variable> valueSets = new ArrayList<Variable>();

    int parameterCount = 0;
    Map<Integer, Parameter> parametersById = new HashMap<Integer, Parameter>();
    Map<String, Parameter> parametersByName = new HashMap<String, Parameter>();

    protected ChunkProcessor chunkProcessor;

    ConnectionConfig connectionConfig;

    public void init2() {

    }

    public abstract String getName();

    List<DimensionGroup> bindings = new ArrayList<DimensionGroup>();

    public int order;

    public Cube.CubeConfig config;

    /**
     * Looks up the connection settings by key and adds user and password only when non-empty. It
     * then loads the driver class named in c.server and connects through that Driver instance
     * directly with the connection string.
     */
    public Connection connect(String key) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        ConnectionConfig.ConnectionInfo c = connectionConfig.getConnection(key);
        Properties props = new Properties();
        if(c.user != null && c.user.length() > 0) props.setProperty("user", c.user);
        if(c.password != null && c.password.length() > 0) props.setProperty("password", c.password);
        Driver driver = loadDriver(c.server);
        return driver.connect(c.connectionString,props);
    }

    /**
     * Built on first use and replaced whenever a driver cannot be loaded, so drivers added to the
     * folder later are picked up.
     */
    static ClassLoader driverClassLoader;

    /**
     * Synchronized so that concurrent callers never rebuild the loader at once. The first call
     * scans the folder and loads directly. Later calls try the current loader, ignoring any
     * Exception or Error, then rescan and try once more, letting that second failure propagate.
     */
    public static synchronized Driver loadDriver(String driverClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if(driverClassLoader == null) {
            loadJdbcDrivers();
            return (Driver) driverClassLoader.loadClass(driverClassName).newInstance();
        } else
            try {
                return (Driver) driverClassLoader.loadClass(driverClassName).newInstance();
            } catch (Exception ex) { }
        catch (Error err) {}
        // the driver could not be loaded with the current class loader, so rescan the drivers folder
        loadJdbcDrivers();
        return (Driver) driverClassLoader.loadClass(driverClassName).newInstance();
    }

    static URI getUri(PreparedStatement ps) throws SQLException {
        DatabaseMetaData md = getMetaData(ps);
        return URI.create(md.getURL().split(";")[0].substring(5));
    }

    private static DatabaseMetaData getMetaData(PreparedStatement ps) throws SQLException {
        Connection c = ps.getConnection();
        return c.getMetaData();
    }

    @SneakyThrows
    private static void loadJdbcDrivers() {
        log.info("Loading available JDBC drivers:");
        final List<URL> found = new ArrayList<URL>();
        // Looks in the environment's home directory first; if that folder is missing, it uses
        // "drivers" relative to the working directory.
        Path start = Paths.get(CubeEnvironment.getHomeDir() + "/drivers");
        if(!start.toFile().exists())
            start = Paths.get("drivers");
        // The walk is recursive, so jars in subfolders are included too.
        Files.walkFileTree(start,
                new SimpleFileVisitor<Path>() {
                    @SneakyThrows
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // The glob is matched against the bare file name only, so any file ending
                        // in ".jar" qualifies whatever its directory.
                        if(FileSystems.getDefault()
                                .getPathMatcher("glob:*.jar")
                                .matches(file.getFileName())) {
                            log.info("   "+file.toUri());
                            // The "jar:...!/" form addresses the root of the archive.
                            found.add(new URL("jar:" + file.toUri() + "!/"));
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
        URL[] ua = new URL[found.size()];
        // The loader gets the default parent, so classes already on the application class path
        // still resolve through it.
        driverClassLoader = new URLClassLoader(found.toArray(ua));
        log.info("JDBC drivers loaded");
    }

    /**
     * Throws if the caption is already used (checked only when hasCaption is true) or the id is
     * taken, so nothing is added on a clash. A dimension with no caption goes only into itemsById.
     */
    void registerItem(Dimension vi)
    {
        if(vi.hasCaption() && itemsByName.containsKey(vi.caption)) throw new RuntimeException("Заголовок измерения "+vi.getShortCaption() + " уже используется");
        if(itemsById.containsKey(vi.dimId)) throw new RuntimeException("ID измерения "+vi.dimId + " уже используется в измерении " + itemsById.get(vi.dimId));
        if(vi.caption != null)
            itemsByName.putIfAbsent(vi.caption, vi);
        itemsById.put(vi.dimId, vi);
    }

    /**
     * Only hidden dimensions may be changed, otherwise it throws. A null newCaption removes the
     * dimension from both maps. Otherwise it rebinds the dimension under the new caption, and put
     * replaces any dimension already registered under that caption. An unknown id gives a
     * NullPointerException on d.isHidden().
     */
    void renameItem(long id, String newCaption)
    {
        Dimension d = getItemById(id);
        if(!d.isHidden()) throw new RuntimeException("Нельзя удалить постоянное измерение " + d.caption);
        itemsByName.remove(d.caption, d);
        if(newCaption == null) itemsById.remove(d.dimId);
        else {
            d.caption = newCaption;
            itemsByName.put(newCaption, d);
        }
    }

    public PeriodDimension<Dimension.BitmaskItem> getPeriod()
    {
        return period;
    }

    public List<KeyDimension> getKeyDimensions()
    {
        return keyDimensions;
    }

    public Dimension.BitmaskItem findPeriodItemByCaption(String capt)
    {
        return (Dimension.BitmaskItem) period.findItemByCaption(capt);
    }

    /**
     * Returns a new list each call, so changing it leaves the registry as it is.
     */
    public List<Dimension> getItems()
    {
        return new ArrayList(itemsById.values());
    }

    public Dimension<Dimension.DimensionItem> findItemByCaption(String caption) {
        return itemsByCaption.get(caption);
    }

    public Dimension<Dimension.DimensionItem> findItemByName(String name) {
        return itemsByName.get(name);
    }

    public Dimension getItemById(long id) {
        return itemsById.get(id);
    }

    public List<Variable> getValueSets() {
        return valueSets;
    }

    public Parameter findParameterById(int id)
    {
        return parametersById.get(id);
    }

    public Parameter findParameterByName(String name)
    {
        return parametersByName.get(name);
    }

    public List<ParameterDimension> getParameterDimensions() {
        return parameterDimensions;
    }

    /**
     * Wraps a parameter so evaluation sees the cell data for bi. A fixed item gets one cursor per
     * thread, made once here, and each call picks the cursor by ec.dataIndex, which must lie in
     * 0..threads-1. Any other item has the cursor prepared for bi on every call.
     */
    public Evaluable getValueGetter(final Parameter r, final Dimension.BitmaskItem bi, int threads) {
        if(bi.fixed) {
            // one cursor per thread for a fixed item
            final CellCursor[] vd = new CellCursor[threads];
            for (int i = 0; i < threads; i++) {
                vd[i] = bi.getOwnerDimension().iteratorOf(bi, null);
            }
            return new Evaluable() {
                @Override
                public double get(final CubeCursor.FactCursor ec) {
                    ec.data = vd[ec.dataIndex];
                    return r.get(ec);
                }

                @Override
                public Parameter asExpression() {
                    return r;
                }
            };
        }
        return new Evaluable() {
            @Override
            public double get(final CubeCursor.FactCursor ec) {
                ec.prepare(bi);
                return r.get(ec);
            }

            @Override
            public Parameter asExpression() {
                return r;
            }
        };
    }

    public PeriodDimension periodDimension(String name, DimensionLoader loader) {
        return new PeriodDimension<>(this, name, Dimension.BitmaskItem.class, loader);
    }

    public <ThisItem extends Dimension.BitmaskItem> PeriodDimension<ThisItem> periodDimension(String name, Class<ThisItem> type, DimensionLoader loader) {
        return new PeriodDimension<>(this, name, type, loader);
    }

    public KeyDimension<Dimension.PeriodicItem> keyDimension(String name, DimensionLoader loader) {
        return new KeyDimension<>(this, name, Dimension.PeriodicItem.class, loader);
    }

    public <ThisBaseKeyItem extends Dimension.PeriodicItem> KeyDimension<ThisBaseKeyItem> keyDimension(String name, Class<ThisBaseKeyItem> type,
            DimensionLoader loader) {
        return new KeyDimension<>(this, name, type, loader);
    }

    public ParameterDimension<Dimension.KeyPeriodItem> parameterDimension(String name, DimensionLoader loader) {
        return new ParameterDimension<>(this, name, Dimension.KeyPeriodItem.class, loader);
    }

    public <ThisBaseParameterItem extends Dimension.KeyPeriodItem> ParameterDimension<ThisBaseParameterItem> parameterDimension(String name,
            Class<ThisBaseParameterItem> type, DimensionLoader loader) {
        return new ParameterDimension<>(this, name, type, loader);
    }

    public SubDimension<Dimension.DimensionItem> subDimension(String name, Dimension owner, DimensionLoader loader) {
        return new SubDimension<>(this, name, owner, Dimension.DimensionItem.class, loader);
    }

    public <ThisItem extends Dimension.DimensionItem> SubDimension<ThisItem> subDimension(String name, Dimension owner, Class<ThisItem> type,
            DimensionLoader loader) {
        return new SubDimension<>(this, name, owner, type, loader);
    }

    /**
     * AllDimension builds its own items from the period's leaves, so the model's period must
     * already exist.
     */
    public AllDimension allDimension(String name, DimensionLoader loader) {
        return new AllDimension<>(this, name, Dimension.BitmaskItem.class);
    }

    public <ThisItem extends Dimension.BitmaskItem> AllDimension<ThisItem> allDimension(String name, Class<ThisItem> type, DimensionLoader loader) {
        return new AllDimension<>(this, name, type);
    }

    public ItemDimension<Dimension.DimensionItem> itemDimension(long id, Dimension.DimensionHandle definition, DimensionLoader loader) {
        return new ItemDimension<>(this, id, definition, Dimension.DimensionItem.class, loader, false);
    }

    public <ThisItem extends Dimension.DimensionItem> ItemDimension<ThisItem> itemDimension(long id, Dimension.DimensionHandle<ThisItem> definition, Class<ThisItem> type,
            DimensionLoader loader) {
        return new ItemDimension<>(this, id, definition, type, loader, false);
    }

    /**
     * Unlike the other itemDimension forms, this one takes the loader from the definition itself
     * and passes true as the last constructor flag.
     */
    public ItemDimension<Dimension.DimensionItem> itemDimension(long id, Dimension.DimensionHandle definition) {
        return new ItemDimension<>(this, id, definition, Dimension.DimensionItem.class, definition.getDimensionLoader(), true);
    }

    /**
     * Static helpers for building value generators for loaders; the forms without a flag pass
     * false, and those without a prefix pass null.
     */
    public static Generators.Generator generator(int from, int to) {
        return new Generators.Generator(from, to);
    }

    public static Generators.Generator generator(String prefix, String format, int count) {
        return new Generators.StringGenerator(prefix, format, count, false);
    }

    public static Generators.Generator generator(String prefix, String format, int count, boolean flag) {
        return new Generators.StringGenerator(prefix, format, count, flag);
    }

    public static Generators.Generator generator(String format, int count) {
        return new Generators.StringGenerator(null, format, count, false);
    }

    public static Generators.Generator generator(String format, int count, boolean flag) {
        return new Generators.StringGenerator(null, format, count, flag);
    }

    List<DimensionGroup> getBindings() {
        return bindings;
    }


    /**
     * The dimension is stored in cm.period as well as returned. Only the first format string is
     * used; any further ones are ignored.
     */
    public static class PeriodFactory
    {
        public static PeriodDimension create(CubeModel cm, String name, DimensionLoader loader, String ... formats)
        {
            if(cm.period != null) throw new RuntimeException("Period dimension must be only one");
            if(loader == null) throw new RuntimeException("No loader set for periodic dimension");
            cm.period = new PeriodDimension<Dimension.BitmaskItem>(cm, name, Dimension.BitmaskItem.class, loader);
            if(formats.length > 0) cm.period.setDateFormat(formats[0]);
            return cm.period;
        }
    }

    /**
     * Same checks and setup as PeriodFactory, but calls freeze on the new period before returning
     * it.
     */
    public static class PeriodWithLoadFactory
    {
        public static PeriodDimension create(CubeModel cm, String name, DimensionLoader loader, String ... formats)
        {
            if(cm.period != null) throw new RuntimeException("Period dimension must be only one");
            if(loader == null) throw new RuntimeException("No loader set for periodic dimension");
            cm.period = new PeriodDimension<Dimension.BitmaskItem>(cm, name, Dimension.BitmaskItem.class, loader);
            if(formats.length > 0) cm.period.setDateFormat(formats[0]);
            ((PeriodDimension) cm.period).freeze();
            return cm.period;
        }
    }

    /**
     * Rejects a null loader, naming the dimension in the message; only the first format, if any,
     * is applied.
     */
    public static class BaseKeyFactory
    {
        public static KeyDimension create(CubeModel cm, String name, DimensionLoader loader, String ... formats)
        {
            if(loader == null) throw new RuntimeException("No loader set for base key dimension " + name);
            KeyDimension bkd = new KeyDimension<Dimension.PeriodicItem>(cm, name, Dimension.PeriodicItem.class, loader);
            if(formats.length > 0) bkd.setDateFormat(formats[0]);
            return bkd;
        }
    }


    /**
     * Every overload ends in the three-argument create, which rejects a null loader.
     */
    public static class ParameterFactory
    {
        public static ParameterDimension create(CubeModel cm, String name, DimensionLoader loader, Dimension ... dependencies)
        {
            // Arrays.asList gives a fixed-size list backed by the varargs array, replacing any
            // dependencies set before.
            ParameterDimension bkd = create(cm, name, loader);
            bkd.dependencies = Arrays.asList(dependencies);
            return bkd;
        }

        /**
         * A call with a single String after the loader resolves to the caption overloads, not the
         * Dimension varargs ones.
         */
        public static ParameterDimension create(CubeModel cm, String name, DimensionLoader loader, String caption, Dimension ... dependencies)
        {
            ParameterDimension bkd = create(cm, name, loader, caption);
            bkd.dependencies = Arrays.asList(dependencies);
            return bkd;
        }

        public static ParameterDimension create(CubeModel cm, String name, DimensionLoader loader, String caption) {
            ParameterDimension bkd = create(cm, name, loader);
            // The caption argument is passed to setDateFormat.
            bkd.setDateFormat(caption);
            return bkd;
        }

        public static ParameterDimension create(CubeModel cm, String name, DimensionLoader loader)
        {
            if(loader == null) throw new RuntimeException("No loader set for base parameter dimension " + name);
            return new ParameterDimension<Dimension.KeyPeriodItem>(cm, name, Dimension.KeyPeriodItem.class, loader);
        }

    }

    public static class MeasureFactory
    {
        /**
         * Constructs a PersistentDimension with the given period and dimensions; no checks are
         * made here.
         */
        public static PersistentDimension create(CubeModel cm, String name, Dimension period, Dimension ... dimensions)
        {
            return new PersistentDimension(cm, name, period, dimensions);
        }

    }

    public static class AttributeFactory
    {
        /**
         * Builds a sub-dimension of owner with plain DimensionItem items; only the first format is
         * applied.
         */
        public static SubDimension create(CubeModel cm, String name, Dimension owner, DimensionLoader loader, String ... formats)
        {
            SubDimension sd = new SubDimension<Dimension.DimensionItem>(cm, name, owner, Dimension.DimensionItem.class, loader);
            if(formats.length > 0) sd.setDateFormat(formats[0]);
            return sd;
        }
    }

    public static class AllItemFactory
    {
        /**
         * Creates the dimension with plain DimensionItem items; like allDimension, it needs the
         * model's period to exist already.
         */
        public static AllDimension create(CubeModel cm, String name, DimensionLoader loader, String ... formats)
        {
            AllDimension vt = new AllDimension<Dimension.DimensionItem>(cm, name, Dimension.DimensionItem.class);
            if(formats.length > 0) vt.setDateFormat(formats[0]);
            return vt;
        }
    }

    public static class DimensionFactory {
        /**
         * Writes name into the supplied dim before construction, so the caller's object is
         * changed.
         */
        public static ItemDimension create(CubeModel cm, String name, DimensionLoader dd, AbstractDimension dim)
        {
            dim.name = name;
            return new ItemDimension<Dimension.DimensionItem>(cm, dim, Dimension.DimensionItem.class, dd);
        }
    }


    /**
     * Thin wrapper that constructs a RootDimension from a caption and a loader.
     */
    public static class SimpleDimensionFactory
    {
        public static RootDimension create(CubeModel cm, String caption, DimensionLoader dd)
        {
            return new RootDimension(cm, caption, dd);
        }

    }

    /**
     * Constructing it replaces the model's chunkProcessor. process ignores the chunk coordinates
     * and loads the same named source on every call.
     */
    public static class NamedLoader implements ChunkProcessor
    {
        String name;
        public NamedLoader(CubeModel model, String files) {
            name = files;
            model.chunkProcessor = this;
        }
        @Override
        public void process(Cube cube, int sx, int sy, int sz) {
            cube.load(name);
        }
    }

    /**
     * Constructing it also replaces the model's chunkProcessor. It keeps a connection key, a query
     * and the captions of the dimensions to load into.
     */
    public static class ArrayLoader implements ChunkProcessor
    {
        String[] names;
        String name;
        String caption;

        public ArrayLoader(CubeModel model, String connection, String query, String ... items) {
            model.chunkProcessor = this;
            name = connection;
            caption = query;
            names = items;
        }
        @Override
        public void process(Cube cube, int sx, int sy, int sz) {
            // Captions are resolved on each call through findItemByCaption, so a caption with no
            // match leaves a null entry in the array passed to load.
            Dimension<Dimension.DimensionItem>[] items = new Dimension[names.length];
            for(int i=0; i<items.length; i++) items[i] = cube.model.findItemByCaption(names[i]);
            cube.load(name, caption, items);
        }
    }


}
