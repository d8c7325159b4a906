package com.esri.arcgis.discovery.statistics;

/**
 * A kind of statistics: of the requests to services, of their running instances, or of the lifecycle of
 * their processes.
 */
public enum StatType {
    USAGE_STAT,
    INSTANCE_STAT,
    LIFECYCLE_STAT
}
