/*
 * Answers each HTTP request by passing its decoded query string to the server node's connectNode,
 * then replying "OK" or, if that call throws, the exception's text.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import klaim.server.ServerNode;

public class CommandHandler implements HttpHandler {
    ServerNode server;

    public CommandHandler(ServerNode server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Length 0 sends a chunked body of any length, and status 200 goes out before the work
        // runs, so failures show only in the body text.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream os = exchange.getResponseBody()) {
            try {
                String request = exchange.getRequestURI().getQuery();
                server.connectNode(request);
                os.write("OK".getBytes());
            } catch (Exception ex) {
                os.write(ex.toString().getBytes());
            }
            os.flush();
        }
        exchange.close();
    }
}
