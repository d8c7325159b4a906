/*
 * Holds one provider entry as TypeManager builds it: the providerType string and a map of its
 * properties, handed back as stored rather than copied.
 */
package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

/**
 * A registered provider of services: its kind and its properties.
 */
public class ProviderInfo {

    private final String providerType;
    private final Map<String, String> properties;

    ProviderInfo(String providerType, Map<String, String> properties) {
        this.providerType = providerType;
        this.properties = properties;
    }

    public String getProviderType() {
        return providerType;
    }

    /**
     * Holds string values in the order TypeManager read them; empty when the definitions give no
     * properties.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
