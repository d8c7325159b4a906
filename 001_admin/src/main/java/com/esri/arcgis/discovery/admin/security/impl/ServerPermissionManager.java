package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the permissions on the site's services in its configuration store.
 */
public class ServerPermissionManager implements PermissionManager {

    private ConfigStore configStore;

    @Override
    public void initialize(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public void grantPermission(Resource resource, String principal) throws AdminException {
        Set<String> principals = new LinkedHashSet<String>(Arrays.asList(configStore.getPermissions(resource)));
        if (principals.add(principal))
            configStore.putPermissions(resource, principals.toArray(new String[0]));
    }

    @Override
    public boolean hasPermission(Resource resource, String principal) throws AdminException {
        return Arrays.asList(configStore.getPermissions(resource)).contains(principal);
    }

    @Override
    public void cleanPermission(Resource resource) throws AdminException {
        configStore.putPermissions(resource, new String[0]);
    }
}
