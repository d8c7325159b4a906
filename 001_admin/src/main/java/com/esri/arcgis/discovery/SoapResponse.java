package com.esri.arcgis.discovery;

/**
 * The answer to a SOAP request: an XML envelope.
 */
public class SoapResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final String response;

    public SoapResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
