package com.esri.arcgis.discovery.admin.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes the site's events to the listeners that subscribed, in the publishing thread.
 */
public class NotificationManager {

    private static final NotificationManager instance = new NotificationManager();

    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();

    public static NotificationManager getInstance() {
        return instance;
    }

    public void subscribe(NotificationListener listener) {
        listeners.add(listener);
    }

    public void publish(ArcGISEvent event) {
        for (NotificationListener listener : listeners)
            listener.listen(event);
    }
}
