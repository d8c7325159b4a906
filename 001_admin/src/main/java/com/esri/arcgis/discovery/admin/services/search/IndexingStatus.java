/*
 * Wraps a map of indexing status properties and turns it into a flat JSON object, with one string
 * member per map entry. The constants give name strings for the status file and its entries. They
 * also give an XPath that selects the text of every Path under a DataSourceConfiguration element.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Map;

public class IndexingStatus {

  public static final String INDEXING_STATUS_FILE = "IndexingStatus.xml";

  public static final String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";

  public static final String INDEXING_STATUS = "IndexingStatus";
  
  public static final String INDEXING_STATUS_STARTTIME = "StartTime";

  private Map<String, String> properties;

  /**
   * Keeps the caller's map itself, so getProperties returns that same map and later changes to it
   * reach toJSON.
   */
  public IndexingStatus(Map<String, String> properties) {
    this.properties = properties;
  }

  public static JSONObject toJSON(IndexingStatus options) throws AdminException {
    JSONObject obj = new JSONObject();
    
    try {
      // A null or empty map yields an empty object rather than an error.
      if (options.properties == null|| options.properties.size() == 0)
        return obj;
      
      for(String key : options.properties.keySet()) {
        obj.put(key, options.properties.get(key));
      }
      
      return obj;
    } catch (JSONException exp) {
        throw new AdminException(exp.getMessage());
    }
  }
  
  public Map<String, String> getProperties() {
    return properties;
  }

}
