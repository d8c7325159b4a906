package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The class <code>DeploymentConfig</code> represents site configuration
 * at the deployment level.
 */
public class DeploymentConfig {	
    
    /** Identity value assigned at construction. */
    private final String identityKey;
    
    /** Enable optimized server clustering. */
    private boolean optimizedCluster;
    
    /** Version value assigned at construction. */
    private final String versionKey;
    
	private static final String[] keys;

	static {
		String[] decoded = new String[7];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int nextState = -1;
		decode: while (true) {
			int state = nextState;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buffer;
					int slot = pos;
					while (true) {
						char ch = work[slot];
						int mask;
						switch (pos % 5) {
							case 0:
								mask = 73;
								break;
							case 1:
								mask = 127;
								break;
							case 2:
								mask = 102;
								break;
							case 3:
								mask = 36;
								break;
							default:
								mask = 94;
								break;
						}
						work[slot] = (char) (ch ^ mask);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						slot = limit;
					}
					phase = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							nextState = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							nextState = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							nextState = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							nextState = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							nextState = 5;
							continue decode;
						case 5:
							target[index] = value;
							keys = decoded;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							nextState = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
	}

    /**
     * Creates a <code>DeploymentConfig</code> object using the json
     * representation of site configuration.
     *
     * @param json the json representation of site configuration
     */
    public DeploymentConfig(String json){
        identityKey = keys[0];
        optimizedCluster = false;
        versionKey = keys[1];
        loadFromJson(json);
    }

    /**
     * Creates a <code>DeploymentConfig</code> object.
     */
    public DeploymentConfig() {
        identityKey = keys[3];
        optimizedCluster = false;
        versionKey = keys[4];
        loadFromJson(keys[2]);
    }

    /**
     * This method allows to determine if optimized clustering is enabled or
     * disabled.
     * 
     * @return true, if optimized clustering is enabled.
     */
    public boolean optimizedClusterEnabled() {
        return optimizedCluster;
    }
    
    /**
     * Enables optimized server clustering.
     */
    public void enableOptimizedCluster() {
        optimizedCluster = true;
    }
    
    /**
     * Disables optimized server clustering.
     */
    public void disableOptimizedCluster() {
        optimizedCluster = false;
    }
        
    /**
     * Returns the JSONObject representation of site configuration at the
     * deployment level.
     *
     * @return the JSON representation of deployment site configuration
     */
    public JSONObject toJSON() {
        JSONObject jsonRep = new JSONObject();
        jsonRep.put(keys[6], optimizedCluster);
        return jsonRep;
    }

    /**
     * Loads the optimized clustering flag from the site configuration
     * stored at the deployment level.
     *
     * @param json the json representation of deployment site configuration
     */
    private void loadFromJson(String json) {
        JSONObject jsonRep = new JSONObject(json);
        optimizedCluster = jsonRep.getBoolean(keys[5]);
    }
}
