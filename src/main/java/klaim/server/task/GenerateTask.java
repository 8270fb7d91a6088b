/*
 * Task that runs test data generation through the server's runShopTest over the target entry's
 * core range, storing the return value in result. readResult is the receiving side: it reports
 * each Integer as progress and stops at the text FINISHED SUCCESS.
 */
package klaim.server.task;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class GenerateTask extends ServerTask {

    private final ServerEntry target;
    private final int count;
    private final int limit;
    private final boolean verbose;
    public int result;

    public GenerateTask(ServerNode server, ServerEntry entry, ServerEntry target, int n, int limit, boolean verbose) {
        super(server, entry);
        this.target = target;
        this.count = n;
        this.limit = limit;
        this.verbose = verbose;
    }

    @Override
    protected Object readResult() throws Exception {
        while (true) {
            Object result = readObject();
            if(result instanceof Integer) {
                server.updateProgress("Генерация тестовых данных", (Integer) result);
            } else {
                if(result.equals("FINISHED SUCCESS")) {
                    break;
                } else {
                    // Any other non-Integer reply is treated as an error message and thrown with
                    // its text.
                    throw new Exception(result.toString());
                }
            }
        }
        return null;
    }

    @Override
    protected void execute() throws Exception {
        result = server.runShopTest(this, target.firstCore, target.lastCore, count, limit, verbose);
    }

}
