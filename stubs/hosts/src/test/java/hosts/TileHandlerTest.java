package hosts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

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
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.wsh.TileHandler;
import com.esri.arcgis.discovery.wsh.TileServlet;
import com.esri.arcgis.discovery.wsh.WSRequestFilter;
import com.esri.arcgis.discovery.wsh.util.Cache;

class TileHandlerTest {

    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    private static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, 4, 5 };
    private static final String INST_DIR = PathFinder.getAppServerDir(true);

    @TempDir
    static Path caches;

    private static Server server;
    private static String url;
    private static ObjectStore objectStore;

    /** A service whose cache is kept in the temporary folder, under the service's name. */
    private static void createService(String name, String format, String tileFormat, String... properties) throws Exception {
        Service service = new Service(new ServiceTypeInfo("MapServer"));
        service.setName(name);
        service.getJsonProperties().put("cacheDir", caches.toString()).put("storageFormat", format).put("mapName", "Layers")
                .put("tileFormat", tileFormat);
        for (int i = 0; i < properties.length; i += 2)
            service.getJsonProperties().put(properties[i], properties[i + 1]);
        SiteManager.getInstance().getServiceManager().createService("", service, true);
    }

    private static File layer(String service) {
        return caches.resolve(service).resolve("Layers").resolve("_alllayers").toFile();
    }

    private static void write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] littleEndian(long value, int length) {
        byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
        return java.util.Arrays.copyOf(bytes, length);
    }

    @BeforeAll
    static void serveTheTiles() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        ServerMachineConfig machine = TestAppServer.start(INST_DIR);

        // Exploded: one file per tile, level 2 digits, row and column 8 hex digits.
        createService("Exploded", "Exploded", "PNG", "clientCachingAllowed", "true");
        write(new File(layer("Exploded"), "L03/R0000000a/C0000000b.png"), PNG);
        // Compact: a bundle and its index; tile (row 1, column 2) of the first 128 x 128 block.
        createService("Compact", "Compact", "JPEG");
        File bundlx = new File(layer("Compact"), "L01/R0000C0000.bundlx");
        write(bundlx, new byte[16 + 128 * 128 * 5 + 16]);
        try (RandomAccessFile index = new RandomAccessFile(bundlx, "rw")) {
            index.seek(16 + (2 * 128 + 1) * 5);
            index.write(littleEndian(100, 5));
        }
        byte[] bundle = new byte[100 + 4 + JPEG.length];
        System.arraycopy(littleEndian(JPEG.length, 4), 0, bundle, 100, 4);
        System.arraycopy(JPEG, 0, bundle, 104, JPEG.length);
        write(new File(layer("Compact"), "L01/R0000C0000.bundle"), bundle);
        // Compact V2: the bundle holds its index of offsets and lengths; mixed tiles are sniffed.
        createService("CompactV2", "CompactV2", "Mixed");
        int offset = 64 + 128 * 128 * 8;
        byte[] v2 = new byte[offset + PNG.length];
        System.arraycopy(littleEndian(((long) PNG.length << 40) | offset, 8), 0, v2, 64 + (1 * 128 + 2) * 8, 8);
        System.arraycopy(PNG, 0, v2, offset, PNG.length);
        write(new File(layer("CompactV2"), "L00/R0080C0000.bundle"), v2);
        // Missing tiles: one service has a blank tile, one cooks tiles on demand, one has neither.
        createService("Blank", "Exploded", "PNG");
        write(new File(layer("Blank"), "blank.png"), PNG);
        createService("OnDemand", "Exploded", "PNG", "cacheOnDemand", "true");
        createService("Empty", "Exploded", "PNG");
        // A cloud store's cache: the service's cache folder is the registered store, whose objects are read
        // over HTTP with byte ranges.
        objectStore = new ObjectStore(caches.resolve("cloud").toFile(), 0);
        site.getDataspaceManager().registerItem(new DataItem.Builder("/cloudStores/tiles", DataItemType.CLOUD_STORE).provider("objects")
                .info(new JSONObject().put("objectStore", "bucket").put("connectionString", "endpoint=" + objectStore.getUrl())).build());
        createService("Cloud", "CompactV2", "PNG", "cacheDir", "/cloudStores/tiles");
        write(caches.resolve("cloud/bucket/arcgiscache/Cloud/Layers/_alllayers/L00/R0080C0000.bundle").toFile(), v2);
        createService("Secured", "Exploded", "PNG");
        write(new File(layer("Secured"), "L00/R00000000/C00000000.png"), PNG);
        site.getPermissionManager().grantPermission(new Resource("", "Secured", "MapServer"), "alice");

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AdminServlet()), "/admin/*");
        context.addFilter(new FilterHolder(new WSRequestFilter()), "/tiles/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new TileServlet()), "/tiles/*");
        context.setAttribute("ADMIN_CLIENT", new AdminClient(url + "/admin", AdminTokenUtil.generateAdminToken(site.getConfigStore())));
        server.setHandler(context);
        Cache.putServicesDirectory(new ServicesDirectory(Map.of("default", AppServer.getInstance().getEJBLookupProperties(null, List.of(machine)))));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        objectStore.stop();
        AppServer.getInstance().stop("instance", INST_DIR, 30000);
    }

    private static HttpURLConnection get(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/tiles/" + path).openConnection();
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    @Test
    void tilesAreReadFromEachCacheFormat() throws Exception {
        HttpURLConnection exploded = get("Exploded/MapServer/3/10/11");
        assertEquals(200, exploded.getResponseCode());
        assertEquals("image/png", exploded.getContentType().split(";")[0]);
        assertEquals("max-age=86400", exploded.getHeaderField("Cache-Control"));
        assertArrayEquals(PNG, exploded.getInputStream().readAllBytes());
        String etag = exploded.getHeaderField("ETag");
        assertEquals(Long.toHexString(new File(layer("Exploded"), "L03/R0000000a/C0000000b.png").lastModified()), etag);
        assertEquals(304, get("Exploded/MapServer/3/10/11", "If-None-Match", etag).getResponseCode());

        HttpURLConnection compact = get("Compact/MapServer/1/1/2");
        assertEquals("image/jpeg", compact.getContentType().split(";")[0]);
        assertEquals("max-age=0,must-revalidate", compact.getHeaderField("Cache-Control"));
        assertArrayEquals(JPEG, compact.getInputStream().readAllBytes());

        HttpURLConnection v2 = get("CompactV2/MapServer/0/129/2");
        assertEquals("image/png", v2.getContentType().split(";")[0]);
        assertArrayEquals(PNG, v2.getInputStream().readAllBytes());
        assertArrayEquals(PNG, get("Cloud/MapServer/0/129/2").getInputStream().readAllBytes());
    }

    @Test
    void missingTilesAreBlankCookedOrNotFound() throws Exception {
        HttpURLConnection blank = get("Blank/MapServer/5/5/5");
        assertEquals("max-age=0,must-revalidate", blank.getHeaderField("Cache-Control"));
        assertArrayEquals(PNG, blank.getInputStream().readAllBytes());

        HttpURLConnection cooked = get("OnDemand/MapServer/2/1/1");
        assertEquals("image/png", cooked.getContentType().split(";")[0]);
        assertTrue(cooked.getInputStream().readAllBytes().length > 8);

        assertEquals(404, get("Empty/MapServer/1/1/1").getResponseCode());
        assertEquals(400, get("Empty/MapServer/1/1").getResponseCode());
    }

    @Test
    void aSecuredServiceRefusesAnonymousTileRequests() throws Exception {
        assertEquals(499, get("Secured/MapServer/0/0/0").getResponseCode());
    }

    @Test
    void localCachePathsAreThoseOfTheServerCacheDirectories() throws Exception {
        File local = caches.resolve("local").toFile();
        local.mkdirs();
        ServerDirectory shared = new ServerDirectory("cache", "/shared/cache", ServerDirectoryType.CACHE);
        shared.setLocalDirPath(local.getPath());
        SiteManager.getInstance().getConfigStore().putServerDirectory(shared);
        SiteManager.getInstance().getConfigStore().putServerDirectory(new ServerDirectory("other", "/shared/other", ServerDirectoryType.CACHE));

        assertEquals(local.getPath(), TileHandler.getLocalCachePath("/shared/cache"));
        assertNull(TileHandler.getLocalCachePath("/shared/other"));
        assertNull(TileHandler.getLocalCachePath("/shared/unknown"));
    }
}
