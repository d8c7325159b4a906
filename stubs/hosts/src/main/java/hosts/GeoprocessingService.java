package hosts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for a geoprocessing service of a server machine, which the admin code calls over HTTP. It runs
 * no tool: every request is answered with a job that has succeeded, and the requests are counted.
 * Run it with <code>java hosts.GeoprocessingService [port]</code>; it listens on 127.0.0.1.
 */
public class GeoprocessingService {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public GeoprocessingService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] answer = ("{\"jobId\":\"" + UUID.randomUUID() + "\",\"jobStatus\":\"esriJobSucceeded\",\"results\":{}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Returns the URL of the service's folder, under which each service answers. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/services";
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GeoprocessingService service = new GeoprocessingService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Geoprocessing stand-in at " + service.getUrl());
    }
}
