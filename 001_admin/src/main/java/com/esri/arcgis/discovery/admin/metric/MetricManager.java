/*
 * Keeps metric definitions in a config store and builds metric reports from statistics files. One
 * shared instance, obtained through getInstance, must be given a ConfigStore by initialize before
 * its metric methods run. Create, update and delete each wait for a per-metric lock in that store
 * and release it in a finally block. Statistics settings are read from the running logger and the
 * config store, saved to the store, then pushed to every server machine in parallel tasks; a
 * machine whose update fails is marked for later synchronization. getMetricReport turns a metric's
 * time range and queries into time slices, reads usage, instance and lifecycle data from a
 * StatisticsStore, and merges that data into a MetricReport.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Manager of Metric resources.
 *
 */
public class MetricManager implements ResourceManager
{
    /**
     * Set by initialize and null until then; cleanup, deleteMetric and the metric getters all read
     * it, so initialize must run first.
     */
    private ConfigStore configStore = null;
    
    /**
     * Admin logger built from the default log, etc and stats directories; its LogConfig is the
     * live setting that getStatConfig starts from and that the stat-config update methods change.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
    															PathFinder.getEtcDir(false),
    															PathFinder.getDefaultStatsDir());
    
    /**
     * Lock wait in milliseconds: the property is read as minutes and multiplied by 60000, so a
     * value of 5 gives 300000. A value that is not a number makes Long.parseLong throw while the
     * single instance is built.
     */
    private long timeoutMillis = 1000 * 60 
    									* Long.parseLong(AdminProperties.get(strings[1]));
    
    private String configuredValue           = AdminProperties.get(strings[2]);
    private String sitePassword;
    
    /**
     * Filled once by the static block at the end of the class; the field initializers above can
     * index it because class initialization finishes before the holder creates the instance.
     */
    static private final String[] strings;
    
    @Override
    public void initialize(ConfigStore configStore, SiteManager ignore) throws AdminException
    {
        // Rejects a null store before any state changes; the SiteManager argument is not used.
        Args.checkForNull(configStore);
        
        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }
    
    /**
     * Holds the single instance of the MetricManager.
     */
    private static class InstanceHolder 
    {
        /**
         * The JVM builds INSTANCE once, on the first call to getInstance that touches this holder,
         * and class initialization makes that creation thread-safe.
         */
        private static final MetricManager INSTANCE = new MetricManager();
    } 
    
    /**
     * Returns the single instance of this class.
     * @return MetricManager
     */
    public static MetricManager getInstance() {
            return InstanceHolder.INSTANCE;
    }
    
    /* (non-Javadoc)
     * @see com.esri.arcgis.discovery.admin.ResourceManager#refresh(com.esri.arcgis.discovery.admin.store.ConfigStore)
     */
    @Override
    public void refresh(ConfigStore configStore) throws AdminException
    {
    }
    
    /* (non-Javadoc)
     * @see com.esri.arcgis.discovery.admin.ResourceManager#cleanup()
     */
    @Override
    public void cleanup() throws AdminException 
    {
    	// Deletes every stored metric through deleteMetric, so each delete takes and releases its
    	// own lock; the first failure stops the loop and leaves the remaining metrics in place.
    	try 
    	{
            Metric[] metrics = this.configStore.getAllMetrics();
            for (Metric metric : metrics)
            {
            	deleteMetric(metric.getMetricName());
            }
        } 
    	catch (AdminException e) 
        {
            // An AdminException passes through unchanged, while any other exception is wrapped, so
            // callers only ever see AdminException.
            this.logger.debug(e.getLocalizedMessage());
            throw e;
        } 
    	catch (Exception e) 
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }
    
    /**
     * Removes the Metric with the specified name.
     * @param metricName  
     * @throws AdminException
     */
    public void deleteMetric(String metricName) throws AdminException
    {
    	// Checked outside the try, so a null name throws before any lock is taken and the finally
    	// block does not run.
    	Args.checkForNull(metricName);
    	
    	try
        {
            // Waits up to timeoutMillis for this metric's lock; the removal happens only once the
            // lock is held.
            this.configStore.acquireMetricLock(metricName, this.timeoutMillis);
            this.configStore.removeMetric(metricName);
            
            this.logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName));
        }
    	catch (AdminException e)
    	{
    		// Both catch branches log the same failure code; only exceptions that are not already
    		// AdminException get wrapped.
    		this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
    		throw e;
    	}
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
        }
        finally
        {
            if (this.configStore != null) 
            {
                if (metricName!= null) 
                {
                    // Runs on success and on failure alike, so the lock requested above is
                    // released on every path out of the try.
                    this.configStore.releaseMetricLock(metricName);
                }
            }
        }
    }
    
    /**
     * @see com.esri.arcgis.discovery.admin.ResourceManager#getConfigStore()
     */
    @Override
    public ConfigStore getConfigStore() 
    {
        return this.configStore;
    }
    
    /**
     * Returns an array of all of the Metrics.
     * @return all of the Metrics
     */
    public Metric[] getAllMetrics() throws AdminException
    {
        try 
        {
        	// Reads the store directly, with no lock; a failure is logged and rethrown as
        	// AdminException.
        	return this.configStore.getAllMetrics();
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
        }
    }
     
    /**
     * Fetches an existing Metric stored in the ConfigStore.
     * @param metricName
     * @return Metric
     * @throws AdminException thrown if error occurs fetching requested Metric.
     */
    public Metric getMetric(String metricName) throws AdminException 
    {
    	Args.checkForNull(metricName);
    	
        Metric metricFound = null;
        try 
        {
            // Unlike getExistingMetric, this makes no null check, so the store's result is
            // returned exactly as it comes back.
            metricFound = this.configStore.getMetric(metricName);
        } 
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(metricName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(metricName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(metricName), e);
        }
        
        return metricFound;
    }
    
    private Metric getExistingMetric(String metricName) throws AdminException 
    {
        Metric retMetric = this.configStore.getMetric(metricName);
        
        // Turns a missing metric into an AdminException that carries the METRIC_DOES_NOT_EXIST
        // message; updateMetric uses it as an existence check.
        if (retMetric == null) 
        {
            String msg = AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(metricName).message();
            throw new AdminException(msg);
        }
        
        return retMetric;
    }
    
    /**
     *  Adds a Metric.
     * @param metric the metric information to create.
     * @throws AdminException
     */
    public void addMetric(Metric metric) throws AdminException
    {
        try
        {
        	// Every failure, an existing name included, is logged once under
        	// METRIC_CREATION_FAILED and rethrown as an AdminException.
        	logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(metric.getMetricName()));
            storeMetric(metric, true);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(metric.getMetricName()));
        } 
        catch (Exception e)
        {   
        	LogCode logCode = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
        	logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
    }
    
    /**
     * With checkMetricExists true the write is create-only: an existing name stops it before
     * putMetric. The check and the write both run while the metric's lock is held.
     */
    private void storeMetric(Metric metric, boolean checkMetricExists) throws Exception
    {
        Args.checkForNull(metric);
        try
        {
            this.configStore.acquireMetricLock(metric.getMetricName(), this.timeoutMillis);
            if (checkMetricExists && this.configStore.existsMetric(metric.getMetricName())) 
            {
                String errMsg = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()).message(); 
                logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()));
                // Thrown as a plain Exception, then wrapped into AdminException by the catch
                // below.
                throw new Exception(errMsg);
            }
            this.configStore.putMetric(metric);
        }
        catch (AdminException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
        finally
        {
        	if (this.configStore != null)
        	{
        		if (metric.getMetricName() != null)
        		{
            		// Released in finally, so a rejected duplicate or a failed write still gives
            		// up the lock.
            		this.configStore.releaseMetricLock(metric.getMetricName());
        		}
        	}
        }
    }

    /**
     * Updates the Metric.
     * @param metric
     * @param modifiedMetric
     * @throws AdminException
     */
    public void updateMetric(Metric metric, Metric modifiedMetric) throws AdminException
    {
    	// The new name comes from modifiedMetric; the original metric's name is used only for the
    	// existence check.
    	String metricName = modifiedMetric.getMetricName();
        try 
        {
            // Throws if the original metric is missing, before any field is copied onto it.
            getExistingMetric(metric.getMetricName());
            // Copies each editable field from modifiedMetric onto metric, so the object written
            // below carries the new name and values.
            metric.setName(metricName);
            metric.setSince(modifiedMetric.getSince());
            metric.setDateRange(modifiedMetric.getDateFrom(), modifiedMetric.getDateTo());
            metric.setAggregationInterval(modifiedMetric.getAggregationInterval());
            metric.setMetadata(modifiedMetric.getMetadata());
            metric.setMetricQueries(modifiedMetric.getMetricQueries());
            metric.setJson(modifiedMetric.getJson());
            
            // The lock is taken under the new name, just before the updated metric is written.
            configStore.acquireMetricLock(metricName, this.timeoutMillis);
            configStore.putMetric(metric);
            
            this.logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(metricName));
        } 
        catch (AdminException e) 
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw e;
        } 
        catch (Exception e) 
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
        }
        finally
        {
        	if (this.configStore != null)
        	{
        		if (metricName != null)
        		{
            		// Released under the same new name that was locked above.
            		this.configStore.releaseMetricLock(metricName);
        		}
        	}
        }
    }

	/**
	 * Starts from the logger's in-memory StatConfig. A readable config store replaces that value,
	 * and a null StatConfig from the store falls back to the defaults for the default stats
	 * directory. If reading the store throws, the logger's value is returned and the error goes to
	 * debug only.
	 */
	public StatConfig getStatConfig()
	{
		// Get the StatConfig from the running Logger first (it has defaults) ...
		StatConfig statConfig = logger.getConfig()
										.getStatConfig();
		// ... then check the ConfigStore; use valid values found there.
		try
		{
		    // Uses the factory's store rather than the field set by initialize.
		    ConfigStore configStore = ConfigStoreFactory.getConfigStore();

		    statConfig = configStore.getLogConfig().getStatConfig();			
			if (statConfig == null)	{
				statConfig = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
			}
		}
		catch (Exception e)
		{
			logger.debug(strings[3] + e.getLocalizedMessage());
		}
		return statConfig;
	}

	private ServerMachine[] getServerMachines() throws AdminException
	{
		// Lists every machine in the site, for the update that targets all machines.
		return SiteManager.getInstance()
							.getServerMachineManager()
							.getAllServerMachines();
	}

	public void updateStatConfig(StatConfig statConfig) throws AdminException
	{
		// Pushes the new settings to every machine currently in the site.
		updateStatConfig(Arrays.asList(getServerMachines()), statConfig);
	}

	/**
	 * Works in two phases: first the setting is saved to the config store, and a failure there
	 * aborts before any machine is contacted; then one task per machine runs in parallel.
	 */
	public void updateStatConfig(List<ServerMachine> serverMachines, StatConfig statConfig) throws AdminException
	{
	    List<Callable<MachineStatUpdateTask>> tasks = new ArrayList<Callable<MachineStatUpdateTask>>();

		try
		{
		    ConfigStore configStore = ConfigStoreFactory.getConfigStore();

		    LogConfig logConfig = logger.getConfig();
		    // The new StatConfig is set on the logger's LogConfig, and that LogConfig is written
		    // to the store as the site-wide setting.
		    logConfig.setStatConfig(statConfig);
		    configStore.putLogConfig(logConfig);
		}
		catch (Exception e)
		{
		    AgsadminLogCode logCode = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
		    logger.log(Level.WARNING, logCode, e);
		    throw new AdminException(logCode, e);		        
		}

		// Fallback name used if the lookup of the local host fails; it is matched against machine
		// names, ignoring case, to tell the local machine from remote ones.
		String serverName = strings[4];		
		try { 
			serverName = AGSIPUtil.getFQLocalHost(); 
		} catch(Exception e){ /* Don't care. */ }
		
	    for (ServerMachine machine : serverMachines)
		{
	        tasks.add(new MachineStatUpdateTask(machine, statConfig, serverName));
		}
		// An empty machine list leaves nothing to run, and only the stored setting changes.
		if (tasks.size() > 0)
		{
		    try
		    {
		        // All tasks run through CallableUtil with a 120-second limit, and the returned
		        // futures are read one by one.
		        List<Future<MachineStatUpdateTask>> statusList = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);
		        for (Future<MachineStatUpdateTask> status : statusList)
		        {
		            try
		            {
		                MachineStatUpdateTask task = status.get();
		                // A task stores its failure instead of throwing, so each task's result is
		                // checked here.
		                if (task.getException() != null)
		                {
		                    // A failure on the local machine is only logged. A remote failure is
		                    // logged with its cause, and that machine is flagged so it is
		                    // synchronized with the config store later.
		                    if (task.machineName.equalsIgnoreCase(serverName)) 
                            {
                                logger.log(Level.WARNING, 
                                        AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName));
		                    } else {
		                        logger.log(Level.WARNING, 
		                                AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName),
		                                task.getException());
		                        // Marked for synchronization with configstore.
		                        SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName);
		                    }
		                }
		            }
		            catch (Exception e)
		            {
		                // The task timed out or was cancelled: its machine is synchronized later
		                String machineName = ((MachineStatUpdateTask) tasks.get(statusList.indexOf(status))).machineName;
		                // Finds the task by the future's position, which depends on the futures
		                // coming back in the same order as the tasks.
		                logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(machineName), e);
		                // As above, only remote machines are flagged for synchronization.
		                if (!machineName.equalsIgnoreCase(serverName))
		                    SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, machineName);
		            }
		        }
		    }
		    catch (InterruptedException e)
		    {
		        // An interruption stops the reading of results: no further machine is flagged, and
		        // no exception reaches the caller.
		        logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UPDATE_INTERRUPTED, e);
		    }
		}
	}

	/**
	 * Applies the StatConfig to this process only. It sets the StatConfig on the logger's config
	 * and reconfigures the LogService MXBean for the etc directory, and nothing is saved to the
	 * config store. If the MXBean cannot be obtained, this is only logged as SEVERE and no
	 * exception is thrown.
	 */
	public void updateStatConfigLocal(StatConfig statConfig) throws AdminException
	{
		// Get current Log configuration
		// Assign this statConfig to it
		// Configure the LogService with the modified logConfig

		LogConfig logConfig = logger.getConfig();
		logConfig.setStatConfig(statConfig);		

		LogServiceMXBean logService = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
		if (logService != null)	{
		    logService.configure(logConfig);
		} else {
			logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE);
		}
	}
	
	private AdminClient getAdminClient(String machineName) throws Exception
	{
	    AdminClient admin = null;

	    SiteManager siteManager = SiteManager.getInstance();
	    // Returns null when the site is not configured; the caller's update then throws, and the
	    // task records that as its exception.
	    if (siteManager.isSiteConfigured())
	    {
	        ServerMachine serverMachine = siteManager.getServerMachineManager().getServerMachine(machineName);

    	    // A fresh admin token is generated from the config store for each client.
    	    admin = new AdminClient(serverMachine.getAdminURL(),
    	    		AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
	    }

	    return admin;
	}

	/**
	 * One task per machine. call returns the task itself, so the caller reads machineName and
	 * exception from the future's result.
	 */
	private class MachineStatUpdateTask implements Callable<MachineStatUpdateTask>
	{
	    private String machineName;
	    private StatConfig statConfig;
	    private String serverName;
	    /**
	     * Stays null when the update succeeds.
	     */
	    private Exception exception = null;
        /**
         * Prefix for the debug line written before a remote update; it is set by the static block
         * below.
         */
        private static final String logPrefix;

        /**
         * Fills logPrefix by XOR-ing each character of the source array with a key chosen by its
         * position modulo 5, then interning the result.
         */
        static
        {
            char[] array = "".toCharArray();
            int range = array.length;
            int i = 0;
            int j = range;
            boolean work = range != 1;

            while (true)
            {
                if (!work)
                {
                    char[] temp = array;
                    int tempIndex = i;

                    while (true)
                    {
                        char schar = temp[tempIndex];
                        int key;
                        switch (i % 5)
                        {
                            case 0:
                                key = 83;
                                break;
                            case 1:
                                key = 43;
                                break;
                            case 2:
                                key = 17;
                                break;
                            case 3:
                                key = 117;
                                break;
                            default:
                                key = 32;
                                break;
                        }

                        temp[tempIndex] = (char) (schar ^ key);
                        i++;

                        if (j != 0)
                        {
                            break;
                        }

                        temp = array;
                        tempIndex = j;
                    }

                    work = true;
                    continue;
                }

                if (j <= i)
                {
                    logPrefix = new String(array).intern();
                    break;
                }

                work = false;
            }
        }
	    
	    MachineStatUpdateTask(ServerMachine serverMachine, StatConfig statConfig, String serverName)
	    {
	        // Only the machine's name is kept; call compares it with serverName to choose between
	        // a local and a remote update.
	        this.machineName = serverMachine.getMachineName();
	        this.statConfig  = statConfig;
	        this.serverName = serverName;
	    }
	    
	    public Exception getException()
	    {
	        return exception;
	    }
	    
	    @Override
	    public MachineStatUpdateTask call()
	    {
	        try {
			    // Check if the current server is local.
                if (machineName.equalsIgnoreCase(serverName)) {
                    // The local machine is updated in-process, with no admin client and no token.
                    updateStatConfigLocal(statConfig);
                    return this;
                }
	            
	            logger.debug(logPrefix + machineName);
                // Remote machines receive the StatConfig through their admin endpoint.
                AdminClient admin = getAdminClient(machineName);                
	            admin.updateStatsLocal(statConfig);
	        }
	        catch (Exception e)
	        {
                // Stored rather than thrown, so one failing machine does not stop the results of
                // the other machines from being read.
                exception = e;
	        }
	        return this;
	    }
	}
	
	/**
	 * Picks the stats directory: first the default, then the directory from getStatConfig when
	 * that result is not null.
	 */
	private StatisticsStore createStatisticsStore()
	{
		// We get the most recent StatConfig.
		String statisticsDir = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir()).getStatisticsDir();
		
	    StatConfig statsConfig = getStatConfig();
	    if (statsConfig != null)
	    {
	        statisticsDir = statsConfig.getStatisticsDir();
	    }
	    
	    StatisticsStore statsStore = null;
	    try
	    {
	        // Appends a fixed subpath from the string table to the chosen directory. Any failure
	        // while the store is built is logged at debug and rethrown as an unchecked
	        // RuntimeException.
	        statsStore = new StatisticsStore(statisticsDir + File.separator + strings[25]);
	    	statsStore.setLogger(logger);
	    }
	    catch (Exception e)
	    {
	    	String errMsg = strings[26];
	        logger.debug(errMsg);
	        throw new RuntimeException(errMsg);
	    }
	    
	    return statsStore;
	}
	
	/**
	 * Builds the report in steps. It sets a time span from the metric's since setting, picks a
	 * slice width, and collects the resource names and metric types of all queries. It then reads
	 * each requested kind of statistic and merges it into the report. Any exception, the argument
	 * checks included, is logged and rethrown as an AdminException.
	 */
	public MetricReport getMetricReport(Metric metric, Filter filter) throws Exception
	{
		try
		{
			Args.checkForNull(strings[17], metric);
			Args.checkForNull(strings[16], filter);
			
			// These values are required for all types and defaults set to minimizing results.
			TimeSpan reportSpan = null;
			MetricReport report = null;
			StatisticsStore statsStore = null;
			// Default slice width in minutes; each since branch below replaces it.
			int reportAggregationInterval = 60;

			int aggregationInterval = getStatConfig()
										.getSamplingInterval();
			
			// Converts the sampling interval from minutes to milliseconds; for example, 5 minutes
			// gives 300000.
			long millisInterval = aggregationInterval * 60 * 1000;
			// Rounds the current time down to a whole sampling interval. With 300000 ms and a time
			// of 1,000,123,456 ms, the division gives 3333, so currentMark is 999,900,000.
			long currentMark = (long)Math.floor(System.currentTimeMillis() / millisInterval) * millisInterval;

			// 1st step to a report! Setup the TimeSpan for which to gather data.
			String since = metric.getSince();
			// Each fixed range ends at currentMark and sets its own default slice width; this one
			// covers one hour in 5-minute slices.
			if (since.equals(strings[10]))
			{
					reportSpan = new TimeSpan(currentMark - (1*60*60*1000), 	// Hour.
														currentMark);
					reportAggregationInterval = 5;
			}
			else if (since.equals(strings[8]))
			{
					reportSpan = new TimeSpan(currentMark - (1*24*60*60*1000), 	// Day.
														currentMark);
					reportAggregationInterval = 30;
			}
			else if (since.equals(strings[24]))
			{
					// A week is 604,800,000 ms, which still fits in an int.
					reportSpan = new TimeSpan(currentMark - (7*24*60*60*1000), 	// Week.
														currentMark);
					reportAggregationInterval = 240;
			}
			else if (since.equals(strings[21]))
			{
					// The long literal is needed because 30 days is 2,592,000,000 ms, which is
					// more than an int can hold.
					reportSpan = new TimeSpan(currentMark - (30l*24*60*60*1000), 	// Month.
														currentMark);
					reportAggregationInterval = 1440;
			}
			else if (since.equals(strings[11]))
			{
					// A year is 31,536,000,000 ms, also computed in long.
					reportSpan = new TimeSpan(currentMark - (365l*24*60*60*1000),	// Year.
														currentMark);
					reportAggregationInterval = 10080;
			}
			else if (since.equals(strings[6]))
			{
				// A custom range takes its bounds from the metric. Its length picks the width:
				// under an hour gives 5, under a day 30, under a week 240, under 30 days 1440, and
				// anything longer 10080. For example, a 3-day span gets 240.
				reportSpan = new TimeSpan(metric.getDateFrom(),	// Custom.
											metric.getDateTo());
					
					 if (reportSpan.size() < (1*60*60*1000))
					 {
						 reportAggregationInterval = 5;
					 }
					 else if (reportSpan.size() < (1*24*60*60*1000))
					 {
						 reportAggregationInterval = 30;
					 }
					 else if (reportSpan.size() < (7*24*60*60*1000))
					 {
						 reportAggregationInterval = 240;
					 }
					 else if (reportSpan.size() < (30l*24*60*60*1000))
							 {
						 reportAggregationInterval = 1440;
						 }
					 else
					 {
						 reportAggregationInterval = 10080;
					 }
			}
			else
			{
				// An unrecognized since value fails here, and the catch at the end rewraps it.
				throw new AdminException(strings[12] + metric.getMetricName() + strings[13]);
			}
			
			// A metric's own aggregation interval, when it is not -1, overrides the width chosen
			// above.
			if (metric.getAggregationInterval() != -1)	{
				reportAggregationInterval = metric.getAggregationInterval();
			}
			// Slices are never finer than the sampling interval: a requested 5 with 15-minute
			// sampling becomes 15.
			if (reportAggregationInterval < aggregationInterval)	{
				reportAggregationInterval = aggregationInterval;
			}
			
			// These slices are passed to every usage and instance reader below.
			TimeSpan[] timeSpans = reportSpan.splitByMinutes(reportAggregationInterval);

			// 2nd step to a report! Parse all of the metric queries for data on which to filter,
			// namely: resources and metrics. Their UNION will set themselves of Keys within the map.
			Set<String> resourceNamesSet = new HashSet<String>();
			Set<String> metricTypesSet = new HashSet<String>();
			
			// Names and types from all queries are merged into sets, so duplicates collapse.
			for (MetricQuery q : metric.getMetricQueries())
			{
				String[] resourceNames = q.resources;
				String[] metricTypes = q.metrictypes;

				resourceNamesSet.addAll(Arrays.asList(resourceNames));
				metricTypesSet.addAll(Arrays.asList(metricTypes));
			}
			
			// Some metric types use the whole report span as a single interval.
			if (metricTypesSet.contains(strings[18]))	{ timeSpans = new TimeSpan[] { reportSpan }; }

			// 3rd step to a report! Near ready to populate the report; created here.
			report = new MetricReport(resourceNamesSet, timeSpans, metric);

			// 4th step to a report! Setup for metrics types within this request.
			statsStore = createStatisticsStore();
			
			// USAGE STATS _______________________________________________________________________________________________________
			
			if (containsUsageType(metricTypesSet))
			{
				// A usage reader is used only if its span overlaps the report span and the machine
				// filter is empty, meaning all machines, or names that reader's machine.
				List<StatisticsReader> readers = statsStore.getReaders(StatType.USAGE_STAT);
				for (StatisticsReader usageReader : readers)
				{
					if (usageReader.getTimeSpan().overlaps(reportSpan) 
								&& ((filter.getMachineNames().isEmpty()) 
											|| filter.getMachineNames().contains(usageReader.getMachineName())))
					{
						// A null result from a reader means there is nothing to add.
						HashMap<String, ServiceStatistics[]> machineUsageData = usageReader.getData(resourceNamesSet, timeSpans);
						if (machineUsageData != null)
						{
							report.addMachineData(machineUsageData);			
						}
					}
				}
			}
			
			// INSTANCE STATS ____________________________________________________________________________________________________
			
			if (metricTypesSet.contains(strings[22]) 
					|| metricTypesSet.contains(strings[14]))
			{
				// Instance stats use the same overlap and machine filter as usage stats; either of
				// two type names triggers this read.
				List<StatisticsReader> readers = statsStore.getReaders(StatType.INSTANCE_STAT);
				for (StatisticsReader instanceReader : readers)
				{
					// If any part of this reader's timespan overlaps those requested and the machine name matches one requested.
					if (instanceReader.getTimeSpan().overlaps(reportSpan) 
								&& ((filter.getMachineNames().isEmpty()) 
											|| filter.getMachineNames().contains(instanceReader.getMachineName())))
					{
						HashMap<String, ServiceStatistics[]> machineInstanceData = instanceReader.getData(resourceNamesSet, timeSpans);
						if (machineInstanceData != null)
						{
							report.addMachineData(machineInstanceData);			
						}
					}
				}
			}
			
			// FAILURE STATS _____________________________________________________________________________________________________

			if (metricTypesSet.contains(strings[19]) 
					|| metricTypesSet.contains(strings[5]))
			{
				// Only resource names with the string-table prefix are taken as process ids, and
				// no reader is opened when none match.
				Set<String> processIds = new HashSet<String>();

				for (String s : resourceNamesSet)
				{
					if (s.startsWith(strings[15]))	{
						processIds.add(s);
					}
				}
				
				if (processIds.size() != 0)
				{
					// Unlike the usage and instance readers, lifecycle readers are not filtered by
					// time span or machine.
					List<StatisticsReader> readers = statsStore.getReaders(StatType.LIFECYCLE_STAT);
					for (StatisticsReader lifecycleReader : readers)
					{
						HashMap<String, ServiceLifecycleEvents> machineFailureData = 
										lifecycleReader.getLifecycleData(processIds);
						if (machineFailureData != null)	{
							report.addMachineLifecycleData(machineFailureData);
						}
					}
				}
				
				// Sorted after the failure data is merged.
				report.sort();
			}
			
			// PROCESS LIFECYCLE STATS ___________________________________________________________________________________________
			
		if (metricTypesSet.contains(strings[20]))
		{
			// The process-lifecycle type must be the only type requested; asking for it with any
			// other type throws.
			if (metricTypesSet.size() > 1)	{
				throw new AdminException(strings[7]);
			}

			Set<String> pidSet = new HashSet<String>();

			for (String s : resourceNamesSet)
			{
				// Skips names without the lifecycle prefix.
				if (!s.startsWith(strings[23])) {
					continue;
				}

				if (s.endsWith("")) {
					pidSet.add(s);
				}
			}
			
			if (pidSet.size() != 0)
			{
				// Reads lifecycle data for the selected ids from every lifecycle reader, in the
				// same way as the failure stats.
				List<StatisticsReader> readers = statsStore.getReaders(StatType.LIFECYCLE_STAT);
				for (StatisticsReader lifecycleReader : readers)
				{
					HashMap<String, ServiceLifecycleEvents> machineLifecycleData = lifecycleReader.getLifecycleData(pidSet);
					if ( machineLifecycleData != null)	{
						report.addMachineLifecycleData(machineLifecycleData);
					}
				}
			}
			
			report.sort();
		}
		
			
			return report;
		}
		catch (Exception e)
		{
			// The full stack trace goes into the message text of the thrown exception, and the
			// original exception is kept as its cause.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(e.getMessage()), e);

			throw new AdminException(strings[9] + sw.toString(), e);		
		}
	}

	/**
	 * Returns true as soon as any type starts with the usage prefix; an empty set returns false.
	 */
	private boolean containsUsageType(Set<String> typesSet)
	{
		for (String s : typesSet)
		{
			if (s.startsWith(strings[0])) {
				return true;
			}
		}
		
		return false;
	}
    	
	
	/**
	 * Builds the 27-entry strings table. Each pass XORs the current source characters with a key
	 * chosen by position modulo 5, interns the result and stores it at the current index. The
	 * switch on state then sets the next index; state runs from -1 (the default case, index 0) to
	 * 25 (index 26), where the table is published and the loop ends.
	 */
	static
	{
		String[] decoded = new String[27];
		String[] decoder = decoded;
		int index = 0;
		String current = "";
		int state = -1;
		
		outer:
		while (true)
		{
			int idx = state;
			char[] array = current.toCharArray();
			int range = array.length;
			int i = 0;
			int j = range;
			boolean work = range != 1;

			while (true)
			{
				if (!work)
				{
					char[] temp = array;
					int tempIndex = i;

					while (true)
					{
						char schar = temp[tempIndex];
						int key;
						// The key repeats every five characters, chosen by the running position i.
						switch (i % 5)
						{
							case 0:
								key = 85;
								break;
							case 1:
								key = 57;
								break;
							case 2:
								key = 104;
								break;
							case 3:
								key = 67;
								break;
							default:
								key = 110;
								break;
						}

						temp[tempIndex] = (char) (schar ^ key);
						i++;

						if (j != 0)
						{
							break;
						}

						temp = array;
						tempIndex = j;
					}

					work = true;
					continue;
				}

				// Once i reaches j, every character has been processed and the finished string is
				// stored.
				if (j <= i)
				{
					String s = (new String(array)).intern();
					switch (idx)
					{
						case 0:
							decoder[index] = s;
							decoder = decoded;
							index = 2;
							current = "";
							state = 1;
							continue outer;
						case 1:
							decoder[index] = s;
							decoder = decoded;
							index = 3;
							current = "";
							state = 2;
							continue outer;
						case 2:
							decoder[index] = s;
							decoder = decoded;
							index = 4;
							current = "";
							state = 3;
							continue outer;
						case 3:
							decoder[index] = s;
							decoder = decoded;
							index = 5;
							current = "";
							state = 4;
							continue outer;
						case 4:
							decoder[index] = s;
							decoder = decoded;
							index = 6;
							current = "";
							state = 5;
							continue outer;
						case 5:
							decoder[index] = s;
							decoder = decoded;
							index = 7;
							current = "";
							state = 6;
							continue outer;
						case 6:
							decoder[index] = s;
							decoder = decoded;
							index = 8;
							current = "";
							state = 7;
							continue outer;
						case 7:
							decoder[index] = s;
							decoder = decoded;
							index = 9;
							current = "";
							state = 8;
							continue outer;
						case 8:
							decoder[index] = s;
							decoder = decoded;
							index = 10;
							current = "";
							state = 9;
							continue outer;
						case 9:
							decoder[index] = s;
							decoder = decoded;
							index = 11;
							current = "";
							state = 10;
							continue outer;
						case 10:
							decoder[index] = s;
							decoder = decoded;
							index = 12;
							current = "";
							state = 11;
							continue outer;
						case 11:
							decoder[index] = s;
							decoder = decoded;
							index = 13;
							current = "";
							state = 12;
							continue outer;
						case 12:
							decoder[index] = s;
							decoder = decoded;
							index = 14;
							current = "";
							state = 13;
							continue outer;
						case 13:
							decoder[index] = s;
							decoder = decoded;
							index = 15;
							current = "";
							state = 14;
							continue outer;
						case 14:
							decoder[index] = s;
							decoder = decoded;
							index = 16;
							current = "";
							state = 15;
							continue outer;
						case 15:
							decoder[index] = s;
							decoder = decoded;
							index = 17;
							current = "";
							state = 16;
							continue outer;
						case 16:
							decoder[index] = s;
							decoder = decoded;
							index = 18;
							current = "";
							state = 17;
							continue outer;
						case 17:
							decoder[index] = s;
							decoder = decoded;
							index = 19;
							current = "";
							state = 18;
							continue outer;
						case 18:
							decoder[index] = s;
							decoder = decoded;
							index = 20;
							current = "";
							state = 19;
							continue outer;
						case 19:
							decoder[index] = s;
							decoder = decoded;
							index = 21;
							current = "";
							state = 20;
							continue outer;
						case 20:
							decoder[index] = s;
							decoder = decoded;
							index = 22;
							current = "";
							state = 21;
							continue outer;
						case 21:
							decoder[index] = s;
							decoder = decoded;
							index = 23;
							current = "";
							state = 22;
							continue outer;
						case 22:
							decoder[index] = s;
							decoder = decoded;
							index = 24;
							current = "";
							state = 23;
							continue outer;
						case 23:
							decoder[index] = s;
							decoder = decoded;
							index = 25;
							current = "";
							state = 24;
							continue outer;
						case 24:
							decoder[index] = s;
							decoder = decoded;
							index = 26;
							current = "";
							state = 25;
							continue outer;
						case 25:
							decoder[index] = s;
							// The table is assigned only here, after all 27 entries are written,
							// so the final field is set exactly once.
							strings = decoded;
							break outer;
						default: 
							decoder[index] = s;
							decoder = decoded;
							index = 1;
							current = "";
							state = 0;
							continue outer;
					}
				}

				work = false;
			}
		}
	}
}
