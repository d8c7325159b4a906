package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Manages the site's server machines, whose records the configuration store holds. A machine is started by
 * starting its application server; this machine does that itself, and asks another machine to do it through
 * that machine's admin endpoint.
 */
public class ServerMachineManager implements ResourceManager {

    private static final long LOCK_TIMEOUT_MILLIS = 60000;
    private static final long APP_SERVER_WAIT_MILLIS = 120000;
    private static final int REACHABLE_TIMEOUT_MILLIS = 10000;

    private ConfigStore configStore;
    private SiteManager siteManager;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
        this.siteManager = siteManager;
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
     * Returns the machines that take part in the site, by name: every registered machine that is not stopped.
     */
    public Map<String, ServerMachine> getAvailableServerMachines() throws AdminException {
        Map<String, ServerMachine> available = new TreeMap<String, ServerMachine>();
        for (ServerMachine machine : getAllServerMachines()) {
            if (machine.getConfiguredState() != State.STOPPED)
                available.put(machine.getMachineName(), machine);
        }
        return available;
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
            ServerMachine machine = getExistingMachine(machineName);
            machine.setSynchronize(synchronize);
            configStore.putServerMachine(machine);
        } finally {
            configStore.releaseServerMachineLock(machineName);
        }
    }

    /**
     * Gives a machine a new name: its record, its configuration and its cluster membership move to the name.
     */
    public void renameServerMachine(String oldName, String newName) throws AdminException {
        configStore.acquireServerMachineLock(oldName, LOCK_TIMEOUT_MILLIS);
        try {
            ServerMachine machine = getExistingMachine(oldName);
            ServerMachine renamed = new ServerMachine(newName);
            renamed.setAdminURL(machine.getAdminURL());
            renamed.setConfiguredState(machine.getConfiguredState());
            renamed.setSynchronize(machine.shouldSynchronize());
            ServerMachineConfig config = configStore.getServerMachineConfig(oldName);
            Cluster cluster = configStore.getClusterForMachine(oldName);
            configStore.putServerMachine(renamed);
            if (config != null) {
                ServerMachineConfig renamedConfig = new ServerMachineConfig(newName);
                renamedConfig.setAllPorts(config.getAllPorts());
                configStore.putServerMachineConfig(renamedConfig);
            }
            if (cluster != null) {
                configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), newName);
                configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), oldName);
            }
            configStore.removeServerMachine(oldName);
        } finally {
            configStore.releaseServerMachineLock(oldName);
        }
    }

    /**
     * Tells whether the machine's admin endpoint answers at all.
     */
    public boolean isAdminReachable(ServerMachine machine) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(machine.getAdminURL()).openConnection();
            connection.setConnectTimeout(REACHABLE_TIMEOUT_MILLIS);
            connection.setReadTimeout(REACHABLE_TIMEOUT_MILLIS);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the machine's application server and records the machine as started.
     *
     * @param deployServices whether the started services of the machine's cluster are deployed to it anew
     */
    public void startServerMachine(String machineName, boolean deployServices) throws AdminException {
        ServerMachine machine = getExistingMachine(machineName);
        if (IPUtil.isLocalHost(machineName))
            startServerMachineLocal(machineName, deployServices);
        else
            adminClient(machine).startServerMachineLocal(machineName, deployServices);
    }

    /**
     * Starts this machine, registered under the given name; see {@link #startServerMachine(String, boolean)}.
     */
    public void startServerMachineLocal(String machineName, boolean deployServices) throws AdminException {
        getExistingMachine(machineName);
        try {
            AppServer.getInstance().start(machineName, PathFinder.getAppServerDir(true), APP_SERVER_WAIT_MILLIS);
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_START_FAILED.params(machineName), e);
        }
        setConfiguredState(machineName, State.STARTED);
        if (deployServices)
            deployServices(machineName);
    }

    /**
     * Stops the machine's application server and records the machine as stopped.
     *
     * @param cleanServices whether the services deployed to the machine are removed from it
     */
    public void stopServerMachine(String machineName, boolean cleanServices) throws AdminException {
        ServerMachine machine = getExistingMachine(machineName);
        if (IPUtil.isLocalHost(machineName))
            stopServerMachineLocal(machineName, cleanServices);
        else
            adminClient(machine).stopServerMachineLocal(machineName, cleanServices);
    }

    /**
     * Stops this machine, registered under the given name; see {@link #stopServerMachine(String, boolean)}.
     */
    public void stopServerMachineLocal(String machineName, boolean cleanServices) throws AdminException {
        getExistingMachine(machineName);
        try {
            AppServer appServer = AppServer.getInstance();
            appServer.stop(machineName, PathFinder.getAppServerDir(true), APP_SERVER_WAIT_MILLIS);
            if (cleanServices)
                appServer.cleanAllServices(PathFinder.getAppServerDir(true), machineName);
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineName), e);
        }
        setConfiguredState(machineName, State.STOPPED);
    }

    /**
     * Starts the machines at once, and waits for them up to the timeout.
     *
     * @throws AdminException naming the machines that did not start
     */
    public void startServerMachines(String[] machineNames, boolean deployServices, long timeout, TimeUnit unit) throws AdminException {
        List<Callable<String>> tasks = new ArrayList<Callable<String>>();
        for (String name : machineNames)
            tasks.add(() -> { startServerMachine(name, deployServices); return name; });
        runAll(tasks, machineNames, timeout, unit);
    }

    /**
     * Stops the machines at once, and waits for them up to the timeout.
     *
     * @throws AdminException naming the machines that did not stop
     */
    public void stopServerMachines(String[] machineNames, boolean cleanServices, long timeout, TimeUnit unit) throws AdminException {
        List<Callable<String>> tasks = new ArrayList<Callable<String>>();
        for (String name : machineNames)
            tasks.add(() -> { stopServerMachine(name, cleanServices); return name; });
        runAll(tasks, machineNames, timeout, unit);
    }

    private void runAll(List<Callable<String>> tasks, String[] machineNames, long timeout, TimeUnit unit) throws AdminException {
        List<String> failed = new ArrayList<String>();
        try {
            List<Future<String>> futures = CallableUtil.execute(tasks, timeout, unit);
            for (int i = 0; i < futures.size(); i++) {
                try {
                    futures.get(i).get();
                } catch (ExecutionException | CancellationException e) {
                    failed.add(machineNames[i]);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AdminException(e);
        }
        if (!failed.isEmpty())
            throw new AdminException(AgsadminLogCode.SERVER_MACHINES_FAILED.params(failed.toString()).message());
    }

    /**
     * Starts anew the started services of the machine's cluster.
     */
    private void deployServices(String machineName) throws AdminException {
        Cluster cluster = configStore.getClusterForMachine(machineName);
        String clusterName = cluster == null ? Service.DEFAULT_CLUSTER : cluster.getClusterInfo().getClusterName();
        List<Folder> folders = new ArrayList<Folder>(Arrays.asList(configStore.getAllFolders()));
        folders.add(new Folder(""));
        for (Folder folder : folders) {
            for (Service service : configStore.getAllServices(folder.getName())) {
                if (service.getConfiguredState() == State.STARTED && clusterName.equals(service.getClusterName()))
                    siteManager.getServiceManager().startService(folder.getName(), service.getName(), service.getType());
            }
        }
    }

    private void setConfiguredState(String machineName, State state) throws AdminException {
        configStore.acquireServerMachineLock(machineName, LOCK_TIMEOUT_MILLIS);
        try {
            ServerMachine machine = getExistingMachine(machineName);
            machine.setConfiguredState(state);
            configStore.putServerMachine(machine);
        } finally {
            configStore.releaseServerMachineLock(machineName);
        }
    }

    private ServerMachine getExistingMachine(String machineName) throws AdminException {
        ServerMachine machine = configStore.getServerMachine(machineName);
        if (machine == null)
            throw new AdminException(AgsadminLogCode.MACHINE_NOT_REGISTERED.params(machineName).message());
        return machine;
    }

    private AdminClient adminClient(ServerMachine machine) throws AdminException {
        return new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(configStore));
    }
}
