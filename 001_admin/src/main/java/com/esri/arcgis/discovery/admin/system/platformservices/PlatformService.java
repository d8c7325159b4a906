package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service of the platform that each machine of the site runs beside the server, such as the message bus, the
 * compute platform or the synchronization service. Its settings are a JSON object, which the site keeps.
 */
public interface PlatformService {

    /**
     * Returns the service's settings.
     */
    JSONObject toJSON(Object... args);

    void initialize(JSONObject settings);

    String getId();

    /**
     * Returns the name of the program that provides the service.
     */
    String getProvider();

    PlatformServiceType getType();

    boolean supportsStart();

    boolean supportsStop();

    /**
     * Starts the service on this machine.
     */
    State start() throws AdminException;

    /**
     * Stops the service on this machine.
     */
    State stop() throws AdminException;

    /**
     * Returns the state of the service on this machine.
     */
    State status() throws AdminException;
}
