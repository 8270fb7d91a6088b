package klaim.cube;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import klaim.KlaimClassLoader;
import klaim.cube.loaders.ConnectionConfig;

import lombok.SneakyThrows;

/**
 * Окружение куба: домашняя папка, лицензионные лимиты узла и компиляция спецификации куба в его модель.
 * Лицензионного ключа нет: узел работает без лицензии (демо-режим), все лимиты - нулевые.
 */
public class CubeEnvironment implements Serializable {

    public Cube.CubeConfig config;

    /** Модель куба; на удалённом узле компилируется заново из спецификации. */
    private transient CubeModel schema;

    /**
     * The model is compiled here rather than on first use, so a bad specification fails when the
     * environment is built, before any loading task starts.
     */
    public CubeEnvironment(Cube.CubeConfig config, boolean multiNode, int processors) throws Exception {
        this.config = config;
        getSchema();
    }

    /**
     * schema is transient, so on a node that received this object by serialization it is null and
     * the first call recompiles it from config.spec.
     */
    @SneakyThrows
    public CubeModel getSchema() {
        if (schema == null) {
            // Relative csv paths in the spec are resolved against the folder of metaFile; with no
            // metaFile they stay as written and resolve against the working directory.
            schema = compile(config.name, config.spec, config.metaFile == null ? null : new File(config.metaFile).getAbsoluteFile().getParent());
            // The generated class has only a no-argument constructor, so config and connections
            // are attached after the instance exists.
            schema.config = config;
            schema.connectionConfig = config.connections;
        }
        return schema;
    }

    /**
     * Компилирует спецификацию куба в его модель: переводит её в исходный текст наследника CubeModel
     * (или берёт готовый класс на Java), компилирует в памяти и загружает через KlaimClassLoader.
     *
     * @param folder папка спецификации, от которой отсчитываются относительные пути файлов, или null
     */
    public static CubeModel compile(String cubeName, String spec, String folder) throws Exception {
        String className;
        String source;
        // A spec that already contains "class X extends CubeModel" is compiled as is, under its
        // own class name. (?U) lets \w match Unicode letters, so Cyrillic class names are found
        // too.
        Matcher java = Pattern.compile("(?U)class\\s+(\\w+)\\s+extends\\s+CubeModel").matcher(spec);
        if (java.find()) {
            className = java.group(1);
            source = spec;
        } else {
            // Every non-word character becomes "_", e.g. cube "Sales 2" gives class Cube_Sales_2.
            className = "Cube_" + cubeName.replaceAll("(?U)\\W", "_");
            source = translate(className, cubeName, spec, folder);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the runtime has no compiler, such as a plain
        // JRE.
        if (compiler == null) throw new Exception("Не найден компилятор Java: узел должен работать под JDK");
        Diagnostics diagnostics = new Diagnostics();
        KlaimClassLoader loader = new KlaimClassLoader();
        KlaimClassLoader.OutputFileManager files = new KlaimClassLoader.OutputFileManager(
                compiler.getStandardFileManager(diagnostics, new Locale("ru"), StandardCharsets.UTF_8));
        // -proc:none turns off annotation processing. -nowarn and -XDsuppressNotes keep the
        // diagnostics text to the errors that made compilation fail.
        boolean compiled = compiler.getTask(null, files, diagnostics, Arrays.asList("-proc:none", "-nowarn", "-XDsuppressNotes"), null,
                Arrays.asList(new SourceFileObject(className, source))).call();
        // Closed before the result is checked, so the file manager is also closed when compilation
        // fails.
        files.close();
        if (!compiled) throw new Exception("Ошибки компиляции куба " + cubeName + ":\r\n" + diagnostics.text);
        // The class must have an accessible no-argument constructor. A hand-written Java spec has
        // to declare one itself.
        return (CubeModel) loader.loadClass(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Переводит спецификацию в исходный текст модели куба. После строки dimensions каждая строка -
     * член куба: "вид имя@класс#аргументы : заголовок := формула << источник : что". После строки code
     * до конца спецификации идёт код на Java, который вставляется в класс модели.
     */
    static String translate(String className, String cubeName, String spec, String folder) throws Exception {
        String code = "";
        // The "code" marker must be alone on its line, with optional spaces or tabs and a trailing
        // \r for CRLF text. The text after it is cut off before member parsing, so Java code is
        // never read as member lines.
        Matcher codeLine = Pattern.compile("(?m)^[ \\t]*code[ \\t]*\\r?$").matcher(spec);
        if (codeLine.find()) {
            code = spec.substring(codeLine.end());
            spec = spec.substring(0, codeLine.start());
        }
        ConnectionConfig connections = new ConnectionConfig(spec, null);
        StringBuilder fields = new StringBuilder();
        StringBuilder constructor = new StringBuilder();
        StringBuilder init = new StringBuilder();
        StringBuilder methods = new StringBuilder();
        List<String> parameters = new ArrayList<>();
        LineReader reader = new LineReader(spec);
        String l;
        while ((l = reader.next()) != null && !l.toLowerCase().equals("dimensions"));
        if (l == null) throw new Exception("Не найдена секция dimensions");
        while ((l = reader.next()) != null) {
            ConfigLine line = ConfigLine.parse(l);
            // parse returns null for lines that describe no member, and those lines are skipped.
            if (line == null) continue;
            String caption = quote(line.expression);
            // The word before the name is the kind. A line with only a name, such as "facts <<
            // files : x", uses the name itself as the kind.
            String kind = line.owner == null ? line.name : line.owner;
            if (kind == null) throw new Exception("Не указано имя в строке " + line.raw);
            // facts lines get no dimension loader; their source is turned into a loader in the
            // constructor below.
            String loader = kind.equals("facts") ? null : loader(line, connections, folder);
            switch (kind) {
                case "facts":
                    if ("files".equals(line.sourceType))
                        constructor.append("      new NamedLoader(this, ").append(quote(line.sourceName)).append(");\n");
                    else if (line.sourceType != null && connections.getConnection(line.sourceType) != null)
                        constructor.append("      new ArrayLoader(this, ").append(quote(line.sourceType)).append(", ").append(quote(line.sourceName)).append(");\n");
                    else
                        throw new Exception("Неизвестный источник фактов в строке " + line.raw);
                    break;
                case "period":
                    // suffix is pasted in verbatim after the loader, so it must be empty or begin
                    // with its own comma.
                    fields.append("   PeriodDimension ").append(line.name).append("=PeriodFactory.create(this,").append(caption).append(",").append(loader).append(line.suffix).append(");\n");
                    break;
                case "dates":
                    fields.append("   AllDimension ").append(line.name).append("=AllItemFactory.create(this,").append(caption).append(",").append(loader).append(line.suffix).append(");\n");
                    break;
                case "key":
                    fields.append("   KeyDimension ").append(line.name).append("=BaseKeyFactory.create(this,").append(caption).append(",").append(loader).append(line.suffix).append(");\n");
                    break;
                case "parameter":
                    fields.append("   ParameterDimension ").append(line.name).append("=ParameterFactory.create(this,").append(caption).append(",").append(loader).append(line.suffix).append(");\n");
                    break;
                case "dimension":
                    if (line.alias == null) throw new Exception("Не указан класс измерения (имя@класс) в строке " + line.raw);
                    fields.append("   ItemDimension ").append(line.name).append("=DimensionFactory.create(this,").append(caption).append(",").append(loader).append(",new ").append(line.alias).append("()").append(line.suffix).append(");\n");
                    break;
                case "variable":
                    // With no arguments the Variable gets an explicit null as its last constructor
                    // argument.
                    fields.append("   Variable ").append(line.name).append("=new Variable(this,").append(caption).append(line.suffix.isEmpty() ? ",null" : line.suffix).append(");\n");
                    parameters.add(line.name);
                    break;
                case "indicator":
                    if (line.value == null) throw new Exception("Не указана формула (:=) в строке " + line.raw);
                    // Example: indicator "margin" gets the method computeMargin.
                    String method = "compute" + Character.toUpperCase(line.name.charAt(0)) + line.name.substring(1);
                    StringBuilder formula = new StringBuilder();
                    List<String> used = new ArrayList<>();
                    // The regex matches whole identifiers that are not preceded by a word
                    // character or a dot and not followed by "(". Member accesses like a.b and
                    // calls like f(x) are left alone. Only names of variables and indicators
                    // declared on earlier lines become name.get(cell).
                    Matcher word = Pattern.compile("(?U)(?<![\\w.])\\w+\\b(?!\\s*\\()").matcher(line.value);
                    while (word.find())
                        if (parameters.contains(word.group())) {
                            if (!used.contains(word.group())) used.add(word.group());
                            word.appendReplacement(formula, Matcher.quoteReplacement(word.group() + ".get(cell)"));
                        }
                    word.appendTail(formula);
                    fields.append("   ComputedIndicator ").append(line.name).append("=new ComputedIndicator(this,").append(caption).append(",this::").append(method);
                    // Dependencies are passed in declaration order, each once, whatever their
                    // order inside the formula.
                    for (String parameter : parameters)
                        if (used.contains(parameter)) fields.append(",").append(parameter);
                    fields.append(");\n");
                    methods.append("   private double ").append(method).append("(CubeCursor cell){\n      return ").append(formula).append(";\n   }\n");
                    // The name is added only after its formula is built, so an indicator cannot
                    // refer to itself or to indicators declared below it.
                    parameters.add(line.name);
                    break;
                case "item":
                    // The name of an item line is the dimension it belongs to. The value is pasted
                    // into init2 as a raw Java expression.
                    init.append("      ").append(line.name).append(".addLinkedItem(").append(caption).append(",").append(line.value).append(");\n");
                    break;
                default:
                    // вид - имя измерения, атрибутом которого является строка
                    if (line.owner == null) throw new Exception("Не указан вид в строке " + line.raw);
                    // The owner dimension must be declared on an earlier line. Java rejects a
                    // forward reference to a field by its simple name inside a field initializer.
                    fields.append("   SubDimension ").append(line.name).append("=AttributeFactory.create(this,").append(caption).append(",").append(line.owner).append(", ").append(loader).append(line.suffix).append(");\n");
            }
        }
        // Field initializers run before the constructor body, so every dimension exists when the
        // fact loaders in the constructor are created. The code section sits between the fields
        // and the constructor.
        return "import java.util.*;\n"
                + "import klaim.cube.*;\n"
                + "import klaim.cube.loaders.*;\n\n"
                + "public class " + className + " extends CubeModel {\n\n"
                + fields + code + "\n"
                + "   public " + className + "() {\n" + constructor + "   }\n\n"
                + "   @Override\n   public String getName() {\n      return " + quote(cubeName) + ";\n   }\n\n"
                + "   @Override\n   public void init2() {\n" + init + "   }\n"
                + methods + "\n}\n";
    }

    /** Загрузчик измерения по источнику строки: csv - файл, list - элементы через ";", иначе - подключение и SQL запрос. */
    private static String loader(ConfigLine line, ConnectionConfig connections, String folder) throws Exception {
        if (line.sourceType == null) return "null";
        if (line.sourceType.equals("csv")) {
            String path = line.sourceName;
            // Absolute paths are kept as they are. Relative ones are joined to the spec folder
            // when there is one.
            if (folder != null && !new File(path).isAbsolute()) path = new File(folder, path).getPath();
            return "new CsvDimensionLoader(" + quote(path) + ")";
        }
        if (line.sourceType.equals("list")) {
            StringBuilder items = new StringBuilder();
            // Example: "a; b;c" becomes "a","b","c". split drops trailing empty items, but ";;" in
            // the middle yields an empty item.
            for (String item : line.sourceName.split(";"))
                items.append(items.length() == 0 ? "" : ",").append(quote(item.trim()));
            return "new DelimitedDimensionLoader(" + items + ")";
        }
        if (connections.getConnection(line.sourceType) != null)
            return "new SqlDimensionLoader(" + quote(line.sourceType) + "," + quote(line.sourceName) + ")";
        throw new Exception("Неизвестный источник " + line.sourceType + " в строке " + line.raw);
    }

    private static String quote(String text) {
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    private static int id = -1;

    public static String getHomeDir() {
        return System.getProperty("user.dir");
    }

    /** Перечитывает лицензию узла; ключа нет, поэтому остаётся нелицензированное состояние. */
    public static void refresh() {
    }

    /** Идентификатор машины. */
    public static int getId() {
        // -1 means not yet computed. The masked hash is never negative, so a computed id is never
        // mistaken for "not computed".
        if (id < 0)
            try {
                // The sign bit is cleared. Example: hash -5 gives 2147483643.
                id = InetAddress.getLocalHost().getHostName().hashCode() & Integer.MAX_VALUE;
            } catch (Exception ex) {
                id = 0;
            }
        return id;
    }

    /** Лицензированное число ядер, 0 - нет ключа. */
    public static int getMemoryLimit() {
        // Always 0. ServerNode passes this value to Cluster and to setMemoryLimit.
        return 0;
    }

    /** Срок действия лицензии, 0 - нет ключа. */
    public static long getTime() {
        return 0;
    }

    public static int getCubeLimit() {
        return 0;
    }

    public static int getUserLimit() {
        return 0;
    }

    public static int getNodeLimit() {
        return 0;
    }
}
