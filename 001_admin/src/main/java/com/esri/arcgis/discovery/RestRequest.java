package com.esri.arcgis.discovery;

/**
 * A REST request to a service: a resource of the service (its root is ""), and the JSON input of the
 * operation on it.
 */
public class RestRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String resourceName = null;
    private String operationInput = null;

    public RestRequest(RequestTarget target) {
        super(target);
    }

    /**
     * Sets the resource and the operation's input. The services here answer by resource and input alone: the
     * capabilities, operation name, output format and request properties are not kept.
     */
    public void setRestRequest(String capabilities, String resourceName, String operationName, String operationInput,
            String outputFormat, String requestProperties) {
        this.resourceName = resourceName;
        this.operationInput = operationInput;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getOperationInput() {
        return operationInput;
    }
}
