/*
 * Server task that, when executed, adds a tuple under a long key and dimension handle to the cube
 * looked up by name.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.cube.Dimension;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class AddTupleTask extends ServerTask {
    private final String spaceName;
    private final long key;
    private final Dimension.DimensionHandle mode;
    boolean flag;

    public AddTupleTask(final ServerNode server, final ServerEntry entry, final String spaceName, long key, Dimension.DimensionHandle mode, boolean... flag) {
        super(server, entry);
        this.spaceName = spaceName;
        this.key = key;
        this.mode = mode;
        // The varargs flag is optional and only its first value counts, so (…, true, false) gives
        // true and an empty list gives false.
        this.flag = flag.length>0 && flag[0];
    }

    @Override
    protected void execute() {
        // The single flag is passed on wrapped in a one-element array.
        Cube.forName(spaceName).addTuple(key, mode, new boolean[]{flag});
    }
}
