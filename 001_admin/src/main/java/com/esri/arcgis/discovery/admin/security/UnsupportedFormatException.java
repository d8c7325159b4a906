package com.esri.arcgis.discovery.admin.security;

/**
 * Indicates that the format is not supported.
 */
public class UnsupportedFormatException extends Exception {

    /** Serial UID. */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     * @param msg Error message.
     */
    public UnsupportedFormatException(String msg) {
        super(msg);
    }
    
    /**
     * Constructor.
     * @param cause Causal throwable.
     */
    public UnsupportedFormatException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Causal throwable.
     */
    public UnsupportedFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
