package com.esri.arcgis.discovery.wsh.util;

/**
 * What a request to the services is for: the service, or one of its cached tiles.
 */
public enum WSRequestType {
    SERVICE,
    TILE
}
