/*
 * Carries a SOAP request's XML envelope as text, along with the id, start time and target that
 * every Request gets.
 */
package com.esri.arcgis.discovery;

/**
 * A SOAP request: the request's XML envelope.
 */
public class SoapRequest extends Request {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setSoapRequest is called.
     */
    private String soapRequest = null;

    public SoapRequest(RequestTarget target) {
        super(target);
    }

    public void setSoapRequest(String soapRequest) {
        this.soapRequest = soapRequest;
    }

    public String getSoapRequest() {
        return soapRequest;
    }
}
