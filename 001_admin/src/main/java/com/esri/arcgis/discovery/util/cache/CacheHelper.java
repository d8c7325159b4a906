package com.esri.arcgis.discovery.util.cache;

import java.util.concurrent.Callable;

/**
 * Reads values through a cache: a value that is not cached is made and cached.
 */
public class CacheHelper {

    private final InMemoryCache cache;

    public CacheHelper(InMemoryCache cache) {
        this.cache = cache;
    }

    public InMemoryCache getCache() {
        return cache;
    }

    /**
     * Returns the cached value of the key, or makes, caches and returns it; a value made null is not cached.
     */
    public Object passThruCache(String key, Callable<?> maker) throws Exception {
        Object value = cache.get(key);
        if (value == null) {
            value = maker.call();
            if (value != null)
                cache.put(key, value);
        }
        return value;
    }
}
