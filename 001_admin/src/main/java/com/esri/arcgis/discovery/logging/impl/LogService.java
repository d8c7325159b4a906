package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * A machine's log service: a JMX bean on the platform MBean server, one per installation (named by its etc
 * folder), that puts log settings in effect for this process's loggers, keeps them in its settings file and
 * tells its listeners of each change with an attribute change notification whose new value is the settings.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {

    private final String configFilePath;
    private final AtomicLong sequence = new AtomicLong();
    private volatile LogConfig config;

    LogService(LogConfig config, String configFilePath) {
        this.config = config;
        this.configFilePath = configFilePath;
    }

    @Override
    public void configure(LogConfig newConfig) {
        LogConfig oldConfig = config;
        config = newConfig;
        LoggerFactory.configure(newConfig);
        try {
            Files.write(Paths.get(configFilePath), newConfig.toJSON().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("The log settings could not be kept in " + configFilePath, e);
        }
        sendNotification(new AttributeChangeNotification(this, sequence.incrementAndGet(), System.currentTimeMillis(),
                "The log settings changed.", "Config", LogConfig.class.getName(), oldConfig, newConfig));
    }

    @Override
    public LogConfig getConfig() {
        return config;
    }

    @Override
    public void resetCurrentLog() throws IOException {
        LoggerFactory.resetCurrentLogs();
    }

    static ObjectName objectName(String etcDir) throws MalformedObjectNameException {
        return new ObjectName("com.esri.arcgis.discovery:type=LogService,etc=" + ObjectName.quote(etcDir));
    }

    static MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Returns the log service of the installation, or null if none runs.
     */
    public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
        try {
            ObjectName name = objectName(etcDir);
            return server().isRegistered(name) ? JMX.newMXBeanProxy(server(), name, LogServiceMXBean.class) : null;
        } catch (MalformedObjectNameException e) {
            return null;
        }
    }

    /**
     * Returns the log service of the installation, with the listener told of its changes, or null if none runs.
     */
    public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {
        LogServiceMXBean service = getLogServiceMXBean(etcDir);
        if (service != null) {
            try {
                server().addNotificationListener(objectName(etcDir), listener, null, null);
            } catch (Exception e) {
                return null;
            }
        }
        return service;
    }

    /**
     * Stops telling the listener of the changes of the installation's log service.
     */
    public static void removeLogServiceListener(NotificationListener listener, String etcDir) {
        try {
            server().removeNotificationListener(objectName(etcDir), listener);
        } catch (Exception e) {
            // The service or the listener is gone already.
        }
    }
}
