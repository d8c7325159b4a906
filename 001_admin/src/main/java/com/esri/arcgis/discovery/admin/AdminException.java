/*
 * An exception for administrative operations that carries the HTTP status to report. The status is
 * 500 unless setHttpErrorCode changes it; the LogCode constructors take their message from the
 * code.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * An error of an administrative operation, with the HTTP status code that reports it to a client.
 */
public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 500 (internal server error) unless changed; AdminServlet's error helper sets others,
     * such as 403, 404 or 503.
     */
    private int httpErrorCode = 500;

    public AdminException(String message) {
        super(message);
    }

    public AdminException(Throwable cause) {
        super(cause);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdminException(LogCode code) {
        super(code.message());
    }

    public AdminException(LogCode code, Throwable cause) {
        super(code.message(), cause);
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public void setHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }
}
