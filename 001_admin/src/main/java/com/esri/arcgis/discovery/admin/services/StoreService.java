package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * The provider that keeps services in the site's configuration store, under the folder that the dataset id
 * names. It serves the services that no other provider manages; it configures no workspace into them.
 */
public class StoreService implements ServiceManagementProvider {

    protected ConfigStore configStore;

    @Override
    public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
        this.configStore = configStore;
    }

    @Override
    public void createService(String datasetId, Service service, Map<String, Object> cfgWorkspaceConnection) throws Exception {
        if (configStore.getService(datasetId, service.getName(), service.getType()) != null)
            throw new Exception(SERVICE_ALREADY_EXISTS);
        configStore.putService(datasetId, service);
    }

    @Override
    public void editService(String datasetId, Service service) throws Exception {
        configStore.putService(datasetId, service);
    }

    @Override
    public void startService(String datasetId, Service service) throws Exception {
        service.setConfiguredState(State.STARTED);
        configStore.putService(datasetId, service);
    }

    @Override
    public void deleteService(String datasetId, Service service) throws Exception {
        configStore.removeService(datasetId, service.getName(), service.getType());
    }
}
