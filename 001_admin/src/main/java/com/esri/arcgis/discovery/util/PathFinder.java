package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Finds the folders of this installation. Each folder is <code>&lt;home&gt;/&lt;name&gt;</code>, where the home
 * folder is the system property <code>discovery.home</code> (default: <code>discovery</code> in the user's home
 * folder); the system property <code>discovery.&lt;name&gt;.dir</code> points a folder elsewhere.
 */
public class PathFinder {

    private static final String HOME_PROPERTY = "discovery.home";

    /**
     * Returns the home folder of this installation.
     */
    public static String getArcGISHomeDir() {
        return System.getProperty(HOME_PROPERTY, System.getProperty("user.home") + File.separator + "discovery");
    }

    /**
     * Returns the folder of the machine's configuration files.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getEtcDir(boolean create) {
        return getDir("etc", create);
    }

    /**
     * Returns the file of the log service's settings, in the etc folder.
     */
    public static String getLogConfigFilePath() {
        return getEtcDir(true) + File.separator + "logconfig.json";
    }

    /**
     * Returns the folder that the logs are written to.
     */
    public static String getDefaultLogHomeDir() {
        return getDir("logs", false);
    }

    /**
     * Returns the folder that the statistics are written to.
     */
    public static String getDefaultStatsDir() {
        return getDir("stats", false);
    }

    /**
     * Returns the folder of the site's configuration store when the site keeps it on this machine.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getDefaultConfigStoreDir(boolean create) {
        return getDir("config-store", create);
    }

    /**
     * Returns the folder of this machine's local copies of the site's files.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getDefaultLocalRepositoryDir(boolean create) {
        return getDir("local", create);
    }

    /**
     * Returns the folder of the services, folders and metrics that are deployed when the site is made.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getAutoDeployDir(boolean create) {
        return getDir("autodeploy", create);
    }

    /**
     * Returns the folder that holds the files uploaded to the site.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getUploadsDir(boolean create) {
        return getDir("uploads", create);
    }

    /**
     * Returns the folder of the drivers of the relational data store types registered on this machine.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getRelationalTypesDir(boolean create) {
        return getDir("relationaltypes", create);
    }

    /**
     * Returns the file that lists the drivers of unregistered relational data store types, one path a line,
     * which are not to be loaded again.
     */
    public static String getUnregisteredDriverFileName() {
        return getRelationalTypesDir(true) + File.separator + "unregistered-drivers.txt";
    }

    /**
     * Returns the folder of this machine's application server instance.
     *
     * @param create whether to create the folder when it does not exist
     */
    public static String getAppServerDir(boolean create) {
        return getDir("appserver", create);
    }

    /**
     * Returns the folder of this machine's web server (its <code>conf/server.xml</code> and keystore).
     */
    public static String getWebServerHomeDir(boolean create) {
        return getDir("webserver", create);
    }

    /**
     * Returns the folder of the runtimes that the platform services run from.
     */
    public static String getRuntimeDir(boolean create) {
        return getDir("runtime", create);
    }

    /**
     * Returns the folder of the libraries that ship with this installation.
     */
    public static String getArcGISLibDir(boolean create) {
        return getDir("lib", create);
    }

    /**
     * Returns the folder of the server's own libraries.
     */
    public static String getArcGISServerLibDir(boolean create) {
        return getDir("serverlib", create);
    }

    /**
     * Returns the <code>pkill</code> program: the system property <code>discovery.pkill</code>, or
     * <code>pkill</code> on the path.
     */
    public static String getPathToPkillExe() {
        return System.getProperty("discovery.pkill", "pkill");
    }

    private static String getDir(String name, boolean create) {
        File dir = new File(System.getProperty("discovery." + name + ".dir", getArcGISHomeDir() + File.separator + name));
        if (create)
            dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
