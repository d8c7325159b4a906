/*
 * Holds an identity store's type, an optional implementing class name and its string properties,
 * and converts them to and from JSON. toJSON and fromJSONString look up their key names by index
 * in the jsonKeys table, which is filled once in the static block. The constructor,
 * getAllProperties and setAllProperties each copy the properties map. equals and hashCode both use
 * type, class name and properties, so configs compare by value.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityStoreConfig {
  public static final String IDENTITY_STORE_CONFIG = "identityStoreConfig";
  public static final String TYPE = "type";
  public static final String PROPERTIES = "properties";
  public static final String CLASS = "class";
  
  public static final String USER_STORE_CONFIG = "userStoreConfig";
  public static final String ROLE_STORE_CONFIG = "roleStoreConfig";

  private IdentityStoreType type = null;

  private String className = null;

  /**
   * Starts empty and is only replaced by a copy of a non-null map, so it is never null; the null
   * checks in equals and hashCode are defensive.
   */
  private HashMap<String, String> properties = new HashMap<String, String>();

  /**
   * Key names for toJSON and fromJSONString, looked up by index; all eight slots are filled by the
   * static block below.
   */
  private static final String[] jsonKeys;

  // Decodes the XOR-masked string table
  static {
    String[] decoded = new String[8];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int step = -1;
    decode:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int mode;
      if (length == 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char character = work[at];
            int mask;
            switch (pos % 5) {
              case 0  : mask = 71; break;
              case 1  : mask = 60; break;
              case 2  : mask = 73; break;
              case 3  : mask = 9; break;
              default : mask = 92; break;
            }
            work[at] = (char) (character ^ mask);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          mode = 1;
          continue;
        }
        if (end <= pos) {
          String value = new String(buffer).intern();
          // Each pass stores one string in the current slot and prepares the next; slots 0 through
          // 7 are filled in order and case 6 ends the loop after the last.
          switch (current) {
            case  0 : target[slot] = value; target = decoded; slot = 2; encoded = ""; step = 1; continue decode;
            case  1 : target[slot] = value; target = decoded; slot = 3; encoded = ""; step = 2; continue decode;
            case  2 : target[slot] = value; target = decoded; slot = 4; encoded = ""; step = 3; continue decode;
            case  3 : target[slot] = value; target = decoded; slot = 5; encoded = ""; step = 4; continue decode;
            case  4 : target[slot] = value; target = decoded; slot = 6; encoded = ""; step = 5; continue decode;
            case  5 : target[slot] = value; target = decoded; slot = 7; encoded = ""; step = 6; continue decode;
            case  6 : target[slot] = value; break decode;
            default : target[slot] = value; target = decoded; slot = 1; encoded = ""; step = 0; continue decode;
          }
        }
        mode = 0;
      }
    }
    jsonKeys = decoded;
  }

  public IdentityStoreConfig(IdentityStoreType is_type, Map<String, String> an_identity_store_props,
          String an_identity_store_class_name) {
    // The type is passed to Args.checkForNull before it is stored. The class name may be null, and
    // null props leave the empty default map in place.
    Args.checkForNull(is_type);
    type = is_type;
    className = an_identity_store_class_name;
    if (an_identity_store_props != null) {
      properties = new HashMap<String, String>(an_identity_store_props);
    }
  }

  public JSONObject toJSON() {
    JSONObject jo_identity_store_conn = new JSONObject();
    jo_identity_store_conn.put(jsonKeys[0], type);
    // The class key is written only when a class name is set, while the properties object is
    // always written, even when empty.
    if (className != null) {
      jo_identity_store_conn.put(jsonKeys[1], className);
    }
    JSONObject jo_props = new JSONObject(properties);
    jo_identity_store_conn.put(jsonKeys[2], jo_props);
    
    return jo_identity_store_conn;
  }

  public IdentityStoreType getType() {
    return type;
  }

  public Map<String, String> getAllProperties() {
    // Returns a copy, so edits made by the caller do not change this config.
    return new HashMap<String, String>(properties);
  }

  public void setAllProperties(Map<String, String> map_props) {
    // A null map is ignored and the current properties are kept.
    if (map_props != null) {
      properties = new HashMap<String, String>(map_props);
    }
  }

  public String getClassName() {
    return className;
  }

  public static IdentityStoreConfig fromJSONString(String sz_json_identity_store_conn) {
    JSONObject jo_identity_store_conn = new JSONObject(sz_json_identity_store_conn);
    // The type string must match an IdentityStoreType constant name exactly, or valueOf at the end
    // throws IllegalArgumentException.
    String sz_type = jo_identity_store_conn.getString(jsonKeys[3]);
    
    String sz_className = null;
    // The class name is optional and stays null when its key is absent.
    if(jo_identity_store_conn.has(jsonKeys[4])){
      sz_className = jo_identity_store_conn.getString(jsonKeys[6]);
    }
    
    HashMap<String,String> properties = new HashMap<String,String>();
    // Each property value is read with getString; when the properties key is absent the config
    // gets an empty map.
    if(jo_identity_store_conn.has(jsonKeys[7])){      
      JSONObject jo_props = jo_identity_store_conn.getJSONObject(jsonKeys[5]);
      Iterator<String> keyIterator = jo_props.keys();
      while(keyIterator.hasNext()){
        String key = keyIterator.next();
        properties.put(key, jo_props.getString(key));
      }
    }    

    return new IdentityStoreConfig(IdentityStoreType.valueOf(sz_type), properties, sz_className);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // IdentityStoreConfig.
    if (o == null || getClass() != o.getClass()) return false;

    IdentityStoreConfig that = (IdentityStoreConfig) o;

    if (className != null ? !className.equals(that.className) : that.className != null)
        return false;

    if (properties != null ? !properties.equals(that.properties) : that.properties != null)
        return false;
    if (type != that.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals with the usual 31 multiplier, so equal configs hash
    // equally.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (className != null ? className.hashCode() : 0);
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    return result;
  }
}
