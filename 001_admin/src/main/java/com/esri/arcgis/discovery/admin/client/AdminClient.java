package com.esri.arcgis.discovery.admin.client;

/**
 * The client of a machine's admin endpoint, which calls it over HTTP with an admin token.
 */
public class AdminClient {

    private final String adminURL;
    private final String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }
}
