/*
 * Exercises the KML content manager against a running site whose config store registers a
 * temporary folder as the KML server directory. One test lists and looks up uploaded KMZ items by
 * name and checks that a missing file or a name leaving the folder raises an AdminException.
 * Another confirms that a failed KMZ creation stores no package. A third checks that the backup
 * task keeps retrying the copy until the file exists. Each test starts from a freshly deleted
 * default config store, so packages from earlier runs cannot change the listing.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class KmlContentManagerTest {

    @TempDir
    File kmlDir;

    private ConfigStore store;
    /**
     * The manager is one shared instance; it resolves item files against the KML directory the
     * site's config store holds, which is why setup must register that directory before any
     * lookup.
     */
    private final KmlContentManager kml = KmlContentManager.getInstance();

    @BeforeEach
    void startSite() throws Exception {
        // Deleting the default store folder before start clears packages put by earlier tests; the
        // listing's expected count of one depends on it.
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager.getInstance().start();
        store = SiteManager.getInstance().getConfigStore();
        // Registering the temporary folder as the KML directory makes every item's path resolve
        // under kmlDir.
        store.putServerDirectory(new ServerDirectory("kml", kmlDir.getPath(), ServerDirectoryType.KML));
    }

    @Test
    void kmzItemsListedAndFound() throws Exception {
        // The content does not matter here; the file only has to exist so the item's path can be
        // found.
        Files.write(new File(kmlDir, "Roads.kmz").toPath(), new byte[] { 1 });
        store.putPkg(new Item("roads-id", "Roads.kmz"));

        // The KMZ suffix is blank, so every named item is taken for a KMZ.
        Item[] items = kml.getKmzItems();
        assertEquals(1, items.length);
        // The path on the server is the absolute path of the file inside the KML folder.
        assertEquals(new File(kmlDir, "Roads.kmz").getAbsolutePath(), items[0].getPathOnServer());
        // Lookup ignores case: "roads.KMZ" finds the item stored as "Roads.kmz", and an unknown
        // name gives null rather than an exception.
        assertEquals("roads-id", kml.getKmzItem("roads.KMZ").getItemID());
        assertNull(kml.getKmzItem("rivers.kmz"));

        // An item whose file is gone fails the whole listing.
        store.putPkg(new Item("rivers-id", "Rivers.kmz"));
        AdminException missing = assertThrows(AdminException.class, kml::getKmzItems);
        // The expected text is the log code's message with the missing file's path filled in;
        // contains is used because the exception message may carry more around it.
        assertTrue(missing.getMessage().contains(AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND
                .params(new File(kmlDir, "Rivers.kmz").getPath()).message()));
        // An item name that leaves the KML folder is refused too.
        assertThrows(AdminException.class, () -> kml.getItemDirectory(new Item("roads-id", "../Roads.kmz")));
    }

    @Test
    void kmzCreationStopsAtTheBlankCharsetName() throws Exception {
        // The item has no ID; the final check looks up that same ID to prove no package was
        // stored.
        Item item = new Item(null, "Lakes.kmz");
        // An empty DOM document is enough, because creation fails before the document's content
        // matters.
        AdminException failed = assertThrows(AdminException.class, () -> kml.createKmz(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), item));
        assertTrue(failed.getMessage().contains(AgsadminLogCode.KMZ_CREATION_FAILED.message()));
        // A failed creation leaves nothing behind in the store.
        assertFalse(store.existsPkg(item.getItemID()));
    }

    @Test
    void kmzBackupRetriedUntilItSucceeds() throws Exception {
        File kmz = new File(kmlDir, "Roads.kmz");
        // The file appears only after the first try has failed.
        Thread writer = new Thread(() -> {
            try {
                // The 300 ms delay makes the first backup attempt find no file, so call() can only
                // return after a later retry succeeds.
                Thread.sleep(300);
                Files.write(kmz.toPath(), "zipped".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();
        // call() runs on the test thread and blocks until the copy is made; the backup lands under
        // kmzbackups in the default config store folder.
        new KmlBackupTask(kml, kmz.getPath(), "Roads.kmz").call();
        // Waits for the writer to finish before the backup bytes are compared.
        writer.join();
        assertArrayEquals("zipped".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(PathFinder.getDefaultConfigStoreDir(false), "kmzbackups/Roads.kmz").toPath()));
    }
}
