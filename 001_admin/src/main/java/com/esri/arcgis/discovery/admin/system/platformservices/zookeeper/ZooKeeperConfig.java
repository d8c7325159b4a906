package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

/**
 * The configuration of this machine's server of the synchronization service: the server's settings in the config
 * file, the ensemble (one <code>server.&lt;id&gt;=&lt;host&gt;:&lt;peer port&gt;:&lt;election
 * port&gt;:participant;&lt;client port&gt;</code> line per member) in the state file, which the server reads as its
 * dynamic configuration, and the server's id in <code>myid</code> in the data folder. The server runs with
 * reconfiguration on, so that it can join the other machines' ensemble.
 */
public class ZooKeeperConfig {

    private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private final Path configFile;
    private final Path stateFile;
    private final Path dataDir;
    private final int clientPort;
    private final ZooKeeper owner;
    private CuratorFramework zkClient = null;

    public ZooKeeperConfig(Path configFile, Path stateFile, Path dataDir, int clientPort, ZooKeeper owner) {
        this.configFile = configFile;
        this.stateFile = stateFile;
        this.dataDir = dataDir;
        this.clientPort = clientPort;
        this.owner = owner;
    }

    /**
     * Writes a new configuration: the server's settings, the id 1 and an ensemble of this machine alone.
     */
    public void createZooKeeperProperties() throws Exception {
        Files.createDirectories(dataDir);
        Files.write(dataDir.resolve("myid"), "1".getBytes(StandardCharsets.UTF_8));
        updateZooKeeperProperties(true);
    }

    /**
     * Writes the server's settings again. At a first start (not one under way) the ensemble is reset to this
     * machine alone: the server joins the other machines' ensemble when it starts.
     */
    public void updateZooKeeperProperties(boolean first) throws Exception {
        String settings = "tickTime=2000\ninitLimit=10\nsyncLimit=5\n"
                + "dataDir=" + dataDir.toAbsolutePath() + "\n"
                + "reconfigEnabled=true\nstandaloneEnabled=false\n"
                + "dynamicConfigFile=" + stateFile.toAbsolutePath() + "\n";
        Files.write(configFile, settings.getBytes(StandardCharsets.UTF_8));
        if (first || !Files.exists(stateFile))
            Files.write(stateFile, (getMyConfigLine() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public String getMyID() {
        try {
            return String.valueOf(readMyId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Takes the next id, for a server that could not join the ensemble under its own.
     */
    public void incrementMyid() {
        try {
            Files.write(dataDir.resolve("myid"), String.valueOf(readMyId() + 1).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int readMyId() throws IOException {
        return Integer.parseInt(new String(Files.readAllBytes(dataDir.resolve("myid")), StandardCharsets.UTF_8).trim());
    }

    /**
     * Returns the line of this machine in the ensemble.
     */
    public String getMyConfigLine() throws IOException {
        return "server." + readMyId() + "=" + getMyMachineName() + ":" + owner.getPeerPort() + ":"
                + owner.getLeaderElectionPort() + ":participant;" + clientPort;
    }

    public String getMyMachineName() {
        return AGSIPUtil.getFQLocalHost();
    }

    /**
     * Returns the names of the site's available machines.
     */
    public String[] getMySiteMachines() throws AdminException {
        return SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet().toArray(new String[0]);
    }

    public int getClientPort() {
        return clientPort;
    }

    /**
     * Returns a client, not yet started, of the other machines' servers, or null if the site has no other machine.
     */
    public CuratorFramework getExternalConnectionForReconfig() {
        try {
            String connectString = Arrays.stream(getMySiteMachines())
                    .filter(machine -> !machine.equalsIgnoreCase(getMyMachineName()))
                    .map(machine -> machine + ":" + clientPort).collect(Collectors.joining(","));
            return connectString.isEmpty() ? null
                    : ZooKeeper.cfcFactory.newClient(connectString, 30000, 15000, new RetryNTimes(3, 1000));
        } catch (AdminException e) {
            logger.debug(e);
            return null;
        }
    }

    /**
     * Returns the started client of this machine's server.
     */
    public synchronized CuratorFramework getZkClient() {
        if (zkClient == null) {
            zkClient = ZooKeeper.cfcFactory.newClient("127.0.0.1:" + clientPort, 30000, 15000, new RetryNTimes(3, 1000));
            zkClient.start();
        }
        return zkClient;
    }

    public synchronized void closeZkClientConnection() {
        if (zkClient != null) {
            zkClient.close();
            zkClient = null;
        }
    }

    public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String zkConfig) {
        return owner.getMachineInfosFromConfig(zkConfig);
    }

    /**
     * Makes this machine an ensemble of its own and restarts its server, when it lost the others.
     */
    public void convertToSingleNodeCluster() throws Exception {
        Files.write(stateFile, (getMyConfigLine() + "\n").getBytes(StandardCharsets.UTF_8));
        owner.killZooKeeperProcess(null);
        owner.startZooKeeperServer(this);
    }

    /**
     * Drops the server of the id from the ensemble that this machine's server starts with.
     */
    public void removeIDFromConfig(int id) {
        try {
            List<String> lines = Files.readAllLines(stateFile, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.startsWith("server." + id + "=")).collect(Collectors.toList());
            Files.write(stateFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug(e);
        }
    }

    /**
     * Stops this machine's server.
     */
    public void shutdown() {
        try {
            owner.killZooKeeperProcess(null);
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    public State getConfigState() throws AdminException {
        return owner.getConfigState();
    }
}
