/*
 * Holds a server machine's name, platform, port range and named ports, and converts them to and
 * from a DOM element. toXML writes the name, platform and bounds as attributes of a
 * ServerMachineConfig element, with one port child per entry that carries a name attribute and the
 * number as text. xmlToServerMachineConfig reads that same shape back. The ports are kept in a
 * TreeMap, so they are written in name order.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.util.Args;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration of a server machine: its name, platform and the ports that its processes listen on,
 * taken from the machine's port range.
 */
public class ServerMachineConfig {

    public static final String EJB_PORT = "ejbPort";
    public static final String JMX_PORT = "jmxPort";

    /**
     * A LinkedHashSet keeps the ejbPort then jmxPort order, and the unmodifiable wrapper stops
     * callers of getAllPortNames from changing the shared set.
     */
    private static final Set<String> PORT_NAMES =
            Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(EJB_PORT, JMX_PORT)));

    private static final String ROOT = "ServerMachineConfig";
    private static final String NAME = "machineName";
    private static final String PLATFORM = "platform";
    private static final String LOWER_BOUND = "portRangeLowerBound";
    private static final String UPPER_BOUND = "portRangeUpperBound";
    private static final String PORT = "port";
    private static final String PORT_NAME = "name";

    private final String machineName;
    private String platform = "";
    /**
     * The 4000 to 4999 defaults stay until xmlToServerMachineConfig overwrites them; nothing else
     * in this class changes the bounds.
     */
    private int portRangeLowerBound = 4000;
    private int portRangeUpperBound = 4999;
    private Map<String, Integer> ports = new TreeMap<String, Integer>();

    public ServerMachineConfig(String machineName) {
        // The name is checked for null before it is stored; the field is final, so a machine is
        // renamed by building a new configuration.
        Args.checkForNull(machineName);
        this.machineName = machineName;
    }

    /**
     * Returns the names of the ports that every server machine has.
     */
    public static Set<String> getAllPortNames() {
        return PORT_NAMES;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getPortRangeLowerBound() {
        return portRangeLowerBound;
    }

    public int getPortRangeUpperBound() {
        return portRangeUpperBound;
    }

    /**
     * Returns the assigned ports by name. The map is the configuration's own.
     */
    public Map<String, Integer> getAllPorts() {
        // The live map is returned, so a caller's put or remove changes this configuration and
        // what toXML writes.
        return ports;
    }

    public void setAllPorts(Map<String, Integer> ports) {
        // Copies into a new TreeMap, so later changes to the caller's map do not reach this
        // configuration; a null key fails here, because TreeMap sorts by natural order.
        this.ports = new TreeMap<String, Integer>(ports);
    }

    public static Element toXML(ServerMachineConfig config, Document document) {
        Element root = document.createElement(ROOT);
        root.setAttribute(NAME, config.machineName);
        root.setAttribute(PLATFORM, config.platform);
        root.setAttribute(LOWER_BOUND, String.valueOf(config.portRangeLowerBound));
        root.setAttribute(UPPER_BOUND, String.valueOf(config.portRangeUpperBound));
        for (Map.Entry<String, Integer> port : config.ports.entrySet()) {
            Element element = document.createElement(PORT);
            element.setAttribute(PORT_NAME, port.getKey());
            element.setTextContent(port.getValue().toString());
            root.appendChild(element);
        }
        return root;
    }

    public static ServerMachineConfig xmlToServerMachineConfig(Element root) {
        // DOM getAttribute returns an empty string for a missing attribute, so an element without
        // machineName yields the name "" rather than null.
        ServerMachineConfig config = new ServerMachineConfig(root.getAttribute(NAME));
        config.platform = root.getAttribute(PLATFORM);
        // A missing bound reads as "", so parseInt throws NumberFormatException; a malformed file
        // fails rather than falling back to the defaults.
        config.portRangeLowerBound = Integer.parseInt(root.getAttribute(LOWER_BOUND));
        config.portRangeUpperBound = Integer.parseInt(root.getAttribute(UPPER_BOUND));
        // getElementsByTagName searches all descendants in document order, not only direct
        // children.
        NodeList portElements = root.getElementsByTagName(PORT);
        for (int i = 0; i < portElements.getLength(); i++) {
            Element element = (Element) portElements.item(i);
            // trim lets the text carry whitespace, so " 4001\n" becomes 4001. If two port elements
            // share a name, the later one overwrites the earlier.
            config.ports.put(element.getAttribute(PORT_NAME), Integer.valueOf(element.getTextContent().trim()));
        }
        return config;
    }
}
