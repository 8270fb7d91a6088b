/*
 * Task that builds one cube from a CubeEnvironment spec and dimension sizes, then records the
 * resulting CubeConfig in the server's cube registry. Run locally, execute updates the registry
 * itself; run on a compute node, it writes the config to the task stream instead, and readResult
 * on the requesting side consumes progress until that config arrives.
 */
package klaim.server.task;

import java.io.IOException;

import klaim.cube.Cube;
import klaim.cube.CubeEnvironment;
import klaim.server.ServerEntry;
import klaim.server.ServerNode;

public class LoadCubeTask extends ServerTask {

    private final String spaceName;
    private final CubeEnvironment cubeSpec;
    /**
     * Passed to buildCube in the order X, A, B, Y, Z, not in field order.
     */
    private final int dimX;
    private final int dimY;
    private final int dimZ;
    private final int dimA;
    private final int dimB;

    public LoadCubeTask(ServerNode server, ServerEntry entry, String spaceName, CubeEnvironment cube, int dimX, int dimY, int dimZ, int dimA, int dimB) {
        super(server, entry);
        this.spaceName = spaceName;
        this.cubeSpec = cube;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.dimA = dimA;
        this.dimB = dimB;
    }

    @Override
    protected Object readResult() throws Exception {
        // The first reply must be an Integer giving the work total added to the server's progress
        // total; anything else aborts with its text.
        Object result = readObject();
        if (result instanceof Integer) {
            server.addProgressTotal(((Integer) result).intValue());
            while (true) {
                result = readObject();
                if (result instanceof Integer) {
                    server.updateProgress("Загрузка данных куба " + cubeSpec.config.name, (Integer) result);
                    continue;
                }
                // Long arrays carry four usage values, passed for the named space in index order 0
                // to 3.
                if(result instanceof Long[]) {
                    Long[] usages = (Long[]) result;
                    server.updateCubeUsage(spaceName, usages[0], usages[1], usages[2], usages[3]);
                } else
                if (result instanceof Cube.CubeConfig) {
                    // The config ends the exchange; it is the object execute writes on the compute
                    // node.
                    server.cubeRegistry.update((Cube.CubeConfig) result);
                    break;
                } else {
                    throw new Exception(result.toString());
                }
            }
        } else {
            throw new Exception(result.toString());
        }
        return null;
    }

    @Override
    protected void execute() throws IOException {
        Object result = null;
        if (!isLocal()) // на вычислительном узле загрузка начинается здесь, на главном - в ServerNode.startLoading
            Cube.stopped = false;
        // генерируем cubeconfig
        Cube.CubeConfig config = server.buildCube(this, cubeSpec, dimX, dimA, dimB, dimY, dimZ);
        // results are write to stream
        if(!isLocal()) {
            getOutputStream().writeObject(config);
        }
        // results to registry 
        if (isLocal()) {
            server.cubeRegistry.update(config);
        }
    }
}
