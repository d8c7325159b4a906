package com.esri.arcgis.discovery;

/**
 * A request for a service's WSDL, at the URL the client asked.
 */
public class WsdlRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String requestURL = null;

    public WsdlRequest(RequestTarget target) {
        super(target);
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestURL() {
        return requestURL;
    }
}
