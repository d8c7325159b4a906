package com.esri.arcgis.discovery.admin.services.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats values for people to read.
 */
public class ExportUtil {

    /**
     * Returns the date and time in this machine's locale.
     */
    public static String getlocalizedDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }
}
