/*
 * Manages relational datastore types. At construction it reads a local JSON catalog of supported
 * types. Registered type definitions and their zip archives are kept in the config store, and the
 * libraries from each archive are unpacked into a local types directory on every server machine.
 * Registration stores the definition, then the archive, then unpacks the libraries locally and
 * sends RegisterTask callables to each remote machine through the admin client. Unregistration
 * runs in reverse and records library paths in an unregistered-driver file instead of deleting
 * them. initialize or refresh must run before any config-store or site-manager call, and every
 * key, suffix and message comes from stringTable, which the static block fills.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Used as a singleton through getInstance, and the private constructor blocks any other instance.
 */
public class RelationalDatastoreTypeResourceManager implements ResourceManager
{
	// string constants
	public static final String RDT = "";
	public static final String CONFIG_FILE_PATH = ""; 
	
	/**
	 * These three are static, so every reference to the class sees the same store, site manager
	 * and logger; configStore and siteManager stay null until initialize or refresh runs.
	 */
	private static ConfigStore configStore = null;
	private static SiteManager siteManager = null;
	private static Logger logger = null;
	private String configPath = null;
	/**
	 * Maps a catalog key to its full JSON description. It is filled once by the constructor and is
	 * not reloaded afterwards.
	 */
	private HashMap<String, JSONObject> supportedTypes = null;
	/**
	 * Only incremented, and only when SiteManager.controlFlag is set; nothing in this class resets
	 * it.
	 */
	public static int registrationCount = 0;
	
	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialization
	 * runs once, so all callers get the same object. The outer class's static block has already
	 * filled stringTable by then.
	 */
	private static class InstanceHolder
	{
		private  static final RelationalDatastoreTypeResourceManager instance = new RelationalDatastoreTypeResourceManager();
	}
	
	public static RelationalDatastoreTypeResourceManager getInstance()
	{
		return InstanceHolder.instance;
	}
	    
	private RelationalDatastoreTypeResourceManager()
	{
		// Assigns the shared static logger, so the catch block below and every other method log
		// through it.
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
		supportedTypes = new HashMap<String, JSONObject>();
		try {
			// The catalog path is the server home directory joined with two table entries.
			configPath = DCUtil.getArcGISServerHomeDir() + stringTable[1] + File.separator + stringTable[0];
			loadSupportedTypes();
		}
		catch (Exception e) {
			// Load failures are logged and printed but not rethrown, so the singleton still
			// exists. supportedTypes is then empty, or partial if the failure came partway through
			// the array.
			logger.log(Level.VERBOSE, AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(stringTable[2]), e);
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException 
	{
		// Writes the shared static fields through this, so the values reach every caller of the
		// singleton.
		this.configStore = configStore;
		this.siteManager = siteManager;
	}

	@Override
	public void refresh(ConfigStore configStore) throws AdminException 
	{
		this.configStore = configStore;
		// Unlike initialize, this takes the site manager from SiteManager.getInstance() rather
		// than from a parameter.
		this.siteManager = SiteManager.getInstance();
	}

	/**
	 * Nothing to release: the catalog map and the static references stay as they are.
	 */
	@Override
	public void cleanup() throws AdminException 
	{
	}

	@Override
	public ConfigStore getConfigStore() 
	{
		return configStore;
	}
	
	public RelationalDatastoreType getRegisteredRelationalDatastoreType(String typeId) throws AdminException
	{
		return configStore.getRelationalDatastoreType(typeId);
	}
	
	public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes() throws AdminException
	{
		RelationalDatastoreType[] relationalDatastoreTypes = null;
		try {
			relationalDatastoreTypes = configStore.getAllRelationalDatastoreTypes();
		} catch (Exception e) {
			// Logs a warning and rethrows the original exception unchanged, so callers see the
			// store's own error.
			logger.log(Level.WARNING, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new String[] { stringTable[5] });
			throw e;
		}
		return relationalDatastoreTypes;
	}
	
	public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException
	{
		boolean hasTypes = false;
		RelationalDatastoreType[] types = getRegisteredRelationalDatastoreTypes();
		// True only for a non-null, non-empty array; store exceptions propagate instead of
		// yielding false.
		if(types != null && types.length != 0)
			hasTypes = true;
		return hasTypes;
	}
	
	public void removeRelationalDatastoreType(String typeId) throws AdminException
	{
		configStore.removeRelationalDatastoreType(typeId);
	}
	
	public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException
	{
		configStore.putRelationalDatastoreType(type);
	}
	
	public void putRelationalDatastoreTypeArchive(RelationalDatastoreType type, String rdArchiveLocation) throws AdminException, IOException
	{
		// The stream is closed in the finally block even when the store call throws. The archive
		// is stored under the type id plus a table suffix.
		InputStream is = new FileInputStream(rdArchiveLocation);
		try{
			configStore.putRelationalDatastoreTypeFile(type.getId() + stringTable[25], is);
		} finally {
			if(is!=null)
				is.close();
		}
	}

	public void removeRelationalDatastoreTypeArchive(String typeId)throws AdminException 
	{
		configStore.removeRelationalDatastoreTypeFile(typeId+stringTable[7]);
	}
	
	public boolean hasUserParameter(String relationalTypeId, String parameterName) throws AdminException 
	{
		// False both when the type is not registered and when the property lookup returns null.
		boolean exists = false;
		RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
		if(relationalDatastoreType != null) {
			JSONObject userParamValue = relationalDatastoreType.getUserDefinedProperty(parameterName);
			if(userParamValue != null)
				exists = true;
		}
		return exists;
	}
	
	public List<String> getRequiredUserParametersDefinition(String relationalTypeId) throws AdminException
	{
		List<String> requiredNames = new ArrayList<String>();
		RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
		if(relationalDatastoreType != null) {
			JSONArray userDefinedProperties = relationalDatastoreType.getUserDefinedProperties();
			// Includes a definition's name only when its boolean flag entry is true; an
			// unregistered type yields an empty list.
			for(int i=0; i < userDefinedProperties.length(); i++) {
				JSONObject definition = userDefinedProperties.getJSONObject(i);
				if (definition.getBoolean(stringTable[27])) {
					requiredNames.add(definition.getString(stringTable[26]));
				}
			}
		}
		return requiredNames;
	}

	public String getRegisteredRelationalDatastoreTypeStr(String relationalTypeId) throws AdminException
	{
		RelationalDatastoreType relationalDatastoreType = getRegisteredRelationalDatastoreType(relationalTypeId);
		String dialect = null;
		// Null when the type is not registered; otherwise the dialect info rendered as a string.
		if (relationalDatastoreType != null) {
			dialect = relationalDatastoreType.getDialectInfo().toString();
		}
		return dialect;
	}
	
	public JSONObject getRegisteredRelationalDatastoreTypesJson() throws AdminException
	{
		RelationalDatastoreType[] relationalDatastoreTypes = getRegisteredRelationalDatastoreTypes();
		JSONArray typesJson = new JSONArray();
		// Each registered type contributes its public JSON, not its full definition, to the array
		// wrapped under one table key.
		for (RelationalDatastoreType relationalDatastoreType: relationalDatastoreTypes) 
		{
			typesJson.put(relationalDatastoreType.getPublicJson());
		}
		return new JSONObject().put(stringTable[24], typesJson);
	}
	
	public JSONArray getYetRegisteredRelationalDatastoreTypesJson() throws AdminException
	{
		JSONArray yetRegisteredTypesJson = new JSONArray();
		RelationalDatastoreType[] registeredRelationalDatastoreTypes = getRegisteredRelationalDatastoreTypes();
		// Returns catalog entries whose key matches no registered id, compared ignoring case.
		// Example: catalog keys A and B with registered id "a" returns only B's description.
		for (Map.Entry<String,JSONObject> e : this.supportedTypes.entrySet()) 
		{
			boolean registered = false;
			for (RelationalDatastoreType registeredType : registeredRelationalDatastoreTypes) 
			{
				if (registeredType.getId().equalsIgnoreCase(e.getKey())) 
				{
					registered = true;
					break;
				}
			}
			if (!registered) {
				yetRegisteredTypesJson.put(e.getValue());
			}
		}
		return yetRegisteredTypesJson;
	}

	public JSONObject describeSupportedRelationalDatastoreType(String typeName)
	{
		// A case-sensitive map lookup, unlike the case-insensitive comparison above; unknown names
		// return null.
		return supportedTypes.get(typeName);
	}
	
	private void loadSupportedTypes() throws Exception
	{
		InputStream inputStream = new FileInputStream(configPath);
		try {
			// Reads the whole file into one string and parses a single top-level JSON value.
			Object json = new JSONTokener(IOUtils.toString(inputStream)).nextValue();
	        if (json instanceof JSONObject)
	        {
	        	JSONObject obj = (JSONObject) json;
	        	JSONArray array = obj.getJSONArray(stringTable[3]);
	        	for(int i=0; i < array.length(); i++)
	        	{
	        		// Each array element is keyed by one string field, so a later duplicate key
	        		// replaces the earlier description.
	        		JSONObject description = (JSONObject) array.get(i);
	        		supportedTypes.put(description.getString(stringTable[4]), description);
	        	}
	        } else {
	            // A top-level value that is not an object is rejected as an invalid item type.
	            logger.log(Level.SEVERE, AgsadminLogCode.INVALID_ITEM_TYPE);
				throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE);
	        }
		} catch (JSONException e) 
		{
			// Parse errors are logged and replaced by an AdminException without the original
			// cause.
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
			throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
		} finally {	
			if(inputStream!=null)
				inputStream.close();
		}
	}
	
    public JSONObject getRelationalDatastoreTypeInfo(String itemId) throws Exception 
    {
		// Describes an uploaded archive without registering it. The item must exist, and its name
		// must end in the expected extension.
		Item item =  siteManager.getUploadsManager().getItem(itemId);
		if(item == null) 
		{
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(itemId));
			throw new Exception(stringTable[12]);
		}

		JSONObject res = new JSONObject();
		List<String> libs = new ArrayList<String>();
		String fileLocation = item.getPathOnServer();
		String fileName = item.getItemName();
		int x = fileName.toLowerCase().lastIndexOf("");
		// The extension is compared in lower case, so a name's letter case does not affect the
		// check.
		String justFileExtn = fileName.toLowerCase().substring(x + 1);
		if (!justFileExtn.equals(stringTable[19])) {
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(fileName));
			throw new Exception(stringTable[17]);
		}
		
		File result = null;
		//unzipping
		try { 
			// Each call unzips into a new temporary directory, so concurrent inspections do not
			// share files.
			result = FileUtil.createTempDirectory(stringTable[18]);
			ZipUtil.unzip(fileLocation + File.separator + fileName, result.getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(fileName, e.getMessage()));
			throw e;
		}
		
		//listing unzipped files
		if (result != null) 
		{
			// Only top-level entries are scanned; files inside subdirectories of the archive are
			// ignored.
			File[] listOfExtractedFiles = result.listFiles();
			for(File file : listOfExtractedFiles) {
				if(!file.isDirectory()) {
				String archiveFileName = file.getName();
				int i = archiveFileName.toLowerCase().lastIndexOf("");
				String just_FileExtn_Archive = archiveFileName.toLowerCase().substring(i + 1);
				if(just_FileExtn_Archive.equals(stringTable[21])) {
					byte[] content = Files.readAllBytes(Paths.get(file.getPath()));
					// The JSON file's bytes are decoded with a table charset. If several files
					// match, the last one listed overwrites the earlier ones under the same key.
					res.put(stringTable[13], new JSONObject(new String(content, stringTable[14])));
				}
				else if(just_FileExtn_Archive.equals(stringTable[16])) {
					// Only the bare file names of libraries are reported, not their extracted
					// paths.
					libs.add(file.getName());
				}
				}
			}
		}
		JSONArray mopJSONArray = new JSONArray(); 
		for (String nextLib : libs)
		{
			mopJSONArray.put(nextLib);
		}
		res.put(stringTable[22], mopJSONArray);
		// The item id is echoed back so the caller can pass it to registerRelationalDatastoreType.
		res.put(stringTable[15], item.getItemID());
		return res;
    }
    
	public void registerRelationalDatastoreTypeLibraries(String relationalDatastoreTypeName) throws Exception 
	{
		// The local machine is handled first and directly; the localhost check below keeps it from
		// being contacted again.
		registerRelationalDatastoreTypeLocal(relationalDatastoreTypeName);
		
		ServerMachine[] serverMachines = siteManager.getServerMachineManager().getAllServerMachines();
		// One token is generated and shared by all remote tasks.
		String adminToken = AdminTokenUtil.generateAdminToken(configStore);
		//register libraries on all machines/nodes
		List<RegisterTask> tasks = new ArrayList<RegisterTask>();
		for(ServerMachine serverMachine : serverMachines) 
		{
			if(!IPUtil.isLocalHost(serverMachine.getMachineName())) {
				tasks.add(new RegisterTask(relationalDatastoreTypeName, serverMachine, adminToken));
			}
		}
		if(tasks.size() > 0) {
			// All remote calls go to CallableUtil with a one-minute timeout.
			List<Future<String>> futures = CallableUtil.execute(tasks, 1L/*timeout*/, TimeUnit.MINUTES);
			for (Future<String> future : futures) 
			{
				try {
					future.get();
				} catch (ExecutionException e) {
					// Failures caused by IOException are tolerated, because the task has already
					// flagged that machine for synchronization. Any other failure becomes an
					// AdminException, which stops the checks of the remaining futures.
					if (!ExceptionUtil.contains(e, IOException.class)) {
						throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
					}
				}
			}
		}
	}
	
	public void unregisterRelationalDatastoreTypeLibraries(String relationalDatastoreTypeName) throws Exception 
	{
		// Local unregistration throws when the type is missing from the store, so it must run
		// while the definition still exists.
		unregisterRelationalDatastoreTypeLocal(relationalDatastoreTypeName);
		
		ServerMachine[] serverMachines = siteManager.getServerMachineManager().getAllServerMachines();
		String adminToken = AdminTokenUtil.generateAdminToken(configStore);
		//unregister libraries on all machines/nodes
		List<UnregisterTask> tasks = new ArrayList<UnregisterTask>();
		for(ServerMachine serverMachine : serverMachines) 
		{
			if(!IPUtil.isLocalHost(serverMachine.getMachineName())) {
				tasks.add(new UnregisterTask(relationalDatastoreTypeName, serverMachine, adminToken));
			}
		}
		if(tasks.size() > 0) {
			// Same timeout and the same IOException tolerance as registration.
			List<Future<String>> futures = CallableUtil.execute(tasks, 1L/*timeout*/, TimeUnit.MINUTES);
			for (Future<String> future : futures) 
			{
				try {
					future.get();
				} catch (ExecutionException e) {
					if (!ExceptionUtil.contains(e, IOException.class)) {
						throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
					}
				}
			}
		}
	}
	
	public void registerRelationalDatastoreTypeLocal(String uniqueName) throws Exception 
	{
		/*Converting InputStream to File*/
		File result = null;
		try { 
			// The archive is read back from the config store, not from the upload, so this also
			// works on machines that never saw the upload.
			result = FileUtil.createTempDirectory(stringTable[11]);
			String fileNameWithExtn = uniqueName+stringTable[10];
			InputStream inFile = configStore.getRelationalDatastoreTypeFile(fileNameWithExtn);
			// The archive is copied into the temp directory under the bare unique name, then
			// unzipped beside itself.
			FileUtil.copy(inFile, new FileOutputStream(result+File.separator+uniqueName));
			ZipUtil.unzip(result+File.separator+uniqueName, result.getAbsolutePath());
		} catch (IOException e) {
			logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(uniqueName, e.getMessage()));
			throw e;
		}
		
		//listing unzipped files
		if (result != null) 
		{
			File[] listOfExtractedFiles = result.listFiles();
			for(File file : listOfExtractedFiles) {
			    if(!file.isDirectory()) {
					String archiveFileName = file.getName();
					int i = archiveFileName.toLowerCase().lastIndexOf("");
					String just_FileExtn_Archive = archiveFileName.toLowerCase().substring(i + 1);
					// Only top-level files with the library extension are copied.
					if(just_FileExtn_Archive.equals(stringTable[9])) {
					try (InputStream isLib = new FileInputStream(file.getPath())) {
						// The target name is the unique name joined to the file name, the same
						// shape getFullLibraryName builds, so unregistration later records
						// matching paths. Existing copies are replaced.
						Files.copy(isLib, Paths.get(PathFinder.getRelationalTypesDir(true) + File.separator + uniqueName + "" + file.getName()),StandardCopyOption.REPLACE_EXISTING );
					} catch (Exception e) {
						e.printStackTrace();
						logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(archiveFileName, e.getMessage()));
						throw e;
					}
				}
			}}
		}
		
		if(SiteManager.controlFlag) registrationCount++;
	}

	public void unregisterRelationalDatastoreTypeLocal(String uniqueName) throws Exception 
	{
		// Reads the stored definition to learn which library files were installed for this type.
		RelationalDatastoreType relationalDatastoreType = configStore.getRelationalDatastoreType(uniqueName);
		if (relationalDatastoreType == null)
			throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(uniqueName).message());
		ArrayList<String> mopEntryClassesBypass = new ArrayList<String>();
		JSONArray libraryFileNames = relationalDatastoreType.getLibraryFileNames();
		for (int x=0; x<libraryFileNames.length(); x++)
		{
			mopEntryClassesBypass.add(getFullLibraryName(uniqueName, (String)libraryFileNames.get(x)));
		}
		if (!mopEntryClassesBypass.isEmpty())
		{
			// Libraries are not deleted here; their full paths are only appended to the
			// unregistered-driver file, and an empty list skips the file entirely.
			appendUnregisteredLibraries(mopEntryClassesBypass);
		}
	}

	/**
	 * Runs one remote registration and returns the machine name when it succeeds.
	 */
	private class RegisterTask implements Callable<String>
	{
		private ServerMachine machine = null;
		private String typeId = null;
		String adminToken = null;
		
		public RegisterTask(String typeId, ServerMachine machine, String token) {
			Args.checkForNull(typeId, machine);
			this.typeId = typeId;
			this.machine = machine;
			this.adminToken = token;
		}

		@Override
		public String call() throws Exception 
		{
			// Builds a client for the machine's admin URL with the shared token.
			AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
			try{
				adminClient.registerRelationalDatastoreTypeLocal(typeId);
			}
			catch(AdminClientException e) 
			{
				if(ExceptionUtil.contains(e, IOException.class)) {
					// On a connection-type failure the machine is marked for later
					// synchronization. The exception is rethrown in every case so that future.get
					// reports it to the caller.
					siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
					logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
				}
				throw e;
			}
			return machine.getMachineName();
		}
	}
	
	/**
	 * Mirrors RegisterTask but calls the remote unregister operation, with the same
	 * synchronization flag on IOException.
	 */
	private class UnregisterTask implements Callable<String>
	{
		private ServerMachine machine = null;
		private String typeId = null;
		String adminToken = null;
		
		public UnregisterTask(String typeId, ServerMachine machine, String token) {
			Args.checkForNull(typeId, machine);
			this.typeId = typeId;
			this.machine = machine;
			this.adminToken = token;
		}

		@Override
		public String call() throws Exception 
		{
			AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
			try{
				adminClient.unregisterRelationalDatastoreTypeLocal(typeId);
			}
			catch(AdminClientException e) 
			{
				if(ExceptionUtil.contains(e, IOException.class)) {
					siteManager.getServerMachineManager().setSynchronizeFlag(true, machine.getMachineName());
					logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
				}
				throw e;
			}
			return machine.getMachineName();
		}
	}
	
	public void registerRelationalDatastoreType(RelationalDatastoreType type, String uploadedItemId) throws Exception
	{
		Item item =  siteManager.getUploadsManager().getItem(uploadedItemId);
		// An unknown upload returns silently and stores nothing.
		if(item == null)
		{
			return;
		}
		else {
			String filePath = item.getPathOnServer() + File.separator + item.getItemName();
			// The order matters: the archive must be in the store before the libraries step reads
			// it back through registerRelationalDatastoreTypeLocal.
			putRelationalDatastoreType(type);
			putRelationalDatastoreTypeArchive(type, filePath);
			registerRelationalDatastoreTypeLibraries(type.getId());
		}
	}
	
	public void unregisterRelationalDatastoreType(String relationalTypeId)	throws Exception
	{
		// Libraries go first because local unregistration needs the stored definition, which the
		// next line removes.
		unregisterRelationalDatastoreTypeLibraries(relationalTypeId);
		removeRelationalDatastoreType(relationalTypeId);
		removeRelationalDatastoreTypeArchive(relationalTypeId);
	}
	
	/**
	 * To get registered RelationalDatastoreTypes and register libraries on all nodes
	 */
	public void registerRelationalDatastoreTypes() throws Exception
	{
		// Re-registers the libraries of every stored type on all machines.
		RelationalDatastoreType[] relationalDatastoreTypes = configStore.getAllRelationalDatastoreTypes();
		// Re-register the extensions
		for (RelationalDatastoreType relationalDatastoreType : relationalDatastoreTypes)
		{
			try
			{
				InputStream typeFile = configStore.getRelationalDatastoreTypeFile(relationalDatastoreType.getId() + stringTable[23]);
				// The stream is opened only to test whether the archive exists, then closed at
				// once.
				IOUtils.closeQuietly(typeFile);
				if (typeFile != null )
					registerRelationalDatastoreTypeLibraries(relationalDatastoreType.getId());
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{relationalDatastoreType.getId()});
				// The first failing type aborts the loop. Only its message is kept, and the
				// original cause is dropped.
				throw new AdminException(e.getLocalizedMessage());
			}
		}
	}

	public void unregisterRelationalDatastoreTypes() throws Exception 
	{
		RelationalDatastoreType[] dstypes = configStore.getAllRelationalDatastoreTypes();

		for(RelationalDatastoreType type : dstypes)
		{
			try{
				// Same existence test as registration, using a table suffix for the archive name.
				InputStream typeFile = configStore.getRelationalDatastoreTypeFile(type.getId()+stringTable[6]);
				IOUtils.closeQuietly(typeFile);
				if(typeFile!= null)
					 unregisterRelationalDatastoreTypeLibraries(type.getId());
			}catch(Exception e){
				logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{type.getId()});
				throw new AdminException(e.getLocalizedMessage());
			}
		}
	}
	
	public static String getFullLibraryName(String relTypeId, String libraryShortName)
	{
		// Must build the same path that registerRelationalDatastoreTypeLocal copies to, so the
		// recorded entries match the installed files.
		return (PathFinder.getRelationalTypesDir(true) + File.separator + relTypeId + "" + libraryShortName);

	}

	private void appendUnregisteredLibraries(ArrayList<String> mopEntryClassesBypass) throws Exception 
	{
		BufferedWriter bw = null; 
		try {
			String file = PathFinder.getUnregisteredDriverFileName();
		    // Opened in append mode, so earlier entries remain and a path can be listed more than
		    // once across calls.
		    FileWriter fw = new FileWriter (file, true); 
		    bw = new BufferedWriter (fw);
		     
		    Iterator<String> it = mopEntryClassesBypass.iterator();
		     
		    while (it.hasNext()) {
		      String word = it.next();
		      // One path per line, each ending in a newline.
		      bw.write(word + "\n");
		    }
		} catch ( IOException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[]{mopEntryClassesBypass.toString()});
			throw new AdminException (e.getLocalizedMessage());
		} finally {
			// The writer is closed in finally, so buffered lines are flushed even when the loop
			// completed normally.
			if(bw != null)
				bw.close();
		}
	}
	private static final String[] stringTable;
	static 
	{
		// decodes the string table with a repeating five character xor key
		String [] x = new String[28];
		String s = "";
		int t = -1;
		// Runs exactly 28 passes, because t goes from -1 up to 27, filling slots 0 through 27.
		while(true)
		{
			char[] cA = s.toCharArray();
			int n = cA.length;
			for ( int i = 0; n > i; i++ ) {
				char c = cA[i];
				// The key byte is chosen by position modulo 5, so position 5 reuses the first key
				// byte, position 6 the second, and so on.
				switch(i % 5) {
				case 0:
					c = ((char) (c ^ 0x30));
					break;
				case 1:
					c = ((char) (c ^ 0x62));
					break;
				case 2:
					c = ((char) (c ^ 0x2c));
					break;
				case 3:
					c = ((char) (c ^ 0x5d));
					break;
				default:
					c = ((char) (c ^ 0x59));
				}
				cA[i] = c;
			}
			// Interned so that equal decoded strings share one instance.
			String iS = new String(cA).intern();
			
			x[++t] = iS;
			if (t == 27)
				break;
			s = "";
		}
		stringTable = x;
	}
}
