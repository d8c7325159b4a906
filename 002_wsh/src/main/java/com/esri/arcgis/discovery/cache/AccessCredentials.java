package com.esri.arcgis.discovery.cache;

/**
 * How a cloud store is reached: its connection string, <code>key=value</code> pairs separated by ';', of which
 * <code>endpoint</code> is the store's URL. Every store type is read at its endpoint, so the type and this
 * machine's etc folder are not kept.
 */
public class AccessCredentials {

    private final String connectionString;

    public AccessCredentials(String connectionString, String storeType, String etcDir) {
        this.connectionString = connectionString;
    }

    /**
     * Returns the store's URL, without a trailing '/', or null if the connection string names none.
     */
    public String getEndpoint() {
        for (String pair : connectionString.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).trim().equalsIgnoreCase("endpoint"))
                return pair.substring(equals + 1).trim().replaceAll("/+$", "");
        }
        return null;
    }
}
