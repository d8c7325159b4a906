package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Response;

import java.io.Serializable;

/**
 * An object that runs in the server-context host and answers requests.
 */
public class UtilityObject {

    private final ServerContext context;
    private final String id;
    private boolean shutdown = false;

    UtilityObject(ServerContext context, String id) {
        this.context = context;
        this.id = id;
    }

    /**
     * Hands the object a request and returns its response.
     *
     * @throws Exception what the object threw, or why the host could not be reached
     */
    public Response handleRequest(Serializable request) throws Exception {
        return (Response) context.call("POST", "/objects/" + id, request);
    }

    /**
     * Shuts the object down; an object that is shut down already is left alone.
     */
    public synchronized void shutdown() throws Exception {
        if (shutdown)
            return;
        context.call("DELETE", "/objects/" + id, null);
        shutdown = true;
    }

    synchronized boolean isShutdown() {
        return shutdown;
    }
}
