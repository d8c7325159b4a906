package com.esri.arcgis.discovery;

/**
 * The types of service extensions that the code names; <code>toString()</code> gives the type's name.
 */
public enum GISServiceExtensionTypes {
    FeatureServer,
    WMSServer
}
