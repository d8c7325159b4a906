package com.esri.arcgis.discovery.admin.system;

/**
 * Manages the site's system settings and server directories.
 */
public class SystemManager {
}
