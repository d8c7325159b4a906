package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the site's system settings, which the configuration store holds.
 */
public class SystemManager implements ResourceManager {

    private ConfigStore configStore;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
    }

    @Override
    public void refresh(ConfigStore configStore) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Returns the site's system properties, or null if none are set.
     */
    public SystemProperties getProperties() throws AdminException {
        return configStore.getSystemProperties();
    }

    /**
     * Returns the site's server directories of the type.
     */
    public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
        return configStore.getAllServerDirs(type);
    }
}
