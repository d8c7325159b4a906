package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the loggers, one per log file.
 */
public class LoggerFactory {

    /** Ends the name of a service's statistics file. */
    public static final String STATS_SUFFIX = ".stats";

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    private static final Map<String, Logger> logs = new ConcurrentHashMap<String, Logger>();
    private static volatile LogConfig config = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());

    /**
     * Returns the log settings in effect.
     */
    public static LogConfig getConfig() {
        return config;
    }

    /**
     * Puts the settings in effect: the loggers of the log folder take their level.
     */
    public static void configure(LogConfig logConfig) {
        config = logConfig;
        for (Logger logger : logs.values())
            logger.setLevel(logConfig.getLogLevel());
    }

    /**
     * Empties the current files of the loggers of the log folder.
     */
    public static void resetCurrentLogs() throws IOException {
        for (Logger logger : logs.values())
            logger.reset();
    }

    /**
     * Returns the logger of the administration code, which writes to <code>admin.log</code> in the log folder.
     *
     * @param logDir the log folder
     * @param etcDir the configuration folder
     * @param statsDir the statistics folder
     */
    public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
        return getLog(new File(logDir, "admin.log"));
    }

    /**
     * Returns the logger of the web service handler, which writes to <code>soap.log</code> in the log folder.
     */
    public static Logger getSoapLogger(String logDir, String etcDir, String statsDir) {
        return getLog(new File(logDir, "soap.log"));
    }

    private static Logger getLog(File file) {
        return logs.computeIfAbsent(file.getAbsolutePath(), path -> new Logger(file, config.getLogLevel()));
    }

    /**
     * Returns the statistics logger of a service, which writes its STAT entries (and severe errors) to
     * <code>&lt;name&gt;.stats</code> in the statistics folder, the name URL-encoded.
     *
     * @param name the service's name, <code>folder/name/type</code>
     */
    public static Logger getLogger(String name, String logDir, String etcDir, String statsDir) {
        File file = new File(statsDir, URLEncoder.encode(name, StandardCharsets.UTF_8) + STATS_SUFFIX);
        return loggers.computeIfAbsent(file.getAbsolutePath(), path -> new Logger(file, Level.SEVERE));
    }
}
