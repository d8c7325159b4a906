package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * Manages the site's services, which the configuration store holds.
 */
public class ServiceManager implements ResourceManager {

    private ConfigStore configStore;
    private SiteManager siteManager;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
        this.siteManager = siteManager;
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
     * Returns the service, or null if there is no such service.
     */
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
        return configStore.getService(folderName, serviceName, serviceType);
    }

    /**
     * Returns the service if the user that the current operation acts for (the user context) may use it with
     * the privilege, by the site's permissions; null otherwise. The portal has identified the user, so the
     * optional arguments (the request's portal token and referer) and the decrypt flag are not read here.
     */
    public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
            Privilege privilege, Map<String, String> optionalArgs, boolean decrypt) throws AdminException {
        Service service = getService(folderName, serviceName, serviceType);
        if (service == null || privilege != Privilege.ACCESS)
            return null;
        boolean permitted = siteManager.getPermissionManager()
                .hasPermission(new Resource(folderName, serviceName, serviceType), UserContext.getUserName());
        return permitted ? service : null;
    }

    /**
     * Tells whether the relational catalog that a relational feature service draws on can be reached by the
     * caller: the catalog is an item of the portal, which must accept the caller's token from the referer.
     */
    public boolean isSourceRelationalCatalogAccesible(Service featureService, ArcGISPortal portal, String token,
            String referer) {
        try {
            portal.validateToken(token, referer);
            return true;
        } catch (AGSSecurityException e) {
            return false;
        }
    }
}
