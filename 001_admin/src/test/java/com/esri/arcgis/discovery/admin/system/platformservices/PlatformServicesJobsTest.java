package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminEndpoint;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

class PlatformServicesJobsTest {

    private AdminEndpoint endpoint;
    private ConfigStore store;
    private PlatformServicesManager services;
    private PlatformService zooKeeper;

    @BeforeEach
    void startSite() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        store = site.getConfigStore();
        services = site.getPlatformServicesManager();
        // The settings' keys are blank, so the id and the provider are the one value under "": only a
        // synchronization service with the blank provider name can be made.
        zooKeeper = PlatformServiceFactory.getInstance().create(new JSONObject().put("", ""));
        store.putPlatformService(zooKeeper);

        endpoint = new AdminEndpoint();
        // Another machine of the site, reached through its admin endpoint.
        ServerMachine other = new ServerMachine("127.0.0.1");
        other.setAdminURL(endpoint.getUrl());
        store.putServerMachine(other);
    }

    @AfterEach
    void stopEndpoint() throws Exception {
        endpoint.close();
    }

    @Test
    void servicesListedByIdAndType() throws Exception {
        assertEquals(1, services.getServices().size());
        assertTrue(services.getServiceById("") instanceof ZooKeeper);
        assertEquals(1, services.getServicesByType(PlatformServiceType.SYNCHRONIZATION_SERVICE).size());
        assertTrue(services.getServicesByType(PlatformServiceType.MESSAGE_BUS).isEmpty());
        // A provider that no type names is refused; the message bus, the last type tried, cannot even load.
        assertThrows(AdminException.class, () -> PlatformServiceFactory.getInstance().create(new JSONObject().put("", "other")));
    }

    @Test
    void serviceStatusStartStopAndResetOnEveryMachine() throws Exception {
        String local = AGSIPUtil.getFQLocalHost();
        // Its state on each machine is read while it is configured as started; the blank process markers find no
        // server process, so it is stopped here and on the other machine.
        store.putPlatformServiceStatus(zooKeeper, State.STARTED);
        PlatformServiceStatus status = services.getServiceStatusById("");
        assertEquals(State.STARTED, status.getConfiguredState());
        assertEquals(Map.of(local, State.STOPPED, "127.0.0.1", State.STOPPED), status.getRtStates());
        assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").isEmpty());

        // The reset removes the service's folder on every machine; its name is blank, so that is the whole local
        // repository folder. The start that follows stops at the settings' blank properties key, and says so; the
        // service keeps the state that it has.
        File marker = new File(PathFinder.getDefaultLocalRepositoryDir(true), "marker");
        Files.write(marker.toPath(), new byte[] { 1 });
        assertThrows(AdminException.class, () -> services.resetService(""));
        assertFalse(marker.exists());
        assertEquals(State.STOPPED, store.getPlatformServiceStatus(""));
        assertThrows(AdminException.class, () -> services.startService(""));
        assertEquals(State.STOPPED, store.getPlatformServiceStatus(""));

        // A machine whose name is no host name is flagged to synchronize with the site instead.
        store.putServerMachine(new ServerMachine("bad_host"));
        PlatformServiceStatus stopped = services.stopService("");
        assertEquals(State.STOPPED, stopped.getConfiguredState());
        assertEquals(Map.of(local, State.STOPPED, "127.0.0.1", State.STOPPED), stopped.getRtStates());
        assertTrue(store.getServerMachine("bad_host").shouldSynchronize());
    }
}
