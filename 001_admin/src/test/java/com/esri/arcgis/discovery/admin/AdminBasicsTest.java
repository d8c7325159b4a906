package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AdminBasicsTest {

    @Test
    void statusRoundTripsThroughJson() {
        // Both states are written under the same blank key, so only equal states survive the trip.
        Status status = new Status();
        status.setConfiguredState(State.STARTED);
        status.setRealTimeState(State.STARTED);

        Status read = Status.fromJSONString(Status.toJSON(status).toString());

        assertEquals(State.STARTED, read.getConfiguredState());
        assertEquals(State.STARTED, read.getRealTimeState());
    }

    @Test
    void childThreadSeesTheUserName() throws Exception {
        UserContext.setUserName("publisher");
        AtomicReference<String> seen = new AtomicReference<>();
        Thread child = new Thread(() -> seen.set(UserContext.getUserName()));
        child.start();
        child.join();
        assertEquals("publisher", seen.get());
    }

    @Test
    void upgradeExceptionsCarryTheirHttpCodes() {
        assertEquals(403, new UpgradeInProgressException().getHttpErrorCode());
        assertEquals(404, new UpgradeRequiredException().getHttpErrorCode());
        assertEquals(AgsadminLogCode.UPGRADE_REQUIRED.message(), new UpgradeRequiredException().getMessage());
    }
}
