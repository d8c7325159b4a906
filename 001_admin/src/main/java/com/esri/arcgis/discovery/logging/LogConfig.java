/*
 * Holds the site's log settings and turns them into JSON and back. The fields start at level INFO,
 * 90 days and 10 error reports, and defaultLogConfig adds only the two folders. toJSON flattens
 * the statistics settings into the statisticsDir and samplingInterval keys. fromJSON rebuilds
 * those settings through defaultLogConfig before it reads the other keys back.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;

/**
 * The site's log settings: the log folder and level, how many days log files are kept (-1 for ever), how
 * many error reports are kept (-1 for all), and the statistics settings.
 */
public class LogConfig {

    private String logDir;
    private Level logLevel = Level.INFO;
    private int maxLogFileAge = 90;
    private int maxErrReportFileCount = 10;
    private StatConfig statConfig;

    public LogConfig() {
    }

    /**
     * statConfig must be set before toJSON is called, because toJSON reads its folder and
     * interval; this factory sets it.
     */
    public static LogConfig defaultLogConfig(String logDir, String statsDir) {
        LogConfig config = new LogConfig();
        config.setLogDir(logDir);
        config.setStatConfig(StatConfig.defaultStatConfig(statsDir));
        return config;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public int getMaxLogFileAge() {
        return maxLogFileAge;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }

    public int getMaxErrReportFileCount() {
        return maxErrReportFileCount;
    }

    public void setMaxErrReportFileCount(int maxErrReportFileCount) {
        this.maxErrReportFileCount = maxErrReportFileCount;
    }

    public StatConfig getStatConfig() {
        return statConfig;
    }

    public void setStatConfig(StatConfig statConfig) {
        this.statConfig = statConfig;
    }

    /**
     * Returns the folder of the machine's error reports: <code>&lt;log folder&gt;/&lt;machine&gt;/errorreports</code>.
     */
    public String getErrorReportsDirOnMachine(String machineName) {
        // With logDir /logs and machine m1 on a system whose separator is /, this gives
        // /logs/m1/errorreports; the machine name is used as given, with no check or encoding.
        return logDir + File.separator + machineName + File.separator + "errorreports";
    }

    public JSONObject toJSON() {
        return new JSONObject().put("logDir", logDir).put("logLevel", logLevel.name()).put("maxLogFileAge", maxLogFileAge)
                .put("maxErrReportFileCount", maxErrReportFileCount).put("statisticsDir", statConfig.getStatisticsDir())
                .put("samplingInterval", statConfig.getSamplingInterval());
    }

    public static LogConfig fromJSON(JSONObject json) {
        LogConfig config = defaultLogConfig(json.getString("logDir"), json.getString("statisticsDir"));
        // logLevel must be the exact name of a Level constant, as toJSON writes it with name();
        // any other text makes valueOf throw IllegalArgumentException.
        config.setLogLevel(Level.valueOf(json.getString("logLevel")));
        config.setMaxLogFileAge(json.getInt("maxLogFileAge"));
        config.setMaxErrReportFileCount(json.getInt("maxErrReportFileCount"));
        // This works on the StatConfig that defaultLogConfig created above, and the stored
        // interval replaces its default.
        config.getStatConfig().setSamplingInterval(json.getInt("samplingInterval"));
        return config;
    }
}
