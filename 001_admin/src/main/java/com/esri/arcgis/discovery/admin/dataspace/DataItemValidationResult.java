package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper to capture validation messages for data a item at the web GIS server.
 */
public class DataItemValidationResult {
	/** Success status string for successful validations. */
	public static final String STATUS_SUCCESS = "success";
	/** Error status string for un-successful validations. */
	public static final String STATUS_ERROR = "error";
	/** State string for successful validations. */
	public static final String STATE_SUCCEEDED = "SUCCEEDED";
	/** State string for un-successful validations. */
	public static final String STATE_FAILED = "FAILED";
	
	/** JSON tag holding machine name information in the JSON response. */
	public static final String TAG_MACHINE = "machine";
	/** JSON tag holding the list of validation results in the JSON response. */
	public static final String TAG_MACHINES = "machines";
	/** JSON tag holding the list of data items validation details in the JSON response. */
	public static final String TAG_DATAITEMS = "dataItems";
	/** JSON tag holding the data item information in the JSON response. */
	public static final String TAG_DATAITEM = "dataItem";
	/** JSON tag holding the data path information in the JSON response. */
	public static final String TAG_PATH = "path";
	/** JSON tag holding the status code information in the JSON response. */
	public static final String TAG_STATUS = "status";
	/** JSON tag holding the validation state information in the JSON response. */
	public static final String TAG_STATE = "validationState";
	/** JSON tag holding the validation message information in the JSON response. */
	public static final String TAG_MESSAGE = "message";
	private String message = null;
	private String dataItem = null;
	private String dataPath = null;
	private boolean valid = false;
	
	public DataItemValidationResult(String dataItemName, String dataItemPath) throws Exception {
		this.dataItem = dataItemName;
		this.dataPath = dataItemPath;		
	}
	
	/**
	 * @return Returns path of the data
	 */
	public String getDataPath()
	{
		return this.dataPath;
	}
	
	/**
	 * @return Returns name of the data item.
	 */
	public String getDataItem()
	{
		return this.dataItem;
	}
	
	/**
	 * @return Returns the validation message.
	 */
	public String getMessage()
	{
		return this.message;
	}
	
	/**
	 * Update the validation message.
	 * 
	 * @param valMsg Validation message
	 */
	public void putMessage(String valMsg)
	{
		this.message = valMsg;
	}
	
	/**
	 * @return True if validation succeeded else False.
	 */
	public boolean isValid()
	{
		return this.valid;
	}
	
	/**
	 * Update validation status.
	 * 
	 * @param isValid State of validation
	 */
	public void putIsValid(boolean isValid)
	{
		this.valid = isValid;
		
		if (message == null)
		{
			message = labels[13] + (isValid? labels[14] : labels[12]);
		}
	}
	
	/**
	 * Converts DataItemValidationResult object to equivalent JSON representation.
	 * 
	 * @return Returns JSON representation of this object.
	 */
	public JSONObject toJSON()
	{
		JSONObject valInfo = new JSONObject();
		
		valInfo.put(labels[5], this.dataItem);
		valInfo.put(labels[7], this.dataPath);
		valInfo.put(labels[8], this.valid? labels[6] : labels[9]);
		valInfo.put(labels[10], this.message);
		
		return valInfo;
	}
	
	/**
	 * @param json
	 * @return Returns DataItemValidationResult object for equivalent JSON representation.
	 * @throws Exception
	 */
	public static DataItemValidationResult fromJSON(JSONObject json) throws Exception 
	{
		Args.checkForNull(json);
		
		DataItemValidationResult valInfo = new DataItemValidationResult(json.getString(labels[16]),json.getString(labels[17]));
		
		String state = json.getString(labels[15]);
		
		if (state.equalsIgnoreCase(labels[18]))
		{
			valInfo.putIsValid(true);
		}
		else
		{
			valInfo.putIsValid(false);
		}

		String valMessage = json.optString(labels[19]);
		
		if (!valMessage.isEmpty())
			valInfo.putMessage(valMessage);
		
		return valInfo;
	}
	
	/**
	 * Converts JSON representation to its equivalent 
	 * list of DataItemValidationResult objects.
	 * 
	 * @param json JSONObject to be converted
	 * @return List of DataItemValidationResult objects.
	 * @throws Exception
	 */
	public static List<DataItemValidationResult> convertFromJSON(JSONObject json) throws Exception
	{
		Args.checkForNull(json);
		
		List<DataItemValidationResult> valResultList = new ArrayList<DataItemValidationResult>();
		
		JSONArray valInfoArr = json.getJSONArray(labels[11]);
		
		for(int index=0; index < valInfoArr.length(); ++index)
		{
			valResultList.add(DataItemValidationResult.fromJSON(valInfoArr.getJSONObject(index)));
		}
		
		return valResultList;
	}
	
	/**
	 * Converts array of DataItemValidationResult objects to a
	 * JSON representation.
	 * 
	 * @param machineName Name of machine
	 * @param valResultList List of DataItemValidationResult objects
	 * @return JSONObject wrapping the DataItemValidationResult objects
	 */
	public static JSONObject convertToJSON(List<DataItemValidationResult> valResultList, String machineName)
	{
		boolean isAllValid = true;
		
		JSONArray valInfoArr = new JSONArray();
		
		for(DataItemValidationResult result : valResultList)
		{
			valInfoArr.put(result.toJSON());
			
			if (isAllValid)
				isAllValid = result.isValid();
		}
		
		JSONObject machValInfo = new JSONObject();
		
		machValInfo.put(labels[0], machineName);
		machValInfo.put(labels[3], isAllValid? labels[1] : labels[2]);
		machValInfo.put(labels[4], valInfoArr);
		
		return machValInfo;
	}
	
	/**
	 * Converts an array of DataItemValidationResult objects to a string
	 * @param valResultList List of DataItemValidationResult objects
	 * @param machineName Name of the machine
	 * @return String representation of the DataItemValidationResult
	 */
	public static String convertToString(List<DataItemValidationResult> valResultList, String machineName)
	{
		boolean allValid = true;
		String valResultMsg = "";
		
		for(DataItemValidationResult result : valResultList)
		{
			if (!result.isValid())
			{
				valResultMsg += result.toString() + "\n";
				allValid = false;
			}
		}
		
		if (!allValid)
		{
			valResultMsg = AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(machineName, valResultMsg).message();
		}
		
		return valResultMsg;
	}
	
	/**
	 * Converts a JSON representation to its equivalent DataItemValidationResult objects.
	 * 
	 * @param json JSONObject to be converted
	 * @return DataItemValidationResult object
	 * @throws Exception
	 */
	public static DataItemValidationResult convertFromJSON1(JSONObject json) throws Exception
	{
		Args.checkForNull(json);
		
		return convertFromJSON(json).get(0);
	}
	
	/**
	 * Converts a DataItemValidationResult object to a
	 * JSON representation.
	 * 
	 * @param machineName Name of machine
	 * @param valResult DataItemValidationResult object
	 * @return JSONObject wrapping the DataItemValidationResult objects
	 */
	public static JSONObject convertToJSON1(DataItemValidationResult valResult, String machineName)
	{
		List<DataItemValidationResult> valResultList = new ArrayList<DataItemValidationResult>();
		valResultList.add(valResult);
		
		return convertToJSON(valResultList, machineName);
	}
	
	/**
	 * Returns list of all invalid data items from the validation machine results list.
	 * 
	 * @param machinesVal List of validation machines' results
	 * @return List of invalid data items
	 */
	public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> machinesVal)
	{
		List<DataItemValidationResult> invalList = new ArrayList<DataItemValidationResult>();
		
		if (machinesVal != null && machinesVal.size() > 0)
		{
			for(DataItemValidationResult invalidInfo : machinesVal)
			{
				if(!invalidInfo.isValid())
				{
					invalList.add(invalidInfo);
				}
			}
		}
		
		return invalList;
	}
	
	@Override
	public String toString()
	{
		if (!valid)
		{
			return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(this.dataItem, this.dataPath, this.message).message();
		}
		
		return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_SUCCEEDED.params(this.dataItem).message();
	}

	private static final String[] labels;

	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[20];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int step = -1;
		outer: while (true)
		{
			int current = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1)
			{
				ready = 0;
			}
			else
			{
				ready = 1;
			}
			while (true)
			{
				if (ready == 0)
				{
					char[] work = buffer;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
							case 0:
								key = 34;
								break;
							case 1:
								key = 33;
								break;
							case 2:
								key = 102;
								break;
							case 3:
								key = 127;
								break;
							default:
								key = 1;
								break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
						{
							break;
						}
						work = buffer;
						at = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= pos)
				{
					String value = new String(buffer).intern();
					switch (current)
					{
						case 0:
							target[slot] = value;
							target = decoded;
							slot = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[slot] = value;
							target = decoded;
							slot = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							target[slot] = value;
							target = decoded;
							slot = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							target[slot] = value;
							target = decoded;
							slot = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							target[slot] = value;
							target = decoded;
							slot = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							target[slot] = value;
							target = decoded;
							slot = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							target[slot] = value;
							target = decoded;
							slot = 8;
							encoded = "";
							step = 7;
							continue outer;
						case 7:
							target[slot] = value;
							target = decoded;
							slot = 9;
							encoded = "";
							step = 8;
							continue outer;
						case 8:
							target[slot] = value;
							target = decoded;
							slot = 10;
							encoded = "";
							step = 9;
							continue outer;
						case 9:
							target[slot] = value;
							target = decoded;
							slot = 11;
							encoded = "";
							step = 10;
							continue outer;
						case 10:
							target[slot] = value;
							target = decoded;
							slot = 12;
							encoded = "";
							step = 11;
							continue outer;
						case 11:
							target[slot] = value;
							target = decoded;
							slot = 13;
							encoded = "";
							step = 12;
							continue outer;
						case 12:
							target[slot] = value;
							target = decoded;
							slot = 14;
							encoded = "";
							step = 13;
							continue outer;
						case 13:
							target[slot] = value;
							target = decoded;
							slot = 15;
							encoded = "";
							step = 14;
							continue outer;
						case 14:
							target[slot] = value;
							target = decoded;
							slot = 16;
							encoded = "";
							step = 15;
							continue outer;
						case 15:
							target[slot] = value;
							target = decoded;
							slot = 17;
							encoded = "";
							step = 16;
							continue outer;
						case 16:
							target[slot] = value;
							target = decoded;
							slot = 18;
							encoded = "";
							step = 17;
							continue outer;
						case 17:
							target[slot] = value;
							target = decoded;
							slot = 19;
							encoded = "";
							step = 18;
							continue outer;
						case 18:
							target[slot] = value;
							labels = decoded;
							break outer;
						default:
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				ready = 0;
			}
		}
	}
}
