package klaim.server.mainform;

import java.util.Map;

import klaim.cube.CubeEnvironment;
import klaim.cube.loaders.ConnectionConfig;
import klaim.server.ServerNode;

/**
 * Страница редактирования спецификации куба и её проверка перед сохранением
 */
public class MainFormHtml {

    /**
     * cubeName must not be null. An empty name gives the "new cube" heading, and a null spec shows
     * an empty text area.
     */
    public static String form(String cubeName, String spec) {
        StringBuilder html = new StringBuilder();
        html.append("<h3>" + (cubeName.isEmpty() ? "Новый куб" : "Спецификация куба " + escape(cubeName)) + "</h3>\r\n");
        html.append("<form action=\"/?savespec\" method=\"post\" accept-charset=\"UTF-8\">\r\n");
        html.append("<label for=\"cubename\">Имя куба</label> ");
        html.append("<input type=\"text\" id=\"cubename\" name=\"cubename\" value=\"" + escape(cubeName) + "\"><br>\r\n");
        html.append("<textarea id=\"cubespec\" name=\"cubespec\" rows=\"40\" cols=\"140\" spellcheck=\"false\">"
                + (spec == null ? "" : escape(spec)) + "</textarea><br>\r\n");
        html.append("<input type=\"submit\" value=\"Сохранить\">");
        html.append("<input type=\"button\" value=\"Отмена\" onclick=\"reload()\">");
        html.append("</form>");
        return html.toString();
    }

    /**
     * Компилирует спецификацию куба.
     *
     * @return скрипт с сообщением об ошибках и снова страница редактирования, или null, если ошибок нет
     */
    public static String check(ServerNode server, String cubeName, String spec, Map<String, String> params) {
        String message = error(cubeName, spec, server.getDataPath());
        // The message becomes a single-quoted JavaScript literal. Backslashes are doubled first so
        // the later escapes are not doubled again, and "</" is split so the text cannot close the
        // script element. For example, a'b becomes a\'b.
        return message == null ? null : "<script>alert('" + message.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r")
                .replace("\n", "\\n").replace("</", "<\\/") + "')</script>\r\n" + form(cubeName == null ? "" : cubeName, spec);
    }

    /** Ошибки спецификации куба (так же при сохранении из главной формы), или null, если ошибок нет */
    static String error(String cubeName, String spec, String folder) {
        try {
            if (cubeName == null || cubeName.isBlank()) throw new Exception("Не указано имя куба");
            // The connection section is parsed first, so its errors are reported before
            // compilation starts. The result is discarded.
            new ConnectionConfig(spec, null);
            CubeEnvironment.compile(cubeName, spec, folder);
            return null;
        } catch (Throwable e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** Текст для страницы: в тексте и в атрибутах в кавычках */
    public static String escape(String text) {
        // "&" is replaced first; otherwise the entities added by the later replaces would be
        // escaped again. Single quotes are left as they are, so this suits only double-quoted
        // attributes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
