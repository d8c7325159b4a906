package com.esri.arcgis.discovery.servicelib.type;

/**
 * A registered type of service or extension, with the limits on files uploaded to it.
 */
public class TypeInfo {

    private final String name;
    private final long maxUploadFileSize;
    private final String allowedUploadFileTypes;

    TypeInfo(String name, long maxUploadFileSize, String allowedUploadFileTypes) {
        this.name = name;
        this.maxUploadFileSize = maxUploadFileSize;
        this.allowedUploadFileTypes = allowedUploadFileTypes;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the largest file that may be uploaded, in bytes; 0 for no limit.
     */
    public long getMaxUploadFileSize() {
        return maxUploadFileSize;
    }

    /**
     * Returns the comma-separated file extensions that may be uploaded; "" for any.
     */
    public String getAllowedUploadFileTypes() {
        return allowedUploadFileTypes;
    }
}
