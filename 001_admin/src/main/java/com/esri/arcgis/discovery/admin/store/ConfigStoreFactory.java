/*
 * Reads, writes and deletes the config store connection file in the etc directory that PathFinder
 * reports. It also checks whether that file is present and builds ServerConfigStore instances from
 * a connection. Each file method joins a fixed entry of connectionFileNames to that directory, and
 * the upgrade variants use entries of their own. createDefaultConnection writes a file-system
 * connection. getConfigStoreConnection reloads the file on every call and feeds the local path
 * getters and getConfigStoreEx.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory {

    public final static String CONFIG_STORE_CONN_FILE = "";
	
    public final static String CONFIG_STORE_CONN_FILE_UPGRADE = "";
	
	public static boolean configStoreEnabled;

    /**
     * Each method below picks its own index into this array, so changing an entry or its position
     * changes which file that method touches.
     */
    private static final String[] connectionFileNames = {"", "", "", "", "", "", "", ""};
	
	public static boolean isConnected()
	{
		// Any exception while resolving the etc directory is reported as not connected instead of
		// being thrown.
		try
		{
			File f = new File(PathFinder.getEtcDir(true) + File.separator + connectionFileNames[2]);
			
			if(!f.exists())
				return false;
			
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static boolean isUpgradeRequired()
	{
		// As in isConnected, errors yield false, so a failure resolving the directory reads as no
		// upgrade pending.
		try
		{
			File f = new File(PathFinder.getEtcDir(true) + File.separator + connectionFileNames[0]);
			
			return f.exists();
		}
		catch(Exception e)
		{
			return false;
		}
	}

    /**
     * Builds a connection in memory only; ensureConfigStoreDir is passed straight to
     * PathFinder.getDefaultConfigStoreDir, and nothing is written here.
     */
    public static ConfigStoreConnection getDefaultConnection(boolean ensureConfigStoreDir) throws Exception
    {
        String defaultConfigStore = PathFinder.getDefaultConfigStoreDir(ensureConfigStoreDir);

        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);

        conn.setConfigStoreClass(FSConfigPersistence.class.getName());
        conn.setConnectionString(defaultConfigStore);

        return conn;
    }

    /**
     * Passing true asks PathFinder to ensure the default store directory before the connection
     * pointing at it is persisted.
     */
    public static void createDefaultConnection() throws Exception
    {
        ConfigStoreConnection conn = getDefaultConnection(true);

        writeConfigStoreConnection(conn);
    }

	/**
	 * Parses the file afresh on each call, so each local path getter below reads the file again.
	 */
	public static ConfigStoreConnection getConfigStoreConnection() throws Exception
	{
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[3];		
		return new ConfigStoreConnection(file);
	}

	public static ConfigStoreConnection getConfigStoreConnectionForUpgrade() throws Exception
	{
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[7];		
		return new ConfigStoreConnection(file);
	}
	
	public static String getLocalRepositoryPath() throws Exception
	{
		return getConfigStoreConnection().getLocalRepositoryPath();
	}
	
	public static String getLocalInputDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalInputDirPath();
	}
	
	public static String getLocalServerDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalServerDirPath();
	}
	
	public static String getLocalTempDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalTempDirPath();
	}
	
	public static void deleteConfigStoreConnection() throws Exception
	{
		// A missing file counts as success, and only a failed delete of an existing file throws,
		// with the path in the message.
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[6];
		
        File f = new File(file);

        if(!f.exists()) //nothing to delete
        	return;
	        
        if (f.delete())
            return;
        
		throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(file).message());
	}
	
	public static void deleteConfigStoreConnectionForUpgrade() throws Exception
	{
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[1];
 		
        File f = new File(file);

        if(!f.exists()) //nothing to delete
        	return;
	        
        if (f.delete())
            return;
        
		throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(file).message());
	}

	public static void writeConfigStoreConnection(ConfigStoreConnection conn) throws Exception
	{
		// Rejects a null connection before any path is resolved or any file is written.
		Args.checkForNull(conn);
		
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[4];			
		conn.writeToFile(file);
	}
		
	public static void writeConfigStoreConnectionForUpgrade(ConfigStoreConnection conn) throws Exception
	{
		Args.checkForNull(conn);
		
		String file = PathFinder.getEtcDir(true) + File.separator + connectionFileNames[5];	
		conn.writeToFile(file);	
	}	
	
	public static ConfigStore validate(ConfigStoreConnection conn) throws Exception
	{
		return validate(conn, true);
	}
	
	/**
	 * Validation always runs first, so with initialize false the returned store is validated but
	 * not connected.
	 */
	public static ConfigStore validate(ConfigStoreConnection conn, boolean initialize) throws Exception
	{
		ConfigStore cs = new ServerConfigStore();
		cs.validate(conn);
			
		if(initialize)
			cs.connect(conn);
		
		return cs;
	}
	
	public static void validateWithoutSiteStamp(ConfigStoreConnection conn) throws Exception
	{
		new ServerConfigStore().validateWithoutSiteStamp(conn);
	}
	
	public static ConfigStore getConfigStore() throws Exception
	{
		return getConfigStoreEx(true);
	}
	
	/**
	 * With init false the connection file is still read, so a missing or bad file can still throw,
	 * but the store comes back unconnected.
	 */
	public static ConfigStore getConfigStoreEx(boolean init) throws Exception
	{
		ConfigStoreConnection conn = getConfigStoreConnection();
		
		ConfigStore cs = new ServerConfigStore();
		
		if(init)
			cs.connect(conn);
		
		return cs;
	}
	
	public static ConfigStore getConfigStore(ConfigStoreConnection conn, boolean init) throws Exception
	{
		return getConfigStore(conn, init, true);
	}	
	
	/**
	 * allowCacheMode is only passed to connect, so it has no effect when init is false.
	 */
	public static ConfigStore getConfigStore(ConfigStoreConnection conn, boolean init, boolean allowCacheMode) throws Exception
	{
		ConfigStore cs = new ServerConfigStore();
		
		if(init)
			cs.connect(conn, allowCacheMode);
		
		return cs;
	}
}
