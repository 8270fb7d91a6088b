/*
 * Runs a cube query for a user's session and streams the result straight into the HTTP response.
 * It parses the query string and decodes the body as filter parameters. It checks the session
 * ticket, the cube's existence and user access, and the registry's ready flag. It then waits for a
 * free slot in the active-query counter before calling the cube's query with a writer over the
 * response body. The counter is shared by every request this handler instance serves and is
 * decremented in a finally block.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.server.ServerNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHandler implements HttpHandler  {

    private static final Logger logger = LoggerFactory.getLogger("Query");
    /**
     * Number of queries currently running through this handler instance, compared with the
     * server's wait threshold.
     */
    private final AtomicInteger activeQueries = new AtomicInteger(0);
    ServerNode server;

    public QueryHandler(ServerNode server) {
        this.server = server;
    }    
    
    @Override
    public void handle(HttpExchange he) {
        
        long requestId = Double.doubleToLongBits(Math.random());

        try {
            
            // Length 0 gives a chunked body, needed because the result is streamed with no known
            // size.
            he.sendResponseHeaders(200, 0);

            long startTime = System.currentTimeMillis();

            OutputStream os = he.getResponseBody();

            String queryString = he.getRequestURI().getQuery();

            // Outside the inner try so the catch can still encode its message.
            Charset charset = Charset.forName("windows-1251");
            
            try {

                // Splits on the first = only; a key without = maps to empty and a repeated key
                // keeps its first value.
                Map<String, String> queryMap = queryString == null || queryString.isEmpty()
                        ? Collections.emptyMap()
                        : Stream.of(queryString.split("&"))
                                .filter(pair -> !pair.isEmpty())
                                .map(pair -> pair.split("=", 2))
                                .collect(Collectors.toMap(e -> e[0], e -> e.length > 1 ? e[1] : "", (a, b) -> a));

                charset = Charset.forName(queryMap.getOrDefault("en", "windows-1251"));

                String filterParams = new String(he.getRequestBody().readAllBytes(), charset);

                logger.info("received queryString:|" + queryString + "|, bodyString:|" + filterParams + "|, id:" + requestId);
 
                String username = he.getPrincipal().getUsername();
                
                // A missing or non-numeric session fails here and is reported as an Error: body.
                long sessionId = Long.parseLong(queryMap.get("session"));
                
                if(!server.tickets.checkTicket(username,sessionId)){
                      throw new Exception("Неверная сессия, переподключитесь!");
                }  
                     
                String cubeName = queryMap.get("cube");
                if(cubeName == null || cubeName.isEmpty()){
                    os.write("Error:No cube name".getBytes(charset));
                } else {
                   
                    Cube cube = Cube.forName(cubeName);
                    if(cube == null || server != null && !server.getUsers().userCanAccessCube(cube.getKey(),username)){
                        os.write(("Error:Куб " + cubeName + " не найден").getBytes(charset));
                    } else if (server.cubeRegistry.getCube(cubeName).ready){
                        
                         // wait for a free query slot
                         synchronized(this){
                               logger.info("queries count:" + activeQueries.get());
                               while(activeQueries.get() > server.queryWaitThreshold){
                                  Thread.sleep(100);
                               }
                               
                               activeQueries.incrementAndGet();
                        }
                            
                        // Closing this writer at the end of the block also closes the response
                        // stream.
                        try (OutputStreamWriter osw = new OutputStreamWriter(os,charset)){
                            try {
                                // Reset before the query so the log line after it shows whether a
                                // disk read was flagged since this point.
                                cube.readFromDisk = false;
                                cube.query(
                                    requestId,
                                    username,
                                    sessionId,
                                    osw, 
                                    queryMap.get("slice"),
                                    queryMap.get("params"),
                                    queryMap.get("totals"),
                                    queryMap.get("filtercriterias"),
                                    queryMap.get("cross"),
                                    queryMap.get("order"),
                                    queryMap.get("uniqdims"),
                                    queryMap.get("page"),
                                    queryMap.get("dyndims"),
                                    filterParams
                                );

                                logger.info("был запрос с диска " + cube.readFromDisk); 
                            } catch (Exception | Error ex){
                                logger.error(ex.toString() + ", id:" + requestId);
                                ex.printStackTrace(System.out);
                                os.write(("Error:" + ex).getBytes());
                             }
                            
                       } finally {
                            // Runs whatever the query did, so a slot taken above is always given
                            // back.
                            activeQueries.decrementAndGet();
                       }
                                                   
                    }else {
                          os.write(("Error:Куб " + cubeName + " не готов").getBytes(charset));
                    }
                }
                

                   
                
            } catch (Exception ex) {
                logger.error(ex.getMessage() + ", id:" + requestId);
                ex.printStackTrace(System.out);
                os.write(("Error:" + ex).getBytes(charset));
            }
     
            // The response stream may already be closed by the writer above.
            os.close();

            he.close();

            logger.info("finished, id:" + requestId + ", time(sec):" + (System.currentTimeMillis() - startTime) / 1000.0);
            
        } catch (Throwable t){
              logger.error(t.toString() + ", id:" + requestId);
              he.close();
        }
    }

    
}
