package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in of the node agent that the agent tells of each step in the life of the server it runs (the
 * monitored process) and of the install, uninstall and upgrade commands.
 */
public interface NodeAgentObserver {

    String getName();

    /**
     * Called once, when the agent loads the observer, with its own parameters.
     */
    void load(Map<String, String> parameters, NodeAgentContext context) throws NodeAgentException;

    void install() throws NodeAgentException;

    /**
     * Called before the agent starts the server.
     *
     * @return whether the agent should start the server
     */
    boolean beforeStart() throws NodeAgentException;

    void afterStart() throws NodeAgentException;

    void beforeStop() throws NodeAgentException;

    void afterStop() throws NodeAgentException;

    void beforeUninstall() throws NodeAgentException;

    void afterUninstall() throws NodeAgentException;

    void upgrade() throws NodeAgentException;
}
