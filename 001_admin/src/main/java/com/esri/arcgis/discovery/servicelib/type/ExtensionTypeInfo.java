package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

/**
 * A kind of extension of a service type: its properties with their defaults, and its information strings.
 */
public class ExtensionTypeInfo extends TypeInfo {

    private final String parentServiceType;
    private final Map<String, PropertyInfo> properties;
    private final Map<String, String> info;

    ExtensionTypeInfo(String name, String parentServiceType, long maxUploadFileSize, String allowedUploadFileTypes,
            Map<String, PropertyInfo> properties, Map<String, String> info) {
        super(name, maxUploadFileSize, allowedUploadFileTypes);
        this.parentServiceType = parentServiceType;
        this.properties = properties;
        this.info = info;
    }

    public String getParentServiceType() {
        return parentServiceType;
    }

    /**
     * Returns the type's properties by name.
     */
    public Map<String, PropertyInfo> getAllObjectProperties() {
        return properties;
    }

    /**
     * Returns an information string of the type, or null if it has none of that name.
     */
    public String getInfoProperty(String name) {
        return info.get(name);
    }
}
