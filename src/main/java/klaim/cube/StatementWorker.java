package klaim.cube;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

class StatementWorker extends Thread {

    final String url;
    final String sql;
    final int size;
    final Dimension[] dimensions;
    final List[] lists;
    final Cube owner;

    StatementWorker(Cube owner, String url, String sql, int size, Dimension[] dimensions, List[] lists) {
        this.owner = owner;
        this.url = url;
        this.sql = sql;
        this.size = size;
        this.dimensions = dimensions;
        this.lists = lists;
    }

    @Override
    public void run() {
        if (!Cube.stopped) {
            try (Connection con = owner.model.connect(url); PreparedStatement stmt = con.prepareStatement(sql)) {
                owner.readRows(stmt, size, dimensions, lists);
            } catch (Exception ex) {
                Cube.loadErrors.add(ex);
            }
        }
    }

}
