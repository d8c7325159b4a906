/*
 * Exercises the search settings value types through their static JSON helpers. Data-source paths
 * go to JSON and back, and JSON without folders is refused with the missing-attribute message. The
 * start-time check rejects a well-formed time, and the indexing status copies its map into JSON.
 */
package com.esri.arcgis.discovery.admin.services.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

class SearchSettingsTest {

    @Test
    void dataSourcePathsRoundTripThroughJson() throws Exception {
        List<String> paths = List.of("/data/a", "/data/b");
        // List equality compares element by element, so the round trip must also keep /data/a
        // before /data/b.
        assertEquals(paths, DataSources.toArray(DataSources.toJSON(new DataSources(paths))));
        // With no paths the array holds one empty string.
        assertEquals(List.of(""), DataSources.toArray(DataSources.toJSON(new DataSources(List.of()))));
    }

    @Test
    void dataSourcesWithoutFoldersAreRefused() {
        Exception e = assertThrows(Exception.class, () -> DataSources.fromJSON("{}"));
        // The expected text is built with two blank parameters, so the message must match that
        // exact formatting.
        assertEquals(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params("", "").message(), e.getMessage());
    }

    @Test
    void startTimeCheckRefusesTheValue() {
        // The separator is blank, found at index 0, so every value is refused.
        AdminException e = assertThrows(AdminException.class, () -> IndexingOptions.validateStartTime("2026-12-17 10:00:00"));
        assertEquals(AgsadminLogCode.INVALID_START_TIME_FORMAT.message(), e.getMessage());
    }

    @Test
    void indexingStatusWritesItsProperties() throws Exception {
        assertEquals("done", IndexingStatus.toJSON(new IndexingStatus(Map.of("state", "done"))).getString("state"));
        // A null property map gives an empty JSON object, not an exception.
        assertTrue(IndexingStatus.toJSON(new IndexingStatus(null)).isEmpty());
    }
}
