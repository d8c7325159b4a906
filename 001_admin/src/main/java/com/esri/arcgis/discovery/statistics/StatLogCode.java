package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The statistics that a service's requests leave in its statistics log: each entry's code says what was
 * measured and its message is the value, if it has one (times in seconds).
 */
public class StatLogCode extends LogCode {

    public static final StatLogCode REQUEST_RECEIVED = new StatLogCode(9001, "");
    public static final StatLogCode RESPONSE_TIME = new StatLogCode(9002, "{0}");
    public static final StatLogCode WAIT_TIMEDOUT = new StatLogCode(9003, "");
    public static final StatLogCode WAIT_TIME = new StatLogCode(9004, "{0}");
    public static final StatLogCode FAILED = new StatLogCode(9005, "");

    private StatLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
