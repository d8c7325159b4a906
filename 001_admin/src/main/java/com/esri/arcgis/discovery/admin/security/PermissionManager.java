package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Keeps which users and roles (principals) may use each service.
 */
public interface PermissionManager {

    void initialize(ConfigStore configStore) throws AdminException;

    /**
     * Lets the principal use the resource.
     */
    void grantPermission(Resource resource, String principal) throws AdminException;

    boolean hasPermission(Resource resource, String principal) throws AdminException;

    /**
     * Removes every permission on the resource.
     */
    void cleanPermission(Resource resource) throws AdminException;
}
