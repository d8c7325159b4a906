package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of an administrative operation, which the threads that work for the operation share: the
 * properties of the request that started it.
 */
public class AdminOperationContext {

    private final Map<String, Object> requestProperties = new HashMap<String, Object>();

    /**
     * Returns the request's properties; the map can be changed.
     */
    public Map<String, Object> getAllRequestProperties() {
        return requestProperties;
    }
}
