package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the loggers, one per log file.
 */
public class LoggerFactory {

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    /**
     * Returns the logger of the administration code, which writes to <code>admin.log</code> in the log folder.
     *
     * @param logDir the log folder
     * @param etcDir the configuration folder
     * @param statsDir the statistics folder
     */
    public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
        File file = new File(logDir, "admin.log");
        return loggers.computeIfAbsent(file.getAbsolutePath(), path -> new Logger(file, Level.INFO));
    }
}
