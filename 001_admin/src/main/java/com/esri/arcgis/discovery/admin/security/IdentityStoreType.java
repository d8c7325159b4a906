package com.esri.arcgis.discovery.admin.security;

/**
 * The kind of user or role store.
 */
public enum IdentityStoreType {
    BUILTIN
}
