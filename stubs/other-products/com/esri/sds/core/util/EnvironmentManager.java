package com.esri.sds.core.util;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the services data store's view of the server's environment: its licence, its services
 * repository, its data source mappings and its uploaded items (another product, not served by any registry).
 * Only the members that this code base implements are declared.
 */
public interface EnvironmentManager {

    LicensedServer storeLicensedServer(String serverId) throws Exception;

    LicensedServer getLicensedServer() throws Exception;

    LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception;

    boolean servicesRepositoryAvailable() throws Exception;

    boolean isCorrectServicesRepository(String backupVersion, String repositoryPath, String repositoryMode, String serverCode) throws Exception;

    void storeSDSVersion(String sdsVersion, String version, String installDir, String serverPath) throws Exception;

    void close() throws Exception;

    void createEmptyServicesRepository() throws Exception;

    int deleteDatasourceMapping(String backupVersion, String repositoryPath, String repositoryMode) throws Exception;

    void createDatasourceMapping(String backupVersion, String repositoryPath, String repositoryMode, String serverCode) throws Exception;

    String getDatasource(String name, String displayName, String hostName) throws Exception;

    JSONArray getDatasourceMappings() throws Exception;

    InputStream getUploadedItemAsStream(String itemId) throws Exception;

    JSONObject getUploadedItemInfo(String itemId) throws Exception;
}
