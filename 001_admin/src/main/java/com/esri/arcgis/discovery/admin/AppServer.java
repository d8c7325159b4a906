/*
 * Declares the operations the admin layer needs from an application server and hands out one
 * shared implementation of them. These cover port assignment, configuration, security setup,
 * cluster joining, instance start, stop and status, and service archive deployment and statistics.
 * getInstance creates a GeronimoAppServer on its first call and returns that same object
 * afterwards. A static lock guards it so that concurrent first calls cannot build two.
 * getClassNameForServiceType reads a static class-name table to pick a class name for a given
 * service.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.util.Args;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AppServer {
    protected static final String CLASS_GENERIC_SERVER_BEAN = "";
    protected static final String CLASS_GP_SERVER_BEAN = "";
    protected static final String CLASS_GP_JOB_EXECUTOR_MDB = "";
	protected static final String CLASS_GP_SERVER_SYNC_BEAN = "";
	protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON = "";
    /**
     * This table is read by position in getClassNameForServiceType. Index 1 is the service type to
     * match, index 0 is the class name returned on a match, and index 2 is returned otherwise.
     */
    private static final String[] serviceClassNames = {"", "", ""};

	/**
	 * Static monitor held by getInstance while it checks and assigns appServer; it is shared
	 * across every subclass.
	 */
	protected static Object lock = new Object();
	protected static AppServer appServer = null;
	
    public static AppServer getInstance() throws Exception {
        synchronized (lock) {
	        // Nothing in this class resets appServer, so every later call returns the first
	        // instance. If the GeronimoAppServer constructor throws, the field stays null and the
	        // next call tries again.
	        if (appServer!= null) return appServer;
	        appServer = new GeronimoAppServer();
	        return appServer;
        }
    }

    public abstract Set<String> getAllPortNames();

    public abstract Map<String, Integer> assignPorts(Map<String, Integer> portOffsets, int serverId, int offset) throws Exception;

    public abstract void configure(ServerMachineConfig serverMac, String adminPwd, String log4jFileArg) throws Exception;

    public abstract void setupSecurity(String serverInstanceName, String secGroupName) throws Exception;

    public abstract Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> serverMacs) throws Exception;

    public abstract void joinCluster(Cluster cluster, ServerMachineConfig serverMac[], String appServerSystemDir, String appServerAuthorizedUser) throws Exception;

    public abstract void delete(String serverInstanceName, String appServerInstDir) throws Exception;

    public abstract void start(String serverInstanceName, String appServerInstDir, long appServerStartMaxWaitTime) throws Exception;

    public abstract void stop(String serverInstanceName, String appServerInstDir, long appServerStopMaxWaitTime) throws Exception;

    public abstract boolean isStarted(String serverInstanceName, String appServerInstDir) throws Exception;

    public abstract boolean isStartedOnMachine(String serverInstanceName, String appServerInstDir, ServerMachineConfig serverMac) throws Exception;

    public abstract byte[] createServiceArchive(String clientPath, Service service) throws Exception;

    public abstract void deployService(String saFilePath, String appServerInstDir, String webAdminUser, InputStream saFileStream, boolean dontUseSystemJars) throws Exception;

    public abstract void undeployService(String saFilePath, String appServerInstDir, String webAdminUser) throws Exception;

    public abstract int isServiceStarted(String servInstancePath, String serviceName, String serviceType, String appServerInstDir, String appServerInstStatus) throws Exception;

    public abstract int isServiceStartedOnMachine(String servInstancePath, String serviceName, String serviceType, String appSvrInstName, String appSvrInstDir, ServerMachineConfig serverMac) throws Exception;

    public abstract ServiceStatInfo getServiceStats(String servInstancePath, String serviceName, String serviceType, String appServerInstDir, String appserverSystemDir) throws Exception;

    public abstract ServiceStatInfo getServiceStatsOnMachine(String servInstancePath, String serviceName, String serviceType, String appServerInstDir, String appserverSystemDir, ServerMachineConfig serverMac) throws Exception;

    public abstract void cleanAllServices(String appServerInstDir, String machineName) throws Exception;

    /**
     * Args.checkForNull rejects a null service before getType is read. The comparison ignores
     * case, so a type differing from index 1 only in letter case still returns index 0, while
     * every other type, including unrecognized ones, falls through to index 2.
     */
    protected static String getClassNameForServiceType(Service service) {
        Args.checkForNull(service);
        if (service.getType().equalsIgnoreCase(serviceClassNames[1])) {
            return serviceClassNames[0];
        }
        return serviceClassNames[2];
    }
}
