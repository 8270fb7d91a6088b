/*
 * Declares the main form's display operations: taking a RemoteCommands controller and showing
 * cluster nodes, cube specs and tables, progress, memory load, access data and messages.
 */
package klaim.server.mainform;

import klaim.cube.Cube.CubeConfig;
import klaim.server.AccessManager;
import klaim.server.Cluster;
import klaim.server.CubeManager;
import klaim.server.RemoteCommands;
import klaim.server.ServerNode.LoadStatus;

/**
 *
 * Abstracts the main form's view
 */
public interface MainFormView {

    void setController(RemoteCommands controller);

    void clusterStopped();

    void showNodes(Cluster nodes);

    void showSpec(String cubeName, String spec);

    void showTable(CubeManager table);

    void resetProgress(String description);

    void setProgressTotal(int total);

    /**
     * The estimate is passed as text, not as a number.
     */
    void showProgress(int progress, String estimate);

    void generationFinished();

    void showCube(CubeConfig cube);

    void loadFinished();

    void showMemory(int totalMemory, int minMemory, int usedMemory, double memoryUse, LoadStatus loadStatus);

    /**
     * The text is typed Object, so callers may pass values other than strings.
     */
    void showInfo(String caption, Object text);

    void showError(String caption, Object text);

    void showAccess(AccessManager access);

    /**
     * The time limit is a long while the core count is an int.
     */
    void showLimits(int id, int cores, long time);

}
