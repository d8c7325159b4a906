package com.esri.arcgis.discovery.servicelib.type;

/**
 * A kind of service, named by its type name.
 */
public class ServiceTypeInfo {

    private final String name;

    public ServiceTypeInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
