package com.esri.arcgis.discovery.admin;

/**
 * This machine's site cannot be reached: its configuration store connection is missing or unusable.
 */
public class InvalidSiteException extends AdminException {

    private static final long serialVersionUID = 1L;

    public InvalidSiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
