/*
 * Wraps a JSON object as portal properties, adding a default flag when a key is missing. Each
 * constructor lets the JSONObject superclass build the content and then checks one entry of the
 * decoded key table. If that entry is absent, it stores false under another entry. getFirstItemId
 * reads an array property and returns a field of its first element. The key table is filled by the
 * static initializer, which XORs each character against a repeating five-value key.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject
{
	public static final  String PORTAL_PROPERTIES 	= "";
	public static final  String IS_HOSTED 			= "";
	public static final  String PORTAL_ITEMS 		= "";
	public static final  String ITEM_ID 			= "";
	public static final  String ITEM_URL 			= "";
	public static final  String ITEM_TYPE 			= "";

	public PortalProperties(JSONObject jo, String[] keys) throws JSONException
	{
		super(jo, keys);
		if (!this.has(propertyKeys[1]))
			this.put(propertyKeys[0], false);
	}

	public PortalProperties(Map map) 
	{
		super(map);
		if (!this.has(propertyKeys[12]))
			this.put(propertyKeys[11], false);
	}
	
	public PortalProperties(JSONTokener x) throws JSONException
	{
		super(x);
		if (!this.has(propertyKeys[2]))
			this.put(propertyKeys[3], false);
	}
	
	public PortalProperties(String source) throws JSONException
	{
		super(source);
		if (!this.has(propertyKeys[7]))
			this.put(propertyKeys[8], false);
	}
	public PortalProperties(Object bean, String[] names)
	{
		super(bean, names);
		if (!this.has(propertyKeys[9]))
			this.put(propertyKeys[10], false);
	}

	public PortalProperties() 
	{
		super();
		if (!this.has(propertyKeys[13]))
			this.put(propertyKeys[14], false);
	}

	/**
	 * If portalProperties contains at least one portal item, then this method returns the ID of the first item. If no items are found, then this
	 * method returns an empty string.
	 * 
	 * @return see above
	 */

	public String getFirstItemId() 
	{
		// Returns an empty string when the array property is absent, before getJSONArray is
		// reached.
		if (!this.has(propertyKeys[4]))
			return "";

		JSONArray jArray = this.getJSONArray(propertyKeys[5]);
		// An empty array also yields an empty string, so callers cannot tell a missing list from
		// an empty one.
		if (jArray.length() < 1)
			return "";
		else
			return jArray.getJSONObject(0).getString(propertyKeys[6]);
	}

	/**
	 * This field must stay above the static block: static initializers run in source order, and
	 * decode would otherwise see a null key array.
	 */
	private static final int[] XOR_KEY = new int[] { 82, 74, 127, 81, 91 };

	private static final  String [] propertyKeys;

	// The property keys are stored XOR-encoded and decoded once at class load.
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		propertyKeys = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			propertyKeys[i] = decode(encoded[i]);
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// The key index wraps every five characters, so the character at index 6 is XORed with
		// XOR_KEY[1].
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ XOR_KEY[i % 5]);
		// Interning makes equal decoded keys share one pooled String instance.
		return new String(chars).intern();
	}

}
