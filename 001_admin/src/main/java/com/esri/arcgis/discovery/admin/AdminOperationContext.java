package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of an administrative operation, which the threads that work for the operation share: the
 * properties of the request that started it, and options of how it works.
 */
public class AdminOperationContext {

    private final Map<String, Object> requestProperties = new HashMap<String, Object>();
    private final Map<String, String> options = new HashMap<String, String>();

    /**
     * Returns the request's properties; the map can be changed.
     */
    public Map<String, Object> getAllRequestProperties() {
        return requestProperties;
    }

    /**
     * Sets an option of how the operation works.
     */
    public void setOption(String name, String value) {
        options.put(name, value);
    }
}
