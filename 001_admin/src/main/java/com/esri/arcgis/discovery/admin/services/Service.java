package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.Args;

/**
 * A service's configuration.
 */
public class Service {

    private final ServiceTypeInfo typeInfo;
    private String name = null;
    private State configuredState = State.STOPPED;

    public Service(ServiceTypeInfo typeInfo) {
        Args.checkForNull(typeInfo);
        this.typeInfo = typeInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return typeInfo.getName();
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }
}
