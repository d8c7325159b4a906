package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the web service handler keeps between requests: the services directory, the lookup names of services,
 * the feature privileges of users, the services and keys whose tile requests passed the security check, and
 * the tile readers of services.
 */
public class Cache {

    private static volatile ServicesDirectory servicesDirectory = null;
    private static final Map<String, String> lookupNames = new ConcurrentHashMap<String, String>();
    private static final Map<String, JSONArray> userPrivileges = new ConcurrentHashMap<String, JSONArray>();
    private static final Set<String> anonymousServices = ConcurrentHashMap.newKeySet();
    private static final Set<String> authenticatedKeys = ConcurrentHashMap.newKeySet();
    private static final Map<String, TileReader> tileReaders = new ConcurrentHashMap<String, TileReader>();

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

    /**
     * Tells whether the service was found open to anonymous requests.
     */
    public static boolean isServiceAnonymous(String fqsn) {
        return anonymousServices.contains(fqsn);
    }

    public static void addToAnonymousServices(String fqsn) {
        anonymousServices.add(fqsn);
    }

    /**
     * Tells whether the service's authentication key (<code>fqsn:key</code>) was found allowed.
     */
    public static boolean isAuthenticationInfoForSecureServiceAvailable(String serviceAndKey) {
        return authenticatedKeys.contains(serviceAndKey);
    }

    public static void addToAuthenticationInfoForSecureService(String serviceAndKey) {
        authenticatedKeys.add(serviceAndKey);
    }

    /**
     * Returns the tile reader of the service, or null if none is kept.
     */
    public static TileReader getTileReader(String fqsn) {
        return tileReaders.get(fqsn);
    }

    public static void putTileReader(String fqsn, TileReader reader) {
        tileReaders.put(fqsn, reader);
    }
}
