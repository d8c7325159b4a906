/*
 * Keeps a service's folder, name and type as given, and compares, hashes and prints the service by
 * the one string that ServiceNameBuilder builds from those three parts. It converts to and from a
 * JSON object with folderName, serviceName and serviceType keys.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A service's fully qualified name: its folder, name and type. A null or empty folder is the root folder.
 */
public class FQServiceName {

    private final String folderName;
    private final String serviceName;
    private final String serviceType;

    public FQServiceName(String folderName, String serviceName, String serviceType) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * Returns <code>folder/name.type</code>, or <code>name.type</code> for the root folder.
     */
    public String getFQSN() {
        return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    }

    @Override
    public boolean equals(Object other) {
        // Two names are equal when their built strings match, so equality rests only on what the
        // builder makes of the three parts.
        return other instanceof FQServiceName && ((FQServiceName) other).getFQSN().equals(getFQSN());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, which keeps the two consistent.
        return getFQSN().hashCode();
    }

    @Override
    public String toString() {
        return getFQSN();
    }

    public static JSONObject toJSON(FQServiceName name) {
        // A null folder is written as "", so a root-folder name read back by fromJSONString has
        // folder "" rather than null.
        return new JSONObject().put("folderName", name.getFolderName() == null ? "" : name.getFolderName())
                .put("serviceName", name.getServiceName()).put("serviceType", name.getServiceType());
    }

    public static FQServiceName fromJSONString(String json) {
        JSONObject name = new JSONObject(json);
        return new FQServiceName(name.getString("folderName"), name.getString("serviceName"), name.getString("serviceType"));
    }
}
