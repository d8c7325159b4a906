package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the administration code.
 */
public class AgsadminLogCode extends LogCode {

    public static final AgsadminLogCode ADMIN_PROP_FILE_NOT_FOUND = new AgsadminLogCode(6001, "The admin properties file ''{0}'' was not found.");
    public static final AgsadminLogCode ADMIN_MISSING_KEY_PROP = new AgsadminLogCode(6002, "The admin properties have no value for ''{0}''.");
    public static final AgsadminLogCode UPGRADE_IN_PROGRESS = new AgsadminLogCode(6003, "The site is being upgraded. Try again when the upgrade has finished.");
    public static final AgsadminLogCode UPGRADE_REQUIRED = new AgsadminLogCode(6004, "The site must be upgraded before it can be used.");
    public static final AgsadminLogCode JSON_OBJ_MISSING_ATTR = new AgsadminLogCode(6005, "The JSON object ''{0}'' has no attribute ''{1}''.");
    public static final AgsadminLogCode INVALID_START_TIME_FORMAT = new AgsadminLogCode(6006, "The start time is not in the expected date and time format.");

    private AgsadminLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
