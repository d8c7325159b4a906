package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer to a request that an object in another process handled.
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;
}
