package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * STAND-IN for the Java EE application server (Apache Geronimo) that hosts the service beans on each
 * machine. No application server is installed here: configuring, clustering, starting and deploying do
 * nothing, nothing is ever started, and no service has statistics.
 */
public class GeronimoAppServer extends AppServer {

    @Override
    public Set<String> getAllPortNames() {
        return ServerMachineConfig.getAllPortNames();
    }

    @Override
    public Map<String, Integer> assignPorts(Map<String, Integer> portOffsets, int serverId, int offset) {
        Map<String, Integer> ports = new HashMap<String, Integer>();
        for (Map.Entry<String, Integer> port : portOffsets.entrySet())
            ports.put(port.getKey(), port.getValue() + offset);
        return ports;
    }

    @Override
    public void configure(ServerMachineConfig serverMac, String adminPwd, String log4jFileArg) {
    }

    @Override
    public void setupSecurity(String serverInstanceName, String secGroupName) {
    }

    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> serverMacs) {
        return new Properties();
    }

    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] serverMac, String appServerSystemDir, String appServerAuthorizedUser) {
    }

    @Override
    public void delete(String serverInstanceName, String appServerInstDir) {
    }

    @Override
    public void start(String serverInstanceName, String appseverInstDir, long appServerStartMaxWaitTime) {
    }

    @Override
    public void stop(String serverInstanceName, String appseverInstDir, long appServerStopMaxWaitTime) {
    }

    @Override
    public boolean isStarted(String serverInstanceName, String appseverInstDir) {
        return false;
    }

    @Override
    public boolean isStartedOnMachine(String serverInstanceName, String appseverInstDir, ServerMachineConfig serverMac) {
        return false;
    }

    @Override
    public byte[] createServiceArchive(String clientPath, Service service) {
        return new byte[0];
    }

    @Override
    public void deployService(String saFilePath, String appseverInstDir, String webAdminUser, InputStream saFileStream, boolean dontUseSystemJars) {
    }

    @Override
    public void undeployService(String saFilePath, String appseverInstDir, String webAdminUser) {
    }

    @Override
    public int isServiceStarted(String servInstancePath, String serviceName, String serviceType, String appseverInstDir, String appServerInstStatus) {
        return 0;
    }

    @Override
    public int isServiceStartedOnMachine(String servInstancePath, String serviceName, String serviceType, String appSvrInstName, String appSvrInstDir, ServerMachineConfig serverMac) {
        return 0;
    }

    @Override
    public ServiceStatInfo getServiceStats(String servInstancePath, String serviceName, String serviceType, String appseverInstDir, String appserverSystemDir) {
        return new ServiceStatInfo();
    }

    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String servInstancePath, String serviceName, String serviceType, String appseverInstDir, String appserverSystemDir, ServerMachineConfig serverMac) {
        return new ServiceStatInfo();
    }

    @Override
    public void cleanAllServices(String appseverInstDir, String machineName) {
    }
}
