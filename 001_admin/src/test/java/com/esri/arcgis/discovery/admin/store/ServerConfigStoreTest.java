/*
 * Tests the file-system config store end to end. Records written through one store are read back
 * by a second store opened on the same folder. Only file-system connections that name a
 * persistence class are accepted, and cluster locks are reentrant, ignore releases by others and
 * time out. Each test gets a temporary folder, and the connection helper points every store at the
 * same store subfolder within it, so stores opened in one test share their data.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

class ServerConfigStoreTest {

    @TempDir
    Path dir;

    /**
     * Only the store class varies between callers; type and location are fixed, so two connections
     * from here target the same folder.
     */
    private ConfigStoreConnection connection(String storeClass) {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(storeClass);
        conn.setConnectionString(dir.resolve("store").toString());
        return conn;
    }

    @Test
    void recordsAreReadBackByAFreshStoreOnTheSameFolder() throws Exception {
        // validate returns the opened store, and the writes below go through it.
        ConfigStore store = ConfigStoreFactory.validate(connection(FSConfigPersistence.class.getName()));
        ServerMachine machine = new ServerMachine("machine1");
        machine.setAdminURL("http://127.0.0.1:6080/admin");
        machine.setSynchronize(true);
        store.putServerMachine(machine);
        ClusterInfo clusterInfo = new ClusterInfo("cluster1");
        ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
        protocol.setTCPClusterPort(4001);
        clusterInfo.setProtocol(protocol);
        clusterInfo.setConfiguredState(State.STARTED);
        store.putClusterInfo(clusterInfo);
        // Joining the machine to the cluster comes after both records exist, and
        // getClusterForMachine later resolves this link.
        store.putClusterMachine("cluster1", "machine1");
        store.putFolder(new Folder("maps"));
        Service service = new Service(new ServiceTypeInfo("MapServer"));
        service.setName("roads");
        service.setConfiguredState(State.STARTED);
        store.putService("maps", service);

        // The legacy store class name opens the same folder.
        ConfigStore fresh = ConfigStoreFactory.getConfigStore(connection(FSConfigStore.class.getName()), true);

        ServerMachine read = fresh.getServerMachine("machine1");
        assertEquals("http://127.0.0.1:6080/admin", read.getAdminURL());
        assertTrue(read.shouldSynchronize());
        Cluster cluster = fresh.getClusterForMachine("machine1");
        assertEquals("cluster1", cluster.getClusterInfo().getClusterName());
        assertEquals(State.STARTED, cluster.getClusterInfo().getConfiguredState());
        assertEquals(4001, cluster.getClusterInfo().getProtocol().getTCPClusterPort());
        assertArrayEquals(new String[] { "machine1" }, cluster.getMachines());
        assertEquals("maps", fresh.getAllFolders()[0].getName());
        assertEquals(State.STARTED, fresh.getService("maps", "roads", "MapServer").getConfiguredState());
        // A null folder lists no services, though roads exists under maps, so the listing is
        // scoped by folder.
        assertEquals(0, fresh.getAllServices(null).length);
        // The lookup needs folder, name and type together; the same name under another type is
        // absent.
        assertNull(fresh.getService("maps", "roads", "FeatureServer"));

        fresh.removeClusterMachine("cluster1", "machine1");
        // The removal goes through the fresh store but is checked on the first, so both read the
        // same records on disk.
        assertNull(store.getClusterForMachine("machine1"));
    }

    @Test
    void onlyFileSystemStoresOfAPersistenceClassAreOpened() {
        ConfigStoreConnection cloud = new ConfigStoreConnection(ConfigStoreType.AMAZON);
        cloud.setConfigStoreClass(FSConfigPersistence.class.getName());
        cloud.setConnectionString("bucket");
        // The refusal comes from the store type, since the class here is a persistence class.
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(cloud));
        // A class that is no persistence implementation is refused as well, on a file-system
        // connection.
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(connection(String.class.getName())));
    }

    @Test
    void locksAreReentrantTimeOutAndIgnoreReleasesByOthers() throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore(connection(FSConfigPersistence.class.getName()), true);
        ConfigStore other = ConfigStoreFactory.getConfigStore(connection(FSConfigPersistence.class.getName()), true);
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        try {
            store.acquireClusterLock("cluster1", 100);
            // The second acquire by the same thread succeeds, and releasing once then leaves one
            // hold on cluster1.
            store.acquireClusterLock("cluster1", 100);
            store.releaseClusterLock("cluster1");

            // Still held once by this thread: another thread, on another store of the folder, cannot free it
            // and times out.
            Future<?> refused = otherThread.submit(() -> {
                // The release runs before the acquire, so the acquire shows that a release by a
                // thread that holds nothing leaves the lock held.
                other.releaseClusterLock("cluster1");
                other.acquireClusterLock("cluster1", 200);
                return null;
            });
            // get wraps whatever the task threw, so the check is made on the cause.
            ExecutionException e = assertThrows(ExecutionException.class, refused::get);
            assertTrue(e.getCause() instanceof AdminException);

            // This drops the last hold; the other thread then acquires within its wait and
            // releases, and get rethrows any failure.
            store.releaseClusterLock("cluster1");
            otherThread.submit(() -> {
                other.acquireClusterLock("cluster1", 200);
                other.releaseClusterLock("cluster1");
                return null;
            }).get();
        } finally {
            // Shutting down in finally lets the executor's thread end even when an assertion
            // fails.
            otherThread.shutdown();
        }
    }
}
