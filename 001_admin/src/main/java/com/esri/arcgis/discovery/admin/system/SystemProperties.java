package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties: named settings that administrators set for the whole site.
 */
public class SystemProperties {

    private final JSONObject properties;

    public SystemProperties(JSONObject properties) {
        this.properties = properties;
    }

    public boolean has(String name) {
        return properties.has(name);
    }

    /**
     * Returns the property's value as text.
     *
     * @throws AdminException if the site has no such property
     */
    public String getString(String name) throws AdminException {
        if (!properties.has(name))
            throw new AdminException(AgsadminLogCode.SYSTEM_PROPERTY_MISSING.params(name).message());
        return String.valueOf(properties.get(name));
    }

    /**
     * Returns the property's value as a whole number.
     *
     * @throws AdminException if the site has no such property
     */
    public int getInt(String name) throws AdminException {
        return Integer.parseInt(getString(name));
    }

    public JSONObject toJSON() {
        return properties;
    }
}
