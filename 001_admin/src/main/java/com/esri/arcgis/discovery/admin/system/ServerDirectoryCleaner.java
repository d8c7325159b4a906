package com.esri.arcgis.discovery.admin.system;

/**
 * Cleans the files left behind in the server directories.
 */
public class ServerDirectoryCleaner {
}
