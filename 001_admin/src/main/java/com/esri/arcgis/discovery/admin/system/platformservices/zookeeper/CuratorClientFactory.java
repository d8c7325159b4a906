package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;

/**
 * Makes the Curator clients of the synchronization service and keeps them, so that all can be closed at once.
 */
public class CuratorClientFactory {

    private final List<CuratorFramework> clients = new CopyOnWriteArrayList<CuratorFramework>();

    /**
     * Makes a client, not yet started, to the servers of the connect string (<code>host:port,...</code>).
     */
    public CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectionTimeoutMs, RetryPolicy retryPolicy) {
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, sessionTimeoutMs, connectionTimeoutMs, retryPolicy);
        clients.add(client);
        return client;
    }

    /**
     * Closes every client made here that is still open, and forgets them all.
     */
    public void releaseAllCurators() {
        for (CuratorFramework client : clients) {
            if (client.getState() == CuratorFrameworkState.STARTED)
                client.close();
        }
        clients.clear();
    }
}
