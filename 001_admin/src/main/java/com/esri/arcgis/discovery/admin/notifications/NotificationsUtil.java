package com.esri.arcgis.discovery.admin.notifications;

import java.util.Collections;
import java.util.Map;

/**
 * Publishes events of the site.
 */
public class NotificationsUtil {

    public static void notify(Notifications notifications, Map<String, String> tags) {
        NotificationManager.getInstance().publish(new ArcGISEvent(notifications, tags));
    }

    /**
     * Publishes an event with one tag.
     */
    public static void notify(Notifications notifications, String tagName, String tagValue) {
        notify(notifications, Collections.singletonMap(tagName, tagValue));
    }
}
