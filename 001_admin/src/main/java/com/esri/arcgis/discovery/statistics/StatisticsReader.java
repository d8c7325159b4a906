package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The statistics entries of one service, as one machine's statistics log holds them.
 */
public class StatisticsReader {

    /** An entry: when it was written, its statistics code and its value (or none). */
    static class Entry {
        final long time;
        final int code;
        final String value;

        Entry(long time, int code, String value) {
            this.time = time;
            this.code = code;
            this.value = value;
        }
    }

    private final String machineName;
    private final String resource;
    private final List<Entry> entries;

    StatisticsReader(String machineName, String resource, List<Entry> entries) {
        this.machineName = machineName;
        this.resource = resource;
        this.entries = entries;
    }

    public String getMachineName() {
        return machineName;
    }

    /**
     * Returns the time that the entries cover.
     */
    public TimeSpan getTimeSpan() {
        return new TimeSpan(entries.get(0).time, entries.get(entries.size() - 1).time + 1);
    }

    /**
     * Returns the service's statistics in each slice, by the service's name (<code>folder/name/type</code>),
     * if it is one of the resources asked for; a slice without entries has none.
     */
    public HashMap<String, ServiceStatistics[]> getData(Set<String> resources, TimeSpan[] slices) {
        HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
        if (!resources.contains(resource))
            return data;
        ServiceStatistics[] statistics = new ServiceStatistics[slices.length];
        for (Entry entry : entries) {
            for (int i = 0; i < slices.length; i++) {
                if (!slices[i].contains(entry.time))
                    continue;
                if (statistics[i] == null)
                    statistics[i] = new ServiceStatistics();
                add(statistics[i], entry);
            }
        }
        data.put(resource, statistics);
        return data;
    }

    /**
     * Returns the lifecycle events of the processes asked for; the statistics logs hold none.
     */
    public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> processIds) {
        return new HashMap<String, ServiceLifecycleEvents>();
    }

    private static void add(ServiceStatistics statistics, Entry entry) {
        if (entry.code == StatLogCode.REQUEST_RECEIVED.getCode())
            statistics.addRequest();
        else if (entry.code == StatLogCode.FAILED.getCode())
            statistics.addFailure();
        else if (entry.code == StatLogCode.WAIT_TIMEDOUT.getCode())
            statistics.addWaitTimeout();
        else if (entry.code == StatLogCode.RESPONSE_TIME.getCode())
            statistics.addResponseTime(Double.parseDouble(entry.value));
    }
}
