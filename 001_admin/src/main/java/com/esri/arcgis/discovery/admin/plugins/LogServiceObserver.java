/*
 * Node agent lifecycle observer that keeps a log service in step with the node. Before start it
 * creates the log service when the MXBean lookup under the etc directory finds none, or
 * reconfigures the running one; after stop it destroys it. The log configuration comes from the
 * config store, and a default built from the default log home and stats directories is used when
 * the store throws. upgrade() sets the upgrading flag, which changes the start hooks: beforeStart
 * then leaves a running service alone and afterStart reconfigures it. Both start hooks also create
 * this machine's error reports folder.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;

public class LogServiceObserver implements NodeAgentObserver {

    /**
     * Set only in load(). afterStop() calls it without a null check, so load() must run first or
     * stopping throws a NullPointerException.
     */
    private Logger logger;
    /**
     * Only upgrade() sets this, and nothing clears it, so once true it stays true for the life of
     * this instance.
     */
    private boolean upgrading = false;

    /**
     * Built once when the class initializes. Index 0 is logged when destroying the service fails,
     * 1 at stop, 2 and 3 prefix the level and host name printed to the console, and 4 prefixes the
     * message of a failed creation.
     */
    private static final String[] messages = new String[]{
        /*0*/ decode(""),
        /*1*/ decode(""),
        /*2*/ decode(""),
        /*3*/ decode(""),
        /*4*/ decode("")
    };

    public LogServiceObserver() {
    }

    // Restores an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key repeats every five characters, so positions 0, 5 and 10 use 82, and position
            // 7 uses 7 % 5 = 2, which gives 105. XOR with the same key undoes itself, so applying
            // the routine twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern() returns the pooled canonical instance, so equal results share one object.
        return new String(chars).intern();
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public void load(Map<String, String> props, NodeAgentContext nac)
            throws NodeAgentException {
        this.logger = nac.getLogger();
    }

    public void install() throws NodeAgentException {
        // --do nothing
    }

    public boolean beforeStart() throws NodeAgentException {
        LogConfig logConfig = loadLogConfig();
        // During an upgrade, a service that is already running is not touched here, because
        // afterStart reconfigures it once the node is up.
        if (isLogServiceNotRunning()) {
            createLogService(logConfig);
        } else if (!upgrading) {
            // log service already running, so configure it again.
            configureLogService(logConfig);
        }

        // Make sure the error report folder on this machine exists    
        ensureErrorReportsDir(logConfig);
        // Returns true unconditionally: loadLogConfig falls back instead of throwing, creation
        // errors are logged inside createLogService, and folder errors are swallowed.
        return true;
    }

    public void afterStart() throws NodeAgentException {
        LogConfig logConfig = loadLogConfig();
        
        // Reached only after upgrade() has run. This is the reconfiguration that beforeStart
        // skipped.
        if (upgrading) {
            configureLogService(logConfig);
        }
        
        // Make sure the error report folder on this machine exists    
        ensureErrorReportsDir(logConfig);        
    }

    public void beforeStop() throws NodeAgentException {
        // --nothing
    }

    public void afterStop() throws NodeAgentException {
        logger.debug(messages[1]);

        try {
            // Failures are reported through StartupLogger and are not rethrown, so the stop still
            // completes.
            LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
        } catch (Exception ex) {
            StartupLogger.error(messages[0], ex);
        }
    }

    public void beforeUninstall() throws NodeAgentException {
        // --nothing
    }

    public void afterUninstall() throws NodeAgentException {
        // --nothing
    }

    public void upgrade() throws NodeAgentException {

        LogConfig logConfig;

        this.upgrading = true;
        // During upgrades use VERBOSE when the configured level compares below it,
        // otherwise fall back to the default log config.
        // If an upgrade is run after Site is deleted,  then logConfig may not exist
        logConfig = loadLogConfig();
        if (logConfig != null && Level.VERBOSE.compareTo(logConfig.getLogLevel()) > 0) {
            logConfig.setLogLevel(Level.VERBOSE);
        } else {
            logConfig = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        }

        // Unlike beforeStart, upgrade also configures a service it has just created. The lookup in
        // configureLogService then finds it and applies the chosen level.
        if (isLogServiceNotRunning()) {
            createLogService(logConfig);
        }
        configureLogService(logConfig);
    }

    private void configureLogService(LogConfig logConfig) {

        LogServiceMXBean logServiceMXBean =
                LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));

        // When no MXBean is found, for example because creation failed, nothing is configured and
        // nothing is reported.
        if (logServiceMXBean != null && logConfig != null) {
            StartupLogger.sysout(messages[2] + logConfig.getLogLevel().toString() + "");
            logServiceMXBean.configure(logConfig);
        }
    }

    private LogConfig loadLogConfig() {
        LogConfig logConfig = null;
        // Load the log config from the config store, or fall back to the default log config.
        try {
            logConfig = ConfigStoreFactory.getConfigStore().getLogConfig();
        } catch (Exception ex) {
           // Any exception, such as a store that no longer exists after the site was deleted,
           // falls back to the default configuration and is not reported.
           logConfig = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());  
        }
        return logConfig;
    }

    private void ensureErrorReportsDir(LogConfig logConfig) {
        // Make sure the error report folder on this machine exists
        final String fqLocalHost = AGSIPUtil.getFQLocalHost();
        try {
            // The folder is resolved and created only when the fully qualified host name passes
            // the local-host check. The result of mkdirs and any exception, including a null
            // logConfig, are ignored.
            if (IPUtil.isValidNameForLocalHost(fqLocalHost)) {
                final String errorReportsDirOnMachine = logConfig.getErrorReportsDirOnMachine(fqLocalHost);
                File f = new File(errorReportsDirOnMachine);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    private boolean isLogServiceNotRunning() {
        LogServiceMXBean logServiceMXBean =
                LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));

        // A null MXBean is the only sign used to decide that the service is not running.
        return logServiceMXBean == null;
    }

    private void createLogService(LogConfig logConfig) {
        try {
            StartupLogger.sysout(messages[3] + AGSIPUtil.getFQLocalHost() + "");
            // The host name is resolved a second time here for the service itself. Any failure is
            // logged, not thrown, so beforeStart continues.
            LogServiceLoader.createLogService(logConfig, PathFinder.getLogConfigFilePath(), 
                    PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir(), 
                    AGSIPUtil.getFQLocalHost(), LogServiceType.SERVER);
        } catch (Exception ex) {
            StartupLogger.error(messages[4] +
                    ex.getMessage(), ex);
        }
    }

}
