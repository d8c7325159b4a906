package hosts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminServlet;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.wsh.ServiceHandlerServlet;
import com.esri.arcgis.discovery.wsh.WSRequestFilter;
import com.esri.arcgis.discovery.wsh.util.Cache;

class ServiceHandlerServletTest {

    private static Server server;
    private static String url;
    private static Portal portal;
    private static final String INST_DIR = PathFinder.getAppServerDir(true);

    @TempDir
    Path dir;

    private static Service service(String name, String type) {
        Service service = new Service(new ServiceTypeInfo(type));
        service.setName(name);
        return service;
    }

    @BeforeAll
    static void serveTheServices() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        ServerMachineConfig machine = TestAppServer.start(INST_DIR);

        portal = new Portal(0);
        portal.addUser("alice", "pw", false, "editors");
        portal.addUser("bob", "pw", false, "viewers");
        portal.grantPrivilege("editors", "Features:User:FullEdit");
        portal.grantPrivilege("editors", "portal:user:createItem");
        site.getConfigStore().putSecurityConfig(new SecurityConfig(SecurityConfig.HTTP, null,
                new IdentityStoreConfig(IdentityStoreType.PORTAL, Map.of("portalUrl", portal.getUrl()), null)));

        ServiceManager services = site.getServiceManager();
        services.createFolder(new Folder("Maps"));
        Service roads = service("Roads", "MapServer");
        Extension features = new Extension("MapServer", "FeatureServer");
        features.setEnabled(true);
        roads.addExtension(features);
        roads.addExtension(new Extension("MapServer", "WMSServer"));
        services.createService("Maps", roads, true);
        Service rivers = service("Rivers", "MapServer");
        rivers.addExtension(new Extension("MapServer", "FeatureServer"));
        services.createService("Maps", rivers, true);
        Service locator = service("Locator", "GeocodeServer");
        locator.getJsonProperties().put("secured", "true");
        services.createService("", locator, true);
        site.getPermissionManager().grantPermission(new Resource("Maps", "Roads", "MapServer"), "bob");

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AdminServlet()), "/admin/*");
        context.addFilter(new FilterHolder(new WSRequestFilter()), "/services/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder handler = new ServletHolder(new ServiceHandlerServlet());
        context.addServlet(handler, "/services/*");
        server.setHandler(context);
        context.setAttribute("ADMIN_CLIENT", new AdminClient(url + "/admin", AdminTokenUtil.generateAdminToken(site.getConfigStore())));
        context.setAttribute("WEB_HANDLER_SET", Set.of("wmsserver"));
        // The lookup infos of the clusters come from the cluster manager, which cannot be made: the directory
        // is made from the application server's lookup properties and kept where init looks first.
        Cache.putServicesDirectory(new ServicesDirectory(Map.of("default", AppServer.getInstance().getEJBLookupProperties(null, List.of(machine)))));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        portal.stop();
        AppServer.getInstance().stop("instance", INST_DIR, 30000);
    }

    private static HttpURLConnection call(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/services/" + path).openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private static String soap(String path, String body) throws Exception {
        HttpURLConnection connection = call("POST", path, "text/xml", body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String token(String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(portal.getUrl() + "/generateToken").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + user + "&password=pw").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("token");
    }

    @Test
    void soapBinaryAndWsdlRequestsAreAnswered() throws Exception {
        assertTrue(soap("Maps/Roads/MapServer", "<GetLegend/>").contains("service=\"Roads.MapServer\""));

        HttpURLConnection zipped = call("POST", "Maps/Roads/MapServer", "text/xml", "<GetLegend/>".getBytes(StandardCharsets.UTF_8),
                "Accept-Encoding", "gzip");
        assertEquals("gzip", zipped.getHeaderField("Content-Encoding"));
        assertTrue(new String(new GZIPInputStream(zipped.getInputStream()).readAllBytes(), StandardCharsets.UTF_8).contains("&lt;GetLegend/&gt;"));

        byte[] bytes = { 0, 1, 2, (byte) 255 };
        HttpURLConnection binary = call("POST", "Maps/Roads/MapServer", "application/octet-stream", bytes);
        assertTrue(binary.getContentType().startsWith("application/octet-stream"));
        assertArrayEquals(bytes, binary.getInputStream().readAllBytes());

        HttpURLConnection wsdl = call("GET", "Maps/Roads/MapServer?wsdl", null, null);
        assertTrue(new String(wsdl.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("location=\"" + url + "/services/Maps/Roads/MapServer\""));
    }

    @Test
    void webHandlerExtensionsAnswerThemselves() throws Exception {
        HttpURLConnection form = call("POST", "Maps/Roads/MapServer/WMSServer?status=404", "application/x-www-form-urlencoded",
                "layer=a%26b".getBytes(StandardCharsets.UTF_8));
        assertEquals(404, form.getResponseCode());
        assertEquals("Roads.MapServer/WMSServer", form.getHeaderField("X-Service"));
        JSONObject answer = new JSONObject(new String(form.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("POST", answer.getString("method"));
        // The form's parameters, the query's among them, are sent encoded.
        assertTrue(answer.getString("payload").contains("layer=a%26b"));

        // An empty form is passed on empty.
        HttpURLConnection empty = call("POST", "Maps/Roads/MapServer/WMSServer", "application/x-www-form-urlencoded", new byte[0]);
        assertEquals("", new JSONObject(new String(empty.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("payload"));

        File file = dir.resolve("capabilities.xml").toFile();
        Files.write(file.toPath(), "<Capabilities/>".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection returned = call("GET", "Maps/Roads/MapServer/WMSServer?file=" + file.getPath(), null, null);
        assertEquals("<Capabilities/>", new String(returned.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(returned.getContentType().startsWith("application/octet-stream"));
    }

    @Test
    void featureRequestsCarryTheUsersFeaturePrivileges() throws Exception {
        assertTrue(soap("Maps/Roads/MapServer/FeatureServer", "<Query/>").contains("[&quot;features:user:edit&quot;]"));
        assertTrue(soap("Maps/Roads/MapServer/FeatureServer?token=" + token("alice"), "<Query/>")
                .contains("[&quot;features:user:fulledit&quot;]"));
        // A user with no feature privilege may edit a service the site lets the user use.
        assertTrue(soap("Maps/Roads/MapServer/FeatureServer?token=" + token("bob"), "<Query/>").contains("[&quot;features:user:edit&quot;]"));
        assertEquals(498, call("GET", "Maps/Roads/MapServer/FeatureServer?token=forged", null, null).getResponseCode());

        assertEquals(403, call("POST", "Maps/Rivers/MapServer/FeatureServer", "text/xml", new byte[0]).getResponseCode());
        assertEquals(404, call("POST", "Maps/Lakes/MapServer", "text/xml", new byte[0]).getResponseCode());
    }

    @Test
    void anonymousGeocodeCallsOfASecuredServiceGetTokenRequired() throws Exception {
        assertEquals(499, call("POST", "Locator/GeocodeServer", "text/xml", "<Find/>".getBytes(StandardCharsets.UTF_8)).getResponseCode());
    }

    @Test
    void aServiceStartedAnewIsLookedUpOnceMore() throws Exception {
        soap("Maps/Roads/MapServer", "<A/>");
        ServiceManager services = SiteManager.getInstance().getServiceManager();
        services.stopService("Maps", "Roads", "MapServer");
        services.startService("Maps", "Roads", "MapServer");
        assertTrue(soap("Maps/Roads/MapServer", "<B/>").contains("&lt;B/&gt;"));
    }
}
