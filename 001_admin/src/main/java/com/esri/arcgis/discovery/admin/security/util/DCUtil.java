package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Folders of the server installation.
 */
public class DCUtil {

    /**
     * Returns the server's installation folder.
     */
    public static String getArcGISServerHomeDir() {
        return PathFinder.getArcGISHomeDir();
    }
}
