/*
 * Maps each configuration record (server machines, clusters with their protocol and members,
 * folders, services with their extensions, server directories, security and token manager
 * settings) to a DOM element, and rebuilds the record from such an element. Each record kind has
 * one static writer and one static reader. Scalar fields go into attributes, and JSON payloads go
 * into the text of named child elements. String maps become repeated Property children through a
 * shared pair of helpers. Each reader expects the tag and attribute names its writer uses, so the
 * two must change together. The class keeps no state, and callers supply the Document that owns
 * the new elements.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerType;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts the records of the configuration store to XML elements and back.
 */
public class XMLSerializer {

    /**
     * These attribute names are shared by several record kinds, and a change here alters both
     * writing and reading, so documents stored under the old names would no longer be read back.
     */
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String STATE = "configuredState";

    /**
     * The machine is written as attributes of a ServerMachine element; adminURL is left out when
     * null, so the reader can tell that it was never set.
     */
    public static Element serverMachineToXml(ServerMachine machine, Document document) {
        Element element = document.createElement("ServerMachine");
        element.setAttribute(NAME, machine.getMachineName());
        if (machine.getAdminURL() != null)
            element.setAttribute("adminURL", machine.getAdminURL());
        element.setAttribute(STATE, machine.getConfiguredState().name());
        element.setAttribute("synchronize", String.valueOf(machine.shouldSynchronize()));
        return element;
    }

    /**
     * The name attribute feeds the constructor, and adminURL is set only when present; otherwise
     * the value the constructor gave is kept.
     */
    public static ServerMachine xmlToServerMachine(Element element) {
        ServerMachine machine = new ServerMachine(element.getAttribute(NAME));
        if (element.hasAttribute("adminURL"))
            machine.setAdminURL(element.getAttribute("adminURL"));
        // State.valueOf throws IllegalArgumentException when the attribute does not exactly match
        // an enum constant name, as with a missing or misspelled state. Boolean.parseBoolean below
        // yields false for anything but "true" in any letter case.
        machine.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
        machine.setSynchronize(Boolean.parseBoolean(element.getAttribute("synchronize")));
        return machine;
    }

    /**
     * The protocol, when present, becomes a single Protocol child. Ports are written as decimal
     * text, so a TCP port of 4014 becomes tcpClusterPort="4014", and the multicast address is left
     * out when null.
     */
    public static Element clusterInfoToXml(ClusterInfo clusterInfo, Document document) {
        Element element = document.createElement("Cluster");
        element.setAttribute(NAME, clusterInfo.getClusterName());
        element.setAttribute(STATE, clusterInfo.getConfiguredState().name());
        ClusterProtocol protocol = clusterInfo.getProtocol();
        if (protocol != null) {
            Element protocolElement = document.createElement("Protocol");
            protocolElement.setAttribute(TYPE, protocol.getType().name());
            protocolElement.setAttribute("tcpClusterPort", String.valueOf(protocol.getTCPClusterPort()));
            if (protocol.getUDPMcastAddress() != null)
                protocolElement.setAttribute("udpMcastAddress", protocol.getUDPMcastAddress());
            protocolElement.setAttribute("udpMcastPort", String.valueOf(protocol.getUDPMcastPort()));
            element.appendChild(protocolElement);
        }
        return element;
    }

    /**
     * Reads what clusterInfoToXml writes; the Protocol child is optional, and when it is missing
     * no protocol is set.
     */
    public static ClusterInfo xmlToClusterInfo(Element element) {
        ClusterInfo clusterInfo = new ClusterInfo(element.getAttribute(NAME));
        clusterInfo.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
        // getElementsByTagName searches all descendants, and item(0) yields null on an empty list,
        // which the null check relies on. Both port attributes must then hold integers, or
        // Integer.parseInt throws NumberFormatException.
        Element protocolElement = (Element) element.getElementsByTagName("Protocol").item(0);
        if (protocolElement != null) {
            ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.valueOf(protocolElement.getAttribute(TYPE)));
            protocol.setTCPClusterPort(Integer.parseInt(protocolElement.getAttribute("tcpClusterPort")));
            if (protocolElement.hasAttribute("udpMcastAddress"))
                protocol.setUDPMcastAddress(protocolElement.getAttribute("udpMcastAddress"));
            protocol.setUDPMcastPort(Integer.parseInt(protocolElement.getAttribute("udpMcastPort")));
            clusterInfo.setProtocol(protocol);
        }
        return clusterInfo;
    }

    /**
     * Writes a cluster with its settings and member machines, as the admin endpoint receives it.
     */
    public static Element clusterToXml(Cluster cluster, Document document) {
        // Reuses the cluster-info writer, so the Cluster element carries the name, the state and
        // the Protocol child. One Machine child is then added per member name, in the order
        // getMachines returns them.
        Element element = clusterInfoToXml(cluster.getClusterInfo(), document);
        for (String machine : cluster.getMachines()) {
            Element machineElement = document.createElement("Machine");
            machineElement.setAttribute(NAME, machine);
            element.appendChild(machineElement);
        }
        return element;
    }

    public static Cluster xmlToCluster(Element element) {
        // xmlToClusterInfo reads only the name, the state and the Protocol child, so the Machine
        // children are collected separately here and added one by one.
        Cluster cluster = new Cluster(xmlToClusterInfo(element));
        NodeList machines = element.getElementsByTagName("Machine");
        for (int i = 0; i < machines.getLength(); i++)
            cluster.addMachine(((Element) machines.item(i)).getAttribute(NAME));
        return cluster;
    }

    /**
     * Both attributes are written unconditionally, and the reader below sets the description from
     * the attribute without checking that it is present.
     */
    public static Element folderToXml(Folder folder, Document document) {
        Element element = document.createElement("Folder");
        element.setAttribute(NAME, folder.getName());
        element.setAttribute("description", folder.getDescription());
        return element;
    }

    public static Folder xmlToFolder(Element element) {
        Folder folder = new Folder(element.getAttribute(NAME));
        folder.setDescription(element.getAttribute("description"));
        return folder;
    }

    /**
     * Attributes carry the scalar settings, and JSON payloads go into the text of child elements.
     * Each extension becomes an Extension child with its own Property children.
     */
    public static Element serviceToXml(Service service, Document document) {
        Element element = document.createElement("Service");
        element.setAttribute(NAME, service.getName());
        element.setAttribute(TYPE, service.getType());
        element.setAttribute(STATE, service.getConfiguredState().name());
        if (service.getProvider() != null)
            element.setAttribute("provider", service.getProvider());
        element.setAttribute("description", service.getDescription());
        element.setAttribute("clusterName", service.getClusterName());
        element.setAttribute("minInstancesPerNode", String.valueOf(service.getMinInstancesPerNode()));
        element.setAttribute("maxInstancesPerNode", String.valueOf(service.getMaxInstancesPerNode()));
        element.setAttribute("maxWaitTime", String.valueOf(service.getMaxWaitTime()));
        element.setAttribute("maxIdleTime", String.valueOf(service.getMaxIdleTime()));
        element.setAttribute("maxUsageTime", String.valueOf(service.getMaxUsageTime()));
        // The ManagedServices and PortalProperties children are written only when non-null, but
        // Properties is always written, so getJsonProperties must not return null here.
        if (service.getManagedServices() != null)
            appendText(element, "ManagedServices", service.getManagedServices().toString());
        appendText(element, "Properties", service.getJsonProperties().toString());
        if (service.getPortalProperties() != null)
            appendText(element, "PortalProperties", service.getPortalProperties().toString());
        // Extensions are written in the order getExtensions returns them, and xmlToService adds
        // them back in document order.
        for (Extension extension : service.getExtensions()) {
            Element extensionElement = document.createElement("Extension");
            extensionElement.setAttribute(TYPE, extension.getType());
            extensionElement.setAttribute("enabled", String.valueOf(extension.isEnabled()));
            if (extension.getCapabilities() != null)
                extensionElement.setAttribute("capabilities", extension.getCapabilities());
            extensionElement.setAttribute("allowedUploadFileTypes", extension.getAllowedUploadFileTypes());
            // The properties are nested inside the Extension element, so xmlToProperties on that
            // element sees only this extension's entries.
            propertiesToXml(extension.getExtensionProperties(), extensionElement);
            element.appendChild(extensionElement);
        }
        return element;
    }

    /**
     * Reads a service; its extensions are made anew from the type registry, then given their settings.
     *
     * @throws AdminException if an extension's type is not registered
     */
    public static Service xmlToService(Element element) throws AdminException {
        // The service is built from the type attribute first, because each extension read below is
        // created from service.getType().
        Service service = new Service(new ServiceTypeInfo(element.getAttribute(TYPE)));
        service.setName(element.getAttribute(NAME));
        // Every scalar attribute here is optional, and an absent one leaves the value the Service
        // constructor set. A numeric attribute that is present still goes through Integer.parseInt
        // and fails on text that is not an integer.
        if (element.hasAttribute(STATE))
            service.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
        if (element.hasAttribute("provider"))
            service.setProvider(element.getAttribute("provider"));
        if (element.hasAttribute("description"))
            service.setDescription(element.getAttribute("description"));
        if (element.hasAttribute("clusterName"))
            service.setClusterName(element.getAttribute("clusterName"));
        if (element.hasAttribute("minInstancesPerNode"))
            service.setMinInstancesPerNode(Integer.parseInt(element.getAttribute("minInstancesPerNode")));
        if (element.hasAttribute("maxInstancesPerNode"))
            service.setMaxInstancesPerNode(Integer.parseInt(element.getAttribute("maxInstancesPerNode")));
        if (element.hasAttribute("maxWaitTime"))
            service.setMaxWaitTime(Integer.parseInt(element.getAttribute("maxWaitTime")));
        if (element.hasAttribute("maxIdleTime"))
            service.setMaxIdleTime(Integer.parseInt(element.getAttribute("maxIdleTime")));
        if (element.hasAttribute("maxUsageTime"))
            service.setMaxUsageTime(Integer.parseInt(element.getAttribute("maxUsageTime")));
        // childText returns null for a missing child, so each JSON payload is parsed only when its
        // element exists. Failures while parsing these payloads happen outside the try block below
        // and propagate as thrown.
        String managedServices = childText(element, "ManagedServices");
        if (managedServices != null)
            service.setManagedServices(new JSONArray(managedServices));
        String properties = childText(element, "Properties");
        if (properties != null)
            service.setJSONProperties(new JSONObject(properties));
        String portalProperties = childText(element, "PortalProperties");
        if (portalProperties != null)
            service.setPortalProperties(new PortalProperties(portalProperties));
        // Extension elements are found among all descendants of the service element.
        NodeList extensions = element.getElementsByTagName("Extension");
        for (int i = 0; i < extensions.getLength(); i++) {
            Element extensionElement = (Element) extensions.item(i);
            try {
                // Any exception from creating or configuring an extension is wrapped in
                // AdminException. This aborts the whole read, and the partly built service is
                // never returned.
                Extension extension = new Extension(service.getType(), extensionElement.getAttribute(TYPE));
                extension.setEnabled(Boolean.parseBoolean(extensionElement.getAttribute("enabled")));
                if (extensionElement.hasAttribute("capabilities"))
                    extension.setCapabilities(extensionElement.getAttribute("capabilities"));
                extension.setAllowedUploadFileTypes(extensionElement.getAttribute("allowedUploadFileTypes"));
                for (Map.Entry<String, String> property : xmlToProperties(extensionElement).entrySet())
                    extension.setExtensionProperty(property.getKey(), property.getValue());
                service.addExtension(extension);
            } catch (Exception e) {
                throw new AdminException(e);
            }
        }
        return service;
    }

    /**
     * The child is created through the parent's owner document, so the new node belongs to the
     * same document and can be appended directly.
     */
    private static void appendText(Element parent, String tag, String text) {
        Element element = parent.getOwnerDocument().createElement(tag);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    /**
     * Returns the text of the first descendant with the tag, or null when there is none; readers
     * use this to tell an absent payload from an empty one.
     */
    private static String childText(Element parent, String tag) {
        Element element = (Element) parent.getElementsByTagName(tag).item(0);
        return element == null ? null : element.getTextContent();
    }

    /**
     * The local path is written only when the directory is set to use a local directory; otherwise
     * the element has no localPath attribute.
     */
    public static Element serverDirectoryToXml(ServerDirectory directory, Document document) {
        Element element = document.createElement("ServerDirectory");
        element.setAttribute(NAME, directory.getName());
        element.setAttribute(TYPE, directory.getType().name());
        element.setAttribute("path", directory.getDirectoryPath());
        if (directory.isUseLocalDir())
            element.setAttribute("localPath", directory.getLocalDirPath());
        return element;
    }

    /**
     * The name, path and type go to the constructor, and the type must match a ServerDirectoryType
     * constant name or valueOf throws. The local path is set only when the attribute was written.
     */
    public static ServerDirectory xmlToServerDirectory(Element element) {
        ServerDirectory directory = new ServerDirectory(element.getAttribute(NAME), element.getAttribute("path"),
                ServerDirectoryType.valueOf(element.getAttribute(TYPE)));
        if (element.hasAttribute("localPath"))
            directory.setLocalDirPath(element.getAttribute("localPath"));
        return directory;
    }

    /**
     * A null user or role store config produces no child element, and the reader turns a missing
     * element back into null, so null survives a round trip.
     */
    public static Element securityConfigToXml(SecurityConfig config, Document document) {
        Element element = document.createElement("SecurityConfig");
        element.setAttribute("protocol", config.getProtocol());
        identityStoreConfigToXml(config.getUserStoreConfig(), "UserStore", element);
        identityStoreConfigToXml(config.getRoleStoreConfig(), "RoleStore", element);
        return element;
    }

    /**
     * Both stores are looked up by tag among all descendants of the SecurityConfig element.
     */
    public static SecurityConfig xmlToSecurityConfig(Element element) {
        return new SecurityConfig(element.getAttribute("protocol"), xmlToIdentityStoreConfig(element, "UserStore"),
                xmlToIdentityStoreConfig(element, "RoleStore"));
    }

    /**
     * The type goes into an attribute, and each entry of getAllProperties becomes a Property
     * child.
     */
    public static Element tokenManagerConfigToXml(TokenManagerConfig config, Document document) {
        Element element = document.createElement("TokenManagerConfig");
        element.setAttribute(TYPE, config.getType().name());
        propertiesToXml(config.getAllProperties(), element);
        return element;
    }

    /**
     * The properties map is built from every Property descendant of the element.
     */
    public static TokenManagerConfig xmlToTokenManagerConfig(Element element) {
        return new TokenManagerConfig(TokenManagerType.valueOf(element.getAttribute(TYPE)), xmlToProperties(element));
    }

    /**
     * The optional class name is written only when non-null; to match this, the reader passes null
     * when the attribute is absent.
     */
    private static void identityStoreConfigToXml(IdentityStoreConfig config, String tag, Element parent) {
        if (config == null)
            return;
        Element element = parent.getOwnerDocument().createElement(tag);
        element.setAttribute(TYPE, config.getType().name());
        if (config.getClassName() != null)
            element.setAttribute("class", config.getClassName());
        propertiesToXml(config.getAllProperties(), element);
        parent.appendChild(element);
    }

    /**
     * The element and its Property children are read together, and the type must name an
     * IdentityStoreType constant.
     */
    private static IdentityStoreConfig xmlToIdentityStoreConfig(Element parent, String tag) {
        Element element = (Element) parent.getElementsByTagName(tag).item(0);
        if (element == null)
            return null;
        return new IdentityStoreConfig(IdentityStoreType.valueOf(element.getAttribute(TYPE)), xmlToProperties(element),
                element.hasAttribute("class") ? element.getAttribute("class") : null);
    }

    /**
     * Writes one Property child per map entry, in the map's own iteration order.
     */
    private static void propertiesToXml(Map<String, String> properties, Element parent) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            Element element = parent.getOwnerDocument().createElement("Property");
            element.setAttribute(NAME, property.getKey());
            element.setAttribute("value", property.getValue());
            parent.appendChild(element);
        }
    }

    /**
     * Collects every Property descendant of the parent into a new HashMap, including those under
     * nested elements.
     */
    private static Map<String, String> xmlToProperties(Element parent) {
        Map<String, String> properties = new HashMap<String, String>();
        NodeList elements = parent.getElementsByTagName("Property");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // A repeated name keeps the last value in document order: name="a" with value "1" and
            // then "2" leaves a mapped to "2".
            properties.put(element.getAttribute(NAME), element.getAttribute("value"));
        }
        return properties;
    }
}
