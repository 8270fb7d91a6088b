/*
 * Server task whose execution asks the server node to interrupt its threads.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class ExitTask extends ServerTask {

    public ExitTask(final ServerNode server, final ServerEntry entry) {
        super(server, entry);
    }

    @Override
    protected void execute() {
        server.interruptThreads();
    }
}
