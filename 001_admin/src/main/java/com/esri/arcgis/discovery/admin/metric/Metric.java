/*
 * Defines a usage metric and turns it into JSON and back. The metric covers either a named period
 * (since) or a from and to date range. A null since means the range applies. toJSON writes since,
 * metadata and json through putOpt and the other keys through put. fromJSONString needs only a
 * name and gives the other fields defaults. Each query must carry both a resources and a
 * metrictypes array.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A usage metric: its name, the time it covers (a named period back from now, or a date range), the length of
 * its time slices in minutes (-1 to choose automatically), its queries, metadata for its reader, and the JSON
 * it was defined with.
 */
public class Metric {

    private static final String NAME = "name";
    private static final String SINCE = "since";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String AGGREGATION_INTERVAL = "aggregationInterval";
    private static final String METADATA = "metadata";
    private static final String QUERIES = "queries";
    private static final String RESOURCES = "resources";
    private static final String METRIC_TYPES = "metrictypes";
    private static final String JSON = "json";

    private String name;
    /**
     * since null, dateFrom and dateTo 0 and aggregationInterval -1 are the values a metric has
     * until a setter or fromJSONString replaces them.
     */
    private String since = null;
    private long dateFrom = 0;
    private long dateTo = 0;
    private int aggregationInterval = -1;
    private Object metadata = null;
    /**
     * An empty array rather than null, so toJSON's loop works for a metric whose queries were
     * never set.
     */
    private MetricQuery[] metricQueries = new MetricQuery[0];
    private JSONObject json = null;

    public Metric(String name) {
        this.name = name;
    }

    public String getMetricName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the named period back from now that the metric covers, or null for its date range.
     */
    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    public void setDateRange(long dateFrom, long dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    public void setAggregationInterval(int aggregationInterval) {
        this.aggregationInterval = aggregationInterval;
    }

    public Object getMetadata() {
        return metadata;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }

    public MetricQuery[] getMetricQueries() {
        // The array itself is returned, so changing its elements changes the metric.
        return metricQueries;
    }

    public void setMetricQueries(MetricQuery[] metricQueries) {
        this.metricQueries = metricQueries;
    }

    /**
     * Returns the JSON the metric was defined with, or null.
     */
    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        JSONArray queries = new JSONArray();
        for (MetricQuery query : metricQueries)
            queries.put(new JSONObject().put(RESOURCES, new JSONArray(query.resources)).put(METRIC_TYPES, new JSONArray(query.metrictypes)));
        return new JSONObject().put(NAME, name).putOpt(SINCE, since).put(FROM, dateFrom).put(TO, dateTo)
                .put(AGGREGATION_INTERVAL, aggregationInterval).putOpt(METADATA, metadata).put(QUERIES, queries).putOpt(JSON, json);
    }

    public static Metric fromJSONString(String text) {
        JSONObject object = new JSONObject(text);
        // name is the only key read with getString rather than an opt method, so a definition
        // without a name fails here.
        Metric metric = new Metric(object.getString(NAME));
        // The explicit null default keeps a definition without since on the date-range path
        // instead of an empty period name.
        metric.setSince(object.optString(SINCE, null));
        metric.setDateRange(object.optLong(FROM), object.optLong(TO));
        // A missing aggregationInterval gets -1, matching the field's default.
        metric.setAggregationInterval(object.optInt(AGGREGATION_INTERVAL, -1));
        metric.setMetadata(object.opt(METADATA));
        JSONArray queries = object.optJSONArray(QUERIES);
        // A missing queries key gives a zero-length array; the loop then never runs, so the null
        // queries is never dereferenced.
        MetricQuery[] metricQueries = new MetricQuery[queries == null ? 0 : queries.length()];
        for (int i = 0; i < metricQueries.length; i++) {
            metricQueries[i] = new MetricQuery();
            // getJSONArray makes both arrays required per query; an entry without resources or
            // metrictypes fails the whole parse.
            metricQueries[i].resources = strings(queries.getJSONObject(i).getJSONArray(RESOURCES));
            metricQueries[i].metrictypes = strings(queries.getJSONObject(i).getJSONArray(METRIC_TYPES));
        }
        metric.setMetricQueries(metricQueries);
        metric.setJson(object.optJSONObject(JSON));
        return metric;
    }

    private static String[] strings(JSONArray array) {
        // For example, ["svcA","svcB"] gives {"svcA","svcB"}; getString is used for each element,
        // so every element must be a string.
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = array.getString(i);
        return result;
    }
}
