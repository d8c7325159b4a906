/*
 * Runs a local Spark master and worker as a platform service. Each role is launched through a
 * shell script on its own starter thread, and stop ends both processes by process id. The status
 * is started only while both processes are alive. A static lock makes calls to start run one at a
 * time, and start checks which roles are already running so it launches only the missing ones. The
 * master starter writes this host into the cluster URL held in the config store, and the worker
 * starter reads that URL back as its master address. A shared static environment map gets the
 * directories at class load and the decrypted secret before each launch.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Spark implements PlatformService
{
	static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	public static final String NAME = "";
	/**
	 * Used as the master's launch port and as the port in every entry that createClusterURL
	 * builds.
	 */
	public static final int SPARK_MASTER_PORT = 7077;

	public final static String PROP_SSL = "ssl";
	
	
	//Spark props
	public static final String PROP_MASTER = "";
	public static final String PROP_WORKER = "";
	public static final String PROP_CLUSTER_URL = "";
	public static final String PROP_ENABLE_WEB_UI = "";
	public static final String PROP_SECRET_KEY = "";
	public static final String PROP_VERSION = "";
	public static final String PROP_CORES = "";
	public static final String PROP_MEMORY = "";
	public static final String VERSION = "";
	public static final String MASTER = "";
	public static final String WORKER = "";
	
	private JSONObject config;
	
	/**
	 * A fixed pause taken after each starter thread starts and before it is joined, so starting
	 * both roles waits at least 4000 ms on top of the scripts' own run time.
	 */
	private static final int startupDelayMs = 2000;
	/**
	 * The Spark home comes from the runtime directory through two replaceFirst calls, and the bin,
	 * conf and work directories below are resolved under it as absolute paths at class load.
	 */
	private static final String sparkHome = PathFinder.getRuntimeDir(false).replaceFirst("", "").replaceFirst("", "");
	private static final String binDir = Paths.get(sparkHome, "", "").toAbsolutePath().toString();
	private static final String confDir = Paths.get(sparkHome, "").toAbsolutePath().toString();
	private static final String workDir = Paths.get(sparkHome, "" ).toAbsolutePath().toString();

	/**
	 * Set once in the static block to the Windows or non-Windows script, and left null if that
	 * block throws.
	 */
	private static String sparkScript ;
	
	
	/**
	 * The environment given to every launched script; both starters write the same secret key, and
	 * start joins each starter before the next one begins.
	 */
	static Map<String, String> processEnv = new HashMap<String, String>();
	
	private ProcessBuilder sparkProcessBuilder;
	private ProcessBuilder auxProcessBuilder;
	
	/**
	 * Static, so all instances share one lock and concurrent start calls cannot launch duplicate
	 * processes.
	 */
	private static ReentrantLock startStopLock ;
	
	/**
	 * The constructor does no work, so config stays null until initialize runs and every method
	 * that reads config would fail before then.
	 */
	protected Spark()
	{
		
	}
	static
	{
		// The conf and work directories go into the shared environment before any launch can
		// happen.
		processEnv.put("", confDir);
		processEnv.put("", workDir);
		
		try
		{
			sparkScript = OSUtil.isWindows()? binDir + File.separator + "" : binDir + File.separator + "";
		}
		catch(Exception e)
		{
			// The failure is only logged and class loading continues.
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
		}
		startStopLock = new ReentrantLock();
	}

	@Override
	public void initialize(JSONObject config)
	{
		this.config = config;
	}

	@Override
	public String getId()
	{
		return config.getString("");
	}

	@Override
	public String getProvider()
	{
		return config.getString("");
	}

	@Override
	public PlatformServiceType getType()
	{
		return PlatformServiceType.COMPUTE_PLATFORM;
	}

	@Override
	public boolean supportsStart()
	{
		return true;
	}

	@Override
	public boolean supportsStop()
	{
		return true;
	}


	
	/**
	 * The secret is decrypted again at each role launch rather than kept decrypted in config.
	 */
	private String decryptSecret() {
		return new Cryptographer().decryptWithPrefix(config.getJSONObject("").getString(""));
	}
	
	private boolean isEnabledInConfig()
	{
		// optBoolean gives false when the key is missing, so a missing flag counts as disabled.
		return config.getJSONObject("").optBoolean("");
	}

	@Override
	public State start() throws AdminException
	{
		// Remains STOPPED if none of the branches below runs.
		State result = State.STOPPED;
		try
		{
			startStopLock.lock();
			if(status() == State.STARTED)
			{
				// Returning early still releases the lock through the finally block.
				return State.STARTED;
			}
			
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			MasterStarter masterStarter = new MasterStarter();
			// The worker is sized at floor(0.8 × total GB); for example, 15 GB of memory gives 12.
			WorkerStarter workerStarter = new WorkerStarter(
				(long) Math.floor(0.8*ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE)), 
				ResourceUtilizationUtil.getNumberOfCores());

			// The master goes first because the worker is launched with the master URL that the
			// master starter writes to the config store.
			if (!isWorkerAlive() && !isMasterAlive())
			{
				masterStarter.start();
				Thread.sleep(startupDelayMs);
				masterStarter.join();
				workerStarter.start();
				Thread.sleep(startupDelayMs);
				workerStarter.join();
				
				// Success means each script returned without an exception; it does not check that
				// the process stayed alive.
				if(masterStarter.isSuccess() && workerStarter.isSuccess())
				{
					result = State.STARTED;
				}
				else
				{
					result = State.STOPPED;
				}
			}
			/**
			 * Master might be running, but without worker
			 */
			else if (!isWorkerAlive())
			{
				workerStarter.start();
				Thread.sleep(startupDelayMs);
				workerStarter.join();
				
				if(workerStarter.isSuccess())
				{
					result = State.STARTED;
				}
				else
				{
					result = State.STOPPED;
				}
			}
			else if (!isMasterAlive())
			{
				// The worker is already alive, so only the master is launched, and that also
				// refreshes the stored cluster URL.
				masterStarter.start();
				Thread.sleep(startupDelayMs);
				masterStarter.join();
				if(masterStarter.isSuccess())
				{
					result = State.STARTED;
				}
				else
				{
					result = State.STOPPED;
				}
			}


		}
		catch (Exception e)
		{
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
			// Stops both roles so a half-started pair is not left running; an AdminException
			// thrown by stop leaves this method after the lock is released.
			this.stop();
			result = State.STOPPED;
		} 
		finally
		{
			startStopLock.unlock();
		}

		return result;
	}
	
	@Override
	public State stop() throws AdminException
	{
		logger.debug("" + AGSIPUtil.getFQLocalHost());
		// The master is stopped before the worker; if stopping the master throws, the worker is
		// not stopped.
		stopMaster();

		stopWorker();
		return State.STOPPED;
	}

	private class WorkerStarter extends Thread
	{
		/**
		 * Written on the starter thread and read by the thread that joined it.
		 */
		private volatile boolean success = false;
		public boolean isSuccess()
		{
			return success;
		}
		
		private long memoryGb;
		private int cores;

		WorkerStarter(long mem, int cores)
		{
			this.memoryGb = mem;
			this.cores = cores;
		}

		@Override
		public void run()
		{
			try
			{
				
				// The secret is put into the shared environment just before the process builder
				// copies it in.
				processEnv.put("",decryptSecret());
				// The worker gets the master URL from the config store, plus a core count and a
				// memory figure computed from site properties.
				sparkProcessBuilder = ProcessUtil.generateShellProcessBuilder(binDir, sparkScript, new String[] { "",
						
						getMasterUrl(), 
						"",
						Integer.toString(calculateSparkMaxAllowedCores()),
						"", 

						Integer.toString(calculateSparkMaxAllowedMemory()) + ""

				}, processEnv);

				logger.debug(sparkProcessBuilder.command().toString());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Blocks until the script exits, with its output collected in baos and then
				// logged.
				ProcessUtil.waitForProcessExec(sparkProcessBuilder, baos);
				logger.debug(new String(baos.toByteArray()));
				// Only reached if the script ran without throwing; any exception leaves success
				// false.
				success = true;


			}
			catch (Exception e)
			{
				logger.debug(e);
				success = false;
			}
		}
	}

	private class MasterStarter extends Thread
	{
		private volatile boolean success = false;
		public boolean isSuccess()
		{
			return success;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Applies the master configuration using the enabled flag, then makes sure the
				// stored cluster URL lists this host before the master is launched.
				SparkConfig.configSparkMaster(isEnabledInConfig());
				updateClusterUrl(AGSIPUtil.getFQLocalHost());
				
				//Decrypt at startup of roles
				processEnv.put("",decryptSecret());
				// The master binds to this machine's fully qualified host name on port 7077.
				sparkProcessBuilder = ProcessUtil.generateShellProcessBuilder(binDir, sparkScript, new String[] { "",
						"", 
						AGSIPUtil.getFQLocalHost(), 
						"",
						Integer.toString(SPARK_MASTER_PORT)
				}, processEnv);
				logger.debug(sparkProcessBuilder.command().toString());

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(sparkProcessBuilder, baos);
				logger.debug(new String(baos.toByteArray()));
				success = true;

			}
			catch (Exception e)
			{
				logger.debug(e);
				success = false;
			}
		}

	}


	
	public static int calculateSparkMaxAllowedMemory()
	{
		
		
		long totMemGb = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
		int result = 0;
		try 
		{
			// The percentage comes from site properties and uses integer division, so 16 GB at 75
			// gives 1200/100 = 12; a result of 0, such as 1 GB at 50, becomes 1.
			result = Math
						.round((totMemGb * SiteManager.getInstance().getSystemManager().getProperties()
								.getInt("")) / 100);
			if(result>0)
				return result;
			else
				return 1;
		} catch (Exception e) {
			logger.debug(e);
			// If the property lookup fails, the fallback is 80 percent: 16 GB gives 1280/100 = 12,
			// and the value is never below 1.
			return Math.max(1, Math.round((80*totMemGb)/100));
		}
		
	}

	public static int calculateSparkMaxAllowedCores()
	{
		
		
		long totCores = ResourceUtilizationUtil.getNumberOfCores();
		int result = 0;
		try
		{
			// The same rule applies to cores: 8 cores at 80 gives 640/100 = 6, and anything that
			// rounds to 0 becomes 1.
			result = Math
					.round((totCores * SiteManager.getInstance().getSystemManager().getProperties()
							.getInt("")) / 100);
			if(result>0)
				return result;
			else
				return 1;
		} 
		catch (Exception e) 
		{
			logger.debug(e);
			return Math.max(1, Math.round((80*totCores)/100));
		}
		
	}
	
	private String getMasterUrl() throws AdminException
	{
		// Reads the cluster URL from the persisted record of this service, which is the value
		// updateClusterUrl maintains.
		return SiteManager.getInstance().getConfigStore().getPlatformService(config.getString("")).toJSON().getJSONObject("").getString("");
	}

	/**
	 * Stores a new cluster URL unless the current one already contains the given host.
	 * @throws AdminException 
	 */
	private void updateClusterUrl(String localHost) throws AdminException
	{
		// The check is a substring test on the stored URL, and the record is left unchanged when
		// the host already appears in it.
		JSONObject zkJson = SiteManager.getInstance().getConfigStore().getPlatformService(config.getString("")).toJSON();
		boolean containsLocalHost = zkJson.getJSONObject("").getString("").contains(localHost);

		if (containsLocalHost)
		{
			return;
		}
		String sparkHAClusterurl = createClusterURL();
		zkJson.getJSONObject("").put("", sparkHAClusterurl);
		// The rebuilt URL is saved by creating a new service object from the edited JSON and
		// putting it into the config store.
		SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(zkJson));
	}
	
	
	public static String createClusterURL() throws AdminException{

		
		
		// Entries follow the key set's iteration order; an empty set gives an empty string.
		Set<String> servers = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
		StringBuffer clusterURL = new StringBuffer();

		for (String server: servers)
		{
			// For example, servers h1 and h2 give the prefix literal, h1:7077, the separator
			// literal, then h2:7077.
			if (clusterURL.length() > 0) //separator between servers, prefix before the first one
				clusterURL.append("");
			else
				clusterURL.append("");
			clusterURL.append(server);
			clusterURL.append(':');
			clusterURL.append(SPARK_MASTER_PORT);
		}
		return clusterURL.toString();
	}
	

	private void stopMaster() throws AdminException
	{
		try
		{
			// Only the first process whose command line matches is used; when nothing matches,
			// get(0) throws IndexOutOfBoundsException, which is treated as already stopped.
			int procId = ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0);
			ProcessUtil.kill(procId, null, PathFinder.getPathToPkillExe());
			try
			{
				// If the process survives the first kill, killProcess is used as a second,
				// OS-specific attempt.
				if(isMasterAlive())
				{
					killProcess(procId, "");
				}
			}
			catch(IndexOutOfBoundsException e)
			{
				//Do nothing
				
			}

		}
		catch (IndexOutOfBoundsException e) 
		{
			//Do nothing
		}
		catch (Exception e)
		{
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			// Any other failure is wrapped so callers receive an AdminException.
			throw new AdminException("" + e);
		}
	}
	
	
	private void stopWorker() throws AdminException
	{
		try
		{

			// Follows the same pattern as stopMaster, using the worker's command line.
			int procId = ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0);
			ProcessUtil.kill(procId, null, PathFinder.getPathToPkillExe());
			try
			{
				if(isWorkerAlive())
				{
					killProcess(procId, "");
				}
			}
			catch(IndexOutOfBoundsException e)
			{
				//Do nothing
				
			}

			
		}
		catch (IndexOutOfBoundsException e) 
		{
			//Do nothing
		}
		catch (Exception e)
		{
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			throw new AdminException("" + e);
		}
	}
	
	@Override
	public State status() throws AdminException
	{
		State result;
		try
		{
			// Both roles must be alive for STARTED; the liveness checks catch their own
			// exceptions.
			if(isMasterAlive() && isWorkerAlive())
				result = State.STARTED;
			else
				result = State.STOPPED;
		}
		catch (Exception e)
		{
			result = State.UNKNOWN;
		}
		return result;
	}
	private boolean isMasterAlive()
	{
		boolean result = false;
		try
		{
			// Any failure, including no matching process, gives false.
			int processId = ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0);
			result = ProcessUtil.isProcessAlive(processId);
		} 
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	private boolean isWorkerAlive()
	{
		boolean result = false;
		try
		{
			int processId = ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0);
			result = ProcessUtil.isProcessAlive(processId);
		} 
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	@Override
	public JSONObject toJSON(Object... args)
	{
		// Returns the stored config object itself, so callers who change it change this service's
		// config.
		return this.config;
	}

	protected static boolean killProcess(int processId, String serviceName)
	{
		//stop the service
		String command = "" + processId;
		boolean isWindows = OSUtil.isWindows();
		// The command text depends on the OS and always ends with the process id.
		if (!isWindows)
		{
			command = "" + processId;
		}
		String output = "";
		boolean result = false;
		Process proc;
		try
		{
			proc = Runtime.getRuntime().exec(command);
			BufferedReader outputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			// The output is read to the end before waitFor so the child process cannot stall
			// writing to a full pipe.
			while ((line = outputReader.readLine()) != null)
			{
				sb.append(line);
			}
			output = sb.toString().trim();
			proc.waitFor();
			int errorCode = proc.exitValue();
			proc.destroy();
			// On Windows, failure is detected from the output text; on other systems it is
			// detected from a nonzero exit code.
			if (isWindows && output.contains(""))
			{
				logger.debug("" + serviceName + "" + AGSIPUtil.getFQLocalHost());
				logger.debug(output);
				result = false;
			}
			else if (!isWindows && errorCode != 0)
			{
				logger.debug("" + serviceName + "" + AGSIPUtil.getFQLocalHost());
				logger.debug(output);
				result = false;
			}
			else
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			logger.debug("" + serviceName + "" + AGSIPUtil.getFQLocalHost());
			// Any exception while running the command counts as a failed kill.
			result = false;
		}
		return result;
	}

}
