/*
 * Holds a list of data folder paths and converts it to and from JSON. The list comes either
 * straight from a caller's List or from a string. The string is read as JSON, with a manual
 * bracket parse as fallback, and must carry the strings[2] attribute before parseList pulls the
 * paths out of it. The static toJSON writes the paths into a JSONArray, toArray reads a named
 * array back into a list, and fromJSON simply calls the string constructor. Every key and message
 * argument comes from the strings table, which the static block fills before any method can run.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DataSources {
  
  public static final String DIR = "";
  public static final String FILE_EXTN = "";
  public static final String FOLDERS = "";
  public static final String REGISTER_FOLDERS = "";
  public static String dataSourceXmlFormat;
  
  public static final String xpathDataSourceSearchStr = "";
  private List<String> dataPaths;

  private static final String[] strings = new String[7];

  // Strings are stored XOR-masked and unmasked once at class load
  static {
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    dataSourceXmlFormat = decode("");
  }

  /**
   * Each character is XORed with one of five keys chosen by its position modulo 5, and the result
   * is interned so equal results share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 84;
          break;
        case 1:
          key = 10;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 36;
          break;
        default:
          key = 89;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Keeps the caller's list itself, so later changes to that list show through getDataPaths; null
   * is accepted, and toJSON treats it like an empty list.
   */
  public DataSources(List<String> folderPaths) {
    this.dataPaths = folderPaths;
  }
  
  public DataSources(String folderPaths) throws Exception {
	  
	  Args.checkForNull(folderPaths);
	  
	  // Convert String to JSON object
	  JSONObject obj = toJsonObject(folderPaths);
      // The parsed object only decides whether to go on: the paths are taken again from the raw
      // string by parseList, not from obj.
      if(!(obj.isNull(strings[2]))) {
        this.dataPaths = parseList(folderPaths);
      } else {
    	  throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(strings[3], strings[1]).message());
      }
   }
  
  private static List<String> parseList(String str) {
    
    // Takes everything between the first '[' and the last ']', so inner brackets stay inside the
    // slice; for "[ab]" start is 0, end is 3 and the slice is "ab".
    int start = str.indexOf('[');
    int end = str.lastIndexOf(']');
    
    List<String> list = new ArrayList<String>();
    // Returns an empty, modifiable list instead of failing when there is no '[' or the last ']'
    // sits at index 0 or 1.
    if( !(start >= 0 && end > 1 && str.length() > 2)) 
      return list;
    
    String[] tokens = str.substring(start + 1, end).split(FOLDERS);
    
    for (String token : tokens) {
      
      token = token.trim();
      if(token.length() == 0)
        continue;
      
      int i = token.indexOf(DIR);
      int j = token.lastIndexOf(DIR);
      
      // A token is unwrapped only when the DIR marker starts it and appears again later; both
      // markers are dropped, and a token left empty is skipped.
      if(i == 0 && j > 0) {
        token = token.substring(i + 1, j);
        if(token.length() == 0)
          continue;
      }
      list.add(token);
    }
    return list;
  }

  public Collection<String> getDataPaths() {
    return dataPaths;
  }
  
  public static List<String> toArray(JSONObject registeredFolders) {
    // Get JSON Array
    JSONArray arr = (JSONArray) registeredFolders.get(strings[0]);
    if(arr == null)
      return Collections.emptyList();
    
    int len = arr.length();
    List<String> list = new LinkedList<String>();
    
    for (int i = 0; i < len; i++) {
      list.add(arr.getString(i));
    }
    return list;
  }
  
  public static JSONObject toJSON(DataSources dataSource) throws AdminException {
    
    // Without data paths the array holds a single empty string
    JSONObject obj = new JSONObject();
    try {
      // Null and empty lists both produce the one-element placeholder under strings[5], while real
      // paths go under strings[4] in list order.
      if (dataSource.dataPaths == null|| dataSource.dataPaths.size() == 0)
        return obj.put(strings[5], new JSONArray().put(""));
      
      JSONArray array = new JSONArray();
      for(String dataPath : dataSource.dataPaths) {
        array.put(dataPath);      
      }
      
      return obj.put(strings[4], array);
    } catch (JSONException exp) {
      // JSON errors reach callers only as an AdminException carrying the original message.
      throw new AdminException(exp.getMessage());
    }
  }

  public static DataSources fromJSON(String folderPaths) throws Exception {
    return new DataSources(folderPaths);
  }
  
  private JSONObject toJsonObject(String string) {
	  
	JSONObject obj = null;
    try {
      obj = new JSONObject(string);
    } catch(Exception exception) {
        // Not valid JSON: collect the bracketed entries manually
        obj = new JSONObject();
        // Slices from the first '[' to the first ']', unlike parseList, which uses the last, so a
        // ']' must follow; with no '[' the slice starts at index 0, pieces are not trimmed, and
        // only empty ones are dropped.
        int fromIndex = string.indexOf('[');
        String[] foldersInString = string.substring(fromIndex + 1, string.indexOf(']')).split(FOLDERS);
        JSONArray dataStoresList = new JSONArray();
        for(String folderPath : foldersInString) {
           if(folderPath.isEmpty() || folderPath.equals("")) {
           } else {
              dataStoresList.put(folderPath);
           }
        }
        obj.put(strings[6], dataStoresList);
    }
    return obj;
  }
}
