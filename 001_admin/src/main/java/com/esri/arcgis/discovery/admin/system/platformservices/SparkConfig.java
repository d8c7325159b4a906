/*
 * Writes Spark configuration files. When the class loads, the static initializer works out
 * directory paths from PathFinder, builds format templates and picks a port. Later,
 * configSparkMaster fills those templates and writes two files under configDir. The master address
 * comes from getSparkMasterAddress, which searches the config store's platform services for a
 * matching provider and reads a port number from its JSON. Paths, templates and the port are fixed
 * once per class load, so repeated calls differ only in the address found and the web UI flag.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SparkConfig {
    private static final String sparkHomeDir;
    private static final String configDir;
    private static final String libDir;
    private static final String etcDir;
    private static final String configFileName;
    private static final String propsFileName;
    private static final String windowsDirSuffix;
    private static final String pathSeparatorToken;
    private static final String startCommandFormat;
    private static final String envFormat;
    private static final String jvmOptsFormat;
    private static final String clusterConfigFormat;
    private static final int portRangeStart = 56540;
    private static final int portRangeEnd = 56545;
    /**
     * Not final because the static initializer may overwrite the random choice with the first free
     * port in the range.
     */
    private static int sparkPort;
    private static final String masterConfigFormat;
    private static final String[] strings;
    static Logger logger;

    // Decodes an embedded string: single characters get an extra flip, then every character is XORed with a rotating key
    private static String setupCharFlip(char[] result) {
        int size = result.length;
        if (size == 1) result[0] ^= 0x7c;
        for (int i = 0; i < size; i++) {
            result[i] = (char) ((int) (result[i] ^ (char) (i % 5 == 0 ? 18 : (i % 5 == 1 ? 18 : (i % 5 == 2 ? 70 : (i % 5 == 3 ? 100 : 124))))));
        }
        // Interning returns the canonical instance, so equal decoded values share one String
        // object.
        return new String(result).intern();
    }


    static {
        strings = new String[]{setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray())};
        propsFileName = setupCharFlip("".toCharArray());
        // The logger is created before any path or port work, so later failures in this class can
        // be logged through it.
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        // Derived from the runtime directory by two successive replaceFirst substitutions; each
        // replaces only the first match, so repeated segments further along the path stay
        // unchanged.
        sparkHomeDir = PathFinder.getRuntimeDir(false).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray())).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()));
        // Made absolute so the config files land in the same place whatever the process working
        // directory is.
        configDir = Paths.get(sparkHomeDir, setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray())).toAbsolutePath().toString();
        libDir = PathFinder.getArcGISServerLibDir(false).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray())).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()));
        etcDir = PathFinder.getArcGISLibDir(false).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray())).replaceFirst(setupCharFlip("".toCharArray()), setupCharFlip("".toCharArray()));
        configFileName = OSUtil.isWindows() ? setupCharFlip("".toCharArray()) : setupCharFlip("".toCharArray());
        windowsDirSuffix = OSUtil.isWindows() ? "" : "";
        // Must be set before the template builders below, which splice this token into every
        // format string.
        pathSeparatorToken = OSUtil.isWindows() ? "" : "";
        startCommandFormat = new StringBuilder().append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).toString();
        // Built from etcDir and libDir, so those two fields must already be assigned; the result
        // is used as a String.format template in configSparkMaster.
        envFormat = new StringBuilder().append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).append(etcDir).append(File.separator).append(setupCharFlip("".toCharArray())).append(File.separator).append(setupCharFlip("".toCharArray())).append(windowsDirSuffix).append(etcDir).append(File.separator).append(setupCharFlip("".toCharArray())).append(File.separator).append(setupCharFlip("".toCharArray())).append(windowsDirSuffix).append(etcDir).append(File.separator).append(setupCharFlip("".toCharArray())).append(File.separator).append(setupCharFlip("".toCharArray())).append(windowsDirSuffix).append(libDir).append(File.separator).append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).toString();
        jvmOptsFormat = new StringBuilder().append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).append(sparkHomeDir).append(File.separator).append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).toString();
        clusterConfigFormat = new StringBuilder().append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).toString();
        // nextInt's upper bound is exclusive, so the +1 makes 56545 reachable and the draw covers
        // all six ports from 56540 to 56545.
        sparkPort = ThreadLocalRandom.current().nextInt(portRangeStart, portRangeEnd + 1);
        // Fallback scan: if, say, 56543 was drawn and is busy while 56540 is free, the port
        // becomes 56540. If no port in the range is free, the drawn port is kept. Ports are
        // checked only here, once.
        if(!IPUtil.isPortAvailable(sparkPort)){
            for(int p = portRangeStart; p <= portRangeEnd; p++){
                if(IPUtil.isPortAvailable(p)){
                    sparkPort = p;
                    break;
                }
            }
        }
        // The port is appended directly rather than passed as a format argument, so the value
        // chosen at class load is baked into this template.
        masterConfigFormat = new StringBuilder().append(setupCharFlip("".toCharArray())).append(pathSeparatorToken).append(sparkPort).append(pathSeparatorToken).toString();
    }

    /**
     * Returns null when no service matches, leaving configSparkMaster to turn that into an
     * AdminException.
     */
    private static String getSparkMasterAddress() throws AdminException {
        List<PlatformService> platformServices = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        for(PlatformService service: platformServices){
            // The provider name is compared case-insensitively; the first matching service with
            // non-null JSON wins.
            if(service.getProvider().equalsIgnoreCase(strings[1])){
                JSONObject json = service.toJSON();
                // A matching service whose JSON is null is skipped, and the loop goes on to later
                // services.
                if(json != null){
                    // The address is the fully qualified local host name followed by an integer
                    // read from a nested object of the service's JSON.
                    return new StringBuilder().append(AGSIPUtil.getFQLocalHost()).append("").append(json.getJSONObject(strings[2]).getInt(strings[0])).toString();
                }
            }
        }
        return null;
    }

    public static void configSparkMaster(boolean enableWebUI) throws AdminException {
        boolean isWindows = OSUtil.isWindows();
        String adminURL = getSparkMasterAddress();
        if(adminURL == null){
            throw new AdminException(strings[12]);
        }
        // Each template gets a value chosen by operating system, so Windows and other systems
        // receive different first arguments.
        String startCommand = String.format(startCommandFormat, isWindows? strings[24]:strings[10], adminURL);
        try {
            // The flag's true/false text is written twice, and an extra piece is appended only
            // when the web UI is disabled.
            FileUtil.writeStringToFile(configDir + File.separator + strings[7], strings[23] + System.getProperty(strings[4]) + strings[21] + enableWebUI + System.getProperty(strings[22]) + strings[5] + enableWebUI + System.getProperty(strings[11]) + (enableWebUI ? "" : strings[18]), true);
            // Five filled templates are joined by system property values into one file, in this
            // order: start command, environment, cluster settings, master settings with the fixed
            // port, and JVM options.
            FileUtil.writeStringToFile(configDir + File.separator + configFileName, startCommand + System.getProperty(strings[14]) + String.format(envFormat, isWindows? strings[8]:strings[6]) + System.getProperty(strings[3]) + String.format(clusterConfigFormat, isWindows? strings[25]:strings[15]) + System.getProperty(strings[19]) + String.format(masterConfigFormat, isWindows? strings[13]:strings[9]) + System.getProperty(strings[20]) + String.format(jvmOptsFormat, isWindows? strings[16]:strings[17]), true);
        }catch(Exception e){
            // The cause is logged at debug level and then rethrown wrapped in an AdminException,
            // so callers only need to handle AdminException.
            logger.debug(e);
            throw new AdminException(e);
        }
    }
}
