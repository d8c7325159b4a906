/*
 * Runs a local ZooKeeper server process as this machine's synchronization platform service. start
 * writes or refreshes the config files, kills any running server that has no monitor, launches the
 * server on a background thread, joins it to the ensemble through a dynamic reconfig, and starts a
 * connections monitor. stop releases Curator clients, ends the monitor, kills the process and
 * publishes the stored state from another thread. status looks for the Java process and then
 * probes the client port. Paths, the launch command, the string table, the monitor and the start
 * lock are static, so every instance shares them.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperMachineInfo;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Instances hold only their settings JSON, so initialize must run before anything else; getId, the
 * port getters, getConfigState and toJSON all read settings and would throw NullPointerException
 * while it is still null.
 */
public class ZooKeeper implements PlatformService {
    static Logger logger;
    public static final String PROP_SSL = "ssl";
    public static final String PROP_CLIENT_CONNECTION_PORT = "";
    public static final String PROP_PEER_CONNECTION_PORT = "";

    public static final String PROP_LEADER_ELECTION_PORT = "";
    public static final String PROP_VERSION = "";

    public static final String PROP_CONNECTSTRING = "";
    public static final String NAME = "";
    public static final String VERSION = "";
    /**
     * Defaults used by the port getters when the settings have no properties object, or when that
     * object lacks the port key.
     */
    public static final int DEFAULT_CLIENT_PORT = 2181;
    public static final int DEFAULT_PEER_PORT = 2182;
    public static final int DEFAULT_LEADER_ELECTION_PORT = 2190;
    public static final String ROOT_ZK_AGS_NODE = "";
    public static final String PS_SHUTDOWN_NODE = "";
    public static final String PS_STATE_NODE = "";

    /**
     * Resolved once in the static block from PathFinder directories; each classpath element built
     * below is prefixed with repositoryDir.
     */
    static final Path repositoryDir;

    static final Path zkBaseConfigDir;
    static final Path zkDataDir;
    static final Path zkConfigFile;
    static final Path zkStateFile;
    static final String zkHomeDir;
    static final String zkBinaryName;
    /**
     * Built once at class load and reused by every launch, including restarts from start, so the
     * command cannot change while the class is loaded.
     */
    private static ProcessBuilder zkProcessBuilder;
    /**
     * Non-null once start has launched a server and created a monitor in this JVM; start uses it
     * to choose between a fresh configuration and a plain relaunch, and stop resets it to null.
     */
    private static ZooKeeperConnectionsListener connectionsListener;
    /**
     * Shared by all instances; releaseAllCurators is called before each fresh launch and at the
     * start of stop.
     */
    public static final CuratorClientFactory cfcFactory;
    private JSONObject settings;
    /**
     * start takes this with tryLock, so a second concurrent start returns STARTING at once instead
     * of waiting.
     */
    private static ReentrantLock startLock;
    /**
     * Public and mutable; when true, loops here stop after their first pass, createConfig updates
     * files it has just created, reconfigure leaves after one attempt, and status reports STOPPED
     * instead of UNKNOWN when the probe fails.
     */
    public static boolean retryFlag;
    /**
     * Seventy-seven strings filled in the static block; setting keys, paths, node paths and log
     * text are all read from it by index.
     */
    private static final String[] lookupTable;

    /**
     * Builds the server classpath from 19 elements, each written as repositoryDir plus a file
     * separator plus the element, and joined with File.pathSeparator; for elements x and y on a
     * Unix system the result is base/x:base/y.
     */
    private static String buildClasspath() {
        String[] elements = {
                lookupTable[41],
                Paths.get(lookupTable[28], lookupTable[49]).toString(),
                Paths.get(lookupTable[37], lookupTable[31]).toString() + File.separator + lookupTable[29],
                Paths.get(lookupTable[40], lookupTable[50]).toString(),
                Paths.get(lookupTable[44], lookupTable[54]).toString(),
                Paths.get(lookupTable[43], lookupTable[48]).toString(),
                Paths.get(lookupTable[56], lookupTable[32]).toString(),
                Paths.get(lookupTable[35], lookupTable[61]).toString(),
                Paths.get(lookupTable[27], lookupTable[59]).toString(),
                Paths.get(lookupTable[52], lookupTable[57]).toString(),
                Paths.get(lookupTable[62], lookupTable[47]).toString(),
                Paths.get(lookupTable[45], lookupTable[38]).toString(),
                Paths.get(lookupTable[51], lookupTable[39]).toString(),
                Paths.get(lookupTable[60], lookupTable[33]).toString(),
                Paths.get(lookupTable[36], lookupTable[42]).toString(),
                Paths.get(lookupTable[55], lookupTable[46]).toString(),
                Paths.get(lookupTable[30], lookupTable[58], lookupTable[34]).toString() + File.separator
                        + lookupTable[63],
                Paths.get(lookupTable[53]).toString(), ""
        };

        StringBuilder classPath = new StringBuilder();
        String baseDir = repositoryDir.toString();
        boolean first = true;
        for (String element : elements) {
            // The separator goes before every element except the first, so the string has no
            // leading or trailing separator.
            if (first) {
                first = false;
            } else {
                classPath.append(File.pathSeparator);
            }

            classPath.append(baseDir);
            classPath.append(File.separator);
            classPath.append(element);
        }
        return classPath.toString();
    }

    @Override
    public void initialize(JSONObject jsonSettings) {
        // squirrel away the specific settings for this ZooKeeper
        settings = jsonSettings;
    }

    @Override
    public String getId() {
        // Reads the id from the stored settings; the same string table is used for the key in
        // getConfigState, so the two can differ only if they use different entries.
        return settings.getString(lookupTable[73]);
    }

    @Override
    public String getProvider() {
        return settings.getString(lookupTable[13]);
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.SYNCHRONIZATION_SERVICE;
    }

    @Override
    public boolean supportsStart() {
        return true;
    }

    @Override
    public boolean supportsStop() {
        return true;
    }

    /**
     * The nested properties object is optional; if it or the key is missing, the default is
     * returned, so with no properties getClientConnectPort gives 2181, getPeerPort 2182 and
     * getLeaderElectionPort 2190.
     */
    private int getIntSetting(String key, int defaultValue) {
        JSONObject props = settings.getJSONObject(lookupTable[5]);
        return (props == null || !props.has(key)) ? defaultValue : props.getInt(key);
    }

    public int getClientConnectPort() {
        return getIntSetting(lookupTable[6], DEFAULT_CLIENT_PORT);
    }

    public int getPeerPort() {
        return getIntSetting(lookupTable[74], DEFAULT_PEER_PORT);
    }

    public int getLeaderElectionPort() {
        return getIntSetting(lookupTable[0], DEFAULT_LEADER_ELECTION_PORT);
    }

    /**
     * If either the config file or the state file is missing, fresh properties are written and
     * returned without an update. Otherwise the existing files are updated, and first is true
     * unless the stored state is STARTING. For example, with both files present and a stored state
     * of STOPPED, updateZooKeeperProperties(true) is called.
     */
    private ZooKeeperConfig createConfig() throws Exception {
        ZooKeeperConfig config = new ZooKeeperConfig(zkConfigFile, zkStateFile, zkDataDir, getClientConnectPort(), this);

        // Create the ZooKeeper config (if we have to)
        if (!Files.exists(zkConfigFile) || !Files.exists(zkStateFile)) {
            config.createZooKeeperProperties();
            if (!retryFlag) {
                return config;
            }
        }
        boolean first = !State.STARTING.equals(getConfigState());
        // Otherwise update the existing ZooKeeper config
        config.updateZooKeeperProperties(first);

        return config;
    }

    /**
     * The id is the text from the length of table entry 10 up to the first '=' found at or after
     * the length of entry 9 plus one; the name begins just after that '='. A line with no '=' in
     * that range makes indexOf return -1, and substring then throws.
     */
    private ZooKeeperMachineInfo parseMachineInfo(String server) {
        // Get the start index into the server.<id> string where the id number is located
        int start = lookupTable[9].length() + 1;
        int t1Index = server.indexOf('=', start);

        String machineID = server.substring(lookupTable[10].length(), t1Index);
        String machineName = server.substring(t1Index + 1, server.indexOf("", t1Index + 1));

        return new ZooKeeperMachineInfo(machineName, machineID);
    }

    public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String zkConfig) {
        List<ZooKeeperMachineInfo> configMachineInfos = new ArrayList<>();
        // Only lines starting with the table prefix become machine infos; other lines are skipped,
        // and with retryFlag set only the first line is examined.
        for (String line : zkConfig.split(lookupTable[11])) {
            if (line.startsWith(lookupTable[12])) {
                configMachineInfos.add(parseMachineInfo(line));
            }
            if (retryFlag) {
                break;
            }
        }
        return configMachineInfos;
    }

    /**
     * Matching ignores case, so a config listing a machine as HOST1 still matches a local name
     * host1.
     */
    private boolean isLocalMachineInConfig(ZooKeeperConfig zkConfig, String zkConfigString) {
        List<ZooKeeperMachineInfo> zkMachineInfos = getMachineInfosFromConfig(zkConfigString);
        String myMachineName = zkConfig.getMyMachineName();
        for (ZooKeeperMachineInfo zkMachineInfo : zkMachineInfos) {
            if (zkMachineInfo.getMachineName().equalsIgnoreCase(myMachineName)) {
                return true;
            }
            if (retryFlag) {
                return false;
            }
        }
        return false;
    }

    /**
     * Joins this machine to the running ensemble with up to ten attempts, one second apart. Each
     * attempt adds this machine's config line. If ZooKeeper reports no quorum for the new config,
     * the machine's own id is removed and the line is added again. The loop stops when the
     * returned config lists this machine, when the stored state turns STOPPED or STOPPING, or
     * after ten attempts. A null client means there is nothing to reconfigure.
     */
    private void reconfigure(ZooKeeperConfig zkConfig) {
        byte[] newConfigByteArray;
        CuratorFramework client = zkConfig.getExternalConnectionForReconfig();
        if (client == null) {
            return;
        }
        String zkConfigStr = "";
        int retry = 10;
        Stat stat = new Stat();
        // A Curator client can be started only once, so it is started here only if it is still
        // LATENT.
        if (client.getState() == CuratorFrameworkState.LATENT) {
            client.start();
        }
        try {
            // Waits with no time limit until connected; an interrupt just ends the wait, and the
            // loop then runs anyway.
            client.blockUntilConnected();
        } catch (InterruptedException e) {
            // quietly go on.
        }
        try {
            while (retry > 0) {
                // The stored state is read again on every attempt, so a stop requested during the
                // reconfig ends the loop at the next pass.
                State configState = getConfigState();
                if (State.STOPPED.equals(configState)
                        || (State.STOPPING.equals(configState) && !retryFlag)) {
                    break;
                }

                List<String> serversToAdd = new ArrayList<>();
                String myid = zkConfig.getMyID();
                try {
                    serversToAdd.add(zkConfig.getMyConfigLine());
                } catch (IOException ioe) {
                    // Wrapped so the outer Throwable catch logs it; that also ends the loop, and
                    // the client is still closed in finally.
                    throw new RuntimeException(ioe);
                }
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
                org.apache.zookeeper.ZooKeeper zk = client.getZookeeperClient().getZooKeeper();
                try {
                    // Counted before the calls, so failed attempts use up the ten tries as well.
                    retry--;
                    // read the current config version into stat
                    zk.getConfig(false, stat);
                    // Version -1 tells ZooKeeper to apply the change without checking the config
                    // version.
                    newConfigByteArray = zk.reconfig(serversToAdd, null,
                            null, -1, new Stat());
                    zkConfigStr = new String(newConfigByteArray);
                } catch (KeeperException ke) {
                    logger.debug(ke);
                    // If there's a quorum loss, we need to remove the peer and try again.
                    if (ke.code() == KeeperException.Code.NEWCONFIGNOQUORUM) {
                        try {
                            // remove this peer from the quorum
                            zk.reconfig(null, Arrays.asList(myid), null, -1, new Stat());
                            // This retry is conditional on the version read into stat before the
                            // first attempt, so it fails if the config changed in between.
                            newConfigByteArray = zk.reconfig(serversToAdd, null,
                                    null, stat.getVersion(), new Stat());
                            zkConfigStr = new String(newConfigByteArray);
                        } catch (KeeperException rke) {
                            // reconfigure not completed.
                            zkConfig.incrementMyid();
                            logger.debug(rke);
                            if (!retryFlag) {
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug(e);
                    if (!retryFlag) {
                        continue;
                    }
                }
                if (isLocalMachineInConfig(zkConfig, zkConfigStr) || retryFlag) break;
            }
            // Zero means all ten attempts were used up.
            if (retry == 0) {
                logger.log(Level.SEVERE, AgsadminLogCode.ZK_FAILED_NEW_CONFIG.params(getLocalMachineName()));
            }
        } catch (Throwable t) {
            logger.debug(t);
        } finally {
            client.close();
        }
    }

    /**
     * Returns as soon as the starter thread is running. That thread launches the process, copies
     * its stdout to System.out, runs reconfigure, and then waits for the output to end and the
     * process to exit, so it lives as long as the server. Failures inside the thread are only
     * logged. An AdminException comes only if the thread cannot be created or started.
     */
    public void startZooKeeperServer(final ZooKeeperConfig zkConfig) throws AdminException {
        try {
            Runnable starter = new Runnable() {
                @Override
                public void run() {
                    logger.debug(zkProcessBuilder.command().toString());
                    Process process;
                    Pipe stdoutListener;
                    try {
                        // start the ZooKeeperServer process
                        process = zkProcessBuilder.start();

                        stdoutListener = new Pipe(process.getInputStream(), System.out);
                        // drain the output while reconfiguring, so the process never stalls on it
                        stdoutListener.start();

                        // do reconfigure
                        reconfigure(zkConfig);

                        // The pipe ends when the process closes its stdout, so this wait lasts
                        // about as long as the server runs.
                        stdoutListener.join();

                        process.waitFor();
                    } catch (Throwable t) {
                        logger.debug(t);
                    }
                }
            };
            Thread starterThread = new Thread(starter);
            starterThread.setName(lookupTable[8]);
            starterThread.start();
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        }
    }

    /**
     * Sample runs: no monitor and a running pid 1234 kills 1234, rewrites the config, releases the
     * clients, launches, and starts a monitor. A monitor with no process relaunches using the
     * monitor's stored config. A monitor with a running process does nothing. Each of these
     * returns STARTED, and only a second caller arriving while the lock is held gets STARTING.
     */
    @Override
    public State start() throws AdminException {
        if (!startLock.tryLock()) {
            return State.STARTING;
        }
        try {
            Integer pid = findZooKeeperPid();
            boolean createConfig = connectionsListener == null;
            if (createConfig) {
                // a running ZooKeeper without an active monitor gets killed first
                if (pid != null) {
                    killZooKeeperProcess(pid);
                }

                // Create or update the ZooKeeper configuration
                final ZooKeeperConfig finalConfig = createConfig();
                // Release all curator clients
                cfcFactory.releaseAllCurators();

                startZooKeeperServer(finalConfig);

                // Monitor the ZooKeeper connections
                connectionsListener = new ZooKeeperConnectionsListener(finalConfig);
                Thread monitor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // a stop that came first leaves nothing to monitor
                        ZooKeeperConnectionsListener listener = connectionsListener;
                        if (listener != null) {
                            listener.startMonitoring(finalConfig.getZkClient(), getId());
                        }
                    }
                });
                monitor.start();
            }
            if ((!createConfig || retryFlag) && pid == null) {
                // The monitor is active but the process is gone, restart it
                startZooKeeperServer(connectionsListener.getZkConfig());
            }
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        } finally {
            // The unlock is guarded so finally never calls unlock on a lock this thread does not
            // hold.
            if (startLock.isHeldByCurrentThread()) {
                startLock.unlock();
            }
        }

        return State.STARTED;
    }

    /**
     * Returns the first Java process whose command line matches the table entry, or null if none
     * matches or the lookup throws; a failed lookup therefore reads as not running.
     */
    private Integer findZooKeeperPid() {
        try {
            // Check to see if this zookeeper was started on this machine...
            List<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(lookupTable[7]);
            if (pids.size() > 0)
                return pids.get(0);
        } catch (Throwable t) {
            logger.debug(t);
        }
        return null;
    }

    private static String getLocalMachineName() throws AdminException {
        return ServerMachineConfigurator.getServerMachineConfig().getMachineName();
    }

    /**
     * Reads the state recorded in the site config store, not the state of the live process that
     * status checks.
     */
    public State getConfigState() throws AdminException {
        return SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(
                settings.getString(lookupTable[76]));
    }

    /**
     * Tries to stop the server in steps: a plain kill through the pkill executable, then a check,
     * then a forced kill through Spark.killProcess, then a final check. It logs, without throwing,
     * if the process still survives. A null pid is looked up first, and if none is found the
     * method returns.
     */
    public void killZooKeeperProcess(Integer zkProcessID) throws Exception {
        // do we have a known pid to kill
        if (zkProcessID == null) {
            // try to find one
            zkProcessID = findZooKeeperPid();

            if (zkProcessID == null) {
                logger.debug(lookupTable[72]);
                return;
            }
        }

        // ok try to stop it
        logger.debug(lookupTable[66] + zkProcessID);
        ProcessUtil.kill(zkProcessID, null, PathFinder.getPathToPkillExe());

        // did that work
        if (findZooKeeperPid() == null) return;

        // it didn't stop, force it
        logger.debug(lookupTable[69] + zkProcessID + lookupTable[71]);
        // The pid is looked up again here, so the forced kill targets whatever process matches
        // now.
        Spark.killProcess(findZooKeeperPid(), lookupTable[70]);

        // did that work
        if (findZooKeeperPid() == null) return;

        logger.debug(lookupTable[67] + findZooKeeperPid() + lookupTable[68]);
    }

    /**
     * Writes this machine's stored config state as UTF-8 to a node on the other machines' servers,
     * creating its parent path first if the node is missing. The connection string leaves out the
     * local machine, so with machines A, B and C and local B it holds only A and C. The connection
     * uses a 1000 ms session timeout, a 500 ms connection timeout and one retry after 500 ms.
     * Failures are logged only.
     */
    private void publishConfigState() {
        try {
            String connectionStr = buildConnectionString(getClientConnectPort(), false);
            int timeOut = 1000;
            // try-with-resources closes the client after the one-second pause.
            try (CuratorFramework curator = cfcFactory.newClient(connectionStr, timeOut, 500,
                    new RetryNTimes(1, 500))) {
                curator.start();
                // Create the node if it doesn't exist yet
                if (curator.checkExists().forPath(lookupTable[4]) == null) {
                    curator.create().creatingParentsIfNeeded().forPath(lookupTable[1]);
                }

                logger.debug(lookupTable[3]);

                curator.setData().forPath(lookupTable[2],
                        getConfigState().toString().getBytes(StandardCharsets.UTF_8));
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            logger.debug(t);
        }
    }

    /**
     * Errors are logged rather than thrown, and the result comes from a fresh process check:
     * STOPPED if no ZooKeeper process remains, otherwise STOPPING.
     */
    @Override
    public State stop() throws AdminException {
        logger.debug(getClass().getSimpleName() + lookupTable[15]);
        try {
            cfcFactory.releaseAllCurators();

            // did we start the monitor
            if (connectionsListener != null) {
                // we need to stop the monitor
                logger.debug(lookupTable[18]);
                connectionsListener.stopMonitoring();
                logger.debug(lookupTable[20]);
                connectionsListener = null;
            }
            logger.debug(lookupTable[16]);
            // Check to see if this zookeeper was started on this machine...
            Integer pid = findZooKeeperPid();
            logger.debug(lookupTable[19] + pid);
            if (pid != null) {
                // stop the service
                logger.debug(lookupTable[17]);
                killZooKeeperProcess(pid);
                // publish the current config state to the other machines
                logger.debug(lookupTable[14]);
                // Publishing runs on its own thread, so stop does not wait for connections to the
                // other machines.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        publishConfigState();
                    }
                }).start();
            }
        } catch (Throwable t) {
            logger.debug(t);
        }
        return findZooKeeperPid() == null ? State.STOPPED : State.STOPPING;
    }

    /**
     * No matching process gives STOPPED. Otherwise a short-lived client, with 1000 ms timeouts and
     * one retry, checks a node; any answer, even "node absent", counts as STARTED, and only an
     * exception counts as a failure.
     */
    @Override
    public State status() throws AdminException {
        if (findZooKeeperPid() == null) {
            return State.STOPPED;
        }

        try {
            // still try to create a temp client to see if this is really started.
            String connectionStr = AGSIPUtil.getFQLocalHost() + "" + getClientConnectPort();
            int timeOut = 1000;
            try (CuratorFramework curator = cfcFactory.newClient(connectionStr, timeOut, timeOut, new
                    RetryOneTime(timeOut))) {
                curator.start();
                curator.checkExists().forPath(lookupTable[75]);
                return State.STARTED;
            }
        } catch (Throwable t) {
            logger.debug(t);
            if (!retryFlag) {
                return State.UNKNOWN;
            }
        }
        return State.STOPPED;
    }

    // builds zookeeper ensemble connection string
    public static String createConnectionString(int clientPort) throws AdminException {
        return buildConnectionString(clientPort, true);
    }

    /**
     * Appends machine:clientPort for each available server machine. With includeLocal false, a
     * name equal to the local name is skipped; this check is case-sensitive, unlike
     * isLocalMachineInConfig. When retryFlag is set, the local machine is not skipped and only the
     * first machine is used. An empty machine set yields an empty string.
     */
    private static String buildConnectionString(int clientPort, boolean includeLocal) throws AdminException {
        SiteManager sm = SiteManager.getInstance();
        String localMachineName = getLocalMachineName();
        Set<String> machineNames =
                sm.getServerMachineManager().getAvailableServerMachines().keySet();
        StringBuffer zkStr = new StringBuffer();

        for (String machine : machineNames) {
            if (!includeLocal && machine.equals(localMachineName) && !retryFlag) {
                continue;
            }

            if (zkStr.length() > 0) zkStr.append("");
            zkStr.append(machine);
            zkStr.append(':');
            zkStr.append(clientPort);
            if (retryFlag) {
                break;
            }
        }
        return zkStr.toString();
    }

    /**
     * Both table keys must be present; a missing one makes toJSON rewrite the connection string
     * and ports.
     */
    private boolean hasRequiredKeys(JSONObject props) {
        if (!props.has(lookupTable[64])) return false;
        if (!props.has(lookupTable[65])) return false;
        return true;
    }

    /**
     * Rewrites the stored properties when the ensemble changes. If the connection string built
     * from the configured client port is non-empty and differs from the stored one, or a required
     * key is missing, the string, peer port and leader election port are written into the settings
     * and saved to the config store. An empty string changes nothing. Any error, such as missing
     * properties, is logged, and the settings are still returned.
     */
    @Override
    public JSONObject toJSON(Object... objects) {
        try {
            JSONObject props = settings.getJSONObject(lookupTable[25]);
            String connectionString = createConnectionString(props.getInt(lookupTable[26]));
            if (connectionString.length() > 0
                    && (!connectionString.equals(props.getString(lookupTable[21]))
                    || !hasRequiredKeys(props))) {
                props.put(lookupTable[24], connectionString);
                props.put(lookupTable[23], getPeerPort());
                props.put(lookupTable[22], getLeaderElectionPort());
                // Store the changes in the config store
                SiteManager.getInstance().getConfigStore().putPlatformService(
                        PlatformServiceFactory.getInstance().create(settings));
            }
        } catch (Throwable t) {
            logger.debug(t);
        }
        return settings;
    }

    public ZooKeeperConnectionsListener getConnectionsListener() {
        return connectionsListener;
    }

    /**
     * Deletes the whole base config directory, which holds the data directory, the config file and
     * the state file.
     */
    public static boolean removeZKBaseConfigDir() {
        return FileUtil.deleteDir(zkBaseConfigDir.toString());
    }

    static {
        // The order matters: the string table and repositoryDir must be set before buildClasspath
        // reads them, and the logger must exist before any method logs.
        zkBinaryName = decodeString(toXorChars(""));
        String[] strings = new String[77];
        // Each of the 77 table entries is decoded from its own literal.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decodeString(toXorChars(""));
        }
        lookupTable = strings;

        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        repositoryDir = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toXorChars("")));
        zkBaseConfigDir = Paths.get(PathFinder.getDefaultLocalRepositoryDir(false), decodeString(toXorChars("")));
        zkDataDir = Paths.get(zkBaseConfigDir.toString(), decodeString(toXorChars("")));
        zkConfigFile = Paths.get(zkBaseConfigDir.toString(), decodeString(toXorChars("")));
        zkStateFile = Paths.get(zkBaseConfigDir.toString(), decodeString(toXorChars("")));
        zkHomeDir = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toXorChars(""))).toString();
        connectionsListener = null;
        cfcFactory = new CuratorClientFactory();
        startLock = new ReentrantLock();

        Path zkStartScript = Paths.get(zkHomeDir, decodeString(toXorChars("")), decodeString(toXorChars("")));
        // The seven arguments include the classpath at index 2 and the config file path as the
        // last one.
        String[] arguments = new String[7];
        arguments[0] = decodeString(toXorChars("")) + repositoryDir;
        arguments[1] = decodeString(toXorChars(""));
        arguments[2] = buildClasspath();
        arguments[3] = decodeString(toXorChars(""));
        arguments[4] = decodeString(toXorChars(""));
        arguments[5] = decodeString(toXorChars(""));
        arguments[6] = zkConfigFile.toString();
        zkProcessBuilder = ProcessUtil.generateShellProcessBuilder(repositoryDir.toString(),
                zkStartScript.toString(), arguments);
    }

    // A one-character string gets its character flipped before decoding
    private static char[] toXorChars(String str) {
        // Strings that are empty or longer than one character are returned unchanged; toCharArray
        // gives a new array, so decodeString can change it in place.
        char[] chars = str.toCharArray();
        if (chars.length != 1) return chars;

        // A single character c therefore ends up as c ^ 'a' ^ 'Q' once decodeString runs.
        chars[0] = (char) ((((int) 'a')) ^ ((int) (chars[0])));
        return chars;
    }

    // XOR-decodes the characters with a five-character key
    private static String decodeString(char[] chars) {
        // The key character depends on the position mod 5; for example, index 7 gives 7 % 5 = 2
        // and is XORed with '>'. XOR undoes itself, so running the same routine encodes as well as
        // decodes.
        for (int i = 0, c=chars.length; i < c; i++) {
            switch (i%5) {
                case 0: chars[i] = (char)((int)chars[i]^(int)'Q'); break;
                case 1: chars[i] = (char)((int)chars[i]^(int)'Z'); break;
                case 2: chars[i] = (char)((int)chars[i]^(int)'>'); break;
                case 3: chars[i] = (char)((int)chars[i]^(int)','); break;
                default: chars[i] = (char)((int)chars[i]^(int)'a');break;
            }
        }

        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
