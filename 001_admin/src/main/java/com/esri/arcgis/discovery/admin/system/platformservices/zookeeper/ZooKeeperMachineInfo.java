package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

/**
 * A member of the synchronization service's ensemble: the machine and its server id.
 */
public class ZooKeeperMachineInfo {

    private final String machineName;
    private final String machineID;

    public ZooKeeperMachineInfo(String machineName, String machineID) {
        this.machineName = machineName;
        this.machineID = machineID;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getMachineID() {
        return machineID;
    }
}
