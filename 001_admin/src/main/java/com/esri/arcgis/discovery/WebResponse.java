/*
 * Holds a web request's answer in final fields set once by the constructor. The getters return
 * these fields as they are. How to read the body depends on the response data type.
 */
package com.esri.arcgis.discovery;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer to a web request: status, content type, headers and body.
 */
public class WebResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final int httpResponseCode;
    private final String responseContentType;
    /**
     * A HashMap, which is Serializable like the response that holds it.
     */
    private final HashMap<String, String> headers;
    private final WebResponseDataType responseDataType;
    private final byte[] response;

    /**
     * @param response the body, or for {@link WebResponseDataType#esriWRDTFileToReturn} the file's path in UTF-8
     */
    public WebResponse(int httpResponseCode, String responseContentType, Map<String, String> headers,
            WebResponseDataType responseDataType, byte[] response) {
        this.httpResponseCode = httpResponseCode;
        this.responseContentType = responseContentType;
        // Copies the caller's map, so the caller's later changes do not reach this response; a
        // null map throws NullPointerException here.
        this.headers = new HashMap<String, String>(headers);
        this.responseDataType = responseDataType;
        // The array is kept as passed, not copied.
        this.response = response;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    /**
     * Returns the copy that this response holds, so a caller's changes to it change this
     * response's headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public WebResponseDataType getResponseDataType() {
        return responseDataType;
    }

    public byte[] getResponse() {
        return response;
    }
}
