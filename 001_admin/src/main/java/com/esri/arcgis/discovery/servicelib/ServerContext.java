package com.esri.arcgis.discovery.servicelib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A context on the server-context host, in which objects are made that run in the host's process. The host
 * is called over HTTP with serialized Java objects: <code>POST /objects</code> makes an object and answers its
 * id, <code>POST /objects/&lt;id&gt;</code> hands it a request and answers its response (or, with status 500,
 * the exception it threw), <code>DELETE /objects/&lt;id&gt;</code> shuts it down.
 */
public class ServerContext {

    private final String hostUrl;
    private final int capacity;
    private final EsriProductCode product;
    private final String name;
    private final List<UtilityObject> objects = new ArrayList<UtilityObject>();

    ServerContext(String hostUrl, int capacity, EsriProductCode product, String name) {
        this.hostUrl = hostUrl;
        this.capacity = capacity;
        this.product = product;
        this.name = name;
    }

    /**
     * Makes an object of the class in the host, with the given properties.
     *
     * @throws Exception if the context is full, or the host cannot make the object
     */
    public synchronized UtilityObject createUtilityObject(String className, Map<String, String> props) throws Exception {
        objects.removeIf(UtilityObject::isShutdown);
        if (objects.size() >= capacity)
            throw new IllegalStateException("The server context " + name + " holds " + capacity + " objects already.");
        Map<String, String> properties = props == null ? null : new HashMap<String, String>(props);
        String id = (String) call("POST", "/objects", new Serializable[] { name, product, className, (Serializable) properties });
        UtilityObject object = new UtilityObject(this, id);
        objects.add(object);
        return object;
    }

    /**
     * Shuts down the objects of this context that are still running.
     */
    public synchronized void terminate() throws Exception {
        for (UtilityObject object : objects)
            object.shutdown();
        objects.clear();
    }

    Object call(String method, String path, Serializable body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(hostUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(body);
            }
            try (OutputStream out = connection.getOutputStream()) {
                bytes.writeTo(out);
            }
        }
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_NO_CONTENT)
            return null;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in == null)
                throw new IOException("The server-context host answered " + status + ".");
            Object answer = new ObjectInputStream(in).readObject();
            if (status >= 400)
                throw answer instanceof Exception ? (Exception) answer : new IOException(String.valueOf(answer));
            return answer;
        }
    }
}
