package com.esri.arcgis.discovery.util;

/**
 * A span of time, from its start (included) to its end (excluded), in milliseconds since the epoch.
 */
public class TimeSpan {

    private final long start;
    private final long end;

    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long startTime() {
        return start;
    }

    public long endTime() {
        return end;
    }

    /**
     * Returns the span's length in milliseconds.
     */
    public long size() {
        return end - start;
    }

    public boolean overlaps(TimeSpan other) {
        return start < other.end && other.start < end;
    }

    public boolean contains(long time) {
        return start <= time && time < end;
    }

    /**
     * Cuts the span into slices of the given minutes, from its start; the last slice ends with the span.
     */
    public TimeSpan[] splitByMinutes(int minutes) {
        long length = minutes * 60L * 1000L;
        int count = (int) Math.max(1, (size() + length - 1) / length);
        TimeSpan[] slices = new TimeSpan[count];
        for (int i = 0; i < count; i++)
            slices[i] = new TimeSpan(start + i * length, Math.min(end, start + (i + 1) * length));
        return slices;
    }
}
