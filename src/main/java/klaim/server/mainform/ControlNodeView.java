package klaim.server.mainform;

import java.io.ObjectOutputStream;

import klaim.cube.Cube.CubeConfig;
import klaim.server.AccessManager;
import klaim.server.Cluster;
import klaim.server.CubeManager;
import klaim.server.RemoteCommands;
import klaim.server.RemoteProxy;
import klaim.server.ServerNode;
import klaim.server.ServerNode.LoadStatus;
import klaim.server.task.ProxyCommand;
import klaim.server.task.ServerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Представление главного узла, пока им управляет управляющий узел: всё, что показала бы главная форма,
 * пересылается в форму управляющего узла, а команды его прокси (RemoteProxy) выполняются на главном узле.
 * Само задание уходит на управляющий узел, где отдаёт форме поток для команд и показывает присланное.
 */
public class ControlNodeView extends ServerTask implements MainFormView {

    private static final Logger logger = LoggerFactory.getLogger("ControlNode");

    private final RemoteProxy proxy;

    public ControlNodeView(ServerNode server, RemoteProxy proxy) {
        super(server, proxy);
        this.proxy = proxy;
        // поток занят командами, сердцебиение его бы испортило
        heartbeatEnabled = false;
    }

    /**
     * The proxy name is the key under which this node is registered and removed.
     */
    public String getAddress() {
        return proxy.getName();
    }

    /**
     * На главном узле: выполняет команды, присланные прокси управляющего узла, пока он подключён
     */
    @Override
    protected Object readResult() {
        try {
            while (true) {
                // The loop ends only by an exception: a closed stream or an unreadable object.
                // server is set on arrival, so the command acts on the node that runs it.
                ProxyCommand command = (ProxyCommand) getInputStream().readObject();
                command.server = server;
                command.run();
            }
        } catch (Exception ex) {
            // управляющий узел отключился
            if (server.view == this)
                server.removeNode(getAddress());
        }
        // Reached only after the controlling node has gone, so there is no result to return.
        return null;
    }

    /**
     * На управляющем узле: форма получает поток команд главному узлу, дальше показывается то, что присылает главный узел
     */
    @Override
    protected void execute() throws Exception {
        // The form must get the output stream before the loop starts, because the loop then blocks
        // reading for as long as the connection lasts.
        server.localView.connectController(getOutputStream());
        while (true) {
            // Here server.view is this node's own form, so the forwarded calls are shown locally.
            ProxyCommand command = (ProxyCommand) getInputStream().readObject();
            command.server = server;
            command.run();
        }
    }

    /**
     * Synchronized so that commands sent from different threads never interleave on the one shared
     * stream.
     */
    private synchronized void sendCommand(final ProxyCommand command) {
        try {
            ObjectOutputStream output = getOutputStream();
            output.writeObject(command);
            // Flushed at once so the controlling node shows the update without waiting for more
            // commands.
            output.flush();
            // reset clears the stream's table of already written objects. Without it, an object
            // sent again after it changed would arrive as a reference to the first copy, and the
            // table would keep growing.
            output.reset();
        } catch (Exception e) {
            // не через showError: он сам показывается в этом представлении
            logger.error("Ошибка отправки команды управляющему узлу", e);
        }
    }

    /**
     * Возвращает главному узлу его собственное представление
     */
    public void reset() {
        // The node is removed under the same address that readResult uses when the connection
        // breaks.
        server.removeNode(getAddress());
    }

    @Override
    public void setController(RemoteCommands controller) {
        // прокси управляющего узла задаётся только в его собственной форме
    }

    @Override
    public void clusterStopped() {
        // Every forwarding method follows this pattern. The arguments captured by the command
        // travel with it, so they must be serializable. On the receiving side they are passed to
        // that node's own view.
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.clusterStopped();
            }
        });
    }

    @Override
    public void showNodes(Cluster nodes) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showNodes(nodes);
            }
        });
    }

    @Override
    public void showSpec(String cubeName, String spec) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showSpec(cubeName, spec);
            }
        });
    }

    @Override
    public void showTable(CubeManager table) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showTable(table);
            }
        });
    }

    @Override
    public void resetProgress(String description) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.resetProgress(description);
            }
        });
    }

    @Override
    public void setProgressTotal(int total) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.setProgressTotal(total);
            }
        });
    }

    @Override
    public void showProgress(int progress, String estimate) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showProgress(progress, estimate);
            }
        });
    }

    @Override
    public void generationFinished() {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.generationFinished();
            }
        });
    }

    @Override
    public void showCube(CubeConfig cube) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showCube(cube);
            }
        });
    }

    @Override
    public void loadFinished() {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.loadFinished();
            }
        });
    }

    @Override
    public void showMemory(int totalMemory, int minMemory, int usedMemory, double memoryUse, LoadStatus loadStatus) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showMemory(totalMemory, minMemory, usedMemory, memoryUse, loadStatus);
            }
        });
    }

    @Override
    public void showInfo(String caption, Object text) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showInfo(caption, text);
            }
        });
    }

    @Override
    public void showError(String caption, Object text) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showError(caption, text);
            }
        });
    }

    @Override
    public void showAccess(AccessManager access) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showAccess(access);
            }
        });
    }

    @Override
    public void showLimits(int id, int cores, long time) {
        sendCommand(new ProxyCommand() {
            public void run() {
                server.view.showLimits(id, cores, time);
            }
        });
    }
}
