package hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.util.Geoprocessor;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class GeoprocessorTest {

    @Test
    void geoprocessingCallStopsBeforeReachingTheService() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager.getInstance().start();
        assertThrows(AdminException.class, () -> new Geoprocessor("System", "Tool", "token", "referer"));

        GeoprocessingService service = new GeoprocessingService(0);
        try {
            ServerMachine local = new ServerMachine(AGSIPUtil.getFQLocalHost());
            local.setAdminURL(service.getUrl());
            SiteManager.getInstance().getConfigStore().putServerMachine(local);

            // HttpUtil's blank protocol and algorithm names stop the call before it is sent.
            AdminException e = assertThrows(AdminException.class,
                    () -> new Geoprocessor("System", "Tool", "token", "referer").submitJob("Run", Map.of("input", "1")));
            assertTrue(ExceptionUtil.contains(e, NoSuchAlgorithmException.class));
            assertEquals(0, service.getRequestCount());
        } finally {
            service.stop();
        }
    }
}
