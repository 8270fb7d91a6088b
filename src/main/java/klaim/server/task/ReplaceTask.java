/*
 * Server task that, when executed, resolves the cube by name and replaces the entry for its key
 * with the data string and label.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class ReplaceTask extends ServerTask {

    private final String spaceName;
    private final long key;
    private final String data;
    /**
     * Passed as the last argument of replace, after the data.
     */
    private final String label;

    public ReplaceTask(final ServerNode server, final ServerEntry entry, final String spaceName, long key, String data, String label) {
        super(server, entry);
        this.spaceName = spaceName;
        this.key = key;
        this.data = data;
        this.label = label;
    }

    @Override
    protected void execute() {
        Cube.forName(spaceName).replace(key, data, label);
    }
}
