/*
 * Holds a configured state and a real-time state and converts them to and from JSON. toJSON writes
 * both values under entries of the stateKeys table. fromJSONString builds a fresh Status and sets
 * each state only when its presence check on the parsed object passes, so absent fields stay null.
 * The key table is filled once, at class load, by passing each stored constant through decode.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

public class Status {
    public static final String CONFIGURED_STATE = "", REAL_TIME_STATE = "";
    private State configuredState = null;
    private State realTimeState = null;
    private static final String[] stateKeys = new String[] {decode(""), decode(""), decode(""),
                                            decode(""), decode(""), decode("")};

    // Reverses the XOR scrambling of the stored string constants
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the five keys
        // repeat along the string. Applying the same pass twice gives back the input.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return encoded;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    public State getRealTimeState() {
        return realTimeState;
    }

    public void setRealTimeState(State realTimeState) {
        this.realTimeState = realTimeState;
    }

    public static JSONObject toJSON(Status status) {
        JSONObject json = new JSONObject();
        // Both states are put as held, even when null; a null status argument fails here with
        // NullPointerException.
        json.put(stateKeys[5], status.getConfiguredState());
        json.put(stateKeys[4], status.getRealTimeState());
        return json;
    }

    public static Status fromJSONString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        Status status = new Status();
        if (json.has(stateKeys[2]))
            status.setConfiguredState(State.valueOf(json.getString(stateKeys[1])));
        if (json.has(stateKeys[0]))
            status.setRealTimeState(State.valueOf(json.getString(stateKeys[3])));
        return status;
    }
}
