package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * The management interface of a machine's log service.
 */
public interface LogServiceMXBean {

    /**
     * Puts the log settings in effect and keeps them; listeners are told of the change.
     */
    void configure(LogConfig config);

    LogConfig getConfig();

    /**
     * Empties the current log files.
     */
    void resetCurrentLog() throws Exception;
}
