/*
 * Server task whose execution asks the server node to shut down its cubes.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class CloseTask extends ServerTask {

    public CloseTask(final ServerNode server, final ServerEntry entry) {
        super(server, entry);
    }

    @Override
    protected void execute() {
        server.shutdownCubes();
    }
}
