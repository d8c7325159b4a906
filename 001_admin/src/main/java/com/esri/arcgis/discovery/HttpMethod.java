package com.esri.arcgis.discovery;

/**
 * The HTTP method of a web request.
 */
public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, PATCH
}
