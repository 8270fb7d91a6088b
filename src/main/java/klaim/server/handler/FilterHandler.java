/*
 * Handles a filter request for a user's session. It parses the query string, decodes the body, and
 * verifies the session id against the server's ticket store before touching any cube. A cube that
 * is missing or that the user may not open gets a not-found message. Otherwise the presence of a
 * slice key chooses between a plain filter and a slice filter, whose string result becomes the
 * response body. All errors are written into an already-committed 200 response.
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

public class FilterHandler implements HttpHandler {

    private static final Logger logger = LoggerFactory.getLogger("Filter");
    ServerNode server;

    public FilterHandler(ServerNode server) {
        this.server = server;
    }
    
    

    @Override
    public void handle(HttpExchange he) {

        // Random bits used only to label the log lines of this request.
        long requestId = Double.doubleToLongBits(Math.random());

        try {

            // Length 0 means a chunked body; errors can only go into the body after this.
            he.sendResponseHeaders(200, 0);

            long startTime = System.currentTimeMillis();

            OutputStream os = he.getResponseBody();

            String queryString = he.getRequestURI().getQuery();

            logger.info("received " + queryString + ", id:" + requestId);

            // Declared outside the inner try, so the catch can encode its message with the default
            // or with the charset the client asked for.
            Charset charset = Charset.forName("windows-1251");

            try {

                // First = splits key from value, a key without = maps to empty, and a repeated key
                // keeps its first value.
                Map<String, String> queryMap = queryString == null || queryString.isEmpty()
                        ? Collections.emptyMap()
                        : Stream.of(queryString.split("&"))
                                .filter(pair -> !pair.isEmpty())
                                .map(pair -> pair.split("=", 2))
                                .collect(Collectors.toMap(e -> e[0], e -> e.length > 1 ? e[1] : "", (a, b) -> a));

                charset = Charset.forName(queryMap.getOrDefault("en", "windows-1251"));

                String filterParam = new String(he.getRequestBody().readAllBytes(), charset);

                String username = he.getPrincipal().getUsername();

                // A missing session key throws NumberFormatException, reported as an Error: body.
                long sessionId = Long.parseLong(queryMap.get("session"));
                // Runs before the cube lookup, so a stale session never reaches any cube.
                if (!server.tickets.checkTicket(username, sessionId)) {
                    throw new Exception("Неверная сессия, переподключитесь!");
                }

                String cubeName = queryMap.get("cube");
                if (cubeName == null || cubeName.isEmpty()) {
                    os.write("Error:No cube name".getBytes(charset));
                } else {
                    Cube cube = Cube.forName(cubeName);
                    if (cube == null || server != null && !server.getUsers().userCanAccessCube(cube.getKey(), he.getPrincipal().getUsername())) {
                        os.write(("Error:Cube " + cubeName + " not found").getBytes(charset));
                    } else if (queryMap.get("slice") == null) {
                        os.write(cube.filter(
                                username,
                                sessionId,
                                queryMap.get("name"),
                                queryMap.get("param"),
                                queryMap.get("days"),
                                queryMap.get("func"),
                                queryMap.get("cond"),
                                Double.parseDouble(queryMap.get("crit"))
                        ).getBytes(charset));
                    } else {
                        String dimensionId = cube.filterSlice(
                                requestId,
                                username,
                                sessionId,
                                queryMap.get("name"),
                                queryMap.get("slice"),
                                queryMap.get("dims").split(","),
                                queryMap.get("param"),
                                queryMap.get("cond"),
                                Double.parseDouble(queryMap.get("crit")),
                                queryMap.get("oper"),
                                filterParam
                        );
                        os.write(dimensionId.getBytes(charset));
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage() + ", id:" + requestId);
                // The full trace goes to standard output in addition to the one-line log.
                ex.printStackTrace(System.out);
                os.write(("Error:" + ex).getBytes(charset));
            }

            os.flush();
            os.close();

            he.close();

            logger.info("finished, id:" + requestId + ", time(sec):" + (System.currentTimeMillis() - startTime) / 1000.0);

        } catch (Throwable t) {
            logger.error(t.toString() + ", id:" + requestId);
            he.close();
        }
    }
}
