package com.esri.arcgis.discovery.servicelib;

/**
 * Opens server contexts on the server-context host, whose URL is the system property
 * <code>discovery.servercontext.url</code> (default <code>http://127.0.0.1:8091</code>).
 */
public class ServerContextFactory {

    public static final String HOST_URL_PROPERTY = "discovery.servercontext.url";
    public static final String DEFAULT_HOST_URL = "http://127.0.0.1:8091";

    /**
     * Opens a context.
     *
     * @param type how the context runs its objects
     * @param capacity how many objects the context may hold at a time
     * @param product the product the context runs for
     * @param name the name the host knows the context by
     * @param hostUrl the URL of the host, or null for the one the settings name
     */
    public static ServerContext createContext(ServerContextType type, int capacity, EsriProductCode product, String name,
            String hostUrl) {
        return new ServerContext(hostUrl == null ? System.getProperty(HOST_URL_PROPERTY, DEFAULT_HOST_URL) : hostUrl,
                capacity, product, name);
    }
}
