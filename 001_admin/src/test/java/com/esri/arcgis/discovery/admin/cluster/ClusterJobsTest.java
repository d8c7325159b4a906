package com.esri.arcgis.discovery.admin.cluster;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminEndpoint;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.AutoDeployer;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ClusterJobsTest {

    @Test
    void clusterJobsStopWhereTheClusterManagerCannotBeMade() throws Exception {
        SiteManager site = SiteManager.getInstance();
        site.start();
        // Its timeouts are read from the admin properties, whose file name is blank.
        assertNull(site.getClusterManager());

        try (AdminEndpoint endpoint = new AdminEndpoint()) {
            String adminUrl = endpoint.getUrl();
            AdminClient client = new AdminClient(adminUrl, AdminTokenUtil.generateAdminToken(site.getConfigStore()));
            String refusal = AgsadminLogCode.RESOURCE_MANAGER_INIT_FAILED.params("ClusterManager").message();
            Cluster cluster = new Cluster(new ClusterInfo("default"));
            cluster.getClusterInfo().setProtocol(new ClusterProtocol(ClusterProtocolType.TCP));
            cluster.addMachine("192.0.2.1");
            AdminClientException applied = assertThrows(AdminClientException.class, () -> client.applyClusterProtocolLocal(cluster));
            assertTrue(applied.getMessage().contains(refusal));
            assertThrows(AdminClientException.class, client::getClusterLookupInfos);

            // Another machine is started through its admin endpoint, which starts its own application server:
            // this one has none configured.
            ServerMachine other = new ServerMachine("192.0.2.1");
            other.setAdminURL(adminUrl);
            site.getConfigStore().putServerMachine(other);
            AdminClientException started = assertThrows(AdminClientException.class,
                    () -> site.getServerMachineManager().startServerMachine("192.0.2.1", false));
            assertTrue(started.getMessage().contains(AgsadminLogCode.SERVER_MACHINE_START_FAILED.params("192.0.2.1").message()));
        }

        // Auto-deploying reads the folders file, whose name is blank: it opens the auto-deploy folder itself.
        assertThrows(AdminException.class, () -> new AutoDeployer(PathFinder.getAutoDeployDir(true)).deploy("default"));
    }
}
