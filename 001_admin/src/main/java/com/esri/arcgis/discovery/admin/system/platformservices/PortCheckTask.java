package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.util.IPUtil;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down once the message bus listens on its port and says it is not stopped.
 */
class PortCheckTask extends TimerTask {

    private final RabbitMQ rabbitMQ;
    private final CountDownLatch latch;

    PortCheckTask(RabbitMQ rabbitMQ, CountDownLatch latch) {
        this.rabbitMQ = rabbitMQ;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            if (!IPUtil.isPortAvailable(RabbitMQ.SSL_PORT) && !rabbitMQ.isStopped())
                latch.countDown();
        } catch (Exception e) {
            // not yet: the next run checks again
        }
    }
}
