package com.esri.arcgis.discovery;

/**
 * What a request to a service is for: the service object itself, or one of its extensions.
 */
public enum RequestTarget {
    SERVER_OBJECT,
    SERVER_OBJECT_EXTENSION
}
