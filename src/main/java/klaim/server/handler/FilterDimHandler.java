/*
 * Handles a dimension-filter request over HTTP. It parses the query string into a map and decodes
 * the request body as filter text. It then checks that the named cube exists and that the
 * authenticated user may open it, and calls either the cube's dimension filter or its date filter,
 * writing the returned string as the body. The 200 status goes out before any work, so a failure
 * reaches the client only as a body starting with "Error:".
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

public class FilterDimHandler implements HttpHandler {

    private static final Logger logger = LoggerFactory.getLogger("Filter");
    /**
     * May be null, and the per-user cube access check is then skipped.
     */
    ServerNode server;

    public FilterDimHandler(ServerNode server) {
        this.server = server;
    }
    
    

    @Override
    public void handle(HttpExchange he) {

        // Random bits of a double in [0,1), used only to tie this request's log lines together.
        long requestId = Double.doubleToLongBits(Math.random());

        try {

            // A length of 0 makes the server send a chunked body of any size; the status cannot
            // change after this.
            he.sendResponseHeaders(200, 0);

            long startTime = System.currentTimeMillis();

            OutputStream os = he.getResponseBody();

            String queryString = he.getRequestURI().getQuery();

            logger.info("received " + queryString + ", id:" + requestId);

            try {

                // Splits on & and then on the first = only: "cube=a&crit=x=1&flag" gives cube→a,
                // crit→x=1 and flag→empty; for a repeated key the first value wins.
                Map<String, String> queryMap = queryString == null || queryString.isEmpty()
                        ? Collections.emptyMap()
                        : Stream.of(queryString.split("&"))
                                .filter(pair -> !pair.isEmpty())
                                .map(pair -> pair.split("=", 2))
                                .collect(Collectors.toMap(e -> e[0], e -> e.length > 1 ? e[1] : "", (a, b) -> a));

                // An unknown charset name throws and ends in the catch below.
                Charset charset = Charset.forName(queryMap.getOrDefault("en", "windows-1251"));

                String filterParam = new String(he.getRequestBody().readAllBytes(), charset);

                String cubeName = queryMap.get("cube");
                if (cubeName == null || cubeName.isEmpty()) {
                    os.write("Error:No cube name".getBytes(charset));
                } else {
                    Cube cube = Cube.forName(cubeName);
                    // An inaccessible cube is answered exactly like a missing one.
                    if (cube == null || server != null && !server.getUsers().userCanAccessCube(cube.getKey(), he.getPrincipal().getUsername())) {
                        os.write(("Error:Cube " + cubeName + " not found").getBytes(charset));
                    } else if (queryMap.get("datedim") == null) {
                        String dimensionId = cube.filterDim(
                                requestId,
                                queryMap.get("user"),
                                queryMap.get("name"),    
                                queryMap.get("slice"),
                                Long.parseLong(queryMap.get("dim")),
                                filterParam,
                                queryMap.get("func"),
                                queryMap.get("cond"),
                                Double.parseDouble(queryMap.get("crit")),
                                queryMap.get("total")
                        );
                        os.write(dimensionId.getBytes(charset));
                    } else {
                        // Boolean.parseBoolean is true only for "true" in any letter case, so an
                        // absent store means false.
                        os.write(cube.filterByDate(
                                queryMap.get("user"),
                                queryMap.get("name"),
                                queryMap.get("descr"),    
                                Long.parseLong(queryMap.get("datedim")),
                                filterParam,
                                Boolean.parseBoolean(queryMap.get("store"))
                        ).getBytes(charset));
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.toString() + ", id:" + requestId);
                // The charset is scoped inside the try, so this text uses the platform default
                // encoding.
                os.write(("Error:" + ex).getBytes());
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
