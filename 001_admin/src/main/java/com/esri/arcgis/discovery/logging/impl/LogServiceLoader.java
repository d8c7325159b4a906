package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.File;

import javax.management.ObjectName;

/**
 * Starts and stops a machine's log service.
 */
public class LogServiceLoader {

    /**
     * Starts the log service of the installation whose etc folder holds the settings file, and puts the settings
     * in effect.
     *
     * @param machineName the machine the service keeps the logs of
     * @param type the program the service keeps the logs of
     * @throws Exception if a log service of the installation runs already
     */
    public static void createLogService(LogConfig config, String configFilePath, String logDir, String statsDir,
            String machineName, LogServiceType type) throws Exception {
        LogService service = new LogService(config, configFilePath);
        LogService.server().registerMBean(service, LogService.objectName(new File(configFilePath).getParent()));
        service.configure(config);
    }

    /**
     * Stops the installation's log service, if it runs.
     */
    public static void destroyLogService(String etcDir) throws Exception {
        ObjectName name = LogService.objectName(etcDir);
        if (LogService.server().isRegistered(name))
            LogService.server().unregisterMBean(name);
    }
}
