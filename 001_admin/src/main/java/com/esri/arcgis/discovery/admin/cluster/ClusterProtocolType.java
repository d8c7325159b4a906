package com.esri.arcgis.discovery.admin.cluster;

/**
 * How the machines of a cluster find each other.
 */
public enum ClusterProtocolType {
    TCP, UDP_MULTICAST
}
