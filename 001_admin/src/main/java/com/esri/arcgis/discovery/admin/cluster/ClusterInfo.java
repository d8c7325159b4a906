/*
 * Holds a cluster's fixed name and two settings that can change, its configured state and its
 * protocol, which start as STOPPED and unset.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.util.Args;

/**
 * A cluster's own settings: its name, configured state and protocol.
 */
public class ClusterInfo {

    private final String clusterName;
    /**
     * A new cluster counts as stopped until a state is set.
     */
    private State configuredState = State.STOPPED;
    /**
     * Null until setProtocol is called, so callers of getProtocol must allow for null.
     */
    private ClusterProtocol protocol = null;

    public ClusterInfo(String clusterName) {
        Args.checkForNull(clusterName);
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    public ClusterProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(ClusterProtocol protocol) {
        this.protocol = protocol;
    }
}
