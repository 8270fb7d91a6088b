/*
 * Thread that, unless Cube.stopped is already set, opens the named connection via the owner's
 * model, prepares sql and hands the statement with part, dimensions and lists to owner.readRows.
 */
package klaim.cube;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

class StatementWorker extends Thread {

    final String connectionName;
    final String sql;
    final int part;
    final Dimension[] dimensions;
    final List[] lists;
    final Cube owner;

    StatementWorker(Cube owner, String connectionName, String sql, int part, Dimension[] dimensions, List[] lists) {
        this.owner = owner;
        this.connectionName = connectionName;
        this.sql = sql;
        this.part = part;
        this.dimensions = dimensions;
        this.lists = lists;
    }

    @Override
    public void run() {
        if (!Cube.stopped) {
            try (Connection con = owner.model.connect(connectionName); PreparedStatement stmt = con.prepareStatement(sql)) {
                owner.readRows(stmt, part, dimensions, lists);
            } catch (Exception ex) {
                // Errors land in Cube.loadErrors rather than escaping run, so callers must check
                // that list.
                Cube.loadErrors.add(ex);
            }
        }
    }

}
