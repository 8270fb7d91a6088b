/*
 * Serves one HTTP endpoint that reports cluster state and runs administration commands on the
 * server node, all selected by the query string. A query starting with "now" or "status" gets a
 * short text or XML answer. Any other non-empty query is a command: its arguments come from the
 * text after '=' and, for forms, from a URL-encoded request body. An empty query renders the node,
 * cube and status overview. Command results come back as an HTML page that shows a form or the
 * admin page, or runs a script that alerts an error and navigates to the overview; most commands
 * refuse to act while the server has a view attached.
 */
package klaim.server.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.cube.Cube;
import klaim.cube.Cube.CubeConfig;
import klaim.cube.CubeEnvironment;
import klaim.cube.loaders.ConnectionConfig.ConnectionInfo;
import klaim.cube.loaders.ConnectionConfig.Constant;
import klaim.server.ServerNode;
import klaim.server.mainform.LimitsPage;
import klaim.server.mainform.MainFormHtml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class StatusHandler implements HttpHandler {
    /**
     * Tags each request's start and finish lines with the request id so the two lines of one
     * request can be paired.
     */
    private final static Logger logger = LoggerFactory.getLogger("Status");
    /**
     * The node whose state is reported and whose operations every command calls; set once in the
     * constructor.
     */
    ServerNode server;

    public StatusHandler(ServerNode server) {
        this.server = server;
    }

    /**
     * Builds the whole response in memory before writing it, so nothing reaches the body until the
     * chosen branch has finished; the synchronized modifier makes requests to this instance run
     * one after another.
     */
    @Override
    public synchronized void handle(final HttpExchange t) {
        // The bit pattern of a random double, used only to tag this request's log lines.
        long requestId = Double.doubleToLongBits(Math.random());
        try {
            // Status 200 and length 0 are sent before any work; with HttpExchange a length of 0
            // means the body is streamed in chunks of any size. The status therefore stays 200
            // even when a command later reports an error through an alert script.
            t.sendResponseHeaders(200, 0);
            // getQuery returns the decoded query, or null when the URL has none; each branch below
            // checks for null before using it.
            String query = t.getRequestURI().getQuery();
            logger.info("get status " + query + ", id:" + requestId);

            StringBuilder resp = new StringBuilder();
            // Prefix tests on the lower-cased query are case-insensitive, so "NOW" also matches.
            // The answer is plain text: the completion flag and the status joined by the cube
            // separator.
            if (query != null && query.toLowerCase().startsWith("now")) {
                resp.append(server.isComplete() + Cube.SEPARATOR + ServerNode.status);
            } else if (query != null && query.toLowerCase().startsWith("status")) {
                // The same state in machine-readable form, as XML with three elements; the status
                // text is trimmed of surrounding whitespace.
                boolean clusterStarted = server.nodeList.started;
                boolean operationFinished = server.isComplete();
                resp.append("<status><cluster_started>" + clusterStarted + "</cluster_started>" +
                        "<operation_finished>" + operationFinished + "</operation_finished>" +
                        "<operation_description>" + ServerNode.status.trim() + "</operation_description>" +
                        "</status>");
            } else {
                // Every other query gets an HTML page. The reload helper replaces the current
                // location with the same host plus "?command", or with no query when called
                // without an argument. Because it uses replace, no history entry is added.
                resp.append("<html>\n" +
                        "    <head>\n" +
                        "        <title>KLAIM</title>\n" +
                        "        <meta charset=\"UTF-8\">\n" +
                        "    </head>\n" +
                        "    <body>" +
                        "        <script>\n" +
                        "            function reload(command){\n" +
                        "                if (command!==undefined) command = \"?\" + command; else command=\"\";\n" +
                        "                window.location.replace(window.location.protocol + \"//\" + window.location.host + command);\n" +
                        "            }\n" +
                        "        </script>");

                // A non-empty query is a command; an empty string falls through to the overview,
                // the same as a missing query.
                if (query != null && !query.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // The body is read byte by byte and each byte becomes one char, so
                    // percent-escaped sequences reach URLDecoder unchanged.
                    InputStream ins = t.getRequestBody();
                    int b;
                    while ((b = ins.read()) != -1) sb.append((char) b);
                    String requestBody = sb.toString();
                    Map<String, String> params = new HashMap<>();
                    if (requestBody.length() > 0) {
                        // Parses a form-encoded body. Pairs are split on '&', empty pieces are
                        // dropped, and each pair is split on its first '=' only; names and values
                        // are decoded as UTF-8. A name without '=' maps to "", and on a repeated
                        // name the first value wins, so "a=1&b&a=2" gives {a=1, b=}.
                        params = Stream.of(requestBody.split("&"))
                                .filter(s -> !s.isEmpty())
                                .map(s -> s.split("=", 2))
                                .collect(Collectors.toMap(s -> URLDecoder.decode(s[0], StandardCharsets.UTF_8), s -> s.length > 1 ? URLDecoder.decode(s[1], StandardCharsets.UTF_8) : "", (first, next) -> first));
                    }

                    // Commands are tested in this order by prefix, but the argument is taken from
                    // the original query, so its case is kept: "loadCube=Sales" matches here and
                    // passes "Sales". query.split("=")[1] is the text between the first '=' and a
                    // second one, if any.
                    if (query.toLowerCase().startsWith("loadcube=")) {
                        try {
                            // Loading is refused while another operation runs; the thrown message
                            // reaches the user through the alert in the catch.
                            if (server.isBusy()) throw new Exception("Процесс не закончен");
                            // When a view is attached, control belongs to it, so this and most
                            // commands below throw instead of acting.
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");

                            // With no form fields, loadCube returns either null, in which case the
                            // page just reloads the overview, or HTML such as a connection form,
                            // which is shown instead.
                            if (params.isEmpty()) {
                                String connectionForm = server.loadCube(query.split("=")[1], true);
                                if (connectionForm == null) resp.append("<script>reload()</script>");
                                else resp.append(connectionForm);
                            } else {
                                // With form fields present, the submitted values fill the
                                // registered cube's configuration before loading starts.
                                CubeConfig cubeConfig = server.cubeRegistry.getCube(query.split("=")[1]);
                                // Connections are walked by index; a cube with none goes straight
                                // to the constants.
                                for (int i = 0; i < cubeConfig.connections.getConnectionCount(); i++) {
                                    ConnectionInfo connectionInfo = cubeConfig.connections.getConnectionAt(i);
                                    // Field names are the connection name plus a suffix, so
                                    // connection "db" reads "db_user" and "db_password"; an absent
                                    // field sets null.
                                    connectionInfo.user = params.get(connectionInfo.name + "_user");
                                    connectionInfo.password = params.get(connectionInfo.name + "_password");
                                }
                                for (int i = 0; i < cubeConfig.connections.getConstantCount(); i++) {
                                    Constant constant = cubeConfig.connections.getConstant(i);
                                    // Constants follow the same scheme with the "_constant"
                                    // suffix.
                                    constant.value = params.get(constant.name + "_constant");
                                }
                                // update runs once after every field is assigned and before
                                // startLoading is given the configuration.
                                cubeConfig.update();
                                server.startLoading(cubeConfig, true);
                                resp.append("<script>reload()</script>");
                            }
                        } catch (Exception e) {
                            // alertText escapes the message for a single-quoted script string;
                            // after the alert the page reloads the overview.
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("stoploading")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // This command and the cluster and generation commands below share one
                            // pattern: check the view, call the server, then reload the overview
                            // or alert on failure.
                            server.stopLoading(true);
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("unloadcube=")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.unloadCube(query.split("=")[1], true);
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("startcluster")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.startCluster();
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("stopcluster")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.stopCluster();
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("startgeneration")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // The argument must be an integer, as in "startgeneration=3"; anything
                            // else throws NumberFormatException, which the catch shows as an
                            // alert.
                            server.startGeneration(Integer.valueOf(query.split("=")[1]), true);
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("stopgeneration")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.stopGeneration(true);
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("setnodeinuse")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // Arguments are comma-separated: "setnodeinuse=node1,true" gives name
                            // "node1" and true. Boolean.valueOf yields true only for "true" in any
                            // case and false for everything else.
                            String p[] = query.split("=")[1].split(",");
                            server.setNodeInUse(p[0], Boolean.valueOf(p[1]));
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("users")) {
                        // Renders the admin page with no view check, so it is shown even while a
                        // view is attached.
                        resp.append(server.getUsers().renderAdminPage());
                    } else if (query.toLowerCase().startsWith("setroletocube")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            String p[] = query.split("=")[1].split(",");
                            // Here the flag is true only for the exact lower-case "true", unlike
                            // Boolean.valueOf above, so "setroletocube=c,r,TRUE" passes false.
                            server.setCubeRole(p[0], p[1], p[2].equals("true"));
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("addrole")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // Role and user commands answer with the admin page or a form instead
                            // of reloading. On error they show the alert and then that page again,
                            // so the user stays on it.
                            server.addRole(query.split("=")[1], true);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(server.getUsers().renderAdminPage());
                        }
                    } else if (query.toLowerCase().startsWith("renamerole")) {
                        // The split runs before the try, so a query without '=' throws outside the
                        // local catch. The outer catch then logs the error and the page body stays
                        // empty.
                        String p[] = query.split("=")[1].split(",");
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.renameRole(p[0], p[1], true);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(server.getUsers().renderAdminPage());
                        }
                    } else if (query.toLowerCase().startsWith("limit")) {
                        // Refreshes the node list first, then renders the cube, user and node
                        // limits.
                        server.refreshNodes();
                        resp.append(LimitsPage.render(CubeEnvironment.getCubeLimit(), CubeEnvironment.getUserLimit(), CubeEnvironment.getNodeLimit()));
                    } else if (query.toLowerCase().startsWith("deleterole")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.removeRole(query.split("=")[1], true);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("deletecube")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.removeCube(query.split("=")[1]);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("shownewuserform")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            resp.append(server.getUsers().renderAddUserForm());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("showolduserform")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            resp.append(server.getUsers().renderChangeUserForm(query.split("=")[1]));
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("adduser")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // All three values come from the posted form; a missing field is
                            // passed as null.
                            server.addUser(
                                    params.get("username"),
                                    params.get("password"),
                                    params.get("password2"),
                                    true);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(server.getUsers().renderAddUserForm());
                        }
                    } else if (query.toLowerCase().startsWith("changeuser")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // The current user name comes from the query, while the old password,
                            // new name and new passwords come from the posted form.
                            server.changeUser(
                                    query.split("=")[1],
                                    params.get("password0"),
                                    params.get("username"),
                                    params.get("password"),
                                    params.get("password2"),
                                    true);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(server.getUsers().renderChangeUserForm(query.split("=")[1]));
                        }
                    } else if (query.toLowerCase().startsWith("setroletouser")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            String p[] = query.split("=")[1].split(",");
                            server.setUserRole(p[0], p[1], p[2].equals("true"));
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            // On failure the change form is shown for the user named first in the
                            // arguments, for example "u1" from "setroletouser=u1,admin,true".
                            resp.append(server.getUsers().renderChangeUserForm(query.split("=")[1].split(",")[0]));
                        }
                    } else if (query.toLowerCase().startsWith("deleteuser")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.removeUser(query.split("=")[1]);
                            resp.append(server.getUsers().renderAdminPage());
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(server.getUsers().renderChangeUserForm(query.split("=")[1]));
                        }
                    } else if (query.toLowerCase().startsWith("newcube")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // An empty name and a null spec render a blank cube form.
                            resp.append(MainFormHtml.form("", null));
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("edit")) {
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            String cubename = query.split("=")[1];
                            // The form is filled with the stored specification of the named cube.
                            resp.append(MainFormHtml.form(cubename, server.readCubeSpec(cubename, true)));
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "');" + "reload()</script>\r\n");
                        }
                    } else if (query.toLowerCase().startsWith("savespec")) {
                        // Name and spec are read before the try so the catch can show the form
                        // again with what was submitted.
                        String cubename = params.get("cubename");
                        String cubespec = params.get("cubespec");
                        System.out.println(cubespec);
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            // check returns a script describing validation errors, or null when
                            // the spec may be saved; only then is it saved and the form rendered
                            // again with the saved text.
                            String errorscript = MainFormHtml.check(server, cubename, cubespec, params);
                            if (errorscript != null) {
                                resp.append(errorscript);
                            } else {
                                server.saveCubeSpec(cubename, cubespec, true);
                                resp.append(MainFormHtml.form(cubename, cubespec));
                            }
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append(MainFormHtml.form(cubename, cubespec));
                        }
                    } else if (query.toLowerCase().startsWith("deletespec")) {
                        // Whether deletion succeeds or fails, the overview is reloaded; a failure
                        // adds an alert first.
                        String cubename = query.split("=")[1];
                        try {
                            if (server.view != null) throw new Exception("Управление кластером осуществляется в главной форме!");
                            server.deleteCubeSpec(cubename, true);
                            resp.append("<script>reload()</script>");
                        } catch (Exception e) {
                            resp.append("<script>alert('" + alertText(e) + "')</script>\r\n");
                            resp.append("<script>reload()</script>");
                        }
                    }

                } else {
                    // While an operation is running, the overview reloads itself every 5000 ms so
                    // progress shows without user action.
                    if (server.isBusy()) {
                        resp.append("<script>setInterval('window.location.reload()',5000)</script>\r\n");
                    }
                    resp.append(server.nodeList.renderNodesHtml());
                    resp.append(server.cubeRegistry.toHtml());
                    // The status is HTML-escaped here because it is free text placed inside the
                    // page.
                    resp.append("<h4>")
                            .append(MainFormHtml.escape(ServerNode.status)).append("</h4>");
                }
                // Closes the page for every HTML answer, including a command that matched no
                // prefix, which yields a page holding only the script.
                resp.append("    </body>\n" +
                        "</html>");
            }
            OutputStream outputStream = t.getResponseBody();
            // Encoded as UTF-8 to match the meta charset in the page head.
            outputStream.write(resp.toString().getBytes("UTF-8"));
            outputStream.flush();
            // Closing the body stream ends the chunked response; the finish line is logged only
            // when everything above has succeeded.
            outputStream.close();
            logger.info("finished, id:" + requestId);
        } catch (final Throwable e) {
            // Any failure, including an Error, is only logged with the request id; no error page
            // is produced because the headers are already out.
            logger.error(e.toString() + ", id:" + requestId);
        } finally {
            // Runs in every case, so the exchange is closed even after a failure.
            t.close();
        }
    }

    /** Текст ошибки для alert во встроенном скрипте */
    private static String alertText(Exception e) {
        // Backslashes are doubled first so that backslashes added by the later replacements are
        // not doubled again. Single quotes become double quotes, CR and LF become \r and \n, and
        // '<' becomes \x3c, so a message containing "</script>" cannot end the script block; a
        // message with it's shows as it"s.
        return e.toString().replace("\\", "\\\\").replace("'", "\"").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
    }
}
