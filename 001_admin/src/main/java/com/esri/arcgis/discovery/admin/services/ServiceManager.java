package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleInfo;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleInfos;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleType;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Manages the site's services and folders, which the configuration store holds. A service is kept by the
 * provider that manages it (the site's own store provider if it names none), goes through the lifecycle
 * steps of the {@link ConfigFactoryProcessor}, and runs as a bean in this machine's application server: it is
 * started by deploying its archive there, and stopped by undeploying it. Creating and editing a service are
 * recorded in its lifecycle history.
 */
public class ServiceManager implements ResourceManager {

    private static final long TIMEOUT_MILLIS = 60000;
    private static final long POLL_MILLIS = 200;

    private ConfigStore configStore;
    private SiteManager siteManager;
    private final StoreService storeProvider = new StoreService();

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
        this.siteManager = siteManager;
        storeProvider.initialize(configStore, null);
        ServiceManagementProviderFactory.getInstance().initialize(configStore, siteManager);
    }

    @Override
    public void refresh(ConfigStore configStore) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Returns the folder, the root folder for null or "", or null if there is no such folder.
     */
    public Folder getFolder(String folderName) throws AdminException {
        if (folderName == null || folderName.isEmpty())
            return new Folder("");
        for (Folder folder : configStore.getAllFolders()) {
            if (folder.getName().equals(folderName))
                return folder;
        }
        return null;
    }

    public void createFolder(Folder folder) throws AdminException {
        configStore.putFolder(folder);
    }

    /**
     * Returns the service, or null if there is no such service.
     */
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
        return configStore.getService(folderName, serviceName, serviceType);
    }

    /**
     * Creates the service, stopped, in an existing folder; then starts it if asked to.
     */
    public void createService(String folderName, Service service, boolean start) throws AdminException {
        if (getFolder(folderName) == null)
            throw new AdminException(AgsadminLogCode.FOLDER_NOT_FOUND.params(folderName).message());
        try {
            Service added = ConfigFactoryProcessor.getInstance().onAdd(folderName, service);
            added.setConfiguredState(State.STOPPED);
            getProvider(added).createService(folderName, added, null);
            recordLifeCycle(folderName, added, ServiceLifeCycleType.CREATED);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVICE_CREATE_FAILED.params(service.getName()), e);
        }
        if (start)
            startService(folderName, service.getName(), service.getType());
    }

    /**
     * Replaces the service's configuration; a started service is started again with it.
     */
    public void editService(String folderName, Service service) throws AdminException {
        Service existing = getExistingService(folderName, service.getName(), service.getType());
        boolean started = existing.getConfiguredState() == State.STARTED;
        if (started)
            stopService(folderName, service.getName(), service.getType());
        try {
            service.setConfiguredState(State.STOPPED);
            getProvider(service).editService(folderName, service);
            recordLifeCycle(folderName, service, ServiceLifeCycleType.EDITED);
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVICE_EDIT_FAILED.params(service.getName()), e);
        }
        if (started)
            startService(folderName, service.getName(), service.getType());
    }

    public void startServices(List<FQServiceName> services) throws AdminException {
        for (FQServiceName name : services)
            startService(name.getFolderName(), name.getServiceName(), name.getServiceType());
    }

    /**
     * Deploys the service to this machine's application server and waits until its bean is bound.
     */
    public void startService(String folderName, String serviceName, String serviceType) throws AdminException {
        Service service = getExistingService(folderName, serviceName, serviceType);
        String instDir = PathFinder.getAppServerDir(true);
        try {
            ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
            processor.beforeStart(folderName, service);
            AppServer appServer = AppServer.getInstance();
            appServer.deployService(archiveName(folderName, service), instDir, null,
                    new ByteArrayInputStream(appServer.createServiceArchive(folderName, service)), false);
            if (!awaitBean(appServer, folderName, service, instDir, true)) {
                appServer.undeployService(archiveName(folderName, service), instDir, null);
                throw new AdminException(AgsadminLogCode.SERVICE_START_TIMEOUT.params(serviceName).message());
            }
            getProvider(service).startService(folderName, service);
            processor.onStart(folderName, service);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVICE_START_FAILED.params(serviceName), e);
        }
    }

    /**
     * Undeploys the service from this machine's application server and waits until its bean is unbound.
     */
    public void stopService(String folderName, String serviceName, String serviceType) throws AdminException {
        Service service = getExistingService(folderName, serviceName, serviceType);
        try {
            ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
            processor.beforeStop(folderName, service);
            AppServer appServer = AppServer.getInstance();
            String instDir = PathFinder.getAppServerDir(true);
            appServer.undeployService(archiveName(folderName, service), instDir, null);
            if (!awaitBean(appServer, folderName, service, instDir, false))
                throw new AdminException(AgsadminLogCode.SERVICE_STOP_FAILED.params(serviceName).message());
            service.setConfiguredState(State.STOPPED);
            configStore.putService(folderName, service);
            processor.onStop(folderName, service);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVICE_STOP_FAILED.params(serviceName), e);
        }
    }

    /**
     * Stops the started ones of the services, deletes them, and cleans their permissions.
     *
     * @param ignoreMissing whether a name of no service is passed over; otherwise it is an error
     */
    public void deleteServicesEx(List<FQServiceName> services, boolean ignoreMissing) throws AdminException {
        for (FQServiceName name : services) {
            Service service = getService(name.getFolderName(), name.getServiceName(), name.getServiceType());
            if (service == null && ignoreMissing)
                continue;
            if (service == null)
                throw new AdminException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(name.getServiceName(), name.getServiceType(), name.getFolderName()).message());
            if (service.getConfiguredState() == State.STARTED)
                stopService(name.getFolderName(), name.getServiceName(), name.getServiceType());
            try {
                getProvider(service).deleteService(name.getFolderName(), service);
                ConfigFactoryProcessor.getInstance().onRemove(name.getFolderName(), service);
            } catch (Exception e) {
                throw new AdminException(AgsadminLogCode.SERVICE_DELETE_FAILED.params(name.getServiceName()), e);
            }
            siteManager.getPermissionManager().cleanPermission(new Resource(name.getFolderName(), name.getServiceName(), name.getServiceType()));
        }
    }

    /**
     * Returns the service's item info; an empty one if it has none.
     */
    public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
        getExistingService(folderName, serviceName, serviceType);
        return configStore.getServiceItemInfo(folderName, serviceName, serviceType);
    }

    /**
     * Keeps the service's item info, with its thumbnail if one is given.
     */
    public void updateServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo)
            throws AdminException {
        getExistingService(folderName, serviceName, serviceType);
        configStore.putServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
    }

    /**
     * Keeps a file with the service's item info, in the given folder of it.
     */
    public void uploadServiceItem(String folderName, String serviceName, String serviceType, String parentPath, String itemName,
            InputStream content) throws AdminException {
        getExistingService(folderName, serviceName, serviceType);
        configStore.putServiceItemInfoUploadedContent(folderName, serviceName, serviceType, parentPath + File.separator + itemName, content);
    }

    /**
     * Moves the services of a cluster that goes to the default cluster.
     */
    public void removeClusterReferences(String clusterName) throws AdminException {
        List<Folder> folders = new ArrayList<Folder>(Arrays.asList(configStore.getAllFolders()));
        folders.add(new Folder(""));
        for (Folder folder : folders) {
            for (Service service : configStore.getAllServices(folder.getName())) {
                if (clusterName.equals(service.getClusterName())) {
                    service.setClusterName(Service.DEFAULT_CLUSTER);
                    configStore.putService(folder.getName(), service);
                }
            }
        }
    }

    /**
     * Returns the feature services whose properties name the relational catalog key, as objects with their
     * <code>folderName</code> and <code>serviceName</code>.
     */
    public JSONArray getDependentFeatureServices(String catalogKey) throws AdminException {
        JSONArray dependents = new JSONArray();
        List<Folder> folders = new ArrayList<Folder>(Arrays.asList(configStore.getAllFolders()));
        folders.add(new Folder(""));
        for (Folder folder : folders) {
            for (Service service : configStore.getAllServices(folder.getName())) {
                if (service.getType().equals(GISServiceTypes.FeatureServer.toString())
                        && service.getJsonProperties().toString().contains(catalogKey))
                    dependents.put(new JSONObject().put("folderName", folder.getName()).put("serviceName", service.getName()));
            }
        }
        return dependents;
    }

    /**
     * Returns the service if the user that the current operation acts for (the user context) may use it with
     * the privilege, by the site's permissions: a service that grants no one is open to every user; null
     * otherwise. The portal has identified the user, so the optional arguments (the request's portal token
     * and referer) and the decrypt flag are not read here.
     */
    public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
            Privilege privilege, Map<String, String> optionalArgs, boolean decrypt) throws AdminException {
        Service service = getService(folderName, serviceName, serviceType);
        if (service == null || privilege != Privilege.ACCESS)
            return null;
        Resource resource = new Resource(folderName, serviceName, serviceType);
        boolean permitted = configStore.getPermissions(resource).length == 0
                || siteManager.getPermissionManager().hasPermission(resource, UserContext.getUserName());
        return permitted ? service : null;
    }

    /**
     * Tells whether the relational catalog that a relational feature service draws on can be reached by the
     * caller: the catalog is an item of the portal, which must accept the caller's token from the referer.
     */
    public boolean isSourceRelationalCatalogAccessible(Service featureService, ArcGISPortal portal, String token,
            String referer) {
        try {
            portal.validateToken(token, referer);
            return true;
        } catch (AGSSecurityException e) {
            return false;
        }
    }

    private Service getExistingService(String folderName, String serviceName, String serviceType) throws AdminException {
        Service service = getService(folderName, serviceName, serviceType);
        if (service == null)
            throw new AdminException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(serviceName, serviceType, folderName).message());
        return service;
    }

    private ServiceManagementProvider getProvider(Service service) throws AdminException {
        ServiceManagementProvider provider = ServiceManagementProviderFactory.getInstance().getServiceManagementProviderOpt(service);
        return provider == null ? storeProvider : provider;
    }

    private void recordLifeCycle(String folderName, Service service, ServiceLifeCycleType type) throws AdminException {
        ServiceLifeCycleInfos infos = ServiceLifeCycleInfos.fromJSONString(
                configStore.getServiceLifeCycleInfos(folderName, service.getName(), service.getType()));
        ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
        info.setServiceLifeCycleType(type);
        info.setUser(UserContext.getUserName());
        info.setTimestamp(System.currentTimeMillis());
        infos.add(info);
        configStore.putServiceLifeCycleInfos(folderName, service.getName(), service.getType(), infos.toJSON().toString());
    }

    /**
     * Waits until the service's bean is bound, or unbound; returns false if that does not happen in time.
     */
    private static boolean awaitBean(AppServer appServer, String folderName, Service service, String instDir, boolean bound)
            throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while ((appServer.isServiceStarted(folderName, service.getName(), service.getType(), instDir, null) == 1) != bound) {
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(POLL_MILLIS);
        }
        return true;
    }

    private static String archiveName(String folderName, Service service) {
        return ServiceNameBuilder.getServiceLookupName(folderName, service.getName(), service.getType()) + ".sa";
    }
}
