package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

    /**
     * Tells whether a multicast group is in use: it is joined on the port, and a packet that arrives within a
     * second says so.
     */
    public static boolean isMulticastIPInUse(String address, int port) throws IOException {
        InetAddress group = InetAddress.getByName(address);
        try (MulticastSocket socket = new MulticastSocket(port)) {
            socket.setSoTimeout(1000);
            socket.joinGroup(group);
            try {
                socket.receive(new DatagramPacket(new byte[1], 1));
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } finally {
                socket.leaveGroup(group);
            }
        }
    }

    /**
     * Returns the address after the given one: its parts, split at the delimiter, counted up by one from the
     * last, each part from 0 to 255.
     */
    public static String getNextIP(String address, String delimiter) {
        List<String> parts = StringUtil.tokenize(address, delimiter);
        int[] numbers = new int[parts.size()];
        for (int i = 0; i < numbers.length; i++)
            numbers[i] = Integer.parseInt(parts.get(i));
        for (int i = numbers.length - 1; i >= 0; i--) {
            numbers[i] = (numbers[i] + 1) % 256;
            if (numbers[i] != 0)
                break;
        }
        StringBuilder next = new StringBuilder();
        for (int number : numbers)
            next.append(next.length() == 0 ? "" : delimiter).append(number);
        return next.toString();
    }

    /**
     * Returns the fully qualified name of this machine.
     */
    public static String getFQLocalHost() {
        return AGSIPUtil.getFQLocalHost();
    }

    /**
     * Tells whether the name is one of this machine's names or addresses.
     */
    public static boolean isValidNameForLocalHost(String name) throws Exception {
        for (String own : getAllNamesForLocalHost()) {
            if (own.equalsIgnoreCase(name))
                return true;
        }
        return getAllIPsForLocalHost().contains(name);
    }

    /**
     * Returns the addresses of this machine's network interfaces.
     */
    public static List<String> getAllIPsForLocalHost() throws Exception {
        List<String> addresses = new ArrayList<String>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                addresses.add(address.getHostAddress());
        }
        return addresses;
    }

    /**
     * Returns this machine's host name, its fully qualified name and the name of its loopback address.
     */
    public static List<String> getAllNamesForLocalHost() throws Exception {
        InetAddress localHost = InetAddress.getLocalHost();
        return Arrays.asList(localHost.getHostName(), localHost.getCanonicalHostName(),
                InetAddress.getLoopbackAddress().getHostName());
    }

    /**
     * Tells whether the host name is a short one, without a domain.
     */
    public static boolean isShortName(String host) {
        return host.indexOf('.') < 0;
    }
}
