package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.XMLUtil;

class DataspaceTest {

    @Test
    void treeRoundTripsThroughXmlAndFindsItemsByPath() throws Exception {
        Dataspace dataspace = Dataspace.newInstance();
        assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(new DataItem.Builder("/cloudStores/tiles", DataItemType.CLOUD_STORE)
                .provider("amazon").info(new JSONObject().put("objectStore", "bucket/tiles")).build()));
        assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(new DataItem.Builder("/fileShares/data", DataItemType.FOLDER).build()));
        assertEquals(DataItemRegisterResult.EXISTS, dataspace.registerItem(new DataItem.Builder("/fileShares/data/", DataItemType.FOLDER).build()));

        Dataspace read = Dataspace.fromXml(dataspace.toXml());

        DataItem store = read.findItemByPath("/cloudStores/tiles/");
        assertEquals(DataItemType.CLOUD_STORE, store.getType());
        assertEquals("amazon", store.getProvider());
        assertEquals("bucket/tiles", store.getInfo().getString("objectStore"));
        assertEquals(2, read.findItems(new DataItemFilter(DataItemFilter.FilterType.PARENT, "", List.of(), null)).size());
        assertEquals(List.of(store), List.copyOf(read.findItems(
                new DataItemFilter(DataItemFilter.FilterType.TYPES_ONLY, null, List.of(DataItemType.CLOUD_STORE), null))));
        assertNull(read.findItemByPath("/cloudStores/other"));
    }

    @Test
    void itemsBelowARootAreNotReachedByPath() throws Exception {
        // The pattern that reduces a path to its root item is blank, so an item below a root is looked up,
        // and registered, among the roots: it is never found there.
        Dataspace dataspace = Dataspace.newInstance();
        dataspace.registerItem(new DataItem.Builder("/fileShares/data", DataItemType.FOLDER).build());
        assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED,
                dataspace.registerItem(new DataItem.Builder("/fileShares/data/rasters", DataItemType.FOLDER).build()));

        // A tree read from XML still counts the references of the items below a root.
        String xml = "<items><item path=\"/fileShares/data\" type=\"FOLDER\" id=\"1\" provider=\"\" info=\"{}\" refCount=\"0\">"
                + "<item path=\"/fileShares/data/rasters\" type=\"FOLDER\" id=\"2\" provider=\"\" info=\"{}\" refCount=\"1\"/>"
                + "</item></items>";
        Dataspace read = Dataspace.fromXml(XMLUtil.openXMLDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        assertNull(read.findItemByPath("/fileShares/data/rasters"));
        assertEquals(DataItemUnregisterResult.HAS_REFERENCES, read.unregisterItem("/fileShares/data"));
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, read.unregisterItem("/fileShares/other"));
    }
}
