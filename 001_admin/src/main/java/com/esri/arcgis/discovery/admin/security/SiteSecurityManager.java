package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.impl.ServerPermissionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the site's security: its security settings, which the configuration store holds, and the
 * permissions on its services.
 */
public class SiteSecurityManager implements ResourceManager {

    private ConfigStore configStore;
    private final PermissionManager permissionManager = new ServerPermissionManager();

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        this.configStore = configStore;
        permissionManager.initialize(configStore);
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
     * Returns the site's security settings; a site that has none speaks HTTP and has no identity stores.
     */
    public SecurityConfig getSecurityConfig() throws AdminException {
        SecurityConfig config = configStore.getSecurityConfig();
        return config == null ? new SecurityConfig(SecurityConfig.HTTP, null, null) : config;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
}
