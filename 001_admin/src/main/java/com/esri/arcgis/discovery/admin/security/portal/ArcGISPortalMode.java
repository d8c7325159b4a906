package com.esri.arcgis.discovery.admin.security.portal;

/**
 * How this server relates to the portal: federated with it, or its hosting server as well.
 */
public enum ArcGISPortalMode {
    FEDERATED,
    HOSTING
}
