package com.esri.arcgis.discovery.util;

/**
 * Builds the names of services.
 */
public class ServiceNameBuilder {

    /**
     * Returns the service's name as its REST path: <code>folder/name/type</code>, or <code>name/type</code>
     * for the root folder (null or "").
     */
    public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {
        String name = serviceName + "/" + serviceType;
        return folderName == null || folderName.isEmpty() ? name : folderName + "/" + name;
    }

    /**
     * Returns the service's fully qualified name: <code>folder/name.type</code>, or <code>name.type</code> for
     * the root folder (null or "").
     */
    public static String buildFQServiceName(String folderName, String serviceName, String serviceType) {
        String name = serviceName + "." + serviceType;
        return folderName == null || folderName.isEmpty() ? name : folderName + "/" + name;
    }

    /**
     * Returns the name that a service's bean is bound under in the application server:
     * <code>folder#name.type</code>, or <code>name.type</code> for the root folder (null or ""). It holds no
     * '/', which JNDI would take for a separator.
     */
    public static String getServiceLookupName(String folderName, String serviceName, String serviceType) {
        String name = serviceName + "." + serviceType;
        return folderName == null || folderName.isEmpty() ? name : folderName + "#" + name;
    }
}
