package com.esri.arcgis.discovery.admin.metric;

/**
 * What a metric measures: the statistics of the given types for the given resources (services).
 */
public class MetricQuery {

    public String[] resources = new String[0];
    public String[] metrictypes = new String[0];
}
