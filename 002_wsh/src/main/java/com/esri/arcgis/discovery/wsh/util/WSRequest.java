package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A request to a service, as parsed from its URL: the service's folder, name and type, the extension it is
 * for (or null), whether it asks for the WSDL, the request's own properties and its security manager; for a
 * tile, its layer, map, globe face, level, row and column.
 */
public class WSRequest {

    private final String folderName;
    private final String serviceName;
    private final String serviceType;
    private final String extensionName;
    private final boolean wsdlRequest;
    private final String requestURL;
    private final JSONObject requestProperties;
    private final WebSecurityManager webSecurityManager;
    private boolean tile = false;
    private String layer = null;
    private String mapName = null;
    private int globeFace = 0;
    private int level = 0;
    private int row = 0;
    private int column = 0;

    public WSRequest(String folderName, String serviceName, String serviceType, String extensionName, boolean wsdlRequest,
            String requestURL, JSONObject requestProperties, WebSecurityManager webSecurityManager) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.extensionName = extensionName;
        this.wsdlRequest = wsdlRequest;
        this.requestURL = requestURL;
        this.requestProperties = requestProperties;
        this.webSecurityManager = webSecurityManager;
    }

    /**
     * Returns the service's folder; "" for the root folder.
     */
    public String getFolderName() {
        return folderName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * Returns the extension the request is for, or null.
     */
    public String getExtensionName() {
        return extensionName;
    }

    public String getFqsn() {
        return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    }

    /**
     * Makes this a request for a tile of the service's cache.
     *
     * @param mapName the map the tile is of, or null for the service's
     */
    public void setTile(String layer, String mapName, int globeFace, int level, int row, int column) {
        this.tile = true;
        this.layer = layer;
        this.mapName = mapName;
        this.globeFace = globeFace;
        this.level = level;
        this.row = row;
        this.column = column;
    }

    public WSRequestType getRequestType() {
        return tile ? WSRequestType.TILE : WSRequestType.SERVICE;
    }

    public String getLayer() {
        return layer;
    }

    public String getMapName() {
        return mapName;
    }

    public int getGlobeFace() {
        return globeFace;
    }

    public int getLevel() {
        return level;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public boolean isWsdlRequest() {
        return wsdlRequest;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public JSONObject getRequestProperties() {
        return requestProperties;
    }

    public WebSecurityManager getWebSecurityManager() {
        return webSecurityManager;
    }
}
