package com.esri.arcgis.discovery;

/**
 * The answer to a binary request: its bytes.
 */
public class BinaryResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final byte[] response;

    public BinaryResponse(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }
}
