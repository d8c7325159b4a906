/*
 * Starts a JDK HttpServer on a free loopback port that counts requests and answers 200 with no
 * body. It then calls HttpUtil's request methods against that server and checks that each one
 * fails before any request arrives, that isURLAlive is false, and that getHost still parses the
 * host.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpUtilTest {

    @Test
    void requestsStopBeforeReachingTheServer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/admin";
        try {
            // The plain-HTTP protocol name is blank, so every URL takes the TLS branch, whose algorithm name
            // is blank too; the GET's charset name is blank and fails first.
            assertThrows(NoSuchAlgorithmException.class, () -> HttpUtil.postPropsToURL(url, new HashMap<>(), null, null));
            assertThrows(NoSuchAlgorithmException.class, () -> HttpUtil.getDownloadFileResponseFromURL(url, null, null, null));
            // The GET fails with an IOException, not with NoSuchAlgorithmException like the two
            // calls before it.
            assertThrows(IOException.class, () -> HttpUtil.getFromURL(url, null, null, null));
            assertFalse(HttpUtil.isURLAlive(url));
            // Zero requests shows that all three calls failed before connecting.
            assertEquals(0, requests.get());
            assertEquals("127.0.0.1", HttpUtil.getHost(url));
        } finally {
            // stop(0) does not wait for open exchanges; it runs in finally so the port is freed
            // even when an assertion fails.
            server.stop(0);
        }
    }
}
