package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A file uploaded to the site: its id, its file name, and the folder on this machine that holds it.
 */
public class Item {

    private static final String ITEM_ID = "itemID";
    private static final String ITEM_NAME = "itemName";

    private String itemID;
    private final String itemName;
    private String pathOnServer = null;

    public Item(String itemID, String itemName) {
        this.itemID = itemID;
        this.itemName = itemName;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Returns the folder that holds the item's file, or null if it has not been looked up.
     */
    public String getPathOnServer() {
        return pathOnServer;
    }

    public void setPathOnServer(String pathOnServer) {
        this.pathOnServer = pathOnServer;
    }

    public static JSONObject toJSON(Item item) {
        return new JSONObject().put(ITEM_ID, item.getItemID()).put(ITEM_NAME, item.getItemName());
    }

    public static Item fromJSON(JSONObject json) {
        return new Item(json.getString(ITEM_ID), json.getString(ITEM_NAME));
    }
}
