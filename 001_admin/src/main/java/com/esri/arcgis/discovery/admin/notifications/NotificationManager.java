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

    /**
     * Opens the delivery of events. They are delivered within this process, so there is no connection to
     * open.
     */
    public void init() {
    }

    public void clearAllSubscribers() {
        listeners.clear();
    }

    /**
     * Closes the delivery of events; within this process there is no connection to close.
     */
    public void closeConnection() {
    }

    public void publish(ArcGISEvent event) {
        for (NotificationListener listener : listeners)
            listener.listen(event);
    }
}
