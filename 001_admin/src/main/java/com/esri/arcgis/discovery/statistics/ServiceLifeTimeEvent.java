package com.esri.arcgis.discovery.statistics;

/**
 * A service process started (1) or stopped (2) at a time, in milliseconds since the epoch.
 */
public class ServiceLifeTimeEvent {

    public int event;
    public long timestamp;

    public ServiceLifeTimeEvent(int event, long timestamp) {
        this.event = event;
        this.timestamp = timestamp;
    }
}
