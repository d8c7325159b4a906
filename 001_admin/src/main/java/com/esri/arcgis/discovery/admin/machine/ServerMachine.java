/*
 * Models one server machine, with its name, admin URL, configured state and synchronize flag, and
 * converts it to and from JSON. toJSON writes all four fields under keys from jsonKeys,
 * fromJSONString rebuilds a machine from that text, and copy chains the two to produce a separate
 * instance. When the JSON leaves them out, the configured state stays STOPPED and synchronize
 * stays false. portSearchFlag is a static switch that ServerMachineConfigurator reads to change
 * how it looks for free ports.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * A class to represent a ServerMachine in ArcGIS for Server.
 *
 */
public class ServerMachine {

  public static final String MACHINES = "machines";
  public static final String MACHINE = "machine";
  public static final String MACHINE_NAME = "machineName";
  public static final String ADMIN_URL = "adminURL";
  public static final String CONFIGURED_STATE = "configuredState";
  public static final String NEW_MACHINE_NAME = "newMachineName";
  public static final String SYNCHRONIZE = "synchronize";

  private String machineName = null;
  private String adminURL = null;
  /**
   * STOPPED is kept when fromJSONString finds no state, or an empty one.
   */
  private State configuredState = State.STOPPED;
  private boolean synchronize = false;
  /**
   * A public mutable static, not tied to any instance, which ServerMachineConfigurator.assignPorts
   * reads on each call.
   */
  public static boolean portSearchFlag;
  /**
   * Nine-slot key table, filled once by the static initializer and shared by the constructor and
   * both JSON methods.
   */
  private static final String[] jsonKeys;

  public ServerMachine(String machineName)
  {
    Args.checkForNull(jsonKeys[3], machineName);
    this.machineName = machineName;
  }

  public void setMachineName(String machineName)
  {
    this.machineName = machineName;
  }

  public String getMachineName()
  {
    return this.machineName;
  }

  public String getAdminURL()
  {
    return this.adminURL;
  }

  public void setAdminURL(String adminURL) {
    this.adminURL = adminURL;
  }

  public State getConfiguredState() {
    return this.configuredState;
  }

  public void setConfiguredState(State configuredState) {
    this.configuredState = configuredState;
  }

  public boolean shouldSynchronize() {
    return this.synchronize;
  }

  public void setSynchronize(boolean synchronize) {
    this.synchronize = synchronize;
  }

  public static JSONObject toJSON(ServerMachine machine)
  {
    Args.checkForNull(machine);
    JSONObject object = new JSONObject();

    object.put(jsonKeys[0], machine.getMachineName());
    object.put(jsonKeys[2], machine.getAdminURL());

    object.put(jsonKeys[1], machine.shouldSynchronize());
    // The state is stored by its enum name, which is the form State.valueOf in fromJSONString
    // expects; a null state set through the setter makes this throw NullPointerException.
    object.put(jsonKeys[6], machine.getConfiguredState().name());

    return object;
  }

  public static ServerMachine fromJSONString(String jsonMachine)
  {
    Args.checkForNull(jsonMachine);
    // The whole text is parsed before any field is read; the name and admin URL use getString,
    // while state and synchronize go through optString and has checks.
    JSONObject object = new JSONObject(jsonMachine);
    ServerMachine machine = new ServerMachine(object.getString(jsonKeys[4]));
    machine.setAdminURL(object.getString(jsonKeys[8]));

    String state = object.optString(jsonKeys[6]);
    // An absent or empty state keeps the STOPPED default, and a name that matches no State
    // constant makes valueOf throw IllegalArgumentException.
    if (!state.isEmpty()) {
      machine.setConfiguredState(State.valueOf(state));
    }

    // synchronize is only set when the key is present; otherwise the false default stays.
    if (object.has(jsonKeys[5])) {
      machine.setSynchronize(object.getBoolean(jsonKeys[7]));
    }

    return machine;
  }

  public ServerMachine copy()
  {
    // Round-trips through a JSON string, so the copy is a separate object holding only the four
    // fields toJSON writes.
    return fromJSONString(toJSON(this).toString());
  }

  // Decodes the obfuscated key table.
  static
  {
    // Fills the nine slots in order in the same way: step -1 stores slot 0, each later step stores
    // the next slot, and step 7 stores slot 8 and publishes the array as jsonKeys.
    String[] keys = new String[9];
    String[] target = keys;
    int slot = 0;
    String encoded = "";
    int nextStep = -1;
    decode: while (true) {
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
              mask = 7;
              break;
            case 1:
              mask = 19;
              break;
            case 2:
              mask = 54;
              break;
            case 3:
              mask = 16;
              break;
            default:
              mask = 17;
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
            target = keys;
            slot = 8;
            encoded = "";
            nextStep = 7;
            continue decode;
          case 7:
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
