package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the site's server machines, whose records the configuration store holds.
 */
public class ServerMachineManager implements ResourceManager {

    private static final long LOCK_TIMEOUT_MILLIS = 60000;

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

    public ServerMachine[] getAllServerMachines() throws AdminException {
        return configStore.getAllServerMachines();
    }

    /**
     * Returns the machine, or null if it is not registered.
     */
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        return configStore.getServerMachine(machineName);
    }

    /**
     * Returns the machine's configuration, or null if it has none.
     */
    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
        return configStore.getServerMachineConfig(machineName);
    }

    /**
     * Marks whether the machine must synchronise its configuration with the site when it can next be
     * reached.
     */
    public void setSynchronizeFlag(boolean synchronize, String machineName) throws AdminException {
        configStore.acquireServerMachineLock(machineName, LOCK_TIMEOUT_MILLIS);
        try {
            ServerMachine machine = configStore.getServerMachine(machineName);
            if (machine == null)
                throw new AdminException(AgsadminLogCode.MACHINE_NOT_REGISTERED.params(machineName).message());
            machine.setSynchronize(synchronize);
            configStore.putServerMachine(machine);
        } finally {
            configStore.releaseServerMachineLock(machineName);
        }
    }
}
