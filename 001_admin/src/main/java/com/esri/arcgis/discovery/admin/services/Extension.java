/*
 * Holds one service extension's settings: its type, parent service type, enabled flag,
 * capabilities, upload limits, extension properties and info strings. An instance is built from a
 * type registered with TypeManager, taking each property's default, or from a JSON object, and
 * toJSON writes it back as JSON. The getComputed methods return the extension's own upload
 * settings, or the registered type's values when those are unset.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension {
	public final static String EXTENSION = "";
	public final static String TYPE_NAME = "";
	public final static String PROPERTIES = "";
	public final static String INFO = "";
	public final static String ENABLED = "";
	public final static String CAPABILITIES = "";
	protected String type = null; 
	protected String serviceType = null; 
	protected boolean bEnabled = false; 
	protected String capabilities = null; 
	private long maxUploadFileSize = 0; 
	private String allowedUploadFileTypes = ""; 
	/**
	 * Property names map to string values; a property with no default is stored as "" rather than
	 * being left out.
	 */
	private Map<String, String> extensionProperties = new HashMap<String, String>(); 
	private Map<String, String> infoStrings = new HashMap<String, String>(); 
	private static final String[] keys = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", ""
	};
	
	public Extension(String serviceType, String extensionType) throws Exception
	{
		try
		{
			this.serviceType = serviceType;
			TypeManager typeMgr = TypeManager.getTypeManager();
			// The service type must be registered first, because the extension type is looked up
			// under the registered service type's name.
			ServiceTypeInfo serviceTypeInfo = typeMgr.getServiceTypeInfo(serviceType);
			if(serviceTypeInfo == null)
			{
		    	throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceType).message());
			}
			
			ExtensionTypeInfo extensionTypeInfo = typeMgr.getExtensionTypeInfo(serviceTypeInfo.getName(), extensionType);
			if(extensionTypeInfo == null)
			{
		    	throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(extensionType, serviceType).message());
			}
			
			initFromTypeInfo(extensionTypeInfo);
		}
		catch(Exception e)
		{
			// Any failure here, including the two unregistered-type errors above, is wrapped in
			// one creation-failure exception that keeps the original as its cause.
			throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e);
		}
	}

	public Extension(ExtensionTypeInfo extensionTypeInfo)
	{
		initFromTypeInfo(extensionTypeInfo);
	}
	
	private void initFromTypeInfo(ExtensionTypeInfo extensionTypeInfo)
	{
		Map<String, PropertyInfo> propInfos = extensionTypeInfo.getAllObjectProperties();
		if(!propInfos.isEmpty())
		{
			Iterator<PropertyInfo> iter = propInfos.values().iterator();
	    	while(iter.hasNext())
	    	{
	    		PropertyInfo propInfo = iter.next();
	    		// Each registered property gets an entry; a null default becomes "", so after
	    		// creation getExtensionProperty returns null only for names the type does not
	    		// declare.
	    		String value = (propInfo.defaultValue != null) ? propInfo.defaultValue : "";
	    		extensionProperties.put(propInfo.name, value);
	    	}
		}
		
		type = extensionTypeInfo.getName();
		// Overwrites the serviceType set by the first constructor with the parent type that the
		// type info reports.
		serviceType = extensionTypeInfo.getParentServiceType();
        
        capabilities =  extensionTypeInfo.getInfoProperty(keys[11]);
	}
	
	public Extension(String serviceType, JSONObject jsonObj) throws Exception
	{
		Args.checkForNull(jsonObj);
		Args.checkForNull(serviceType);
		// The JSON must contain the required attribute with a non-null value; otherwise
		// construction fails before any field is set.
		if(jsonObj.isNull(keys[3]))
		{
			throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(keys[4], keys[5]).message());
		}
		
		this.type = jsonObj.getString(keys[1]) ;
		this.serviceType = serviceType;
		this.bEnabled = jsonObj.optBoolean(keys[0]);
		this.capabilities = jsonObj.optString(keys[7]);
		
		// Without the upload-size attribute, maxUploadFileSize stays 0, which
		// getComputedMaxUploadFileSize reads as unset.
		if(jsonObj.has(keys[8]))
		{
		    this.maxUploadFileSize = jsonObj.getLong(keys[9]);
		}
	    
	    if(jsonObj.has(keys[2]))
	    {
	        this.allowedUploadFileTypes = jsonObj.getString(keys[6]);
	    }

        JSONObject properties = jsonObj.optJSONObject(keys[10]);
        if(properties != null)
        {
            Iterator<String> itr = properties.keys();
            while(itr.hasNext())
            {
                String key = itr.next();
                // Each value under the properties object is read as a string with getString.
                String value = properties.getString(key);
                this.extensionProperties.put(key, value);
            }
        }
	}
	
	public long getMaxUploadFileSize()
	{
		return maxUploadFileSize;
	}
	
	/**
	 * A stored size of 0 means unset and falls back to the registered type's limit; for example 0
	 * yields the type's value, while 1048576 is returned unchanged.
	 */
	public long getComputedMaxUploadFileSize()
	{
		long maxFileSize = maxUploadFileSize;
		if(maxFileSize == 0)
		{
			TypeManager typeMgr = TypeManager.getTypeManager();
			// This lookup uses the current serviceType and type, so both must still name a
			// registered extension type.
			TypeInfo extensionTypeInfo = typeMgr.getExtensionTypeInfo(serviceType, type);
			maxFileSize = extensionTypeInfo.getMaxUploadFileSize();
		}
		return maxFileSize;
	}
	
	public void setAllowedUploadFileTypes(String allowedUploadFileTypes)
	{
		this.allowedUploadFileTypes = allowedUploadFileTypes;
	}
	
	public String getComputedAllowedUploadFileTypes()
	{
		String fileTypes = allowedUploadFileTypes;
		// Both null and "" count as unset, so the registered type's list is returned in either
		// case.
		if((fileTypes == null) || (fileTypes.equals("")))
		{
			TypeManager typeMgr = TypeManager.getTypeManager();
			TypeInfo extensionTypeInfo = typeMgr.getExtensionTypeInfo(serviceType, type);
			fileTypes = extensionTypeInfo.getAllowedUploadFileTypes();
		}
		return fileTypes;
	}
	
	public String getAllowedUploadFileTypes()
	{
		return allowedUploadFileTypes;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String typeName)
	{
		this.type = typeName;
	}
	
	public boolean isEnabled()
	{
		return bEnabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.bEnabled = enabled;
	}
	
	public String getCapabilities()
	{
		return capabilities;
	}
	
	public void setCapabilities(String capabilitiesString)
	{
		this.capabilities = capabilitiesString;
	}
	
	public Map<String, String> getInfoStrings()
	{
		// Returns a copy, so callers cannot change this extension's info strings through the map.
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(infoStrings);
		return map;
	}
	
	public String getInfoString(String name)
	{
		return infoStrings.get(name);
	}

	public void setInfoString(String key, String value) throws Exception
	{
		infoStrings.put(key, value);
	}
	
	public Map<String, String> getExtensionProperties()
	{
		// Returns a copy; changes go through setExtensionProperty.
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(extensionProperties);
		return map;
	}
	
	public String getExtensionProperty(String name)
	{
		return extensionProperties.get(name);
	}

	public void setExtensionProperty(String key, String value) throws Exception
	{
		extensionProperties.put(key, value);
	}
    
	public Set<String> getExtensionPropertyNames()
	{
		return new HashSet<String>(extensionProperties.keySet());
	}

    public JSONObject toJSON(boolean transformPaths) throws Exception
    {
        JSONObject jsonObj = new JSONObject();
        
    	jsonObj.put(keys[15], type );
        jsonObj.put(keys[12], capabilities );
    	// The enabled flag is written as the string "true" or "false", not as a JSON boolean.
    	jsonObj.put(keys[16], String.valueOf(bEnabled) );
    	jsonObj.put(keys[18], this.getMaxUploadFileSize());
    	jsonObj.put(keys[19], this.getAllowedUploadFileTypes());
    	// Info strings are written only when at least one has been set.
    	if((infoStrings != null) && !infoStrings.isEmpty())
    	{
			JSONObject info = new JSONObject(infoStrings);
			jsonObj.put(keys[13], info);
    	}
    	
    	JSONObject props = new JSONObject();
    	Map<String, String> extProps = extensionProperties;
    	Set<String> names = extProps.keySet();
    	Iterator<String> iter = names.iterator();
    	while(iter.hasNext())
    	{
    		String name = iter.next();
    		// Lower-cases only the first character of each property name, so "MaxRecords" is
    		// written as "maxRecords"; each name must be at least one character long, since
    		// substring(0, 1) throws on an empty one.
    		String prefixChar = name.substring(0, 1).toLowerCase();
    		String key = prefixChar + name.substring(1);
    		String value = extProps.get(name);
    		props.put(key, value);
    	}

    	// When asked, server directory paths in the property values are externalized, and the
    	// result is written under a different key than the untransformed properties.
    	if(transformPaths)
    	{
        	jsonObj.put(keys[17], ServerDirectory.externalizeServerDirPaths(props));
    	}
    	else
    	{
        	jsonObj.put(keys[14], props);
    	}
        
        return jsonObj;
    }
    
    public static Extension fromJSONString(String serviceType, String jsonStr) throws Exception
    {
    	return new Extension(serviceType, new JSONObject(jsonStr));
    }
}
