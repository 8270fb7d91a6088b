/*
 * Parses line-based configuration text into named constants and database connections, then
 * substitutes placeholders in the connection fields. The constructor walks the lines once: a
 * "constants" line starts constant entries, a "connections" line starts connection entries, and
 * "dimensions" or the end of text stops reading. After construction, applyConstants replaces
 * %%name%% tokens and replaceParameter replaces **name** tokens in place, in every stored
 * connection.
 */
package klaim.cube.loaders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionConfig implements Serializable {

    private static final Logger log = LoggerFactory.getLogger("Connections");
    /**
     * Every parsed connection keyed by name in sorted order; a repeated name replaces the earlier
     * entry.
     */
    private Map<String, ConnectionInfo> connections = new TreeMap<>();
    /**
     * Only connections without user= or integratedsecurity=true, in text order with duplicates
     * kept; it shares ConnectionInfo objects with the map, so substitutions show in both.
     */
    private List<ConnectionInfo> connectionList = new ArrayList<>();
    private List<Constant> constants = new ArrayList<>();

    @SneakyThrows
    public ConnectionConfig(String text, ConnectionConfig physicalConfig) {
        String[] parts = text.split("\n");
        for (int j = 0; j <= parts.length - 1; j++) {
            String section = parts[j].trim();
            if (section.toLowerCase().equals("constants")) {
                log.info("Constants chapter found");
                //начинается секция констант, читаем, пока не дошли до следующих секций
                for (j++; j <= parts.length - 1; j++) {
                    String entry = parts[j].trim();
                    // A dimensions line ends the constructor here, so a connections section after
                    // it is never read.
                    if (entry.toLowerCase().equals("dimensions")) {
                        //закончились константы
                        return;
                    }
                    // Switching section and breaking leaves j on the connections line, so the
                    // check below enters the connections loop, whose j++ moves past it.
                    if (entry.toLowerCase().equals("connections")) {
                        //дальше идёт секция подключений
                        section = entry;
                        break;
                    }
                    if (!entry.isEmpty() && !entry.isBlank()) {
                        //нашли непустую строку с константой, читаем её
                        String expr = "";
                        // For "Region:REG:=North" this gives name "Region", key "REG" and value
                        // "North"; parts are not trimmed, and with no := or more than one the
                        // value stays empty.
                        String[] toks = entry.split(":=");
                        if (toks.length == 2) {
                            expr = toks[1];
                        }
                        String[] toks2 = toks[0].split(":");
                        if (toks2.length != 2) {
                            throw new Exception("Неверная константа "+entry+" (должен быть один :)");
                        }
                        Constant constant = new Constant();
                        constant.name = toks2[0];
                        constant.key = toks2[1];
                        // A value containing // is kept as an expression with a null value, and
                        // describeConstants skips it.
                        if (expr.contains("//")) {
                            //запоминаем выражение
                            constant.value = null;
                            constant.expression = expr;
                        } else {
                            //это просто значение
                            constant.value = expr;
                        }
                        constants.add(constant);
                    }
                }
                // Reaching the end of text inside the constants section returns without logging
                // that connections were missing.
                if (j > parts.length - 1) {
                    return;
                }
            }
            if (section.toLowerCase().equals("connections")) {
                log.info("Connections chapter found");
                // The loop starts one past the connections header; only a dimensions line or the
                // end of text stops it, and the constructor then returns.
                for (j++; j <= parts.length - 1; j++) {
                    String entry = parts[j].trim();
                    if (!entry.isEmpty() && !entry.isBlank()) {
                        if (entry.toLowerCase().equals("dimensions")) {
                            break;
                        }

                        //нашли непустую строку подключения, читаем его
                        String[] pair = entry.split(":=");
                        // Lines without := are ignored and lines with more than one throw; "main
                        // := host1 @ db=sales" yields name "main", server "host1" and connection
                        // string "db=sales".
                        if (pair.length == 2) {
                            String name = pair[0].trim();

                            String[] pair2 = pair[1].split("@");
                            if (pair2.length == 2) {
                                //разделяем строку на хост и на само подключение
                                ConnectionInfo connection = new ConnectionInfo();
                                connection.name = name;
                                connection.server = pair2[0].trim();
                                connection.connectionString = pair2[1].trim();
                                // Connections naming a user or using integrated security go only
                                // into the map with null credentials; the rest copy user and
                                // password from a same-named physical connection, if any, and join
                                // the list.
                                if (connection.connectionString.toLowerCase().contains("user=")
                                        || connection.connectionString.toLowerCase().replace(" ", "").contains("integratedsecurity=true")) {
                                    //пропускаем подключения, в которых указано имя пользователя, или включена интегрированная аутентификация
                                } else {
                                    //берём пользователя и пароль из базовой конфигурации
                                    if (physicalConfig != null) {
                                        ConnectionInfo base = physicalConfig.getConnection(name);
                                        if (base != null) {
                                            connection.user = base.user;
                                            connection.password = base.password;
                                        }
                                    }
                                    //в любом случае добавляем подключение
                                    connectionList.add(connection);
                                }
                                log.info("Found connection " + connection.name);
                                connections.put(name, connection);
                            } else {
                                throw new Exception("Неверное подключение "+entry+" (должен быть один @)");
                            }
                        } else if (pair.length > 2) {
                            throw new Exception("Неверное подключение "+entry+" (должен быть один :=)");
                        }
                    }
                }
                return;
            }
        }
        // Reached only when no connections header appears and no constants section was entered.
        log.info("Connections chapter not found");
    }

    /**
     * Looks up the map, so it also finds connections with inline credentials that getConnectionAt
     * never returns.
     */
    public ConnectionInfo getConnection(String key) {
        return connections.get(key);
    }

    /**
     * Each constant replaces %%name%% in every non-null field; a constant named HOST with value
     * db1 turns "%%HOST%%/sales" into "db1/sales". Constants run in list order, so a value
     * containing a later constant's placeholder is expanded too.
     */
    public void applyConstants() {
        //применяем все константы из всех секций ко всем информациям по подключениям
        for (ConnectionInfo connection : connections.values()) {
            for (Constant constant : constants) {
                if (connection.connectionString != null) {
                    connection.connectionString = connection.connectionString.replace("%%" + constant.name + "%%", constant.value);
                }
                if (connection.server != null) {
                    connection.server = connection.server.replace("%%" + constant.name + "%%", constant.value);
                }
                if (connection.user != null) {
                    connection.user = connection.user.replace("%%" + constant.name + "%%", constant.value);
                }
                if (connection.password != null) {
                    connection.password = connection.password.replace("%%" + constant.name + "%%", constant.value);
                }
            }
        }

    }

    /**
     * Same in-place substitution with **name** tokens, e.g. replaceParameter("env", "prod") turns
     * "**env**-db" into "prod-db".
     */
    public void replaceParameter(String name, String value) {
        //применяем все параметры из всех секций ко всем информациям по подключениям
        for (ConnectionInfo connection : connections.values()) {
            if (connection.connectionString != null) {
                connection.connectionString = connection.connectionString.replace("**" + name + "**", value);
            }
            if (connection.server != null) {
                connection.server = connection.server.replace("**" + name + "**", value);
            }
            if (connection.user != null) {
                connection.user = connection.user.replace("**" + name + "**", value);
            }
            if (connection.password != null) {
                connection.password = connection.password.replace("**" + name + "**", value);
            }
        }

    }

    public int getConnectionCount() {
        return connectionList.size();
    }

    public ConnectionInfo getConnectionAt(int index) {
        return connectionList.get(index);
    }

    public int getConstantCount() {
        return constants.size();
    }

    public Constant getConstant(int index) {
        return constants.get(index);
    }

    /**
     * Builds "key = value" pairs joined by "; ", trimming both and skipping constants with a null
     * key or value, e.g. "REG = North; ZONE = 5".
     */
    public String describeConstants() {
        StringBuilder result = new StringBuilder("");
        for (Constant c : constants) {
            if (c.key != null && c.value != null) {
                if (!result.isEmpty()) {
                    result.append("; ");
                }
                result.append(c.key.trim()).append(" = ").append(c.value.trim());
            }
        }
        return result.toString();
    }

    /**
     * One connection; user and password stay null unless copied from the physical config, and the
     * replacement methods edit these fields in place.
     */
    public class ConnectionInfo implements Serializable {

        public String name;
        public String server;
        public String connectionString;
        public String user;
        public String password;
    }

    /**
     * name forms the %%name%% placeholder, key is the label shown by describeConstants, and
     * expression is set instead of value when the text holds //.
     */
    public class Constant implements Serializable {

        public String name;
        public String key;
        public String value;
        public String expression;
    }

}
