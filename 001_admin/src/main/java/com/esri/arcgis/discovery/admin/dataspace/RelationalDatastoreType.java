/*
 * Wraps the JSON description of a relational datastore type and reads its fields through nested
 * objects. The top level holds an info object, which holds the dialect info object with the name,
 * id, user-defined properties, admin properties and dialect class names. The uploaded item id and
 * library file names sit directly in the info object. Most getters catch failures and return null,
 * so a missing level in that chain reads as absent, and isValid is built on those nulls.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {
	
	/**
	 * Filled once by the static block below. The key constants further down read from this array,
	 * so they must stay textually after that block: static initializers run in source order, and a
	 * constant placed earlier would see null entries.
	 */
	private static final String[] STRINGS = new String[20];

	static {
		// attribute keys are stored XOR-encoded with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 2, 88, 10, 22, 103 };
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with the key entry chosen by its position modulo five,
				// so position 7 uses key[2]; because XOR is its own inverse, this loop both
				// encodes and decodes.
				chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
			}
			STRINGS[index] = new String(chars).intern();
		}
	}
	
	public RelationalDatastoreType() {
	}
	
	public RelationalDatastoreType(String value) {
		super(value);
	}
	
	private static final String ATTR_TYPE_ID = STRINGS[5];
	private static final String ATTR_TYPE_NAME = STRINGS[4];
	private static final String ATTR_TYPE_IS_CUSTOM = STRINGS[0];
	private static final String ATTR_SET_IS_CUSTOM = STRINGS[3];

	/**
	 * getDialectInfo returns null on failure, so a missing info or dialect info level makes
	 * getString throw here, and the catch turns that into null.
	 */
	public String getName() {
		try {
			return getDialectInfo().getString(ATTR_TYPE_NAME);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Checks run in this order and stop at the first absent field. getAdminProperties and the two
	 * dialect class getters have no catch of their own, so their exceptions land in the catch here
	 * and also give false.
	 */
	public boolean isValid() {
		try {
			if (getId() == null) {
				return false;
			}
			if (getName() == null) {
				return false;
			}
			if (getUserDefinedProperties() == null) {
				return false;
			}
			if (getAdminProperties() == null) {
				return false;
			}
			if (getDialectClass() == null) {
				return false;
			}
			if (getDialectFactoryClass() == null) {
				return false;
			}
			return getUploadedItemId() != null;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public void setPath(String path) {
		put(ATTR_SET_PATH, path);
	}

	public String getPath() {
		return optString(ATTR_PATH);
	}

	private static final String ATTR_SET_PATH = STRINGS[1];
	private static final String ATTR_PATH = STRINGS[12];

	public String getId() {
		try {
			return getDialectInfo().getString(ATTR_TYPE_ID);
		} catch (Exception e) {
			return getName();// fall back to the name when no id can be read
		}
	}

	public JSONArray getUserDefinedProperties() {
		try {
			return getDialectInfo().getJSONArray(ATTR_USER_PROPS);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Scans the list linearly and returns the first entry whose name equals the argument exactly,
	 * with each entry cast to JSONObject. It returns null when the list is missing or nothing
	 * matches, and when DataItem.flowFlag is set the loop leaves after the first entry.
	 */
	public JSONObject getUserDefinedProperty(String name) {
		boolean b = DataItem.flowFlag;
		JSONArray userProps = getUserDefinedProperties();
		if (userProps != null) {
			int i = 0;
			while (true) {
				if (i < userProps.length()) {
					JSONObject obj = (JSONObject) userProps.get(i);
					String propName = obj.getString(ATTR_USER_PROP_NAME);
					if (propName.equals(name))
						return obj;
				}
				else {
					return null;
				}
				i++;
				if (b)
					break;
			}
		}
		return null;

	}
	
	/**
	 * Gives false both when no property has that name and when the matching property has no
	 * encrypted flag.
	 */
	public boolean isPropertyEncrypted(String name) {
		JSONObject userProp = getUserDefinedProperty(name);
		if (userProp != null)
			return userProp.optBoolean(ATTR_USER_PROP_IS_ENCRYPTED, false);
		return false;
	}
	
	/**
	 * Defaults to true, so an object without the flag counts as custom.
	 */
	public boolean isCustom() {
		return optBoolean(ATTR_TYPE_IS_CUSTOM, true);
	}
	
	public void setIsCustom(boolean isCustom) {
		put(ATTR_SET_IS_CUSTOM, isCustom);
	}
	
	/**
	 * Neither this getter nor the next two catches anything, so a missing level throws here;
	 * isValid relies on catching that.
	 */
	public JSONObject getAdminProperties() {
		return getDialectInfo().getJSONObject(ATTR_ADMIN_PROPS);
	}
		
	public String getDialectClass() {
		return getDialectInfo().getString(ATTR_DIALECT_CLASS);
	}
	
	public String getDialectFactoryClass() {
		return getDialectInfo().getString(ATTR_DIALECT_FACTORY_CLASS);
	}
	
	public String getUploadedItemId() {
		try {
			return getInfo().getString(ATTR_UPLOADED_ITEM_ID);
		} catch (Exception e) {
			return null;
		}
	}
	
	public JSONArray getLibraryFileNames() {
		try {
			return getInfo().getJSONArray(ATTR_LIB_NAMES);
		} catch (Exception e) {
			return null;
		}
	}

	public void setDialectInfo(JSONObject dialectInfo) {
		getInfo().put(ATTR_SET_DIALECT_INFO, dialectInfo);
	}
	
	public JSONObject getInfo() {
		try {
			return getJSONObject(ATTR_TYPE_INFO);
		} catch (Exception e) {
			return null;
		}
	}
	
	public JSONObject getDialectInfo() {
		try {
			return getInfo().getJSONObject(ATTR_DIALECT_INFO);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Copies only the name, id and user-defined properties into a fresh object, so admin
	 * properties and dialect class names stay out of it.
	 */
	public JSONObject getPublicJson() {
		JSONObject publicObj = new JSONObject();
		publicObj.put(ATTR_HIDE_TYPE_NAME, getName());
		publicObj.put(ATTR_HIDE_TYPE_ID, getId());
		publicObj.put(ATTR_HIDE_USER_PROPS, getUserDefinedProperties());
		return publicObj;
	}
	
	private static final String ATTR_USER_PROPS = STRINGS[17];
	private static final String ATTR_USER_PROP_NAME = STRINGS[18];
	private static final String ATTR_USER_PROP_IS_ENCRYPTED = STRINGS[13];
	private static final String ATTR_TYPE_INFO = STRINGS[19];
	private static final String ATTR_DIALECT_INFO = STRINGS[10];
	private static final String ATTR_SET_DIALECT_INFO = STRINGS[2];
	private static final String ATTR_DIALECT_CLASS = STRINGS[9];
	private static final String ATTR_DIALECT_FACTORY_CLASS = STRINGS[8];
	private static final String ATTR_UPLOADED_ITEM_ID = STRINGS[6];
	private static final String ATTR_LIB_NAMES = STRINGS[7];
	private static final String ATTR_ADMIN_PROPS = STRINGS[11];
	private static final String ATTR_HIDE_TYPE_NAME = STRINGS[15];
	private static final String ATTR_HIDE_USER_PROPS = STRINGS[14];
	private static final String ATTR_HIDE_TYPE_ID = STRINGS[16];
}
