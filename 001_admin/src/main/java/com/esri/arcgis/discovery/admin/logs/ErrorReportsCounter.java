/*
 * Holds either an error report count for one machine or, when the count is left at -1, a message
 * string for it, and converts both to and from JSON. toJSON writes the name and count and adds the
 * messages only for a negative count, and the JSON constructor reads those fields back. The static
 * helpers fold a list of counters: getTotalCounter adds up the non-negative counts, and
 * combinedResult returns a single counter's JSON unchanged or wraps several in an object holding
 * the total and an array. Both helpers read LogManager.earlyExit once and, when it is set, stop
 * after the first counter. Every key name comes from jsonKeys, which the static initializer fills
 * before any constructor or helper can run.
 */
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Iterator;
import java.util.List;

public class ErrorReportsCounter
{
  public static final String TAG_MESSAGES = "";
  public static final String TAG_MACHINES = "";
  public static final String TAG_MACHINE_NAME = "";
  public static final String TAG_REPORT_COUNT = "";
  private String machineName = null;

  private String messages = null;

  /**
   * -1 marks a counter that carries messages instead of a count; the messages constructor leaves
   * it at -1, so toJSON then includes the messages.
   */
  private long count = -1L;
  /**
   * Key table indexed by position, filled once by the static initializer and read by the JSON
   * constructor, toJSON and combinedResult.
   */
  private static final String[] jsonKeys;

  public ErrorReportsCounter(String machineName, long count)
  {
    this.machineName = machineName;
    this.count = count;
  }

  public ErrorReportsCounter(String machineName, String messages) {
    this.machineName = machineName;
    this.messages = messages;
  }

  public ErrorReportsCounter(JSONObject json) throws Exception {
    Args.checkForNull(json);
    this.machineName = json.getString(jsonKeys[3]);
    this.count = json.getLong(jsonKeys[2]);
    // optString with a null default keeps messages null when the key is absent, matching an
    // instance made by the count constructor.
    this.messages = json.optString(jsonKeys[4], null);
  }

  public JSONObject toJSON() throws Exception {
    JSONObject object = new JSONObject();
    object.put(jsonKeys[5], this.machineName);
    object.put(jsonKeys[7], this.count);
    // Messages are written only for a negative count, such as a counter built by the messages
    // constructor.
    if (this.count < 0L)
      object.put(jsonKeys[6], this.messages);
    return object;
  }

  public String getMessages() {
    return this.messages;
  }

  public String getMachineName() {
    return this.machineName;
  }

  public long getCount() {
    return this.count;
  }

  // Returns -1 when no counter has a count.
  public static long getTotalCounter(List<ErrorReportsCounter> counters) throws Exception { boolean earlyExit = LogManager.earlyExit;
    // Starts at -1 and switches to 0 on the first non-negative count, so a real count of 0 still
    // yields 0 rather than -1; counts -1, 3, 5 give 0 + 3 + 5 = 8.
    long total = -1L;
    Iterator<ErrorReportsCounter> iterator = counters.iterator();
    ErrorReportsCounter counter;
    while (iterator.hasNext()) {
      counter = iterator.next();
      long count = counter.getCount();
      if (count > -1L) {
        if (total == -1L)
          total = 0L;
        total += count;
      }
      // With earlyExit set only the first counter is looked at, so counts -1 then 3 give -1.
      if (earlyExit)
        break;
    }
    return total; }

  public static JSONObject combinedResult(List<ErrorReportsCounter> counters) throws Exception {
    boolean earlyExit = LogManager.earlyExit;
    JSONObject object = null;
    // An empty list yields null rather than an empty object, and a null list throws
    // NullPointerException from size().
    if (counters.size() == 0) {
      return object;
    }
    ErrorReportsCounter counter;
    // A single counter is returned as its own JSON, with no total and no array wrapper.
    if (counters.size() == 1) {
      object = counters.get(0).toJSON();
    } else {
      JSONArray array = new JSONArray();
      Iterator<ErrorReportsCounter> iterator = counters.iterator();
      while (iterator.hasNext()) {
        counter = iterator.next();
        array.put(counter.toJSON());
        // With earlyExit set the array holds only the first counter, and the total below applies
        // the same flag.
        if (earlyExit)
          break;
      }
      object = new JSONObject();
      // The total is -1 when no counter that was examined has a non-negative count.
      object.put(jsonKeys[1], getTotalCounter(counters));
      object.put(jsonKeys[0], array);
    }
    return object;
  }

  // Decodes the obfuscated key table.
  static
  {
    // Fills the eight slots in order: each pass turns encoded into a string, stores it at slot,
    // then sets the next slot and step. It starts at step -1, which the default case handles for
    // slot 0, and ends at step 6 for slot 7, which also publishes the array as jsonKeys.
    String[] keys = new String[8];
    String[] target = keys;
    int slot = 0;
    String encoded = "";
    int nextStep = -1;
    decode: while (true)
    {
      int step = nextStep;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int decoded;
      if (length == 1) {
        decoded = 0;
      } else {
        decoded = 1;
      }
      // Works through buffer one character per pass, XORing each with a mask chosen by its
      // position modulo 5, until pos reaches the length.
      while (true) {
        if (decoded == 0) {
          char[] work = buffer;
          int index = pos;
          while (true) {
            char ch = work[index];
            int mask;
            switch (pos % 5)
            {
            case 0:
              mask = 116;
              break;
            case 1:
              mask = 67;
              break;
            case 2:
              mask = 83;
              break;
            case 3:
              mask = 41;
              break;
            default:
              mask = 111;
              break;
            }
            work[index] = (char) (ch ^ mask);
            pos++;
            if ((limit = limit) != 0) {
              break;
            }
            work = buffer;
            index = limit;
          }
          decoded = 1;
          continue;
        }
        if ((limit = limit) <= pos)
        {
          // Interning makes each key share the JVM string pool instance.
          String value = new String(buffer).intern();
          int index = limit;
          switch (step)
          {
          case 0:
            target[slot] = value;
            target = keys;
            slot = 2;
            encoded = "";
            nextStep = 1;
            continue decode;
          case 1:
            target[slot] = value;
            target = keys;
            slot = 3;
            encoded = "";
            nextStep = 2;
            continue decode;
          case 2:
            target[slot] = value;
            target = keys;
            slot = 4;
            encoded = "";
            nextStep = 3;
            continue decode;
          case 3:
            target[slot] = value;
            target = keys;
            slot = 5;
            encoded = "";
            nextStep = 4;
            continue decode;
          case 4:
            target[slot] = value;
            target = keys;
            slot = 6;
            encoded = "";
            nextStep = 5;
            continue decode;
          case 5:
            target[slot] = value;
            target = keys;
            slot = 7;
            encoded = "";
            nextStep = 6;
            continue decode;
          case 6:
            target[slot] = value;
            jsonKeys = keys;
            break decode;
          default:
            target[slot] = value;
            target = keys;
            slot = 1;
            encoded = "";
            nextStep = 0;
            continue decode;
          }
        }
        decoded = 0;
      }
    }
  }
}
