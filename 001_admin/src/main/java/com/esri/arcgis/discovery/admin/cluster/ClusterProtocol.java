package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.util.Args;

/**
 * The protocol that the machines of a cluster use to talk to each other: a TCP port, or a multicast address
 * and port. -1 and null mean "not set".
 */
public class ClusterProtocol {

    private final ClusterProtocolType type;
    private int tcpClusterPort = -1;
    private String udpMcastAddress = null;
    private int udpMcastPort = -1;

    public ClusterProtocol(ClusterProtocolType type) {
        Args.checkForNull(type);
        this.type = type;
    }

    public ClusterProtocolType getType() {
        return type;
    }

    public int getTCPClusterPort() {
        return tcpClusterPort;
    }

    public void setTCPClusterPort(int port) {
        this.tcpClusterPort = port;
    }

    public String getUDPMcastAddress() {
        return udpMcastAddress;
    }

    public void setUDPMcastAddress(String address) {
        this.udpMcastAddress = address;
    }

    public int getUDPMcastPort() {
        return udpMcastPort;
    }

    public void setUDPMcastPort(int port) {
        this.udpMcastPort = port;
    }
}
