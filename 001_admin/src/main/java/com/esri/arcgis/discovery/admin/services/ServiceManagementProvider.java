package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * Interface that must be implemented by a provider to manage REST services.
 */
public interface ServiceManagementProvider
{

public void initialize(	ConfigStore configStore, DataspaceManager dataspaceManager);

/**
 * Creates the specified service.
 * @param datasetId Dataset ID
 * @param service Service to create.
 * @param cfgWorkspaceConnection Data source to configure in the service
 * @throws Exception If the service cannot be created.
 */

public void createService(  String datasetId, 
							Service service, 
							Map<String, Object> cfgWorkspaceConnection) throws Exception;


/**
 * Edits the specified service.
 * @param datasetId Dataset ID
 * @param service Service to edit.
 * @throws Exception If the service cannot be edited.
 */

public void editService(String datasetId, Service service) throws Exception;

/**
 * Starts the specified service
 * @param datasetId Dataset ID
 * @param service Service to start.
 * @throws Exception If the service cannot be started.
 */

public void startService(String datasetId, Service service) throws Exception;

/**
 * Deletes the specified service
 * @param datasetId Dataset ID
 * @param service Service to delete.
 * @throws Exception If the service cannot be deleted.
 */

public void deleteService(String datasetId, Service service) throws Exception;

public static final String 	SERVICE_ALREADY_EXISTS = "SERVICE_ALREADY_EXISTS";

}
