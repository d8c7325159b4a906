/*
 * Collects per-service statistics and lifecycle events over a fixed sequence of time slices and
 * renders them for one Metric as JSON, CSV or HTML. The constructor gives each service a
 * statistics array with one slot per slice. addMachineData folds each machine's arrays in slot by
 * slot, and addMachineLifecycleData merges lifecycle events per service, which sort() then
 * reorders. The three renderers walk the metric's queries the same way (query, then resource, then
 * metric type, then slice) and read the shared maps, turning empty slots into nulls, blanks or
 * placeholder text. For slots without statistics, some metric types take a value from
 * getRunningIndicator, which scans a service's lifecycle events against that slice's bounds.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MetricReport{
    /**
     * Keyed by service name; each array has exactly timeSlices.length slots, created empty by the
     * constructor and filled only by addMachineData, so a null slot means no machine reported data
     * for that slice.
     */
    HashMap<String, ServiceStatistics[]> statisticsByService = new HashMap<String, ServiceStatistics[]>();
    /**
     * Per-service lifecycle events; the constructor seeds entries for names matching two table
     * entries, and addMachineLifecycleData adds entries for any other name it receives.
     */
    HashMap<String, ServiceLifecycleEvents> lifecycleEventsByService = new HashMap<String, ServiceLifecycleEvents>();
    /**
     * Slot i here describes the same interval as slot i of every array in statisticsByService; the
     * renderers rely on that alignment when they index both with the same i.
     */
    TimeSpan[] timeSlices;
    /**
     * Supplies the report name, the metadata and the queries that decide which resources and
     * metric types appear, and in what order.
     */
    Metric metric;


    /**
     * Returns the live map held by this report, not a copy, so changes a caller makes to it or to
     * its arrays change what the renderers output.
     */
    public HashMap<String, ServiceStatistics[]> getConsolidatedData() {		
        return statisticsByService;
    }

    /**
     * Returns the array held by this report, so writing into it changes the slice bounds used by
     * the renderers and getRunningIndicator.
     */
    public TimeSpan[] getTimeSlices() {return timeSlices;}

    public Metric getMetric() {return metric;}

    /**
     * Requires non-null timeSlices, because its length sizes every statistics array. Only the
     * names in services get statistics arrays; addMachineData later ignores data for any other
     * name. An empty set leaves both maps empty, and toJSON then returns only the name and
     * metadata.
     */
    public MetricReport(Set<String> services, TimeSpan[] timeSlices, Metric metric){
        this.timeSlices = timeSlices;
        this.metric = metric;

        // Example: three slices and services {A, B} give A -> [null, null, null] and B -> [null,
        // null, null].
        int numSlices = timeSlices.length;
        for (String service:services){
            statisticsByService.put(service, new ServiceStatistics[numSlices]);
        }

        for(String service:services){
            // Only names that both start with entry 56 and end with entry 55 get an empty
            // lifecycle holder up front, so getRunningIndicator finds a holder for them even if no
            // lifecycle data is ever merged.
            if(service.startsWith(strings[56]) && service.endsWith(strings[55])){
                lifecycleEventsByService.put(service, new ServiceLifecycleEvents());
            }
        }

    }

    /**
     * Builds a JSON object with the metric name and metadata, the slice end times and a parts
     * array. parts has one inner array per query, in query order, and each inner array holds one
     * entry per resource and metric type pair. Each entry carries the resource, the type and a
     * hits array with one value per slice. Resources with no statistics array get no entry at all,
     * so an inner array can be shorter than resources times types.
     */
    public JSONObject toJSON(){
        JSONObject report = new JSONObject();

        report.put(strings[70], metric.getMetricName());
        report.put(strings[58], metric.getMetadata());

        // With no services registered, the output stops after name and metadata and has no times
        // or parts keys.
        if (statisticsByService == null || statisticsByService.size() <= 0) {
            return report;
        }

        // times
        JSONArray times = new JSONArray();
        // Times are slice end times as the raw long values from TimeSpan, in slice order, so
        // times[i] labels hits[i] in every entry.
        if(timeSlices != null) {
            for (int i = 0; i < timeSlices.length; i++) {
                // Get the times
                times.put(timeSlices[i].endTime());
            }
            report.put(strings[57], times);
        }

        JSONArray parts = new JSONArray();

        // Results depend on getMetricQueries returning a non-null array whose queries have
        // non-null resources and metrictypes arrays; any null there would fail in the loops below.
        MetricQuery[] metricQueries = metric.getMetricQueries();

        for(MetricQuery query : metricQueries) {
            String[] resources = query.resources;
            String[] metrictypes = query.metrictypes;

            JSONArray mq = new JSONArray();

            for (String resource : resources) {

                for (String metricType : metrictypes) {

                    JSONObject entry = new JSONObject();

                    // Looked up once per resource and type pair; an unknown resource yields null
                    // here, and the pair is skipped entirely.
                    ServiceStatistics[] mss = statisticsByService.get(resource);
                    JSONArray hits = null;
                    if (mss != null) {
                        hits = new JSONArray();
                        for (int i = 0; i < mss.length; i++) {

                            // A null metric type adds nothing to hits, so its entry still gets
                            // written but with an empty hits array.
                            if (metricType != null) {
                                // A missing slot becomes null in hits, except for type entry 68,
                                // which goes on to the type chain below, and for the running-state
                                // types handled next.
                                if (mss[i] == null && !metricType.equals(strings[68])) {
                                    // For the two types in entries 71 and 75 on resources starting
                                    // with entry 65, a missing slot is filled from the lifecycle
                                    // events, so a service with no request statistics can still
                                    // show a running value.
                                    if((metricType.equals(strings[71]) || metricType.equals(strings[75])) && resource.startsWith(strings[65])) {
                                        // getRunningIndicator returns 0 or null, so this slot
                                        // holds 0 when the service counts as running in the slice
                                        // and JSON null otherwise.
                                        Integer count = getRunningIndicator(resource, timeSlices[i].startTime(), timeSlices[i].endTime());

                                        if(count == null){
                                            hits.put(JSONObject.NULL);
                                        } else {
                                            hits.put(count);
                                        }
                                        continue;
                                    }
                                    hits.put(JSONObject.NULL);
                                    continue;
                                }

                                // Each branch compares the type against one table entry and writes
                                // one value for slice i; the first match wins, so two equal
                                // entries would hide the later branch.
                                if (metricType.equals(strings[76])) {
                                    hits.put(mss[i].getTotalRequests());
                                } else if (metricType.equals(strings[72])) {
                                    hits.put(mss[i].getFailedRequests());
                                } else if (metricType.equals(strings[61])) {
                                    // Sums the two timeout counters into one figure; for example 3
                                    // usage timeouts and 2 wait timeouts give 5.
                                    hits.put(mss[i].getUsageTimedoutRequests() + mss[i].getWaitTimedoutRequests());
                                } else if (metricType.equals(strings[64])) {
                                    // A slice with no response-time samples writes null instead of
                                    // a maximum, and the average branch below does the same, so
                                    // empty slices never report a maximum or average computed from
                                    // no samples.
                                    if (mss[i].getResponseTimesStatistic().getCount() == 0) {
                                        hits.put(JSONObject.NULL);
                                    } else {
                                        hits.put(mss[i].getResponseTimesStatistic().getMaximum());
                                    }
                                } else if (metricType.equals(strings[74])) {
                                    if (mss[i].getResponseTimesStatistic().getCount() == 0) {
                                        hits.put(JSONObject.NULL);
                                    } else {
                                        hits.put(mss[i].getResponseTimesStatistic().average());
                                    }
                                } else if (metricType.equals(strings[62])) {
                                    // The maximum instance count is cast to int, which truncates
                                    // toward zero, so 2.9 is written as 2. The average on the next
                                    // branch stays a floating value.
                                    hits.put((int) mss[i].getRunningInstancesStatistic().getMaximum());
                                } else if (metricType.equals(strings[59])) {
                                    hits.put(mss[i].getRunningInstancesStatistic().average());
                                } else if (metricType.equals(strings[69])) {
                                    // Each slice gets its own copy of the same name list, because
                                    // getLifecycleServiceNames always checks slice 0 and does not
                                    // depend on i.
                                    JSONArray startedByMachines = new JSONArray();
                                    String[] lcServiceNames = getLifecycleServiceNames();
                                    for(String lcServiceName : lcServiceNames){
                                        startedByMachines.put(lcServiceName);
                                    }
                                    hits.put(startedByMachines);
                                } else {
                                    // An unrecognised type still fills its slot, with entry 63
                                    // followed by the type name, so hits keeps one value per
                                    // slice.
                                    hits.put(strings[63] + metricType);
                                }

                            }

                        }
                        // These three fields are set only after all slices are processed, and the
                        // entry is added to the query's array only when the resource has a
                        // statistics array.
                        entry.put(strings[66], resource);
                        entry.put(strings[73], metricType);
                        entry.put(strings[67], hits);
                        mq.put(entry);
                    }
                }
            }
            // One inner array is added per query even when none of its resources produced entries,
            // so parts has the same length as the query array.
            parts.put(mq);
        }

        report.put(strings[60], parts);

        return report;
    }

    /**
     * Builds delimited text: a header row of column labels, one for each query, resource and
     * metric type in query order, then one row per slice that starts with the formatted end time.
     * With no services the result is the empty string. Missing values leave the cell empty instead
     * of writing a null marker, and response-time cells stay empty for slices without samples.
     */
    public String toCSV(){
        // The date pattern comes from entry 2. SimpleDateFormat formats in the JVM's default time
        // zone, so the same end time can print differently on different hosts.
        SimpleDateFormat sdf = new SimpleDateFormat(strings[2]);

        StringBuffer report = new StringBuffer("");

        // The header, like the rows, is written only when at least one service is registered.
        if (statisticsByService != null && statisticsByService.size() > 0) {
            report.append(strings[5]);

            MetricQuery[] metricQueries = metric.getMetricQueries();
            for(int qId = 0; qId<metricQueries.length; qId++){
                MetricQuery query = metricQueries[qId];
                String[] resources = query.resources;
                String[] metrictypes = query.metrictypes;
                for (String resource : resources) {
                    for (String metricType : metrictypes) {
                        // Each column label joins the metric type and the resource with entry 3 in
                        // between; the label order matches the order in which cells are appended
                        // in each row below.
                        report.append("" + metricType + strings[3] + resource);
                    }
                }
            }

            // Without time slices the output is the header alone.
            if(timeSlices != null) {
                for (int i = 0; i < timeSlices.length; i++) {

                    report.append(strings[9]);
                    // TimeSpan end times are treated as epoch milliseconds here, because they go
                    // straight into java.util.Date.
                    Date date = new Date(timeSlices[i].endTime());
                    report.append(sdf.format(date));
                    for(int qId = 0; qId<metricQueries.length; qId++){
                        MetricQuery query = metricQueries[qId];
                        String[] resources = query.resources;
                        String[] metrictypes = query.metrictypes;
                        for (String resource : resources) {
                            for (String metricType : metrictypes) {

                                report.append("");

                                // Resources without a statistics array add nothing to the row,
                                // unlike toHTML, which also skips them, and toJSON, which omits
                                // their entries.
                                ServiceStatistics[] mss = statisticsByService.get(resource);

                                if(mss != null){
                                    if(mss[i] != null || metricType.equals(strings[1])){
                                        if (metricType.equals(strings[8])) {
                                            report.append(mss[i].getTotalRequests());
                                        } else if (metricType.equals(strings[11])) {
                                            report.append(mss[i].getFailedRequests());
                                        } else if (metricType.equals(strings[4])) {
                                            report.append(mss[i].getUsageTimedoutRequests() + mss[i].getWaitTimedoutRequests());
                                        } else if (metricType.equals(strings[12])) {
                                            // With a zero sample count nothing is appended,
                                            // leaving that cell blank; the average branch below
                                            // behaves the same way.
                                            if (mss[i].getResponseTimesStatistic().getCount() != 0) {
                                                report.append(mss[i].getResponseTimesStatistic().getMaximum());
                                            }
                                        } else if (metricType.equals(strings[13])) {
                                            if (mss[i].getResponseTimesStatistic().getCount() != 0) {
                                                report.append(mss[i].getResponseTimesStatistic().average());
                                            }
                                        } else if (metricType.equals(strings[16])) {
                                            // As in toJSON, the maximum instance count is
                                            // truncated to int, while the average is appended as a
                                            // floating value.
                                            report.append((int) mss[i].getRunningInstancesStatistic().getMaximum());
                                        } else if (metricType.equals(strings[17])) {
                                            report.append(mss[i].getRunningInstancesStatistic().average());
                                        } else if (metricType.equals(strings[7])) {
                                            // Names are appended one after another with no
                                            // separator between them, and the list is the same for
                                            // every row because it is computed from slice 0.
                                            String[] lcServiceNames = getLifecycleServiceNames();
                                            for (String lcServiceName : lcServiceNames) {
                                                report.append(lcServiceName + "");
                                            }
                                        } else {
                                            report.append(strings[14] + metricType);
                                        }
                                    }else if((metricType.equals(strings[10]) || metricType.equals(strings[0]))&& resource.startsWith(strings[6])){

                                        Integer count = getRunningIndicator(resource, timeSlices[i].startTime(), timeSlices[i].endTime());

                                        if(count != null){
                                            report.append(count);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Entry 15 closes each slice row, so the output has one row per slice after the
                // header.
                report.append(strings[15]);
            }
        }

        return report.toString();
    }

    /**
     * Builds an HTML document whose title part is the metric name and whose table has a header
     * cell for each query, resource and type combination, then one row per slice labelled with the
     * raw end time. Each cell is opened with entry 36 and closed with entry 19. Missing values
     * show placeholder text instead of being left empty. The closing markup in entry 37 is
     * appended even when there are no services, so the output is complete either way.
     */
    public String toHTML(){
        StringBuffer report = new StringBuffer(strings[20] + metric.getMetricName() + strings[33]);

        // With no services, only the opening markup with the name and the closing entry 37 are
        // output.
        if (statisticsByService != null && statisticsByService.size() > 0) {
            report.append(strings[34]);
            report.append(strings[29]);
            report.append(strings[25]);

            MetricQuery[] metricQueries = metric.getMetricQueries();
            for(int qId = 0; qId<metricQueries.length; qId++){
                MetricQuery query = metricQueries[qId];
                String[] resources = query.resources;
                String[] metrictypes = query.metrictypes;
                for (String resource : resources) {
                    for (String metricType : metrictypes) {
                        // Each header cell holds the metric type, then entry 30, then the
                        // resource, inside entries 32 and 21, in the same order the row cells use.
                        report.append(strings[32] + metricType + strings[30] + resource + strings[21]);
                    }
                }
            }
            report.append(strings[39]);

            if(timeSlices != null) {
                for (int i = 0; i < timeSlices.length; i++) {

                    // Unlike toCSV, the row label is the end time as a raw long, not a formatted
                    // date.
                    report.append(strings[42] + timeSlices[i].endTime() + strings[50]);
                    for(int qId = 0; qId<metricQueries.length; qId++){
                        MetricQuery query = metricQueries[qId];
                        String[] resources = query.resources;
                        String[] metrictypes = query.metrictypes;
                        for (String resource : resources) {
                            for (String metricType : metrictypes) {
                                ServiceStatistics[] mss = statisticsByService.get(resource);

                                // Cells are written only for resources with statistics and
                                // non-null types. Other combinations add no cell at all, so such a
                                // row can have fewer cells than the header.
                                if (mss != null && metricType != null) {
                                    report.append(strings[36]);
                                    // The branches mirror toJSON; the difference is that empty
                                    // response-time slices show entries 45 or 48 instead of null.
                                    if(mss[i] != null || metricType.equals(strings[31])){
                                        if (metricType.equals(strings[35])) {
                                            report.append(mss[i].getTotalRequests());
                                        } else if (metricType.equals(strings[27])) {
                                            report.append(mss[i].getFailedRequests());
                                        } else if (metricType.equals(strings[53])) {
                                            report.append(mss[i].getUsageTimedoutRequests() + mss[i].getWaitTimedoutRequests());
                                        } else if (metricType.equals(strings[51])) {
                                            if (mss[i].getResponseTimesStatistic().getCount() != 0) {
                                                report.append(mss[i].getResponseTimesStatistic().getMaximum());
                                            } else {
                                                report.append(strings[45]);
                                            }
                                        } else if (metricType.equals(strings[52])) {
                                            if (mss[i].getResponseTimesStatistic().getCount() != 0) {
                                                report.append(mss[i].getResponseTimesStatistic().average());
                                            } else {
                                                report.append(strings[48]);
                                            }
                                        } else if (metricType.equals(strings[43])) {
                                            report.append((int) mss[i].getRunningInstancesStatistic().getMaximum());
                                        } else if (metricType.equals(strings[47])) {
                                            report.append(mss[i].getRunningInstancesStatistic().average());
                                        } else if (metricType.equals(strings[26])) {
                                            // The names are wrapped in entries 46 and 23, with
                                            // each name placed between entries 28 and 49, to build
                                            // a nested list inside the cell.
                                            report.append(strings[46]);
                                            String[] lcServiceNames = getLifecycleServiceNames();
                                            for (String lcServiceName : lcServiceNames) {
                                                report.append(strings[28] + lcServiceName + strings[49]);
                                            }
                                            report.append(strings[23]);
                                        } else {
                                            report.append(strings[22] + metricType);
                                        }
                                    } else if ((metricType.equals(strings[24]) || metricType.equals(strings[40])) && resource.startsWith(strings[44])) {
                                        Integer count = getRunningIndicator(resource, timeSlices[i].startTime(), timeSlices[i].endTime());

                                        if (count == null) {
                                            report.append(strings[54]);
                                        } else {
                                            report.append(count);
                                        }
                                    } else {
                                        report.append(strings[38]);
                                    }
                                    // Closes the cell opened before the branches, so each written
                                    // cell is balanced whatever branch ran.
                                    report.append(strings[19]);
                                }
                            }
                        }
                    }
                }
                // Entry 41 ends the row; one is appended per slice.
                report.append(strings[41]);
            }
        }
        report.append(strings[37]);

        return report.toString();
    }

    /**
     * Merges one machine's per-slice statistics into the report. Names not registered in the
     * constructor are ignored. The incoming arrays are indexed by the same slice positions and
     * must be no longer than timeSlices.length, or the write into existing fails. Merging the same
     * machine twice counts its data twice, since nothing tracks which machines were already
     * merged.
     */
    public void addMachineData(HashMap<String, ServiceStatistics[]> aggregatedModel) {

        for(String serviceName : aggregatedModel.keySet()){
            ServiceStatistics[] existing = statisticsByService.get(serviceName);
            if(existing != null) {
                ServiceStatistics[] incoming = aggregatedModel.get(serviceName);
                // Null incoming slots are skipped, so a machine that did not report for slice j
                // leaves that slot as it was.
                for (int j = 0; j < incoming.length; j++) {
                    if (incoming[j] != null) {
                        if (existing[j] == null) {
                            // The first data for a slot is stored as a newly built
                            // ServiceStatistics, not the caller's object, so later include calls
                            // change the report's object rather than the one in aggregatedModel.
                            existing[j] = new ServiceStatistics(incoming[j]);
                        } else {
                            // Later data for the same slot is folded into the existing object.
                            // Example: machines reporting 10 and 5 total requests for slice j give
                            // a slot whose counters come from include combining both.
                            existing[j].include(incoming[j]);
                        }
                    }
                }
            }
        }


    }

    /**
     * Unlike addMachineData, this accepts any service name and creates a holder for it when
     * missing, so lifecycle data can exist for services that have no statistics array. Merged
     * events keep the order merge produces until sort() is called.
     */
    public void addMachineLifecycleData(HashMap<String, ServiceLifecycleEvents> aggregatedModel) {
        for(String serviceName : aggregatedModel.keySet()) {
            ServiceLifecycleEvents lifecycleEvents = aggregatedModel.get(serviceName);
            // Creating the holder before merging lets the merge call below run on a holder that is
            // never null.
            if(lifecycleEventsByService.get(serviceName) == null){
                lifecycleEventsByService.put(serviceName, new ServiceLifecycleEvents());
            }
            lifecycleEventsByService.get(serviceName).merge(lifecycleEvents);
        }
    }

    /**
     * Sorts each service's event list in place; getRunningIndicator reads events in list order, so
     * its answers depend on whether this has been called after the last merge.
     */
    public void sort(){
        for(String serviceName : lifecycleEventsByService.keySet()){
            ServiceLifecycleEvents lifecycleEvents = lifecycleEventsByService.get(serviceName);
            if(lifecycleEvents != null) {
                lifecycleEvents.sort();
            }
        }

    }

    /**
     * Collects the lifecycle service names that end with entry 18 and count as running in the
     * first slice. It requires at least one time slice. Iteration order follows HashMap key order,
     * so the order of names is not predictable and can change between runs.
     */
    private String[] getLifecycleServiceNames() {
        List<String> names = new ArrayList<String>();
        for(String serviceName : lifecycleEventsByService.keySet()){
            if(serviceName.endsWith(strings[18])) {
                // The check uses slice 0's bounds whatever slice the caller is rendering, so every
                // slice reports the same list.
                if(getRunningIndicator(serviceName, timeSlices[0].startTime(), timeSlices[0].endTime()) != null) {
                    names.add(serviceName);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Scans the service's events in list order and returns 0 when the service counts as running in
     * [lowerBound, upperBound], otherwise null. Example with bounds 100 and 200: events (1 at 50,
     * 2 at 150) give 0, because the code-2 event is after the lower bound and does not clear the
     * flag. Events (1 at 50, 2 at 80) give null. An event at exactly 200 that matches neither of
     * the first two branches returns 0 at once.
     */
    private Integer getRunningIndicator(String serviceName, long lowerBound, long upperBound) {
        ServiceLifecycleEvents events = lifecycleEventsByService.get(serviceName);
        if(events != null) {
            List<ServiceLifeTimeEvent> eventsList = events.getServiceLifetimeEvents();
            // Copies the list into an array before scanning; the scan then works over that array.
            ServiceLifeTimeEvent[] evts = eventsList.toArray(new ServiceLifeTimeEvent[eventsList.size()]);
            boolean isLaunchedInBucket = false;
            for(int k = 0; k<evts.length; k++) {
                // An event with code 1 before the upper bound marks the service as running; the
                // last qualifying event decides, so a code-1 event after an earlier clear sets the
                // flag again.
                if (evts[k].event == 1 && evts[k].timestamp < upperBound) {
                    isLaunchedInBucket = true;
                } else if (evts[k].event == 2 && evts[k].timestamp <= lowerBound) {
                    isLaunchedInBucket = false;
                } else if (evts[k].timestamp == upperBound) {
                    return 0;
                }

            }

            // Callers treat 0 as running and null as not running; the method never returns any
            // other number.
            if(isLaunchedInBucket){
                return 0;
            } else {
                return null;
            }
        }

        // A service with no lifecycle holder is never reported as running.
        return null;
    }


    /**
     * Filled once by the static initializer below, before any instance exists; slot k is written
     * by the pass whose index counter is k - 1.
     */
    private static final String[] strings = new String[77];
    // Decodes the string table used throughout this class.
    static {
        // temp is only another reference to strings and is reset to the same array on every pass,
        // so every write lands in the shared table.
        String[] temp = strings;
        String s = "";
        // Starts at -1 so the first pass goes to the default case, which fills slot 0; each later
        // case k fills slot k + 1.
        int index = -1;
        String t;
        decoding:
        do {
            // Each pass works on a fresh char array taken from s, so the XOR below never changes s
            // itself.
            char[] chars = s.toCharArray();
            int number = chars.length;
            int offset = 0;
            while (true) {
                if (number <= offset) {
                    break;
                }
                // XOR with a key chosen by position modulo 5 from five fixed values; applying the
                // same key again restores the input, so the transform is its own inverse.
                chars[offset] ^= ((char) (offset % 5 == 0 ? 0xA : (offset % 5 == 1 ? 0x29 : (offset % 5 == 2 ? 0x5a : (offset % 5 == 3 ? 0x62 : 0x4b)))));
                offset++;
            }
            // Interning makes equal texts share one String instance. The comparisons elsewhere
            // still use equals, so they do not depend on this.
            t = (new String(chars)).intern();
            switch (index) {
                // The last pass stores slot 76 and leaves the labelled loop, after exactly 77
                // passes counting the default case.
                case 75 :
                    temp[76] = t;
                    break decoding;
                // Every numbered case follows this pattern: store the decoded text in the next
                // slot, advance index by one, load the next input and continue the loop.
                case 0 :
                    temp[1] = t;
                    temp = strings;
                    index = 1;
                    s = "";
                    continue;
                case 1 :
                    temp[2] = t;
                    temp = strings;
                    index = 2;
                    s = "";
                    continue;
                case 2 :
                    temp[3] = t;
                    temp = strings;
                    index = 3;
                    s = "";
                    continue;
                case 3 :
                    temp[4] = t;
                    temp = strings;
                    index = 4;
                    s = "";
                    continue;
                case 4 :
                    temp[5] = t;
                    temp = strings;
                    index = 5;
                    s = "";
                    continue;
                case 5 :
                    temp[6] = t;
                    temp = strings;
                    index = 6;
                    s = "";
                    continue;
                case 6 :
                    temp[7] = t;
                    temp = strings;
                    index = 7;
                    s = "";
                    continue;
                case 7 :
                    temp[8] = t;
                    temp = strings;
                    index = 8;
                    s = "";
                    continue;
                case 8 :
                    temp[9] = t;
                    temp = strings;
                    index = 9;
                    s = "";
                    continue;
                case 9 :
                    temp[10] = t;
                    temp = strings;
                    index = 10;
                    s = "";
                    continue;
                case 10 :
                    temp[11] = t;
                    temp = strings;
                    index = 11;
                    s = "";
                    continue;
                case 11 :
                    temp[12] = t;
                    temp = strings;
                    index = 12;
                    s = "";
                    continue;
                case 12 :
                    temp[13] = t;
                    temp = strings;
                    index = 13;
                    s = "";
                    continue;
                case 13 :
                    temp[14] = t;
                    temp = strings;
                    index = 14;
                    s = "";
                    continue;
                case 14 :
                    temp[15] = t;
                    temp = strings;
                    index = 15;
                    s = "";
                    continue;
                case 15 :
                    temp[16] = t;
                    temp = strings;
                    index = 16;
                    s = "";
                    continue;
                case 16 :
                    temp[17] = t;
                    temp = strings;
                    index = 17;
                    s = "";
                    continue;
                case 17 :
                    temp[18] = t;
                    temp = strings;
                    index = 18;
                    s = "";
                    continue;
                case 18 :
                    temp[19] = t;
                    temp = strings;
                    index = 19;
                    s = "";
                    continue;
                case 19 :
                    temp[20] = t;
                    temp = strings;
                    index = 20;
                    s = "";
                    continue;
                case 20 :
                    temp[21] = t;
                    temp = strings;
                    index = 21;
                    s = "";
                    continue;
                case 21 :
                    temp[22] = t;
                    temp = strings;
                    index = 22;
                    s = "";
                    continue;
                case 22 :
                    temp[23] = t;
                    temp = strings;
                    index = 23;
                    s = "";
                    continue;
                case 23 :
                    temp[24] = t;
                    temp = strings;
                    index = 24;
                    s = "";
                    continue;
                case 24 :
                    temp[25] = t;
                    temp = strings;
                    index = 25;
                    s = "";
                    continue;
                case 25 :
                    temp[26] = t;
                    temp = strings;
                    index = 26;
                    s = "";
                    continue;
                case 26 :
                    temp[27] = t;
                    temp = strings;
                    index = 27;
                    s = "";
                    continue;
                case 27 :
                    temp[28] = t;
                    temp = strings;
                    index = 28;
                    s = "";
                    continue;
                case 28 :
                    temp[29] = t;
                    temp = strings;
                    index = 29;
                    s = "";
                    continue;
                case 29 :
                    temp[30] = t;
                    temp = strings;
                    index = 30;
                    s = "";
                    continue;
                case 30 :
                    temp[31] = t;
                    temp = strings;
                    index = 31;
                    s = "";
                    continue;
                case 31 :
                    temp[32] = t;
                    temp = strings;
                    index = 32;
                    s = "";
                    continue;
                case 32 :
                    temp[33] = t;
                    temp = strings;
                    index = 33;
                    s = "";
                    continue;
                case 33 :
                    temp[34] = t;
                    temp = strings;
                    index = 34;
                    s = "";
                    continue;
                case 34 :
                    temp[35] = t;
                    temp = strings;
                    index = 35;
                    s = "";
                    continue;
                case 35 :
                    temp[36] = t;
                    temp = strings;
                    index = 36;
                    s = "";
                    continue;
                case 36 :
                    temp[37] = t;
                    temp = strings;
                    index = 37;
                    s = "";
                    continue;
                case 37 :
                    temp[38] = t;
                    temp = strings;
                    index = 38;
                    s = "";
                    continue;
                case 38 :
                    temp[39] = t;
                    temp = strings;
                    index = 39;
                    s = "";
                    continue;
                case 39 :
                    temp[40] = t;
                    temp = strings;
                    index = 40;
                    s = "";
                    continue;
                case 40 :
                    temp[41] = t;
                    temp = strings;
                    index = 41;
                    s = "";
                    continue;
                case 41 :
                    temp[42] = t;
                    temp = strings;
                    index = 42;
                    s = "";
                    continue;
                case 42 :
                    temp[43] = t;
                    temp = strings;
                    index = 43;
                    s = "";
                    continue;
                case 43 :
                    temp[44] = t;
                    temp = strings;
                    index = 44;
                    s = "";
                    continue;
                case 44 :
                    temp[45] = t;
                    temp = strings;
                    index = 45;
                    s = "";
                    continue;
                case 45 :
                    temp[46] = t;
                    temp = strings;
                    index = 46;
                    s = "";
                    continue;
                case 46 :
                    temp[47] = t;
                    temp = strings;
                    index = 47;
                    s = "";
                    continue;
                case 47 :
                    temp[48] = t;
                    temp = strings;
                    index = 48;
                    s = "";
                    continue;
                case 48 :
                    temp[49] = t;
                    temp = strings;
                    index = 49;
                    s = "";
                    continue;
                case 49 :
                    temp[50] = t;
                    temp = strings;
                    index = 50;
                    s = "";
                    continue;
                case 50 :
                    temp[51] = t;
                    temp = strings;
                    index = 51;
                    s = "";
                    continue;
                case 51 :
                    temp[52] = t;
                    temp = strings;
                    index = 52;
                    s = "";
                    continue;
                case 52 :
                    temp[53] = t;
                    temp = strings;
                    index = 53;
                    s = "";
                    continue;
                case 53 :
                    temp[54] = t;
                    temp = strings;
                    index = 54;
                    s = "";
                    continue;
                case 54 :
                    temp[55] = t;
                    temp = strings;
                    index = 55;
                    s = "";
                    continue;
                case 55 :
                    temp[56] = t;
                    temp = strings;
                    index = 56;
                    s = "";
                    continue;
                case 56 :
                    temp[57] = t;
                    temp = strings;
                    index = 57;
                    s = "";
                    continue;
                case 57 :
                    temp[58] = t;
                    temp = strings;
                    index = 58;
                    s = "";
                    continue;
                case 58 :
                    temp[59] = t;
                    temp = strings;
                    index = 59;
                    s = "";
                    continue;
                case 59 :
                    temp[60] = t;
                    temp = strings;
                    index = 60;
                    s = "";
                    continue;
                case 60 :
                    temp[61] = t;
                    temp = strings;
                    index = 61;
                    s = "";
                    continue;
                case 61 :
                    temp[62] = t;
                    temp = strings;
                    index = 62;
                    s = "";
                    continue;
                case 62 :
                    temp[63] = t;
                    temp = strings;
                    index = 63;
                    s = "";
                    continue;
                case 63 :
                    temp[64] = t;
                    temp = strings;
                    index = 64;
                    s = "";
                    continue;
                case 64 :
                    temp[65] = t;
                    temp = strings;
                    index = 65;
                    s = "";
                    continue;
                case 65 :
                    temp[66] = t;
                    temp = strings;
                    index = 66;
                    s = "";
                    continue;
                case 66 :
                    temp[67] = t;
                    temp = strings;
                    index = 67;
                    s = "";
                    continue;
                case 67 :
                    temp[68] = t;
                    temp = strings;
                    index = 68;
                    s = "";
                    continue;
                case 68 :
                    temp[69] = t;
                    temp = strings;
                    index = 69;
                    s = "";
                    continue;
                case 69 :
                    temp[70] = t;
                    temp = strings;
                    index = 70;
                    s = "";
                    continue;
                case 70 :
                    temp[71] = t;
                    temp = strings;
                    index = 71;
                    s = "";
                    continue;
                case 71 :
                    temp[72] = t;
                    temp = strings;
                    index = 72;
                    s = "";
                    continue;
                case 72 :
                    temp[73] = t;
                    temp = strings;
                    index = 73;
                    s = "";
                    continue;
                case 73 :
                    temp[74] = t;
                    temp = strings;
                    index = 74;
                    s = "";
                    continue;
                case 74 :
                    temp[75] = t;
                    temp = strings;
                    index = 75;
                    s = "";
                    continue;
                // Runs only on the first pass, when index is still -1; it fills slot 0 and sets
                // index to 0 so the numbered cases take over.
                default :
                    temp[0] = t;
                    temp = strings;
                    index = 0;
                    s = "";
            }
        } while(true);
    }
}
