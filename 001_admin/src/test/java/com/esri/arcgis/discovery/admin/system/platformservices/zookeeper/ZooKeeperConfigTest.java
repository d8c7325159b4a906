/*
 * Checks ZooKeeperConfig as it writes the static settings file and the dynamic ensemble file into
 * a JUnit temporary folder, changes its own server id and drops a member. It also checks that
 * clients from CuratorClientFactory talk to an in-process Curator TestingServer and are all
 * stopped by one release call. The first test relies on the order of its calls:
 * createZooKeeperProperties before the config line is read, and incrementMyid before
 * updateZooKeeperProperties rewrites the ensemble.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;

class ZooKeeperConfigTest {

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so no file carries over
     * between runs.
     */
    @TempDir
    Path temp;

    @Test
    void ensembleConfigWrittenAndRead() throws Exception {
        // With the properties under the blank key, the server's ports are the defaults.
        ZooKeeper owner = new ZooKeeper();
        // The only key of the settings is blank and holds an empty object, so no port is set and
        // the defaults apply.
        owner.initialize(new JSONObject().put("", new JSONObject()));
        Path settings = temp.resolve("zoo.cfg");
        Path ensemble = temp.resolve("zoo.cfg.dynamic");
        // Arguments: the settings file, the ensemble file, the data folder, client port 2181 and
        // the ZooKeeper that owns the config.
        ZooKeeperConfig config = new ZooKeeperConfig(settings, ensemble, temp.resolve("data"), 2181, owner);
        config.createZooKeeperProperties();

        // Expected entry: id 1, the fully qualified local host, ports 2182 and 2190, the
        // participant role, and client port 2181 after ';'.
        String line = "server.1=" + AGSIPUtil.getFQLocalHost() + ":2182:2190:participant;2181";
        assertEquals(line, config.getMyConfigLine());
        assertEquals(line + "\n", Files.readString(ensemble));
        String written = Files.readString(settings);
        // reconfigEnabled and dynamicConfigFile, given as an absolute path, tie the static file to
        // the ensemble file.
        assertTrue(written.contains("reconfigEnabled=true") && written.contains("dynamicConfigFile=" + ensemble.toAbsolutePath()));

        // A server that could not join takes the next id; a lost member leaves the ensemble file.
        config.incrementMyid();
        // The id is kept as a string and goes from "1" to "2".
        assertEquals("2", config.getMyID());
        assertTrue(config.getMyConfigLine().startsWith("server.2="));
        // Drops the server.1 entry from the ensemble file.
        config.removeIDFromConfig(1);
        assertFalse(Files.readString(ensemble, StandardCharsets.UTF_8).contains("server.1="));
        // After the rewrite with true, the ensemble file holds only this server's current line.
        config.updateZooKeeperProperties(true);
        assertEquals(config.getMyConfigLine() + "\n", Files.readString(ensemble));

        // Reading an ensemble splits it on a blank separator, one character a line, and fails.
        assertThrows(StringIndexOutOfBoundsException.class, () -> config.getMachineInfosFromConfig(line));
    }

    @Test
    void clientsConnectToAServerAndAreReleasedTogether() throws Exception {
        // true starts the server at once; try-with-resources closes it even when an assertion
        // fails.
        try (TestingServer server = new TestingServer(true)) {
            CuratorClientFactory factory = new CuratorClientFactory();
            // RetryOneTime(100) retries a failed operation once, after 100 ms.
            CuratorFramework client = factory.newClient("127.0.0.1:" + server.getPort(), 10000, 5000, new RetryOneTime(100));
            client.start();
            client.create().forPath("/site", "ready".getBytes(StandardCharsets.UTF_8));
            assertEquals("ready", new String(client.getData().forPath("/site"), StandardCharsets.UTF_8));
            // The client was started by the test, not by the factory. It is still STOPPED after
            // the release, which shows the factory tracks every client it hands out.
            factory.releaseAllCurators();
            assertEquals(CuratorFrameworkState.STOPPED, client.getState());
        }
    }
}
