package com.esri.arcgis.discovery.logging.impl;

/**
 * The program whose logs a log service keeps.
 */
public enum LogServiceType {
    SERVER
}
