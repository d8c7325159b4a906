package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.StoreService;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The provider of the services that the services data store reads through the {@link SDSServiceManager}
 * bridge: it keeps them in the configuration store, and clears the bridge's cached copy of a service that
 * changes or goes.
 */
public class SDSServiceProvider extends StoreService {

    private static final SDSServiceProvider instance = new SDSServiceProvider();

    public static SDSServiceProvider getInstance() {
        return instance;
    }

    @Override
    public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
        super.initialize(configStore, dataspaceManager);
        SDSServiceManager.getInstance().initialize(configStore);
    }

    @Override
    public void editService(String datasetId, Service service) throws Exception {
        super.editService(datasetId, service);
        SDSServiceManager.getInstance().clearServiceCache(null, service.getName());
    }

    @Override
    public void deleteService(String datasetId, Service service) throws Exception {
        super.deleteService(datasetId, service);
        SDSServiceManager.getInstance().clearServiceCache(null, service.getName());
    }
}
