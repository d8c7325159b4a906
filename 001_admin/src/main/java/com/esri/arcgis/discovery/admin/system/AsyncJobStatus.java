package com.esri.arcgis.discovery.admin.system;

/**
 * The status of an asynchronous job.
 */
public enum AsyncJobStatus {
    EXECUTING, CANCELLING, CANCELLED, COMPLETED, FAILED
}
