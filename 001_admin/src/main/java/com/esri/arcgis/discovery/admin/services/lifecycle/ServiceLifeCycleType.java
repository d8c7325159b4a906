package com.esri.arcgis.discovery.admin.services.lifecycle;

/**
 * A step in a service's life that its history records.
 */
public enum ServiceLifeCycleType {
    UNKNOWN,
    CREATED,
    EDITED,
    RENAMED
}
