package com.esri.arcgis.discovery.admin.security;

/**
 * The kind of user or role store: a portal, a hosted .NET membership provider, or a custom class that the
 * store's configuration names.
 */
public enum IdentityStoreType {
    PORTAL,
    DOTNET,
    CUSTOM
}
