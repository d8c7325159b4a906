package com.esri.arcgis.discovery.admin.backuprestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;

class SiteImportTest {

    @TempDir
    Path dir;

    private static Service service(String name, State state) {
        Service service = new Service(new ServiceTypeInfo("MapServer"));
        service.setName(name);
        service.setConfiguredState(state);
        return service;
    }

    @Test
    void servicesOfAnotherStoreReplaceTheSiteServices() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        ConfigStore live = site.getConfigStore();
        live.putFolder(new Folder("Maps"));
        site.getServiceManager().createService("Maps", service("Old", State.STOPPED), false);

        ConfigStoreConnection connection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        connection.setConfigStoreClass(FSConfigPersistence.class.getName());
        connection.setConnectionString(dir.resolve("incoming").toString());
        ConfigStore incoming = ConfigStoreFactory.getConfigStore(connection, true);
        incoming.putFolder(new Folder("Maps"));
        incoming.putService("Maps", service("Roads", State.STARTED));
        incoming.putServiceItemInfo("Maps", "Roads", "MapServer", new ServiceItemInfo("{\"title\":\"Roads\"}"));
        incoming.putServiceItemInfoUploadedContent("Maps", "Roads", "MapServer", "data" + File.separator + "roads.csv",
                new ByteArrayInputStream("id,name".getBytes(StandardCharsets.UTF_8)));
        site.getPermissionManager().grantPermission(new Resource("Maps", "Roads", "MapServer"), "alice");

        BackupRestoreUtil.importCreateServices(site, live, incoming);
        Service roads = live.getService("Maps", "Roads", "MapServer");
        assertEquals(State.STOPPED, roads.getConfiguredState());
        assertEquals("Roads", ServiceItemInfo.toMap(live.getServiceItemInfo("Maps", "Roads", "MapServer")).get("title"));
        assertEquals("id,name", new String(StreamUtil.readBytesFromStream(live.getServiceItemInfoUploadedContent(
                "Maps", "Roads", "MapServer", "data" + File.separator + "roads.csv").getContentStream()), StandardCharsets.UTF_8));
        assertFalse(site.getPermissionManager().hasPermission(new Resource("Maps", "Roads", "MapServer"), "alice"));

        BackupRestoreUtil.importDeleteServices(site.getServiceManager(), live, incoming);
        assertNull(live.getService("Maps", "Old", "MapServer"));
        assertEquals(List.of(new FQServiceName("Maps", "Roads", "MapServer")), BackupRestoreUtil.getAllFQServiceNames(live));
        // The execution time's format is blank.
        assertEquals("", BackupRestoreUtil.getExecutionTime(System.currentTimeMillis()));
    }
}
