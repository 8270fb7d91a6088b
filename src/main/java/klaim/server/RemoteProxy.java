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
    public void startCluster() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.startCluster();
            }
        } );
    }

    @Override
    public void stopCluster() {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.stopCluster();
            }
        } );
    }

    @Override
    public void startGeneration(final int factsCount, final boolean block) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.startGeneration(factsCount, false);
            }
        } );
    }

    @Override
    public void stopGeneration(final boolean stop) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.stopGeneration(false);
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
    public String loadCube(String cube, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.loadCube(cube, false);
            }
        });
        return null;
    }

    @Override
    public void startLoading(Cube.CubeConfig config, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.startLoading(config, false);
            }
        });
    }

    @Override
    public void stopLoading(boolean flag) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.stopLoading(false);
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
    public void addRole(String role, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.addRole(role, false);
            }
        });
    }

    @Override
    public void renameRole(String oldRole, String newRole, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.renameRole(oldRole, newRole, false);
            }
        });
    }

    @Override
    public void removeRole(String role, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.removeRole(role, false);
            }
        });
    }

    @Override
    public void addUser(String name, String password, String password2, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.addUser(name, password, password2, false);
            }
        });
    }

    @Override
    public void removeUser(String name) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.removeUser(name);
            }
        });
    }

    @Override
    public void addCube(String cube) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.addCube(cube);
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
    public void changeUser(String name, String oldPassword, String newName, String newPassword, String newPassword2, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.changeUser(name, oldPassword, newName, newPassword, newPassword2, false);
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
    public void saveCubeSpec(String cube, String text, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.saveCubeSpec(cube, text, false);
            }
        });
    }

    @Override
    public void openCubeSpec(String cube, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.openCubeSpec(cube, false);
            }
        });
    }

    @Override
    public void deleteCubeSpec(String cube, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.deleteCubeSpec(cube, false);
            }
        });
    }

    @Override
    public void unloadCube(String cube, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.unloadCube(cube, block);
            }
        });
    }

}
