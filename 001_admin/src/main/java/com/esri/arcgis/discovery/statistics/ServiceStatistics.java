package com.esri.arcgis.discovery.statistics;

/**
 * The statistics of a service's requests in one slice of time: how many came, failed and timed out, their
 * response times, and the service's running instances.
 */
public class ServiceStatistics {

    private long totalRequests = 0;
    private long failedRequests = 0;
    private long usageTimedoutRequests = 0;
    private long waitTimedoutRequests = 0;
    private final RunningStatistic responseTimes = new RunningStatistic();
    private final RunningStatistic runningInstances = new RunningStatistic();

    public ServiceStatistics() {
    }

    public ServiceStatistics(ServiceStatistics other) {
        include(other);
    }

    /**
     * Adds the other statistics, of the same slice, to these.
     */
    public void include(ServiceStatistics other) {
        totalRequests += other.totalRequests;
        failedRequests += other.failedRequests;
        usageTimedoutRequests += other.usageTimedoutRequests;
        waitTimedoutRequests += other.waitTimedoutRequests;
        responseTimes.include(other.responseTimes);
        runningInstances.include(other.runningInstances);
    }

    void addRequest() {
        totalRequests++;
    }

    void addFailure() {
        failedRequests++;
    }

    void addWaitTimeout() {
        waitTimedoutRequests++;
    }

    void addResponseTime(double seconds) {
        responseTimes.add(seconds);
    }

    public long getTotalRequests() {
        return totalRequests;
    }

    public long getFailedRequests() {
        return failedRequests;
    }

    public long getUsageTimedoutRequests() {
        return usageTimedoutRequests;
    }

    public long getWaitTimedoutRequests() {
        return waitTimedoutRequests;
    }

    /**
     * Returns the response times, in seconds.
     */
    public RunningStatistic getResponseTimesStatistic() {
        return responseTimes;
    }

    public RunningStatistic getRunningInstancesStatistic() {
        return runningInstances;
    }
}
