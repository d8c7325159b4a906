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

    /**
     * Returns the logger of the web service handler, which writes to <code>soap.log</code> in the log folder.
     */
    public static Logger getSoapLogger(String logDir, String etcDir, String statsDir) {
        File file = new File(logDir, "soap.log");
        return loggers.computeIfAbsent(file.getAbsolutePath(), path -> new Logger(file, Level.INFO));
    }

    /**
     * Returns the statistics logger of a service, which writes its STAT entries (and severe errors) to
     * <code>&lt;name&gt;.stats</code> in the statistics folder, each '/' of the name written as '_'.
     *
     * @param name the service's name, <code>folder/name/type</code>
     */
    public static Logger getLogger(String name, String logDir, String etcDir, String statsDir) {
        File file = new File(statsDir, name.replace('/', '_') + ".stats");
        return loggers.computeIfAbsent(file.getAbsolutePath(), path -> new Logger(file, Level.SEVERE));
    }
}
