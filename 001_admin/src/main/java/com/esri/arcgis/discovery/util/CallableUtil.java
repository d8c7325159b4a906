package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;

/**
 * Runs a task again until it succeeds.
 */
public class CallableUtil {

    /**
     * Calls the task until it returns true, at most the given times, waiting the delay between calls.
     *
     * @param description what the task does, for the error
     * @throws Exception if every call returned false or threw
     */
    public static void retryUntil(int tries, long delayMillis, String description, Callable<Boolean> task) throws Exception {
        Exception failure = null;
        for (int i = 0; i < tries; i++) {
            if (i > 0)
                Thread.sleep(delayMillis);
            try {
                if (Boolean.TRUE.equals(task.call()))
                    return;
            } catch (Exception e) {
                failure = e;
            }
        }
        throw new Exception(description + " failed " + tries + " times.", failure);
    }
}
