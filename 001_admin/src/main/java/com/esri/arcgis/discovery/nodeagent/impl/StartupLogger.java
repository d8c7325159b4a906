package com.esri.arcgis.discovery.nodeagent.impl;

/**
 * Writes the node agent's start-up messages to its console.
 */
public class StartupLogger {

    public static void sysout(String message) {
        System.out.println(message);
    }

    public static void error(String message, Throwable t) {
        System.err.println(message);
        if (t != null)
            t.printStackTrace();
    }
}
