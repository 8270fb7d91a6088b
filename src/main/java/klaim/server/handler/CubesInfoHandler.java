/*
 * Tells an HTTP client which cubes it may use. The answer starts with a ticket created for the
 * caller's user name, followed by FIELD_SEPARATOR. After that comes one line per cube: name, last
 * modification as dd.MM.yyyy HH:mm:ss, and size, joined by ITEM_SEPARATOR. An optional "cube"
 * parameter narrows the list to that name, and cubes the user may not access are left out.
 * Progress goes to standard output, started by the print before the work and ended by the println
 * after closing.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.server.ServerNode;

import lombok.SneakyThrows;

public class CubesInfoHandler implements HttpHandler {
    ServerNode server;

    public CubesInfoHandler(ServerNode server) {
        this.server = server;
    }

    @Override
    @SneakyThrows
    public void handle(HttpExchange exchange) {
        exchange.sendResponseHeaders(200, 0);
        long startTime = System.currentTimeMillis();
        System.out.print("cubesinfo " + exchange.getRequestURI().getQuery() + "...");
        OutputStream os = exchange.getResponseBody();
        try {
            String queryString = exchange.getRequestURI().getQuery();
            Map<String, String> parameters = (queryString == null || queryString.isEmpty()) ? Collections.emptyMap() : Stream.of(queryString.split("&")).
                    filter(s -> !s.isEmpty()).
                    map(s -> s.split("=", 2)).
                    collect(Collectors.toMap(v -> v[0], v -> v.length > 1 ? v[1] : "", (a, b) -> a));
            Charset charset = Charset.forName(parameters.getOrDefault("en", "windows-1251"));

            try (PrintWriter dataStream = new PrintWriter(new OutputStreamWriter(os, charset))) {
                String user = exchange.getPrincipal().getUsername();
                // The ticket is written before the loop, so it is sent even when no cube matches.
                dataStream.print(server.tickets.createTicket(user) + Cube.FIELD_SEPARATOR);
                for (Cube cube : Cube.getAllCubes()) {
                    // The default is the cube's own name, so without "cube" every cube matches;
                    // with "cube=Sales" only the cube named Sales does.
                    if (parameters.getOrDefault("cube", cube.getName()).equals(cube.getName())) {
                        // Access is checked per cube, so inaccessible cubes simply produce no
                        // line.
                        if (server == null || server.getUsers().userCanAccessCube(cube.getName(), user)) {
                            dataStream.println(cube.getName() + Cube.ITEM_SEPARATOR + cube.getInfo().lastModified.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")) +
                                    Cube.ITEM_SEPARATOR + cube.getInfo().getSize());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            os.write(("Error:" + ex.getMessage()).getBytes());
        }
        os.flush();
        os.close();
        exchange.close();
        System.out.println("выполненен, время " + (System.currentTimeMillis() - startTime) / 1000d);
    }
}
