package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.io.Serializable;
import java.util.Map;

/**
 * A store kept by a .NET membership provider, which runs in the server-context host: the provider is made
 * there on the first request, with the store's properties, and answers each request.
 */
public abstract class DotNetStoreBase {

    private ServerContext context = null;
    private UtilityObject provider = null;

    /**
     * Returns the class name of the provider.
     */
    public abstract String getProviderClassName();

    /**
     * Returns the properties the provider is made with.
     */
    public abstract Map<String, String> getProperties();

    protected synchronized Response handleRequest(Serializable request) throws Exception {
        if (provider == null) {
            context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
                    getClass().getSimpleName(), null);
            provider = context.createUtilityObject(getProviderClassName(), getProperties());
        }
        return provider.handleRequest(request);
    }

    /**
     * Shuts the provider down.
     */
    public synchronized void cleanup() throws Exception {
        provider = null;
        if (context != null)
            context.terminate();
        context = null;
    }
}
