package com.esri.arcgis.discovery.admin.security;

/**
 * Indicates that the specified token does not exist.
 */
public class TokenNotFoundException extends Exception {

    /** Serial UID. */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     * @param msg Error message.
     */
    public TokenNotFoundException(String msg) {
        super(msg);
    }
    
    /**
     * Constructor.
     * @param cause Causal throwable.
     */
    public TokenNotFoundException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Causal throwable.
     */
    public TokenNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
