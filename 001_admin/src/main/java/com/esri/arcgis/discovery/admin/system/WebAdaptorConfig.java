/*
 * Holds one shared-key string and converts it to and from JSON. toJSON puts the key into a new
 * JSONObject under the name in table entry 0, and fromJSONString parses the text and builds a new
 * instance from the value named by table entry 1.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptorConfig {
  public static final String WEB_ADAPTOR_CONFIG = "webAdaptorConfig";
  public static final String SHARED_KEY = "sharedKey";
  
  private String sharedKey = null;
  
  private static final String[] strings;
  
  // String table, decoded with a repeating five-value XOR key
  static {
    final int[] key = { 7, 7, 43, 22, 58 };
    String[] table = new String[2];
    for (int n = 0; n < table.length; n++) {
      char[] chars = "".toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // j % 5 cycles through the key, so characters 0 to 4 use key[0] to key[4] and character 5
        // wraps back to key[0].
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      table[n] = new String(chars).intern();
    }
    strings = table;
  }
  
  public WebAdaptorConfig(final String sharedKey) {
    this.sharedKey = sharedKey;
  }
  
  public JSONObject toJSON() {
    JSONObject jsonObject = new JSONObject();
    
    jsonObject.put(strings[0], sharedKey);
    
    return jsonObject;
  }

  public String getSharedKey() {
    return sharedKey;
  }
  
  public void setSharedKey(final String sharedKey) {
    this.sharedKey = sharedKey;
  }
  
  public static WebAdaptorConfig fromJSONString(final String jsonString) {
    JSONObject jsonObject = new JSONObject(jsonString);
    
    return new WebAdaptorConfig(jsonObject.getString(strings[1]));
  }
}
