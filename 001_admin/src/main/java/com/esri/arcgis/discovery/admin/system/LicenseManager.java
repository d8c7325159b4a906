package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks this machine's licence, when started and then every hour. The licence is the file
 * <code>license</code> of the etc folder; no key to verify a licence ships with this code, so a licence
 * is never accepted.
 */
public class LicenseManager implements ResourceManager {

    static final String LICENSE_FILE = "license";
    private static final long REFRESH_INTERVAL_MINUTES = 60;

    final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
    private ConfigStore configStore;
    private ScheduledExecutorService scheduler;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
        scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "license-refresh");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(new RefreshTask(this), 0, REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    @Override
    public void refresh(ConfigStore configStore) {
    }

    @Override
    public void cleanup() {
        scheduler.shutdownNow();
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Checks the licence.
     *
     * @throws AdminException if there is no licence, or it cannot be verified
     */
    public void refresh() throws AdminException {
        File license = new File(PathFinder.getEtcDir(false), LICENSE_FILE);
        if (!license.isFile())
            throw new AdminException(AgsadminLogCode.LICENSE_NOT_FOUND.params(license.getPath()).message());
        throw new AdminException(AgsadminLogCode.LICENSE_NOT_VERIFIED.params(license.getPath()).message());
    }
}
