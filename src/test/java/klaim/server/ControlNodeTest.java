package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import klaim.server.mainform.ControlNodeView;
import klaim.server.task.ProxyCommand;

/** Управляющий узел: тест играет его роль по тому же протоколу, что и форма управляющего узла */
class ControlNodeTest {

    @Test
    void controlNodeDrivesMainNode() throws Exception {
        Path dir = Files.createTempDirectory("klaim-control");
        int port = TestNodes.freePort();
        ServerNode main = TestNodes.start(dir, port);
        int controlPort = TestNodes.freePort();
        String control = "localhost:" + controlPort;
        try (ServerSocket serverSocket = new ServerSocket(controlPort)) {
            RemoteProxy proxy = new RemoteProxy(null, control);
            // главный узел спрашивает описание узла, затем шлёт своё представление
            CompletableFuture<Socket> viewSocket = CompletableFuture.supplyAsync(() -> {
                try {
                    try (Socket s = serverSocket.accept()) {
                        ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                        out.writeObject(proxy);
                        out.flush();
                    }
                    return serverSocket.accept();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            assertEquals("OK", TestNodes.get(port, "/connectproxy?" + control));
            Socket s = viewSocket.get();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            assertTrue(in.readObject() instanceof ControlNodeView);
            assertTrue(TestNodes.get(port, "/?startcluster").contains("Управление кластером осуществляется в главной форме!"));

            proxy.setOutputStream(new ObjectOutputStream(s.getOutputStream()));
            proxy.pause();
            // главный узел показывает управляющему свои узлы
            assertTrue(in.readObject() instanceof ProxyCommand);
            assertTrue(TestNodes.get(port, "/?status").contains("<cluster_started>true</cluster_started>"));

            assertEquals("OK", TestNodes.get(port, "/disconnect?" + control));
            assertTrue(TestNodes.get(port, "/").contains("Остановить кластер"));
            s.close();
        } finally {
            main.stopHttps();
            TestNodes.delete(dir);
        }
    }
}
