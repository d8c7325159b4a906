package com.esri.arcgis.discovery.admin.security;

/**
 * A privilege that a user holds on a resource.
 */
public enum Privilege {
    ACCESS
}
