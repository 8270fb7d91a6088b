/*
 * Server task that fetches the tuple for a key and data string from the cube named at
 * construction.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class GetTask extends ServerTask {

    private final String spaceName;
    private final long key;
    private final String data;

    public GetTask(final ServerNode server, final ServerEntry entry, final String spaceName, long key, String data) {
        super(server, entry);
        this.spaceName = spaceName;
        this.key = key;
        this.data = data;
    }

    @Override
    protected void execute() {
        // The cube is looked up by name only when the task runs, not when it is built.
        Cube.forName(spaceName).getTuple(key, data);
    }
}
