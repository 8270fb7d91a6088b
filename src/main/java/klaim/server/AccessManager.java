/*
 * Keeps an in-memory, serializable access model in which roles connect users to cubes through
 * two-way object sets. The constructor creates the АДМИН role. Each map is keyed by the lowercased
 * name, so lookups ignore case while each object keeps its name as typed. Administrative commands
 * either throw an Exception with a Russian message or silently ignore unknown names, and the link,
 * unlink and remove methods update both sides of every relation. The login and access checks
 * combine the stored password hash, the admin flag and shared roles, and they open everything
 * while no users exist. The render methods build HTML fragments whose inline script calls reload
 * with command strings, escaping names through the two helpers at the end.
 */
package klaim.server;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import klaim.server.mainform.MainFormHtml;

public final class AccessManager implements Serializable {

    /**
     * A role is the hub of the model: its users and cubes sets mirror User.roles and Cube.roles,
     * and access to a cube exists exactly when a user and a cube share a role object.
     */
    public static class Role implements Serializable {

        public String name;

        /**
         * Role, User and Cube do not override equals or hashCode, so these HashSets compare by
         * object identity, and links survive renaming.
         */
        Set<User> users = new HashSet<>();

        Set<Cube> cubes = new HashSet<>();

        Role(String name) {
            this.name = name;
        }

    }

    public static class Cube implements Serializable {

        public String name;

        /**
         * Roles granted to this cube; each entry also holds this cube in its own cubes set.
         */
        Set<Role> roles = new HashSet<>();

        Cube(String name) {
            this.name = name;
        }

    }

    public static class User implements Serializable {

        public String login;

        /**
         * Holds String.hashCode of "user:" + login + password widened to long, or 0 for a null or
         * empty password, so the value changes whenever the login changes.
         */
        long passwordHash;

        Set<Role> roles = new HashSet<>();

        /**
         * Set and cleared only by setUserRole for the админ role; isAdminLogin reads this flag
         * rather than the role set.
         */
        boolean admin = false;

        User(String login, String password) {
            this.login = login;
            passwordHash = hashPassword(password);
        }

        /**
         * The login is part of the hashed text, so any caller that changes login must recompute
         * the hash, as changeUser2 does.
         */
        private long hashPassword(String password) {
            if (password == null || password.isEmpty()) {
                return 0;
            } else {
                String s = "user:" + login + password;
                return s.hashCode();
            }
        }

        /**
         * The old password is verified against the current hash first; on mismatch the exception
         * leaves passwordHash untouched.
         */
        void changePassword(String password, String newPassword) throws Exception {
            if (!checkPassword(password)) {
                throw new Exception("Неверный пароль");
            }
            passwordHash = hashPassword(newPassword);
        }

        boolean checkPassword(String password) {
            return hashPassword(password) == passwordHash;
        }

    }

    /**
     * TreeMap keeps keys sorted, so getRoles and the admin table list roles in lowercased-name
     * order, and "Sales" and "sales" share one key.
     */
    Map<String, Role> roles = new TreeMap<>();

    /**
     * Reused by getRoles while its length still equals the map size; usersCache and cubesCache
     * follow the same rule.
     */
    Role[] rolesCache;

    Map<String, User> users = new TreeMap<>();

    User[] usersCache;

    Map<String, Cube> cubes = new TreeMap<>();

    Cube[] cubesCache;

    /**
     * Without the АДМИН role the admin checks cannot work, so a failure here ends the process with
     * exit code 1.
     */
    public AccessManager() {
        try {
            addRole("АДМИН");
        } catch (Exception ex) {
            //Ошибка инициализации системы доступа, дальнейшая работа невозможна
            System.exit(1);
        }
    }

    /*
    КОМАНДЫ АДМИНИСТРИРОВАНИЯ
     */
    //#########РОЛИ##########
    void addRole(String name) throws Exception {
        // The check is case-insensitive, so adding "Админ" after "АДМИН" throws.
        if (roles.containsKey(name.toLowerCase())) {
            throw new Exception("Роль " + name + " уже создана");
        }
        roles.put(name.toLowerCase(), new Role(name));
    }

    /**
     * Checks run before any change: the old name must exist, the new one must be free and the
     * admin role is refused. Renaming "Sales" to "SALES" throws, because the new key "sales" is
     * already taken.
     */
    void renameRole2(String name, String newName) throws Exception {
        if (!roles.containsKey(name.toLowerCase())) {
            throw new Exception("Роль " + name + " не существует");
        }
        if (roles.containsKey(newName.toLowerCase())) {
            throw new Exception("Роль " + newName + " уже существует");
        }
        if (name.toLowerCase().equals("админ")) {
            throw new Exception("Роль " + name + " нельзя переименовать");
        }
        // The same Role object is moved to the new key, so its user and cube links carry over
        // without being rebuilt.
        Role role = roles.remove(name.toLowerCase());
        role.name = newName;
        roles.put(newName.toLowerCase(), role);
    }

    void removeRole(String name) throws Exception {
        if (!roles.containsKey(name.toLowerCase())) {
            throw new Exception("Роль " + name + " не существует");
        }
        if (name.toLowerCase().equals("админ")) {
            throw new Exception("Роль " + name + " нельзя удалить");
        }
        // The role is dropped from the map first and then unlinked from each user and cube that
        // referenced it, so no dangling references remain.
        Role role = roles.remove(name.toLowerCase());
        //каскадно удаляем роль у пользователей и кубов
        for (User user : role.users) {
            user.roles.remove(role);
        }
        for (Cube cube : role.cubes) {
            cube.roles.remove(role);
        }

    }
    //##########ПОЛЬЗОВАТЕЛИ##########

    void addUser(String login, String password, String password2) throws Exception {
        // Java's \w matches only ASCII letters, digits and underscore, so Cyrillic or empty logins
        // are rejected.
        if (!login.matches("\\w+")) {
            throw new Exception("В логине должны быть только латинские символы");
        }
        if (!password.equals(password2)) {
            throw new Exception("Пароли не совпадают");
        }
        if (users.containsKey(login.toLowerCase())) {
            throw new Exception("Пользователь " + login + " уже создан");
        }
        users.put(login.toLowerCase(), new User(login, password));
    }

    /**
     * Every check comes before any mutation. The old password is checked inside changePassword, so
     * a wrong one throws before the login changes. A new login that differs only in case, such as
     * "bob" to "Bob", passes the duplicate check.
     */
    void changeUser2(String oldLogin, String oldPassword, String newLogin, String newPassword, String newPassword2) throws Exception {
        if (!newLogin.matches("\\w+")) {
            throw new Exception("В логине должны быть только латинские символы");
        }
        if (!newPassword.equals(newPassword2)) {
            throw new Exception("Пароли не совпадают");
        }
        if (!users.containsKey(oldLogin.toLowerCase())) {
            throw new Exception("Пользователь с имененм " + oldLogin + " отсутствует");
        }
        if (!newLogin.equalsIgnoreCase(oldLogin) && users.containsKey(newLogin.toLowerCase())) {
            throw new Exception("Пользователь " + newLogin + " уже создан");
        }
        User user = users.get(oldLogin.toLowerCase());
        // changePassword hashes the new password with the old login; the hash is then computed
        // again below once the login has been replaced.
        user.changePassword(oldPassword, newPassword);
        user.login = newLogin;
        //хэш пароля зависит от логина
        user.passwordHash = user.hashPassword(newPassword);
        // Remove must come before put: for a case-only change both keys are equal, and the reverse
        // order would delete the user just stored.
        users.remove(oldLogin.toLowerCase());
        users.put(newLogin.toLowerCase(), user);
    }

    /**
     * Unknown logins are ignored; otherwise the user is unlinked from every role before leaving
     * the map.
     */
    void removeUser(String login) {
        User user = users.get(login.toLowerCase());
        if (user == null) {
            return;
        }

        for (Role role : user.roles) {
            role.users.remove(user);
        }

        users.remove(login.toLowerCase());
    }

    //######КУБЫ#######
    void addCube(String name) {
        // Idempotent: an existing cube keeps its original name and roles.
        if (!cubes.containsKey(name.toLowerCase())) {
            cubes.put(name.toLowerCase(), new Cube(name));
        }
    }

    void removeCube(String name) {
        // Unknown names return quietly; a removed cube is unlinked from each role that referenced
        // it.
        Cube cube = cubes.remove(name.toLowerCase());
        if (cube == null) {
            return;
        }
        //каскадно убираем роли
        for (Role role : cube.roles) {
            role.cubes.remove(cube);
        }

    }

    /**
     *
     * @param login логин пользователя
     * @param roleName если будет "админ", то будут даны права админа
     */
    void setUserRole(String login, String roleName, boolean set) {
        // Unknown users or roles are ignored. Otherwise both sets are updated together, and the
        // role name compared in lowercase keeps the admin flag in step with membership in the
        // admin role.
        if (!users.containsKey(login.toLowerCase())) {
            return;
        }
        if (!roles.containsKey(roleName.toLowerCase())) {
            return;
        }
        User user = users.get(login.toLowerCase());
        Role role = roles.get(roleName.toLowerCase());

        if (set) {
            user.roles.add(role);
            role.users.add(user);

            if (roleName.toLowerCase().equals("админ")) {
                user.admin = true;
            }

        } else {
            user.roles.remove(role);
            role.users.remove(user);
            if (roleName.toLowerCase().equals("админ")) {
                user.admin = false;
            }
        }
    }

    /**
     *
     * @return true если у пользователя есть такая роль
     */
    public boolean userHasRole(String login, String roleName) {

        // Returns false for an unknown login or role instead of throwing.
        if (!users.containsKey(login.toLowerCase())) {
            return false;
        }
        if (!roles.containsKey(roleName.toLowerCase())) {
            return false;
        }

        User user = users.get(login.toLowerCase());
        Role role = roles.get(roleName.toLowerCase());

        return user.roles.contains(role);

    }

    /**
     * Works like setUserRole for cubes, but no flag depends on the role name.
     */
    void setCubeRole(String cubeName, String roleName, boolean set) {
        if (!cubes.containsKey(cubeName.toLowerCase())) {
            return;
        }
        if (!roles.containsKey(roleName.toLowerCase())) {
            return;
        }
        Cube cube = cubes.get(cubeName.toLowerCase());
        Role role = roles.get(roleName.toLowerCase());

        if (set) {
            cube.roles.add(role);
            role.cubes.add(cube);
        } else {
            cube.roles.remove(role);
            role.cubes.remove(cube);
        }
    }

    /**
     *
     * @return true если роль назначена кубу
     */
    public boolean cubeHasRole(String cubeName, String roleName) {

        // Returns false for an unknown cube or role.
        if (!cubes.containsKey(cubeName.toLowerCase())) {
            return false;
        }
        if (!roles.containsKey(roleName.toLowerCase())) {
            return false;
        }

        Cube cube = cubes.get(cubeName.toLowerCase());
        Role role = roles.get(roleName.toLowerCase());

        return cube.roles.contains(role);

    }

    /*
    Доступ
     */
    /**
     * Проверка логина
     */
    public boolean checkLogin(String login, String password) {
        // While no users exist, any credentials pass, null included; only after that are null
        // arguments refused.
        if (users.isEmpty()) {
            return true;
        }
        if (login == null || password == null) {
            return false;
        }
        if (!users.containsKey(login.toLowerCase())) {
            return false;
        }

        return users.get(login.toLowerCase()).checkPassword(password);
    }

    /**
     * Вход под админом подтверждается верным паролем и наличием у
     * пользователя роли админа. Если ни у одного пользователя нет роли
     * админа, вход разрешён
     */
    public boolean isAdminLogin(String login, String password) {
        // Admin entry is open in two cases: no users at all, or no user carrying the admin flag.
        if (users.isEmpty()) {
            return true;
        }

        //проверяем на наличие админа
        boolean hasAdmin = false;
        // Scans every user on each call, so the cost grows with the number of users.
        for (User user : users.values()) {
            if (user.admin) {
                hasAdmin = true;
                break;
            }
        }
        if (!hasAdmin) {
            return true;
        }

        if (login == null || password == null) {
            return false;
        }
        if (!users.containsKey(login.toLowerCase())) {
            return false;
        }
        User user = users.get(login.toLowerCase());
        // Both a correct password and the admin flag are required.
        return user.checkPassword(password) && user.admin;
    }

    /**
     * Пользователь login имеет доступ к кубу cubeName, если хотя бы одна его
     * роль назначена кубу
     */
    public boolean userCanAccessCube(String cubeName, String login) {
        // Access needs any shared role. With user roles {A, B} and cube roles {B}, the loop
        // returns true at B; with cube roles {C} it returns false.
        if (users.isEmpty()) {
            return true;
        }
        if (!cubes.containsKey(cubeName.toLowerCase())) {
            return false;
        }
        if (!users.containsKey(login.toLowerCase())) {
            return false;
        }

        User user = users.get(login.toLowerCase());
        Cube cube = cubes.get(cubeName.toLowerCase());
        for (Role role : user.roles) {
            if (cube.roles.contains(role)) {
                return true;
            }
        }

        return false;
    }

    /*
    ВВОД-ВЫВОД
     */
    public Role[] getRoles() {
        // The same array is returned while the count is unchanged, so a later call overwrites the
        // contents a caller still holds.
        if (rolesCache == null || rolesCache.length != roles.size()) {
            rolesCache = new Role[roles.size()];
        }
        return roles.values().toArray(rolesCache);
    }

    public Cube[] getCubes() {
        // Same reuse rule as getRoles, applied to cubes.
        if (cubesCache == null || cubesCache.length != cubes.size()) {
            cubesCache = new Cube[cubes.size()];
        }
        return cubes.values().toArray(cubesCache);
    }

    public User[] getUsers() {
        // Same reuse rule as getRoles, applied to users.
        if (usersCache == null || usersCache.length != users.size()) {
            usersCache = new User[users.size()];
        }
        return users.values().toArray(usersCache);
    }

    /**
     * Таблица кубов/ролей/пользователей
     */
    public String renderAdminPage() throws UnsupportedEncodingException {
        // Builds the script helpers, then one column per role and one row per cube followed by one
        // row per user. Each checkbox cell sends a command to grant or revoke that role.
        StringBuilder html = new StringBuilder();

        html.append("<script>\r\n");

        // Each helper passes reload a command string such as "setroletocube=cube,role,true"; names
        // and the flag are joined by commas.
        html.append("function setRoleToCube(cube, role, set){reload('setroletocube=' + cube + ',' + role + ',' + set)}\r\n");

        html.append("function renameRole(oldName){newName=prompt('Введите новое название роли ' + oldName,oldName);if(newName!=null)reload('renamerole=' + encodeURI(oldName) + ',' + encodeURI(newName))}\r\n");

        html.append("function deleteRole(role){if(confirm('Удалить роль ' + role + '?'))reload('deleterole=' + encodeURI(role))}\r\n");

        html.append("function deleteCube(cube){if(confirm('Удалить куб ' + cube + '?'))reload('deletecube=' + encodeURI(cube))}\r\n");

        html.append("function setRoleToUser(user, role, set){reload('setroletouser=' + user + ',' + role + ',' + set)}\r\n");

        html.append("function changeUser(user){reload('showolduserform=' + encodeURI(user))}\r\n");

        html.append("function deleteUser(user){if(confirm('Удалить пользователя ' + user + '?'))reload('deleteuser=' + encodeURI(user))}\r\n");

        html.append("</script>\r\n");

        html.append("<button onclick=\"role=prompt('Введите название роли');if (role!=null)reload('addrole=' + encodeURI(role))\">Добавить роль</button>\r\n");
        html.append("<button onclick=\"reload('shownewuserform')\">Добавить пользователя</button>\r\n");
        html.append("<button  onclick=\"reload()\">На главную</button>\r\n");

        //общая таблица
        html.append("<table border=1>\r\n");
        html.append("<tr><td>Куб/пользователь</td>");
        for (Role role : getRoles()) {
            html.append("<td>" + escape(role.name));
            // The АДМИН column gets no rename or delete links, matching renameRole2 and
            // removeRole, which refuse that role.
            if (!role.name.equals("АДМИН")) {
                html.append("<br><a href='#' onclick=\"renameRole('" + escapeJs(role.name) + "');\">(изменить)</a><br><a href='#' onclick=\"deleteRole('" + escapeJs(role.name) + "');\">(удалить)</a>");
            }
            html.append("</td>");
        }
        html.append("</tr>\r\n");

        //таблица кубов
        for (Cube cube : getCubes()) {
            html.append("<tr><td>" + escape(cube.name) + "<br><a href='#' onclick=\"deleteCube('" + escapeJs(cube.name) + "');\">(удалить)</a></td>");
            // getRoles is called again per row; the TreeMap order matches the header, so cells
            // line up with their columns.
            for (Role role : getRoles()) {
                boolean hasRole = cubeHasRole(cube.name, role.name);
                // The flag sent is the opposite of the current state, so a checked box sends false
                // and unchecking revokes the role.
                html.append("<td><input type='checkbox' onchange=\"setRoleToCube('" + escapeJs(cube.name) + "','" + URLEncoder.encode(role.name, "UTF-8") + "','" + (hasRole ? "false" : "true") + "')\" " + (hasRole ? "checked" : "") + " /></td>");
            }
            html.append("</tr>\r\n");
        }

        //таблица пользователей
        for (User user : getUsers()) {
            html.append("<tr><td>" + user.login + "<a href='#' onclick=\"changeUser('" + user.login + "');\">(изм.)</a><a href='#' onclick=\"deleteUser('" + user.login + "');\">(удал.)</a></td>");
            for (Role role : getRoles()) {
                // User rows use the same toggle rule as cube rows, calling setRoleToUser instead.
                boolean hasRole = userHasRole(user.login, role.name);
                html.append("<td><input type='checkbox' onchange=\"setRoleToUser('" + user.login + "','" + URLEncoder.encode(role.name, "UTF-8") + "','" + (hasRole ? "false" : "true") + "')\" " + (hasRole ? "checked" : "") + " /></td>");
            }
            html.append("</tr>\r\n");
        }

        html.append("</table>\r\n");
        return html.toString();
    }

    /**
     * The form posts username, password and password2 to /?adduser, matching addUser's parameters;
     * Cancel reloads 'users'.
     */
    public String renderAddUserForm() {
        StringBuilder html = new StringBuilder();

        html.append("<form action=\"/?adduser\" method=\"post\">\r\n");
        html.append("<table>\r\n");
        html.append("<tr><td><label for=\"username\">Логин</label></td>");
        html.append("<td><input type=\"text\" id=\"username\" name=\"username\" required></td></tr>\r\n");
        html.append("<tr><td><label for=\"password\">Пароль</label></td>");
        html.append("<td><input type=\"password\" id=\"password\" name=\"password\" required></td></tr>\r\n");
        html.append("<tr><td><label for=\"password2\">Пароль повторно</label></td>");
        html.append("<td><input type=\"password\" id=\"password2\" name=\"password2\" required></td></tr>\r\n");
        html.append("</table>\r\n");
        html.append("<input type=\"submit\" value=\"ОК\">");
        html.append("<input type=\"button\" value=\"Отмена\" onclick=\"reload('users')\">");
        html.append("</form>");
        return html.toString();
    }

    /**
     * The current login travels in the action URL and pre-fills the username field; password0
     * carries the old password that changeUser2 checks.
     */
    public String renderChangeUserForm(String login) {
        StringBuilder html = new StringBuilder();

        html.append("<form action=\"/?changeuser=" + escape(login) + "\" method=\"post\">\r\n");
        html.append("<table>\r\n");
        html.append("<tr><td><label for=\"username\">Логин</label></td>");
        html.append("<td><input type=\"text\" id=\"username\" name=\"username\" required value=\"" + escape(login) + "\"></td></tr>\r\n");
        html.append("<tr><td><label for=\"password0\">Старый пароль</label></td>");
        html.append("<td><input type=\"password\" id=\"password0\" name=\"password0\" required></td></tr>\r\n");
        html.append("<tr><td><label for=\"password\">Новый пароль</label></td>");
        html.append("<td><input type=\"password\" id=\"password\" name=\"password\" required></td></tr>\r\n");
        html.append("<tr><td><label for=\"password2\">Новый пароль повторно</label></td>");
        html.append("<td><input type=\"password\" id=\"password2\" name=\"password2\" required></td></tr>\r\n");
        html.append("</table>\r\n");
        html.append("<input type=\"submit\" value=\"ОК\">");
        html.append("<input type=\"button\" value=\"Отмена\" onclick=\"reload('users')\">");
        html.append("</form>");
        return html.toString();
    }

    /** Имя для текста и атрибутов страницы */
    private static String escape(String text) {
        // Apostrophes are encoded as &#39; as well, because the onclick handlers above wrap names
        // in single quotes.
        return MainFormHtml.escape(text).replace("'", "&#39;");
    }

    /** Имя для строки JavaScript в атрибуте страницы */
    private static String escapeJs(String text) {
        // Backslashes are doubled before apostrophes are escaped, so the added backslashes are not
        // doubled again. For a'b the JS step gives a\'b and escape gives a\&#39;b, which the
        // browser decodes back to a\'b inside the attribute before the script runs.
        return escape(text.replace("\\", "\\\\").replace("'", "\\'"));
    }

}
