package com.esri.arcgis.discovery.nodeagent;

/**
 * A failure of a node agent plug-in; thrown from a start hook, it stops the start.
 */
public class NodeAgentException extends Exception {

    public NodeAgentException(Throwable cause) {
        super(cause);
    }
}
