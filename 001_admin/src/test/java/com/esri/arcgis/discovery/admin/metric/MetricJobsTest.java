/*
 * Writes usage statistics through loggers into a temporary folder, reads them back with the
 * statistics store's readers and builds a metric report over time slices, then checks the report's
 * JSON, CSV and HTML forms. The report helper mirrors the metric manager: one query for the roads
 * service, and each usage reader's data added to the report. A second test starts the site and
 * finds no metric manager. Updating the local statistics settings through the admin endpoint is
 * then refused with the resource-manager init failure naming MetricManager.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminEndpoint;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.TimeSpan;

class MetricJobsTest {

    /**
     * The only resource the queries ask for; statistics logged for any other service must not
     * reach the report.
     */
    private static final String ROADS = "maps/roads/MapServer";

    @TempDir
    File statsDir;

    /** Builds the report as the metric manager does: each reader's data over the slices is added to it. */
    private MetricReport report(TimeSpan[] slices, String... metricTypes) throws Exception {
        // The query names the single resource and the metric types passed in, and the report is
        // built for the same resource set, so each reader is asked only about roads.
        MetricQuery query = new MetricQuery();
        query.resources = new String[] { ROADS };
        query.metrictypes = metricTypes;
        Metric metric = new Metric("usage");
        metric.setMetricQueries(new MetricQuery[] { query });
        Set<String> resources = new HashSet<String>(Collections.singleton(ROADS));
        MetricReport report = new MetricReport(resources, slices, metric);
        // Each usage reader found in the folder adds its data for the resource over the same
        // slices.
        for (StatisticsReader reader : new StatisticsStore(statsDir.getPath()).getReaders(StatType.USAGE_STAT))
            report.addMachineData(reader.getData(resources, slices));
        return report;
    }

    @Test
    void reportOverTimeSlicesFromWrittenStatisticsInEachFormat() throws Exception {
        // start is taken before any logging, so every record falls inside the second slice.
        long start = System.currentTimeMillis();
        // All three folder arguments point at statsDir, the folder the statistics store reads
        // below.
        Logger roads = LoggerFactory.getLogger(ROADS, statsDir.getPath(), statsDir.getPath(), statsDir.getPath());
        roads.log(Level.STAT, StatLogCode.REQUEST_RECEIVED);
        roads.log(Level.STAT, StatLogCode.REQUEST_RECEIVED);
        // A response time is logged as well; the request count must still come to two.
        roads.log(Level.STAT, StatLogCode.RESPONSE_TIME, 0.25);
        // A request for another service, which the report must not count, since the query names
        // only roads.
        LoggerFactory.getLogger("maps/rivers/MapServer", statsDir.getPath(), statsDir.getPath(), statsDir.getPath())
                .log(Level.STAT, StatLogCode.REQUEST_RECEIVED);
        // Adding one millisecond keeps end after the last record even if logging and this line
        // fall in the same millisecond.
        long end = System.currentTimeMillis() + 1;
        // The first slice is the minute before start (start - 60000 to start) and holds no
        // statistics; the second holds them all.
        TimeSpan[] slices = { new TimeSpan(start - 60000, start), new TimeSpan(start, end) };

        // The report's keys and the names of its metric types are blank: every key is "", so the last value put
        // stands; a slice with statistics gives the type's name, one without gives null.
        MetricReport report = report(slices, "RequestCount");
        JSONObject json = report.toJSON();
        assertEquals(Collections.singleton(""), json.keySet());
        // The first entry of the first resource; its values array has one item per slice.
        JSONObject entry = json.getJSONArray("").getJSONArray(0).getJSONObject(0);
        assertEquals(new JSONArray().put(JSONObject.NULL).put("RequestCount").toString(), entry.getJSONArray("").toString());
        // The expected strings join their pieces with nothing between them: the type, the resource
        // and the value of the slice with data, with the HTML also carrying the metric name and
        // that slice's bounds.
        assertEquals("RequestCount" + ROADS + "RequestCount", report.toCSV());
        assertEquals("usage" + "RequestCount" + ROADS + start + end + "RequestCount", report.toHTML());

        // A blank metric type matches the first comparison, the request count; the other service is not asked for.
        JSONObject counts = report(new TimeSpan[] { slices[1] }, "").toJSON();
        // The two request records for roads give 2; neither the rivers request nor the response
        // time is counted.
        assertEquals("[2]", counts.getJSONArray("").getJSONArray(0).getJSONObject(0).getJSONArray("").toString());
    }

    @Test
    void statisticsSettingsStopWhereTheMetricManagerCannotBeMade() throws Exception {
        SiteManager site = SiteManager.getInstance();
        site.start();
        // Its settings are read from the admin properties, whose file name is blank.
        assertNull(site.getMetricManager());

        // The endpoint is closed by try-with-resources; the client authenticates with a token
        // generated from the site's config store.
        try (AdminEndpoint endpoint = new AdminEndpoint()) {
            AdminClient client = new AdminClient(endpoint.getUrl(), AdminTokenUtil.generateAdminToken(site.getConfigStore()));
            AdminClientException refused = assertThrows(AdminClientException.class,
                    () -> client.updateStatsLocal(StatConfig.defaultStatConfig(statsDir.getPath())));
            // The server's refusal carries the init failure naming MetricManager in its message.
            assertTrue(refused.getMessage().contains(AgsadminLogCode.RESOURCE_MANAGER_INIT_FAILED.params("MetricManager").message()));
        }
    }
}
