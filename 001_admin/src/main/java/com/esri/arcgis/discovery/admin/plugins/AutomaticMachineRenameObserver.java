package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

/**
 * AutomaticMachineRenameObserver
 * It listens to the node agent and when the node agent calls beforeStart() method, it checks if the server machine name is different that the current machine name. 
 */
public class AutomaticMachineRenameObserver implements NodeAgentObserver
{
	static 
	{
		final char[] c = "".toCharArray();
		final int P = c.length;
		for(int i = 0; i < P; i++)
		{
			c[i] = (char) (c[i] ^ ((i%5 == 0) ? 97 : (i%5 == 3) ? 101 : (i%5 == 2) ? 78 : (i%5 == 1) ? 48 : 1));
		}
		logTag = new String(c).intern();
	}
    
    private boolean machineNameChanged = false;
    private String oldMachineName = null;
    
	private Logger logger;

	private static final String logTag;

	/**
	* Returns the observer name
	*/
	public String getName()
	{
		return getClass().getSimpleName();
	}

	/**
	* Called when the observer is loaded by the NodeAgent
	*/
	public void load(Map<String, String> parameters, NodeAgentContext nacontext) throws NodeAgentException 
	{
		this.logger = nacontext.getLogger();
	}
       
    /**
     * Called when the install command is received.
     */
	public void install() throws NodeAgentException 
	{/*NOP*/}

    /**
     * Called when the node agent is about to start the server (monitored process) and indicates whether node agent should start the server or not.
     */
	public boolean beforeStart() throws NodeAgentException 
	{
		try
		{
			if (isRenameNeeded())
			{
				machineNameChanged = true;
				this.oldMachineName = getServerMachineConfig().getMachineName();					
				deleteMachineConfig();
				getServerMachineManager().renameServerMachine(oldMachineName, AGSIPUtil.getFQLocalHost());
			}
		}
		catch(Exception e)
		{
			StartupLogger.error(logTag, e);
			if (!NodeAgentContext.isRunningOnAWS()) 
			{
				// rethrow the node agent exception so that we startup does not proceed any further. 
				throw new NodeAgentException(e);
			}
		}		
		return true;
	}

	/**
	 * Called when the server (monitored process) is started.
	 */
	public void afterStart() throws NodeAgentException 
	{
		if (machineNameChanged) 
		{
			try 
			{
				logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED.params(oldMachineName, AGSIPUtil.getFQLocalHost()));
			}
			catch(Exception ignore)	{/*NOP*/}
		}
	}

	/**
	* Called when the node agent is about to stop the server (monitored process).
	*/
	public void beforeStop() throws NodeAgentException 
	{/*NOP*/}
    
    /**
	 * Called when the server (monitored process) is stopped.
	 */
	public void afterStop() throws NodeAgentException 
	{/*NOP*/}
	
	/**
	 * Called when the uninstall command is received.
	 */
	public void beforeUninstall() throws NodeAgentException 
	{/*NOP*/}

	/**
	 * Called when the uninstall command is received.
	 */
	public void afterUninstall() throws NodeAgentException 
	{/*NOP*/}
	
	/**
	 * Called when upgrade command is received.
	 */		
	public void upgrade() throws NodeAgentException 
	{/*NOP*/}

	/**
	* Returns true if the machine name needs to be corrected, false otherwise. 
	*/
	private boolean isRenameNeeded() throws Exception
	{
		if (!isConfigStoreConnected())
		{
			// The admin config store is not initialized 
			return false;
		}
		ServerMachineConfig serverMachineConfig = getServerMachineConfig();
		if (serverMachineConfig == null)
		{
			// The server machine is not registered with the configuration store
			return false;
		}
		String machineName = serverMachineConfig.getMachineName();
		if (getServerMachine(machineName) == null)
		{
			// The machine name is not known by the config store
			return false;
		}
		if (IPUtil.isValidNameForLocalHost(machineName)) 
		{
			// the machine name currently is a valid name
			return false;
		}
		return true;	
	}

	
	// overridable accessors
	protected ServerMachineManager getServerMachineManager() throws AdminException
	{
		return SiteManager.getInstance().getServerMachineManager();
	}	
		
	protected void deleteMachineConfig() throws Exception 
	{
		ServerMachineConfigurator.deleteMachineConfig();
	}
	
	protected List<String> getAllIPsForLocalHost() throws Exception 
	{
		return IPUtil.getAllIPsForLocalHost();
	}
	
	protected List<String> getAllNamesForLocalHost() throws Exception 
	{
		return IPUtil.getAllNamesForLocalHost();
	}
	
	protected ServerMachine getServerMachine(String machineName) throws Exception 
	{
		return ConfigStoreFactory.getConfigStore().getServerMachine(machineName);
	}
	
	protected ServerMachineConfig getServerMachineConfig() throws AdminException 
	{
		return ServerMachineConfigurator.getServerMachineConfig();
	}

	protected boolean isConfigStoreConnected() 
	{
		return ConfigStoreFactory.isConnected();
	}	
}
