/*
 * Keeps a Curator client open to each other site machine in a ZooKeeper ensemble and keeps that
 * set in step with the ensemble's dynamic configuration. startMonitoring opens the peer clients
 * and reads the config through a short-lived client. It then sets up a children cache and a state
 * node cache, registers itself as connection-state listener and config watcher, and starts a
 * thread that rebuilds every peer client each minute. Config-change events refresh the connection
 * map, while children events and some lost peer connections probe the machine and remove its id
 * from the ensemble when it does not answer. The connections map, guarded by its own monitor, and
 * the stopped flag are shared by all callbacks; stopMonitoring closes the caches and clients so
 * later callbacks return early.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.ArcGISEvent;
import com.esri.arcgis.discovery.admin.notifications.NotificationListener;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnectionsListener implements ConnectionStateListener, Watcher, NotificationListener, PathChildrenCacheListener {

  private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Texts used as log messages, a lock path and node paths; they are decoded once at class load
   * and referred to only by index.
   */
  private static final String[] STRINGS = decodeStrings(new int[] {70, 26, 120, 11, 16},
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "");

  /**
   * Pieces that MachineConnection.toString joins around its field values, decoded the same way.
   */
  private static final String[] CONNECTION_STRINGS = decodeStrings(new int[] {95, 94, 51, 52, 93},
      "", "", "", "");

  /**
   * Every peer client and short-lived probe or sync client is built through this factory, read
   * from the ZooKeeper class's static field when the listener is created.
   */
  private CuratorClientFactory curatorFactory = ZooKeeper.cfcFactory;

  /**
   * State kept for one peer machine; machineId is not set by the constructor and stays null until
   * a config read matches the machine name, connected is set by listeners and probes rather than
   * read from the client, and lastSeen is stamped by childEvent.
   */
  private class MachineConnection {
    String machineName;
    String machineId;
    CuratorFramework client;
    boolean connected = false;
    long lastSeen = 0;

    MachineConnection(String machineName, CuratorFramework client) {
      this.machineName = machineName;
      this.client = client;
    }

    public String toString() {
      // Used in debug log lines.
      return CONNECTION_STRINGS[1] + machineName + CONNECTION_STRINGS[0] + machineId + CONNECTION_STRINGS[2] + client + CONNECTION_STRINGS[3] + connected + "";
    }
  }

  /**
   * Keyed by lower-cased machine name so lookups ignore case; reads and writes go through
   * synchronized(connections).
   */
  private final Map<String, MachineConnection> connections = new HashMap<String, MachineConnection>();

  private final ZooKeeperConfig config;
  /**
   * Assigned in startMonitoring and shared by every peer client created after that.
   */
  private RetryNTimes retryPolicy;
  /**
   * Main ensemble client passed to startMonitoring; the config reads and watcher re-arming that
   * use it assume startMonitoring has run.
   */
  private CuratorFramework zkClient;
  /**
   * Checked first by every callback; set true only by stopMonitoring and reset by startMonitoring.
   */
  private boolean stopped = false;
  private PathChildrenCache childrenCache;
  private NodeCache nodeCache;

  /**
   * Reacts to the state node: when its data names STOPPING or STOPPED it stops monitoring and
   * shuts the config down, other states are ignored, and any failure, such as text that is not a
   * State name, is only logged at debug.
   */
  private class StateNodeListener implements NodeCacheListener {

    @Override
    public void nodeChanged() throws Exception {
      try {
        ChildData cd = nodeCache.getCurrentData();
        if (cd != null) {
          String state = new String(cd.getData());
          State s = State.valueOf(state);

          switch (s) {
            case STOPPING:
            case STOPPED: {
              stopMonitoring();
              config.shutdown();
              break;
            }
          }
        }
      } catch (Throwable t) {
        logger.debug(t);
      }
    }
  }

  /**
   * One listener per peer client, bound to the machine name; the entry is looked up at event time,
   * so events for a machine no longer in the map do nothing.
   */
  public class ConnectionListener implements ConnectionStateListener {
    private String machineName;

    ConnectionListener(String machineName) {
      this.machineName = machineName;
    }

    public void stateChanged(CuratorFramework client, ConnectionState newState) {
      if (stopped) return;
      MachineConnection conn;

      synchronized (connections) {
        // Only the lookup is locked; the field updates below run outside the lock.
        conn = connections.get(machineName.toLowerCase());
      }

      if (conn == null) return;

      switch (newState) {
        case RECONNECTED:
        case CONNECTED: {
          try {
            // Reads the ensemble config through this peer's own client and takes the id of the
            // entry whose name matches exactly, case-sensitive unlike the map key; if none
            // matches, machineId keeps its earlier value.
            String config = new String(client.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
            // Set before parsing, so the connection counts as connected even if parsing the config
            // then throws.
            conn.connected = true;

            List<ZooKeeperMachineInfo> infos = ZooKeeperConnectionsListener.this.config.getMachineInfosFromConfig(config);

            for (ZooKeeperMachineInfo s : infos) {
              if (s.getMachineName().equals(conn.machineName)) {
                conn.machineId = s.getMachineID();
                break;
              }
            }
          } catch (Throwable t) { 
            logger.debug(t);
          }
          break;
        }
        case LOST: {
          try {
            // A lost peer is probed only when it is no longer among the site's available server
            // machines; a machine still listed is left as it is.
            Set<String> mcs = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet(); 
            if (!mcs.contains(conn.machineName)) {
              reconnectMachine(conn);
            }
          } catch (Throwable t) { 
            logger.debug(t);
          }
          break;
        }
      }
    }
  }

  /**
   * Subscribing here means listen can be called before startMonitoring.
   */
  public ZooKeeperConnectionsListener(ZooKeeperConfig zkConfig) {
    this.config = zkConfig;
    NotificationManager.getInstance().subscribe(this);
  }

  @Override
  public void listen(ArcGISEvent event) {
    switch (event.getNotifications()) {
     case MACHINE_REMOVED_FROM_CLUSTER:
     case SERVER_MACHINE_STOPPED: {
       JSONObject json = event.toJSON();
       System.out.println(json.toString());
       break;
     }
    }
  }

  private boolean waitAndCheckRemovable(String[] machines, String machineId, ZooKeeperConfig config, String currentConfig, String cmdMachineId) {
    if (machines[0].equals(machineId)) return false;
    for (int i = 1; i < machines.length; i++) {
      logger.debug(STRINGS[11]);
      Uninterruptibles.sleepUninterruptibly(30, TimeUnit.SECONDS);
      if (machineId.equals(machines[i])) break;
    }
    logger.debug(STRINGS[10]);
    List<ZooKeeperMachineInfo> infos = config.getMachineInfosFromConfig(currentConfig);
    return (infos.size() > 1 || (cmdMachineId.compareTo(machineId) < 0));
  }

  /**
   * Synchronized on the listener, the same monitor as reconnectMachine, reconnectDisconnected and
   * stopMonitoring. It acts only when the config lists more than one site machine: it snapshots
   * the connections under the map lock, clears their connected flags outside it without closing
   * any client, then asks the config to become a single-node cluster.
   */
  private synchronized void convertClusterToSingle() throws Exception {
    if (config.getMySiteMachines().length > 1) {
      logger.debug(STRINGS[34]);

      MachineConnection conns[];
      synchronized (connections) {
        conns = connections.values().toArray(new MachineConnection[connections.size()]);
      }

      for (MachineConnection c : conns) {
        if (c.connected) {
          c.connected = false;
        }
      }
      config.convertToSingleNodeCluster();
    }
  }

  /**
   * True when the config read through the main client lists more than one machine; any read or
   * parse error yields false, so the RECONNECTED branch then skips reopening peers.
   */
  private boolean hasMultipleMachines() {
    boolean result = false;
    try {
      String config = new String(zkClient.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
      List<ZooKeeperMachineInfo> machineInfos = this.config.getMachineInfosFromConfig(config);
      return machineInfos.size() > 1;
    } catch (Exception exe) {
      logger.debug(exe);
    }
    return result;
  }

  @Override
  public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
    if (stopped) return;

    switch (connectionState) {
      case LOST: {
        // A LOST event while the main client still reports connected is ignored; otherwise the
        // ensemble is collapsed to a single node.
        if (zkClient.getZookeeperClient().isConnected()) break;
        try {
          convertClusterToSingle();
          break;
        }
        catch(Exception exe) {
          logger.debug(exe);
        }
        break;
      }
      case RECONNECTED: {
        // Peers are reopened only when the config still lists several machines, and the config
        // watcher is then set again because a ZooKeeper watch fires only once.
        logger.debug(STRINGS[5]);

        if (hasMultipleMachines())  {
          logger.debug(STRINGS[4]);
          try {
            connectToSiteMachines();
          } catch(Exception exe) {
            logger.debug(exe);
          }
        }
        try {
          zkClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());
        }
        catch(Exception exe) {
          logger.debug(exe);
        }
        break;
      }
    }
  }

  /**
   * Uses its own client to the current connect string with one retry and holds an inter-process
   * mutex for at most 10 seconds, so processes sharing that lock path do not reconfigure at the
   * same time. Any failure, including a lock timeout, lands in the outer catch, which drops the id
   * from the local config; that path parses machineId as a decimal integer.
   */
  private void removeServerFromCluster(String machineId) {
    try {
      String connectString = zkClient.getZookeeperClient().getCurrentConnectionString();
      try (CuratorFramework curatorClient = CuratorFrameworkFactory.newClient(connectString, new RetryOneTime(1000))) {
        InterProcessMutex mutex = null;

        try {
          curatorClient.start();
          curatorClient.blockUntilConnected(1, TimeUnit.SECONDS);

          mutex = new InterProcessMutex(curatorClient, STRINGS[19]);
          // acquire returns false on timeout; throwing here sends control to the outer catch, so
          // the id is still removed locally.
          if (!mutex.acquire(10, TimeUnit.SECONDS)) {
            throw new TimeoutException();
          }

          logger.debug(STRINGS[20] + machineId + STRINGS[21]);

          // get the current config
          org.apache.zookeeper.ZooKeeper zkClient = curatorClient.getZookeeperClient().getZooKeeper();
          String currentServerConfig = new String(zkClient.getConfig(false,  new Stat()));
          logger.debug(STRINGS[24] + currentServerConfig);

          // The membership test is a substring search on the raw config text, and reconfig is sent
          // only when it succeeds.
          if (currentServerConfig.contains(STRINGS[23] + machineId)) { // remove from config
            logger.debug(machineId + STRINGS[22]);
            List<String> membersList = new ArrayList<String>();
            membersList.add(machineId);
            // Arguments are no joining servers, a leaving list holding only this id, no new member
            // list, and -1 as the expected config version, which tells ZooKeeper not to check the
            // version.
            zkClient.reconfig(null, membersList, null, -1, new Stat());
          } else {
            logger.debug(machineId + STRINGS[25]);
          } 
        } finally {
          // Released only when this process holds the lock, so the finally block also works when
          // acquire timed out or threw.
          if (mutex != null && mutex.isAcquiredInThisProcess()) {
            try {
              mutex.release();
            } catch (Exception e) {
              logger.debug(e);
            }
          }
        }
      }
    } catch (Throwable t) {
      logger.debug(t);
      config.removeIDFromConfig(Integer.parseInt(machineId));
    }
  }

  // Returns true when the machine could not be reached.
  private boolean isUnreachable(MachineConnection conn) {
    String  connectString = conn.machineName + "" + config.getClientPort();

    boolean machineUnreachable = true;

    // Probes with short limits (1000 ms session, 500 ms connection, one retry of 500 ms) and one
    // existence check; any exception, including an existence check made after connecting failed,
    // leaves the result true.
    try (CuratorFramework curatorClient = curatorFactory.newClient(connectString, 1000, 500, new RetryNTimes(1, 500));) {
      curatorClient.start();
      try {
        curatorClient.blockUntilConnected(1, TimeUnit.SECONDS);
        curatorClient.checkExists().forPath(STRINGS[7]);
        machineUnreachable = false;
      } catch (Throwable t) { 
        // the machine did not answer
      }
    }
    return machineUnreachable;
  }

  /**
   * An unreachable peer is marked disconnected and removed from the ensemble; a reachable one is
   * marked connected. The client itself is never replaced here.
   */
  private synchronized void reconnectMachine(MachineConnection conn) {

    if (isUnreachable(conn)) {
      conn.connected = false;
      logger.debug(conn.machineName + STRINGS[1]);
      removeServerFromCluster(conn.machineId);
      return;
    }
    conn.connected = true;
  }

  /**
   * Builds one debug line listing every connection; it iterates the map directly, and each caller
   * here holds the connections lock.
   */
  private void logConnections() {
    StringBuffer sb = new StringBuffer();
    sb.append(STRINGS[39]);
    for (MachineConnection mc : connections.values()) {
      sb.append(mc.toString());
      sb.append(STRINGS[40]);
    }
    sb.append(STRINGS[38]);
    logger.debug(sb.toString());
  }

  /**
   * put replaces any entry with the same lower-cased name without closing its client;
   * getOrCreateConnection calls this only after a lookup miss.
   */
  private void addConnection(MachineConnection conn) {
    synchronized(connections) {
      logger.debug(STRINGS[6] + conn);
      connections.put(conn.machineName.toLowerCase(), conn);

      if (logger.getLevel() == Level.DEBUG) {
        logConnections();
      }
    }
  }

  /**
   * Case-insensitive lookup that returns null when the machine has no entry.
   */
  private MachineConnection getConnection(String machineName) {
    logger.debug(STRINGS[0] + machineName);
    MachineConnection conn = null;
    synchronized (connections) {
      if (logger.getLevel() == Level.DEBUG) {
        logConnections();
      }
      conn = connections.get(machineName.toLowerCase());
    }
    return conn;
  }

  private MachineConnection getOrCreateConnection(String machineName, int port) {
    // one lock for the lookup and the creation, so a machine gets one connection
    synchronized (connections) {
      // Java monitors are reentrant, so the nested synchronized blocks in getConnection and
      // addConnection do not deadlock here.
      MachineConnection conn = getConnection(machineName);

      if (conn == null) {

        logger.debug(STRINGS[3] + machineName);
        String connectString = machineName + "" + port;
        // 30000 ms session and 15000 ms connection timeouts; start returns without waiting, and
        // the ConnectionListener sets connected and the id once the client connects.
        CuratorFramework client = curatorFactory.newClient(connectString, 30000, 15000, retryPolicy);
        client.start();
        client.getConnectionStateListenable().addListener(new ConnectionListener(machineName));

        conn = new MachineConnection(machineName, client);
        addConnection(conn);
      }
      return conn;
    }
  }

  /**
   * Opens or reuses a client for each configured site machine except this one, matched by exact
   * name; a failure for one machine is logged and the loop goes on.
   */
  private void connectToSiteMachines() throws Exception {
    String myMachineName = config.getMyMachineName();
    int port = config.getClientPort();

    for (String machine : config.getMySiteMachines()) {
      if (machine.equals(myMachineName)) continue;
      try {
        getOrCreateConnection(machine, port);
      } catch (Exception exe) {
        logger.debug(exe);
      }
    }
  }

  /**
   * Repeated calls do nothing. The flag is set first so racing callbacks return early; the caches
   * are closed, then the map is snapshotted and cleared under its lock and the clients are closed
   * outside it, and the config's own client is closed last. The background loop checks the flag
   * only before each one-minute sleep.
   */
  public synchronized void stopMonitoring() {
    if (stopped) return;

    logger.debug(STRINGS[17]);
    stopped = true;

    if (childrenCache != null) {
      IOUtils.closeQuietly(childrenCache);
      childrenCache = null;
      logger.debug(STRINGS[13]);
    }

    if (nodeCache != null) {
      IOUtils.closeQuietly(nodeCache);
      nodeCache = null;
      logger.debug(STRINGS[12]);
    }

    MachineConnection[] conns;

    synchronized (connections) {
      conns = connections.values().toArray(new MachineConnection[connections.size()]);
      connections.clear();
      logger.debug(STRINGS[18]);
    }

    if (conns != null) {
      for (MachineConnection conn : conns) {
        logger.debug(STRINGS[14] + conn.toString());
        closeConnection(conn);
      }
      logger.debug(STRINGS[16]);
    }

    logger.debug(STRINGS[15]);
    try {
      config.closeZkClientConnection();
    } catch (Throwable t) {
      logger.debug(t);
    }
  }

  /**
   * Closes only the client; removing the map entry is the caller's job.
   */
  private void closeConnection(MachineConnection conn) {
    logger.debug(STRINGS[2] + conn);
    IOUtils.closeQuietly(conn.client);
  }

  /**
   * Holds the map lock for the whole refresh, including up to 30 seconds waiting for a fresh sync
   * client, and throws TimeoutException when it cannot connect so refreshWithRetry tries again.
   * Reading the config with this listener as watcher also re-arms the config watch. For example,
   * if the map holds a, b and c, the config lists a and b, and c is still a server machine, c is
   * kept; if c is no longer a server machine, its client is closed and its entry removed.
   */
  private void refreshMachineConnections() throws Exception {
    synchronized (connections) {
      if (logger.getLevel() == Level.DEBUG) {
        logger.debug(STRINGS[8]);
        logConnections();
      }

      String currentConfig;
      try (CuratorFramework syncClient = curatorFactory.newClient(config.getZkClient().getZookeeperClient().getCurrentConnectionString(), 30000, 5000, new RetryNTimes(5, 2000));) {

        syncClient.start();
        if (!syncClient.blockUntilConnected(30000, TimeUnit.MILLISECONDS)) {
          throw new TimeoutException();
        }

        org.apache.zookeeper.ZooKeeper zkClient = syncClient.getZookeeperClient().getZooKeeper();
        currentConfig = new String(zkClient.getConfig(this, new Stat()));
      }

      List<ZooKeeperMachineInfo> machineInfos = config.getMachineInfosFromConfig(currentConfig);

      Set<String> currentMachineNames = new TreeSet<String>();

      for (ZooKeeperMachineInfo mi : machineInfos) {
        currentMachineNames.add(mi.getMachineName().toLowerCase());
        MachineConnection conn = getConnection(mi.getMachineName());
        if (conn != null) {
          conn.machineId = mi.getMachineID();
        } else if (!mi.getMachineName().equalsIgnoreCase(config.getMyMachineName())) {
          conn = getOrCreateConnection(mi.getMachineName(), config.getClientPort());
          conn.machineId = mi.getMachineID();
        }
      }

      // Keys are copied because entries are removed from the map inside the loop.
      Set<String> existingMachineNames = new TreeSet<>(connections.keySet());

      Set<String> allMachineNames = getAllMachineNames();

      for (String machineName : existingMachineNames) {
        if (!currentMachineNames.contains(machineName.toLowerCase())) {
          // allMachineNames ignores case, so the lower-cased map key still matches the stored
          // machine name.
          if (!allMachineNames.contains(machineName)) {
            MachineConnection conn = connections.remove(machineName);
            closeConnection(conn);
          }
        }
      }

      if (logger.getLevel() == Level.DEBUG) {
        logger.debug(STRINGS[9]);
        logConnections();
      }
    }
  }

  /**
   * Returns every server machine name in a case-insensitive sorted set, or an empty set when the
   * manager returns null.
   */
  private Set<String> getAllMachineNames() throws AdminException {
    ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
    Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    if (machines != null) {
      for (ServerMachine m : machines) {
        names.add(m.getMachineName());
      }
    }
    return names;
  } 

  private static final int RETRY_COUNT = 5;

  /**
   * Tries up to five times with no pause and stops at the first success; after five failures it
   * returns quietly, having logged only the exception messages.
   */
  private void refreshWithRetry() {
    for (int i = 0; i < RETRY_COUNT; i++) {
      try {
        refreshMachineConnections();
      } catch (Exception exe) {
        logger.debug(exe.getMessage());
        continue;
      }
      break;
    }
  }

  /**
   * Peers are connected and refreshed before zkClient is assigned; the refresh uses the config's
   * client instead. Setup then makes sure the nodes exist, creates the children cache, writes the
   * stored service status to the state node, starts the node cache and then the children cache,
   * registers listener and watcher, and starts the background thread. An exception part way
   * through is only logged, and the parts already set up stay in place.
   */
  public void startMonitoring(CuratorFramework curatorClient, String serviceId) {
    stopped = false;
    retryPolicy = new RetryNTimes(2, 1000);

    try {
      connectToSiteMachines();
      refreshWithRetry();

      this.zkClient = curatorClient;

      try {
        if (this.zkClient.checkExists().forPath(STRINGS[28]) == null) {
          this.zkClient.create().creatingParentsIfNeeded().forPath(STRINGS[30]);
        }        
      } catch (Throwable t) {
        logger.debug(t);
      }

      childrenCache = new PathChildrenCache(curatorClient, STRINGS[29], false);
      childrenCache.getListenable().addListener(this);

      try {
        if (this.zkClient.checkExists().forPath(STRINGS[33]) == null) {
          this.zkClient.create().creatingParentsIfNeeded().forPath(STRINGS[27]);
        }      
        State configStatus = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(serviceId);
        // Publishes this service's stored status as UTF-8 bytes; the node cache set up below turns
        // STOPPING or STOPPED into a shutdown.
        this.zkClient.setData().forPath(STRINGS[32], configStatus.toString().getBytes(StandardCharsets.UTF_8));
      } catch (Throwable t) {
        logger.debug(t);
      }

      nodeCache = new NodeCache(this.zkClient, STRINGS[31]);
      nodeCache.getListenable().addListener(new StateNodeListener());
      // Passing true loads the node's initial data before start returns.
      nodeCache.start(true);

      childrenCache.start();

      curatorClient.getConnectionStateListenable().addListener(this);
      // Registers this listener as the one-shot config watcher; process re-arms it through
      // pingZooKeeper.
      curatorClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());

      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          // Once a minute every peer client is rebuilt by force; an error is logged and the loop
          // carries on until stopped is set.
          while (!stopped) {
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MINUTES);
            try {
              reconnectDisconnected(true);
            } catch (Throwable t) {
              logger.debug(t);
              continue;
            }
          }
        }
      });
      t.setName(STRINGS[26]);
      t.start();
    } catch (Throwable e) {
      logger.debug(e);
    }
  }

  /**
   * Re-arms the config watcher on the main client, up to 10 tries 5 seconds apart (at most about
   * 50 seconds), stopping at the first success.
   */
  private void pingZooKeeper() {
    for (int i = 0; i < 10; i++) {
      try {
        zkClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());
      } catch (Exception exe) {
        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
        continue;
      }
      break;
    }
  }

  /**
   * Built the same way as the connect strings in isUnreachable and getOrCreateConnection.
   */
  private String getConnectionString(MachineConnection conn) {
    return conn.machineName + "" + config.getClientPort();
  }

  /**
   * With forceCheck every peer client is replaced; without it only clients reporting disconnected
   * are replaced. Each new client is started and given a listener before the old one is closed.
   * The method then reads the config through a short-lived client and adds clients for listed
   * machines missing from the map, skipping its own machine by exact name.
   */
  private synchronized void reconnectDisconnected(boolean forceCheck) {
    MachineConnection[] conns;
    synchronized (connections) {
      conns = connections.values().toArray(new MachineConnection[connections.size()]);
    }

    if (conns != null) {
      for (MachineConnection conn : conns) {
        boolean connected = conn.client.getZookeeperClient().isConnected();
        if (!connected || forceCheck) {
          String connectString = getConnectionString(conn);
          CuratorFramework client = curatorFactory.newClient(connectString, 30000, 15000, retryPolicy);
          client.start();
          client.getConnectionStateListenable().addListener(new ConnectionListener(conn.machineName));
          conn.client.close();
          conn.client = client;
        }
      }
    }

    try (CuratorFramework curatorClient = curatorFactory.newClient(getZkConfig().getZkClient().getZookeeperClient().getCurrentConnectionString(), 1000, 500, new RetryNTimes(1, 500));) {
      curatorClient.start();
      curatorClient.blockUntilConnected(1, TimeUnit.SECONDS);

      String clientConfig = new String(curatorClient.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
      List<ZooKeeperMachineInfo> machineInfos = getZkConfig().getMachineInfosFromConfig(clientConfig);
      for (ZooKeeperMachineInfo mi : machineInfos) {
        if (mi.getMachineName().equals(config.getMyMachineName())) continue;
        if (getConnection(mi.getMachineName()) == null) {
          getOrCreateConnection(mi.getMachineName(), config.getClientPort());
        }
      }
    } catch (Throwable t) { 
      logger.debug(t);
    }
  }

  @Override
  public void process(WatchedEvent event) {
    if (stopped) {
      return;
    }

    switch (event.getState()) {
      case Disconnected:
        pingZooKeeper();
        return;
    }

    switch (event.getType()) {
      case NodeDataChanged:
      case NodeChildrenChanged:
        refreshWithRetry();
        reconnectDisconnected(false);
        break;
    }
    pingZooKeeper();
  }

  @Override
  public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
    if (stopped) return;
    switch (event.getType()) {
      case CHILD_ADDED: 
      case CHILD_UPDATED: 
        try {
          String topLevel = event.getData().getPath();

          // For a path ending in /host1, the part after the last slash gives host1.
          String currentMachineName = topLevel.substring(topLevel.lastIndexOf('/') + 1);
          if (!currentMachineName.equals(config.getMyMachineName())) {
            MachineConnection conn = getConnection(currentMachineName);
            State currentState = config.getConfigState();
            if (State.STOPPED.equals(currentState) || State.STOPPING.equals(currentState)) {
              logger.debug(STRINGS[35]
                  + event.getType().toString() + STRINGS[36]);
              stopMonitoring();
              logger.debug(STRINGS[37]);
              config.shutdown();
            } else {
              if (conn == null) {
                conn = getOrCreateConnection(currentMachineName, config.getClientPort());
              }
              reconnectMachine(conn);
            }
            if(conn != null)
              conn.lastSeen = System.currentTimeMillis();
          }
        } catch (Throwable t) {
          logger.debug(t);
        }
        break;
    }
  }

  public ZooKeeperConfig getZkConfig() {
    return config;
  }

  // Decodes each stored text with a repeating XOR key.
  private static String[] decodeStrings(int[] key, String... encoded) {
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        // The key repeats by index: with the five-element key, character 7 is combined with
        // key[2].
        chars[i] = (char) (chars[i] ^ key[i % key.length]);
      }
      // Interning makes equal decoded texts share one instance.
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }
}
