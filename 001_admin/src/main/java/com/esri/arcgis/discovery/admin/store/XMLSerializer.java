package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts the records of the configuration store to XML elements and back.
 */
public class XMLSerializer {

    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String STATE = "configuredState";

    public static Element serverMachineToXml(ServerMachine machine, Document document) {
        Element element = document.createElement("ServerMachine");
        element.setAttribute(NAME, machine.getMachineName());
        if (machine.getAdminURL() != null)
            element.setAttribute("adminURL", machine.getAdminURL());
        element.setAttribute(STATE, machine.getConfiguredState().name());
        element.setAttribute("synchronize", String.valueOf(machine.shouldSynchronize()));
        return element;
    }

    public static ServerMachine xmlToServerMachine(Element element) {
        ServerMachine machine = new ServerMachine(element.getAttribute(NAME));
        if (element.hasAttribute("adminURL"))
            machine.setAdminURL(element.getAttribute("adminURL"));
        machine.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
        machine.setSynchronize(Boolean.parseBoolean(element.getAttribute("synchronize")));
        return machine;
    }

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

    public static ClusterInfo xmlToClusterInfo(Element element) {
        ClusterInfo clusterInfo = new ClusterInfo(element.getAttribute(NAME));
        clusterInfo.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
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

    public static Element serviceToXml(Service service, Document document) {
        Element element = document.createElement("Service");
        element.setAttribute(NAME, service.getName());
        element.setAttribute(TYPE, service.getType());
        element.setAttribute(STATE, service.getConfiguredState().name());
        return element;
    }

    public static Service xmlToService(Element element) {
        Service service = new Service(new ServiceTypeInfo(element.getAttribute(TYPE)));
        service.setName(element.getAttribute(NAME));
        if (element.hasAttribute(STATE))
            service.setConfiguredState(State.valueOf(element.getAttribute(STATE)));
        return service;
    }

    public static Element serverDirectoryToXml(ServerDirectory directory, Document document) {
        Element element = document.createElement("ServerDirectory");
        element.setAttribute(NAME, directory.getName());
        element.setAttribute(TYPE, directory.getType().name());
        element.setAttribute("path", directory.getDirectoryPath());
        return element;
    }

    public static ServerDirectory xmlToServerDirectory(Element element) {
        return new ServerDirectory(element.getAttribute(NAME), element.getAttribute("path"),
                ServerDirectoryType.valueOf(element.getAttribute(TYPE)));
    }
}
