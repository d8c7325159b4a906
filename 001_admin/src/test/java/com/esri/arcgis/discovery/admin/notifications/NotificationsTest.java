/*
 * Subscribes a listener that collects events, sends two notifications through the utility (one
 * with a tag map, one with a single name and value), and checks that both arrive in order with
 * their tags under the "tags" object of their JSON.
 */
package com.esri.arcgis.discovery.admin.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NotificationsTest {

    @Test
    void eventsReachTheSubscribedListeners() {
        List<ArcGISEvent> received = new ArrayList<>();
        // Collecting into a list keeps arrival order, which the index checks below rely on.
        NotificationManager.getInstance().subscribe(received::add);

        NotificationsUtil.notify(Notifications.MACHINE_ADDED_TO_CLUSTER, Map.of("machineName", "machine1"));
        NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STOPPED, "serviceId", "bus");

        assertEquals(2, received.size());
        assertEquals(Notifications.MACHINE_ADDED_TO_CLUSTER, received.get(0).getNotifications());
        assertEquals("machine1", received.get(0).toJSON().getJSONObject("tags").getString("machineName"));
        assertEquals("bus", received.get(1).toJSON().getJSONObject("tags").getString("serviceId"));
    }
}
