package com.esri.arcgis.discovery.admin.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONObject;

class ErrorReportsCounterTest {

    @Test
    void errorReportsCountedPerMachineAndInTotal() throws Exception {
        ErrorReportsCounter first = new ErrorReportsCounter("first.example", 3);
        ErrorReportsCounter failed = new ErrorReportsCounter("second.example", "The folder could not be read.");
        ErrorReportsCounter third = new ErrorReportsCounter("third.example", 4);

        // A machine that could not count its reports is left out of the total; with none counted it is -1.
        assertEquals(7, ErrorReportsCounter.getTotalCounter(Arrays.asList(first, failed, third)));
        assertEquals(-1, ErrorReportsCounter.getTotalCounter(Collections.singletonList(failed)));

        // The JSON keys are blank: each value is put under "", so the last one put stands.
        assertNull(ErrorReportsCounter.combinedResult(Collections.<ErrorReportsCounter>emptyList()));
        assertEquals("{\"\":3}", ErrorReportsCounter.combinedResult(Collections.singletonList(first)).toString());
        List<ErrorReportsCounter> all = Arrays.asList(first, failed, third);
        JSONObject combined = ErrorReportsCounter.combinedResult(all);
        assertEquals(Collections.singleton(""), combined.keySet());
        assertEquals("[{\"\":3},{\"\":\"The folder could not be read.\"},{\"\":4}]", combined.getJSONArray("").toString());
        // Read back, the machine name is looked for under the same key and finds the count.
        assertThrows(Exception.class, () -> new ErrorReportsCounter(first.toJSON()));
    }
}
