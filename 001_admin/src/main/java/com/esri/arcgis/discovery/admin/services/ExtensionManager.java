package com.esri.arcgis.discovery.admin.services;

import java.io.File;

/**
 * Finds the files of custom service extensions in a folder.
 */
public class ExtensionManager {

    /**
     * Returns the names of the extension files in the folder; none if it is no folder.
     */
    public String[] listExtensionFiles(File folder) {
        String[] names = folder.list(new ExtensionFileFilter());
        return names == null ? new String[0] : names;
    }
}
