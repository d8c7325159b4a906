package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/**
 * A service as a resource that permissions are granted on.
 */
public class Resource extends FQServiceName {

    /**
     * @param folderName the service's folder; null or "" is the root folder
     */
    public Resource(String folderName, String serviceName, String serviceType) {
        super(folderName, serviceName, serviceType);
    }
}
