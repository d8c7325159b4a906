package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;

class DataspaceManagerTest {

    @Test
    void itemsAreRegisteredFoundListedAndUnregistered() throws Exception {
        SiteManager.getInstance().start();
        DataspaceManager manager = SiteManager.getInstance().getDataspaceManager();
        manager.unregisterItem("/cloudStores/tiles");

        assertEquals(DataItemRegisterResult.SUCCESS, manager.registerItem(new DataItem.Builder("/cloudStores/tiles", DataItemType.CLOUD_STORE)
                .provider("azure").info(new JSONObject().put("connectionString", "account=tiles")).build()));

        // A fresh store on the same folder holds the item.
        DataItem found = ConfigStoreFactory.getConfigStore(ConfigStoreFactory.getDefaultConnection(false), true)
                .getDataspace().findItemByPath("/cloudStores/tiles");
        assertEquals("account=tiles", found.getInfo().getString("connectionString"));
        assertEquals("azure", manager.findItemByPath("/cloudStores/tiles").getProvider());
        assertEquals(1, manager.findItems(new DataItemFilter(DataItemFilter.FilterType.TYPES_ONLY, null,
                List.of(DataItemType.CLOUD_STORE), null)).size());

        assertEquals(DataItemUnregisterResult.SUCCESS, manager.unregisterItem("/cloudStores/tiles"));
        assertNull(manager.findItemByPath("/cloudStores/tiles"));
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, manager.unregisterItem("/cloudStores/tiles"));
    }
}
