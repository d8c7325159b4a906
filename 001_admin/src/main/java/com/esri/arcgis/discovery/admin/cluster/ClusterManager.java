package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.admin.services.AutoDeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Cluster manager.
 */
public class ClusterManager implements ResourceManager {
    /**
     * Default protocol type for the cluster.
     */
    private static final ClusterProtocolType defaultProtocolType = ClusterProtocolType.TCP;
    private static final String[] strings; // encrypted strings
    private String defaultClusterName = strings[12]; // encrypted string
    /**
     * Site config store.
     */
    private ConfigStore configStore = null;
    /**
     * Logger.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Timeout, in minutes, used for starting machines in a cluster.
     */
    private long startTimeoutMinutes = Long.parseLong(AdminProperties.get(strings[13])); // encrypted string
    /**
     * Timeout, in minutes, used for stopping machines in a cluster.
     */
    private long stopTimeoutMinutes = Long.parseLong(AdminProperties.get(strings[14])); // encrypted string
    /**
     * Timeout, in milliseconds, used for acquiring locks.
     */
    private long lockTimeoutMillis = Long.parseLong(AdminProperties.get(strings[15])) * 60 * 1000; // encrypted string
    /**
     * Cluster join key.
     */
    private String joinKey = AdminProperties.get(strings[16]); // encrypted string
    /**
     * Site password.
     */
    private String sitePassword;

    /**
     * Initializes ClusterManager.
     *
     * @param configStore  store holding the site configuration
     * @param siteManager  associated site manager instance
     * @throws AdminException  if ClusterManager initialization fails
     */
    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        Args.checkForNull(configStore);
        this.configStore = configStore;
        sitePassword = configStore.getSitePassword();
    }

    /**
     * Refreshes the ClusterManager based on the currently configured site and cluster information.
     *
     * @param configStore  store holding the site config
     * @throws AdminException  if ClusterManager refresh fails
     */
    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
    }

    /**
     * Cleans up the ClusterManager by removing all resources created by it.
     *
     * @throws AdminException  if there is an error during cleanup
     */
    @Override
    public void cleanup() throws AdminException {
        try {
            // Clear clusters
            for (Cluster ci : configStore.getAllClusters()) {
                deleteCluster(ci.getClusterInfo().getClusterName());
            }
        }
        catch (AdminException e) {
            logger.debug(e.getLocalizedMessage());
            throw e;
        }
        catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Gets the store which this cluster manager uses.
     *
     * @return  config store instance
     */
    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Cluster manager initialization on demand holder.
     */
    private static class InstanceHolder {
        /**
         * Cluster manager instance.
         */
        private static final ClusterManager instance = new ClusterManager();
    }

    /**
     * Gets a singleton instance of the ClusterManager.
     *
     * @return  cluster manager instance
     */
    public static ClusterManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creates a new cluster.
     *
     * @param clusterConfig Cluster configuration
     * @throws AdminException if cluster creation fails
     */
    public void createCluster(Cluster clusterConfig) throws AdminException {
        try {
            logger.log(Level.INFO, AgsadminLogCode.CREATING_CLUSTER.params(clusterConfig.getClusterInfo().getClusterName()));
            saveCluster(clusterConfig, true);
            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_CREATED.params(clusterConfig.getClusterInfo().getClusterName()));
        }
        catch (Exception e) {
            LogCode logCode = AgsadminLogCode.CLUSTER_CREATION_FAILED.params(clusterConfig.getClusterInfo().getClusterName());
            logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
    }

    /**
     * Autodeploys services found in the autodeploy directory to the default cluster whose name is
     * configured in the admin properties. If that cluster does not exist, the first existing cluster
     * of the site is used instead.
     *
     * @throws AdminException  if autodeploying services fails
     */
    public void autodeployServicesToDefaultCluster() throws AdminException {
        String defaultClusterName = AdminProperties.get(strings[11]); // encrypted string
        Cluster defaultCluster = getCluster(defaultClusterName);
        if (defaultCluster == null) {
            // Look for any other cluster
            Cluster[] clusters = getAllClusters();
            if (clusters.length > 0) {
                if (clusters[0].getClusterInfo().getClusterName() != null) {
                    defaultClusterName = clusters[0].getClusterInfo().getClusterName();
                }
            }
        }
        // Autodeploy services to designated default cluster
        AutoDeployer autoDeployer = new AutoDeployer(PathFinder.getAutoDeployDir(false));
        autoDeployer.deploy(defaultClusterName);
    }

    /**
     * Starts a cluster.
     *
     * @param clusterName  cluster name
     * @throws AdminException  if starting the server machines from the cluster fails
     */
    public void startCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);
        try {
            try {
                configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
                ClusterInfo clusterInfo = getClusterInfo(clusterName);
                clusterInfo.setConfiguredState(State.STARTED);
                configStore.putClusterInfo(clusterInfo);
                String[] clusterMachineNames = configStore.getClusterMachineNames(clusterName);
                if (clusterMachineNames.length > 0) {
                    SiteManager.getInstance().getServerMachineManager().startServerMachines(clusterMachineNames,
                        false, startTimeoutMinutes, TimeUnit.MINUTES);
                }
                logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterInfo.getClusterName()));
            }
            catch (AdminException e) {
                logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
                throw e;
            }
            catch (Exception e) {
                throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            }
        }
        finally {
            if (configStore != null && clusterName != null) {
                configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Restarts all defined clusters in the site.
     *
     * @throws AdminException  if restarting the clusters fails
     */
    public void restartAllClusters() throws AdminException {
        try {
            Cluster[] clusters = getAllClusters();
            if (clusters.length == 0) {
                return; // no clusters to restart
            }
            List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
            for (Cluster c : clusters) {
                tasks.add(new RestartClusterTask(c));
            }
            List<Future<Void>> list =
                CallableUtil.execute(tasks, (stopTimeoutMinutes + startTimeoutMinutes) * 2, TimeUnit.MINUTES);
            // Wait for all restarts to finish (we have enough timeout for all start/stop timeouts)
            for (Future<Void> f : list) {
                try {
                    f.get();
                }
                catch (Exception e) {
                    throw new AdminException(AgsadminLogCode.CLUSTERS_RESTART_TIMEOUT.message(), e);
                }
            }
        }
        catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Restart cluster task.
     */
    private class RestartClusterTask implements Callable<Void> {
        /**
         * Cluster to restart.
         */
        private Cluster cluster = null;

        /**
         * Constructs the task.
         *
         * @param cluster  cluster to restart
         */
        public RestartClusterTask(Cluster cluster) {
            Args.checkForNull(cluster);
            this.cluster = cluster;
        }

        /**
         * Performs the restart using this task.
         *
         * @return  null
         * @throws Exception  if restart fails
         */
        @Override
        public Void call() throws Exception {
            // Restart the cluster: stop it first and then start it
            String clusterName = cluster.getClusterInfo().getClusterName();
            stopCluster(clusterName);
            startCluster(clusterName);
            return null;
        }
    }

    /**
     * Stops a cluster.
     *
     * @param clusterName  cluster name
     * @throws AdminException  if stopping the server machines from the cluster fails
     */
    public void stopCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);
        try {
            try {
                configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
                ClusterInfo clusterInfo = getClusterInfo(clusterName);
                clusterInfo.setConfiguredState(State.STOPPED);
                configStore.putClusterInfo(clusterInfo);
                String[] clusterMachineNames = configStore.getClusterMachineNames(clusterName);
                if (clusterMachineNames.length > 0) {
                    SiteManager.getInstance().getServerMachineManager().stopServerMachines(clusterMachineNames,
                        false, stopTimeoutMinutes, TimeUnit.MINUTES);
                }
                logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName));
            }
            catch (AdminException e) {
                logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
                throw e;
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
                throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            }
        }
        finally {
            if (configStore != null && clusterName != null) {
                configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Starts all clusters in the site.
     *
     * @throws AdminException  if starting the clusters fails
     */
    public void startAllClusters() throws AdminException {
        String clusterName = null;
        try {
            configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
            ClusterInfo[] clusterInfos = configStore.getAllClusterInfos();
            for (ClusterInfo clusterInfo : clusterInfos) {
                clusterName = clusterInfo.getClusterName();
                getExistingCluster(clusterName);
                clusterInfo.setConfiguredState(State.STARTED);
                configStore.putClusterInfo(clusterInfo);
                String[] clusterMachineNames = configStore.getClusterMachineNames(clusterInfo.getClusterName());
                if (clusterMachineNames.length > 0) {
                    SiteManager.getInstance().getServerMachineManager().startServerMachines(clusterMachineNames,
                        false, startTimeoutMinutes, TimeUnit.MINUTES);
                }
                logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterName));
            }
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
        }
        finally {
            if (configStore != null) {
                configStore.releaseSiteWorkflowLock();
            }
        }
    }

    /**
     * Stops all clusters in the site.
     *
     * @throws AdminException  if stopping the clusters fails
     */
    public void stopAllClusters() throws AdminException {
        String clusterName = null;
        try {
            configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
            ClusterInfo[] clusterInfos = configStore.getAllClusterInfos();
            for (ClusterInfo clusterInfo : clusterInfos) {
                clusterName = clusterInfo.getClusterName();
                getExistingCluster(clusterName);
                clusterInfo.setConfiguredState(State.STOPPED);
                configStore.putClusterInfo(clusterInfo);
                String[] clusterMachineNames = configStore.getClusterMachineNames(clusterInfo.getClusterName());
                if (clusterMachineNames.length > 0) {
                    SiteManager.getInstance().getServerMachineManager().stopServerMachines(clusterMachineNames,
                        false, stopTimeoutMinutes, TimeUnit.MINUTES);
                }
                logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName));
            }
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
        }
        finally {
            if (configStore != null) {
                configStore.releaseSiteWorkflowLock();
            }
        }
    }

    /**
     * Edits a cluster communication protocol. If new protocol is null or is identical to existing one, no changes are made
     * to current protocol. Otherwise, the new protocol is validated before setting it on the cluster.
     * <p>
     *     When updating protocol for a cluster, the cluster is stopped and started again to have changes
     *     take effect.
     * </p>
     *
     * @param clusterName  name of the cluster for which protocol is to be changed
     * @param protocol  desired protocol for the cluster
     * @throws AdminException if validating or saving the protocol fails
     * @throws AdminException if the stoppage of the machine in the cluster fails
     * @throws AdminException if the starting of the machine in the cluster fails
     */
    public void editProtocol(String clusterName, ClusterProtocol protocol) throws AdminException {
        Args.checkForNull(clusterName);
        try {
            ClusterInfo clusterInfo = getClusterInfo(clusterName);
            if (protocol == null || protocolsEqual(protocol, clusterInfo.getProtocol())) {
                return; // no protocol changes
            }
            // Validate protocol and save cluster
            clusterInfo.setProtocol(validate(protocol, clusterInfo.getProtocol()));
            configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
            configStore.putClusterInfo(clusterInfo);
            stopCluster(clusterInfo.getClusterName());
            startCluster(clusterInfo.getClusterName());
            logger.log(Level.INFO, AgsadminLogCode.CLUSTER_PROT_EDIT_SUCCEEDED.params(clusterName));
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
            throw new AdminException(AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
        }
        finally {
            if (configStore != null && clusterName != null) {
                configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Checks whether two protocols are equal.
     *
     * @param p1  first protocol
     * @param p2  second protocol
     * @return  true if both protocols are equal
     */
    private boolean protocolsEqual(ClusterProtocol p1, ClusterProtocol p2) {
        Args.checkForNull(p1, p2);
        if (p1.getType() != p2.getType()) {
            return false;
        }
        switch (p1.getType()) {
            case TCP:
                if (p1.getTCPClusterPort() != p2.getTCPClusterPort()) {
                    return false;
                }
                break;
            case UDP_MULTICAST:
                if (!Objects.equals(p1.getUDPMcastAddress(), p2.getUDPMcastAddress()) || p1.getUDPMcastPort() != p2.getUDPMcastPort()) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Deletes a cluster from the site configuration.
     *
     * @param clusterName  cluster name
     * @throws AdminException  if removing cluster data from the configuration fails
     */
    public void deleteCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);
        try {
            try {
                configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
                Cluster cluster = getExistingCluster(clusterName);
                removeServerMachines(cluster.getClusterInfo().getClusterName(), cluster.getMachines());
                // Remove services from cluster and other site objects with references to it
                SiteManager.getInstance().getServiceManager().removeClusterReferences(clusterName);
                // Remove cluster data from the store
                configStore.removeCluster(clusterName);
                SoapConfigManager.clearSoapCache();
                RestConfigManager.reinitializeRest();
                logger.log(Level.INFO, AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED.params(clusterName));
            }
            catch (AdminException e) {
                logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
                throw e;
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
                throw new AdminException(AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
            }
        }
        finally {
            if (configStore != null && clusterName != null) {
                configStore.releaseClusterLock(clusterName);
            }
        }
    }

    /**
     * Constructs default cluster configuration that can be added to a site.
     * <p>
     *     This cluster will contain all registered server machines not configured in any other cluster.
     * </p>
     *
     * @return  constructed default cluster
     * @throws AdminException  if an error occurs while retrieving site data needed to construct the default cluster
     */
    public Cluster getDefaultCluster() throws AdminException {
        try {
            Cluster cluster = new Cluster(new ClusterInfo(""));
            // Get all registered machine names
            Set<String> registeredMachines = new HashSet<String>();
            for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
                registeredMachines.add(machine.getMachineName());
            }
            // Get all machine names that are already assigned to some cluster
            Set<String> clusteredMachines = new HashSet<String>();
            for (Cluster c : getAllClusters()) {
                clusteredMachines.addAll(Arrays.asList(c.getMachines()));
            }
            // Add to default cluster all machines that are not already assigned to a cluster
            for (String machine : registeredMachines) {
                boolean alreadyAdded = false;
                for (String clustered : clusteredMachines) {
                    if (machine.equals(clustered)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    cluster.addMachine(machine);
                }
            }
            // Assign a validated default protocol
            ClusterProtocol protocol = validate(null, null);
            cluster.getClusterInfo().setProtocol(protocol);
            return cluster;
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
        }
    }

    /**
     * Returns a cluster reference. If cluster does not exist, null is returned.
     *
     * @param clusterName  cluster name
     * @return cluster or null if it does not exist
     * @throws AdminException if retrieving cluster information from the site configuration fails
     */
    public Cluster getCluster(String clusterName) throws AdminException {
        Args.checkForNull(clusterName);
        try {
            return configStore.getCluster(clusterName);
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
        }
    }

    /**
     * Returns all cluster configurations.
     *
     * @return  array of clusters
     * @throws AdminException  if retrieving all clusters from the site configuration fails
     */
    public Cluster[] getAllClusters() throws AdminException {
        try {
            return configStore.getAllClusters();
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
        }
    }

    /**
     * Gets the cluster of which the given machine is a member.
     *
     * @param machineName  machine name
     * @return  cluster configuration if machine belongs to a cluster; otherwise returns null
     * @throws AdminException  if retrieving data from the site configuration fails
     */
    public Cluster getClusterForMachine(String machineName) throws AdminException {
        Args.checkForNull(machineName);
        try {
            return configStore.getClusterForMachine(machineName);
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName), e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName), e);
        }
    }

    /**
     * Adds a set of server machines to a cluster asynchronously.
     *
     * @param clusterName  cluster name
     * @param machineNames  array of machine names
     * @return  the operation ID generated by the async job manager
     * @throws AdminException  if submitting the asynchronous add machines operation fails
     */
    public String addServerMachinesAsync(String clusterName, String[] machineNames) throws AdminException {
        try {
            return SiteManager.getInstance().getAsyncJobsManager().submitOperation(
                strings[3], // encrypted string
                this, getClass().getMethod(strings[4], String.class, String[].class), // encrypted method name
                clusterName, machineNames);
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName));
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
        }
    }

    /**
     * Joins the given machines to the server cluster.
     *
     * @param clusterName  cluster name
     * @param machineNames  machine names
     * @throws AdminException  if adding server machines to the cluster in the site configuration fails
     */
    public void addServerMachines(String clusterName, String[] machineNames) throws AdminException {
        addServerMachines(clusterName, machineNames, true);
    }

    /**
     * Joins the given machines to the server cluster with the specified deploy flag.
     *
     * @param clusterName  cluster name
     * @param machineNames  machine names
     * @param deploy  true if services are to be deployed when the machines start
     * @throws AdminException  if adding server machines to the cluster fails
     */
    public void addServerMachinesEx(String clusterName, String[] machineNames, boolean deploy) throws AdminException {
        addServerMachines(clusterName, machineNames, deploy);
    }

    /**
     * Joins the given machines to the server cluster.
     *
     * @param clusterName  cluster name
     * @param machineNames  machine names
     * @param deployServices  true if services are to be deployed when the machines start
     * @throws AdminException  if adding any of the server machines fails
     */
    @WritesAsyncMessages
    public void addServerMachines(String clusterName, String[] machineNames, boolean deployServices)
            throws AdminException {
        Args.checkForNull(clusterName, machineNames);
        List<String> configuredMachines = new ArrayList<String>();
        try {
            if (machineNames.length == 0) {
                // Nothing to be added
                return;
            }
            try {
                if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
                    // Set total step count & hit 1st step
                    AsyncJobsManager.writeAsyncJobTotalStepCount(2);
                    AsyncJobsManager.incrementAsyncJobStepCount();
                }
                // Acquire locks on all server machines involved; hold them until the machines are added
                for (String machine : machineNames) {
                    // Hold all locks until we start the machines at the end
                    configStore.acquireClusterMachineLock(clusterName, machine, lockTimeoutMillis);
                }
                Cluster cluster = getExistingCluster(clusterName);
                ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
                String errMessages = "";
                int errCount = 0;
                List<String> machinesToStart = new ArrayList<String>();
                for (String machineName : machineNames) {
                    if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
                        // Write 1st step message
                        AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG.params(machineName).message());
                    }
                    if (cluster.hasMachine(machineName)) {
                        continue;
                    }
                    // Make sure machine is not already in an existing cluster
                    if (null != getClusterForMachine(machineName)) {
                        throw new AdminException(AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineName).message());
                    }
                    ServerMachine srvMachine = serverMachineManager.getServerMachine(machineName);
                    if (srvMachine == null) {
                        throw new AdminException(AgsadminLogCode.UNREGISTERED_MACHINE.params(machineName).message());
                    }
                    if (serverMachineManager.isAdminReachable(srvMachine)) {
                        // Add machine to cluster configuration
                        configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), srvMachine.getMachineName());
                        configuredMachines.add(srvMachine.getMachineName());
                        machinesToStart.add(srvMachine.getMachineName());
                    }
                    else {
                        // We do not throw immediately may be other machines reachable
                        errMessages += AgsadminLogCode.UNREADABLE_MACHINE.params(machineName).message();
                        errCount++;
                        continue;
                    }
                    // Add machine notification
                    Map<String, String> tags = new HashMap<String, String>();
                    tags.put(strings[8], machineName); // encrypted string
                    tags.put(strings[7], clusterName); // encrypted string
                    NotificationsUtil.notify(Notifications.MACHINE_ADDED_TO_CLUSTER, tags);
                }
                if (machinesToStart.size() == 0) {
                    if (errCount > 0) {
                        throw new AdminException(errMessages);
                    }
                    // All machines were already in the cluster
                    return;
                }
                if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
                    // We are starting machines now, move to 2nd step
                    AsyncJobsManager.incrementAsyncJobStepCount();
                }
                // Now we can do a safe start of the machines in the cluster
                // If single machine, then use start server machine for better error message;
                // for multiple machines call bulk start.
                if (machinesToStart.size() == 1) {
                    serverMachineManager.startServerMachine(machinesToStart.get(0), deployServices);
                }
                else {
                    serverMachineManager.startServerMachines(machinesToStart.toArray(new String[0]), deployServices,
                        startTimeoutMinutes, TimeUnit.MINUTES);
                }
                if (errCount > 0) {
                    // The started machines stay in the cluster; only the unreachable ones are reported
                    configuredMachines.clear();
                    throw new AdminException(errMessages);
                }
                SoapConfigManager.clearSoapCache();
                RestConfigManager.reinitializeRest();
                logger.log(Level.INFO, AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER.params(clusterName));
            }
            catch (AdminException e) {
                rollbackMachines(clusterName, configuredMachines);
                logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName));
                throw e;
            }
            catch (Exception e) {
                rollbackMachines(clusterName, configuredMachines);
                if (e instanceof AsyncJobCancelledException) {
                    // Job was cancelled
                    AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
                }
                logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
                throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
            }
        }
        finally {
            if (configStore != null && clusterName != null) {
                for (String machine : machineNames) {
                    configStore.releaseClusterMachineLock(clusterName, machine);
                }
            }
        }
    }

    /**
     * Rolls back the addition of the machines to the cluster.
     *
     * @param clusterName  cluster name
     * @param machineNames  configured machines preserved for roll back
     */
    private void rollbackMachines(String clusterName, List<String> machineNames) {
        // Rollback by undoing the changes
        for (String machine : machineNames) {
            try {
                configStore.removeClusterMachine(clusterName, machine);
            }
            catch (Exception e) {
                logger.debug(strings[1] + machine + strings[2] + clusterName + strings[0]); // encrypted string
                logger.debug(e);
            }
        }
    }

    /**
     * Removes a set of server machines from a cluster.
     *
     * @param clusterName  cluster name
     * @param machineNames  array of machine names
     * @throws AdminException  if removing any of the server machines fails
     */
    public void removeServerMachines(String clusterName, String[] machineNames) throws AdminException {
        Args.checkForNull(clusterName, machineNames);
        try {
            if (machineNames.length == 0) {
                // Nothing to be removed
                return;
            }
            try {
                Cluster cluster = getExistingCluster(clusterName);
                // Acquire locks on all server machines involved; hold them until we complete removal
                for (String machine : machineNames) {
                    configStore.acquireClusterMachineLock(clusterName, machine, lockTimeoutMillis);
                }
                ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
                List<String> removedMachines = new ArrayList<String>();
                for (String machineName : machineNames) {
                    // Make sure machine belongs to this cluster
                    boolean machineInCluster = false;
                    for (String existing : cluster.getMachines()) {
                        if (existing.equals(machineName)) {
                            machineInCluster = true;
                            break;
                        }
                    }
                    if (!machineInCluster) {
                        throw new AdminException(AgsadminLogCode.SERVER_MACHINE_NONLOCAL.params(machineName,
                            clusterName).message());
                    }
                    // Remove machine from cluster configuration
                    configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
                    removedMachines.add(machineName);
                    // Add removal notifications
                    Map<String, String> tags = new HashMap<String, String>();
                    tags.put(strings[9], machineName); // encrypted string
                    tags.put(strings[10], clusterName); // encrypted string
                    NotificationsUtil.notify(Notifications.MACHINE_REMOVED_FROM_CLUSTER, tags);
                }
                // If single machine, then use stop server machine for better error message;
                // for multiple machines call bulk stop.
                if (removedMachines.size() == 1) {
                    serverMachineManager.stopServerMachine(removedMachines.get(0), true);
                }
                else {
                    serverMachineManager.stopServerMachines(removedMachines.toArray(new String[0]), true,
                        stopTimeoutMinutes, TimeUnit.MINUTES);
                }
                SoapConfigManager.clearSoapCache();
                RestConfigManager.reinitializeRest();
            }
            catch (AdminException e) {
                logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
                throw e;
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
                throw new AdminException(AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
            }
        }
        finally {
            if (configStore != null && clusterName != null) {
                for (String machine : machineNames) {
                    configStore.releaseClusterMachineLock(clusterName, machine);
                }
            }
        }
    }

    /**
     * Gets the minimum cluster information required for performing cluster lookup.
     *
     * @return  map in which key is the cluster name and value is the properties
     *          for looking up EJBs in the given cluster
     * @throws AdminException  if retrieving the lookup information fails
     */
    public Map<String, Properties> getClusterLookupInfos() throws AdminException {
        try {
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            AppServer appServer = AppServer.getInstance();
            Map<String, Properties> clusterLookupInfo = new HashMap<String, Properties>();
            for (Cluster c : configStore.getAllClusters()) {
                String[] machineNames = c.getMachines();
                ArrayList<ServerMachineConfig> machines = new ArrayList<ServerMachineConfig>();
                for (String machineName : machineNames) {
                    machines.add(serverMachineManager.getServerMachineConfig(machineName));
                }
                // Get initialization properties for looking up cluster
                Properties jndiCtxEnv = appServer.getEJBLookupProperties(c, machines);
                clusterLookupInfo.put(c.getClusterInfo().getClusterName(), jndiCtxEnv);
            }
            return clusterLookupInfo;
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
            throw e;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
        }
    }

    /**
     * Applies the given cluster protocol to this machine for the given cluster by joining the local
     * application server to the cluster with the configurations of the cluster's server machines.
     *
     * @param cluster  cluster to apply protocol configuration to
     * @throws AdminException if applying the cluster protocol to the given machine fails
     */
    public void applyClusterProtocolLocal(Cluster cluster) throws AdminException {
        Args.checkForNull(cluster);
        Args.checkForNull(cluster.getClusterInfo().getProtocol());
        String localFQDN = null;
        boolean locked = false;
        try {
            // Make sure we have valid information for all server machines in the cluster
            localFQDN = AGSIPUtil.getFQLocalHost();
            String[] machines = cluster.getMachines();
            List<ServerMachineConfig> machineConfigs = new ArrayList<ServerMachineConfig>();
            for (int i = 0; i < machines.length; i++) {
                ServerMachineConfig smc = configStore.getServerMachineConfig(machines[i]);
                if (smc == null) {
                    // Remove any references to nonexistent server machines
                    removeServerMachineReference(machines[i]);
                }
                else {
                    machineConfigs.add(smc);
                }
            }
            if (!SiteManager.getInstance().isSiteReadOnlyAndCopyLocal()) {
                // Lock only when the site is not read-only with a local copy
                configStore.acquireServerMachineLock(localFQDN, lockTimeoutMillis);
                locked = true;
            }
            // Update cluster protocol
            AppServer.getInstance().joinCluster(cluster, machineConfigs.toArray(new ServerMachineConfig[0]), joinKey,
                sitePassword);
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName()), e);
            throw e;
        }
        catch (Exception e) {
            LogCode logCode = AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName());
            logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
        finally {
            if (locked && configStore != null && localFQDN != null) {
                configStore.releaseServerMachineLock(localFQDN);
            }
        }
    }

    /**
     * Removes any references to a server machine that has been deleted.
     *
     * @param machineName  server machine to remove
     * @throws AdminException if it fails to remove the server machine reference
     */
    public void removeServerMachineReference(String machineName) throws AdminException {
        Args.checkForNull(machineName);
        try {
            Cluster cluster = getClusterForMachine(machineName);
            if (cluster == null) {
                // Nothing to be removed
                return;
            }
            configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
            logger.log(Level.INFO, AgsadminLogCode.MACHINE_REMOVED_FROM_CLUSTER.params(machineName));
        }
        catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName), e);
            throw e;
        }
        catch (Exception e) {
            LogCode logCode = AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName);
            logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
    }

    /**
     * Refreshes the site configuration references for all the clusters.
     *
     * @throws AdminException  if refreshing the clusters, which includes refreshing the clusters' references,
     * fails
     */
    public void refresh() throws AdminException {
        try {
            for (Cluster cluster : configStore.getAllClusters()) {
                saveCluster(cluster, false);
            }
        }
        catch (AdminException e) {
            logger.debug(e.getLocalizedMessage());
            throw e;
        }
        catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Saves the cluster configuration and starts the cluster.
     *
     * @param clusterConfig     cluster configuration
     * @param create            true - create cluster, false otherwise (only save it)
     * @throws Exception        if an error occurs
     */
    private void saveCluster(Cluster clusterConfig, boolean create) throws Exception {
        Args.checkForNull(clusterConfig);

        try {
            switch (create ? 0 : 1) {
                case 0:
                    // New cluster
                    if (!create || !configStore.existsCluster(clusterConfig.getClusterInfo().getClusterName())) {
                        break;
                    }
                    // Cluster already exists
                    String message = AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(clusterConfig.getClusterInfo().getClusterName()).message();
                    logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(clusterConfig.getClusterInfo().getClusterName()));
                    throw new Exception(message);
                case 1:
                    break;
            }
            configStore.acquireClusterLock(clusterConfig.getClusterInfo().getClusterName(), lockTimeoutMillis);
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            for (String machine : clusterConfig.getMachines()) {
                ServerMachine serverMachine = serverMachineManager.getServerMachine(machine);
                if (serverMachine == null) {
                    String machineUnregisteredMsg = AgsadminLogCode.UNREGISTERED_MACHINE_ADDED.params(machine).message();
                    logger.debug(machineUnregisteredMsg);
                    throw new Exception(machineUnregisteredMsg);
                }
                if (create) {
                    // Server machine inside cluster already exists
                    if (null != getClusterForMachine(machine)) {
                        String machineExistCluster = AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machine).message();
                        logger.debug(machineExistCluster);
                        throw new Exception(machineExistCluster);
                    }
                }
            }
            ClusterProtocol clusterProtocol = null;
            if (create) {
                // New cluster
                clusterProtocol = validate(clusterConfig.getClusterInfo().getProtocol(), null);
            } else {
                clusterProtocol = clusterConfig.getClusterInfo().getProtocol();
            }
            clusterConfig.getClusterInfo().setProtocol(clusterProtocol);
            configStore.putClusterInfo(clusterConfig.getClusterInfo());
            for (String machine : clusterConfig.getMachines()) {
                configStore.putClusterMachine(clusterConfig.getClusterInfo().getClusterName(), machine);
            }

            this.startCluster(clusterConfig.getClusterInfo().getClusterName());
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
        }
        catch (AdminException e) {
            throw e;
        }
        catch (Exception e) {
            throw new AdminException(e);
        }
        finally {
            if (configStore != null && clusterConfig.getClusterInfo().getClusterName() != null) {
                configStore.releaseClusterLock(clusterConfig.getClusterInfo().getClusterName());
            }
        }
    }

    /**
     * Applies the given cluster protocol on the machines specified by the name. This is done by sending request to the
     * admin endpoint on the specific machine for it to apply the protocol.
     *
     * @param cluster  cluster configured with the desired protocol
     * @param machineNamesToApply names of the machines on which to apply the given protocol for the given cluster,
     * if null, the protocol is applied to all machines in the cluster
     * @throws Exception if applying the cluster protocol to the given machine fails
     */
    private void applyProtocolToMachines(Cluster cluster, String[] machineNamesToApply) throws Exception {
        // Null string array passed in means all machines in the cluster should be notified
        if (machineNamesToApply == null) {
            machineNamesToApply = cluster.getMachines();
        }
        // If there are no machines, nothing is notified
        if (machineNamesToApply.length == 0) {
            return; // nothing to do
        }

        String adminToken = AdminTokenUtil.generateAdminToken(configStore);
        List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
        for (String machine : machineNamesToApply) {
            tasks.add(new ApplyProtocolTask(machine, cluster, adminToken));
        }
        List<Future<Void>> list = CallableUtil.execute(tasks, startTimeoutMinutes, TimeUnit.MINUTES);
        // Protocol application is best-effort: machines that cannot be reached are skipped
        for (Future<Void> f : list) {
            try {
                f.get();
            }
            catch (Exception e) {
                if (!ExceptionUtil.contains(e, IOException.class)) {
                    throw new AdminException(AgsadminLogCode.APPLY_PROTOCOL_FAIL.message(), e);
                }
            }
        }
    }

    /**
     * Apply protocol task.
     */
    private class ApplyProtocolTask implements Callable<Void> {
        /**
         * Machine name.
         */
        private String machineName = null;
        /**
         * Cluster to configure on a machine.
         */
        private Cluster cluster = null;
        /**
         * Admin token for the site.
         */
        private String adminToken = null;

        /**
         * Constructs the task.
         *
         * @param machineName machine name
         * @param cluster     cluster to configure on a machine
         * @param adminToken  admin token
         */
        public ApplyProtocolTask(String machineName, Cluster cluster, String adminToken) {
            Args.checkForNull(machineName, cluster, adminToken);
            this.machineName = machineName;
            this.cluster = cluster;
            this.adminToken = adminToken;
        }

        /**
         * Performs the protocol application using this task.
         *
         * @return  null
         * @throws Exception  if applying the protocol fails
         */
        @Override
        public Void call() throws Exception {
            // Apply locally when the machine is this host
            if (IPUtil.isLocalHost(machineName)) {
                applyClusterProtocolLocal(cluster);
                return null;
            }
            ServerMachineManager serverMachineManager =
                SiteManager.getInstance().getServerMachineManager();
            ServerMachine machine = serverMachineManager.getServerMachine(machineName);
            if (machine == null) {
                throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName).message());
            }
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try {
                client.applyClusterProtocolLocal(cluster);
            }
            catch (AdminClientException e) {
                if (ExceptionUtil.contains(e, IOException.class)) {
                    // Node may be down, make sure we sync it up when it comes back up
                    serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
                    logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                }
                throw e;
            }
            return null;
        }
    }

    /**
     * Validates a cluster protocol. Undefined parameters are filled in with available values;
     * if a given parameter is already in use, an exception is thrown indicating its value.
     *
     * @param protocol  protocol to validate
     * @param currentProtocol current protocol in use; used to provide less restrictive protocol verification when
     * editing an existing cluster
     * @return  ClusterProtocol with all the defaults filled in
     * @throws Exception  if the protocol is invalid or no valid protocol can be found
     */
    public ClusterProtocol validate(ClusterProtocol protocol, ClusterProtocol currentProtocol) throws Exception {
        if ((protocol != null) && (currentProtocol != null) && protocolsEqual(protocol, currentProtocol)) {
            return protocol; // editing cluster but nothing to edit
        }
        // Without a new protocol, keep the current one or start from the default protocol type
        if (protocol == null) {
            if (currentProtocol != null) {
                return currentProtocol;
            }
            protocol = new ClusterProtocol(defaultProtocolType);
        }
        // Collect all ports and IP addresses already used by server machines and cluster protocols in the site
        Set<Integer> portsInUse = new HashSet<Integer>();
        Set<String> addressesInUse = new HashSet<String>();
        collectInUsePorts(portsInUse, addressesInUse);
        // Find the next available port higher than all already used ports by the site
        Integer[] allPorts = portsInUse.toArray(new Integer[0]);
        Arrays.sort(allPorts);
        int startingPort = 4000;
        if (allPorts.length != 0) {
            startingPort = allPorts[allPorts.length - 1] + 1;
        }
        switch (protocol.getType()) {
            case TCP:
                // Use port per this cluster if undefined
                if (protocol.getTCPClusterPort() == -1) {
                    protocol.setTCPClusterPort(startingPort);
                }
                else if (portsInUse.contains(protocol.getTCPClusterPort())) {
                    // In editing cluster, this cluster's own port does not constrain us
                    if (currentProtocol == null || currentProtocol.getTCPClusterPort() != protocol.getTCPClusterPort()) {
                        throw new Exception(AgsadminLogCode.TCP_PORT_IN_USE.params(protocol.getTCPClusterPort()).message());
                    }
                }
                return protocol;
            case UDP_MULTICAST:
                // Check port is already in use
                if (protocol.getUDPMcastPort() != -1 && portsInUse.contains(protocol.getUDPMcastPort())) {
                    // In editing cluster, this cluster's own port does not constrain us
                    if (currentProtocol == null || currentProtocol.getUDPMcastPort() != protocol.getUDPMcastPort()) {
                        throw new Exception(AgsadminLogCode.UDP_PORT_IN_USE.params(protocol.getUDPMcastPort()).message());
                    }
                }
                // Check IP address is already in use
                if (protocol.getUDPMcastAddress() != null && addressesInUse.contains(protocol.getUDPMcastAddress())) {
                    // In editing cluster, this cluster's own address does not constrain us
                    if (currentProtocol == null || !protocol.getUDPMcastAddress().equalsIgnoreCase(currentProtocol.getUDPMcastAddress())) {
                        throw new Exception(AgsadminLogCode.UDP_ADDR_IN_USE.params(protocol.getUDPMcastAddress()).message());
                    }
                }
                // If both port and IP are defined, check that the multicast address and port are free
                if ((protocol.getUDPMcastPort() != -1) && (protocol.getUDPMcastAddress() != null)) {
                    if (!IPUtil.isMulticastIPInUse(protocol.getUDPMcastAddress(), protocol.getUDPMcastPort())) {
                        return protocol;
                    }
                    throw new Exception(AgsadminLogCode.MCAST_ADDR_PORT_IN_USE.message());
                }
                break;
            default:
                throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
        }
        // At this point either multicast address or port are undefined, find one that is available;
        // the one that is given is kept
        String ipAddr = protocol.getUDPMcastAddress() != null ? protocol.getUDPMcastAddress() : strings[5]; // encrypted string
        while (protocol.getUDPMcastAddress() == null && addressesInUse.contains(ipAddr)) {
            ipAddr = IPUtil.getNextIP(ipAddr, strings[6]); // encrypted string
        }
        int lastPort = protocol.getUDPMcastPort() != -1 ? protocol.getUDPMcastPort() : 65535;
        for (int port = protocol.getUDPMcastPort() != -1 ? lastPort : startingPort; port <= lastPort; port++) {
            if (!IPUtil.isMulticastIPInUse(ipAddr, port)) {
                protocol.setUDPMcastAddress(ipAddr);
                protocol.setUDPMcastPort(port);
                return protocol;
            }
        }
        // If we get here, we've failed to find a valid protocol
        throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
    }

    /**
     * Finds all of the ports and multicast addresses in use by the server machines and the
     * configured clusters in this site.
     *
     * @param portsInUse Set of integers that will have ports added to it
     * @param addressesInUse Set of strings that will have the multicast addresses added to it
     * @throws Exception  if an error occurs accessing the site configuration for this site
     */
    private void collectInUsePorts(Set<Integer> portsInUse, Set<String> addressesInUse) throws Exception {
        Args.checkForNull(portsInUse, addressesInUse);
        // Ports used by the server machines
        for (ServerMachine serverMachine : configStore.getAllServerMachines()) {
            portsInUse.addAll(configStore.getServerMachineConfig(serverMachine.getMachineName()).getAllPorts().values());
        }
        // Ports and addresses used by the cluster protocols
        Cluster[] clusters = configStore.getAllClusters();
        for (Cluster cluster : clusters) {
            ClusterProtocol p = cluster.getClusterInfo().getProtocol();
            switch (p.getType()) {
                case TCP:
                    portsInUse.add(p.getTCPClusterPort());
                    break;
                case UDP_MULTICAST:
                    portsInUse.add(p.getUDPMcastPort());
                    addressesInUse.add(p.getUDPMcastAddress());
                    break;
            }
        }
    }

    /**
     * Gets cluster configuration. Throws an exception if cluster does not exist.
     *
     * @param clusterName the cluster name which configuration to retrieve
     * @return the retrieved cluster configuration
     * @throws AdminException if the retrieval of the cluster configuration fails
     * @throws AdminException if the cluster does not exist
     */
    private Cluster getExistingCluster(String clusterName) throws AdminException {
        Cluster cluster = configStore.getCluster(clusterName);
        if (cluster == null) {
            throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
        }
        return cluster;
    }

    /**
     * Returns cluster information from the site configuration.
     *
     * @param clusterName  cluster name
     * @return  cluster info or if none found, exception is thrown
     * @throws AdminException  if retrieving cluster info from the site configuration fails
     * @throws AdminException if the cluster does not exist
     */
    public ClusterInfo getClusterInfo(String clusterName) throws AdminException {
        ClusterInfo clusterInfo = configStore.getClusterInfo(clusterName);
        if (clusterInfo == null) {
            throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
        }
        return clusterInfo;
    }

    static {
        // Encoded string table; each entry is decoded with a repeating five-character XOR key
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
