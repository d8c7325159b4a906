package com.esri.arcgis.discovery.admin.services.startup;

/**
 * The outcome of starting a service.
 */
public enum ServiceStartupState {
    UNKNOWN, STARTED, STARTED_WITH_ERRORS, FAILED, TIMEOUT, CANCELED
}
