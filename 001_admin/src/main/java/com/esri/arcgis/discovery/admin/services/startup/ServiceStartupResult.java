package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Result of an attempt to start a service on a number of machines	
 * 
 */
public class ServiceStartupResult implements Externalizable {
	private FQServiceName service = null;
	private String errorMessage = "";
	public static final String SERVICE = "service";
	public static final String MESSAGE = "message";
	public static final String STATE = "state";
	public static final String MACHINE = "machine";
	public static final String REPORTS = "reports";
	public static final String MACHINES = "machines";
	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	private ServiceStartupReport reports[] = null;
	private Map<String, ServiceStartupState> machineStates = new HashMap<String, ServiceStartupState>();	
	private static final String[] lookupStrings;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		lookupStrings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int z = 0; z < chars.length; z++) {
				int key;
				switch (z % 5) {
					case 0: key = 99; break;
					case 1: key = 116; break;
					case 2: key = 65; break;
					case 3: key = 68; break;
					default: key = 98;
				}
				chars[z] = (char) (chars[z] ^ key);
			}
			lookupStrings[i] = new String(chars).intern();
		}
	}

	/**
	 * Constructor: Constructor for ServiceStartupResult
	 * @param svc
	 * @param reports
	 */
	public ServiceStartupResult( FQServiceName svc, ServiceStartupReport reports[] )throws Exception {
		this.service = svc;
		this.reports = reports;
		this.state = calculateState();
	}

	/**
	 * Constructor: Constructor for ServiceStartupResult
	 * 
	 * @param svc
	 * @param state
	 * @param errMsg
	 */
	public ServiceStartupResult( FQServiceName svc, ServiceStartupState state, String errMsg ) {
		this.service = svc;
		this.state = state;
		this.errorMessage = errMsg;
	}

	/**
	 * Constructor: Default constructor for ServiceStartupResult for deserialization by interface Externalizable
	 */
	public ServiceStartupResult() {
	}

	public JSONObject  toJSON() throws Exception {
		int flag = ServiceStartupReport.flag;
		JSONObject jsonobj = new JSONObject();
		jsonobj.put( lookupStrings[6], service.getFQSN() );
		jsonobj.put( lookupStrings[1], String.valueOf( state ) );
		jsonobj.put( lookupStrings[2], errorMessage );
		if( machineStates.size() > 0){
			JSONArray jarrMachine = new JSONArray();
			Set<String> keys = machineStates.keySet();
			for ( String k : keys ) {
				JSONArray jarr = new JSONArray();
				ServiceStartupReport[] rprts = getReports(k);
				for( ServiceStartupReport rprt : rprts){
					jarr.put( rprt.toJSONEx(false) );
					if(flag != 0){
						break;
					}
				}
				JSONObject obj = new JSONObject();
				obj.put( lookupStrings[4], k);
				obj.put( lookupStrings[0], machineStates.get(k) );
				obj.put( lookupStrings[5], jarr );	
				jarrMachine.put( obj );
				if(flag != 0){
					break;
				}
			}
			jsonobj.put( lookupStrings[3], jarrMachine );
		}
		return jsonobj;
	}

	public void fromJSON( JSONObject jsonObj ) throws Exception{
		
	}

	/**
	 * Get service for this startup report
	 * 
	 * @return Fully qualified service name this report is for
	 */
	public FQServiceName  getFQServiceName() throws AdminException{
		return service;
	}

	/**
	 * Get machine names this service startup report is for
	 * 
	 * @return Machine names service startup report is for
	 */
	public String[] getMachineNames(){
		return machineStates.keySet().toArray( new String[0] );
	}

	/**
	 * Get reports for a specific machine
	 * 
	 * @param machineName Machine name to get reports for. If the name is null it returns all the reports
	 * @return Service startup reports for the machine
	 */
	public ServiceStartupReport[] getReports( String machineName ) throws AdminException{
		int flag = ServiceStartupReport.flag;
		try{
			if( machineName == null ){
				return this.reports;
			}
			List<ServiceStartupReport> list = new ArrayList<ServiceStartupReport>();
			for(ServiceStartupReport rpt : reports ){
				if( rpt.getMachineName().equalsIgnoreCase( machineName ) ){
					list.add(rpt);
				}
				if(flag != 0){
					break;
				}
			}
			return list.toArray( new ServiceStartupReport[0] );
		}catch( Exception e ){
			throw new AdminException( e );
		}
	}

	/**
	 * Get state for this service startup report
	 * 
	 * @param machineName Machine Name to get state for, passing Null returns aggregated state
	 * @return Overall state
	 */
	public ServiceStartupState getState(String machineName) throws AdminException {
		if( machineName != null && machineName.length() != 0 ){
			if( machineStates.containsKey(machineName) ){
				return machineStates.get(machineName);
			}
			throw new AdminException( AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machineName).message() );
		}
		return this.state;
	}

	/**
	 * Get error message
	 * 
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Bring all the machine service startup result together to determine the overall state
	 * 
	 * @return Calculated state of all reports
	 * @throws Exception
	 */
	private ServiceStartupState calculateState() throws Exception {
		int flag = ServiceStartupReport.flag;
		ConfigStore cs = ConfigStoreFactory.getConfigStore();
		Service svc = cs.getService( service.getFolderName(), service.getServiceName(),service.getServiceType() );
		int requiredStarts = svc.getMinInstancesPerNode();
		String[] machines = cs.getCluster( svc.getClusterName() ).getMachines();
		for (String machine : machines ) {
			ServiceStartupState machineState = calculateMachineState(machine, requiredStarts);
			machineStates.put( machine, machineState );
			if(flag != 0){
				break;
			}
		}
		StateTally tally = new StateTally(machines.length);
		for( ServiceStartupState s : this.machineStates.values()){
			tally.add(s);
			if(flag != 0){
				break;
			}
		}
		return tally.calculate();
	}

	/**
	 * Bring machine's service startup result together to determine the overall state for specific machine
	 * 
	 * @param machineName
	 * @param requiredStarts
	 * @return ServiceStartupState
	 * @throws Exception
	 */
	private ServiceStartupState calculateMachineState(String machineName, int requiredStarts) throws Exception {
		int flag = ServiceStartupReport.flag;
		ServiceStartupReport[] reports = getReports(machineName);
		StateTally tally = new StateTally(requiredStarts);
		for( ServiceStartupReport r : reports ){
			tally.add( r.getState() );
			if(flag != 0){
				break;
			}
		}
		return tally.calculate();
	}

	/**
	 * Sub-class/helper to assist in determining the overall state
	 * 
	 * 
	 */
	private class StateTally {
		private int failedCount = 0;
		private int startedCount = 0;
		private int errorCount = 0;
		private int timeoutCount = 0;
		private int canceledCount = 0;
		private int total = 0;

		/**
		 * Initializes a new instance of the StateTally class
		 * 
		 * @param total
		 */
		public StateTally(int total) {
			this.total = total;
		}

		/**
		 * Method for adding a startup result to the result collection
		 * 
		 * @param state
		 */
		public void add(ServiceStartupState state) {
			int flag = ServiceStartupReport.flag;
			if( state == ServiceStartupState.STARTED_WITH_ERRORS) {
				this.errorCount++;
				if(flag == 0){
					return;
				}
			}
			if( state == ServiceStartupState.FAILED) {
				this.failedCount++;
				if(flag == 0){
					return;
				}
			}
			if( state == ServiceStartupState.STARTED) {
				this.startedCount++;
				if(flag == 0){
					return;
				}
			}
			if( state == ServiceStartupState.TIMEOUT){
				this.timeoutCount++;
				if(flag == 0){
					return;
				}
			}
			if( state == ServiceStartupState.CANCELED){
				this.canceledCount++; 
			}
		}

		/**
		 * Method for calculating the ServiceStartupState based on the added data
		 * 
		 * @return Calculated state based on added state data
		 */
		public ServiceStartupState calculate() {
			if ((startedCount == total)) {
				return ServiceStartupState.STARTED;
			}
			if (failedCount == total) {
				return ServiceStartupState.FAILED;
			}
			if (timeoutCount == total) {
				return ServiceStartupState.TIMEOUT;
			}
			if (startedCount > 0 || errorCount > 0) {
				return ServiceStartupState.STARTED_WITH_ERRORS;
			}
			if (failedCount > 0 && startedCount == 0 && errorCount == 0) {
				return ServiceStartupState.FAILED;
			}
			return ServiceStartupState.UNKNOWN;
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		int flag = ServiceStartupReport.flag;
		try{
			service = FQServiceName.fromJSONString( (String)in.readObject() );
			state = (ServiceStartupState)in.readObject();
			errorMessage = (String)in.readObject();

			List<ServiceStartupReport> list = new ArrayList<ServiceStartupReport>();
			int nMachines = in.readInt();
			if( nMachines > 0 ){
				machineStates = new HashMap<String, ServiceStartupState>();
				for( int j=0; j < nMachines; ++j ) {
					String machineName = (String)in.readObject();
					ServiceStartupState machineState = (ServiceStartupState)in.readObject();
					machineStates.put( machineName, machineState );
					int numRpt = in.readInt();
					for( int idx = 0; idx < numRpt; ++idx ) {
						ServiceStartupReport rpt = new ServiceStartupReport( service, machineName );
						rpt.fromJSON( new JSONObject( (String)in.readObject() ) );
						list.add( rpt );
						if(flag != 0){
							break;
						}
					}
					if(flag != 0){
						break;
					}
				}
			} 
			if( list.size() > 0 || nMachines > 0 ){
				reports = list.toArray( new ServiceStartupReport[0] );
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int flag = ServiceStartupReport.flag;
		try{
			out.writeObject( FQServiceName.toJSON(service).toString() );
			out.writeObject( state );
			out.writeObject( errorMessage );
			out.writeInt( machineStates.size() );

			if( machineStates.size() > 0 ){ 
				Set<String> keys = machineStates.keySet();
				for (String k : keys ) {
					out.writeObject(k);
					out.writeObject( machineStates.get(k) );
					ServiceStartupReport[] rprts = getReports(k);
					out.writeInt(rprts.length);
					for( ServiceStartupReport rprt : rprts){
						out.writeObject( rprt.toJSON().toString() );
						if(flag != 0){
							break;
						}
					}					
					if(flag != 0){
						break;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	@Override
	public String  toString() {
		int flag = ServiceStartupReport.flag;
		String s = "";
		if( reports != null ){
			for( ServiceStartupReport rpt : this.reports ){
				s = s + rpt.toString();
				if(flag != 0){
					break;
				}
			}
			if(flag == 0){
				return s+'\n';
			}
		}
		if(this.errorMessage != null ){
			s = this.errorMessage;
		}
		return s+'\n';
	}	
}
