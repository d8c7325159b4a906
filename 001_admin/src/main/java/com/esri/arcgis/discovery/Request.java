package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A request to a service, which travels to the service's bean in the application server. Each request has an
 * id of its own and the time it was made; environment properties carry what the web tier knows of the call.
 */
public abstract class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String requestID = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();
    private final RequestTarget target;
    private final Map<String, String> envProperties = new HashMap<String, String>();
    private String extension = null;

    protected Request(RequestTarget target) {
        this.target = target;
    }

    public String getRequestID() {
        return requestID;
    }

    /**
     * Returns when the request was made, in milliseconds since the epoch.
     */
    public long getStartTime() {
        return startTime;
    }

    public RequestTarget getTarget() {
        return target;
    }

    /**
     * Names the extension that a request to a service extension is for.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public void setEnvProperty(String key, String value) {
        envProperties.put(key, value);
    }

    public String getEnvProperty(String key) {
        return envProperties.get(key);
    }
}
