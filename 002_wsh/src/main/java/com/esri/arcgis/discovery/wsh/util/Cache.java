package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the web service handler keeps between requests: the services directory, the lookup names of services
 * and the feature privileges of users.
 */
public class Cache {

    private static volatile ServicesDirectory servicesDirectory = null;
    private static final Map<String, String> lookupNames = new ConcurrentHashMap<String, String>();
    private static final Map<String, JSONArray> userPrivileges = new ConcurrentHashMap<String, JSONArray>();

    /**
     * Returns the services directory, or null if none is kept.
     */
    public static ServicesDirectory getServicesDirectory() {
        return servicesDirectory;
    }

    public static void putServicesDirectory(ServicesDirectory directory) {
        servicesDirectory = directory;
    }

    /**
     * Returns the lookup name of the service, or null if none is kept.
     */
    public static String getServiceLookupName(String fqsn) {
        return lookupNames.get(fqsn);
    }

    public static void putServiceLookupName(String fqsn, String lookupName) {
        lookupNames.put(fqsn, lookupName);
    }

    /**
     * Returns the privileges kept under the key, or null.
     */
    public static JSONArray getUserPrivileges(String key) {
        return userPrivileges.get(key);
    }

    public static void putUserPrivileges(String key, JSONArray privileges) {
        userPrivileges.put(key, privileges);
    }
}
