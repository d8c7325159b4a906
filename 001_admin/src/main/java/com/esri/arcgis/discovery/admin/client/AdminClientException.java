package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;

/**
 * A call to a machine's admin endpoint failed.
 */
public class AdminClientException extends AdminException {

    private static final long serialVersionUID = 1L;

    public AdminClientException(String message) {
        super(message);
    }

    public AdminClientException(Throwable cause) {
        super(cause);
    }
}
