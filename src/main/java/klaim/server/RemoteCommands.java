/*
 * Lists the operations a client can request of a server: showing state, connecting nodes, starting
 * and stopping the cluster, generating test facts, editing cube specifications, loading and
 * unloading cubes, and managing roles, users and cube access. Many methods carry a block flag
 * alongside their arguments. RemoteProxy implements every method by sending a command over the
 * stream given to setOutputStream.
 */
package klaim.server;

import java.io.ObjectOutputStream;

import klaim.cube.Cube;

public interface RemoteCommands {

    /**
     * Must be called before any command on RemoteProxy, which writes every command to this stream.
     */
    void setOutputStream(ObjectOutputStream output);

    void showState();

    void connect(ServerEntry entry);

    void stop();

    void startCluster();

    void stopCluster();

    void startGeneration(int factsCount, boolean block);

    void stopGeneration(boolean stop);

    void flush();

    public void openCubeSpec(String cube, boolean block);

    public void saveCubeSpec(String cube, String text, boolean block);

    public void deleteCubeSpec(String cube, boolean block);

    public void stopLoading(boolean flag);

    public String loadCube(String cube, boolean block);

    public void startLoading(Cube.CubeConfig config, boolean block);

    public void unloadCube(String cube, boolean block);

    void reset();

    void addRole(String role, boolean block);

    void renameRole(String oldRole, String newRole, boolean block);

    void removeRole(String role, boolean block);

    void addUser(String name, String password, String password2, boolean block);

    void removeUser(String name);

    void addCube(String cube);

    void removeCube(String cube);

    void setUserRole(String name, String role, boolean access);

    void setCubeRole(String cube, String role, boolean canRead);

    void changeUser(String name, String oldPassword, String newName, String newPassword, String newPassword2, boolean block);

    void saveUsers();

}
