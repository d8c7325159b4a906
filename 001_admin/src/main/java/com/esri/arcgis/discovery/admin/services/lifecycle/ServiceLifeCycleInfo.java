/*
 * Records one lifecycle event of a service: who caused it, when (milliseconds, handed to
 * java.util.Date for display) and which ServiceLifeCycleType it was. The type defaults to UNKNOWN.
 * toJSON writes these values into a JSONObject under keys from the jsonKeys table, and
 * fromJSONString rebuilds an instance from JSON text. The static initializer fills the key table
 * once when the class loads, before any of these methods can run.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Date;

public class ServiceLifeCycleInfo {
  
  public static final String USER = "";
  public static final String TIMESTAMP = "";
  public static final String LIFECYCLETYPE = "";
  
  private String user = null;
  private long timestamp = 0;
  /**
   * Because UNKNOWN is the default, an instance built without setServiceLifeCycleType still
   * serializes a type name.
   */
  private ServiceLifeCycleType serviceLifeCycleType = ServiceLifeCycleType.UNKNOWN;

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Formats the timestamp through ExportUtil; a timestamp of 0 gives the epoch instant.
   */
  public String getDate() {
    return ExportUtil.getlocalizedDate(new Date(timestamp));
  }
  
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public ServiceLifeCycleType getServiceLifeCycleType() {
    return serviceLifeCycleType;
  }

  public void setServiceLifeCycleType(ServiceLifeCycleType serviceLifeCycleType) {
    this.serviceLifeCycleType = serviceLifeCycleType;
  }
  
  public JSONObject toJSON() {
    boolean f = ServiceLifeCycleInfos.flag;
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(jsonKeys[5],user);
    jsonObject.put(jsonKeys[3],timestamp);
    // For example, EDITED is written as "edited"; fromJSONString uppercases it again before
    // calling valueOf.
    jsonObject.put(jsonKeys[4],serviceLifeCycleType.name().toLowerCase()); // Save it in lowercase
    if (SiteManager.flag) ServiceLifeCycleInfos.flag = !f; 
    return jsonObject;
  }
  
  public static ServiceLifeCycleInfo fromJSONString(String jsonLifeCycleInfo) {
    // Null or empty text gives null rather than an empty instance, unlike
    // ServiceLifeCycleInfos.fromJSONString.
    if (jsonLifeCycleInfo == null || jsonLifeCycleInfo.isEmpty()) {
      return null;
    }
    ServiceLifeCycleInfo lifeCycleInfo = new ServiceLifeCycleInfo();
    JSONObject jsonObject = new JSONObject(jsonLifeCycleInfo);
    // An entry whose type reads as empty is rejected with null, so the result never carries an
    // unstated type.
    String type = jsonObject.optString(jsonKeys[2]);
    if (type.isEmpty()) {
      return null;
    }
    if (jsonObject != null) {
      // valueOf needs an exact constant name after uppercasing: "edited" becomes EDITED, while an
      // unknown name throws IllegalArgumentException out of this method.
      lifeCycleInfo.setServiceLifeCycleType(ServiceLifeCycleType.valueOf(type.toUpperCase()));
      lifeCycleInfo.setUser(jsonObject.optString(jsonKeys[0]));
      lifeCycleInfo.setTimestamp(jsonObject.optLong(jsonKeys[1]));
    }
    return lifeCycleInfo;
  }
  
  private static final String[] jsonKeys;
  
  // XOR-decodes the key table, one entry per step
  static {
    // Each pass XORs every character of the current string with a mask picked by its position
    // modulo 5, interns the result and stores it in the current slot. The step number then selects
    // the next slot, so slots 0 through 5 fill in order, and the array is published to jsonKeys
    // only after the last one.
    String[] keys = new String[6];
    int slot = 0;
    String encoded = "";
    int nextStep = -1;
    decoding: while (true) {
      int step = nextStep;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      // checkEnd makes the inner loop test for the end before each XOR, except for a one-character
      // string, whose single character is XORed first; in both paths each character is transformed
      // exactly once.
      boolean checkEnd = length != 1;
      while (true) {
        if (!checkEnd) {
          int mask;
          switch (position % 5) {
          case 0:
            mask = 39;
            break;
          case 1:
            mask = 1;
            break;
          case 2:
            mask = 117;
            break;
          case 3:
            mask = 119;
            break;
          default:
            mask = 80;
            break;
          }
          chars[position] = (char) (chars[position] ^ mask);
          position++;
          checkEnd = true;
          continue;
        }
        if (length <= position) {
          String decoded = new String(chars).intern();
          switch (step) {
          case 0:
            keys[slot] = decoded;
            slot = 2;
            encoded = "";
            nextStep = 1;
            continue decoding;
          case 1:
            keys[slot] = decoded;
            slot = 3;
            encoded = "";
            nextStep = 2;
            continue decoding;
          case 2:
            keys[slot] = decoded;
            slot = 4;
            encoded = "";
            nextStep = 3;
            continue decoding;
          case 3:
            keys[slot] = decoded;
            slot = 5;
            encoded = "";
            nextStep = 4;
            continue decoding;
          case 4:
            keys[slot] = decoded;
            jsonKeys = keys;
            break decoding;
          default:
            keys[slot] = decoded;
            slot = 1;
            encoded = "";
            nextStep = 0;
            continue decoding;
          }
        }
        checkEnd = false;
      }
    }
  }
}
