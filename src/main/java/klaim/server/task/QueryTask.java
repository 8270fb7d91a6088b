/*
 * Task that answers a CubeQuery against the cube named by spaceName, preferring a cached slice
 * result for the query key over a fresh evaluate. Locally the answer is copied straight into
 * resultSink; remotely the filled pattern is sent back, and readResult copies it into resultSink
 * or records an error through addError instead of throwing.
 */
package klaim.server.task;

import klaim.cube.Cube;
import klaim.cube.CubeQuery;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class QueryTask extends ServerTask {

    private final CubeQuery resultSink;
    private final String spaceName;
    private CubeQuery pattern;

    public QueryTask(final ServerNode server, final ServerEntry entry, final CubeQuery resultSink, final String spaceName, final CubeQuery pattern) {
        super(server, entry);
        this.resultSink = resultSink;
        this.spaceName = spaceName;
        this.pattern = pattern;
    }

    @Override
    protected Object readResult() {
        Object result = readObject();
        if (result instanceof CubeQuery) {
            resultSink.copyFrom((CubeQuery) result);
        } else {
            addError(new Exception("Ошибка запроса "+result));
        }
        return null;
    }

    @Override
    protected void execute() {
        Cube cube = Cube.forName(spaceName);
        CubeQuery result = null;
        // reuse a cached slice for the same key when one is still held
        Cube.Slice slice = (Cube.Slice) cube.slices.get(pattern.key);
        if(slice!=null) {
            // A null here, like a missing slice, leads to a fresh evaluation below.
            result = slice.reference.get();
        }
        if (result != null) {
            pattern.copyFrom(result);
            pattern.setCube(cube);
        } else {
            pattern.setData( cube.evaluate( pattern ) );
        }
        if(!isLocal()) {
            sendObject(pattern);
        } else {
            resultSink.copyFrom(pattern);
        }
    }

}
