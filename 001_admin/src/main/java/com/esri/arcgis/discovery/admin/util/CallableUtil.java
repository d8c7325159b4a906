package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class executing and dealing with Asynchronous tasks.
 */
public class CallableUtil
{
    static class ContextAwareExecutor extends ThreadPoolExecutor
    {
        AdminOperationContext context = null;
        String asyncJobId = null;

        public ContextAwareExecutor(int noOfThreads)
        {
            super(noOfThreads, noOfThreads, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            context = AdminOperationContextManager.getContext();
            if(AsyncJobsManager.isJobAsync())
            {
                asyncJobId = AsyncJobsManager.getAsyncJobId();
            }
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            //When using threads in a pool, adopt the Thread to the Job, if the job was submitted as an async job.
            if(asyncJobId != null){
                AsyncJobsManager.adoptThread(asyncJobId);
            }
            AdminOperationContextManager.attachCurrentThreadToContext(context);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t)
        {
            //Before the worker thread is returned to the pool,
            //detach the thread from the context.
            AdminOperationContextManager.detachCurrentThreadFromContext();
        }
    }

    public static <V> List<Future<V>> execute(List<? extends Callable<V>> callables) throws InterruptedException
    {
        return execute(callables, -1, null);
    }

    public static <V> List<Future<V>> execute(List<? extends Callable<V>> callables, long waitTime, TimeUnit waitTimeUnit) throws InterruptedException
    {
        List<Future<V>> responses;
        ExecutorService executor = null;
        int nThreads = callables.size();

        executor = new ContextAwareExecutor(Math.max(nThreads, 1));
        try
        {
            if(waitTime <= 0 || waitTimeUnit == null)
                responses = executor.invokeAll(callables);
            else
                responses = executor.invokeAll(callables, waitTime, waitTimeUnit);

            for (Future<V> f : responses)
            {
                //Extract values only to make sure Exception if any is thrown. Don't bother about what is actually returned.
                try
                {
                    f.get();
                }
                //allow InterruptedException to be thrown
                catch (InterruptedException e)
                {
                    throw e;
                }
                //We don't care anything about exceptions.
                catch (Exception ignore)
                {
                }

                if(AdminTokenUtil.controlFlag) break;
            }
        }
        finally
        {
            executor.shutdownNow();
        }

        return responses;
    }
}
