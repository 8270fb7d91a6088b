/*
 * Lists the dimensions of one cube as text for an HTTP client. handle splits the query into a
 * name/value map, takes the response charset from "en" (windows-1251 when absent) and looks the
 * cube up by "cube". When a ServerNode is set, the caller's user name must pass its access check.
 * A missing name, an unknown cube and a denied user each get an "Error:" text, and a denied user
 * gets the same text as an unknown cube.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.cube.Dimension;
import klaim.cube.ItemDimension;
import klaim.server.ServerNode;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalcDimensionsHandler implements HttpHandler {
    private static final Logger logger = LoggerFactory.getLogger("CalcDimensions");
    /**
     * May be null, in which case the access check is skipped and every existing cube is served.
     */
    ServerNode server;

    public CalcDimensionsHandler(ServerNode server) {
        this.server = server;
    }

    @Override
    @SneakyThrows
    public void handle(HttpExchange exchange) {
        // A random tag that is written into both the "received" and the "finished" log lines, so
        // the two lines of one request can be matched.
        long id = Double.doubleToLongBits(Math.random());
        // Length 0 selects a streamed body of unknown length; the status is sent before any
        // checks, so error answers also arrive with status 200.
        exchange.sendResponseHeaders(200, 0);
        long startTime = System.currentTimeMillis();
        OutputStream os = exchange.getResponseBody();
        try {
            String queryString = exchange.getRequestURI().getQuery();
            logger.info("received " + queryString + ", id:" + id);
            // Empty pieces are dropped, a piece without "=" maps to "", and a repeated key keeps
            // its first value: "cube=A&&x&cube=B" gives {cube=A, x=""}.
            Map<String, String> parameters = (queryString == null || queryString.isEmpty()) ? Collections.emptyMap() : Stream.of(queryString.split("&")).
                    filter(s -> !s.isEmpty()).
                    map(s -> s.split("=", 2)).
                    collect(Collectors.toMap(v -> v[0], v -> v.length > 1 ? v[1] : "", (a, b) -> a));
            Charset charset = Charset.forName(parameters.getOrDefault("en", "windows-1251"));
            String cubeName = parameters.get("cube");

            if (cubeName == null || cubeName.isEmpty()) {
                os.write("Error:No cube name".getBytes(charset));
            } else {
                Cube cube = Cube.forName(cubeName);

                if (cube == null || (server != null && !server.getUsers().userCanAccessCube(cube.getName(), exchange.getPrincipal().getUsername()))) {
                    os.write(("Error:Cube " + cubeName + " not found").getBytes(charset));
                } else {
                    try (PrintWriter dataStream = new PrintWriter(new OutputStreamWriter(os, charset))) {
                        for (Dimension dim : cube.model.getItems()) {
                            // && binds tighter than ||, so every ItemDimension is listed, and
                            // other dimensions only when they are both visible and captioned.
                            if (dim.isVisible() && dim.hasCaption() || dim instanceof ItemDimension) {
                                dataStream.print(dim.caption + Cube.FIELD_SEPARATOR + dim.getDimId() + Cube.FIELD_SEPARATOR + dim.getDescription() + Cube.LINE_SEPARATOR);
                            }
                        }
                    }
                }
            }

            logger.info("finished, id:" + id + ", time(sec):" + (System.currentTimeMillis() - startTime) / 1000d);
        } catch (Exception ex) {
            // Encoded with the platform default charset rather than the requested one, so the text
            // is still written when the requested charset name caused the failure.
            os.write(("Error:" + ex.getMessage()).getBytes());
            logger.error(ex.toString() + ", id:" + id);
        }
        os.flush();
        os.close();
        exchange.close();
    }
}
