/*
 * Base for tasks that run either in this process or on another node, using Java object
 * serialization over a socket. The constructor connects to the node's "host:port" unless the node
 * is a SourcedEntry. run then takes one of three paths. With no socket, execute is called
 * directly. With a socket, the task sends itself, keeps the link alive and waits in readResult. A
 * copy holding only altSocket runs execute and replies "FINISHED SUCCESS" or the exception text.
 * The send* methods report progress either straight to the local ServerNode or as objects back
 * over the stream. Failures are collected in errors and shown through showError instead of being
 * thrown.
 */
package klaim.server.task;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import klaim.server.ServerEntry;
import klaim.server.ServerNode;
import klaim.server.SourcedEntry;

public abstract class ServerTask extends Thread implements Serializable {
    /**
     * Connection state is transient, so the serialized copy that is sent to a remote node carries
     * only the task's parameters and heartbeatEnabled.
     */
    public transient ServerNode server;
    public transient Socket socket;
    public transient Socket altSocket;
    private transient ObjectInputStream inputStream;
    private transient ObjectOutputStream outputStream;
    public transient List<Exception> errors;

    protected boolean heartbeatEnabled = true;

    public ServerTask(ServerNode server, ServerEntry node) {
        // A SourcedEntry gets no socket, so the task stays local unless altSocket is set later.
        if (!(node instanceof SourcedEntry)) {
            String[] address = node.getName().split(":");
            try {
                // For a name such as "host:7000", connects to host on port 7000; on failure the
                // recorded error makes run return at once.
                socket = new Socket(address[0], Integer.valueOf(address[1]));
            } catch (Exception ex) {
                addError(ex);
                server.showError("Ошибка создания задания", ex);
            }
        }
        this.server = server;
    }

    protected Object readResult() throws Exception {
        // The default protocol is a single String reply; anything other than "FINISHED SUCCESS" is
        // shown as an error but returned, not thrown.
        String result = (String) readObject();

        if (!result.equals("FINISHED SUCCESS"))
            server.showError("Ошибка обработки задания", result);
        return result;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        if (errors != null) // узел задания недоступен (см. конструктор): задание не выполняется на чужом узле
            return;
        if (isLocal()) {
            try {
                execute();
            } catch (Exception ex) {
                addError(ex);
                if (ex instanceof InterruptedException || ex.getCause() instanceof InterruptedException) {
                    server.showError("Процесс прерван", "Выполнение прервано пользователем");
                } else {
                    server.showError("Ошибка обработки задания", ex);
                }
            }
        } else if (socket != null) {
            // keeps the connection alive while the remote side works
            Thread heartbeat = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Uses the field directly, so it relies on sendObject(this) having
                            // created the output stream before the heartbeat starts; one byte is
                            // written per second.
                            outputStream.writeByte(46);
                            outputStream.flush();
                            System.out.print(".");

                            try {
                                sleep(1000L);
                            } catch (InterruptedException ex) {
                                break;
                            }
                        } catch (Exception ex) {
                            server.showError("Разрыв соединения", ex);
                            try {
                                socket.close();
                            } catch (IOException ex1) {
                                server.showError("Не удалось закрыть сокет", ex1);
                            }
                            break;
                        }
                    }
                }
            };
            try {
                // Sends the task object itself; the remote side runs the deserialized copy.
                sendObject(this);
                if (heartbeatEnabled) {
                    heartbeat.start();
                    readResult();
                } else {
                    readResult();
                }
            } catch (Exception ex) {
                // Interruption is recognized only by the exception message being exactly
                // "java.lang.InterruptedException"; such failures are neither recorded nor shown.
                if (!"java.lang.InterruptedException".equals(ex.getMessage())) {
                    addError(ex);
                    server.showError("Ошибка в процессе выполнения", ex);
                    try {
                        // After a remote failure, the local server's generation and loading are
                        // also stopped.
                        server.stopGeneration(false);
                        server.stopLoading(false);
                    } catch (Exception ex1) {
                        server.showError("Ошибка попытки прерывания", ex1);
                    }
                }
            } finally {
                // The interrupt ends the heartbeat's sleep, and join waits for it, so the socket
                // is closed only after the heartbeat stops writing.
                heartbeat.interrupt();

                try {
                    heartbeat.join();
                    getSocket().close();
                } catch (Exception ex) {
                    server.showError("Ошибка закрытия сокета", ex);
                }
            }
        } else {
            try {
                execute();
                // The reply strings match what the default readResult checks on the sending side.
                sendObject("FINISHED SUCCESS");
            } catch (Exception ex) {
                sendObject(ex.toString());
            } finally {
                try {
                    getSocket().close();
                } catch (IOException ex) {
                    server.showError("Ошибка закрытия сокета", ex);
                }
            }
        }
    }

    public boolean isLocal() {
        // Local means neither socket is set: either no connection was made for a SourcedEntry, or
        // this is the original task with no remote peer.
        return socket == null && altSocket == null;
    }

    protected Socket getSocket() {
        if (socket != null)
            return socket;
        else
            return altSocket;
    }

    public void setOutputStream(ObjectOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ObjectOutputStream getOutputStream() {
        try {
            if (outputStream == null) {
                // Created lazily on first use, and reused by later writes and by the heartbeat.
                outputStream = new ObjectOutputStream(getSocket().getOutputStream());
            }
            return outputStream;
        } catch (Exception ex) {
            server.showError("Ошибка получения выходного потока", ex);
            return null;
        }
    }

    protected void sendObject(Object object) {
        try {
            getOutputStream().writeObject(object);
            outputStream.flush();
        } catch (Exception ex) {
            server.showError("Ошибка записи данных в поток", ex);
        }
    }

    public void setInputStream(ObjectInputStream inputStream) {
        this.inputStream = inputStream;
    }

    public ObjectInputStream getInputStream() {
        try {
            if (inputStream == null) {
                // Created lazily; ObjectInputStream reads the peer's stream header on
                // construction, so this blocks until the other side has opened its output stream.
                inputStream = new ObjectInputStream(getSocket().getInputStream());
            }
            return inputStream;
        } catch (Exception ex) {
            server.showError("Ошибка получения входного потока", ex);
            return null;
        }
    }

    protected Object readObject() {
        try {
            // Returns null after showing the error, so callers must handle a null result.
            return getInputStream().readObject();
        } catch (Exception ex) {
            server.showError("Ошибка получения данных из потока", ex);
            return null;
        }
    }

    protected void addError(Exception e) {
        if (errors == null)
            errors = new ArrayList<>();
        errors.add(e);
    }

    /**
     * synchronized keeps concurrent progress reports on one task from interleaving their object
     * writes.
     */
    public synchronized void sendInt(int count) {
        if (isLocal()) {
            server.addProgressTotal(count);
        } else {
            sendObject(count);
        }
    }

    public synchronized void sendStringInt(String o, int count) {
        if (isLocal()) {
            server.updateProgress(o, count);
        } else {
            // Only the count is sent remotely; the string is used only for local progress.
            sendObject(count);
        }
    }

    public synchronized void sendLongs(long total, long peak, long density, long entries) {
        if (isLocal()) {
            server.updateCubeUsage(server.getAddress(), total, peak, density, entries);
        } else {
            // The array order total, peak, density, entries is the order ParamTask.readResult
            // passes to updateCubeUsage.
            sendObject(new Long[] {total, peak, density, entries});
        }
    }
}
