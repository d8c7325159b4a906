/*
 * Tests how a config-store connection is saved and compared. A helper builds a connection from a
 * store type and a location, always with the file-system persistence class. One test writes the
 * connection to an XML properties file and loads it back. The other checks which fields equality
 * and location matching depend on.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

class ConfigStoreConnectionTest {

    @TempDir
    Path dir;

    /**
     * Every connection the tests compare is built here, so those connections differ only in type
     * and connection string.
     */
    private static ConfigStoreConnection connection(ConfigStoreType type, String location) {
        ConfigStoreConnection conn = new ConfigStoreConnection(type);
        conn.setConfigStoreClass(FSConfigPersistence.class.getName());
        conn.setConnectionString(location);
        return conn;
    }

    @Test
    void connectionFileIsWrittenButCannotBeReadBack() throws Exception {
        ConfigStoreConnection conn = connection(ConfigStoreType.FILESYSTEM, dir.toString());
        String file = dir.resolve("connection.xml").toString();
        conn.writeToFile(file);

        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            // loadFromXML reads the Java properties XML format, so this load also shows that
            // writeToFile produces that format.
            written.loadFromXML(in);
        }
        // Every key is blank: the local repository path, written last, is all the file keeps,
        // and reading it as the store type fails.
        assertEquals(conn.getLocalRepositoryPath(), written.getProperty(""));
        assertThrows(IllegalArgumentException.class, () -> new ConfigStoreConnection(file));
    }

    @Test
    void connectionsCompareByClassTypeAndLocation() throws Exception {
        ConfigStoreConnection conn = connection(ConfigStoreType.FILESYSTEM, dir.toString());

        assertEquals(conn, connection(ConfigStoreType.FILESYSTEM, dir.toString()));
        // Only the type differs here, so equality takes the store type into account.
        assertNotEquals(conn, connection(ConfigStoreType.AZURE, dir.toString()));
        assertNotEquals(conn, connection(ConfigStoreType.FILESYSTEM, dir.resolve("other").toString()));
        // A connection made from a type alone has no class and no location.
        assertNotEquals(conn, new ConfigStoreConnection(ConfigStoreType.FILESYSTEM));
        // Two connections that have no class and no location still equal each other.
        assertEquals(new ConfigStoreConnection(ConfigStoreType.FILESYSTEM), new ConfigStoreConnection(ConfigStoreType.FILESYSTEM));
        // The location ending in a dot segment names the same folder, so isSameLocation matches
        // these two locations although their strings differ.
        assertTrue(conn.isSameLocation(connection(ConfigStoreType.FILESYSTEM, dir.resolve(".").toString())));
    }
}
