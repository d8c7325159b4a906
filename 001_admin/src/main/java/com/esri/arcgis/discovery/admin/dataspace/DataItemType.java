package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kind of a data item. IGNORE marks an item that stands for a path only, in searches.
 */
public enum DataItemType {
    IGNORE, FOLDER, DATABASE, CLOUD_STORE
}
