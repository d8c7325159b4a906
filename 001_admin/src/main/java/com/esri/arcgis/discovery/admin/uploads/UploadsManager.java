package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Manages the files uploaded to the site: each is kept in a folder of its own, named by its id, under the
 * uploads folder; the configuration store records the items.
 */
public class UploadsManager implements ResourceManager {

    private ConfigStore configStore;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
    }

    @Override
    public void refresh(ConfigStore configStore) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Keeps an uploaded file and records it.
     *
     * @param itemName the file's name
     * @return the new item, with the folder that holds its file
     */
    public Item uploadItem(String itemName, InputStream content) throws AdminException {
        Item item = new Item(UUID.randomUUID().toString(), itemName);
        File folder = new File(PathFinder.getUploadsDir(true), item.getItemID());
        File file = new File(folder, itemName);
        try {
            if (!file.getParentFile().equals(folder))
                throw new IOException(itemName);
            folder.mkdirs();
            Files.copy(content, file.toPath());
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(itemName), e);
        }
        configStore.putPkg(item);
        item.setPathOnServer(folder.getAbsolutePath());
        return item;
    }

    /**
     * Returns the uploaded item, with the folder that holds its file, or null if there is no such item.
     */
    public Item getItem(String itemId) throws AdminException {
        for (Item item : configStore.getAllPkgs()) {
            if (item.getItemID().equals(itemId)) {
                item.setPathOnServer(new File(PathFinder.getUploadsDir(false), itemId).getAbsolutePath());
                return item;
            }
        }
        return null;
    }
}
