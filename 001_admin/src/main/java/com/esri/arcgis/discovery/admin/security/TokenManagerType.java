package com.esri.arcgis.discovery.admin.security;

/**
 * The kind of token manager.
 */
public enum TokenManagerType {
    BUILTIN
}
