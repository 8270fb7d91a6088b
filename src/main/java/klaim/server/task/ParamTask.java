/*
 * Task that gathers usage figures for one cube. On the node that runs it, execute hands it to
 * notifyCubeTask for that cube. On the sending side, readResult expects a Long[] of total, peak,
 * density and entries, in the order sendLongs builds it, and records them under key.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class ParamTask extends ServerTask {
    String cubeName;
    private final String key;

    public ParamTask(ServerNode server, ServerEntry node, String cubeName, String key) {
        super(server, node);
        this.cubeName = cubeName;
        this.key = key;
    }

    @Override
    protected Object readResult() throws Exception {
        Object usage = readObject();

        if (usage instanceof Long[]) {
            Long[] usageL = (Long[])usage;
            server.updateCubeUsage(key, usageL[0], usageL[1], usageL[2], usageL[3]);
            return null;
        } else {
            // Any other reply is raised as an exception carrying its text; a null reply from a
            // failed read fails here with a NullPointerException.
            throw new Exception(usage.toString());
        }
    }

    @Override
    protected void execute() {
        server.notifyCubeTask(this, cubeName);
    }

}
