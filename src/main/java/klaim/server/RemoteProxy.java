package klaim.server;

import java.io.ObjectOutputStream;
import java.io.Serializable;

import klaim.cube.Cube;
import klaim.server.mainform.MainForm;
import klaim.server.task.ProxyCommand;

public class RemoteProxy extends ServerEntry implements Serializable, RemoteCommands {
    public transient ObjectOutputStream output;
    public transient MainForm mainForm;

    public RemoteProxy(MainForm mainForm, String name) {
        super(name, 0, 0, 0);
        this.mainForm = mainForm;
    }

    @Override
    public void setOutputStream(ObjectOutputStream output) {
        this.output = output;
    }

    private synchronized void sendCommand(final ProxyCommand command) {
        try {
            this.output.writeObject(command);
            this.output.flush();
            this.output.reset();
        } catch (Exception e) {
            mainForm.showError("Ошибка отправки команды прокси серверу", e);
        }
    }

    @Override
    public void start2() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.start2();
            }
        } );
    }

    @Override
    public void stop() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.stop();
            }
        } );
    }

    @Override
    public void connect(final ServerEntry entry) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.connect(entry);
            }
        } );
    }

    @Override
    public void pause() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.pause();
            }
        } );
    }

    @Override
    public void resume() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.resume();
            }
        } );
    }

    @Override
    public void setLevel(final int i, final boolean flag) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.setLevel(i, false);
            }
        } );
    }

    @Override
    public void setAutoMode(final boolean flag) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.setAutoMode(false);
            }
        } );
    }

    @Override
    public void flush() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.flush();
            }
        } );
    }

    @Override
    public String readTuple(String name, boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.readTuple(name, false);
            }
        });
        return null;
    }

    @Override
    public void writeTuple(Cube.CubeConfig config, boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.writeTuple(config, false);
            }
        });
    }

    @Override
    public void setRunning(boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.setRunning(false);
            }
        });
    }

    @Override
    public void reset() {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.reset();
            }
        });
    }

    @Override
    public void deleteSpace(String space, boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.deleteSpace(space, false);
            }
        });
    }

    @Override
    public void unlink(String from, String to, boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.unlink(from, to, false);
            }
        });
    }

    @Override
    public void waitFor(String address, boolean onRollback) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.waitFor(address, false);
            }
        });
    }

    @Override
    public void insertTuple(String address, String name, String key, boolean onRollback) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.insertTuple(address, name, key, false);
            }
        });
    }

    @Override
    public void selectSpace(String address) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.selectSpace(address);
            }
        });
    }

    @Override
    public void disconnect(String address) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.disconnect(address);
            }
        });
    }

    @Override
    public void clearSpace(String address) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.clearSpace(address);
            }
        });
    }

    @Override
    public void putRecord(String address, String key, boolean onRollback) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.putRecord(address, key, onRollback);
            }
        });
    }

    @Override
    public void moveTuple(String address, String key, boolean onRollback) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.moveTuple(address, key, onRollback);
            }
        });
    }

    @Override
    public void queryTuple(String address, String key, String data, String sid, String query, boolean onRollback) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.queryTuple(address, key, data, sid, query, false);
            }
        });
    }

    @Override
    public void shutdown() {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.shutdown();
            }
        });
    }

    @Override
    public void link(String from, String to, boolean completeAccess) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.link(from, to, false);
            }
        });
    }

    @Override
    public void openSpace(String name, boolean completeAccess) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.openSpace(name, false);
            }
        });
    }

    @Override
    public void closeSpace(String name, boolean completeAccess) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.closeSpace(name, false);
            }
        });
    }

    @Override
    public void removeTuple(String name, boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.removeTuple(name, flag);
            }
        });
    }

}
