/*
 * Keeps a site's configuration as files under one root folder, read and written through a
 * persistence object that connect opens from the class the connection names. Each record kind maps
 * to a fixed relative path: machines, clusters, folders and services are XML built with
 * XMLSerializer; settings, types, permissions, packages, platform services and metrics are JSON
 * text; asynchronous jobs are Java-serialized objects. Every read and write goes through the
 * private readBytes, read, write, delete, readElement and writeElement helpers, which turn I/O and
 * parse failures into AdminException carrying the path. Locks live in a process-wide map keyed by
 * the root folder's absolute path plus a lock name, so they need connect to have set the
 * persistence first, and they coordinate only threads of this JVM.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.lifecycle.ServiceLifeCycleInfos;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration store of a site, kept in a folder through the persistence class that the connection
 * names. Each kind of record has a sub-folder: <code>machines/&lt;name&gt;/</code> (machine and its
 * configuration), <code>clusters/&lt;name&gt;/</code> (settings and member machines),
 * <code>services/</code> (root services, and one sub-folder per folder; a service's lifecycle history, item
 * info and uploaded files in a sub-folder named as the service), <code>serverdirs/</code>,
 * <code>system/</code>, <code>asyncjobs/</code> (one serialized record per job), <code>relationaltypes/</code>
 * (types and their files), <code>security/</code> (security and token manager settings),
 * <code>pkgs/</code> (uploaded items), <code>kmzbackups/</code>, <code>platformservices/</code> and
 * <code>platformservicestates/</code> (settings and configured state by URL-encoded id), <code>metrics/</code>, <code>permissions/</code> (the principals of each
 * service, under its folder/name.type path); the dataspace is <code>dataspace.xml</code>.
 * Locks are shared by every store on the same folder within this process.
 */
public class ServerConfigStore implements ConfigStore {

    /**
     * Shared by every instance in this process. Keys are the root's absolute path, a bar and the
     * lock name, so two stores opened on the same folder contend for the same lock while stores on
     * different folders never do. Entries are created on first acquire and never removed.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    /**
     * Paths ending in a slash name sub-folders, and every path is relative to the persistence
     * root.
     */
    private static final String MACHINES = "machines/";
    private static final String CLUSTERS = "clusters/";
    private static final String SERVICES = "services/";
    private static final String SERVER_DIRS = "serverdirs/";
    private static final String FOLDER_FILE = "folder.xml";
    private static final String XML = ".xml";
    private static final String SITE_PASSWORD = "site.password";
    private static final String SYSTEM_PROPERTIES = "system/properties.json";
    private static final String ASYNC_JOBS = "asyncjobs/";
    private static final String DATASPACE = "dataspace.xml";
    private static final String RELATIONAL_TYPES = "relationaltypes/";
    private static final String RELATIONAL_TYPE_FILES = "relationaltypes/files/";
    private static final String JSON = ".json";
    private static final String SECURITY_CONFIG = "security/security.xml";
    private static final String TOKEN_MANAGER_CONFIG = "security/tokenmanager.xml";
    private static final String PERMISSIONS = "permissions/";
    private static final String PKGS = "pkgs/";
    private static final String METRICS = "metrics/";
    private static final String PLATFORM_SERVICES = "platformservices/";
    private static final String PLATFORM_SERVICE_STATES = "platformservicestates/";
    private static final String LOG_CONFIG = "system/logconfig.json";
    private static final String KMZ_BACKUPS = "kmzbackups/";
    private static final String BACKUP_SERVER_DIRECTORIES = "backupServerDirectories";
    private static final String ITEM_INFO_FILE = "iteminfo.json";
    private static final String UPLOADS = "uploads/";
    private static final String THUMBNAIL_DIR = "thumbnail";

    /**
     * Set by connect. lockKey and every record method dereference it, so connect must run before
     * any method other than validate and validateWithoutSiteStamp.
     */
    private FSConfigPersistence persistence;

    @Override
    public void validate(ConfigStoreConnection conn) throws AdminException {
        // Only the writability check is made here, through a persistence of its own.
        validateWithoutSiteStamp(conn);
    }

    /**
     * Checks that the connection names a folder this store can keep its records in.
     */
    public void validateWithoutSiteStamp(ConfigStoreConnection conn) throws AdminException {
        // Opens a separate persistence just for the check, so a failed validation leaves any
        // earlier connection of this store in place.
        FSConfigPersistence candidate = open(conn);
        // A folder that opens but cannot be written is rejected, since every put method writes
        // into it.
        if (!candidate.getRoot().canWrite())
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(conn.getConnectionString()).message());
    }

    @Override
    public void connect(ConfigStoreConnection conn) throws AdminException {
        connect(conn, false);
    }

    /**
     * Opens the store. A store that has no site password yet is given a random one.
     */
    @Override
    public void connect(ConfigStoreConnection conn, boolean allowCacheMode) throws AdminException {
        // Must come first, because getSitePassword and write below both go through the new
        // persistence.
        persistence = open(conn);
        // A new store gets its site password here, once: 32 bytes from SecureRandom,
        // Base64-encoded to 44 characters (ten full groups of three bytes plus one padded group
        // ending in a single '='). Later connects find the file and keep it.
        if (getSitePassword() == null) {
            byte[] password = new byte[32];
            new SecureRandom().nextBytes(password);
            write(SITE_PASSWORD, Base64.getEncoder().encodeToString(password));
        }
    }

    private static FSConfigPersistence open(ConfigStoreConnection conn) throws AdminException {
        // Only file-system stores are handled; any other ConfigStoreType fails before a class is
        // loaded.
        if (conn.getType() != ConfigStoreType.FILESYSTEM)
            throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(conn.getType(), ConfigStoreType.FILESYSTEM).message());
        try {
            // The persistence class is loaded by name from the connection and needs an accessible
            // no-argument constructor. A class that is not an FSConfigPersistence fails the cast,
            // and that failure, like any reflection or open failure, is wrapped below with the
            // connection string.
            FSConfigPersistence opened = (FSConfigPersistence) Class.forName(conn.getConfigStoreClass())
                    .getDeclaredConstructor().newInstance();
            opened.open(conn.getConnectionString());
            return opened;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(conn.getConnectionString()), e);
        }
    }

    @Override
    public String getSitePassword() throws AdminException {
        // Trimmed so that surrounding whitespace or a trailing newline in the file is not part of
        // the password. A missing file yields null, which is what makes connect generate one.
        String password = read(SITE_PASSWORD);
        return password == null ? null : password.trim();
    }

    // Locks

    @Override
    public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException {
        acquire("site-workflow", timeoutMillis);
    }

    @Override
    public void releaseSiteWorkflowLock() {
        release("site-workflow");
    }

    @Override
    public void acquireClusterLock(String clusterName, long timeoutMillis) throws AdminException {
        // Each lock name carries a prefix per kind, so a cluster, a machine and a metric sharing
        // one name still get different locks.
        acquire("cluster:" + clusterName, timeoutMillis);
    }

    @Override
    public void releaseClusterLock(String clusterName) {
        release("cluster:" + clusterName);
    }

    @Override
    public void acquireClusterMachineLock(String clusterName, String machineName, long timeoutMillis) throws AdminException {
        // Cluster and machine are joined with a slash, so each pair has its own lock, apart from
        // the lock of the cluster itself; taking one does not take the other.
        acquire("cluster-machine:" + clusterName + "/" + machineName, timeoutMillis);
    }

    @Override
    public void releaseClusterMachineLock(String clusterName, String machineName) {
        release("cluster-machine:" + clusterName + "/" + machineName);
    }

    @Override
    public void acquireServerMachineLock(String machineName, long timeoutMillis) throws AdminException {
        acquire("server-machine:" + machineName, timeoutMillis);
    }

    @Override
    public void releaseServerMachineLock(String machineName) {
        release("server-machine:" + machineName);
    }

    @Override
    public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException {
        acquire("metric:" + metricName, timeoutMillis);
    }

    @Override
    public void releaseMetricLock(String metricName) {
        release("metric:" + metricName);
    }

    private void acquire(String name, long timeoutMillis) throws AdminException {
        // computeIfAbsent creates the entry atomically, so two threads asking for a new name at
        // once still share one lock object.
        ReentrantLock lock = LOCKS.computeIfAbsent(lockKey(name), key -> new ReentrantLock());
        try {
            // tryLock waits up to the timeout; zero or a negative value tries once without
            // waiting. Being re-entrant, a thread that already holds the lock gets it again at
            // once and must release it as many times.
            if (!lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS))
                throw new AdminException(AgsadminLogCode.LOCK_TIMEOUT.params(name).message());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AdminException(e);
        }
    }

    private void release(String name) {
        // get rather than computeIfAbsent, so releasing a name never acquired creates nothing. The
        // held-by check makes a release from another thread, or an extra release, do nothing
        // instead of raising IllegalMonitorStateException.
        ReentrantLock lock = LOCKS.get(lockKey(name));
        if (lock != null && lock.isHeldByCurrentThread())
            lock.unlock();
    }

    private String lockKey(String name) {
        // Example: a root at /data/config and a cluster named main give the key
        // "/data/config|cluster:main".
        return persistence.getRoot().getAbsolutePath() + "|" + name;
    }

    // Machines

    @Override
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        // One sub-folder per machine; a missing machine.xml gives null rather than an error.
        Element element = readElement(MACHINES + machineName + "/machine.xml");
        return element == null ? null : XMLSerializer.xmlToServerMachine(element);
    }

    @Override
    public ServerMachine[] getAllServerMachines() throws AdminException {
        List<ServerMachine> machines = new ArrayList<ServerMachine>();
        // Each sub-folder name is taken as a machine name, and sub-folders without machine.xml are
        // skipped.
        for (String name : persistence.list(MACHINES)) {
            ServerMachine machine = getServerMachine(name);
            if (machine != null)
                machines.add(machine);
        }
        return machines.toArray(new ServerMachine[0]);
    }

    @Override
    public void putServerMachine(ServerMachine machine) throws AdminException {
        writeElement(MACHINES + machine.getMachineName() + "/machine.xml",
                document -> XMLSerializer.serverMachineToXml(machine, document));
    }

    @Override
    public void removeServerMachine(String machineName) throws AdminException {
        // Deletes the whole sub-folder, which takes config.xml with it.
        delete(MACHINES + machineName);
    }

    @Override
    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
        Element element = readElement(MACHINES + machineName + "/config.xml");
        return element == null ? null : ServerMachineConfig.xmlToServerMachineConfig(element);
    }

    @Override
    public void putServerMachineConfig(ServerMachineConfig config) throws AdminException {
        writeElement(MACHINES + config.getMachineName() + "/config.xml",
                document -> ServerMachineConfig.toXML(config, document));
    }

    // Clusters

    @Override
    public Cluster getCluster(String clusterName) throws AdminException {
        // The settings file decides whether the cluster exists; members come from the names of the
        // empty marker files under its machines sub-folder.
        ClusterInfo clusterInfo = getClusterInfo(clusterName);
        if (clusterInfo == null)
            return null;
        Cluster cluster = new Cluster(clusterInfo);
        for (String machineName : getClusterMachineNames(clusterName))
            cluster.addMachine(machineName);
        return cluster;
    }

    @Override
    public Cluster[] getAllClusters() throws AdminException {
        List<Cluster> clusters = new ArrayList<Cluster>();
        // Each entry is rebuilt with getCluster so that it carries its member machines as well as
        // its settings.
        for (ClusterInfo clusterInfo : getAllClusterInfos())
            clusters.add(getCluster(clusterInfo.getClusterName()));
        return clusters.toArray(new Cluster[0]);
    }

    @Override
    public ClusterInfo getClusterInfo(String clusterName) throws AdminException {
        Element element = readElement(CLUSTERS + clusterName + "/cluster.xml");
        return element == null ? null : XMLSerializer.xmlToClusterInfo(element);
    }

    @Override
    public ClusterInfo[] getAllClusterInfos() throws AdminException {
        List<ClusterInfo> clusterInfos = new ArrayList<ClusterInfo>();
        // Every sub-folder name is tried as a cluster, and those without cluster.xml are skipped.
        for (String name : persistence.list(CLUSTERS)) {
            ClusterInfo clusterInfo = getClusterInfo(name);
            if (clusterInfo != null)
                clusterInfos.add(clusterInfo);
        }
        return clusterInfos.toArray(new ClusterInfo[0]);
    }

    @Override
    public boolean existsCluster(String clusterName) {
        // Only the settings file counts, so a sub-folder holding just member markers is not a
        // cluster.
        return persistence.exists(CLUSTERS + clusterName + "/cluster.xml");
    }

    @Override
    public void putClusterInfo(ClusterInfo clusterInfo) throws AdminException {
        writeElement(CLUSTERS + clusterInfo.getClusterName() + "/cluster.xml",
                document -> XMLSerializer.clusterInfoToXml(clusterInfo, document));
    }

    @Override
    public void removeCluster(String clusterName) throws AdminException {
        // Removes settings and membership markers together, as one sub-folder.
        delete(CLUSTERS + clusterName);
    }

    @Override
    public String[] getClusterMachineNames(String clusterName) {
        // The names of the marker files are the machine names.
        return persistence.list(CLUSTERS + clusterName + "/machines");
    }

    @Override
    public void putClusterMachine(String clusterName, String machineName) throws AdminException {
        // Membership is the presence of an empty file named after the machine, so writing it again
        // changes nothing.
        write(CLUSTERS + clusterName + "/machines/" + machineName, "");
    }

    @Override
    public void removeClusterMachine(String clusterName, String machineName) throws AdminException {
        delete(CLUSTERS + clusterName + "/machines/" + machineName);
    }

    @Override
    public Cluster getClusterForMachine(String machineName) throws AdminException {
        // Linear scan in listing order: the first cluster holding the machine is returned, and
        // each cluster is read in full on every call.
        for (Cluster cluster : getAllClusters()) {
            if (cluster.hasMachine(machineName))
                return cluster;
        }
        return null;
    }

    // Folders and services

    @Override
    public Folder[] getAllFolders() throws AdminException {
        List<Folder> folders = new ArrayList<Folder>();
        // services/ mixes root service files, service sub-folders and folder sub-folders; only
        // entries that contain folder.xml count as folders.
        for (String name : persistence.list(SERVICES)) {
            Element element = readElement(SERVICES + name + "/" + FOLDER_FILE);
            if (element != null)
                folders.add(XMLSerializer.xmlToFolder(element));
        }
        return folders.toArray(new Folder[0]);
    }

    @Override
    public boolean existsFolder(String folderName) {
        // A folder is known by its folder.xml, not by the sub-folder alone.
        return persistence.exists(SERVICES + folderName + "/" + FOLDER_FILE);
    }

    @Override
    public void putFolder(Folder folder) throws AdminException {
        writeElement(SERVICES + folder.getName() + "/" + FOLDER_FILE, document -> XMLSerializer.folderToXml(folder, document));
    }

    @Override
    public Service[] getAllServices(String folderName) throws AdminException {
        List<Service> services = new ArrayList<Service>();
        // A null or empty folder name resolves to the root services/ path.
        String folderPath = folderPath(folderName);
        for (String name : persistence.list(folderPath)) {
            // Service files are named name.type.xml. folder.xml shares the suffix and is excluded
            // by name, and service sub-folders, named name.type, fail the suffix test.
            if (name.endsWith(XML) && !name.equals(FOLDER_FILE))
                services.add(XMLSerializer.xmlToService(readElement(folderPath + name)));
        }
        return services.toArray(new Service[0]);
    }

    @Override
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
        // Example: folder Hydro, service Rivers and type MapServer read
        // services/Hydro/Rivers.MapServer.xml.
        Element element = readElement(folderPath(folderName) + serviceName + "." + serviceType + XML);
        return element == null ? null : XMLSerializer.xmlToService(element);
    }

    @Override
    public void putService(String folderName, Service service) throws AdminException {
        writeElement(folderPath(folderName) + service.getName() + "." + service.getType() + XML,
                document -> XMLSerializer.serviceToXml(service, document));
    }

    @Override
    public void removeService(String folderName, String serviceName, String serviceType) throws AdminException {
        // The service file and its same-named sub-folder, which holds lifecycle history, item info
        // and uploads, are deleted together, the file first.
        delete(folderPath(folderName) + serviceName + "." + serviceType + XML);
        delete(folderPath(folderName) + serviceName + "." + serviceType);
    }

    @Override
    public String getServiceLifeCycleInfos(String folderName, String serviceName, String serviceType) throws AdminException {
        // Stored as raw JSON text, and null when no history was written.
        return read(lifeCyclePath(folderName, serviceName, serviceType));
    }

    @Override
    public void putServiceLifeCycleInfos(String folderName, String serviceName, String serviceType, String infos) throws AdminException {
        write(lifeCyclePath(folderName, serviceName, serviceType), infos);
    }

    @Override
    public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
        // A missing iteminfo.json yields an empty item info built from "{}", never null.
        String text = read(itemInfoPath(folderName, serviceName, serviceType) + ITEM_INFO_FILE);
        return text == null ? new ServiceItemInfo() : new ServiceItemInfo(text);
    }

    @Override
    public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo)
            throws AdminException {
        // The JSON is written first. The thumbnail goes under uploads/thumbnail/, named by the
        // item's thumbnail file name, and only when data was set, so a call with just JSON keeps
        // any earlier thumbnail file.
        write(itemInfoPath(folderName, serviceName, serviceType) + ITEM_INFO_FILE, itemInfo.toString());
        if (itemInfo.getThumbnailData() != null)
            putServiceItemInfoUploadedContent(folderName, serviceName, serviceType,
                    THUMBNAIL_DIR + File.separator + itemInfo.getThumbnailFilename(), itemInfo.getThumbnailData());
    }

    @Override
    public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException {
        // Resolved on disk against the root folder, unlike the other methods, which go through
        // persistence. A missing uploads folder gives an empty array.
        Path uploads = new File(persistence.getRoot(), itemInfoPath(folderName, serviceName, serviceType) + UPLOADS).toPath();
        if (!Files.isDirectory(uploads))
            return new String[0];
        try (Stream<Path> files = Files.walk(uploads)) {
            // Only regular files are returned, relative to uploads/, in the platform's separator
            // form and sorted so the order is stable; for example uploads/thumbnail/a.png gives
            // thumbnail/a.png, or thumbnail\a.png on Windows.
            return files.filter(Files::isRegularFile).map(file -> uploads.relativize(file).toString()).sorted().toArray(String[]::new);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(uploads), e);
        }
    }

    @Override
    public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
            String relativePath) throws AdminException {
        // The whole file is read into memory, so the returned stream holds no file handle; null
        // when the file is absent.
        byte[] content = readBytes(uploadPath(folderName, serviceName, serviceType, relativePath));
        return content == null ? null : new ServiceItemInfo.UploadContent(new ByteArrayInputStream(content));
    }

    @Override
    public void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String relativePath,
            InputStream content) throws AdminException {
        String path = uploadPath(folderName, serviceName, serviceType, relativePath);
        try {
            // The caller's stream is read fully into bytes before anything is written.
            persistence.write(path, StreamUtil.readBytesFromStream(content));
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private static String itemInfoPath(String folderName, String serviceName, String serviceType) {
        // Example: folder Hydro, service Rivers and type MapServer give
        // services/Hydro/Rivers.MapServer/; a root service gives services/Rivers.MapServer/.
        return folderPath(folderName) + serviceName + "." + serviceType + "/";
    }

    private static String uploadPath(String folderName, String serviceName, String serviceType, String relativePath) {
        // Platform separators in the relative path become '/', so the paths from
        // getAllUploadedServiceItemInfoDataPaths round-trip on Windows too: thumbnail\a.png maps
        // to .../uploads/thumbnail/a.png.
        return itemInfoPath(folderName, serviceName, serviceType) + UPLOADS + relativePath.replace(File.separatorChar, '/');
    }

    private static String lifeCyclePath(String folderName, String serviceName, String serviceType) {
        // Lifecycle history sits beside item info in the service's sub-folder, so removeService
        // clears both.
        return itemInfoPath(folderName, serviceName, serviceType) + ServiceLifeCycleInfos.ESRI_LIFECYCLE_FILE;
    }

    private static String folderPath(String folderName) {
        return folderName == null || folderName.isEmpty() ? SERVICES : SERVICES + folderName + "/";
    }

    // Server directories

    @Override
    public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException {
        List<ServerDirectory> directories = new ArrayList<ServerDirectory>();
        for (String name : persistence.list(SERVER_DIRS)) {
            // Every entry is parsed before its type is checked, so each call reads every server
            // directory whatever type was asked for.
            ServerDirectory directory = XMLSerializer.xmlToServerDirectory(readElement(SERVER_DIRS + name));
            if (directory.getType() == type)
                directories.add(directory);
        }
        return directories.toArray(new ServerDirectory[0]);
    }

    @Override
    public void putServerDirectory(ServerDirectory directory) throws AdminException {
        writeElement(SERVER_DIRS + directory.getName() + XML, document -> XMLSerializer.serverDirectoryToXml(directory, document));
    }

    // System properties

    @Override
    public SystemProperties getSystemProperties() throws AdminException {
        String text = read(SYSTEM_PROPERTIES);
        // null when the file is absent, which doBackupServerDirectories treats as false.
        return text == null ? null : new SystemProperties(new JSONObject(text));
    }

    @Override
    public void putSystemProperties(SystemProperties properties) throws AdminException {
        write(SYSTEM_PROPERTIES, properties.toJSON().toString());
    }

    // Asynchronous jobs

    /** A job's record, kept serialized so that its attributes and result keep their types. */
    private static class AsyncJob implements Serializable {
        /**
         * A fixed serialVersionUID lets stored records deserialize as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;
        String name;
        AsyncJobStatus status;
        /**
         * LinkedHashMap keeps attributes in the order they were first set. Values must be
         * Serializable, or writing the record raises an IOException that updateAsyncJob wraps.
         */
        final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        final List<String> messages = new ArrayList<String>();
        final List<String> errors = new ArrayList<String>();
        /**
         * Any Serializable value, kept with its type across the round trip.
         */
        Object result;
    }

    @Override
    public void putAsyncJob(String jobId) throws AdminException {
        // An empty change still writes the record, creating it for a new id or rewriting it
        // unchanged.
        updateAsyncJob(jobId, job -> { });
    }

    @Override
    public String[] getAllAsyncJobs() {
        // The file names under asyncjobs/ are the job ids.
        return persistence.list(ASYNC_JOBS);
    }

    @Override
    public void putAsyncJobName(String jobId, String name) throws AdminException {
        updateAsyncJob(jobId, job -> job.name = name);
    }

    @Override
    public String getAsyncJobName(String jobId) throws AdminException {
        // An unknown id reads as a fresh record, so the getters return null or empty values rather
        // than failing.
        return readAsyncJob(jobId).name;
    }

    @Override
    public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
        updateAsyncJob(jobId, job -> job.status = status);
    }

    @Override
    public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
        return readAsyncJob(jobId).status;
    }

    @Override
    public void putAsyncJobAttr(String jobId, String name, Object value) throws AdminException {
        updateAsyncJob(jobId, job -> job.attributes.put(name, value));
    }

    @Override
    public Object getAsyncJobAttr(String jobId, String name) throws AdminException {
        return readAsyncJob(jobId).attributes.get(name);
    }

    @Override
    public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
        // Returns the deserialized map itself; changing it does not change the stored record.
        return readAsyncJob(jobId).attributes;
    }

    @Override
    public void putAsyncJobMessage(String jobId, String message) throws AdminException {
        updateAsyncJob(jobId, job -> job.messages.add(message));
    }

    @Override
    public String[] getAsyncJobMessages(String jobId) throws AdminException {
        return readAsyncJob(jobId).messages.toArray(new String[0]);
    }

    @Override
    public void putAsyncJobError(String jobId, String error) throws AdminException {
        updateAsyncJob(jobId, job -> job.errors.add(error));
    }

    @Override
    public String[] getAsyncJobErrors(String jobId) throws AdminException {
        return readAsyncJob(jobId).errors.toArray(new String[0]);
    }

    @Override
    public void putAsyncJobResult(String jobId, Object result) throws AdminException {
        updateAsyncJob(jobId, job -> job.result = result);
    }

    @Override
    public Object getAsyncJobResult(String jobId) throws AdminException {
        return readAsyncJob(jobId).result;
    }

    private AsyncJob readAsyncJob(String jobId) throws AdminException {
        String path = ASYNC_JOBS + jobId;
        try {
            // A null from persistence means no record and yields an empty job rather than an
            // error.
            byte[] record = persistence.readBytes(path);
            if (record == null)
                return new AsyncJob();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record))) {
                // Any read or class-resolution failure is wrapped with the job's path.
                return (AsyncJob) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private void updateAsyncJob(String jobId, Consumer<AsyncJob> change) throws AdminException {
        String path = ASYNC_JOBS + jobId;
        // Waits with no practical limit, so updates to one job in this process run one at a time;
        // without the lock two concurrent puts could each read the old record, and the later write
        // would drop the other's change.
        acquire("job:" + jobId, Long.MAX_VALUE);
        try {
            // Read-modify-write: every put rewrites the whole record, so messages and errors
            // accumulate across calls.
            AsyncJob job = readAsyncJob(jobId);
            change.accept(job);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(record)) {
                out.writeObject(job);
            }
            // Written only after serialization succeeds, so a value that cannot be serialized
            // leaves the stored record as it was.
            persistence.write(path, record.toByteArray());
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        } finally {
            // Released in finally so that a failed update does not leave the job locked.
            release("job:" + jobId);
        }
    }

    // Dataspace

    @Override
    public Dataspace getDataspace() throws AdminException {
        Element root = readElement(DATASPACE);
        // A missing file gives a new empty dataspace; otherwise the whole parsed document is
        // handed over, not just its root element.
        return root == null ? Dataspace.newInstance() : Dataspace.fromXml(root.getOwnerDocument());
    }

    @Override
    public void putDataspace(Dataspace dataspace) throws AdminException {
        try {
            // An AdminException from write passes through unchanged and keeps its own code and
            // path; anything else, as from building or serializing the XML, is wrapped with the
            // dataspace path.
            write(DATASPACE, XMLUtil.xmlDocumentToString(dataspace.toXml()));
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(DATASPACE), e);
        }
    }

    // Relational data store types

    @Override
    public RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException {
        String text = read(RELATIONAL_TYPES + typeId + JSON);
        return text == null ? null : new RelationalDatastoreType(text);
    }

    @Override
    public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException {
        List<RelationalDatastoreType> types = new ArrayList<RelationalDatastoreType>();
        // Only .json names are types, so the files/ sub-folder and any other entry are skipped.
        for (String name : persistence.list(RELATIONAL_TYPES)) {
            if (name.endsWith(JSON))
                types.add(new RelationalDatastoreType(read(RELATIONAL_TYPES + name)));
        }
        return types.toArray(new RelationalDatastoreType[0]);
    }

    @Override
    public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
        write(RELATIONAL_TYPES + type.getId() + JSON, type.toString());
    }

    @Override
    public void removeRelationalDatastoreType(String typeId) throws AdminException {
        // Removes only the type; files kept under relationaltypes/files/ stay.
        delete(RELATIONAL_TYPES + typeId + JSON);
    }

    @Override
    public void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException {
        String path = RELATIONAL_TYPE_FILES + fileName;
        try {
            persistence.write(path, StreamUtil.readBytesFromStream(content));
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    @Override
    public InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException {
        // The whole content is buffered in memory; null when the file is absent.
        byte[] content = readBytes(RELATIONAL_TYPE_FILES + fileName);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    @Override
    public void removeRelationalDatastoreTypeFile(String fileName) throws AdminException {
        delete(RELATIONAL_TYPE_FILES + fileName);
    }

    // Security

    @Override
    public SecurityConfig getSecurityConfig() throws AdminException {
        Element element = readElement(SECURITY_CONFIG);
        return element == null ? null : XMLSerializer.xmlToSecurityConfig(element);
    }

    @Override
    public void putSecurityConfig(SecurityConfig config) throws AdminException {
        writeElement(SECURITY_CONFIG, document -> XMLSerializer.securityConfigToXml(config, document));
    }

    @Override
    public TokenManagerConfig getTokenManagerConfig() throws AdminException {
        Element element = readElement(TOKEN_MANAGER_CONFIG);
        return element == null ? null : XMLSerializer.xmlToTokenManagerConfig(element);
    }

    @Override
    public void putTokenManagerConfig(TokenManagerConfig config) throws AdminException {
        writeElement(TOKEN_MANAGER_CONFIG, document -> XMLSerializer.tokenManagerConfigToXml(config, document));
    }

    @Override
    public String[] getPermissions(Resource resource) throws AdminException {
        // No record means no principals, returned as an empty array.
        String text = read(permissionsPath(resource));
        if (text == null)
            return new String[0];
        JSONArray principals = new JSONArray(text);
        String[] result = new String[principals.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = principals.getString(i);
        return result;
    }

    @Override
    public void putPermissions(Resource resource, String[] principals) throws AdminException {
        // An empty list deletes the record instead of storing [], and getPermissions then finds no
        // file and still returns an empty array.
        if (principals.length == 0)
            delete(permissionsPath(resource));
        else
            write(permissionsPath(resource), new JSONArray(principals).toString());
    }

    private static String permissionsPath(Resource resource) {
        // The resource's FQSN forms the path below permissions/, with .json appended.
        return PERMISSIONS + resource.getFQSN() + JSON;
    }

    // Uploaded items

    @Override
    public void putPkg(Item item) throws AdminException {
        write(PKGS + item.getItemID() + JSON, Item.toJSON(item).toString());
    }

    @Override
    public Item[] getAllPkgs() throws AdminException {
        List<Item> items = new ArrayList<Item>();
        // Every entry under pkgs/ is parsed as an item's JSON.
        for (String name : persistence.list(PKGS))
            items.add(Item.fromJSON(new JSONObject(read(PKGS + name))));
        return items.toArray(new Item[0]);
    }

    @Override
    public boolean existsPkg(String itemId) {
        return persistence.exists(PKGS + itemId + JSON);
    }

    // Logs and backups

    @Override
    public LogConfig getLogConfig() throws AdminException {
        String text = read(LOG_CONFIG);
        return text == null ? null : LogConfig.fromJSON(new JSONObject(text));
    }

    @Override
    public void putLogConfig(LogConfig config) throws AdminException {
        write(LOG_CONFIG, config.toJSON().toString());
    }

    @Override
    public boolean doBackupServerDirectories() throws AdminException {
        SystemProperties properties = getSystemProperties();
        // False when the properties or the key are missing. Boolean.parseBoolean accepts true in
        // any case, so "TRUE" counts and "yes" does not.
        return properties != null && properties.has(BACKUP_SERVER_DIRECTORIES)
                && Boolean.parseBoolean(properties.getString(BACKUP_SERVER_DIRECTORIES));
    }

    @Override
    public void putKmzBackup(String itemName, String pathToKmz) throws AdminException {
        String path = KMZ_BACKUPS + itemName;
        try {
            // The local KMZ file is read in one go into memory and stored under kmzbackups/ with
            // the item name.
            persistence.write(path, Files.readAllBytes(new File(pathToKmz).toPath()));
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    // Platform services, each under its URL-encoded id

    @Override
    public List<PlatformService> getAllPlatformServices() throws AdminException {
        List<PlatformService> services = new ArrayList<PlatformService>();
        for (String name : persistence.list(PLATFORM_SERVICES))
            services.add(PlatformServiceFactory.getInstance().create(new JSONObject(read(PLATFORM_SERVICES + name))));
        return services;
    }

    @Override
    public PlatformService getPlatformService(String id) throws AdminException {
        // The id is URL-encoded so that it forms a single file name.
        String text = read(PLATFORM_SERVICES + encode(id) + JSON);
        return text == null ? null : PlatformServiceFactory.getInstance().create(new JSONObject(text));
    }

    @Override
    public void putPlatformService(PlatformService service) throws AdminException {
        write(PLATFORM_SERVICES + encode(service.getId()) + JSON, service.toJSON().toString());
    }

    @Override
    public State getPlatformServiceStatus(String id) throws AdminException {
        String text = read(PLATFORM_SERVICE_STATES + encode(id));
        // No state file means STOPPED. The text is trimmed and must match a State constant
        // exactly, or Enum.valueOf throws IllegalArgumentException.
        return text == null ? State.STOPPED : State.valueOf(text.trim());
    }

    @Override
    public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException {
        // Stored as the constant's name, which getPlatformServiceStatus reads back.
        write(PLATFORM_SERVICE_STATES + encode(service.getId()), state.name());
    }

    private static String encode(String id) {
        // UTF-8 form encoding: for example "a/b c" becomes "a%2Fb+c", so a slash in an id cannot
        // create a sub-folder. States use the same encoded name without .json.
        return URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    // Metrics

    @Override
    public Metric[] getAllMetrics() throws AdminException {
        List<Metric> metrics = new ArrayList<Metric>();
        // Every entry under metrics/ is read as a metric's JSON.
        for (String name : persistence.list(METRICS))
            metrics.add(Metric.fromJSONString(read(METRICS + name)));
        return metrics.toArray(new Metric[0]);
    }

    @Override
    public Metric getMetric(String metricName) throws AdminException {
        String text = read(METRICS + metricName + JSON);
        return text == null ? null : Metric.fromJSONString(text);
    }

    @Override
    public boolean existsMetric(String metricName) {
        return persistence.exists(METRICS + metricName + JSON);
    }

    @Override
    public void putMetric(Metric metric) throws AdminException {
        write(METRICS + metric.getMetricName() + JSON, metric.toJSON().toString());
    }

    @Override
    public void removeMetric(String metricName) throws AdminException {
        delete(METRICS + metricName + JSON);
    }

    // Documents

    private byte[] readBytes(String path) throws AdminException {
        try {
            // A null from persistence stands for an absent file and is passed on to the caller.
            return persistence.readBytes(path);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private String read(String path) throws AdminException {
        byte[] content = readBytes(path);
        // Decoded as UTF-8.
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    private void write(String path, String content) throws AdminException {
        try {
            persistence.write(path, content);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private void delete(String path) throws AdminException {
        try {
            // Used for single files and for whole sub-folders alike, as removeServerMachine,
            // removeCluster and removeService rely on.
            persistence.delete(path);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private Element readElement(String path) throws AdminException {
        byte[] content = readBytes(path);
        // An absent file gives null, which each caller maps to null or to a default.
        if (content == null)
            return null;
        try {
            // Any parse failure is wrapped with the path, so the damaged file can be found.
            return XMLUtil.openXMLDocument(new ByteArrayInputStream(content)).getDocumentElement();
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
    }

    private void writeElement(String path, Function<Document, Element> toXml) throws AdminException {
        String text;
        try {
            // A fresh DOM document for each write; the caller's function builds the root element
            // in it, and it is appended here.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(toXml.apply(document));
            text = XMLUtil.xmlDocumentToString(document);
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(path), e);
        }
        // Outside the try, so an AdminException from write keeps its own code instead of being
        // wrapped a second time.
        write(path, text);
    }
}
