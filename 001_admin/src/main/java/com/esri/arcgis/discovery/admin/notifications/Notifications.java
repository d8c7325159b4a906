package com.esri.arcgis.discovery.admin.notifications;

/**
 * The kinds of events that the site publishes.
 */
public enum Notifications {
    MACHINE_ADDED_TO_CLUSTER, MACHINE_REMOVED_FROM_CLUSTER, SERVER_MACHINE_STOPPED, PLATFORM_SERVICE_STARTED,
    PLATFORM_SERVICE_STOPPED
}
