/*
 * Server task that, when executed, calls remove on the named cube with its key, data string, count
 * and label.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class RemoveTask extends ServerTask {

    private final String spaceName;
    private final long key;
    private final String data;
    /**
     * Passed unchanged to remove; no range check is made here.
     */
    private final int count;
    private final String label;

    public RemoveTask(final ServerNode server, final ServerEntry entry, final String spaceName, long key, String data, int count, String label) {
        super(server, entry);
        this.spaceName = spaceName;
        this.key = key;
        this.data = data;
        this.count = count;
        this.label = label;
    }

    @Override
    protected void execute() {
        Cube.forName(spaceName).remove(key, data, count, label);
    }
}
