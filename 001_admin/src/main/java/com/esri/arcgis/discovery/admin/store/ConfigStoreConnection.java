/*
 * Holds the connection settings for a site's configuration store and moves them between three
 * forms: an XML properties file, a Properties object and JSON. The file constructor and
 * writeToFile are a read and write pair over Properties, while toJSON and fromJSONString are the
 * JSON pair; fromJSONString goes through the setters, so their rules apply to parsed values too.
 * The secret is kept encrypted by one shared Cryptographer and comes back in plain form only
 * through getConnectionSecret. Every property and JSON key is taken from the STRINGS table, which
 * the static initializer fills once when the class loads.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Instances of the class represent connection information for a configuration store associated with a site.
 */

public class ConfigStoreConnection {
    public static final String TYPE = "";
    public static final String CLASS = "";
    public static final String CONNECTION_STRING = "";
    public static final String CONNECTION_SECRET = "";
    public static final String SITE_STAMP = "";
    public static final String STATUS = "";
    public static final String LOCAL_REPOSITORY_PATH = "";
    public static final String LOCK_TYPE = "";

    /**
     * Set by both constructors; equals, isSameLocation and getLocationString branch on it, so it
     * is expected to be non-null.
     */
    private ConfigStoreType type = null;
    private String connectionString = null;
    /**
     * Holds the encrypted form produced by setConnectionSecret or read from a file; it is never
     * stored in plain form.
     */
    private String connectionSecret = null;
    private String configStoreClass = null;
    private String siteStamp = null;
    private String status = null;
    /**
     * Starts at the platform default from PathFinder, so the getLocal*Path methods work even when
     * the file or JSON gives no path.
     */
    private String localRepositoryPath = PathFinder.getDefaultLocalRepositoryDir(false);
    private String lockType = null;
    /**
     * Shared by all instances and created once in the static initializer, so one Cryptographer
     * both encrypts and decrypts secrets.
     */
    private static Cryptographer cryptographer;
    /**
     * Filled by the static initializer before any constructor or method can run, so every key
     * lookup can index it directly.
     */
    private static final String[] STRINGS;

    public ConfigStoreConnection(ConfigStoreType type) {
        // null is handed to Args.checkForNull before the type is stored.
        Args.checkForNull(type);
        this.type = type;
    }

    public ConfigStoreConnection(String connFilePath) throws Exception {
        Args.checkForNull(connFilePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(connFilePath);
            Properties props = new Properties();
            // Expects the XML format written by writeToFile, not the plain key=value format.
            props.loadFromXML(in);
            // The load fails with an IllegalArgumentException when either of these two required
            // entries is missing.
            if (!props.containsKey(STRINGS[49])) {
                throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(STRINGS[45])
                        .message());
            }
            if (!props.containsKey(STRINGS[40])) {
                throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(STRINGS[36])
                        .message());
            }
            // The stored value is upper-cased first, so a lower-case type name in the file still
            // matches; a name that is not a constant makes valueOf throw IllegalArgumentException.
            this.type = ConfigStoreType.valueOf(props.getProperty(STRINGS[41]).toUpperCase());
            // Goes through the setter so a file-system store class name is swapped for the
            // persistence class name.
            setConfigStoreClass(props.getProperty(STRINGS[43]));
            this.connectionString = props.getProperty(STRINGS[44]);
            if (props.containsKey(STRINGS[42])) {
                // The secret is read as is, so it stays in the encrypted form that toProperties
                // wrote.
                this.connectionSecret = props.getProperty(STRINGS[39]);
            }
            this.status = props.getProperty(STRINGS[46]);
            if (props.containsKey(STRINGS[47])) {
                this.localRepositoryPath = props.getProperty(STRINGS[37]);
            }
            if (props.containsKey(STRINGS[48])) {
                this.lockType = props.getProperty(STRINGS[38]);
            }
        } catch (FileNotFoundException exp) {
            // A missing file is reported as an invalid site, with the original exception kept as
            // the cause.
            throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), exp);
        } finally {
            if (in != null) {
                try {
                    // A failure while closing is ignored so it cannot hide the result of the load.
                    in.close();
                } catch (Exception exp) {
                }
            }
        }
    }

    public String getLocalRepositoryPath() {
        return this.localRepositoryPath;
    }

    public void setLocalRepositoryPath(String localRepositoryPath) {
        this.localRepositoryPath = localRepositoryPath;
    }

    public String getLocalConfigStorePath() {
        // Joins the repository path and a fixed table entry with the platform separator; with a
        // repository path of /data/repo on Unix the result is /data/repo/ followed by that entry.
        return getLocalRepositoryPath() + File.separator + STRINGS[22];
    }

    public String getLocalInputDirPath() {
        return getLocalRepositoryPath() + File.separator + STRINGS[20];
    }

    public String getLocalServerDirPath() {
        return getLocalRepositoryPath() + File.separator + STRINGS[57];
    }

    public String getLocalTempDirPath() {
        return getLocalRepositoryPath() + File.separator + STRINGS[58];
    }

    public String getLockType() {
        return this.lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ConfigStoreType getType() {
        return this.type;
    }

    public String getConnectionString() {
        return this.connectionString;
    }

    public void setConfigStoreClass(String className) {

        Args.checkForNull(className);
        // A file-system store class name is replaced by the file-system persistence class name;
        // any other name is stored unchanged.
        if (className.equals(FSConfigStore.class.getName())) {
            this.configStoreClass = FSConfigPersistence.class.getName();
        } else {
            this.configStoreClass = className;
        }
    }

    public void setConnectionString(String connString) {
        Args.checkForNull(connString);
        this.connectionString = connString;
    }

    public String getConnectionSecret() {
        try {
            // Returns an empty string, not null, when no secret is set, so callers can compare the
            // result without a null check.
            if (this.connectionSecret == null || this.connectionSecret.isEmpty()) {
                return "";
            }
            // Decrypts on every call; the plain value is never cached in the object.
            return cryptographer.decrypt(this.connectionSecret);
        } catch (Exception exp) {
            // A decryption failure also yields an empty string, so it looks the same as having no
            // secret.
            return "";
        }

    }

    public void setConnectionSecret(String connectionSecret) {

        Args.checkForNull(connectionSecret);
        // An empty secret leaves the stored value unchanged rather than clearing it.
        if (connectionSecret.isEmpty()) {
            return;
        }
        try {
            // If encryption throws, the exception is swallowed and the earlier secret stays in
            // place.
            this.connectionSecret = cryptographer.encrypt(connectionSecret);
        } catch (Exception exp) {

        }
    }

    public void setSiteStamp(String siteStamp) {
        this.siteStamp = siteStamp;
    }

    public String getSiteStamp() {
        return this.siteStamp;
    }

    public String getConfigStoreClass() {
        return this.configStoreClass;
    }

    public Properties toProperties() {
        // Properties rejects null values, so the type, class name, connection string and
        // repository path must all be set before this is called.
        Properties props = new Properties();

        props.setProperty(STRINGS[53], this.type.toString());
        props.setProperty(STRINGS[51], this.configStoreClass);
        props.setProperty(STRINGS[52], this.connectionString);
        if (this.connectionSecret != null) {
            // Writes the encrypted form, which the file constructor reads back without decrypting.
            props.setProperty(STRINGS[54], this.connectionSecret);
        }

        props.setProperty(STRINGS[50], this.localRepositoryPath);
        if (this.status != null) {
            props.setProperty(STRINGS[55], this.status);
        }

        if (this.lockType != null) {
            props.setProperty(STRINGS[56], this.lockType);
        }

        return props;
    }

    public void writeToFile(String connFilePath) throws IOException {
        Args.checkForNull(connFilePath);

        FileOutputStream out = null;
        try {
            // The file is overwritten, not appended to.
            out = new FileOutputStream(connFilePath, false);
            // Uses the XML format that the file constructor reads, with a fixed table entry as the
            // header comment.
            toProperties().storeToXML(out, STRINGS[35]);

            out.flush();

        } finally {
            if (out != null) {
                try {
                    out.flush();
                    // Flushing and closing again in finally releases the stream even when
                    // storeToXML throws; errors here are ignored.
                    out.close();
                } catch (Exception exp) {
                }
            }
        }
    }

    public String getLocationString() {
        String store = getConnectionString();
        // Only Amazon stores get a fixed table prefix before the connection string; every other
        // type returns the connection string as is.
        if (this.type.equals(ConfigStoreType.AMAZON)) {
            store = STRINGS[21] + getConnectionString();
        }
        return store;
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn) {
        // Leaves out the secret but keeps the class name.
        return toJSON(storeConn, false);
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret) {
        return toJSON(storeConn, includeConnectionSecret, true);
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret, boolean includeClassName) {
        Args.checkForNull(storeConn);
        JSONObject json = new JSONObject();

        json.put(STRINGS[27], storeConn.getType());
        json.put(STRINGS[31], storeConn.getConnectionString());
        // getConnectionSecret never returns null, so when the flag is true the entry is always
        // written, as the decrypted secret or as an empty string.
        if (includeConnectionSecret && storeConn.getConnectionSecret() != null) {
            json.put(STRINGS[32], storeConn.getConnectionSecret());
        }
        if (includeClassName) {
            json.put(STRINGS[30], storeConn.getConfigStoreClass());
        }

        if (storeConn.getLocalRepositoryPath() != null) {
            json.put(STRINGS[34], storeConn.getLocalRepositoryPath());
        }
        if (storeConn.getSiteStamp() != null) {
            json.put(STRINGS[28], storeConn.getSiteStamp());
        }

        if (storeConn.getStatus() != null) {
            json.put(STRINGS[33], storeConn.getStatus());
        }

        if (storeConn.getLockType() != null) {
            json.put(STRINGS[29], storeConn.getLockType());
        }
        return json;
    }

    public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception {
        boolean configStoreEnabled = ConfigStoreFactory.configStoreEnabled;
        ConfigStoreType type;
        Args.checkForNull(jsonStoreConn);
        // A malformed string makes the JSONObject constructor throw before any field is checked.
        JSONObject json = new JSONObject(jsonStoreConn);
        String connectionString;
        String typeNames;

        if (!json.has(STRINGS[1])) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[10]).message());
        }
        typeNames = json.getString(STRINGS[19]);
        if (configStoreEnabled) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[10]).message());
        }

        if (!json.has(STRINGS[5])) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[11]).message());
        }
        connectionString = json.getString(STRINGS[0]);
        if (configStoreEnabled) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[11]).message());
        }

        try {
            // Unlike the file constructor, the name is not upper-cased here, so it must match a
            // constant exactly.
            type = ConfigStoreType.valueOf(typeNames);
        } catch (Exception exp) {
            typeNames = "";
            // Builds the list of valid types for the error message by adding a table separator
            // after each one; with types A and B the list is A, separator, B, separator.
            for (ConfigStoreType t : ConfigStoreType.values()) {
                typeNames = typeNames + t + STRINGS[2];
                if (configStoreEnabled) {
                    break;
                }
            }
            throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(STRINGS[7], typeNames)
                    .message());
        }

        ConfigStoreConnection storeConn = new ConfigStoreConnection(type);

        // Optional fields below are applied only when present; the setters encrypt the secret and
        // map the class name just as they do for callers.
        storeConn.setConnectionString(connectionString);
        if (json.has(STRINGS[12])) {
            storeConn.setConnectionSecret(json.getString(STRINGS[8]));
        }

        if (json.has(STRINGS[13])) {
            storeConn.setLockType(json.getString(STRINGS[14]));
        }

        if (json.has(STRINGS[15])) {
            storeConn.setConfigStoreClass(json.getString(STRINGS[18]));
        }

        if (json.has(STRINGS[16])) {
            storeConn.setSiteStamp(json.getString(STRINGS[3]));
        }

        if (json.has(STRINGS[4])) {
            storeConn.setStatus(json.getString(STRINGS[6]));
        }

        if (json.has(STRINGS[17])) {
            storeConn.setLocalRepositoryPath(json.getString(STRINGS[9]));
        }

        return storeConn;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigStoreConnection)) {
            return false;
        }

        ConfigStoreConnection connection = (ConfigStoreConnection) obj;

        // Class names match case-insensitively, and two null class names count as equal.
        if (connection.getConfigStoreClass() == null ? this.configStoreClass != null : !connection.getConfigStoreClass().equalsIgnoreCase(this.configStoreClass)) {
            return false;
        }

        if (getType() != connection.getType()) {
            return false;
        }

        switch (getType()) {
            case FILESYSTEM:
                // File system stores with a site stamp are compared by the stamp files in both locations
                if (FSConfigPersistence.class.getName().equals(getConfigStoreClass())
                        && getConfigStoreClass().equals(connection.getConfigStoreClass())
                        && getSiteStamp() != null) {
                    // Looks for a stamp file, named after this object's site stamp, under each
                    // store's connection string; when both exist the stores are equal whatever
                    // their connection strings.
                    if (!new File(getConnectionString() + File.separator + STRINGS[26] + File.separator + getSiteStamp() + STRINGS[23]).exists()) {
                        return false;
                    }

                    if (!new File(connection.getConnectionString() + File.separator + STRINGS[25] + File.separator + getSiteStamp() + STRINGS[24]).exists()) {
                        return false;
                    }

                    return true;
                }
                break;
            default:
                break;
        }

        // Reached for other types, and for file-system stores without a stamp or with another
        // class; the connection strings then decide, case-insensitively and with two nulls equal.
        if (connection.getConnectionString() == null ? this.connectionString != null : !connection.getConnectionString().equalsIgnoreCase(this.connectionString)) {
            return false;
        }
        return true;
    }

    public boolean isSameLocation(ConfigStoreConnection storeConn) throws Exception {
        if (this.type != storeConn.getType()) {
            return false;
        }

        switch (getType()) {
            case AMAZON:
            case AZURE:
                // Cloud stores are the same location only when both the connection string and the
                // decrypted secret match, ignoring case.
                if (!storeConn.getConnectionString().equalsIgnoreCase(this.connectionString)) {
                    return false;
                }
                if (!storeConn.getConnectionSecret().equalsIgnoreCase(getConnectionSecret())) {
                    return false;
                }
                return true;
            case FILESYSTEM:
                // File-system stores are compared by directory through FileUtil, not by string
                // equality.
                return FileUtil.isSameDirectory(this.connectionString, storeConn.getConnectionString());
            default:
                break;
        }
        // Types without a case above never count as the same location.
        return false;

    }

    // Decodes an entry of the XOR-encoded string table.
    private static String decode(String encoded) {
        // Each character is combined with one of five keys, picked by its position modulo 5; for
        // example, position 7 gives 7 % 5 = 2 and uses the third key, so the key pattern repeats
        // every five characters.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal table entries share one String instance.
        return new String(chars).intern();
    }

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once here, so later lookups are plain array reads.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        // Created after the table so that both are ready before any constructor or static method
        // runs.
        cryptographer = new Cryptographer();
    }
}
