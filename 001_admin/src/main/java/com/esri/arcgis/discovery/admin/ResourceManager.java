package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of the site's resources, started by the {@link SiteManager} on the site's
 * configuration store.
 */
public interface ResourceManager {

    void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

    void refresh(ConfigStore configStore) throws AdminException;

    void cleanup() throws AdminException;

    ConfigStore getConfigStore();
}
