/*
 * Adapts the admin configuration store to the SDS service and environment interfaces, so that SDS
 * service definitions can be read, stored and edited as org.json objects. Reads go through
 * getService, which looks up a per-user cache key and, through buildServiceJson, turns the stored
 * Service's JSON properties into org.json. storeService and editService convert incoming JSON back
 * into the store's JSON type, save it with the config store and put the caller's object into the
 * shared cache. initialize must supply a ConfigStore before any call reaches the store. Uploaded
 * items are resolved through the site's uploads manager to a file on the server, and many
 * interface methods here are empty or return null, false or zero.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.cache.CacheHelper;
import com.esri.arcgis.discovery.util.cache.InMemoryCache;
import com.esri.sds.core.util.EnvironmentManager;
import com.esri.sds.core.util.LicensedServer;
import com.esri.sds.core.util.ServiceManager;
import com.esri.sds.util.JavaSDSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance exists, reached through getInstance, because the constructor is private.
 */
public class SDSServiceManager implements ServiceManager, EnvironmentManager {
	public static final String KEY_DELIMITER = "";
	public static final String SERVICE_TYPE = "";
	public static final String FOLDER_NAME = "";
	private ConfigStore configStore;
	
	/**
	 * Static, so one cache serves the whole class; keys are a user name joined with a service name
	 * that has its prefix stripped.
	 */
	private static CacheHelper cacheHelper = new CacheHelper(new InMemoryCache()); 
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * Filled once when the class loads, one decoded entry per encoded entry; methods read it by
	 * fixed index, so reordering the encoded array changes every message and key they use.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
		{
			strings[index] = decode(encoded[index]);
		}
	}

	// XORs each character with a five-value repeating key
	private static String decode(String value)
	{
		// The key is chosen by position modulo five, so the character at index 6 uses the second
		// key value, 88; applying the same XOR twice gives back the input.
		char[] chars = value.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 120;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 55;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	private SDSServiceManager()
	{
	}

	/**
	 * Without this call configStore stays null and getAGSService, storeService and editService
	 * throw a NullPointerException.
	 */
	public void initialize(ConfigStore configStore)
	{
		this.configStore = configStore;
	}
	
	@Override
	public void clearCache(String username) throws Exception
	{
		logger.debug(strings[24]);
		// Drops every cached entry for every user, not only the caller's.
		cacheHelper.getCache().clearAll();
	}


	@Override
	public void clearServiceCache(String username, String serviceName) throws Exception 
	{
		logger.debug(strings[0] + serviceName);
		// StringUtils.join writes a null element as an empty string, so this key holds only the
		// delimiter and the stripped name.
		cacheHelper.getCache().clear(joinStrings(null, stripServicePrefix(serviceName)));
		// Only these two keys are cleared; entries other users cached under the same service stay.
		cacheHelper.getCache().clear(joinStrings(username, stripServicePrefix(serviceName)));
	}
	
	@Override
	public JSONObject getServices(final String username) throws Exception {
		return null;
	}
	

	@Override
	public JSONObject getService(final String username, final String name) throws Exception 
	{
		// Stripping the prefix first makes a prefixed name and a bare name map to the same cache
		// entry.
		final String cacheKey = joinStrings(username, stripServicePrefix(name));	
		return (JSONObject) cacheHelper.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception 
			{
				return buildServiceJson(name);
			}
		});
	}
	
	/**
	 * Returns null when no service is stored or it has no JSON properties.
	 */
	private JSONObject buildServiceJson(String serviceName) throws Exception 
	{
		JSONObject json = null;
		
		Service service = getAGSService(serviceName);
		if(service != null)
		{
			com.esri.arcgis.discovery.json.JSONObject agsJson = service.getJsonProperties();
			if(agsJson !=  null)
			{
				json = toOrgJson(agsJson);
				
				// ensure the portal item id is set
				if(!json.has(strings[4])) {
					applyPortalItemId(json, service);
				}
			}
		}
		
		logger.debug(strings[3] + serviceName);
		return json;
	}

	@Override
	public void storeService(final String username, JSONObject service) throws Exception 
	{
		JSONObject jobj = service.getJSONObject(strings[18]);
		// The name read here is used for the store lookup, while the cache key below comes from a
		// different field of the same nested object.
		String lowerCaseName = jobj.getString(strings[22]);
		Service existingService = getAGSService(lowerCaseName);
		// A missing service is created rather than rejected, which is where this method differs
		// from editService.
		if(existingService == null)
			existingService = new Service(new ServiceTypeInfo(strings[21]));
		
		// Done before conversion so the id ends up in the stored JSON; when the service reports no
		// id, the JSON is left as given.
		applyPortalItemId(service, existingService);
		existingService.setJSONProperties(toAgsJson(service));
		existingService.setConfiguredState(State.STARTED);
		
		configStore.putService(strings[19], existingService);
		cacheHelper.getCache().put(joinStrings(username, stripServicePrefix(jobj.getString(strings[20]))), service);
		logger.debug(strings[23] + existingService.getName());
	}
	
	@Override
	public void editService(final String username, final String name, JSONObject service) throws Exception {
		
		JSONObject jobj = service.getJSONObject(strings[12]);
		String lowerCaseName = jobj.getString(strings[11]);
		Service existingService = getAGSService(lowerCaseName);
		// Editing never creates a service, so an unknown name fails here.
		if(existingService == null)
			throw new JavaSDSException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(name, strings[13], strings[8]).message());
		
		// Unlike storeService, no portal item id is applied and the configured state is not
		// changed.
		existingService.setJSONProperties(toAgsJson(service));
		
		configStore.putService(strings[9], existingService);
		cacheHelper.getCache().put(joinStrings(username, stripServicePrefix(jobj.getString(strings[10]))), service);
		logger.debug(strings[14] + name);
	}
	
	/**
	 * Left empty, so these calls return without changing anything.
	 */
	@Override
	public void updateService(final String username, JSONObject service) throws Exception {
	}
	
	@Override
	public void deleteService(final String username, String name) throws Exception {
	}
	
	@Override
	public void deleteServices(final String username) throws Exception {
	}

	@Override
	public LicensedServer storeLicensedServer(String serverId) throws Exception {
		return null;
	}

	@Override
	public LicensedServer getLicensedServer() throws Exception {
		return null;
	}
	
	@Override
	public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
		return null;
	}
	
	@Override
	public boolean servicesRepositoryAvailable() throws Exception  {
		return false;	
	}

	@Override
	public boolean isCorrectServicesRepository(String backupVersion, String repositoryPath, String repositoryMode,String serverCode) throws Exception {
		return false;
	}

	@Override
	public void storeSDSVersion(String sdsVersion, String version, String installDir,String serverPath) throws Exception {
		
	}
	
	@Override
	public void close() throws Exception {
	}

	@Override
	public void createEmptyServicesRepository() throws Exception 
	{
	}
	
	// Helpers
	
	protected Service getAGSService(String name) throws AdminException 
	{
		// The prefix is stripped so that callers may pass either form of the name.
		String node = stripServicePrefix(name);
		return configStore.getService(strings[17], node, strings[16]);
	}
	
	private String stripServicePrefix(String node)
	{ 
		if(node.startsWith(strings[2])) 
			node = node.substring(strings[1].length()+1);
		return node;
	}
	
	private String joinStrings(String... strings) 
	{ 
		// Each null element becomes an empty string, so a null user name still yields a key.
		return StringUtils.join( strings, KEY_DELIMITER); 
	}
	
	/** Ensure the portal item ID has been set
	 * @param service
	 * @param givenService
	 */
	private void applyPortalItemId(JSONObject service, Service givenService)
	{
		String portalItemId =  givenService.getPortalItemId();
		// A null or empty id leaves the JSON unchanged.
		if(portalItemId == null || portalItemId.isEmpty() ) return;			
		
		
		service.put(strings[7], portalItemId);
		
		// Also ensure the portal item ID is set on each dataset level
		JSONObject datasets =  service.getJSONObject(strings[5]);
		Iterator<String> iterator = datasets.keys();
		while(iterator.hasNext())
		{
			String datasetKey = iterator.next();
			JSONObject dataset = datasets.getJSONObject(datasetKey);
			// Only values of existing keys are replaced, so iterating while writing adds no keys.
			dataset.put(strings[6], portalItemId);
		}
	}

	private com.esri.arcgis.discovery.json.JSONObject toAgsJson(JSONObject orgJson){
		// Serialising and reparsing builds a new object, so later edits to one JSON type do not
		// reach the other.
		return new com.esri.arcgis.discovery.json.JSONObject(orgJson.toString());
	}
	private JSONObject toOrgJson(com.esri.arcgis.discovery.json.JSONObject agsJson){
		return new JSONObject(agsJson.toString());
	}

	@Override
	public int deleteDatasourceMapping(String backupVersion, String repositoryPath, String repositoryMode) throws Exception 
	{
		return 0;
	}

	@Override
	public void createDatasourceMapping(String backupVersion, String repositoryPath, String repositoryMode, String serverCode) throws Exception 
	{
		
	}

	@Override
	public String getDatasource(String name, String displayName, String hostName) throws Exception 
	{
		return null;
	}

	@Override
	public JSONArray getDatasourceMappings() throws Exception 
	{
		return null;
	}
	
	
	@Override
	public InputStream getUploadedItemAsStream(String itemId) throws Exception {
		Item itemInfo = SiteManager.getInstance().getUploadsManager().getItem(itemId);
		
		// An unknown item id yields null rather than an exception.
		if ( itemInfo == null ) return null;		
		
		
		String location = itemInfo.getPathOnServer() + File.separator + itemInfo.getItemName();		
		// Throws FileNotFoundException when the file is gone, and the caller owns and must close
		// the stream.
		return new FileInputStream(location);
	}
	
	@Override
	public JSONObject getUploadedItemInfo(String itemId) throws Exception {
		Item itemInfo = SiteManager.getInstance().getUploadsManager().getItem(itemId);
		
		if ( itemInfo == null ) return null;		
		
		
		String location = itemInfo.getPathOnServer() + File.separator + itemInfo.getItemName();
		File file = new File(location);
		// File.length returns 0 when the file does not exist, so a missing upload reports size
		// zero instead of failing.
		long byteLength = file.length();
		
		// Item.toJSON is reparsed from its string form to get an org.json object that can take the
		// extra size field.
		JSONObject infoJSON = new JSONObject(Item.toJSON(itemInfo).toString());
		infoJSON.put(strings[15], byteLength);
		return infoJSON;
	}
	
	/**
	 * The instance is built when getInstance first loads this holder; class initialization runs
	 * once, so concurrent first calls still get one instance.
	 */
	private static class InstanceHolder
	{
		private static final SDSServiceManager instance = new SDSServiceManager();
	}
	public static SDSServiceManager getInstance()
	{
		return InstanceHolder.instance;
	}
}
