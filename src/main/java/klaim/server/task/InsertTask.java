/*
 * Server task that carries four string values and a ratio and inserts them into the named cube
 * when executed.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class InsertTask extends ServerTask {

    private final String spaceName;
    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;
    private final String fourthValue;
    private final double ratio;

    /**
     * The parameter s is the cube name.
     */
    public InsertTask(ServerNode server, ServerEntry entry, String s, String first, String second, String third, String fourth, double ratio) {
        super(server, entry);
        this.spaceName = s;
        this.firstValue = first;
        this.secondValue = second;
        this.thirdValue = third;
        this.fourthValue = fourth;
        this.ratio = ratio;
    }

    @Override
    protected void execute() {
        // The first three insert arguments are always an empty string, -111L and an empty string;
        // only the four values and the ratio come from the task.
        Cube.forName(spaceName).insert("", -111L, "", firstValue, secondValue, thirdValue, fourthValue, ratio);
    }

}
