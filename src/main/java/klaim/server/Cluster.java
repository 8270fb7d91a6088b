/*
 * Keeps the compute nodes as a list plus a name index, with the local node always added first as
 * tracker, and a total core limit. Sizing figures take the weakest enabled node (fewest cores,
 * least memory, least free disk) times the number of enabled nodes. assignRanges fixes the layout
 * by giving each enabled node a contiguous block of core numbers and setting started, which
 * renderNodesHtml uses to lock node toggles and swap the start button for stop.
 */
package klaim.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Класс хранит в себе состояние кластера: подключённые расчётные узлы и лимит ядер
 */
public class Cluster implements Serializable {

    /**
     * transient, so it is not serialised with the cluster.
     */
    transient ServerNode context;

    SourcedEntry tracker;
    List<ServerEntry> nodes = new ArrayList<ServerEntry>();
    /**
     * Must stay in step with nodes; rebuildIndex restores it from the list.
     */
    Map<String, ServerEntry> nodesByName = new HashMap<String, ServerEntry>();

    /**
     * assignRanges first turns 0 into Integer.MAX_VALUE and then replaces it with the cores
     * actually assigned.
     */
    private int memoryLimit;   //лимит ядер, 0 - максимально доступный
    public boolean started;


    Cluster(ServerNode context, int coreLimit) {

        this.context = context;

        //добавить в начало самóго себя
        tracker = new SourcedEntry(context);
        addNode(tracker);

        this.memoryLimit = coreLimit;
    }


    void setMemoryLimit(int memoryLimit) {

        this.memoryLimit = memoryLimit;
    }


    public int getMemoryLimit() {
        return memoryLimit;
    }


    /**
     * A node whose name is already used replaces the old one in the index, but both stay in the
     * list.
     */
    void addNode(ServerEntry se) {
        nodes.add(se);
        nodesByName.put(se.getName(), se);
    }


    /**
     * Keeps the list position of the same-named node; if no node has that name, indexOf gives -1
     * and set throws.
     */
    void replaceNode(ServerEntry se) {
        ServerEntry e2 = nodesByName.get(se.getName());
        int i = nodes.indexOf(e2);
        nodesByName.put(se.getName(), se);
        nodes.set(i, se);
    }


    void rebuildIndex() {
        nodesByName.clear();
        for (ServerEntry se : nodes)
            nodesByName.put(se.getName(), se);

    }


    /**
     * Removes from both structures; an unknown name leaves the list unchanged.
     */
    void removeNode(String name) {
        ServerEntry node = nodesByName.remove(name);
        nodes.remove(node);
    }


    public int getNodeCount() {

        return nodes.size();
    }


    public int countActiveNodes() {
        int count = 0;
        for (ServerEntry node : nodes) {
            if (node.isEnabled())
                count++;
        }
        return count;
    }


    public ServerEntry getNode(int n) {
        return nodes.get(n);
    }


    public ServerEntry getNode(String address) {
        return nodesByName.get(address);
    }


    /**
     * Minimum over enabled nodes only, 0 when none is enabled; the memory and disk minimums below
     * work the same way, in bytes.
     */
    public int getMinCores() {
        int cores = Integer.MAX_VALUE;
        for (ServerEntry node : nodes) {
            if (node.isEnabled())
                cores = Math.min(cores, node.getProcessors());
        }
        if (cores == Integer.MAX_VALUE)
            cores = 0;
        return cores;
    }


    public long getMinMemory() {
        long mem = Long.MAX_VALUE;
        for (ServerEntry node : nodes) {
            if (node.isEnabled())
                mem = Math.min(mem, node.getMemory());
        }
        if (mem == Long.MAX_VALUE)
            mem = 0;
        return mem;
    }


    public long getMinDisk() {
        long disk = Long.MAX_VALUE;
        for (ServerEntry node : nodes) {
            if (node.isEnabled())
                disk = Math.min(disk, node.getFreeSpace());
        }
        if (disk == Long.MAX_VALUE)
            disk = 0;
        return disk;
    }


    public int getTotalSlots() {
        // The limit is split evenly over active nodes, capped at the smallest node's cores and
        // rounded down, e.g. limit 10, 3 nodes, 8 cores: floor(8 * 10/3/8) = 3 per node, 9 in
        // total; with no enabled nodes the factor is capped at 1 and the result is 0.
        double memFactor = Math.min(1d, 1d * (memoryLimit == 0 ? Integer.MAX_VALUE : memoryLimit) / countActiveNodes() / getMinCores());   //доля ядер узла, не больше 1
        int coresPerNode = (int) Math.floor(getMinCores() * memFactor);  //округлить вниз по ядрам
        return coresPerNode * countActiveNodes();
    }


    public int estimateRamCapacity() {

        //4 Гб на ядро, но не больше 85% памяти узла за вычетом 600 Мб
        long totalMem = (long) Math.min(getMinCores() * 4L * 1024L * 1024L * 1024L, getMinMemory() * 0.85 - 6.291456E08);

        // Per-node estimate is capped at 12000 and truncated before multiplying by enabled nodes;
        // a negative memory budget yields 0 through the max.
        double capacity = Math.min(12000d, totalMem / 1000000L / 19668d * 731d);

        //считается что в ход идет только 95% ячеек
        return Math.max(0, (int) ((int) capacity * countActiveNodes() * 0.95));
    }


    public int estimateDiskCapacity() {

        //4 Гб на ядро, но не больше 85% памяти узла за вычетом 600 Мб
        long totalMem = (long) Math.min(getMinCores() * 4L * 1024L * 1024L * 1024L, getMinMemory() * 0.85 - 6.291456E08);

        // Same steps as estimateRamCapacity with a smaller divisor, so for the same budget this
        // estimate is larger.
        double capacity = Math.min(12000d, totalMem / 1000000L / 2584.3199999999997 * 731d);

        //считается что в ход идет только 95% ячеек
        return Math.max(0, (int) ((int) capacity * countActiveNodes() * 0.95));
    }


    public void assignRanges() {

        // After this memoryLimit is never 0, so later getTotalSlots calls treat it as a real limit
        // but get the same count.
        if (memoryLimit == 0)
            memoryLimit = Integer.MAX_VALUE;

        double memFactor = Math.min(1d, 1d * memoryLimit / countActiveNodes() / getMinCores());   //доля ядер узла, не больше 1
        int coresPerNode = (int) Math.floor(getMinCores() * memFactor);  //округлить вниз по ядрам


        // The limit becomes the assigned total, 9 in the example above, so a repeated call keeps
        // the same split.
        memoryLimit = coresPerNode * countActiveNodes();

        //вычислить назначение диапазонов ядер на конкретные сервера
        int cel = 0;
        // Core numbers run on across enabled nodes in list order, e.g. 3 per node gives 0-2, 3-5,
        // 6-8; disabled nodes keep whatever range they had.
        for (ServerEntry node : nodes) {
        	if (node.isEnabled()) {
            node.firstCore = cel;
            node.lastCore = cel + coresPerNode - 1;
            cel += coresPerNode;
        	}
        }
        started = true;

    }


    public String renderNodesHtml() {

        // Node toggles are disabled while the server is busy or once the cluster has started.
        String disableIfStarted = context.isBusy() | started ? " disabled" : "";

        StringBuilder html = new StringBuilder();
        html.append("<h3>Подключённые расчётные узлы:</h3>\n" +
                "<script>\n" +
                "    function setNodeInUse(address, set){\n" +
                "        reload('setnodeinuse=' + address + ',' + set);\n" +
                "    }" +
                "</script>\n" +
                "<table border=\"1\">\n" +
                "    <tr><td>Адрес</td><td>Ядер</td><td>ОЗУ,Гб</td><td>На диске,Гб</td><td>Исп.</td></tr>\n");

        for (ServerEntry node : nodes) {
            html.append("    <tr>");


            html.append("<td>")
                    .append(node.getName())
                    .append("</td>");

            html.append("<td>")
                    .append(node.getProcessors())
                    .append("</td>");

            html.append("<td>")
                    .append(String.format(Locale.ROOT, "%,.2f ", 1d * node.getMemory() / 1024d / 1024d / 1024d))
                    .append("</td>");

            html.append("<td>")
                    .append(String.format(Locale.ROOT, "%,.2f ", 1d * node.getFreeSpace() / 1024d / 1024d / 1024d))
                    .append("</td>");


            html.append("<td>")
                    .append("<input type=\"checkbox\"")
                    .append(node.isEnabled() ? " checked" : "")
                    .append(" onclick=\"" + "setNodeInUse('" + node.getName() + "','" + !node.isEnabled() + "');" + "\"")
                    .append(disableIfStarted).append(">")
                    .append("</td>");

            html.append("</tr>\r\n");
        }

        html.append("</table>\n");

        html.append(renderSummary());

        html.append("<button onclick=\"reload('limit')\">Лимиты</button>\n");


        if (!started)
            html.append("<button onclick=\"reload('startcluster')\">Стартовать кластер</button>");
        else
            html.append("<button onclick=\"if (confirm('Подтвердите остановку кластера и выгрузку данных всех кубов!')) reload('stopcluster')\"" +
                    (context.isBusy() ? " disabled" : "") + ">Остановить кластер</button>");
        return html.toString();
    }


    public String renderSummary() {

        int activeCount = countActiveNodes();
        // Memory and disk totals multiply the smallest enabled node's figure by the enabled count
        // and convert bytes to GiB.
        return String.format("<h5>Итого в кластере узлов: %d, ядер: %d, ОЗУ: %.2f Гб, на диске: %.2f Гб</h5>\n",
                activeCount,
                getTotalSlots(),
                1d * getMinMemory() * activeCount / 1024d / 1024d / 1024d,
                1d * getMinDisk() * activeCount / 1024d / 1024d / 1024d);
    }


}
