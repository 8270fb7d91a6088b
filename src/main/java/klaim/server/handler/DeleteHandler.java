/*
 * Deletes or renames an item of a cube dimension on an HTTP request. Cube name, access and
 * parameter handling follow the dimension-correction handler. The presence of "itemid" selects
 * deletion, and otherwise a rename is done using "user", "dimid" and "newname". A successful call
 * writes nothing, so an empty body means success, while failures come back as "Error:" text. The
 * outer catch of Throwable only logs problems in sending the response.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.server.ServerNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteHandler implements HttpHandler {
    private static final Logger logger = LoggerFactory.getLogger("Delete");

    ServerNode server;

    public DeleteHandler(ServerNode server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) {
        // Random tag that ties together the log lines of one request.
        long id = Double.doubleToLongBits(Math.random());
        try {
            exchange.sendResponseHeaders(200, 0);
            long startTime = System.currentTimeMillis();
            OutputStream os = exchange.getResponseBody();
            String queryString = exchange.getRequestURI().getQuery();
            logger.info("received " + queryString + ", id:" + id);

            try {
                // A repeated key or a piece without "=" throws here and is answered as "Error:" by
                // the catch below.
                Map<String, String> parameters = (queryString == null || queryString.isEmpty()) ? Collections.emptyMap() : Stream.of(queryString.split("&")).
                        filter(s -> !s.isEmpty()).
                        map(s -> s.split("=", 2)).
                        collect(Collectors.toMap(v -> v[0], v -> v[1]));
                Charset charset = Charset.forName(parameters.getOrDefault("en", "windows-1251"));
                String cubeName = parameters.get("cube");

                if (cubeName == null || cubeName.isEmpty()) {
                    os.write("Error:No cube name".getBytes(charset));
                } else {
                    Cube cube = Cube.forName(cubeName);

                    if (cube == null || (server != null && !server.getUsers().userCanAccessCube(cube.getName(), exchange.getPrincipal().getUsername()))) {
                        os.write(("Error:Cube " + cubeName + " not found").getBytes(charset));
                    } else {
                        // "cube=A&dimid=5&itemid= 12 " calls deleteItem(5, "12");
                        // "cube=A&dimid=5&user=u&newname=N" calls renameItem("u", 5, "N").
                        if (parameters.get("itemid") != null) {
                            // A missing or non-numeric "dimid" throws NumberFormatException, which
                            // is reported as "Error:".
                            cube.deleteItem(Long.parseLong(parameters.get("dimid")), parameters.get("itemid").trim());
                        } else {
                            cube.renameItem(parameters.get("user"), Long.parseLong(parameters.get("dimid")), parameters.get("newname"));
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.toString() + ", id:" + id);
                os.write(("Error:" + ex).getBytes());
            }
            os.flush();
            os.close();
            exchange.close();
            // Logged after closing, so the time includes sending the answer.
            logger.info("finished, id:" + id + ", time(sec):" + (System.currentTimeMillis() - startTime) / 1000d);
        } catch (Throwable th) {
            logger.error(th.toString() + ", id:" + id);
        }
    }
}
