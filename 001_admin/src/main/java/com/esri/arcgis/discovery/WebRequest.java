package com.esri.arcgis.discovery;

/**
 * An HTTP request that a service extension handles itself.
 */
public class WebRequest extends Request {

    private static final long serialVersionUID = 1L;

    private HttpMethod method = null;
    private String requestURL = null;
    private String queryString = null;
    private String payload = null;

    public WebRequest(RequestTarget target) {
        super(target);
    }

    /**
     * Sets the call; the token is not kept, the web tier has checked it.
     */
    public void setWebRequest(HttpMethod method, String requestURL, String queryString, String token, String payload) {
        this.method = method;
        this.requestURL = requestURL;
        this.queryString = queryString;
        this.payload = payload;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPayload() {
        return payload;
    }
}
