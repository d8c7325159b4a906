package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminEndpoint;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

class RelationalDatastoreTypesTest {

    private static byte[] archive(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void typesAreRegisteredAndUnregisteredOnEveryMachine() throws Exception {
        SiteManager site = SiteManager.getInstance();
        site.start();
        ConfigStore store = site.getConfigStore();
        AdminEndpoint endpoint = new AdminEndpoint();
        File removed = new File(PathFinder.getUnregisteredDriverFileName());
        removed.delete();
        try {
            // Another machine of the site, whose admin endpoint is reached over loopback.
            ServerMachine other = new ServerMachine("192.0.2.1");
            other.setAdminURL(endpoint.getUrl());
            store.putServerMachine(other);

            // The type's keys are blank: it lists its drivers, and has no id.
            RelationalDatastoreType type = new RelationalDatastoreType(
                    new JSONObject().put("", new JSONObject().put("", new JSONArray().put("driver.jar"))).toString());
            assertNull(type.getId());
            RelationalDatastoreTypeResourceManager types = site.getRelationalDatastoreTypeManager();
            Item archive = site.getUploadsManager().uploadItem("types.zip", new ByteArrayInputStream(archive("drivers/")));
            // The type and its archive are kept; copying the drivers cuts each file's extension at a blank
            // marker, which throws on the first file (the archive's own copy).
            assertThrows(StringIndexOutOfBoundsException.class, () -> types.registerRelationalDatastoreType(type, archive.getItemID()));
            assertEquals(1, store.getAllRelationalDatastoreTypes().length);

            // Unregistering lists the type's drivers, on this machine and on the other, as not to be loaded.
            types.unregisterRelationalDatastoreType("null");
            String driver = PathFinder.getRelationalTypesDir(false) + File.separator + "nulldriver.jar";
            assertEquals(List.of(driver, driver), Files.readAllLines(removed.toPath()));
            assertEquals(0, store.getAllRelationalDatastoreTypes().length);
        } finally {
            store.removeRelationalDatastoreType("null");
            endpoint.close();
        }
    }
}
