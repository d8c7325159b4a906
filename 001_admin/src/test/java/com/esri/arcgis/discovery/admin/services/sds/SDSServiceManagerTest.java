package com.esri.arcgis.discovery.admin.services.sds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class SDSServiceManagerTest {

    @Test
    void storedServiceIsKeptNamelessAndFoundOnlyInTheCache() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager.getInstance().start();
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        SDSServiceManager sds = SDSServiceManager.getInstance();
        sds.initialize(store);
        // The service's name is read under blank keys, and its prefix is cut off by the blank prefix's length.
        JSONObject service = new JSONObject().put("", new JSONObject().put("", "/roads"));

        sds.storeService("alice", service);
        assertSame(service, sds.getService("alice", "/roads"));
        Service[] kept = store.getAllServices("");
        assertEquals(1, kept.length);
        assertEquals("", kept[0].getName());
        assertEquals("/roads", kept[0].getJsonProperties().getJSONObject("").getString(""));

        // Out of the cache, the service is looked up under the name "roads" and is not found.
        sds.clearServiceCache("alice", "/roads");
        assertNull(sds.getService("alice", "/roads"));
    }
}
