package com.esri.arcgis.discovery.servicelib;

/**
 * The product on whose behalf a server context runs.
 */
public enum EsriProductCode {
    SERVER
}
