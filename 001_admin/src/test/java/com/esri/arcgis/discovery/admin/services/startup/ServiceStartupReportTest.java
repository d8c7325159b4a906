package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;

class ServiceStartupReportTest {

    @Test
    void reportReadsItsStateFromJson() throws Exception {
        // State, message and code share the blank key; a JSON object that holds a state there is read.
        ServiceStartupReport report = new ServiceStartupReport(new FQServiceName("maps", "roads", "MapServer"), "machine1");
        report.fromJSON(new JSONObject().put("", "FAILED"));
        assertEquals(ServiceStartupState.FAILED, report.getState());

        assertThrows(AdminException.class, () -> report.fromJSON(new JSONObject()));
    }
}
