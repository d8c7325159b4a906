package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The lifecycle events of a service's processes.
 */
public class ServiceLifecycleEvents {

    private final List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

    /**
     * Adds the other's events to these.
     */
    public void merge(ServiceLifecycleEvents other) {
        events.addAll(other.events);
    }

    /**
     * Puts the events in the order of their times.
     */
    public void sort() {
        events.sort(Comparator.comparingLong(event -> event.timestamp));
    }

    public List<ServiceLifeTimeEvent> getServiceLifetimeEvents() {
        return events;
    }
}
