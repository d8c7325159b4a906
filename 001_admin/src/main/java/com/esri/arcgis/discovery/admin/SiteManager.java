package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The site this machine belongs to: its configuration store and the managers of its resources. Each manager
 * is made and started on first use, so that one that cannot start does not stop the others.
 */
public class SiteManager {

    private static final SiteManager instance = new SiteManager();

    /** Switches that other classes read and flip; both start off. */
    public static boolean flag = false;
    public static boolean controlFlag = false;
    public static boolean flowFlag = false;

    /** How long a site-wide workflow waits for the site's lock, in milliseconds. */
    public static long _maxLockWaitTime = 5 * 60 * 1000;

    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private final Map<Class<?>, ResourceManager> managers = new ConcurrentHashMap<Class<?>, ResourceManager>();
    private volatile ConfigStore configStore = null;
    private volatile boolean ready = false;

    public static SiteManager getInstance() {
        return instance;
    }

    /**
     * Opens the site on this machine's default configuration store connection, and starts the licence
     * checks.
     *
     * @throws AdminException if the configuration store cannot be opened
     */
    public synchronized void start() throws AdminException {
        try {
            ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
            configStore = ConfigStoreFactory.getConfigStore(conn, true);
            KmlContentManager.getInstance().initialize(configStore);
            cleanupManagers();
            ready = true;
            getManager(LicenseManager.class, LicenseManager::new);
            logger.log(Level.INFO, AgsadminLogCode.SITE_STARTED.params(conn.getConnectionString()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.SITE_START_FAILED, e);
            throw e instanceof AdminException ? (AdminException) e : new AdminException(AgsadminLogCode.SITE_START_FAILED, e);
        }
    }

    /**
     * Reads the site's configuration again: each started manager refreshes from the store.
     */
    public void reinitialize() throws AdminException {
        for (ResourceManager manager : managers.values())
            manager.refresh(configStore);
    }

    /**
     * What a machine's synchronization with its site is asked with; it carries nothing.
     */
    public class SyncWithSiteRequestParams {
    }

    /**
     * Brings this machine in line with its site after it missed the site's changes: the site's configuration
     * is read again and this machine's SOAP handler reloads it.
     */
    public void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
        reinitialize();
        try {
            SoapConfigManager.clearSoapCacheLocal();
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER.params(e.getMessage()), e);
        }
    }

    /**
     * Leaves the site: the managers stop, and this machine has no site until the site is started again.
     */
    public synchronized void disconnectFromSite() throws AdminException {
        cleanupManagers();
        ready = false;
        configStore = null;
    }

    private void cleanupManagers() throws AdminException {
        for (ResourceManager manager : managers.values())
            manager.cleanup();
        managers.clear();
    }

    /**
     * Tells whether this machine has a site: its configuration store is open.
     */
    public boolean isSiteConfigured() {
        return configStore != null;
    }

    /**
     * Tells whether the site has been started and serves requests.
     */
    public boolean isSiteReady() {
        return ready;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Returns the manager of the server machines, or null if it cannot be started.
     */
    public ServerMachineManager getServerMachineManager() {
        return getManager(ServerMachineManager.class, ServerMachineManager::new);
    }

    /**
     * Returns the manager of asynchronous jobs, or null if it cannot be started.
     */
    public AsyncJobsManager getAsyncJobsManager() {
        return getManager(AsyncJobsManager.class, AsyncJobsManager::getInstance);
    }

    /**
     * Returns the manager of the site's data items, or null if it cannot be started.
     */
    public DataspaceManager getDataspaceManager() {
        return getManager(DataspaceManager.class, DataspaceManager::new);
    }

    /**
     * Returns the manager of the site's system settings, or null if it cannot be started.
     */
    public SystemManager getSystemManager() {
        return getManager(SystemManager.class, SystemManager::new);
    }

    /**
     * Returns the manager of the site's services, or null if it cannot be started.
     */
    public ServiceManager getServiceManager() {
        return getManager(ServiceManager.class, ServiceManager::new);
    }

    /**
     * Returns the manager of the site's clusters, or null if it cannot be started.
     */
    public ClusterManager getClusterManager() {
        return getManager(ClusterManager.class, ClusterManager::getInstance);
    }

    /**
     * Returns the manager of the site's platform services, or null if it cannot be started.
     */
    public PlatformServicesManager getPlatformServicesManager() {
        return getManager(PlatformServicesManager.class, PlatformServicesManager::getInstance);
    }

    /**
     * Returns the manager of the site's usage metrics, or null if it cannot be started.
     */
    public MetricManager getMetricManager() {
        return getManager(MetricManager.class, MetricManager::getInstance);
    }

    /**
     * Tells whether this machine works on a read-only local copy of the site's configuration; it never does,
     * the site's store is read and written where it is.
     */
    public boolean isSiteReadOnlyAndCopyLocal() {
        return false;
    }

    /**
     * Returns the manager of the files uploaded to the site, or null if it cannot be started.
     */
    public UploadsManager getUploadsManager() {
        return getManager(UploadsManager.class, UploadsManager::new);
    }

    /**
     * Returns the manager of the relational data store types, or null if it cannot be started.
     */
    public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager() {
        return getManager(RelationalDatastoreTypeResourceManager.class, RelationalDatastoreTypeResourceManager::getInstance);
    }

    /**
     * Returns the manager of the site's security.
     *
     * @throws AdminException if this machine has no site
     */
    public SiteSecurityManager getSecurityManager() throws AdminException {
        if (!isSiteConfigured())
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY.message());
        return getManager(SiteSecurityManager.class, SiteSecurityManager::new);
    }

    /**
     * Returns the manager of the permissions on the site's services.
     *
     * @throws AdminException if this machine has no site
     */
    public PermissionManager getPermissionManager() throws AdminException {
        return getSecurityManager().getPermissionManager();
    }

    @SuppressWarnings("unchecked")
    private <T extends ResourceManager> T getManager(Class<T> type, Supplier<T> factory) {
        T manager = (T) managers.get(type);
        if (manager != null)
            return manager;
        synchronized (managers) {
            manager = (T) managers.get(type);
            if (manager == null) {
                try {
                    manager = factory.get();
                    manager.initialize(configStore, this);
                    managers.put(type, manager);
                } catch (Exception | LinkageError e) {
                    logger.log(Level.SEVERE, AgsadminLogCode.RESOURCE_MANAGER_INIT_FAILED.params(type.getSimpleName()), e);
                    return null;
                }
            }
            return manager;
        }
    }
}
