package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.StoreService;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * The provider of relational catalog services and the feature services on them: it keeps them in the
 * configuration store with the passwords of their data store encrypted, and clears the cached feature
 * services of a catalog that changes or goes.
 */
public class ServiceProviderImpl extends StoreService {

    private ServiceManagerImpl helper;

    @Override
    public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
        super.initialize(configStore, dataspaceManager);
        helper = ServiceManagerImpl.getInstance();
        helper.initialize(configStore);
    }

    @Override
    public void createService(String datasetId, Service service, Map<String, Object> cfgWorkspaceConnection) throws Exception {
        helper.encryptRelationalCatalogServiceUserProperties(service);
        super.createService(datasetId, service, cfgWorkspaceConnection);
    }

    @Override
    public void editService(String datasetId, Service service) throws Exception {
        helper.encryptRelationalCatalogServiceUserProperties(service);
        super.editService(datasetId, service);
        helper.clearCachedDependentFeatureServices(datasetId, service);
    }

    @Override
    public void deleteService(String datasetId, Service service) throws Exception {
        super.deleteService(datasetId, service);
        helper.clearCachedDependentFeatureServices(datasetId, service);
    }
}
