package hosts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.plugins.ConfigSynchronizer;
import com.esri.arcgis.discovery.admin.plugins.LogFileLimiter;
import com.esri.arcgis.discovery.admin.plugins.LogServiceObserver;
import com.esri.arcgis.discovery.admin.plugins.RelationalDatastoreObserver;
import com.esri.arcgis.discovery.admin.plugins.ServerConfigObserver;
import com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

class NodeAgentTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    File temp;

    private static NodeAgent agent(Class<?> plugin, Map<String, String> parameters) throws Exception {
        return new NodeAgent(Collections.singletonList(plugin.getName()), Map.of(plugin.getName(), parameters),
                System.getProperties());
    }

    @Test
    void machineChecksStopTheStartWhereTheMachineFilesHaveBlankNames() throws Exception {
        // The rename check reads this machine's configuration from a blank file name (the etc folder), the
        // registration check opens the store through the blank connection file: both fail, and stop the start.
        for (Class<?> observer : Arrays.asList(AutomaticMachineRenameObserver.class, VerifyMachineRegistrationObserver.class)) {
            assertThrows(NodeAgentException.class, () -> agent(observer, Map.of()).start());
            // On Amazon Web Services a failing check lets the server start.
            System.setProperty(NodeAgentContext.RUNNING_ON_AWS_PROPERTY, "true");
            try {
                assertTrue(agent(observer, Map.of()).start());
            } finally {
                System.clearProperty(NodeAgentContext.RUNNING_ON_AWS_PROPERTY);
            }
        }
    }

    @Test
    void logServiceStartedBeforeStartAndStoppedAfterStop() throws Exception {
        NodeAgent agent = agent(LogServiceObserver.class, Map.of());
        assertTrue(agent.start());
        LogServiceMXBean service = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
        assertNotNull(service);
        // The site's settings are read through the blank connection file, so the defaults are used.
        assertEquals(PathFinder.getDefaultLogHomeDir(), service.getConfig().getLogDir());
        assertTrue(new File(service.getConfig().getErrorReportsDirOnMachine(AGSIPUtil.getFQLocalHost())).isDirectory());
        assertTrue(new File(PathFinder.getLogConfigFilePath()).isFile());
        agent.stop();
        assertNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
    }

    @Test
    void webServerPortsSetOnInstallAndCertificateMadeWhenNoneExists() throws Exception {
        File conf = new File(PathFinder.getWebServerHomeDir(true), "conf");
        conf.mkdirs();
        FileUtil.deleteDir(new File(CertificateManager.KEYSTORE_FILE_PATH).getParent());
        Files.writeString(new File(conf, "server.xml").toPath(), "<Server><Service>"
                + "<Connector port=\"8080\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/>"
                + "<Connector port=\"8443\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\" scheme=\"https\"/></Service></Server>");

        NodeAgent agent = agent(ServerConfigObserver.class, Map.of());
        agent.install();
        assertTrue(agent.start());

        // The port settings are read under blank names, so the default ports are set.
        Element[] connectors = connectors(new File(conf, "server.xml"));
        assertEquals("6080", connectors[0].getAttribute("port"));
        assertEquals("6443", connectors[0].getAttribute("redirectPort"));
        assertEquals("6443", connectors[1].getAttribute("port"));
        String password = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
        assertEquals(CertificateManager.KEYSTORE_FILE_PATH, connectors[1].getAttribute("keystoreFile"));
        assertEquals(password, connectors[1].getAttribute("keystorePass"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(CertificateManager.KEYSTORE_FILE_PATH)) {
            keyStore.load(in, password.toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(CertificateManager.DEFAULT_CERTIFICATE_ALIAS);
        assertEquals("CN=" + AGSIPUtil.getFQLocalHost(), certificate.getSubjectX500Principal().getName());

        // With a keystore there, its certificate is looked up under a blank alias, which fails: it is kept.
        byte[] kept = Files.readAllBytes(new File(CertificateManager.KEYSTORE_FILE_PATH).toPath());
        assertTrue(agent(ServerConfigObserver.class, Map.of()).start());
        assertArrayEquals(kept, Files.readAllBytes(new File(CertificateManager.KEYSTORE_FILE_PATH).toPath()));
    }

    private static Element[] connectors(File serverXml) throws Exception {
        org.w3c.dom.NodeList list = XMLUtil.openXMLDocument(serverXml.getPath()).getElementsByTagName("Connector");
        return new Element[] { (Element) list.item(0), (Element) list.item(1) };
    }

    @Test
    void removedDriverFilesDeletedAfterStop() throws Exception {
        File driver = new File(temp, "driver.jar");
        File other = new File(temp, "other.jar");
        Files.write(driver.toPath(), new byte[] { 1 });
        Files.write(other.toPath(), new byte[] { 1 });
        // Unregistering a relational data store type lists its driver files here.
        File list = new File(PathFinder.getUnregisteredDriverFileName());
        Files.writeString(list.toPath(), driver.getPath() + "\n");

        NodeAgent agent = agent(RelationalDatastoreObserver.class, Map.of());
        assertTrue(agent.start());
        assertTrue(driver.exists());
        agent.stop();
        assertFalse(driver.exists());
        assertTrue(other.exists());
        assertFalse(list.exists());
    }

    @Test
    void synchronizerTriesAFlaggedMachineAndStopsAtOnce() throws Exception {
        FileUtil.deleteDir(PathFinder.getDefaultConfigStoreDir(false));
        SiteManager site = SiteManager.getInstance();
        site.start();
        String host = AGSIPUtil.getFQLocalHost();
        ServerMachine machine = new ServerMachine(host);
        machine.setAdminURL("http://127.0.0.1:6080/admin");
        site.getConfigStore().putServerMachine(machine);
        site.getServerMachineManager().setSynchronizeFlag(true, host);
        File adminLog = new File(PathFinder.getDefaultLogHomeDir(), "admin.log");
        long logged = adminLog.length();

        // The interval's parameter name is blank: the parameter under "" sets it.
        NodeAgent agent = agent(ConfigSynchronizer.class, Map.of("", "0"));
        assertTrue(agent.start());
        // Whether the machine's admin URL answers is asked through HttpUtil, whose protocol names are blank: it
        // never does, so after ten tries the round fails and the machine stays flagged.
        String failure = NodeAgentLogCode.ERROR_IN_SYNCHRONIZING.message();
        for (int i = 0; i < 300 && !Files.readString(adminLog.toPath()).substring((int) logged).contains(failure); i++)
            Thread.sleep(100);
        assertTrue(Files.readString(adminLog.toPath()).substring((int) logged).contains(failure));
        assertTrue(site.getServerMachineManager().getServerMachine(host).shouldSynchronize());

        agent.stop();
        for (int i = 0; i < 30 && syncThreadRuns(); i++)
            Thread.sleep(100);
        assertFalse(syncThreadRuns());
    }

    private static boolean syncThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().equals(ConfigSynchronizer.class.getName() + "$SyncThread"));
    }

    @Test
    void oldLogFilesAndSurplusErrorReportsRemoved() throws Exception {
        // The error reports folder and both log folders have blank names: the limiter works on the whole log
        // folder, here one made for the purpose.
        LogConfig config = LogConfig.defaultLogConfig(temp.getPath(), temp.getPath());
        config.setMaxErrReportFileCount(3);
        config.setMaxLogFileAge(1);
        long now = System.currentTimeMillis();
        File reports = file("reports/recent.txt", now).getParentFile();
        reports.setLastModified(now - 10 * DAY);
        file("server/old.log", now - 5 * DAY);
        file("server/current.log", now).getParentFile().setLastModified(now);
        file("a.log", now - 3 * 3600000);
        file("b.log", now - 2 * 3600000);
        file("c.log", now - 3600000);
        LoggerFactory.configure(config);
        try {
            NodeAgent agent = agent(LogFileLimiter.class, Map.of());
            assertTrue(agent.start());
            agent.stop();
            // The oldest entry, a folder that is not empty, cannot be deleted: the next oldest go in its place.
            assertEquals(new TreeSet<String>(Arrays.asList("c.log", "reports", "reports/recent.txt", "server",
                    "server/current.log")), remaining());
        } finally {
            LoggerFactory.configure(LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir()));
        }
    }

    private File file(String path, long modified) throws Exception {
        File file = new File(temp, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        file.setLastModified(modified);
        return file;
    }

    private Set<String> remaining() throws Exception {
        try (Stream<Path> paths = Files.walk(temp.toPath())) {
            return paths.filter(path -> !path.equals(temp.toPath()))
                    .map(path -> temp.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }
}
