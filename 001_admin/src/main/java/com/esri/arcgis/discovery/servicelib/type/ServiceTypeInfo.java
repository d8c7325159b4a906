package com.esri.arcgis.discovery.servicelib.type;

/**
 * A kind of service, named by its type name.
 */
public class ServiceTypeInfo extends TypeInfo {

    public ServiceTypeInfo(String name) {
        this(name, 0, "");
    }

    ServiceTypeInfo(String name, long maxUploadFileSize, String allowedUploadFileTypes) {
        super(name, maxUploadFileSize, allowedUploadFileTypes);
    }
}
