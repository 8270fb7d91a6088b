/*
 * Server task whose execution calls the server node's disconnectFromMain.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class StartTask extends ServerTask {

    public StartTask(final ServerNode server, final ServerEntry entry) {
        super(server, entry);
    }

    @Override
    protected void execute() {
        server.disconnectFromMain();
    }
}
