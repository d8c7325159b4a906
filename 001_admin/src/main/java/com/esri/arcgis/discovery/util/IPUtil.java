package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;

/**
 * Host name and port helpers.
 */
public class IPUtil {

    /**
     * Tells whether the host name names this machine: it resolves to a loopback address or to an address of
     * one of this machine's network interfaces.
     *
     * @param host a host name or address
     * @return whether the host is this machine
     */
    public static boolean isLocalHost(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null)
                    return true;
            }
        } catch (Exception e) {
            // a name that does not resolve is no name of this machine
        }
        return false;
    }

    /**
     * Returns the operating system and architecture of this machine.
     */
    public static String getPlatformString() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    /**
     * Tells whether a server socket can be opened on the port.
     *
     * @param port the port number
     * @return whether nothing listens on the port
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
