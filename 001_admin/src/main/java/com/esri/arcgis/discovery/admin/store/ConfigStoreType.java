package com.esri.arcgis.discovery.admin.store;

/**
 * Where a configuration store keeps its records.
 */
public enum ConfigStoreType {
    FILESYSTEM, DATABASE, AMAZON, AZURE
}
