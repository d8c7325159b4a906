package com.esri.arcgis.discovery.security.manager;

/**
 * A request is refused: the error code is the HTTP status to answer, -1 for a bad request.
 */
public class WebSecurityManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public WebSecurityManagerException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
