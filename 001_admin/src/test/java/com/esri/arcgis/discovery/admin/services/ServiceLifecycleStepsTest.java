/*
 * Covers steps in a service's life in the admin layer. It picks the management provider for a
 * service and runs the config factory processor's hooks, which make and remove a service's output
 * folder and validate data sources. It also reads extension defaults from the type registry, keeps
 * a lifecycle history, passes startup results through Java serialization and reads portal
 * properties. Tests that need the config store start the site first; the others work on plain
 * objects. The service helper builds a service named Roads with a given type and provider, and
 * info builds a lifecycle entry by admin at a given time.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleInfo;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleInfos;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleType;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

class ServiceLifecycleStepsTest {

    @TempDir
    Path dir;

    private static Service service(String type, String provider) {
        Service service = new Service(new ServiceTypeInfo(type));
        service.setName("Roads");
        service.setProvider(provider);
        return service;
    }

    @Test
    void providerIsChosenByTheServiceProvider() throws Exception {
        SiteManager.getInstance().start();
        ServiceManagementProviderFactory factory = ServiceManagementProviderFactory.getInstance();
        // The factory is initialized with the site's store and the site itself before any lookup.
        factory.initialize(SiteManager.getInstance().getConfigStore(), SiteManager.getInstance());

        // A service with no provider, or an empty provider, gets no provider object.
        assertNull(factory.getServiceManagementProviderOpt(service("MapServer", null)));
        assertNull(factory.getServiceManagementProviderOpt(service("MapServer", "")));
        // The named providers' names are blank: any named provider gets a store provider of its own.
        ServiceManagementProvider named = factory.getServiceManagementProviderOpt(service("MapServer", "custom"));
        assertInstanceOf(StoreService.class, named);
        // assertNotSame shows each call creates a new provider rather than reusing one.
        assertNotSame(named, factory.getServiceManagementProviderOpt(service("MapServer", "custom")));
    }

    @Test
    void lifecycleHooksPrepareAndRemoveTheOutputFolder() throws Exception {
        SiteManager.getInstance().start();
        File output = dir.resolve("output").toFile();
        // Registering the output directory gives the hooks a place to create service folders.
        SiteManager.getInstance().getConfigStore().putServerDirectory(new ServerDirectory("out", output.getPath(), ServerDirectoryType.OUTPUT));
        ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
        Service roads = service("MapServer", null);

        // An unknown service type makes onAdd throw.
        assertThrows(Exception.class, () -> processor.onAdd("Maps", service("NoSuchServer", null)));
        // onAdd's result feeds beforeStart; together they create the folder Maps/Roads_MapServer,
        // which is the service folder, then the name and type joined by an underscore.
        processor.beforeStart("Maps", processor.onAdd("Maps", roads));
        assertTrue(new File(output, "Maps/Roads_MapServer").isDirectory());
        // Removing the service deletes its output folder again.
        processor.onRemove("Maps", roads);
        assertFalse(new File(output, "Maps/Roads_MapServer").exists());

        DataItemValidationResult missing = new DataItemValidationResult("data", "/fileShares/none");
        // A path that does not exist marks this result invalid, while the existing temporary
        // folder leaves the next one valid, so exactly one of the two is invalid.
        processor.validateDatasource("Maps", dir.resolve("none").toString(), missing);
        DataItemValidationResult found = new DataItemValidationResult("data", "/fileShares/dir");
        processor.validateDatasource("Maps", dir.toString(), found);
        assertEquals(1, DataItemValidationResult.getAllInvalid(java.util.List.of(missing, found)).size());

        // The message that main prints is blank.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        // System.out is swapped to capture what main prints and restored in finally, so later
        // output is not lost.
        System.setOut(new java.io.PrintStream(printed));
        try {
            ConfigFactoryProcessor.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only a line separator was printed.
        assertEquals(System.lineSeparator(), printed.toString());
    }

    @Test
    void extensionsTakeTheirDefaultsFromTheTypeRegistry() throws Exception {
        Extension features = new Extension("mapserver", "FeatureServer");
        // Defaults come from the registry: maxRecordCount 1000, an upload limit of 10485760 bytes
        // (10 × 1024 × 1024) and the types zip,csv,json.
        assertEquals("1000", features.getExtensionProperty("maxRecordCount"));
        assertEquals(10485760, features.getComputedMaxUploadFileSize());
        assertEquals("zip,csv,json", features.getComputedAllowedUploadFileTypes());
        // An explicit value replaces the computed default.
        features.setAllowedUploadFileTypes("csv");
        assertEquals("csv", features.getComputedAllowedUploadFileTypes());
        // Both an unknown service type and GlobeServer are rejected for the FeatureServer
        // extension.
        assertThrows(Exception.class, () -> new Extension("NoSuchServer", "FeatureServer"));
        assertThrows(Exception.class, () -> new Extension("GlobeServer", "FeatureServer"));

        // Its JSON keys are blank: the object keeps only the properties, written last, and a read needs the key.
        JSONObject json = features.toJSON(false);
        assertEquals(1, json.length());
        assertEquals("1000", json.getJSONObject("").getString("maxRecordCount"));
        assertThrows(Exception.class, () -> Extension.fromJSONString("MapServer", "{}"));
    }

    @Test
    void lifecycleHistoryKeepsTheLatestEntryOfEachType() {
        ServiceLifeCycleInfos infos = new ServiceLifeCycleInfos();
        // add keeps one entry per type: the second EDITED, at 200, replaces the one at 300, so the
        // last added wins, not the latest time, and UNKNOWN still counts as a third entry.
        infos.add(info(ServiceLifeCycleType.CREATED, 100));
        infos.add(info(ServiceLifeCycleType.EDITED, 300));
        infos.add(info(ServiceLifeCycleType.EDITED, 200));
        infos.add(info(ServiceLifeCycleType.UNKNOWN, 400));

        assertEquals(3, infos.getInfos().size());
        assertEquals(200, infos.getInfo(ServiceLifeCycleType.EDITED).getTimestamp());
        // Last edited is the EDITED entry's 200; last modified is 400, from the UNKNOWN entry,
        // which is both the latest time and the last one added.
        assertEquals(200, infos.getLastEditedTimeStamp());
        assertEquals(400, infos.getLastModifiedTimeStamp());

        // The keys are blank: an entry keeps only its type, and the history only its last time.
        ServiceLifeCycleInfo read = ServiceLifeCycleInfo.fromJSONString(info(ServiceLifeCycleType.EDITED, 5).toJSON().toString());
        assertEquals(ServiceLifeCycleType.EDITED, read.getServiceLifeCycleType());
        // The timestamp did not survive the JSON, so it reads back as 0.
        assertEquals(0, read.getTimestamp());
        ServiceLifeCycleInfos readInfos = ServiceLifeCycleInfos.fromJSONString(infos.toJSON().toString());
        assertEquals(400, readInfos.getLastModifiedTimeStamp());
        // The history read back has its last time of 400 but no entries.
        assertTrue(readInfos.getInfos().isEmpty());
    }

    private static ServiceLifeCycleInfo info(ServiceLifeCycleType type, long timestamp) {
        // The user is fixed at admin; only the type and the time vary between entries.
        ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
        info.setServiceLifeCycleType(type);
        info.setUser("admin");
        info.setTimestamp(timestamp);
        return info;
    }

    @Test
    void startupResultsCrossProcessesButCannotBeTallied() throws Exception {
        FQServiceName roads = new FQServiceName("Maps", "Roads", "MapServer");
        ServiceStartupResult failed = new ServiceStartupResult(roads, ServiceStartupState.FAILED, "no data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing through ObjectOutputStream and reading back is how a result would cross between
        // processes, so the result and its fields must be serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(failed);
        }
        ServiceStartupResult read = (ServiceStartupResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The fully qualified name takes the form folder/name.type.
        assertEquals("Maps/Roads.MapServer", read.getFQServiceName().getFQSN());
        assertEquals("no data", read.getErrorMessage());

        // Tallying reads the config store through its connection file, whose name is blank.
        ServiceStartupReport report = new ServiceStartupReport(roads, "machine1");
        report.putState(ServiceStartupState.STARTED);
        assertThrows(Exception.class, () -> new ServiceStartupResult(roads, new ServiceStartupReport[] { report }));
    }

    @Test
    void portalPropertiesHaveABlankDefaultMember() {
        PortalProperties properties = new PortalProperties();
        // A fresh PortalProperties reads false for the blank key.
        assertFalse(properties.getBoolean(""));
        // The items are read under the same blank key, which holds the default flag.
        assertThrows(JSONException.class, properties::getFirstItemId);
        // A service with no portal item set returns an empty item ID, not null.
        assertEquals("", service("MapServer", null).getPortalItemId());
    }
}
