package com.esri.arcgis.discovery.wsh.util;

/**
 * The names of the request attributes that the web service handler sets.
 */
public class RequestScopeAttributes {

    /** The parsed request, a {@link WSRequest}. */
    public static final String WS_REQUEST_OBJ = "com.esri.arcgis.discovery.wsh.WSRequest";
}
