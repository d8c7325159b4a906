package com.esri.arcgis.discovery.admin.security;

/**
 * The kind of token manager: the built-in one, or a custom class named in the token manager's properties.
 */
public enum TokenManagerType {
    BUILTIN,
    CUSTOM
}
