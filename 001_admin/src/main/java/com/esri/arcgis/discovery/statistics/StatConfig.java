package com.esri.arcgis.discovery.statistics;

/**
 * Where statistics are written, and how many minutes each sample spans.
 */
public class StatConfig {

    private String statisticsDir;
    private int samplingInterval = 1;

    public StatConfig() {
    }

    public static StatConfig defaultStatConfig(String statsDir) {
        StatConfig config = new StatConfig();
        config.setStatisticsDir(statsDir);
        return config;
    }

    public String getStatisticsDir() {
        return statisticsDir;
    }

    public void setStatisticsDir(String statisticsDir) {
        this.statisticsDir = statisticsDir;
    }

    /**
     * Returns the minutes a sample spans, at least 1.
     */
    public int getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }
}
