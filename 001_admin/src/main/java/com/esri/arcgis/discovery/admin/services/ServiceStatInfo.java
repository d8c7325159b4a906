package com.esri.arcgis.discovery.admin.services;

/**
 * Usage statistics of a service, as the application server reports them.
 */
public class ServiceStatInfo {
}
