package com.esri.arcgis.discovery.admin;

/**
 * The state of a service, cluster or machine.
 */
public enum State {
    STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
