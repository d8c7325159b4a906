package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

/**
 * Joins the site to the application server that runs one bean per started service on each machine. The
 * server's instance folder holds its settings (<code>instance.properties</code>: the EJB port from the
 * machine's configuration), the id of its running process (<code>appserver.pid</code>) and its deploy folder,
 * where a service archive is placed to deploy the service and removed to undeploy it. The server binds each
 * service's bean in an RMI registry on the EJB port, under the service's lookup name, and its clients find
 * it through JNDI.
 * <p>
 * The server is started with the command of the system property <code>discovery.appserver.command</code>
 * (default: this JVM's <code>java</code> with its class path, running <code>hosts.AppServerHost</code>), to
 * which the host address (<code>discovery.appserver.host</code>, default 127.0.0.1), the port and the deploy
 * folder are added. Its output goes to <code>appserver.log</code> in the logs folder.
 */
public class GeronimoAppServer extends AppServer {

    public static final String COMMAND_PROPERTY = "discovery.appserver.command";
    public static final String HOST_PROPERTY = "discovery.appserver.host";

    private static final String INSTANCE_FILE = "instance.properties";
    private static final String PID_FILE = "appserver.pid";
    private static final String DEPLOY_DIR = "deploy";
    private static final String PORT = "port";
    private static final String ARCHIVE_ENTRY = "service.json";
    private static final long POLL_MILLIS = 200;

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

    /**
     * Writes this machine's instance settings: the EJB port of its configuration.
     */
    @Override
    public void configure(ServerMachineConfig serverMac, String adminPwd, String log4jFileArg) throws IOException {
        File instDir = new File(PathFinder.getAppServerDir(true));
        new File(instDir, DEPLOY_DIR).mkdirs();
        Properties settings = new Properties();
        settings.setProperty(PORT, String.valueOf(serverMac.getAllPorts().get(ServerMachineConfig.EJB_PORT)));
        try (OutputStream out = new FileOutputStream(new File(instDir, INSTANCE_FILE))) {
            settings.store(out, null);
        }
    }

    /** The server's beans accept every call that reaches them: there is no security realm to set up. */
    @Override
    public void setupSecurity(String serverInstanceName, String secGroupName) {
    }

    /**
     * Returns the JNDI properties that find the cluster's beans: the RMI registry of its first machine.
     */
    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> serverMacs) {
        Properties properties = new Properties();
        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        if (!serverMacs.isEmpty())
            properties.setProperty(Context.PROVIDER_URL,
                    "rmi://" + lookupHost(serverMacs.get(0)) + ":" + serverMacs.get(0).getAllPorts().get(ServerMachineConfig.EJB_PORT));
        return properties;
    }

    /** Each machine's server runs the services deployed to it; there is no cluster state to share. */
    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] serverMac, String appServerSystemDir, String appServerAuthorizedUser) {
    }

    /**
     * Stops the server and deletes its instance folder.
     */
    @Override
    public void delete(String serverInstanceName, String appServerInstDir) throws Exception {
        stop(serverInstanceName, appServerInstDir, 30000);
        FileUtil.deleteDir(appServerInstDir);
    }

    /**
     * Starts the server, unless it runs, and waits until its registry answers.
     *
     * @throws Exception if it does not answer in time; the process is then stopped
     */
    @Override
    public void start(String serverInstanceName, String appServerInstDir, long appServerStartMaxWaitTime) throws Exception {
        if (isStarted(serverInstanceName, appServerInstDir))
            return;
        List<String> command = new ArrayList<String>(Arrays.asList(getCommand()));
        command.add(getHost());
        command.add(String.valueOf(getPort(appServerInstDir)));
        command.add(new File(appServerInstDir, DEPLOY_DIR).getAbsolutePath());
        File log = new File(PathFinder.getDefaultLogHomeDir(), "appserver.log");
        log.getParentFile().mkdirs();
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Files.write(new File(appServerInstDir, PID_FILE).toPath(), String.valueOf(process.pid()).getBytes(StandardCharsets.US_ASCII));
        long deadline = System.currentTimeMillis() + appServerStartMaxWaitTime;
        while (!isStarted(serverInstanceName, appServerInstDir)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                stop(serverInstanceName, appServerInstDir, appServerStartMaxWaitTime);
                throw new AdminException("The application server " + serverInstanceName + " did not start; see " + log);
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    /**
     * Stops the process that {@link #start} started, and waits for it to end.
     */
    @Override
    public void stop(String serverInstanceName, String appServerInstDir, long appServerStopMaxWaitTime) throws Exception {
        File pidFile = new File(appServerInstDir, PID_FILE);
        if (!pidFile.isFile())
            return;
        long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim());
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isPresent()) {
            process.get().destroy();
            process.get().onExit().get(appServerStopMaxWaitTime, TimeUnit.MILLISECONDS);
        }
        pidFile.delete();
    }

    @Override
    public boolean isStarted(String serverInstanceName, String appServerInstDir) throws IOException {
        return listBeans(getHost(), getPort(appServerInstDir)) != null;
    }

    @Override
    public boolean isStartedOnMachine(String serverInstanceName, String appServerInstDir, ServerMachineConfig serverMac) {
        return listBeans(lookupHost(serverMac), serverMac.getAllPorts().get(ServerMachineConfig.EJB_PORT)) != null;
    }

    /**
     * Returns the archive that deploys the service: a zip whose entry <code>service.json</code> holds the
     * service's lookup name, folder, name, type and properties.
     *
     * @param clientPath the service's folder
     */
    @Override
    public byte[] createServiceArchive(String clientPath, Service service) throws IOException {
        JSONObject descriptor = new JSONObject()
                .put("lookupName", ServiceNameBuilder.getServiceLookupName(clientPath, service.getName(), service.getType()))
                .put("folderName", clientPath == null ? "" : clientPath)
                .put("serviceName", service.getName())
                .put("serviceType", service.getType())
                .put("properties", service.getJsonProperties());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        ZipUtil.zip(archive, new String[] { ARCHIVE_ENTRY }, new byte[][] { descriptor.toString().getBytes(StandardCharsets.UTF_8) });
        return archive.toByteArray();
    }

    /**
     * Places the archive in the deploy folder, whole at once, under the file name of its path.
     */
    @Override
    public void deployService(String saFilePath, String appServerInstDir, String webAdminUser, InputStream saFileStream,
            boolean dontUseSystemJars) throws IOException {
        File deployDir = new File(appServerInstDir, DEPLOY_DIR);
        deployDir.mkdirs();
        File partial = File.createTempFile("deploy", ".part", deployDir);
        FileUtil.copy(saFileStream, new FileOutputStream(partial));
        Files.move(partial.toPath(), new File(deployDir, new File(saFilePath).getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void undeployService(String saFilePath, String appServerInstDir, String webAdminUser) {
        new File(new File(appServerInstDir, DEPLOY_DIR), new File(saFilePath).getName()).delete();
    }

    /**
     * Returns 1 if the service's bean is bound in this machine's server, else 0.
     *
     * @param servInstancePath the service's folder
     */
    @Override
    public int isServiceStarted(String servInstancePath, String serviceName, String serviceType, String appServerInstDir,
            String appServerInstStatus) throws IOException {
        return isBound(listBeans(getHost(), getPort(appServerInstDir)), servInstancePath, serviceName, serviceType);
    }

    @Override
    public int isServiceStartedOnMachine(String servInstancePath, String serviceName, String serviceType, String appSvrInstName,
            String appSvrInstDir, ServerMachineConfig serverMac) {
        return isBound(listBeans(lookupHost(serverMac), serverMac.getAllPorts().get(ServerMachineConfig.EJB_PORT)),
                servInstancePath, serviceName, serviceType);
    }

    /** The server keeps no usage statistics of its beans. */
    @Override
    public ServiceStatInfo getServiceStats(String servInstancePath, String serviceName, String serviceType, String appServerInstDir,
            String appserverSystemDir) {
        return new ServiceStatInfo();
    }

    /** The server keeps no usage statistics of its beans. */
    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String servInstancePath, String serviceName, String serviceType,
            String appServerInstDir, String appserverSystemDir, ServerMachineConfig serverMac) {
        return new ServiceStatInfo();
    }

    /**
     * Removes every service archive from the deploy folder.
     */
    @Override
    public void cleanAllServices(String appServerInstDir, String machineName) {
        File[] archives = new File(appServerInstDir, DEPLOY_DIR).listFiles();
        for (File archive : archives == null ? new File[0] : archives)
            archive.delete();
    }

    private static String[] getCommand() {
        String command = System.getProperty(COMMAND_PROPERTY);
        if (command != null)
            return command.trim().split("\\s+");
        return new String[] { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), "hosts.AppServerHost" };
    }

    private static String getHost() {
        return System.getProperty(HOST_PROPERTY, "127.0.0.1");
    }

    private static String lookupHost(ServerMachineConfig serverMac) {
        return IPUtil.isLocalHost(serverMac.getMachineName()) ? getHost() : serverMac.getMachineName();
    }

    private static int getPort(String appServerInstDir) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(appServerInstDir, INSTANCE_FILE))) {
            settings.load(in);
        }
        return Integer.parseInt(settings.getProperty(PORT));
    }

    /**
     * Returns the names bound in the server's registry, or null if it does not answer.
     */
    private static String[] listBeans(String host, int port) {
        try {
            return LocateRegistry.getRegistry(host, port).list();
        } catch (Exception e) {
            return null;
        }
    }

    private static int isBound(String[] names, String folderName, String serviceName, String serviceType) {
        String lookupName = ServiceNameBuilder.getServiceLookupName(folderName, serviceName, serviceType);
        return names != null && Arrays.asList(names).contains(lookupName) ? 1 : 0;
    }
}
