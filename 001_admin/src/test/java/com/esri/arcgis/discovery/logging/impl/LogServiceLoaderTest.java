/*
 * Runs the log service's life cycle in a JUnit temporary etc folder. The test creates the service
 * with the default config, expects a second creation to fail, and reaches the service through its
 * MXBean with a listener. It raises the level to DEBUG and checks that the change reaches the
 * service, the admin logger, the settings file and the listener, then writes to admin.log and
 * resets it. The service is looked up and destroyed by the same etc path. The finally block
 * destroys it and puts the default config back into LoggerFactory, so the DEBUG level does not
 * carry into later tests.
 */
package com.esri.arcgis.discovery.logging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

class LogServiceLoaderTest {

    @TempDir
    File etcDir;

    @Test
    void logServiceStartedReconfiguredAndStopped() throws Exception {
        File logDir = new File(etcDir, "logs");
        File settings = new File(etcDir, "logconfig.json");
        // Arguments: the default config, the settings file, the log and etc folders, the machine
        // name and the service type.
        LogServiceLoader.createLogService(LogConfig.defaultLogConfig(logDir.getPath(), etcDir.getPath()), settings.getPath(),
                logDir.getPath(), etcDir.getPath(), "machine.example", LogServiceType.SERVER);
        try {
            // One log service runs per installation.
            assertThrows(Exception.class, () -> LogServiceLoader.createLogService(LogConfig.defaultLogConfig(logDir.getPath(),
                    etcDir.getPath()), settings.getPath(), logDir.getPath(), etcDir.getPath(), "machine.example", LogServiceType.SERVER));

            // Collects every notification the service sends to the listener.
            List<Notification> changes = new ArrayList<Notification>();
            NotificationListener listener = (notification, handback) -> changes.add(notification);
            LogServiceMXBean service = LogService.getLogServiceMXBean(listener, etcDir.getPath());
            assertNotNull(service);

            // The admin logger exists before configure is called, so the checks below show that a
            // new config reaches loggers already made.
            Logger admin = LoggerFactory.getAdminLogger(logDir.getPath(), etcDir.getPath(), etcDir.getPath());
            LogConfig debug = LogConfig.defaultLogConfig(logDir.getPath(), etcDir.getPath());
            debug.setLogLevel(Level.DEBUG);
            service.configure(debug);

            // The new level is in effect, kept in the settings file and told to the listener.
            assertEquals(Level.DEBUG, service.getConfig().getLogLevel());
            assertEquals(Level.DEBUG, admin.getConfig().getLogLevel());
            assertEquals(Level.DEBUG, LogConfig.fromJSON(new JSONObject(new String(Files.readAllBytes(settings.toPath()),
                    StandardCharsets.UTF_8))).getLogLevel());
            // One configure call sends exactly one notification, for the attribute "Config".
            assertEquals(1, changes.size());
            assertEquals("Config", ((AttributeChangeNotification) changes.get(0)).getAttributeName());
            admin.debug("written at the new level");
            assertTrue(new String(Files.readAllBytes(new File(logDir, "admin.log").toPath()), StandardCharsets.UTF_8)
                    .contains("written at the new level"));
            // The reset truncates admin.log to zero length.
            service.resetCurrentLog();
            assertEquals(0, new File(logDir, "admin.log").length());
            // The listener is removed while the service still exists, before destroyLogService
            // runs.
            LogService.removeLogServiceListener(listener, etcDir.getPath());
        } finally {
            LogServiceLoader.destroyLogService(etcDir.getPath());
            // Restores the factory's default config after the service is gone.
            LoggerFactory.configure(LogConfig.defaultLogConfig(logDir.getPath(), etcDir.getPath()));
        }
        // Once destroyed, the service is no longer found under the same etc path.
        assertNull(LogService.getLogServiceMXBean(etcDir.getPath()));
    }
}
