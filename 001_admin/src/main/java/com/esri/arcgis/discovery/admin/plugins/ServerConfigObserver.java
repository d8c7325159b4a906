/*
 * Node agent observer that sets up the bundled web server. install reads HTTP and HTTPS port
 * overrides from the context properties and writes them into the web server configuration, with
 * 6080 and 6443 as defaults. beforeStart logs a warning when the site's SSL is off, then makes
 * sure a keystore pass file and a certificate exist, and regenerates the certificate when its
 * domain line lacks the fully qualified local host name. afterUninstall deletes a directory under
 * the web server home. The HTTPS port is static, so a value set by install in this JVM is the one
 * beforeStart passes when it first writes the SSL config.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Observes the Server and configure the web server as required
 */
public class ServerConfigObserver implements NodeAgentObserver {

    private NodeAgentContext context = null;
    private Map<String, String> properties = null;
    private Logger logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    /**
     * Shared by all instances and changed only by install(). If install has not run in this
     * process, beforeStart writes 6443.
     */
    private static int httpsPort = 6443;
    private static final String keyOne = decode("");
    private static final String keyTwo = decode("");

    public ServerConfigObserver() {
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

    /* Configures web server ports */
    public void install() throws NodeAgentException {
        // configure web server
        int httpPort = 6080; // default is 6080
        // Reads the context's properties, not the map that load() stored, so load() must run first
        // or this throws a NullPointerException.
        Map properties = context.getProperties();
        if (properties.containsKey(messages[6])) {
            String value = (String) properties.get(messages[7]);
            try {
                // A missing or non-numeric value makes parseInt throw, and the default stays, for
                // example "abc" keeps 6080.
                httpPort = Integer.parseInt(value);
            } catch (Exception ex) { /* ignore */ }
        }

        if (properties.containsKey(messages[5])) {
            String value = (String) properties.get(messages[4]);
            try {
                httpsPort = Integer.parseInt(value);
            } catch (Exception ex) { /* ignore */ }
        }

        try {
            // A failure to rewrite the ports is only logged at debug level, and install still
            // succeeds.
            TomcatUtil.updatePortNumbers(httpPort, httpsPort, PathFinder.getWebServerHomeDir(false));
        } catch (Exception ex) {
            logger.debug(ex);
        }
    }

    public boolean beforeStart() throws NodeAgentException {
        try {

            try {
                // Log a warning if security option is not HTTPS
                SiteSecurityManager securityManager = SiteManager.getInstance().getSecurityManager();
                if (!securityManager.getSecurityConfig().isSslEnabled()) {
                    logger.log(Level.WARNING, AgsadminLogCode.HTTPS_BEST_PRACTICES);
                }
            } catch (AdminException e) {
                // An AdminException only skips the warning; the certificate steps below still run.
                logger.debug(e); // SiteManager may throw exception
            }

            // create self signed cert if not exists 
            File storePassFile = new File(CertificateManager.KEYSTORE_PASS_FILE_PATH);
            // First start: with no pass file, a password and a default certificate are generated
            // and the SSL config is written with httpsPort. The domain check is skipped because
            // the certificate was just created.
            if (!storePassFile.exists()) {
                String keyStorePass = CertificateManager.generatePassFileAndDefaultSSLCertificateNoSync();
                CertificateManager.updateWebServerSSLConfig(httpsPort, keyStorePass, null, null);
                return true; // no need for ssl domain check
            }

            // if an SSL cert does not match the FQLocalHost (in terms of the Common Name), delete the cert and create a new one, 
            // setting the proper domain in the CN.
            String alias = messages[0];
            String keyStorePass = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
            List<String> certDetailsList = CertificateManager.listSSLCertificateNoSync(alias, keyStorePass);
            // Takes the sixth entry of the listing as the line that holds the domain. A shorter
            // listing throws IndexOutOfBoundsException, which the outer catch logs. The match is a
            // substring test, so the host name only has to appear somewhere in that line.
            String domainLine = certDetailsList.get(5);
            if (!domainLine.contains(IPUtil.getFQLocalHost())) {
                // recreate the SSL cert with the current domain as CN
                CertificateManager.deleteSSLCertificateNoSync(messages[1], keyStorePass, keyStorePass);
                CertificateManager.generateDefaultSSLCertificateNoSync(keyStorePass);
            }

        } catch (Exception ex) {
           // Any failure, including keystore or certificate errors, is only logged at debug level.
           // beforeStart returns true, so the node still starts.
           logger.debug(ex);
        }

        return true;
    }

    public void afterStart() throws NodeAgentException {
        //--nothing to do
    }

    public void beforeStop() throws NodeAgentException {
    }

    public void afterStop() throws NodeAgentException {
        /* --nothing to do */
    }

    public void beforeUninstall() throws NodeAgentException {
        //--nothing to do
    }

     public void afterUninstall() throws NodeAgentException {
        try {
            // The directory is the web server home joined with the two path segments messages[2]
            // and messages[3]. It is deleted only if it exists, and any error is ignored so
            // uninstall completes.
            String parentDir = PathFinder.getWebServerHomeDir(false) + File.separator
                + messages[2] + File.separator
                + messages[3];

            File sslDirHandle = new File(parentDir);

            if (sslDirHandle.exists()) {
                FileUtil.deleteDir(parentDir);
            }
        } catch (Exception ex) {
            // ignore
        }

    }

    public void upgrade() throws NodeAgentException {
    }

    // Restores an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key repeats every five positions, for example position 3 uses 3 % 5 = 3, which
            // gives 92. XOR with the same key undoes itself.
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 92;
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
     * Index 0 is the alias that is listed, 1 the alias that is deleted, 2 and 3 the uninstall path
     * segments, and 4 to 7 the property keys that install reads.
     */
    private static final String [] messages = new String[] {
        /*0*/ decode(""),
        /*1*/ decode(""),
        /*2*/ decode(""),
        /*3*/ decode(""),
        /*4*/ decode(""),
        /*5*/ decode(""),
        /*6*/ decode(""),
        /*7*/ decode("")
    };
}
