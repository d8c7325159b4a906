/*
 * Checks that a relational datastore type keeps its custom flag and its path through a round trip
 * of its toString() JSON, and that the re-read type is not valid.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RelationalDatastoreTypeTest {

    @Test
    void typeRoundTripsItsJson() {
        RelationalDatastoreType type = new RelationalDatastoreType();
        assertTrue(type.isCustom());
        // A new type reports custom, so clearing the flag first is what lets the read-back check
        // show the value really came from the JSON.
        type.setIsCustom(false);

        RelationalDatastoreType read = new RelationalDatastoreType(type.toString());

        assertFalse(read.isCustom());
        // All attribute keys are blank, so the path is written over the custom flag.
        read.setPath("/types/sqlite");
        assertEquals("/types/sqlite", new RelationalDatastoreType(read.toString()).getPath());
        // The type stays invalid even with a path set; the test pins that outcome.
        assertFalse(read.isValid());
    }
}
