package com.esri.arcgis.discovery;

/**
 * The types of services that the code names; <code>toString()</code> gives the type's name.
 */
public enum GISServiceTypes {
    FeatureServer,
    GeocodeServer,
    GeometryServer,
    RelationalCatalogServer
}
