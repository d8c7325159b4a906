/*
 * Tests small system records: the directory and orphan-file filters on files in a temporary
 * folder, events written as a JSON array, and web adaptor and deployment settings written to JSON
 * and read back.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.json.JSONObject;

class SystemRecordsTest {

    @TempDir
    Path dir;

    @Test
    void directoryFilterPassesFoldersOnly() throws Exception {
        // The excluded suffix is blank, and every name ends with it.
        DirectoryFilter filter = new DirectoryFilter(new SystemManager());
        File folder = Files.createDirectory(dir.resolve("jobs")).toFile();
        File file = Files.createFile(dir.resolve("result.txt")).toFile();
        assertTrue(filter.accept(folder));
        // The plain file is refused, so the directory check decides here, not the name suffix.
        assertFalse(filter.accept(file));
    }

    @Test
    void orphanFileFilterSelectsNothingAndKeepsFilesWithAParent() throws Exception {
        File file = Files.createFile(dir.resolve("job.lock")).toFile();
        assertFalse(new OrphanFileFilter(new ServerDirectoryCleaner()).accept(file));
        // The filter only answers; it leaves the file on disk.
        assertTrue(file.exists());
    }

    @Test
    void eventsAreWrittenOnePerEntry() {
        Event first = new Event();
        first.setPublishedDate(new Date());
        first.setLink("http://127.0.0.1/first");
        Event second = new Event();
        second.setPublishedDate(new Date());
        second.setLink("http://127.0.0.1/second");

        JSONObject json = Event.toJSON(new Event[] { first, second });

        // The blank keys collide: each entry keeps the link, written last.
        assertEquals(2, json.getJSONArray("").length());
        assertEquals("http://127.0.0.1/second", json.getJSONArray("").getJSONObject(1).getString(""));
        // A null event is refused with IllegalArgumentException instead of becoming an empty
        // entry.
        assertThrows(IllegalArgumentException.class, () -> Event.toJSON((Event) null));
    }

    @Test
    void webAdaptorConfigRoundTrips() {
        WebAdaptorConfig read = WebAdaptorConfig.fromJSONString(new WebAdaptorConfig("s3cret").toJSON().toString());
        // The shared key survives writing to a JSON string and parsing it back.
        assertEquals("s3cret", read.getSharedKey());
    }

    @Test
    void deploymentConfigRoundTripsTheClusterFlag() {
        // The config starts with the flag off; enabling it and parsing the output again must keep
        // it on.
        DeploymentConfig config = new DeploymentConfig(new JSONObject().put("", false).toString());
        config.enableOptimizedCluster();

        assertTrue(new DeploymentConfig(config.toJSON().toString()).optimizedClusterEnabled());
    }
}
