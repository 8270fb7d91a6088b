/*
 * Server task that, when executed, asks the named cube to list its tuples for one long key.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class ListTask extends ServerTask {

    private final String spaceName;
    private final long key;

    public ListTask(final ServerNode server, final ServerEntry entry, final String spaceName, long key) {
        super(server, entry);
        this.spaceName = spaceName;
        this.key = key;
    }

    @Override
    protected void execute() {
        // Only the key is supplied; the first and third arguments are passed as null.
        Cube.forName(spaceName).listTuples(null, key, null);
    }
}
