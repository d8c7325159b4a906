package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;

import java.util.Map;
import java.util.TreeMap;

/**
 * The state of a platform service in the site: the state it is configured to be in, and the state it is in
 * on each machine.
 */
public class PlatformServiceStatus {

    private State configuredState = null;
    private final Map<String, State> rtStates = new TreeMap<String, State>();

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    /**
     * Records the state of the service on the machine.
     */
    public void setRtState(String machineName, State state) {
        rtStates.put(machineName, state);
    }

    /**
     * Returns the state of the service on each machine, by machine name.
     */
    public Map<String, State> getRtStates() {
        return rtStates;
    }
}
