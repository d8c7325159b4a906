package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPJobsCleanerStatusCacheTest {

    @TempDir
    Path serviceDir;

    @Test
    void jobsExpireAfterTheirTimeout() {
        File job = serviceDir.resolve("job1").toFile();
        job.mkdir();
        job.setLastModified(System.currentTimeMillis() - 60_000);
        GPJobsCleanerStatusCache recent = new GPJobsCleanerStatusCache(serviceDir.toFile(), 120_000, 120_000);
        GPJobsCleanerStatusCache strict = new GPJobsCleanerStatusCache(serviceDir.toFile(), 30_000, 120_000);

        // The status file's name is blank, so the job folder itself is read: no status, which counts as 10,
        // ended, and expires after the directory timeout.
        assertEquals(10, recent.getStatus("job1"));
        assertFalse(recent.isJobExpired("job1"));
        assertTrue(strict.isJobExpired("job1"));
        // A job without a folder has expired.
        assertEquals(GPJobsCleanerStatusCache.INVALID, recent.getStatus("job2"));
        assertTrue(recent.isJobExpired("job2"));
    }
}
