package klaim.server;

import java.io.ObjectOutputStream;

import klaim.cube.Cube;

public interface RemoteCommands {

    void setOutputStream(ObjectOutputStream output);

    void start2();

    void connect(ServerEntry entry);

    void stop();

    void pause();

    void resume();

    void setLevel(int i, boolean flag);

    void setAutoMode(boolean autoMode);

    void flush();

    public void openSpace(String name, boolean completeAccess);

    public void link(String from, String to, boolean completeAccess);

    public void closeSpace(String name, boolean completeAccess);

    public void setRunning(boolean flag);

    public String readTuple(String name, boolean flag);

    public void writeTuple(Cube.CubeConfig config, boolean flag);

    public void removeTuple(String address, boolean flag);

    void reset();

    void deleteSpace(String name, boolean onRollback);

    void unlink(String space, String address, boolean onRollback);

    void waitFor(String address, boolean onRollback);

    void insertTuple(String address, String data, String text, boolean onRollback);

    void selectSpace(String address);

    void disconnect(String address);

    void clearSpace(String address);

    void putRecord(String address,  String data,  boolean onRollback);

    void moveTuple(String from,  String to,  boolean onRollback);

    void queryTuple(String address, String key, String data, String sid, String query, boolean onRollback);

    void shutdown();

}
