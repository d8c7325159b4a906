package com.esri.arcgis.discovery.servicelib;

/**
 * A request used a service instance longer than the service allows.
 */
public class AGSUsageTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public AGSUsageTimeoutException(String message) {
        super(message);
    }
}
