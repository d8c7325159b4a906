/*
 * Keeps a service's lifecycle entries in insertion order together with the latest timestamp seen,
 * and converts the collection to and from JSON. add removes an earlier entry of the same type and
 * raises lastModifiedTimestamp when the new entry is newer. The getters scan the set for a type,
 * for the overall latest timestamp, or for the latest created, edited or renamed entry. toJSON
 * delegates each entry to ServiceLifeCycleInfo.toJSON, and fromJSONString passes parsed entries
 * back through add, so the same replacement rule applies. JSON keys come from the jsonKeys table,
 * which the static initializer fills at class load.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * This class represents the information related to Lifecycle of a service.
 * This includes createdBy, last modified user information and the last modified date.
 *
 */

public class ServiceLifeCycleInfos  implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";
  public static final String LIFECYCLE_INFOS = "lifecycleinfos";
  public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";
  
  /**
   * LinkedHashSet keeps insertion order, and toJSON follows it. ServiceLifeCycleInfo shows no
   * equals or hashCode, so entries with equal values are still distinct members; only add keeps
   * two entries of one type out of the set.
   */
  private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet<ServiceLifeCycleInfo>();
  /**
   * Cached maximum entry timestamp; 0 means not yet known and makes getLastModifiedTimeStamp
   * recompute it from the entries.
   */
  private long lastModifiedTimestamp = 0;
  
  public ServiceLifeCycleInfos() {
  }
  
  public Set<ServiceLifeCycleInfo> getInfos() {
    return infos;
  }

  /**
   * Replaces the set as given, without the per-type replacement done by add and without updating
   * lastModifiedTimestamp.
   */
  public void setInfos(Set<ServiceLifeCycleInfo> info) {
    infos = info;
  }
  
  public void add(ServiceLifeCycleInfo info) {
    boolean f = ServiceLifeCycleInfos.flag;
    if (info != null) {
      if (infos.size() > 0) {
        Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
        for (; iterator.hasNext(); ) {
          ServiceLifeCycleInfo lifeCyc = iterator.next();
          if (lifeCyc != null && lifeCyc.getServiceLifeCycleType() == info.getServiceLifeCycleType()) {
            // Removing and then re-adding moves this type's entry to the end of the insertion
            // order. Either break below ends the loop right after remove, which matters because
            // advancing the iterator after the set changed would throw
            // ConcurrentModificationException.
            infos.remove(lifeCyc);  // remove earlier entry of same type e.g publish, or edit.
            if (!f) break;
          }
          if (f) break;
        }
      }
      infos.add(info);
      // For example, with a cached 250 and a new entry at 100 the cache stays 250; a new entry at
      // 300 raises it to 300.
      long ts = info.getTimestamp();
      if (ts > lastModifiedTimestamp) {
        lastModifiedTimestamp = ts;
      }
    }
  }
  
  /**
   * Returns the first entry whose type matches, or null when none does or the set is empty.
   */
  public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType type) {
    ServiceLifeCycleInfo infoToReturn = null;
    if (infos.size() > 0) {
      Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
      for (; iterator.hasNext(); ) {
        ServiceLifeCycleInfo lifeCyc = iterator.next();
        if (lifeCyc != null && lifeCyc.getServiceLifeCycleType() == type) {
          infoToReturn = lifeCyc;
          break;
        }
      } 
    }
    return infoToReturn;
  }
  
  public long getLastModifiedTimeStamp() {
    boolean f = ServiceLifeCycleInfos.flag;
    // Recomputes only when the cache is 0, for example after setInfos, by scanning entries for the
    // largest timestamp; a nonzero result is kept for later calls.
    if (lastModifiedTimestamp == 0 && infos.size() > 0) {
      Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
      for (; iterator.hasNext(); ) {
        ServiceLifeCycleInfo lifeCyc = iterator.next();
        if (lifeCyc != null) {
          long ts = lifeCyc.getTimestamp();
          if (ts > lastModifiedTimestamp) {
            lastModifiedTimestamp = ts;
          }
        }
        if (f) break;
      }
    }
    return lastModifiedTimestamp;
  }
  
  // Latest timestamp among the created, edited and renamed entries.
  public long getLastEditedTimeStamp() {
    boolean f = ServiceLifeCycleInfos.flag;
    // Starts at 0, so the result is 0 when there is no created, edited or renamed entry; other
    // types such as UNKNOWN are ignored even when they are newer.
    long timestamp = 0;
    Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
    for (; iterator.hasNext(); ) {
      ServiceLifeCycleInfo lifeCyc = iterator.next();
      if (lifeCyc != null) {
        ServiceLifeCycleType type = lifeCyc.getServiceLifeCycleType();
        if (type.equals(ServiceLifeCycleType.CREATED) 
            || type.equals(ServiceLifeCycleType.EDITED) || type.equals(ServiceLifeCycleType.RENAMED)) {
          long ts = lifeCyc.getTimestamp();
          if (ts > timestamp) {
            timestamp = ts;
          }
        }
      }
      if (f) break;
    }
    return timestamp;
  }
  
  /**
   * Reads the cached field directly rather than calling getLastModifiedTimeStamp, so a 0 cache
   * formats the epoch instant instead of being recomputed.
   */
  public String getLastModifiedDate() {
    return ExportUtil.getlocalizedDate(new Date(lastModifiedTimestamp)); 
  }
  
  public JSONObject toJSON() {
    boolean f = ServiceLifeCycleInfos.flag;
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
    for (; iterator.hasNext(); ) {
      ServiceLifeCycleInfo lifeCyc = iterator.next();
      jsonArray.put(lifeCyc.toJSON());
      if (f) {SiteManager.flag = ! SiteManager.flag; break;}
    }
    // The call below uses getLastModifiedTimeStamp rather than the field, so a zero cache is
    // recomputed before it is written.
    jsonObject.put(jsonKeys[2],jsonArray);
    jsonObject.put(jsonKeys[3],getLastModifiedTimeStamp());
    return jsonObject;
  }
  
  public static ServiceLifeCycleInfos fromJSONString(String jsonLifeCycleInfos) {
    boolean f = ServiceLifeCycleInfos.flag;
    ServiceLifeCycleInfos serviceLifeCycleInfos = new ServiceLifeCycleInfos();
    // Null or empty text yields an empty collection, never null.
    if (jsonLifeCycleInfos == null || jsonLifeCycleInfos.isEmpty()) {
      return serviceLifeCycleInfos;
    }
    JSONObject jsonObject = new JSONObject(jsonLifeCycleInfos);
    if (jsonObject != null) {
      // The stored last-modified value is read before the entries; add below can still raise it if
      // a parsed entry is newer.
      serviceLifeCycleInfos.lastModifiedTimestamp = jsonObject.optLong(jsonKeys[0]);
      JSONArray jsonArray = jsonObject.optJSONArray(jsonKeys[1]);
      if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        ServiceLifeCycleInfo lifeCycInfo = ServiceLifeCycleInfo.fromJSONString(jsonArray.optJSONObject(i).toString());
        // Entries that ServiceLifeCycleInfo.fromJSONString rejects, such as ones without a type,
        // are skipped.
        if (lifeCycInfo != null) {
          serviceLifeCycleInfos.add(lifeCycInfo);
        }
        if (f) break;
      }
      }
    }
    return serviceLifeCycleInfos;
  }
  
  public static boolean flag;
  
  private static final String[] jsonKeys;
  
  // XOR-decodes the key table, one entry per step
  static {
    // Uses the same scheme as ServiceLifeCycleInfo with different masks and four slots: the first
    // pass fills slot 0, steps 0, 1 and 2 fill slots 1 to 3, and jsonKeys is set only after the
    // last slot is filled.
    String[] keys = new String[4];
    int slot = 0;
    String encoded = "";
    int nextStep = -1;
    decoding: while (true) {
      int step = nextStep;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      boolean checkEnd = length != 1;
      while (true) {
        if (!checkEnd) {
          int mask;
          switch (position % 5) {
          case 0:
            mask = 15;
            break;
          case 1:
            mask = 60;
            break;
          case 2:
            mask = 9;
            break;
          case 3:
            mask = 84;
            break;
          default:
            mask = 108;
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
