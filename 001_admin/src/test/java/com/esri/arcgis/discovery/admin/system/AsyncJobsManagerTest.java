/*
 * Runs methods as asynchronous jobs through the site's job manager and follows them by polling.
 * The operations report progress, messages and results through static AsyncJobsManager calls that
 * take no job id. The tests submit a method with its arguments and wait for a status. They then
 * read the messages, the result and the job list, or cancel a job and wait for it to end.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

class AsyncJobsManagerTest {

    private static AsyncJobsManager jobs;

    /** The operations that the tests run as jobs. */
    public static class Operations {

        /**
         * Sets a total of two steps but advances only one, then stores the upper-cased input as
         * the result; its single message is what getJobMessages returns.
         */
        public void convert(String input) throws Exception {
            AsyncJobsManager.writeAsyncJobTotalStepCount(2);
            AsyncJobsManager.writeAsyncJobMessage("converting " + input);
            AsyncJobsManager.incrementAsyncJobStepCount();
            AsyncJobsManager.writeAsyncJobResult(input.toUpperCase());
        }

        public void waitForCancel() throws Exception {
            // Polls every 10 ms until the manager flags cancellation, so the job stays EXECUTING
            // until cancelJob is called.
            while (!AsyncJobsManager.isJobCancelled(false))
                Thread.sleep(10);
        }
    }

    @BeforeAll
    static void startSite() throws AdminException {
        SiteManager.getInstance().start();
        jobs = SiteManager.getInstance().getAsyncJobsManager();
    }

    /**
     * Waits for at most 500 polls of 10 ms, about five seconds, then asserts; a job that never
     * reaches the status fails showing the last status seen.
     */
    private static void awaitStatus(String jobId, AsyncJobStatus status) throws Exception {
        for (int i = 0; i < 500 && jobs.getJobStatus(jobId) != status; i++)
            Thread.sleep(10);
        assertEquals(status, jobs.getJobStatus(jobId));
    }

    @Test
    void operationRunsToCompletionWithMessagesAndResult() throws Exception {
        String jobId = jobs.submitOperation("convert", new Operations(),
                Operations.class.getMethod("convert", String.class), "roads");

        awaitStatus(jobId, AsyncJobStatus.COMPLETED);
        assertEquals("convert", AsyncJobsManager.getAsyncJobName(jobId));
        assertArrayEquals(new String[] { "converting roads" }, jobs.getJobMessages(jobId));
        assertTrue(jobs.isResultAvailable(jobId));
        assertEquals("ROADS", AsyncJobsManager.getAsyncJobResult(jobId));
        assertTrue(java.util.Arrays.asList(jobs.getAllAsyncJobs()).contains(jobId));
    }

    @Test
    void cancelledOperationEndsCancelled() throws Exception {
        String jobId = jobs.submitOperation("wait", new Operations(), Operations.class.getMethod("waitForCancel"));
        // The cancel is sent only once the job is executing, so it reaches a running operation
        // rather than a queued one.
        awaitStatus(jobId, AsyncJobStatus.EXECUTING);

        jobs.cancelJob(jobId);

        awaitStatus(jobId, AsyncJobStatus.CANCELLED);
    }
}
