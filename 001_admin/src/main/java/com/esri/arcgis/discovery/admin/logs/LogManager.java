package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.logging.LoggerFactory;

/**
 * The site's logs on this machine.
 */
public class LogManager {

    /** A switch that the error report counters read; it stays off. */
    public static boolean earlyExit = false;

    /**
     * Returns the folder of the logs, as the log settings in effect name it.
     */
    public static String getLogHomeDir() {
        return LoggerFactory.getConfig().getLogDir();
    }
}
