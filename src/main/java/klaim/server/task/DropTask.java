/*
 * Server task that holds one string and, when executed, passes it unchanged to the server node's
 * setAddress.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class DropTask extends ServerTask {

    private final String key;

    public DropTask(final ServerNode server,  final ServerEntry entry, final String key) {
        super(server, entry);
        this.key = key;
    }

    @Override
    protected void execute() {
        server.setAddress(key);
    }
}
