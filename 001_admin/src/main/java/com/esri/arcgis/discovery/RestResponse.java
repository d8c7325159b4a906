package com.esri.arcgis.discovery;

/**
 * The answer to a REST request: UTF-8 JSON or, for an image, its bytes.
 */
public class RestResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final byte[] response;

    public RestResponse(byte[] response) {
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
