package hosts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the portal that a server is federated with, as far as <code>security.portal.ArcGISPortal</code>
 * calls it (see that class for the resources). It keeps its users, their roles and the tokens it issued in
 * memory, and the privileges it grants each role; <code>generateToken</code> (<code>username</code>,
 * <code>password</code>, <code>referer</code>) issues a token for one hour. Run it with <code>java hosts.Portal [port]</code>; it listens on 127.0.0.1 and
 * starts with no users.
 */
public class Portal {

    private static final long TOKEN_MILLIS = 3600000L;

    private final HttpServer server;
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Map<String, List<String>> userRoles = new HashMap<String, List<String>>();
    private final TreeSet<String> roles = new TreeSet<String>();
    private final Map<String, String[]> tokens = new HashMap<String, String[]>();
    private final Map<String, List<String>> rolePrivileges = new HashMap<String, List<String>>();

    public Portal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds a user with its roles; an administrator may ask for the roles of other users.
     */
    public synchronized void addUser(String username, String password, boolean admin, String... roleNames) {
        users.put(username, new String[] { password, String.valueOf(admin) });
        userRoles.put(username, Arrays.asList(roleNames));
        roles.addAll(Arrays.asList(roleNames));
    }

    /**
     * Grants the holders of the role a privilege.
     */
    public synchronized void grantPrivilege(String role, String privilege) {
        rolePrivileges.computeIfAbsent(role, r -> new ArrayList<String>()).add(privilege);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        // Parameters are read only from the request body. A GET that puts them in the query
        // string, which the ArcGIS REST API accepts, reaches the resources with an empty form
        // here.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        JSONObject answer;
        try {
            answer = answer(path, form);
        } catch (IllegalArgumentException e) {
            // The error here is a bare message string under "error". The ArcGIS REST API answers
            // an error as an object with a code and a message.
            answer = new JSONObject().put("error", e.getMessage());
        }
        byte[] content = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private JSONObject answer(String[] path, Map<String, String> form) {
        switch (path[0]) {
        case "self":
            return new JSONObject().put("url", getUrl());
        case "roles":
            if (path.length > 1)
                return roles.contains(path[1]) ? new JSONObject().put("role", path[1]) : new JSONObject();
            List<String> matching = new ArrayList<String>();
            for (String role : roles) {
                if (role.toLowerCase().contains(form.getOrDefault("filter", "").toLowerCase()))
                    matching.add(role);
            }
            int start = Math.min(matching.size(), Integer.parseInt(form.getOrDefault("start", "0")));
            int end = Math.min(matching.size(), start + Integer.parseInt(form.getOrDefault("num", "10")));
            return new JSONObject().put("roles", new JSONArray(matching.subList(start, end)))
                    .put("total", matching.size()).put("hasMore", end < matching.size());
        case "users":
            if (path.length > 2 && path[2].equals("privileges")) {
                JSONArray privileges = new JSONArray();
                for (String role : userRoles.get(tokenUser(form)))
                    rolePrivileges.getOrDefault(role, List.of()).forEach(privileges::put);
                return new JSONObject().put("privileges", privileges);
            }
            String caller = authenticate(form.get("username"), form.get("password"));
            String user = path[1].equals("self") ? caller : path[1];
            if (!user.equals(caller) && !Boolean.parseBoolean(users.get(caller)[1]))
                throw new IllegalArgumentException("Only an administrator may read the roles of another user.");
            if (!userRoles.containsKey(user))
                throw new IllegalArgumentException("There is no user " + user + ".");
            return new JSONObject().put("roles", new JSONArray(userRoles.get(user)));
        case "generateToken":
            String token = UUID.randomUUID().toString();
            long expires = System.currentTimeMillis() + TOKEN_MILLIS;
            tokens.put(token, new String[] { authenticate(form.get("username"), form.get("password")),
                    String.valueOf(expires), form.get("referer") });
            return new JSONObject().put("token", token).put("expires", expires);
        case "validateToken":
            return new JSONObject().put("username", tokenUser(form)).put("expires", Long.parseLong(tokens.get(form.get("token"))[1]));
        default:
            throw new IllegalArgumentException("No such resource.");
        }
    }

    /**
     * Returns the user of the form's token, which must be valid for its referer.
     */
    private String tokenUser(Map<String, String> form) {
        String[] issued = tokens.get(form.get("token"));
        if (issued == null || Long.parseLong(issued[1]) <= System.currentTimeMillis()
                || (issued[2] != null && !issued[2].equals(form.get("referer"))))
            throw new IllegalArgumentException("Invalid token.");
        return issued[0];
    }

    private String authenticate(String username, String password) {
        String[] user = username == null ? null : users.get(username);
        if (user == null || !user[0].equals(password))
            throw new IllegalArgumentException("Invalid username or password.");
        return username;
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Portal stand-in at " + portal.getUrl());
    }
}
