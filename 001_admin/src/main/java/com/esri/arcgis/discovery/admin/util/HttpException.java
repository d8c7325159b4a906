package com.esri.arcgis.discovery.admin.util;

/**
 * An error that a server answered, with its code.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpException(String message, int code) {
        super(message);
        this.code = code;
    }
}
