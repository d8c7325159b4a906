/*
 * Keeps the site's registered data items by reading the whole dataspace from the configuration
 * store on every call and working on that copy. Register and unregister write the dataspace back
 * only when they succeed. These two writes are synchronized on the manager, while lookups are not
 * synchronized and go straight to the store. initialize must run first, because it is the only
 * place configStore is set.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Collection;

/**
 * Manages the site's registered data items, which the configuration store holds as one dataspace.
 */
public class DataspaceManager implements ResourceManager {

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
     * Synchronized so that two changes through this manager cannot interleave their read and
     * write; otherwise both could read the same dataspace and the later put would drop the other's
     * item.
     */
    public synchronized DataItemRegisterResult registerItem(DataItem item) throws AdminException {
        Dataspace dataspace = configStore.getDataspace();
        DataItemRegisterResult result = dataspace.registerItem(item);
        // Only SUCCESS is written back; EXISTS or PARENT_NOT_REGISTERED leave the stored dataspace
        // as it was.
        if (result == DataItemRegisterResult.SUCCESS)
            configStore.putDataspace(dataspace);
        return result;
    }

    public synchronized DataItemUnregisterResult unregisterItem(String path) throws AdminException {
        Dataspace dataspace = configStore.getDataspace();
        DataItemUnregisterResult result = dataspace.unregisterItem(path);
        // As in registerItem, DOES_NOT_EXIST or HAS_REFERENCES leave the store untouched.
        if (result == DataItemUnregisterResult.SUCCESS)
            configStore.putDataspace(dataspace);
        return result;
    }

    /**
     * Returns the item with the path, or null if none is registered.
     */
    public DataItem findItemByPath(String path) throws AdminException {
        return configStore.getDataspace().findItemByPath(path);
    }

    /**
     * Not synchronized, so a search may run while a change is being written; it sees whichever
     * dataspace the store returns at that moment.
     */
    public Collection<DataItem> findItems(DataItemFilter filter) throws AdminException {
        return configStore.getDataspace().findItems(filter);
    }
}
