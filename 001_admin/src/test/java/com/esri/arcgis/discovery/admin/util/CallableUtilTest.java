/*
 * Checks that CallableUtil.execute runs tasks on worker threads that see the calling thread's
 * admin operation context and async job id. The caller attaches both before executing and detaches
 * them in finally, so neither stays on this thread for later tests.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

class CallableUtilTest {

    /** A task that reports the context and job its worker thread works for. */
    static class ContextReport implements Callable<Object[]> {
        @Override
        public Object[] call() {
            return new Object[] { AdminOperationContextManager.getContext(), AsyncJobsManager.getAsyncJobId() };
        }
    }

    @Test
    void parallelTasksCarryTheCallersContextAndJob() throws Exception {
        AdminOperationContext context = new AdminOperationContext();
        AdminOperationContextManager.attachCurrentThreadToContext(context);
        AsyncJobsManager.adoptThread("job-1");
        try {
            List<Future<Object[]>> results = CallableUtil.execute(List.of(new ContextReport(), new ContextReport()));

            // One future for each task submitted.
            assertEquals(2, results.size());
            for (Future<Object[]> result : results) {
                // assertSame requires the very context object that was attached, not an equal one.
                assertSame(context, result.get()[0]);
                assertEquals("job-1", result.get()[1]);
            }
        } finally {
            // Detaches in the reverse order of attaching.
            AsyncJobsManager.detachThread();
            AdminOperationContextManager.detachCurrentThreadFromContext();
        }
    }
}
