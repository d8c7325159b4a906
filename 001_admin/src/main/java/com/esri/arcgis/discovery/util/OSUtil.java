package com.esri.arcgis.discovery.util;

/**
 * The operating system this machine runs.
 */
public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
