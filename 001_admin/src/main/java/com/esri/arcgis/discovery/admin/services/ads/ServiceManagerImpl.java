/*
 * Provides one shared helper for relational catalog services and the feature services that depend
 * on them: it builds full names and type-specific cache keys, clears dependent REST caches, and
 * encrypts or decrypts data store properties held in service JSON. A static string table, built
 * once in the static initializer by decode, supplies the JSON keys, log prefixes and cache key
 * prefixes the methods use. getInstance fills the shared static config store from the site manager
 * unless initialize has already set it. getRelationalCatalogPortalItemID reads that store, so it
 * needs one of those calls first. clearCachedDependentFeatureServices combines getServiceFullName
 * and getServiceCacheKey, and both crypto methods ask the registered data store type which
 * properties to transform.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/*
 * Helper for relational catalog services: cache keys, full names and encryption of data store properties
 */
public class ServiceManagerImpl {
	private static final String FIRST_DECODED;
	private static final String SECOND_DECODED;
	private static final String THIRD_DECODED;

	/**
	 * Per-instance logger built from the default log, etc and stats directories; it carries the
	 * debug traces written during cache clearing and decryption.
	 */
	protected Logger _logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	// decoded string table used for JSON keys, log messages and cache key prefixes
	private static final String[] STRINGS;

	static {
		FIRST_DECODED = decode("");
		SECOND_DECODED = decode("");
		THIRD_DECODED = decode("");
		// Entries are decoded in order, so each STRINGS index matches its position here; the
		// methods refer to entries only by index, and reordering this array changes every key they
		// read.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
	}

	// reverses the XOR obfuscation applied to the string table
	private static String decode(String s) {
		// Each character is XORed with one of five fixed keys chosen by its position modulo 5; XOR
		// with the same key is its own inverse, so applying this function twice returns the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	// private constructor
	private ServiceManagerImpl() {
	}

	/**
	 * Static, so a store set through any reference is the one every caller sees, including the
	 * static getRelationalCatalogPortalItemID.
	 */
	private static ConfigStore configStore = null;

    /*
     * Set Config Store
     */
    public void initialize(ConfigStore configStore) {
        // Writes the static field, so calling this after getInstance replaces the store taken from
        // the site manager.
        ServiceManagerImpl.configStore = configStore;        
    }

	// lazy holder class
	private static class InstanceHolder {
		/**
		 * Created on the first access to the holder; the JVM initializes the holder class once.
		 */
		private static final ServiceManagerImpl INSTANCE = new ServiceManagerImpl();
	}

	// singleton accessor
	public static ServiceManagerImpl getInstance() {
        // The store is filled only when none is set, so one passed earlier to initialize is kept.
        if (configStore == null) {
            configStore = SiteManager.getInstance().getConfigStore();
        }
		return InstanceHolder.INSTANCE;
	}

	/*
	 * Logs the cache key of the service; for a RelationalCatalogServer also clears
	 * the rest caches of the feature services that depend on it
	 */
	public void clearCachedDependentFeatureServices(String folderName, Service service) throws Exception {
		// The cache key is null for types other than feature and relational catalog services,
		// which ends the method before anything is logged.
		String serviceFullName = getServiceFullName(folderName,service.getName());
		String serviceCacheKey = getServiceCacheKey(serviceFullName,service.getType());
		if (serviceCacheKey == null) {
			return;
		}
		_logger.debug(STRINGS[15] + serviceCacheKey);
		// Feature services stop here after logging; only relational catalogs have dependents whose
		// caches must be cleared.
		if (service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString()) == false) {
			return;
		}
		// Dependents are looked up by the catalog's full name joined to its service type.
		String catalogKey = serviceFullName + "" + service.getType();

		// get list of services dependent on the relational catalog service
		JSONArray services = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(catalogKey);
		for (int i = 0; i < services.length(); i++) {
			JSONObject obj = services.getJSONObject(i);
			String depFolderName = obj.getString(STRINGS[16]);
			String depServiceName = obj.getString(STRINGS[17]);
			String depServiceType = GISServiceTypes.FeatureServer.toString();
            // Each dependent is cleared twice, once under its plain service name and once under
            // its feature-service cache key, so entries stored under either name are removed.
            RestConfigManager.clearRestCache(depFolderName, depServiceName, depServiceType);
            String depServiceFullName = getServiceFullName(depFolderName,depServiceName);
            String depCacheKey = getServiceCacheKey(depServiceFullName,depServiceType);
            RestConfigManager.clearRestCache(depFolderName, depCacheKey, depServiceType);
		}
	}

	/*
	 * In the jsonProperties, password properties and properties the data store type marks as encrypted are encrypted
	 */
	public void encryptRelationalCatalogServiceUserProperties(Service service) throws JSONException, AdminException
	{
		// Changes are made in place on the service's own JSON objects and nothing is returned.
		JSONObject jsonProperties = service.getJsonProperties();
		if (jsonProperties == null) {
			return;
		}
		// get service properties
		JSONObject dsProperties = jsonProperties.getJSONObject(STRINGS[7]);
		if (dsProperties == null) {
			return;
		}
		String dsTypeId = dsProperties.getString(STRINGS[11]);
        RelationalDatastoreType serviceDSType = 
        		SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(dsTypeId);
        // An unregistered type id ends the method before the loop, so not even password elements
        // get encrypted.
        if (serviceDSType == null) {
        	return;
        }
        // find pwords from the data store properties
		JSONArray dsPropNames = dsProperties.getJSONArray(STRINGS[10]);
		for (int i = 0; i < dsPropNames.length(); i++) {
			JSONObject propElement = (JSONObject) dsPropNames.get(i);
			// An element whose type field equals the password marker has one field encrypted into
			// another and skips the type check; any other element is encrypted only when the
			// registered type lists its name.
			if (propElement.getString(STRINGS[8]).equals(STRINGS[12])) {
				String pwd = propElement.getString(STRINGS[9]);
				propElement.put(STRINGS[14], KeyUtil.encryptKey(pwd, true));
				continue;
			}
			String name = propElement.getString(STRINGS[5]);
			if (serviceDSType.isPropertyEncrypted(name)){
				String pwd = propElement.getString(STRINGS[6]);
				propElement.put(STRINGS[13], KeyUtil.encryptKey(pwd, true));					
			}
		}
	}

	/*
	 * Decrypts the encrypted data store properties in the service definition and returns it as a string
	*/
	public String decryptRelationalCatalogServiceUserProperties(String serviceDescription) throws Exception
	{
		// The whole description is parsed first, so malformed JSON throws before anything is
		// logged or decrypted.
		JSONObject serviceObject = new JSONObject(serviceDescription);
		_logger.debug(STRINGS[25] + serviceObject.getString(STRINGS[32]));
		// get user properties
		JSONObject jsonProperties = serviceObject.getJSONObject(STRINGS[30]);
		// Without properties or catalog properties, the description comes back re-serialized with
		// nothing decrypted.
		if (jsonProperties == null) {
			return serviceObject.toString();
		}
		JSONObject catalogProperties = jsonProperties.getJSONObject(STRINGS[27]);
		if (catalogProperties == null) {
			return serviceObject.toString();
		}
		String dsTypeId = catalogProperties.getString(STRINGS[28]);
        // Unlike encryption, a missing type does not end the method: password elements are still
        // decrypted and only the type-specific check is skipped.
        RelationalDatastoreType serviceDSType = 
        		SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(dsTypeId);
		JSONArray dsPropNames = catalogProperties.getJSONArray(STRINGS[29]);
		// decrypt service db passwords
		if (dsPropNames != null) {
			for (int i = 0; i < dsPropNames.length(); i++) {
				JSONObject propElement = (JSONObject) dsPropNames.get(i);
				// Same selection rule as encryption; the decrypted value is written into the
				// element, replacing nothing else.
				if (propElement.getString(STRINGS[23]).equals(STRINGS[24]) || (serviceDSType != null && serviceDSType.isPropertyEncrypted(propElement.getString(STRINGS[22])))) {
					propElement.put(STRINGS[26], KeyUtil.decryptKey(propElement.getString(STRINGS[31])));
				}
			}
		}
		return serviceObject.toString();
	}

	/*
	 * Returns the full name (folder name + service name) of the service
	 */
	public String getServiceFullName(String folderName, String serviceName){
		// A null or empty folder gives the service name alone; otherwise folder and name are
		// joined with a separator.
		String serviceFullName = serviceName;
		if (folderName == null || folderName.length() == 0 || folderName.equalsIgnoreCase("")) {
			// do nothing
		} else {
			serviceFullName = folderName + "" + serviceName;
		}
		return serviceFullName;
	}

	/*
	 * Returns the cache key for a service, or null for other service types
	 */
	public String getServiceCacheKey(String serviceName, String serviceType) {
		String cacheKey = null;
		// serviceType must be non-null; a FeatureServer gets the feature prefix, a
		// RelationalCatalogServer the catalog prefix, and any other type null, which callers read
		// as nothing cached.
		if  (serviceType.equals(GISServiceTypes.FeatureServer.toString())) {
			cacheKey = STRINGS[1] + serviceName;
		} else if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString())){
			cacheKey = STRINGS[0] + serviceName;
		}
		return cacheKey;
	}

	/*
	 * Returns relationalTypeId of a relational catalog service
	 */
	public static String getRelationalTypeId(JSONObject json_service) throws JSONException {
		String relationalTypeId = null;
		if (json_service != null) {
			// Optional accessors make each missing level give null instead of throwing.
			JSONObject jsonProperties = json_service.optJSONObject(STRINGS[4]);
			if (jsonProperties != null) {
				JSONObject catalogStoreProperties = jsonProperties.optJSONObject(STRINGS[2]);
				if (catalogStoreProperties != null) {
					relationalTypeId = catalogStoreProperties.optString(STRINGS[3]);
				}
			}
		}
		return relationalTypeId;
	}
	/*
     * Gets the relational catalog service's portal item id
     */
    public static String getRelationalCatalogPortalItemID(String catalogURL) throws AdminException
    {
    	// catalogURL must be non-null; an empty URL gives null.
    	if (catalogURL.isEmpty()) {
    		return null;
    	}
    	// The last separator splits off the trailing segment as the service type; only relational
    	// catalog URLs go on.
    	int last = catalogURL.lastIndexOf("");
    	if (last > 0) {
    		String serviceType;
			String serviceName;
			String folderUrl;
			String folderName;
			serviceType = catalogURL.substring(last+1);
    		if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString())) {
    			// split the part before the service type into folder name and service name
    			folderUrl = catalogURL.substring(0,last);
    			// The part before the type is split again at its last separator into folder name
    			// and service name.
    			int folderIndex = folderUrl.lastIndexOf("");
    			folderName = folderUrl.substring(0,folderIndex);
    			serviceName = folderUrl.substring(folderIndex+1);
    		} else {
    			return null;
    		}
    		// Reads the static config store, so getInstance or initialize must have run first.
    		Service service = configStore.getService(folderName, serviceName, serviceType);
    		if (service != null) {
	    		PortalProperties portalProperties = service.getPortalProperties();
				if (portalProperties != null) {
					JSONArray portalPropertyList = portalProperties.optJSONArray(STRINGS[21]);
				    if (portalPropertyList == null) {
				    	return null;
				    }
					for(int i = 0; i < portalPropertyList.length(); i++){
				        JSONObject item = portalPropertyList.getJSONObject(i);
		    			String itemType = item.optString(STRINGS[19]);
		    			if (itemType == null) {
		    				continue;
		    			}
		    			// The first list entry whose type is the relational catalog type or the
		    			// alternative marker supplies the item id; later matches are ignored.
		    			if (itemType.equals(GISServiceTypes.RelationalCatalogServer.toString()) || 
		    					itemType.equals(STRINGS[20])) {
		    				return item.optString(STRINGS[18]);
		    			}
		    		}
				}
    		}

    	}
		// Reached when the service is missing, has no portal properties, or no entry matches.
		return null;
    }


}
