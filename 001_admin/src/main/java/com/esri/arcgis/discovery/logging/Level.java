package com.esri.arcgis.discovery.logging;

/**
 * Log levels, most severe first. STAT marks statistics entries, which are written whatever the level.
 */
public enum Level {
    SEVERE, WARNING, INFO, VERBOSE, DEBUG, STAT
}
