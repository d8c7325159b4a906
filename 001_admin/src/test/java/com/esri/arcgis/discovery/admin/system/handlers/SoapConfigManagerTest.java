/*
 * Starts the site once and serves its admin endpoint through a servlet that counts every request
 * it receives, then checks the SOAP and REST refresh paths from two sides. One test registers a
 * reachable and an unreachable machine and runs both refreshes, expecting no request to arrive, no
 * machine flagged and a failure code for each refresh in admin.log. The other posts the local
 * refresh operations straight to the endpoint with a generated admin token and with bad or missing
 * ones. The counter, endpoint, URL and store are static and shared by both tests, so the counter
 * is reset before it is read.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminEndpoint;
import com.esri.arcgis.discovery.admin.AdminServlet;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

class SoapConfigManagerTest {

    /**
     * Static, because the nested servlet class is static and can reach no instance field; the
     * servlet increments it and the tests read it.
     */
    private static final AtomicInteger calls = new AtomicInteger();
    private static AdminEndpoint endpoint;
    private static String adminUrl;
    private static ConfigStore store;

    /** The admin endpoint, counting the calls that reach it. */
    public static class CountingAdminServlet extends AdminServlet {
        private static final long serialVersionUID = 1L;

        /**
         * Counts before delegating, so a request is counted even when AdminServlet then refuses
         * it.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            calls.incrementAndGet();
            super.service(request, response);
        }
    }

    /**
     * The site must be started before its config store is read, and the endpoint must exist before
     * its URL is taken.
     */
    @BeforeAll
    static void serveTheSite() throws Exception {
        SiteManager.getInstance().start();
        store = SiteManager.getInstance().getConfigStore();
        endpoint = new AdminEndpoint(new CountingAdminServlet());
        adminUrl = endpoint.getUrl();
    }

    /**
     * Closes only the endpoint opened in serveTheSite; the site itself is left running.
     */
    @AfterAll
    static void stop() throws Exception {
        endpoint.close();
    }

    /**
     * Sends a form-encoded POST to adminUrl plus the operation path. A null token sends an empty
     * body, so the request carries no token parameter. The token is URL-encoded in UTF-8 so that
     * characters such as '+' or '=' reach the server unchanged. Every call builds a new
     * HttpClient.
     */
    private static HttpResponse<String> post(String operation, String token) throws Exception {
        String body = token == null ? "" : "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(adminUrl + operation))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refreshesStopBeforeReachingAnyMachine() throws Exception {
        // machine-a points at the counting endpoint, so any refresh request that reached a machine
        // would raise the counter.
        ServerMachine reachable = new ServerMachine("machine-a");
        reachable.setAdminURL(adminUrl);
        store.putServerMachine(reachable);
        ServerMachine unreachable = new ServerMachine("machine-b");
        // Port 1 on loopback: a request sent here would fail to connect, and the test then checks
        // that machine-b is not flagged to synchronize.
        unreachable.setAdminURL("http://127.0.0.1:1/admin");
        store.putServerMachine(unreachable);
        // Reset after the setup, so that only requests made by the two refreshes are counted.
        calls.set(0);

        SoapConfigManager.clearSoapCache();
        RestConfigManager.reinitializeRest();

        // The SOAP refresh URLs are built from blanks, and HttpUtil cannot make a request: no machine is reached
        // and none is flagged; both refreshes log their failure.
        assertEquals(0, calls.get());
        assertFalse(store.getServerMachine("machine-b").shouldSynchronize());
        // admin.log sits in the default log home. Each code is matched with a space on both sides,
        // so it cannot match as part of a longer number.
        String log = new String(Files.readAllBytes(new File(PathFinder.getDefaultLogHomeDir(), "admin.log").toPath()));
        assertTrue(log.contains(" " + AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER.getCode() + " "));
        assertTrue(log.contains(" " + AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER.getCode() + " "));
    }

    @Test
    void endpointAnswersRefreshPostsWithAValidToken() throws Exception {
        String token = AdminTokenUtil.generateAdminToken(store);

        HttpResponse<String> soap = post("/clearSoapCacheLocal", token);
        assertEquals(200, soap.statusCode());
        assertEquals("success", new JSONObject(soap.body()).getString("status"));
        assertEquals(200, post("/reinitializeRestLocal", token).statusCode());

        assertEquals(403, post("/clearSoapCacheLocal", null).statusCode());
        // Keeps everything after the first '.' and replaces the leading segment with "1", so the
        // token keeps its shape but is no longer the one generated; the endpoint must answer 403,
        // as it does with no token.
        assertEquals(403, post("/clearSoapCacheLocal", "1." + token.substring(token.indexOf('.') + 1)).statusCode());
        // An unknown operation with a valid token gives 404 and a JSON body whose status is
        // "error", where a known one gave "success".
        HttpResponse<String> unknown = post("/noSuchOperation", token);
        assertEquals(404, unknown.statusCode());
        assertEquals("error", new JSONObject(unknown.body()).getString("status"));
    }
}
