package com.esri.arcgis.discovery.admin.notifications;

/**
 * Receives the events of the site that it subscribed to.
 */
public interface NotificationListener {

    void listen(ArcGISEvent event);
}
