/*
 * Pairs a notification kind with the tags that describe the event. The constructor copies the tags
 * into an unmodifiable LinkedHashMap, so later changes to the caller's map do not reach the event
 * and insertion order carries into toJSON.
 */
package com.esri.arcgis.discovery.admin.notifications;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event of the site: its kind and the tags that describe it.
 */
public class ArcGISEvent {

    private final Notifications notifications;
    private final Map<String, String> tags;

    public ArcGISEvent(Notifications notifications, Map<String, String> tags) {
        this.notifications = notifications;
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<String, String>(tags));
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public JSONObject toJSON() {
        // The kind is written as its enum constant name.
        return new JSONObject().put("notification", notifications.name()).put("tags", new JSONObject(tags));
    }
}
