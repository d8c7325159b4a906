/*
 * Carries a binary request's bytes, along with the id, start time and target that every Request
 * gets.
 */
package com.esri.arcgis.discovery;

/**
 * A request in the binary encoding: its bytes.
 */
public class BinaryRequest extends Request {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the array is stored as passed.
     */
    private byte[] binaryRequest = null;

    public BinaryRequest(RequestTarget target) {
        super(target);
    }

    public void setBinaryRequest(byte[] binaryRequest) {
        this.binaryRequest = binaryRequest;
    }

    public byte[] getBinaryRequest() {
        return binaryRequest;
    }
}
