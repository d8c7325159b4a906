package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in of the node agent that works while the server runs: the agent starts it when the server has
 * started and stops it when the server stops. A periodic plug-in is a {@link NodeAgentPeriodicTask} whose
 * <code>run()</code> the agent calls every {@link #getPeriodicInterval()} minutes meanwhile.
 */
public interface NodeAgentPlugin {

    String getName();

    /**
     * Called once, when the agent loads the plug-in, with its own parameters.
     */
    void load(Map<String, String> parameters, NodeAgentContext context) throws NodeAgentException;

    void install() throws NodeAgentException;

    void start() throws NodeAgentException;

    void stop() throws NodeAgentException;

    void uninstall() throws NodeAgentException;

    boolean isPeriodicTask();

    /**
     * Returns the minutes between two runs of a periodic plug-in.
     */
    long getPeriodicInterval();
}
