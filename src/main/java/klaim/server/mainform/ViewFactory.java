package klaim.server.mainform;

import klaim.cube.Cube.CubeConfig;
import klaim.cube.loaders.ConnectionConfig.ConnectionInfo;
import klaim.cube.loaders.ConnectionConfig.Constant;

/**
 * Страница запроса пользователей и паролей подключений и значений констант куба перед его загрузкой
 */
public class ViewFactory {

    public static String describe(CubeConfig cube) {
        StringBuilder html = new StringBuilder();

        html.append("<h3>Загрузка куба " + MainFormHtml.escape(cube.name) + "</h3>\r\n");
        // The cube name goes into the query string so that the loadcube handler knows which cube
        // the posted fields belong to.
        html.append("<form action=\"/?loadcube=" + MainFormHtml.escape(cube.name) + "\" method=\"post\">\r\n");
        html.append("<table>\r\n");
        for (int i = 0; i < cube.connections.getConnectionCount(); i++) {
            ConnectionInfo connection = cube.connections.getConnectionAt(i);
            html.append("<tr><td colspan=\"2\"><b>Подключение " + MainFormHtml.escape(connection.name) + "</b> (" + MainFormHtml.escape(connection.server) + ")</td></tr>\r\n");
            // Field names are the connection name plus _user or _password. Two connections with
            // the same name would post the same field names.
            html.append("<tr><td><label for=\"" + MainFormHtml.escape(connection.name) + "_user\">Пользователь</label></td>");
            html.append("<td><input type=\"text\" id=\"" + MainFormHtml.escape(connection.name) + "_user\" name=\"" + MainFormHtml.escape(connection.name) + "_user\" value=\""
                    + (connection.user == null ? "" : MainFormHtml.escape(connection.user)) + "\"></td></tr>\r\n");
            html.append("<tr><td><label for=\"" + MainFormHtml.escape(connection.name) + "_password\">Пароль</label></td>");
            // The password field has no value, so a stored password never appears in the page.
            html.append("<td><input type=\"password\" id=\"" + MainFormHtml.escape(connection.name) + "_password\" name=\"" + MainFormHtml.escape(connection.name) + "_password\"></td></tr>\r\n");
        }
        for (int i = 0; i < cube.connections.getConstantCount(); i++) {
            Constant constant = cube.connections.getConstant(i);
            // The label shows constant.key, while id and name are built from constant.name.
            html.append("<tr><td><label for=\"" + MainFormHtml.escape(constant.name) + "_constant\">" + MainFormHtml.escape(constant.key) + "</label></td>");
            html.append("<td><input type=\"text\" id=\"" + MainFormHtml.escape(constant.name) + "_constant\" name=\"" + MainFormHtml.escape(constant.name) + "_constant\" value=\""
                    + (constant.value == null ? "" : MainFormHtml.escape(constant.value)) + "\"></td></tr>\r\n");
        }
        html.append("</table>\r\n");
        html.append("<input type=\"submit\" value=\"Загрузить\">");
        html.append("<input type=\"button\" value=\"Отмена\" onclick=\"reload()\">");
        html.append("</form>");
        return html.toString();
    }
}
