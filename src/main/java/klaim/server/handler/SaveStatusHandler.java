/*
 * Saves or loads a named status text for a cube as a file on disk. After the usual query parsing,
 * body decoding and cube access check, it builds a path under the cube's base path, model name and
 * a statuses folder, creating the folder if needed. It then acts on the action key. Save replaces
 * the file with the request body. Load returns the file's text and writes the same text back. Both
 * file steps hold this handler's monitor so they never overlap across requests.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.server.ServerNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveStatusHandler implements HttpHandler {
     private static final Logger logger = LoggerFactory.getLogger("SaveStatus");
     ServerNode server;

    public SaveStatusHandler(ServerNode server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange he) {
        
         // Random bits used only to label the log lines of this request.
         long requestId = Double.doubleToLongBits(Math.random());

        try {

            // Length 0 makes the body chunked; the 200 status stands even when an error follows.
            he.sendResponseHeaders(200, 0);

            long startTime = System.currentTimeMillis();

            OutputStream os = he.getResponseBody();
            String queryString = he.getRequestURI().getQuery();

            logger.info("received " + queryString + ", id:" + requestId);

            try {

                // First = splits key from value, a bare key maps to empty, and the first of
                // repeated keys wins.
                Map<String, String> queryMap = queryString == null || queryString.isEmpty()
                        ? Collections.emptyMap()
                        : Stream.of(queryString.split("&"))
                                .filter(pair -> !pair.isEmpty())
                                .map(pair -> pair.split("=", 2))
                                .collect(Collectors.toMap(e -> e[0], e -> e.length > 1 ? e[1] : "", (a, b) -> a));

                 // An unknown charset name throws and is answered by the outer catch.
                 Charset charset = Charset.forName(queryMap.getOrDefault("en", "windows-1251"));

                String statusParam = new String(he.getRequestBody().readAllBytes(), charset);
                 
                String cubeName = queryMap.get("cube");
                if (cubeName == null || cubeName.isEmpty()) {
                    os.write("Error:No cube name".getBytes(charset));
                } else {
                    Cube cube = Cube.forName(cubeName);
                    // When server is null the access check is skipped; a denied cube gets the
                    // not-found text.
                    if(cube == null || server != null && !server.getUsers().userCanAccessCube(cube.getKey(),he.getPrincipal().getUsername())){
                      os.write(("Error:Cube " + cubeName + " not found").getBytes(charset));
                    } else {
                        try (OutputStreamWriter osw = new OutputStreamWriter(os,charset)){
                            try {
                                // Folder layout is basePath/modelName/statuses; the status files
                                // for every id of the cube live here.
                                File statusesDir = Paths.get(cube.basePath + File.separator + cube.model.getName() + File.separator + "statuses").toFile();
                                if(!statusesDir.exists()){
                                    statusesDir.mkdirs();
                                }

                                String id = queryMap.get("id");

                                // keep the status file inside the statuses folder
                                if (id != null && (id.contains("/") || id.contains("\\") || id.contains(".."))) {
                                    throw new Exception("Invalid id");
                                }
                            
                                // Status file name is the id with .kts appended; id "q1" gives
                                // statuses/q1.kts.
                                File statusFile = Paths.get(cube.basePath + File.separator + cube.model.getName() + File.separator + "statuses" + File.separator + id + ".kts").toFile();
                            
                                // A missing action key throws a NullPointerException here, which
                                // the inner catch reports.
                                if(queryMap.get("action").equals("save")) {
                                   // Shares the monitor with the load branch, so a save and a load
                                   // of files never interleave.
                                   synchronized(this){
                                       if(statusFile.exists()){
                                          // The old file is removed first, so the new text
                                          // replaces it rather than being appended.
                                          statusFile.delete();
                                       }
                                       // Written in the requested charset, and the load branch
                                       // reads it back in the charset of its own request.
                                       try (FileWriter fw = new FileWriter(statusFile, charset)){
                                           fw.append(statusParam);    
                                       }
                                   }
                                   logger.info("status saved, file:" + statusFile +", id:" + requestId);
                                   os.write("Успешно сохранено".getBytes(charset));
                                } else if(queryMap.get("action").equals("load")) {
                                    // Checked outside the monitor, so the message only covers a
                                    // file absent at this moment.
                                    if(!statusFile.exists()){
                                       logger.info("status not found, file:" + statusFile +", id:" + requestId);
                                       throw new Exception("Нет сохранённого статуса");
                                   }
                                    String statusText;
                                    // rewrite the status file with the text just read
                                    synchronized(this){
                                             statusText = Files.readString(statusFile.toPath(), charset);
                                             statusFile.delete();
                                             try (FileWriter fw = new FileWriter(statusFile, charset)){
                                                 fw.append(statusText);  
                                             }    
                                    }
                                    
                                    logger.info("status loaded, file:" + statusFile +", id:" + requestId );
                                    // The text read from the file is returned as the whole
                                    // response body.
                                    os.write(statusText.getBytes(charset));
                                } else {
                                    throw new Exception("Unknown command");
                                }
                            } catch (Exception | Error ex){
                                logger.error(ex.toString() + ", id:" + requestId);
                                // This inner catch can use the requested charset, since it sits
                                // within its scope.
                                os.write(("Error:" + ex).getBytes(charset));
                            }
                        }
                     } 
                }
            } catch (Exception ex){
                logger.error(ex.toString() + ", id:" + requestId);
                // Here the requested charset is out of scope, so the platform default encoding is
                // used.
                os.write(("Error:" + ex).getBytes());
            }

            // The response stream may already be closed by the writer above.
            os.close();

            he.close();

            logger.info("finished, id:" + requestId + ", time(sec):" + (System.currentTimeMillis() - startTime) / 1000.0);

        } catch (Throwable t) {
              logger.error(t.toString() + ", id:" + requestId);
              he.close();
        }
    }
}
