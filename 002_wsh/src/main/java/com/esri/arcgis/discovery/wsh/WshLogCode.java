package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the web service handler.
 */
public class WshLogCode extends LogCode {

    public static final WshLogCode SERVICE_WAIT_TIMEOUT = new WshLogCode(8001, "The service ''{0}'' timed out waiting for an instance.");
    public static final WshLogCode ERROR_HANDLING_REQUEST_WITH_REASON = new WshLogCode(8002, "The request to ''{0}'' failed: {1}");
    public static final WshLogCode SERVICE_NOT_FOUND = new WshLogCode(8003, "The service was not found. Check that it exists and is started.");
    public static final WshLogCode ERROR_HANDLING_REQUEST = new WshLogCode(8004, "The request to ''{0}'' failed.");
    public static final WshLogCode LOOKING_UP_SERVICE = new WshLogCode(8005, "Looking up the service ''{0}''.");

    private WshLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
