package com.esri.arcgis.discovery.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of values by key, kept in this process's memory.
 */
public class InMemoryCache {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the cached value, or null.
     */
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void clear(String key) {
        values.remove(key);
    }

    public void clearAll() {
        values.clear();
    }
}
