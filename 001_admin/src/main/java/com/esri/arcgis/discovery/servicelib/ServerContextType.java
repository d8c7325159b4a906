package com.esri.arcgis.discovery.servicelib;

/**
 * How a server context runs its objects: high isolation runs them in the server-context host, a process
 * of their own.
 */
public enum ServerContextType {
    HIGH_ISOLATION
}
