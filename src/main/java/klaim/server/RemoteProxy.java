/*
 * Stands in for a server on the client side: each RemoteCommands call wraps the matching server
 * call in an anonymous ProxyCommand and writes that object to an ObjectOutputStream, so the call
 * runs wherever the command is read and run against its server. setOutputStream must be called
 * first, since every send writes to that stream. All sends go through one synchronized method, and
 * failures are shown on the main form instead of being thrown. None of the methods waits for or
 * returns a reply.
 */
package klaim.server;

import java.io.ObjectOutputStream;
import java.io.Serializable;

import klaim.cube.Cube;
import klaim.server.mainform.MainForm;
import klaim.server.task.ProxyCommand;

public class RemoteProxy extends ServerEntry implements Serializable, RemoteCommands {
    /**
     * Transient, so neither the stream nor the form is written when the proxy itself is
     * serialized; both are null on a deserialized copy until set again.
     */
    public transient ObjectOutputStream output;
    public transient MainForm mainForm;

    /**
     * The three resource figures are passed as 0, so getProcessors, getMemory and getFreeSpace
     * return 0 rather than the -1 field defaults.
     */
    public RemoteProxy(MainForm mainForm, String name) {
        super(name, 0, 0, 0);
        this.mainForm = mainForm;
    }

    @Override
    public void setOutputStream(ObjectOutputStream output) {
        this.output = output;
    }

    /**
     * Synchronized so concurrent callers cannot interleave their objects on the shared stream. Any
     * exception, including a null stream before setOutputStream, is caught and shown on the main
     * form, so the caller is never told the send failed.
     */
    private synchronized void sendCommand(final ProxyCommand command) {
        try {
            this.output.writeObject(command);
            // flush pushes the command out at once; reset then clears the stream's record of
            // written objects, so a later command that refers to an already sent object writes it
            // afresh instead of as a back-reference, and that record does not keep growing.
            this.output.flush();
            this.output.reset();
        } catch (Exception e) {
            mainForm.showError("Ошибка отправки команды прокси серверу", e);
        }
    }

    @Override
    public void showState() {
        // Each command's run calls the same-named method on the command's server, with the
        // arguments captured from this call.
        sendCommand( new ProxyCommand() {
            public void run() {
                server.showState();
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

    /**
     * Here and in the other methods with a block parameter except unloadCube, the remote call
     * receives false in its place, whatever the caller passed.
     */
    @Override
    public void startGeneration(final int factsCount, final boolean block) {
        sendCommand( new ProxyCommand() {
            public void run() {
                server.startGeneration(factsCount, false);
            }
        } );
    }

    /**
     * The stop flag is likewise replaced by false in the forwarded call; stopLoading does the same
     * with its flag.
     */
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

    /**
     * Always returns null; the string returned by the server's loadCube is discarded inside run.
     */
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
        // The config travels inside the command, so it must be writable by the object stream, or
        // the send fails and is shown as an error.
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
    public void removeCube(String cube) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.removeCube(cube);
            }
        });
    }

    @Override
    public void setUserRole(String name, String role, boolean access) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.setUserRole(name, role, access);
            }
        });
    }

    @Override
    public void setCubeRole(String cube, String role, boolean canRead) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.setCubeRole(cube, role, canRead);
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
    public void saveUsers() {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.saveUsers();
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

    /**
     * Unlike the other block-taking methods, this one passes the caller's block flag through
     * unchanged.
     */
    @Override
    public void unloadCube(String cube, boolean block) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.unloadCube(cube, block);
            }
        });
    }

}
