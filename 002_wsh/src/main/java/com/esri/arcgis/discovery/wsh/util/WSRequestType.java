package com.esri.arcgis.discovery.wsh.util;

/**
 * What a request to the services is for.
 */
public enum WSRequestType {
    SERVICE
}
