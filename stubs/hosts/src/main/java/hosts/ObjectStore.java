package hosts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for a cloud object store, as far as tile caches read from it: it serves the files of a folder as
 * objects, at their path, answering HEAD (length and Last-Modified) and GET with a byte range. Run it with
 * <code>java hosts.ObjectStore folder [port]</code>; it listens on 127.0.0.1.
 */
public class ObjectStore {

    private final HttpServer server;
    private final File root;

    public ObjectStore(File root, int port) throws IOException {
        this.root = root;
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

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        String range = exchange.getRequestHeaders().getFirst("Range");
        if ("HEAD".equals(exchange.getRequestMethod()) || range == null) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // Only a range written as bytes=first-last is read here. HTTP also allows an open end
        // (bytes=100-) and a suffix (bytes=-100), and these fail here.
        String[] bounds = range.substring("bytes=".length()).split("-");
        long start = Long.parseLong(bounds[0]);
        byte[] part = new byte[(int) (Long.parseLong(bounds[1]) - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(part);
        }
        // The 206 answer carries no Content-Range header, though HTTP requires one on a
        // single-range partial response.
        exchange.sendResponseHeaders(206, part.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(part);
        }
    }

    public static void main(String[] args) throws IOException {
        ObjectStore store = new ObjectStore(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Object store stand-in at " + store.getUrl());
    }
}
