package com.esri.arcgis.discovery.nodeagent;

/**
 * A plug-in's work that the node agent runs again and again, every period of the plug-in.
 */
public abstract class NodeAgentPeriodicTask implements Runnable {
}
