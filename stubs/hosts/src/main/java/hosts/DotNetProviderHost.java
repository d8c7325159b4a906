/*
 * Serves /objects over HTTP with Java-serialized bodies. A request with no id after /objects/
 * registers a new random id and returns it. A request naming a registered id is read as a
 * UserStoreRequest and answered from the shared user table under a lock. DELETE forgets the id and
 * answers 204. Any failure is sent back as the serialized exception with status 500.
 */
package hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the server-context host that runs a .NET membership provider for the .NET user store. No
 * .NET runs here: every object the host makes, whatever provider class is named, answers the user-store
 * requests from the one table of users that the host keeps in memory. It speaks the server-context protocol
 * of <code>servicelib.ServerContext</code>. Run it with <code>java hosts.DotNetProviderHost [port]</code>; it
 * listens on 127.0.0.1.
 */
public class DotNetProviderHost {

    private final HttpServer server;
    private final Map<String, User> users = new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> objects = ConcurrentHashMap.newKeySet();

    public DotNetProviderHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/objects", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.length() > "/objects/".length() ? path.substring("/objects/".length()) : null;
        Object answer;
        int status = 200;
        try {
            if ("DELETE".equals(exchange.getRequestMethod())) {
                objects.remove(id);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            Object body = new ObjectInputStream(exchange.getRequestBody()).readObject();
            if (id == null) {
                id = UUID.randomUUID().toString();
                objects.add(id);
                answer = id;
            } else if (!objects.contains(id)) {
                throw new IllegalStateException("The host has no object " + id + ".");
            } else {
                answer = answer((UserStoreRequest) body);
            }
        } catch (Exception e) {
            status = 500;
            answer = e;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(answer);
        }
        exchange.sendResponseHeaders(status, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private synchronized UserStoreResponse answer(UserStoreRequest request) {
        UserStoreResponse response = new UserStoreResponse();
        List<User> all = new ArrayList<User>(users.values());
        switch (request.requestType) {
        case INITIALIZE:
            response.isConnected = true;
            break;
        case IS_READ_ONLY:
            break;
        case ADD_USER:
            if (users.containsKey(request.user.getUsername()))
                throw new IllegalArgumentException("The user " + request.user.getUsername() + " exists already.");
            users.put(request.user.getUsername(), request.user);
            break;
        case UPDATE_USER:
            if (users.replace(request.user.getUsername(), request.user) == null)
                throw new IllegalArgumentException("There is no user " + request.user.getUsername() + ".");
            break;
        case DELETE_USER:
            users.remove(request.userName);
            break;
        case GET_USER:
            response.user = users.get(request.userName);
            break;
        case GET_TOTAL_USERS:
            response.totalUsers = users.size();
            break;
        case GET_ALL_USERS_PAGED:
            int end = Math.min(all.size(), request.startIndex + request.pageSize);
            response.listOfUsers.addAll(all.subList(Math.min(request.startIndex, end), end));
            response.hasMore = end < all.size();
            break;
        case GET_ALL_USERS_WITH_FILTER:
            for (User user : all) {
                if (!user.getUsername().toLowerCase().contains(request.filter.toLowerCase()))
                    continue;
                if (response.listOfUsers.size() == request.maxCount) {
                    response.hasMore = true;
                    break;
                }
                response.listOfUsers.add(user);
            }
            break;
        case VALIDATE_USER:
            User user = users.get(request.userName);
            response.isUserValid = user != null && user.getPassword() != null && user.getPassword().equals(request.password);
            break;
        }
        return response;
    }

    public static void main(String[] args) throws IOException {
        DotNetProviderHost host = new DotNetProviderHost(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println(".NET provider host stand-in at " + host.getUrl());
    }
}
