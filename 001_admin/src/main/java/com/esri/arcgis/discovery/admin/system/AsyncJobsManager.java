package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <code>AsyncJobsManager</code> class objects manage jobs that need to be executed
 * asynchronously and their status related information.
 * <p>The singleton instance of the <code>AsyncJobsManager</code> can be obtained
 * via the <code>AsyncJobsManager.getInstance</code> method.</p>
 */
public class AsyncJobsManager implements ResourceManager {
		
	/** The config store in which job info is persisted. */
	private static ConfigStore jobStore;	
    
    /** The job identifier key name. */
    public static final String JOB_ID = "jobid";    
    
    /** The job status key name.*/
    public static final String STATUS = "status";    
        
    /** The total steps key name. */
    public static final String TOTAL_STEPS = "totalsteps";	
	
    /** The current step key name. */
    public static final String CURRENT_STEP = "currentstep";
	
    /** The stepInfo key name. */
    public static final String STEP_INFO = "stepInfo";    		
    
    /** The starttime key name. */
    public static final String START_TIME = "starttime";    
    
    /** The endtime key name. */
    public static final String END_TIME = "endtime";    
    
    /** The name key name. */
    public static final String JOB_NAME = "name";    
    
    /** Designates whether job result is available or not. */
    public static final String RESULTS_AVAILABLE = "resultsAvailable";    
    
    /** Key under which job errors are stored. */
    public static final String ERRORS = "messages";    
    
    /** The key under which cluster startup/shutdown reports for async jobs are stored. */
    public static final String REPORTS = "serviceStartupResults";
    
	/** The key under which operation result for an async job is stored. */
	public static final String OPERATION_RESPONSE = "operationResponse";

	/** The Logger object for the AsyncJobManager. */
	private static Logger logger;
	
	/** The pushed config store object. */
	private static ConfigStore pushedConfigStore; 	
	
    /** The job async flag. */
    static ThreadLocal<Boolean> jobAsyncFlag;
    
    /** The current job id. */
    static ThreadLocal<String> currentJobId;
    
    /** The current job status. */
    static ThreadLocal<AsyncJobStatus> currentJobStatus;

	/**
	 * A wrapper class that maintains a singleton instance of
	 * <code>AsyncJobsManager</code>.
	 */
	private static class InstanceHolder {
		private final static AsyncJobsManager instance = new AsyncJobsManager();
	}

	/**
	 * Returns the singleton instance of <code>AsyncJobsManager</code>.
	 *
	 * @return the instance
	 */
	public static AsyncJobsManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#initialize(
	 *	com.esri.arcgis.discovery.admin.store.ConfigStore
	 *	com.esri.arcgis.discovery.admin.SiteManager)
	 */
	@Override
	public void initialize(ConfigStore jobStore, SiteManager siteMgr) 
		throws AdminException {
		
		Args.checkForNull(jobStore);		
		AsyncJobsManager.jobStore = jobStore;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#refresh(
	 * 	com.esri.arcgis.discovery.admin.store.ConfigStore)
	 */
	@Override
	public void refresh(ConfigStore cfgStore) throws AdminException {		
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#cleanup()
	 */
	@Override
	public void cleanup() throws AdminException {
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#getConfigStore()
	 */
	@Override
	public ConfigStore getConfigStore() {
		return jobStore;
	}	
	
	/**
	 * Submits an operation to be executed asynchronously.
	 *
	 * @param name the name of the job
	 * @param target the target object on which the operation is invoked
	 * @param operationMethod the operation method to invoke
	 * @param parameters the parameters to pass to the method
	 *
	 * @return the job id for the submitted operation
	 *
	 * @throws AdminException the admin exception
	 */
	public String submitOperation(final String name, final Object target,
									final Method operationMethod, 
									final Object... parameters)
		throws AdminException {
		
		final String jobId = "" + UUID.randomUUID();
		// insert a blank job record
		jobStore.putAsyncJob(jobId);
		final AdminOperationContext ctx =
			AdminOperationContextManager.getContext();
		jobStore.putAsyncJobAttr(jobId, attributeKeys[7], 
										operationMethod.getName());
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		executorService.execute(new Runnable() {
			private static final String[] jobAttrKeys;

			static {
				String[] decoded = new String[5];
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
										mask = 127;
										break;
									case 1:
										mask = 16;
										break;
									case 2:
										mask = 82;
										break;
									case 3:
										mask = 104;
										break;
									default:
										mask = 96;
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
									jobAttrKeys = decoded;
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

			@Override
			public void run() {
				jobAsyncFlag.set(true);
				currentJobId.set(jobId);
				// key stored with the exit date, depends on how the job ended
				String exitKey = jobAttrKeys[0];
				try {
					AdminOperationContextManager.attachCurrentThreadToContext(ctx);
					jobStore.putAsyncJobName(jobId, name);
					jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
					jobStore.putAsyncJobAttr(jobId, jobAttrKeys[1], 
										operationMethod.getName());
					jobStore.putAsyncJobAttr(jobId, jobAttrKeys[2], new Date());
					operationMethod.invoke(target, parameters);
					if (jobStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
						jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
					} else {
						jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
					}
					exitKey = jobAttrKeys[4];
					
				} catch (Exception ex) {					
					try {
						// add exception message as error
						Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
						writeAsyncJobError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
						if (jobStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
							jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
						} else {
							jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
						}
					} catch (AdminException ex1) {	
						// Debug log
						logger.debug(ex1.getMessage());
					}
					exitKey = jobAttrKeys[3];
				} finally {
					try {
						jobStore.putAsyncJobAttr(jobId, exitKey, new Date());
					} catch (AdminException ex) {
						ex.printStackTrace();
					}					
					AsyncJobsManager.detachThread();
				}
			}
		});
		executorService.shutdown();		
		return jobId;
	}	
	
	/**
	 * Pushes the config store object so that is can be over-ridden.
	 *
	 * @param cfgStore the config store object
	 */
	public void pushConfigStore(ConfigStore cfgStore) {
		pushedConfigStore = cfgStore;
	}
	
	/**
	 * Removes the previously pushed config store object so that the original
	 * config store object is used.
	 */
	public void removeConfigStore() {
		pushedConfigStore = null;
	}
	
	/**
	 * Removes thread association with the current job. 
	 */
	public static void detachThread() {
		jobAsyncFlag.set(false);
		currentJobId.set(null);
		currentJobStatus.set(null);

	}
	
	/**
	 * Associates the current thread with an already created job.
	 *
	 * @param jobId the job id
	 */
	public static void adoptThread(String jobId) {
		jobAsyncFlag.set(true);
		currentJobId.set(jobId);
	}
	
	/**
	 * Cancels the running job.
	 *
	 * @param jobId the job id
	 * 
	 * @throws AdminException the admin exception
	 */
	public void cancelJob(String jobId) throws AdminException {
		jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLING);
	}
	
	/**
	 * Returns all job identifiers.
	 *
	 * @return the job identifiers
	 * 
	 * @throws AdminException the admin exception
	 */
	public String[] getAllAsyncJobs() throws AdminException {
		return jobStore.getAllAsyncJobs();
	}
	
	/**
	 * Returns the job status for the specified job identifier.
	 *
	 * @param jobId the job identifier
	 *
	 * @return the job status
	 * 
	 * @throws AdminException the admin exception
	 */
	public AsyncJobStatus getJobStatus(String jobId) throws AdminException {
		return jobStore.getAsyncJobStatus(jobId);
	}
	
	/**
	 * Checks if job result is available.
	 *
	 * @param jobId the job identifier
	 *
	 * @return true, if job result is available
	 * 
	 * @throws AdminException the admin exception
	 */
	public boolean isResultAvailable(String jobId) throws AdminException {
		Object asyncResult = jobStore.getAsyncJobResult(jobId);
		if (asyncResult != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the job messages.
	 *
	 * @param jobId the job identifier
	 *
	 * @return the job messages
	 * 
	 * @throws AdminException the admin exception
	 */
	public String[] getJobMessages(String jobId) throws AdminException {
		return jobStore.getAsyncJobMessages(jobId);
	}
	
	/**
	 * Writes an error to the job store.
	 *
	 * @param errorMsg the error message
	 * 
	 * @throws AdminException the admin exception
	 */
	public void writeAsyncJobError(String errorMsg) throws AdminException {
		if (AsyncJobsManager.isJobAsync()) {
			jobStore.putAsyncJobError(currentJobId.get(), 
										trimErrorMessage(errorMsg));
		}
	}
	
	/**
	 * Returns the job errors for the specified job identifier.
	 *
	 * @param jobId the job identifier
	 *
	 * @return the job errors
	 * 
	 * @throws AdminException the admin exception
	 */
	public String[] getJobErrors(String jobId) throws AdminException {
		return jobStore.getAsyncJobErrors(jobId);
	}
	
	/**
	 * Returns the job attributes.
	 *
	 * @param jobId the job identifier
	 *
	 * @return the job attributes
	 * 
	 * @throws AdminException the admin exception
	 */
	public Map<String, Object> getJobAttributes(String jobId) 
		throws AdminException {
		return jobStore.getAsyncJobAttrs(jobId);
	}
	
	/**
	 * Returns the job attribute for the specified key.
	 *
	 * @param jobId the job identifier
	 * @param attrKey the attribute key
	 *
	 * @return the job attribute
	 * 
	 * @throws AdminException the admin exception
	 */
	public Object getJobAttribute(String jobId, String attrKey) 
		throws AdminException {
		return jobStore.getAsyncJobAttr(jobId, attrKey);
	}

	/**
	 * Checks if the current thread is associated with a job.
	 *
	 * @return true, if the thread is associated with a job
	 */
	public static boolean isJobAsync() {
        return jobAsyncFlag.get();
	}
	
	/**
	 * Returns the job id that is associated with the current thread.
	 *
	 * @return the job id
	 */
	public static String getAsyncJobId() {
        return currentJobId.get();
	}
	
	/**
	 * Returns true if the job is cancelled.
	 *
	 * @param throwException the throw exception
	 *
	 * @return true, if job is cancelled
	 * 
	 * @throws AdminException the admin exception
	 * @throws AsyncJobCancelledException the async job cancelled exception
	 */
	public static boolean isJobCancelled(boolean throwException) 
		throws AdminException, AsyncJobCancelledException {
		if (!isJobAsync()) return false;
		if (jobStore.getAsyncJobStatus(currentJobId.get()) == 
			AsyncJobStatus.CANCELLING) {
			if (throwException) {
				throw new AsyncJobCancelledException();
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the given step count and a zero step value for the current job
	 * to the job store while the job is executing.
	 *
	 * @param totalSteps the total steps
	 *
	 * @throws AdminException the admin exception
	 */
	public static void writeAsyncJobTotalStepCount(int totalSteps) 
		throws AdminException {
		if (!isJobAsync()) return;
		if (jobStore.getAsyncJobStatus(currentJobId.get()) != 
				AsyncJobStatus.EXECUTING) {
			return;
		}
		jobStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[5], 
													totalSteps);
		jobStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[6], 0);
	}

	/**
	 * Reads a step count attribute of the current job, increments its value
	 * by 1 and persists it in the job store while the job is executing. The
	 * same is done on the pushed config store, if there is one.
	 *
	 * @throws AdminException the admin exception
	 */
	public static void incrementAsyncJobStepCount() throws AdminException {
		if (!isJobAsync()) return;
		if (jobStore.getAsyncJobStatus(currentJobId.get()) == 
				AsyncJobStatus.EXECUTING) {
			Integer stepCount = (Integer)jobStore.getAsyncJobAttr(
													currentJobId.get(), 
													attributeKeys[2]);
			jobStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[0], 
								(stepCount + 1));
		}
		
		if (pushedConfigStore != null) {
			Integer pushedStepCount = 
					(Integer)pushedConfigStore.getAsyncJobAttr(
														currentJobId.get(), 
														attributeKeys[1]);
			pushedConfigStore.putAsyncJobAttr(
					currentJobId.get(), attributeKeys[3], (pushedStepCount + 1));
		}
	}

	/**
	 * Writes a message for the current job to the job store.
	 *
	 * @param msg the message
	 *
	 * @throws AdminException the admin exception
	 */
	public static void writeAsyncJobMessage(String msg) 
		throws AdminException {
		if (!isJobAsync()) return;
		jobStore.putAsyncJobMessage(currentJobId.get(), msg);
	}
	
	/**
	 * Writes the job result to the job store.
	 *
	 * @param result the job result
	 *
	 * @throws AdminException the admin exception
	 */
	public static void writeAsyncJobResult(Object result) throws AdminException {
		if (!isJobAsync()) return;
		jobStore.putAsyncJobResult(currentJobId.get(), result);
	}
	
	/**
	 * Returns the job name for the specified job id.
	 *
	 * @param jobId the job id
	 *
	 * @return the job name
	 *
	 * @throws AdminException the admin exception
	 */
	public static String getAsyncJobName(String jobId) throws AdminException {
		return jobStore.getAsyncJobName(jobId);
	}

	/**
	 * Returns the job result for the specified job id.
	 *
	 * @param jobId the job id
	 *
	 * @return the job result
	 *
	 * @throws AdminException the admin exception
	 */
	public static Object getAsyncJobResult(String jobId) throws AdminException {
		return jobStore.getAsyncJobResult(jobId);
	}

	/**
	 * Writes the job status to the job store.
	 *
	 * @param status the job status
	 *
	 * @throws AdminException the admin exception
	 */
	public static void setAsyncJobStatus(AsyncJobStatus status) 
		throws AdminException {
		if (!isJobAsync()) return;
		jobStore.putAsyncJobStatus(currentJobId.get(), status);
	}

	/**
	 * Strips off unwanted information from the error message.
	 *
	 * @param errMsg the error message
	 *
	 * @return the error message
	 */
	private static String trimErrorMessage(String errMsg) {
		StringBuilder msgBuilder = new StringBuilder(errMsg);
		int idx = msgBuilder.lastIndexOf(attributeKeys[4]);
		if (idx != -1) {
			return msgBuilder.substring(idx + 5).trim();
		}
		return errMsg;
	}	

	private static final String[] attributeKeys;

	static {
		String[] decoded = new String[8];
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
								mask = 45;
								break;
							case 1:
								mask = 10;
								break;
							case 2:
								mask = 106;
								break;
							case 3:
								mask = 12;
								break;
							default:
								mask = 9;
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
							target = decoded;
							index = 7;
							encoded = "";
							nextState = 6;
							continue decode;
						case 6:
							target[index] = value;
							attributeKeys = decoded;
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
		jobStore = null;
		
		logger = LoggerFactory.getAdminLogger(
				PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		
		pushedConfigStore = null;
		// Per-thread job association of the current thread
		jobAsyncFlag = new ThreadLocal<Boolean>() {
			@Override
			protected Boolean initialValue() {
				return false;
			}
		};		
		currentJobId = new ThreadLocal<String>() {
			@Override
			protected String initialValue() {
				return null;
			}
		};	
		currentJobStatus = new ThreadLocal<AsyncJobStatus>() {
			@Override
			protected AsyncJobStatus initialValue() {
				return null;
			}
		};
		
	}	
}
