package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

import java.util.Map;

/**
 * What the node agent gives its plug-ins: its logger and its own properties.
 */
public class NodeAgentContext {

    /** The system property that says this machine runs on Amazon Web Services. */
    public static final String RUNNING_ON_AWS_PROPERTY = "discovery.runningOnAWS";

    private final Logger logger;
    private final Map properties;

    public NodeAgentContext(Logger logger, Map properties) {
        this.logger = logger;
        this.properties = properties;
    }

    public Logger getLogger() throws NodeAgentException {
        return logger;
    }

    /**
     * Returns the agent's properties, each value a string.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Tells whether this machine runs on Amazon Web Services, where a failing start check does not stop the
     * start: the system property {@value #RUNNING_ON_AWS_PROPERTY} says so.
     */
    public static boolean isRunningOnAWS() {
        return Boolean.getBoolean(RUNNING_ON_AWS_PROPERTY);
    }
}
