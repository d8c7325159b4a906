package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * The web server's keystore (<code>ssl/keystore.p12</code> in the web server's folder, its password in
 * <code>ssl/keystore.pass</code>) and its SSL certificates, kept with the JDK's <code>keytool</code>. The
 * <code>NoSync</code> operations change this machine's keystore only.
 */
public class CertificateManager {

    public static final String KEYSTORE_FILE_PATH = PathFinder.getWebServerHomeDir(false) + File.separator + "ssl"
            + File.separator + "keystore.p12";
    public static final String KEYSTORE_PASS_FILE_PATH = PathFinder.getWebServerHomeDir(false) + File.separator + "ssl"
            + File.separator + "keystore.pass";

    /** The alias of the self-signed certificate that the web server starts with. */
    public static final String DEFAULT_CERTIFICATE_ALIAS = "selfsignedcertificate";

    /**
     * Makes a new keystore password, keeps it in the password file and makes the default certificate with it.
     *
     * @return the password
     */
    public static String generatePassFileAndDefaultSSLCertificateNoSync() throws AdminException {
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        String password = Base64.getUrlEncoder().encodeToString(random);
        try {
            new File(KEYSTORE_PASS_FILE_PATH).getParentFile().mkdirs();
            FileUtil.writeStringToFile(KEYSTORE_PASS_FILE_PATH, password, true);
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.KEYSTORE_COMMAND_FAILED.params("write " + KEYSTORE_PASS_FILE_PATH, e.getMessage()), e);
        }
        generateDefaultSSLCertificateNoSync(password);
        return password;
    }

    /**
     * Makes the default certificate: self-signed, for this machine's fully qualified name.
     */
    public static void generateDefaultSSLCertificateNoSync(String keyStorePass) throws AdminException {
        keytool("-genkeypair", "-alias", DEFAULT_CERTIFICATE_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + AGSIPUtil.getFQLocalHost(), "-storetype", "PKCS12", "-storepass", keyStorePass,
                "-keypass", keyStorePass);
    }

    /**
     * Returns the lines that describe a certificate: its alias, date, entry type, chain length, the chain's
     * first certificate, then its owner ("Owner: CN=...") and the rest.
     */
    public static List<String> listSSLCertificateNoSync(String alias, String keyStorePass) throws AdminException {
        return keytool("-list", "-v", "-alias", alias, "-storepass", keyStorePass);
    }

    public static void deleteSSLCertificateNoSync(String alias, String keyStorePass, String keyPass) throws AdminException {
        keytool("-delete", "-alias", alias, "-storepass", keyStorePass);
    }

    /**
     * Points the web server's HTTPS connector at the keystore.
     *
     * @param keyAlias the certificate it serves, or null for the keystore's own choice
     * @param sslProtocols the protocols it allows, or null to keep them
     */
    public static void updateWebServerSSLConfig(int httpsPort, String keyStorePass, String keyAlias, String sslProtocols)
            throws AdminException {
        try {
            TomcatUtil.updateSSLConfig(httpsPort, KEYSTORE_FILE_PATH, keyStorePass, keyAlias, sslProtocols,
                    PathFinder.getWebServerHomeDir(false));
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.KEYSTORE_COMMAND_FAILED.params("update server.xml", e.getMessage()), e);
        }
    }

    /**
     * Runs keytool on the keystore, in English, and returns its output lines.
     */
    private static List<String> keytool(String... args) throws AdminException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-J-Duser.language=en", "-noprompt", "-keystore", KEYSTORE_FILE_PATH));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new AdminException(AgsadminLogCode.KEYSTORE_COMMAND_FAILED.params(args[0], output.trim()));
            return Arrays.asList(output.split("\\R"));
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.KEYSTORE_COMMAND_FAILED.params(args[0], e.getMessage()), e);
        }
    }
}
