package com.esri.sds.util;

/**
 * STAND-IN for the error of the services data store (another product): an unchecked exception with a message.
 */
public class JavaSDSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JavaSDSException(String message) {
        super(message);
    }
}
