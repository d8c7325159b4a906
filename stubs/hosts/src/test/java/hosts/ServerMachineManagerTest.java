package hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ServerMachineManagerTest {

    @Test
    void machinesAreStartedWithTheirServicesStoppedRenamedAndFlagged() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        ConfigStore store = site.getConfigStore();
        ServerMachineConfig config = new ServerMachineConfig("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setAllPorts(Map.of(ServerMachineConfig.EJB_PORT, free.getLocalPort()));
        }
        AppServer.getInstance().configure(config, "admin", "secret");
        store.putServerMachine(new ServerMachine("127.0.0.1"));
        store.putServerMachineConfig(config);
        store.putClusterInfo(new ClusterInfo("default"));
        store.putClusterMachine("default", "127.0.0.1");
        // A service recorded as started in the machine's cluster is deployed when the machine starts.
        Service roads = new Service(new ServiceTypeInfo("MapServer"));
        roads.setName("Roads");
        roads.setConfiguredState(State.STARTED);
        store.putService("", roads);
        String instDir = PathFinder.getAppServerDir(true);
        ServerMachineManager machines = site.getServerMachineManager();
        try {
            machines.startServerMachine("127.0.0.1", true);
            assertEquals(State.STARTED, machines.getServerMachine("127.0.0.1").getConfiguredState());
            assertEquals(1, AppServer.getInstance().isServiceStarted("", "Roads", "MapServer", instDir, null));

            machines.stopServerMachines(new String[] { "127.0.0.1" }, true, 1, TimeUnit.MINUTES);
            assertFalse(AppServer.getInstance().isStarted("127.0.0.1", instDir));
            assertEquals(State.STOPPED, machines.getServerMachine("127.0.0.1").getConfiguredState());
            machines.startServerMachines(new String[] { "127.0.0.1" }, false, 1, TimeUnit.MINUTES);
            // The stop removed the deployed services.
            assertEquals(0, AppServer.getInstance().isServiceStarted("", "Roads", "MapServer", instDir, null));
            assertThrows(AdminException.class, () -> machines.startServerMachines(new String[] { "nowhere" }, false, 1, TimeUnit.MINUTES));
        } finally {
            machines.stopServerMachine("127.0.0.1", true);
        }

        machines.setSynchronizeFlag(true, "127.0.0.1");
        machines.renameServerMachine("127.0.0.1", "localhost");
        assertNull(machines.getServerMachine("127.0.0.1"));
        assertTrue(machines.getServerMachine("localhost").shouldSynchronize());
        assertNotNull(machines.getServerMachineConfig("localhost"));
        assertEquals("localhost", store.getClusterForMachine("localhost").getMachines()[0]);
    }
}
