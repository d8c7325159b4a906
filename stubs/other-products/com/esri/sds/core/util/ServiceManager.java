package com.esri.sds.core.util;

import org.json.JSONObject;

/**
 * STAND-IN for the services data store's view of the services that a server keeps for it (another product,
 * not served by any registry). Only the members that this code base implements are declared.
 */
public interface ServiceManager {

    void clearCache(String username) throws Exception;

    void clearServiceCache(String username, String serviceName) throws Exception;

    JSONObject getServices(String username) throws Exception;

    JSONObject getService(String username, String name) throws Exception;

    void storeService(String username, JSONObject service) throws Exception;

    void editService(String username, String name, JSONObject service) throws Exception;

    void updateService(String username, JSONObject service) throws Exception;

    void deleteService(String username, String name) throws Exception;

    void deleteServices(String username) throws Exception;
}
