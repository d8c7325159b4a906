package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The site's configuration store: the records that the site's machines share, and the locks that keep
 * their changes apart. Locks are re-entrant; acquiring one waits up to the given milliseconds, and
 * releasing one that the calling thread does not hold does nothing.
 */
public interface ConfigStore {

    /**
     * Checks that the connection names a location this store can use.
     */
    void validate(ConfigStoreConnection conn) throws AdminException;

    void connect(ConfigStoreConnection conn) throws AdminException;

    void connect(ConfigStoreConnection conn, boolean allowCacheMode) throws AdminException;

    /**
     * Returns the site's password, or null if the site has none.
     */
    String getSitePassword() throws AdminException;

    void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException;

    void releaseSiteWorkflowLock() throws AdminException;

    void acquireClusterLock(String clusterName, long timeoutMillis) throws AdminException;

    void releaseClusterLock(String clusterName) throws AdminException;

    void acquireClusterMachineLock(String clusterName, String machineName, long timeoutMillis) throws AdminException;

    void releaseClusterMachineLock(String clusterName, String machineName) throws AdminException;

    void acquireServerMachineLock(String machineName, long timeoutMillis) throws AdminException;

    void releaseServerMachineLock(String machineName) throws AdminException;

    void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException;

    void releaseMetricLock(String metricName) throws AdminException;

    /**
     * Returns the machine, or null if it is not registered.
     */
    ServerMachine getServerMachine(String machineName) throws AdminException;

    ServerMachine[] getAllServerMachines() throws AdminException;

    void putServerMachine(ServerMachine machine) throws AdminException;

    /**
     * Removes the machine with its configuration.
     */
    void removeServerMachine(String machineName) throws AdminException;

    /**
     * Returns the machine's configuration, or null if it has none.
     */
    ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException;

    void putServerMachineConfig(ServerMachineConfig config) throws AdminException;

    /**
     * Returns the cluster with its machines, or null if there is no such cluster.
     */
    Cluster getCluster(String clusterName) throws AdminException;

    Cluster[] getAllClusters() throws AdminException;

    /**
     * Returns the cluster's settings, or null if there is no such cluster.
     */
    ClusterInfo getClusterInfo(String clusterName) throws AdminException;

    ClusterInfo[] getAllClusterInfos() throws AdminException;

    boolean existsCluster(String clusterName) throws AdminException;

    void putClusterInfo(ClusterInfo clusterInfo) throws AdminException;

    void removeCluster(String clusterName) throws AdminException;

    String[] getClusterMachineNames(String clusterName) throws AdminException;

    void putClusterMachine(String clusterName, String machineName) throws AdminException;

    void removeClusterMachine(String clusterName, String machineName) throws AdminException;

    /**
     * Returns the cluster that holds the machine, or null if none does.
     */
    Cluster getClusterForMachine(String machineName) throws AdminException;

    Folder[] getAllFolders() throws AdminException;

    boolean existsFolder(String folderName) throws AdminException;

    void putFolder(Folder folder) throws AdminException;

    /**
     * Returns the services of a folder; null or "" is the root folder.
     */
    Service[] getAllServices(String folderName) throws AdminException;

    /**
     * Returns the service, or null if there is no such service.
     */
    Service getService(String folderName, String serviceName, String serviceType) throws AdminException;

    void putService(String folderName, Service service) throws AdminException;

    /**
     * Removes the service with its lifecycle history.
     */
    void removeService(String folderName, String serviceName, String serviceType) throws AdminException;

    /**
     * Returns the service's lifecycle history as JSON text, or null if it has none.
     */
    String getServiceLifeCycleInfos(String folderName, String serviceName, String serviceType) throws AdminException;

    void putServiceLifeCycleInfos(String folderName, String serviceName, String serviceType, String infos) throws AdminException;

    ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

    void putServerDirectory(ServerDirectory directory) throws AdminException;

    /**
     * Returns the site's system properties, or null if none are set.
     */
    SystemProperties getSystemProperties() throws AdminException;

    void putSystemProperties(SystemProperties properties) throws AdminException;

    /**
     * Records a new asynchronous job.
     */
    void putAsyncJob(String jobId) throws AdminException;

    String[] getAllAsyncJobs() throws AdminException;

    void putAsyncJobName(String jobId, String name) throws AdminException;

    String getAsyncJobName(String jobId) throws AdminException;

    void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

    /**
     * Returns the job's status, or null if it has none.
     */
    AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

    /**
     * Sets an attribute of a job; the value is read back with its type.
     */
    void putAsyncJobAttr(String jobId, String name, Object value) throws AdminException;

    Object getAsyncJobAttr(String jobId, String name) throws AdminException;

    Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

    void putAsyncJobMessage(String jobId, String message) throws AdminException;

    String[] getAsyncJobMessages(String jobId) throws AdminException;

    void putAsyncJobError(String jobId, String error) throws AdminException;

    String[] getAsyncJobErrors(String jobId) throws AdminException;

    void putAsyncJobResult(String jobId, Object result) throws AdminException;

    /**
     * Returns the job's result, or null if it has none yet.
     */
    Object getAsyncJobResult(String jobId) throws AdminException;

    /**
     * Returns the site's registered data items; an empty dataspace if none are registered.
     */
    Dataspace getDataspace() throws AdminException;

    void putDataspace(Dataspace dataspace) throws AdminException;

    /**
     * Returns the registered relational data store type, or null if there is no such type.
     */
    RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException;

    RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException;

    /**
     * Registers the type under its id.
     */
    void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException;

    void removeRelationalDatastoreType(String typeId) throws AdminException;

    void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException;

    /**
     * Returns the content of a file of the relational data store types, or null if there is no such file.
     */
    InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException;

    void removeRelationalDatastoreTypeFile(String fileName) throws AdminException;

    /**
     * Returns the site's security settings, or null if none are set.
     */
    SecurityConfig getSecurityConfig() throws AdminException;

    void putSecurityConfig(SecurityConfig config) throws AdminException;

    /**
     * Returns the configuration of the site's token manager, or null if none is set.
     */
    TokenManagerConfig getTokenManagerConfig() throws AdminException;

    void putTokenManagerConfig(TokenManagerConfig config) throws AdminException;

    /**
     * Returns the principals that may use the resource; none if no permission is granted on it.
     */
    String[] getPermissions(Resource resource) throws AdminException;

    /**
     * Sets the principals that may use the resource; with none, the resource's record is removed.
     */
    void putPermissions(Resource resource, String[] principals) throws AdminException;

    /**
     * Records an uploaded item.
     */
    void putPkg(Item item) throws AdminException;

    Item[] getAllPkgs() throws AdminException;

    boolean existsPkg(String itemId) throws AdminException;

    /**
     * Returns the service's item info; an empty one if it has none.
     */
    ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

    /**
     * Keeps the service's item info, and its thumbnail if one is given.
     */
    void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo) throws AdminException;

    /**
     * Returns the paths, relative to the service's item info and separated by the platform's separator, of the
     * files uploaded with it.
     */
    String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException;

    /**
     * Opens a file uploaded with the service's item info, or returns null if there is no such file.
     */
    ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
            String relativePath) throws AdminException;

    void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String relativePath,
            InputStream content) throws AdminException;

    /**
     * Returns the site's log settings, or null if none are set.
     */
    LogConfig getLogConfig() throws AdminException;

    void putLogConfig(LogConfig config) throws AdminException;

    /**
     * Tells whether files written to the server directories are also kept in the store: the site's system
     * property <code>backupServerDirectories</code> says so.
     */
    boolean doBackupServerDirectories() throws AdminException;

    /**
     * Keeps a copy of a KMZ file under its item name.
     */
    void putKmzBackup(String itemName, String pathToKmz) throws AdminException;

    List<PlatformService> getAllPlatformServices() throws AdminException;

    /**
     * Returns the platform service, or null if the site has none of the id.
     */
    PlatformService getPlatformService(String id) throws AdminException;

    void putPlatformService(PlatformService service) throws AdminException;

    /**
     * Returns the state that the platform service is configured to be in; STOPPED if none was set.
     */
    State getPlatformServiceStatus(String id) throws AdminException;

    void putPlatformServiceStatus(PlatformService service, State state) throws AdminException;

    Metric[] getAllMetrics() throws AdminException;

    /**
     * Returns the metric, or null if there is no such metric.
     */
    Metric getMetric(String metricName) throws AdminException;

    boolean existsMetric(String metricName) throws AdminException;

    void putMetric(Metric metric) throws AdminException;

    void removeMetric(String metricName) throws AdminException;
}
