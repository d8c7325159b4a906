/*
 * Carries a service's WSDL document as text in a final field that the constructor sets.
 */
package com.esri.arcgis.discovery;

/**
 * A service's WSDL document.
 */
public class WsdlResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final String response;

    public WsdlResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
