/*
 * Node agent observer whose only work happens after the node stops. It reads a list of driver file
 * paths from the file named by PathFinder.getUnregisteredDriverFileName(), deletes those files,
 * and then deletes the list file itself. Every other hook is empty, and beforeStart returns true.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class RelationalDatastoreObserver implements NodeAgentObserver {

    private NodeAgentContext context = null;
    private Map<String, String> properties = null;
    /**
     * Field initializers run for each instance, so afterStop always has a logger even when load()
     * was skipped or the context supplies none. load() replaces it when the context has one.
     */
    private Logger logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());

    public RelationalDatastoreObserver() {
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public void load(Map<String, String> props, NodeAgentContext nac)
            throws NodeAgentException {
        context = nac;
        properties = props;
        if (nac.getLogger() != null) {
            logger = nac.getLogger();
        }
    }

    public void install() throws NodeAgentException {
        ///nothing to do
    }

    public boolean beforeStart() throws NodeAgentException {
        return true;
    }

    public void afterStart() throws NodeAgentException {
        ///nothing to do
    }

    public void beforeStop() throws NodeAgentException {
    }

    public void afterStop() throws NodeAgentException {
        // Remove Unregistered Drivers
        File unregisteredDriver = new File(unregisteredDriverFilePath);
        // If the list file does not exist, the stop does nothing further.
        if (unregisteredDriver.exists()) {
            try {
                String[] unregisteredDriversToRemove = FileUtil.readFileAsStringArray(unregisteredDriverFilePath);
                // An empty list skips the file deletion, but the list file itself is still removed
                // below.
                if (unregisteredDriversToRemove.length > 0) {
                    FileUtil.deleteFiles(unregisteredDriversToRemove);
                }
                // The list file is deleted only after reading it and deleting the drivers have
                // both returned. If either throws, the list stays on disk and the next stop tries
                // again. The result of delete() is not checked.
                logger.debug(messages[2] + Arrays.toString(unregisteredDriversToRemove));
                //Delete the file once the Unregistered Driver is successfully deleted
                unregisteredDriver.delete();
                logger.debug(messages[0]);
            } catch (Exception ex) {
                // Failures are logged only at debug level, and afterStop does not throw, so the
                // stop proceeds.
                logger.debug(messages[1]);
                logger.debug(ex);
            }
        }
    }

    public void beforeUninstall() throws NodeAgentException {
        ///nothing to do
    }

    public void afterUninstall() throws NodeAgentException {
        ///nothing to do
    }

    public void upgrade() throws NodeAgentException {
    }

    // Restores an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key repeats every five positions, for example position 6 uses 6 % 5 = 1, which
            // gives 50. XOR with the same key is its own inverse.
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Static initializers run in textual order. The decode method is usable here because it is a
     * method, not a field.
     */
    private static final String [] messages = new String[] {
        /*0*/ decode(""),
        /*1*/ decode(""),
        /*2*/ decode("")
    };

    /**
     * Resolved once when the class initializes, not on each stop.
     */
    private static final String unregisteredDriverFilePath = PathFinder.getUnregisteredDriverFileName();
}
