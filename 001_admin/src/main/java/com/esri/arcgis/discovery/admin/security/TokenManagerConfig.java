package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TokenManagerConfig {

    public static final String TOKEN_MANAGER_CONFIG = "tokenManagerConfig";
    public static final String TYPE = "type";
    public static final String PROPERTIES = "properties";
    public static final String CLASS = "class";
    public static final String SHARED_KEY = "sharedKey";
    public static final String LONG_TIMEOUT = "longTimeout";
    public static final String SHORT_TIMEOUT = "shortTimeout";
    public static final String VERSION = "version";
    public static final String ALLOW_HTTP_GET = "allowHttpGet";
    public static final String ALLOW_HTTP_POST_QUERY_PARAMS = "allowHttpPostQueryParams";

	private TokenManagerType type = null;
	private HashMap<String, String> properties = new HashMap<>();

	/**
	 * Constructs a <code>TokenManagerConfig</code> from the input parameters.
	 * @param type The token manager type.
	 * @param properties A list of name/value pairs.
	 *
	 */
	public TokenManagerConfig(TokenManagerType type,
			 Map<String,String> properties) {
		Args.checkForNull(type);
		this.type = type;
		if (properties != null) {
			this.properties = new HashMap<>(properties);
		}
	}
	
	/** 
	 * Returns a <code>JSONObject</code> representation of a 
	 * <code>TokenManagerConfig</code>.
	 * @return A JSONObject object.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		result.put("", type);
		JSONObject props = new JSONObject(properties);
		result.put("", props);
		return result;
	}

	/**
	 * Returns the token manager type.
	 * @return A <code>TokenManagerType</code> value.
	 */
	public TokenManagerType getType() {
		return type;
	}

	/**
	 * Returns the value of the specified token manager property.
	 * @param propName The name of the property.
	 * @return The property or <code>null</code> if no such property 
	 * is found.
	 */
	public String getProperty(String propName) {
		return properties.get(propName);
	}
	
	/**
	 * Returns a map of all token manager properties.
	 * @return All token manager properties in the form of a map.
	 */
	public Map<String, String> getAllProperties() {
		return new HashMap<String, String>(properties);
	}		
	
	/**
	 * Sets a value in the properties map.
	 * @param key The name of the token manager property.
	 * @param value The property value.
	 */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Creates a <code>TokenManagerConfig</code> from a JSON string.
	 * @param jsonTokenConfig The JSON string to parse.
	 * @return A new <code>TokenManagerConfig</code> object.
	 */
	public static TokenManagerConfig fromJSONString(String jsonTokenConfig) {
	    JSONObject obj = new JSONObject(jsonTokenConfig);
	    String type = obj.getString("");
	    HashMap<String,String> props = new HashMap<String, String>();
	    	
	    if (obj.has("")) {
	        JSONObject propsObj = obj.getJSONObject("");
	        Iterator<String> keys = propsObj.keys();
	        while(keys.hasNext()) {
	            String key = keys.next();
	            props.put(key, propsObj.getString(key));
	        }
	    }
	    return new TokenManagerConfig(TokenManagerType.valueOf(type), props);
	}
}
