package com.esri.arcgis.discovery;

/**
 * What the body of a web response holds: the bytes to send, or the path of a file to send.
 */
public enum WebResponseDataType {
    esriWRDTBytes,
    esriWRDTFileToReturn
}
