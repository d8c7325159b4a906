package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
* Report of an attempt to start a service on a single node machine
*/
public class ServiceStartupReport {
    protected FQServiceName fqsn = null;
    protected String machineName = null;
    public static final String STATE = "";
    public static final String MESSAGE = "";
    public static final String CODE = "";
    private String message = null;
    private int code = 0;
    private ServiceStartupState state = ServiceStartupState.UNKNOWN;public static int flag;

    /**
    Creates a startup report for a service on a machine
    */
    public ServiceStartupReport(FQServiceName  fqsn, String  machineName) {
        this.fqsn = fqsn;
        this.machineName = machineName;
    }

    /**
    Put state for this service startup report
    @param  state Overall state
    */
    public void putState(ServiceStartupState  state) {
        this.state = state;
    }

    /**
    Get state for this service startup report
    @return Overall state
    */
    public ServiceStartupState  getState() {
        return state;
    }

    /**
    Get service for this startup report
    @return Service startup report is for
    */
    public FQServiceName  getFQServiceName() {
        return fqsn;
    }

    /**
    Get subject machine name
    @return Target machine name to start the service on
    */
    public String  getMachineName() {
        return machineName;
    }

    /**
    Get message for this service startup report
    @return Message associated with the service startup state
    */
    public String  getMessage() {
        return message;
    }

    /**
    Put message for this service startup report
    @param  message Message associated with the service startup state
    */
    public void putMessage(String  message) {
        this.message = message;
    }

    /**
    Get code for this service startup report
    @return Error code associated with the report
    */
    public int  getCode() {
        return code;
    }

    /**
    Put code for this service startup report
    @param  code Error code associated with the report
    */
    public void putCode(int  code) {
        this.code = code;
    }

    /**
    Deserialize from JSON to create ServiceStartupReport instance
    @param  jsonObj JSON object
    */
    public void fromJSON(JSONObject jsonObj) throws AdminException {

        Args.checkForNull(jsonObj);
        if( jsonObj.isNull(lookupStrings[11]) )
            throw new AdminException( AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupStrings[7],lookupStrings[8]).message() );
        state = ServiceStartupState.valueOf( jsonObj.getString(lookupStrings[12]) );
        message = jsonObj.optString(lookupStrings[9]);
        code = jsonObj.optInt(lookupStrings[10]);
    }

    /**
    Serialize to JSON
    @return JSONobject
    */
    public JSONObject  toJSON() {
        return toJSONEx(true);
    }

    /**
    Serialize to JSON extended
    @param  showCode boolean indicator of whether to show code
    @return JSONobject
    */
    public JSONObject  toJSONEx(boolean  showCode) {
        JSONObject jsonobj = new JSONObject();
        jsonobj.put(lookupStrings[4],String.valueOf(state));
        jsonobj.put(lookupStrings[5],message);
        if( showCode)
            jsonobj.put(lookupStrings[6],String.valueOf(code));
        return jsonobj;
    }

    @Override
    public String  toString() {
        return lookupStrings[3]+fqsn.toString()+lookupStrings[2]+machineName+lookupStrings[1]+String.valueOf(state)+lookupStrings[0]+message;
    }

    private static final String[] lookupStrings;

    // Decodes the XOR-encoded string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        lookupStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int z = 0; z < chars.length; z++) {
                int key;
                switch (z % 5) {
                    case 0: key = 31; break;
                    case 1: key = 49; break;
                    case 2: key = 44; break;
                    case 3: key = 10; break;
                    default: key = 22;
                }
                chars[z] = (char) (chars[z] ^ key);
            }
            lookupStrings[i] = new String(chars).intern();
        }
    }
}
