package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

/**
 * Keeps the machine synchronized with its site.
 * Periodically it checks whether the config store flags this machine for synchronization and, if so, synchronizes it with the site.
 */
public class ConfigSynchronizer implements NodeAgentPlugin 
{
	static 
	{
		final String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
		final String[] decoded = new String[encoded.length];
		for(int j = 0; j < encoded.length; j++)
		{
			final char[] c = encoded[j].toCharArray();
			final int P = c.length;
			for(int i = 0; i < P; i++)
			{
				c[i] = (char) (c[i] ^ ((i%5 == 0) ? 68 : (i%5 == 3) ? 81 : (i%5 == 2) ? 89 : (i%5 == 1) ? 75 : 12));
			}
			decoded[j] = new String(c).intern();
		}
		secondaryLabel = decoded[0];
		primaryLabel = decoded[1];
		final String[] list = new String[8];
		System.arraycopy(decoded, 2, list, 0, 8);
		messages = list;
	}

    private static final String primaryLabel;
    private static final String secondaryLabel;
	private static final long DEFAULT_INTERVAL_MINUTES = 5;
	
	private Logger logger = null;
	private long intervalMinutes = DEFAULT_INTERVAL_MINUTES;
	private long savedIntervalMinutes = DEFAULT_INTERVAL_MINUTES;
	private SyncThread syncThread = null;
	private volatile boolean reinitialized = false;
	
	private static final  String[] messages;	
	/**
	* Return the plugin name
	*/
	public String getName()
	{
		return messages[6];
	}

	/**
	 * Called when the plugin is loaded by the NodeAgent
	 */
	public void load(Map<String, String> parameters, NodeAgentContext nacontext) throws NodeAgentException 
	{
		this.logger = nacontext.getLogger();
		if (parameters.containsKey(messages[1]))
		{
			this.intervalMinutes = Long.parseLong(parameters.get(messages[2]));
			this.savedIntervalMinutes = intervalMinutes;
		}
	}
       
	/**
	 * Called when the install command is received.
	*/
	public void install() throws NodeAgentException 
	{/*NOP*/}

	/**
	 * Called when the server is started.
	*/
	public void start() 
	{
		logger.debug(messages[0]);

		syncThread = new SyncThread();
		syncThread.start();
	}

	/**
	 * Called when the server is stopped.
	*/
	public void stop() 
	{
		logger.debug(messages[7]);

		if (syncThread != null)
		{
			syncThread.stopThread();
		}
	}
	
	/**
	 * Called when the uninstall command is received.
	*/
	public void uninstall() throws NodeAgentException 
	{/*NOP*/}
	
	/**
	 * This plugin is not a periodic task.
	*/
	public boolean isPeriodicTask() 
	{
		return false;
	}
	
	/**
	 * Not a periodic task, so the periodic interval is always zero.
	*/
	public long getPeriodicInterval() 
	{
		return 0;
	}

	private void waitUntilAlive(ServerMachine otherServerMachine) throws Exception
	{
		boolean adminURLAlive = false;
		int numTries = 1;
		while (numTries <= 10)        // try for a max of 10 seconds
		{
			adminURLAlive = isAdminUrlAlive(otherServerMachine);
			if (adminURLAlive)
			{
				break;
			}
			Thread.sleep(1000);
			numTries++;
		}
		
		if (!adminURLAlive)
		{
			throw new Exception(messages[5]);
		}
	}
	
	private class SyncThread extends Thread 
	{		
		static 
		{
			final String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
			final String[] decoded = new String[encoded.length];
			for(int j = 0; j < encoded.length; j++)
			{
				final char[] c = encoded[j].toCharArray();
				final int P = c.length;
				for(int i = 0; i < P; i++)
				{
					c[i] = (char) (c[i] ^ ((i%5 == 0) ? 57 : (i%5 == 3) ? 49 : (i%5 == 2) ? 82 : (i%5 == 1) ? 124 : 84));
				}
				decoded[j] = new String(c).intern();
			}
			messages = decoded;
		}

		private static final String[] messages;
				
		private volatile boolean stopRequested = false;
		
		@SuppressWarnings("synthetic-access")
		private SyncThread() 
		{
			setName(messages[0]);  
			setDaemon(true);  // keep this as a daemon thread
		}
		
		/**
		* Called from outside to stop the sync thread.
		*/
		public void stopThread() 
		{
			stopRequested = true;
			interrupt();
		}
		
		@SuppressWarnings("synthetic-access")
		/**
		 * The main function of this synchronize thread.
		*/
		@Override
		public void run() 
		{
			long intervalMillis = intervalMinutes * 60L * 1000L;
			while(!stopRequested) 
			{
				try 
				{
					try 
					{
						Thread.sleep(intervalMillis);
					} 
					catch(InterruptedException ignore) 
					{
						if (stopRequested) 
						{
							// the interruption was caused by a request to stop
							logger.debug(messages[4]);
						}
					}
					SiteManager siteManager = SiteManager.getInstance();					
					if (!siteManager.isSiteReady()) 
					{
						// the site is not ready yet, nothing to be done here
						logger.debug(messages[8]);
						reinitialized = false;
						continue;
					}
					try 
					{													
						if (!reinitialized) 
						{							
							siteManager.reinitialize();
							reinitialized = true;
						}
						if (stopRequested) 
						{
							// this was a stop request
							logger.debug(messages[7]);			
							return;
						}
						ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
						String localHostname = AGSIPUtil.getFQLocalHost();
						ServerMachine localServerMachine = serverMachineManager.getServerMachine(localHostname);
						if (localServerMachine == null) 
						{
							// We couldnt find ourselves in the config store. Dont do anything here
							logger.debug(messages[1]);
							reinitialized = false;
						}
						else if (localServerMachine.shouldSynchronize()) 
						{
							waitUntilAlive(localServerMachine);
							logger.debug(messages[5] + localHostname + messages[10]);
							siteManager.synchronizeWithSiteLocal(siteManager.new SyncWithSiteRequestParams());	
							logger.debug(messages[2]);
							serverMachineManager.setSynchronizeFlag(false, localHostname);
							logger.debug(messages[9] + localHostname + messages[3]);
						}
						if (stopRequested) 
						{
							// this was a stop request
							logger.debug(messages[6]);
							return;
						}
					} 
					catch(Exception e) 
					{
						logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
					}
				} 
				catch(Exception e)
				{
					logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
				}
			}
		}
	}

	// helper methods
	private boolean isAdminUrlAlive(ServerMachine serverMachine) 
	{
		String adminURL = serverMachine.getAdminURL();
		int adminRestPathIndex = adminURL.lastIndexOf(messages[4]);
		String serviceDir = adminURL.substring(0, adminRestPathIndex);
		String serviceDirectoryURL = serviceDir + messages[3];
		return HttpUtil.isURLAlive(serviceDirectoryURL);
	}
}
