/*
 * Pairs a cluster's settings with the set of its machine names, kept in the order they were first
 * added.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.util.Args;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A cluster: its settings and the names of its machines.
 */
public class Cluster {

    private final ClusterInfo clusterInfo;
    private final Set<String> machines = new LinkedHashSet<String>();

    public Cluster(ClusterInfo clusterInfo) {
        Args.checkForNull(clusterInfo);
        this.clusterInfo = clusterInfo;
    }

    public ClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    /**
     * Returns a new array on each call, so changing it does not change the cluster's machines.
     */
    public String[] getMachines() {
        return machines.toArray(new String[0]);
    }

    /**
     * A name that is already present is ignored.
     */
    public void addMachine(String machineName) {
        machines.add(machineName);
    }

    public boolean hasMachine(String machineName) {
        return machines.contains(machineName);
    }
}
