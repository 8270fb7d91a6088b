/*
 * Keeps the server's cube configurations in a name-sorted map and syncs it with the `.kcs` files
 * in the server data directory through `refresh`, which runs at construction and on later calls.
 * Index-based lookups walk the map values in that same name order. `update` merges incoming
 * configurations into the entries already held. `toHtml` renders the cube management page:
 * JavaScript handlers that send `reload` requests, a radio-button table of cubes with sizes in
 * GiB, action buttons that are enabled or disabled from the server's cluster and busy state, and a
 * RAM usage line.
 */
package klaim.server;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import klaim.cube.Cube.CubeConfig;
import klaim.server.mainform.MainFormHtml;

/**
 * Класс для хранения конфигураций кубов. Интегрирован с сервером
 */
public class CubeManager implements Serializable {

    /**
     * Excluded from serialization, so a deserialized instance has sn null.
     */
    transient ServerNode sn;
    String cubeDir;
    /**
     * A TreeMap keeps names sorted, so the positions used by cubeAt and indexOf and the row order
     * of the HTML table are all alphabetical.
     */
    public Map<String, CubeConfig> cubes = new TreeMap<String, CubeConfig>();

    CubeManager(ServerNode server) {
        sn = server;
        cubeDir = sn.getDataDir();
        // Fills the map from the files already on disk.
        refresh();
    }

    /**
     * Загружает в оперативную память конфигурации существующих кубов
     */
    public void refresh() {
        // The data directory is read again on every call, so a changed directory on the server is
        // picked up here.
        cubeDir = sn.getDataDir();
        File dir = new File(cubeDir);
        // Snapshot of the names known before the scan; each name found on disk is struck off, and
        // whatever is left afterwards belongs to files that no longer exist.
        Set<String> prevKeys = new HashSet<String>(cubes.keySet());
        if (dir.exists()) {
            for (File cfgFile : dir.listFiles()) {
                if (cfgFile.getName().endsWith(".kcs")) {
                    // Strips the four-character extension, e.g. "sales.kcs" becomes "sales".
                    String cube = cfgFile.getName().substring(0, cfgFile.getName().length() - 4);
                    // putIfAbsent keeps an existing config object unchanged; a fresh CubeConfig is
                    // created only for a new name.
                    cubes.putIfAbsent(cube, new CubeConfig(cube));
                    prevKeys.remove(cube);
                }
            }
        } else {
            // When the directory is missing, nothing is struck off prevKeys, so every known cube
            // is dropped below.
            dir.mkdir();
        }
        for (String key : prevKeys) {
            cubes.remove(key);
        }
    }

    void putCube(String name, CubeConfig config) {
        cubes.put(name, config);
    }

    public CubeConfig cubeAt(int index) {
        // Values come out in key order; an index at or past the size returns null.
        Object[] keys = cubes.values().toArray();
        if (index >= keys.length) return null;
        return (CubeConfig) keys[index];
    }

    public int indexOf(String name) {
        // Compares the config's own name field, not the map key, and returns -1 when nothing
        // matches; each cubeAt call copies all values, so the search is quadratic in the number of
        // cubes.
        for (int i = 0; i < size(); i++) {
            if (cubeAt(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return cubes.size();
    }

    public synchronized void update(CubeConfig cube) {
        // If the name is new, the given object is inserted and then updated with itself; otherwise
        // the existing object is updated in place from the given one and keeps its identity.
        cubes.putIfAbsent(cube.name, cube);
        CubeConfig old = cubes.get(cube.name);
        if (old != null) {
            old.update(cube);
        }
    }

    public CubeConfig getCube(String name) {
        return cubes.get(name);
    }

    public String toHtml() {
        // The " disabled" attribute is appended to the radio buttons and most buttons unless the
        // cluster is started and the server is idle.
        String cubeBusy = !(sn.nodeList.started && !sn.isBusy()) ? " disabled" : "";
        StringBuilder s = new StringBuilder();
        s.append("<script>\n");
        s.append("    function startGeneration(){\n");
        // The capacity estimates are baked into the script; the prompt defaults to the optimal
        // value, and the entered text is sent as startgeneration in millions of rows.
        s.append("        var max = " + sn.nodeList.estimateDiskCapacity() + ";\n");
        s.append("        var opt = " + sn.nodeList.estimateRamCapacity() + ";\n");
        s.append("        var rows = prompt(\"Укажите размер куба, млн.строк (минимум 1, максимум \" + max + \", оптимальный \" + opt, opt);\n");
        s.append("        if (rows == null) return;\n");
        s.append("        reload('startgeneration=' + rows);\n");
        s.append("    }\n");
        s.append("    function getSelectedCube(){\n");
        s.append("        var cubes = document.cubeForm.cube;\n");
        // A form with one radio button exposes a single element without length, while several form
        // a list, so both shapes are handled.
        s.append("        if (cubes.length===undefined){\n");
        s.append("            if (cubes.checked) return cubes.value;\n");
        s.append("        } else {\n");
        s.append("            for(var c = 0; c < cubes.length; c++) {\n");
        s.append("                if (cubes[c].checked) {                        \n");
        s.append("                    return cubes[c].value;\n");
        s.append("                }\n");
        s.append("            }\n");
        s.append("        }\n");
        s.append("        alert(\"Выберите куб\");\n");
        s.append("        return null;\n");
        s.append("    }\n");
        s.append("    function create(){reload('newcube')}\n");
        s.append("    function change(){\n");
        s.append("        var cube = getSelectedCube();\n");
        s.append("        if (cube != null) reload('editcube=' + cube);\n");
        s.append("    }\n");
        s.append("    function deleteCube(){\n");
        s.append("        var cube = getSelectedCube();\n");
        // Two confirmations are required before deletespec is sent.
        s.append("        if (cube != null) if (confirm('Подтвердите удаление куба!')) if (confirm('Подтвердите полное удаление куба. Отмена будет невозможна! Рекомендуется сделать копию спецификации')) reload('deletespec=' + cube);\n");
        s.append("    }\n");
        s.append("    function load(){\n");
        s.append("        var cube = getSelectedCube();\n");
        s.append("        if (cube != null) {\n");
        s.append("            reload('loadcube=' + cube);\n");
        s.append("        }\n");
        s.append("    }\n");
        s.append("    function unload(){\n");
        s.append("        var cube = getSelectedCube();\n");
        s.append("        if (cube != null) {\n");
        s.append("             if (confirm('Подтвердите выгрузку данных куба!')) reload('unloadcube=' + cube);\n");
        s.append("        }\n");
        s.append("    }");
        s.append("</script>\n");
        s.append("<h3>Управление кубами</h3> \n");
        // Running generation shows a stop link; a started, idle cluster gets the prompt; an idle
        // but unstarted cluster gets an alert; a busy server gets an inert link.
        if (sn.generating) {
            s.append("<a style=\"cursor: pointer\" onclick=\"reload('stopgeneration')\"><i>Остановить генерацию тестовых данных</i></a>\n");
        } else {
            if (sn.nodeList.started && !sn.isBusy()) {
                s.append("<a style=\"cursor: pointer\" onclick=\"startGeneration()\"><i>Сгенерировать тестовые данные</i></a>\n");
            } else {
                if (!sn.isBusy()) {
                    s.append("<a style=\"cursor: pointer\" onclick=\"alert('Кластер не стартован');\"><i>Сгенерировать тестовые данные</i></a>\n");
                } else {
                    s.append("<a><i>Сгенерировать тестовые данные</i></a>\n");
                }
            }
        }
        s.append("<form name=\"cubeForm\">\n");
        s.append("    <table border=1>\n");
        s.append("        <tr><td>Куб</td><td>Мин.ОЗУ,Гб</td><td>Макс.ОЗУ,Гб</td><td>На диске,Гб</td><td>Константы</td></tr>\n");
        for (CubeConfig cube : cubes.values()) {
            s.append("        <tr>");
            // The name is escaped in the value, id and label alike, so the label stays tied to its
            // radio button.
            s.append("<td><input type=\"radio\" name=\"cube\" value=\"" + MainFormHtml.escape(cube.name) + "\" id=\"" + MainFormHtml.escape(cube.name) + "\"" + cubeBusy + "><label for=\"" + MainFormHtml.escape(cube.name) + "\">" + MainFormHtml.escape(cube.name) + "</label></td>");
            // Bytes to GiB truncated to two decimals: 1610612736 gives 1.5, and 1.239 GiB gives
            // floor(123.9)/100 = 1.23.
            s.append("<td>").append(Math.floor(cube.minMemory / 1024d / 1024d / 1024d * 100d) / 100d).append("</td>");
            s.append("<td>").append(Math.floor(cube.maxMemory / 1024d / 1024d / 1024d * 100d) / 100d).append("</td>");
            s.append("<td>").append(Math.floor(cube.diskSize / 1024d / 1024d / 1024d * 100d) / 100d).append("</td>");
            s.append("<td>").append(cube.hasConstants ? cube.describeConstants() : "").append("</td>");
            s.append("</tr>\r\n");
        }
        // Total RAM in MiB, as active nodes times per-node minimum bytes; e.g. 4 nodes of 8 GiB
        // give 32768.
        double allMem = (int) (sn.nodeList.countActiveNodes() * sn.nodeList.getMinMemory() / 1024L / 1024L);
        double usedMem = (int) (sn.usedMemory / 1024L / 1024L);
        // Fraction of disk capacity in use, forced to 0 while no RAM is used; free 30 of total 120
        // gives 0.75, shown as 75.0%.
        double stored = usedMem == 0 ? 0 : 1d - 1d * sn.freeCapacity / sn.totalCapacity;
        s.append("    </table>\n");
        s.append("</form>\n");
        s.append("<br> \n");
        s.append("<button onclick=\"create()\"" + cubeBusy + ">Создать</button>\n");
        s.append("<button onclick=\"change()\"" + cubeBusy + ">Изменить</button>\n");
        s.append("<button onclick=\"deleteCube()\"" + cubeBusy + ">Удалить</button>\n");
        // While a cube is loading, the Load button becomes Abort, which sends stoploading and is
        // never disabled.
        if (sn.loadingCube) {
            s.append("<button onclick=\"reload('stoploading')\">Прервать</button>\n");
        } else {
            s.append("<button onclick=\"load()\"" + cubeBusy + ">Загрузить</button>\n");
        }
        s.append("<button onclick=\"unload()\"" + cubeBusy + ">Выгрузить</button>\n");
        s.append("<button onclick=\"reload('users')\">Доступ</button>\n");
        // RAM share is capped at 100%; an allMem of 0 makes the division Infinity, shown as 100,
        // or NaN when used memory is also 0.
        s.append(String.format("<h5>Использование ОЗУ: %.1f%% ОЗУ занято, %.1f%% выгружено</h5>", (Double) Math.min(100d, usedMem / allMem * 100d), (Double) (100d * stored)));
        return s.toString();
    }
}
