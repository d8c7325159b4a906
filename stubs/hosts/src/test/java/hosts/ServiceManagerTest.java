package hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ServiceManagerTest {

    @Test
    void serviceIsCreatedStartedOnTheAppServerStoppedAndDeleted() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        File output = new File(PathFinder.getArcGISHomeDir(), "output");
        site.getConfigStore().putServerDirectory(new ServerDirectory("output", output.getPath(), ServerDirectoryType.OUTPUT));
        String instDir = PathFinder.getAppServerDir(true);
        ServerMachineConfig machine = TestAppServer.start(instDir);
        AppServer appServer = AppServer.getInstance();
        try {
            ServiceManager services = site.getServiceManager();
            services.createFolder(new Folder("Maps"));
            Service roads = new Service(new ServiceTypeInfo("MapServer"));
            roads.setName("Roads");
            roads.getJsonProperties().put("maxScale", "1000");
            Extension features = new Extension("MapServer", "FeatureServer");
            features.setEnabled(true);
            roads.addExtension(features);

            services.createService("Maps", roads, true);
            Service stored = services.getService("Maps", "Roads", "MapServer");
            assertEquals(State.STARTED, stored.getConfiguredState());
            assertEquals("1000", stored.getExtension("FeatureServer").getExtensionProperty("maxRecordCount"));
            assertTrue(stored.getExtension("FeatureServer").isEnabled());
            assertTrue(new File(output, "Maps/Roads_MapServer").isDirectory());

            // The service's bean answers through the lookup properties of its cluster.
            InitialContext context = new InitialContext(appServer.getEJBLookupProperties(null, List.of(machine)));
            GISService bean = (GISService) context.lookup("Maps#Roads.MapServer");
            SoapRequest soap = new SoapRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
            soap.setExtension("FeatureServer");
            soap.setSoapRequest("<GetLayers/>");
            String answer = ((SoapResponse) bean.handleRequest(soap)).getResponse();
            assertTrue(answer.contains("service=\"Roads.MapServer/FeatureServer\"") && answer.contains("&lt;GetLayers/&gt;"));
            RestRequest root = new RestRequest(RequestTarget.SERVER_OBJECT);
            root.setRestRequest("", "", "", "{}", "", "");
            JSONObject description = new JSONObject(new String((byte[]) ((RestResponse) bean.handleRequest(root)).getResponse(), StandardCharsets.UTF_8));
            assertEquals("1000", description.getJSONObject("properties").getString("maxScale"));

            // A service cannot be made twice, nor in a folder that is not there.
            assertThrows(AdminException.class, () -> services.createService("Maps", roads, false));
            assertThrows(AdminException.class, () -> services.createService("Nowhere", roads, false));

            services.stopService("Maps", "Roads", "MapServer");
            assertEquals(0, appServer.isServiceStarted("Maps", "Roads", "MapServer", instDir, null));
            assertEquals(State.STOPPED, services.getService("Maps", "Roads", "MapServer").getConfiguredState());

            site.getPermissionManager().grantPermission(new Resource("Maps", "Roads", "MapServer"), "alice");
            services.deleteServicesEx(List.of(new FQServiceName("Maps", "Roads", "MapServer")), false);
            assertNull(services.getService("Maps", "Roads", "MapServer"));
            assertFalse(site.getPermissionManager().hasPermission(new Resource("Maps", "Roads", "MapServer"), "alice"));
            assertFalse(new File(output, "Maps/Roads_MapServer").exists());
            assertThrows(AdminException.class,
                    () -> services.deleteServicesEx(List.of(new FQServiceName("Maps", "Roads", "MapServer")), false));
        } finally {
            appServer.stop("instance", instDir, 30000);
        }
        assertFalse(appServer.isStarted("instance", instDir));
    }
}
