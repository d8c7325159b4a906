package com.esri.arcgis.discovery.statistics;

/**
 * The count, maximum and average of values as they come.
 */
public class RunningStatistic {

    private long count = 0;
    private double maximum = 0;
    private double sum = 0;

    void add(double value) {
        maximum = count == 0 ? value : Math.max(maximum, value);
        sum += value;
        count++;
    }

    void include(RunningStatistic other) {
        if (other.count == 0)
            return;
        maximum = count == 0 ? other.maximum : Math.max(maximum, other.maximum);
        sum += other.sum;
        count += other.count;
    }

    public long getCount() {
        return count;
    }

    public double getMaximum() {
        return maximum;
    }

    /**
     * Returns the average, 0 for no values.
     */
    public double average() {
        return count == 0 ? 0 : sum / count;
    }
}
