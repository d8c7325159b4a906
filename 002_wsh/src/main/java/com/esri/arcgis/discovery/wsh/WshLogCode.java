/*
 * Declares the web service handler's log codes as constants, numbered consecutively from 8001 to
 * 8014, each with a message pattern whose numbered placeholders take the values logged with the
 * code, by position.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the web service handler.
 */
public class WshLogCode extends LogCode {

    public static final WshLogCode SERVICE_WAIT_TIMEOUT = new WshLogCode(8001, "The service ''{0}'' timed out waiting for an instance.");
    /**
     * Its {1} carries the failure's reason, while code 8004 has the same message without one.
     */
    public static final WshLogCode ERROR_HANDLING_REQUEST_WITH_REASON = new WshLogCode(8002, "The request to ''{0}'' failed: {1}");
    public static final WshLogCode SERVICE_NOT_FOUND = new WshLogCode(8003, "The service was not found. Check that it exists and is started.");
    public static final WshLogCode ERROR_HANDLING_REQUEST = new WshLogCode(8004, "The request to ''{0}'' failed.");
    public static final WshLogCode LOOKING_UP_SERVICE = new WshLogCode(8005, "Looking up the service ''{0}''.");

    public static final WshLogCode UNCONFIGURED_AGS_SITE = new WshLogCode(8006, "The site is not ready.");
    /**
     * Takes five values in order: the layer name, a value placed right after it, and then the
     * level, row and column.
     */
    public static final WshLogCode MISSING_TILE = new WshLogCode(8007, "No tile of the layer ''{0}'' {1} at level {2}, row {3}, column {4}.");
    public static final WshLogCode ERROR_TILE_INFO_REQUEST = new WshLogCode(8008, "The service could not be asked for its tiles.");
    public static final WshLogCode ERROR_CACHE_DIR_NOT_CONFIGURED = new WshLogCode(8009, "The service ''{0}'' has no cache folder.");
    public static final WshLogCode ERROR_CLOUD_STORE_NOT_FOUND = new WshLogCode(8010, "The cloud store ''{0}'' is not registered.");
    public static final WshLogCode ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND = new WshLogCode(8011, "The cloud store has no ''{0}''.");
    public static final WshLogCode INVALID_REQUEST = new WshLogCode(8012, "The request is not valid.");
    public static final WshLogCode UNSUPPORTED_CACHE_FORMAT = new WshLogCode(8013, "The cache format ''{0}'' is not supported.");
    public static final WshLogCode MISSING_LOCAL_CACHE_DIR = new WshLogCode(8014, "The local cache folder ''{0}'' is missing.");

    /**
     * Private, so the constants declared here are the only WshLogCode instances, and a new code
     * needs a new constant with an unused number.
     */
    private WshLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
