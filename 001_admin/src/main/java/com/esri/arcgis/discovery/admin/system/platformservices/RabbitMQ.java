/*
 * Manages a local message-bus broker as a platform service, driving its command-line scripts
 * through ProcessUtil with a shared static environment map and a table of decoded strings built
 * once in the static initializer. start is the main path: it holds a static lock, adjusts the
 * environment, optionally rewrites config files, clears old data, launches the broker, waits,
 * checks status, then runs a fixed series of configuration scripts and, on multi-machine sites,
 * cluster steps before sending a started notification. stop, status and the private helpers each
 * build a fresh ProcessBuilder, run it to completion and read its captured output. initialize must
 * be called before any method that reads config.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RabbitMQ implements PlatformService {

	/**
	 * Shared by all instances; log files go under the default log, etc and stats directories that
	 * PathFinder resolves.
	 */
	static Logger logger = LoggerFactory.getAdminLogger(PathFinder
			.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	public static final String PROP_SSL = "ssl";
	public static final String PROP_PORT = "";
	public static final String PROP_USER = "";
	public static final String PROP_PASSWORD = "";
	public static final String PROP_TOPICS = "";
	public static final String PROP_VERSION = "";
	public static final String NAME = "";
	public static final String ALIAS = "";
	/**
	 * SSL_PORT is the port that waitForPort probes directly when its timer cannot be scheduled.
	 */
	public static final int SSL_PORT = 27271;
	public static final int EPMD_PORT = 27272;
	public static final int DIST_PORT = 27273;
	public static final int MGTM_PORT = 27274;
	public static final String VERSION = "";

	/**
	 * These paths are set once in the static initializer; each one except dataDir and logsDir is
	 * resolved against PathFinder's runtime or home directory and made absolute.
	 */
	static final String hostnameKey;
	static final String startScript;
	static final String runtimeDir;
	static final String etcDir;
	static final String logDir;
	static final String binDir;
	static final String envHomeDir;
	static final String arcGISHomeDir;
	static final String dataDir;
	static final String logsDir;
	static final String configDir;
	static final String configFile;
	/**
	 * Each script run stores its builder in one of these fields before running it, so the last
	 * command of each kind stays inspectable; statusProcessBuilder is set by isStopped and reused
	 * by isRunning, and pingProcessBuilder is run twice within one isNodeReachable call.
	 */
	private ProcessBuilder startProcessBuilder;
	private ProcessBuilder stopProcessBuilder;
	private ProcessBuilder stopNodeProcessBuilder;
	private ProcessBuilder clusterProcessBuilder;
	private ProcessBuilder pingProcessBuilder;
	private ProcessBuilder shutdownProcessBuilder;
	private ProcessBuilder reloadProcessBuilder;
	private ProcessBuilder statusProcessBuilder;
	private ProcessBuilder toolProcessBuilder;
	private ProcessBuilder nodeProcessBuilder;
	private ProcessBuilder nameProcessBuilder;
	private ProcessBuilder cookieProcessBuilder;
	private ProcessBuilder hostProcessBuilder;
	private ProcessBuilder portProcessBuilder;

	/**
	 * Stays null until initialize is called; getId, getProvider and the configure steps
	 * dereference it and throw NullPointerException before that.
	 */
	JSONObject config = null;
	/**
	 * Static, so every instance and every script run shares it; start adds and overwrites entries
	 * in it before launching anything.
	 */
	static Map<String, String> environment = new HashMap<String, String>();
	private static String erlangScriptPath = null;
	private static String controlScriptPath = null;
	private static String toolScriptPath = null;
	/**
	 * Static, so at most one start runs at a time across all instances in the JVM.
	 */
	private static ReentrantLock lock;

	/**
	 * Holds the 77 decoded entries, indexed 0 to 76, that the methods below use as script
	 * arguments, output markers, config keys and log text.
	 */
	private static final String[] strings;
	static {
		// Decoded before the table, in the same way as every other string in this block.
		startScript = xorToString(toXorChars(""));
		hostnameKey = xorToString(toXorChars(""));

		// fills the string table one decoded entry per step
		String[] decoded = new String[77];
		// target always points back at decoded; it is reassigned on every pass but never changes.
		String[] target = decoded;
		int index = 0;
		String encoded = "";

		// Starting at -1 makes the first pass fall to the default case, which fills index 0; each
		// later case k fills index k+1.
		int state = -1;
		// Each pass decodes the current encoded text, stores it, loads the next encoded text and
		// advances state by one; the loop runs 77 times and only the labelled break in the last
		// case leaves it.
		decode: while (true) {
			// The value is decoded before the switch, so each case stores the text loaded by the
			// previous pass.
			String value = xorToString(toXorChars(encoded));
			switch (state) {
			// Entry case for state -1: stores entry 0, then sets index 1 and state 0 for the next
			// pass.
			default:
				target[index] = value;
				target = decoded;
				index = 1;
				encoded = "";
				state = 0;

				break;
			// Same pattern as every case through 74: store at index, then queue index state+2 for
			// the next pass (here state 0 queues index 2).
			case 0:
				target[index] = value;
				target = decoded;
				index = 2;
				encoded = "";
				state = 1;

				break;
			case 1:
				target[index] = value;
				target = decoded;
				index = 3;
				encoded = "";
				state = 2;

				break;
			case 2:
				target[index] = value;
				target = decoded;
				index = 4;
				encoded = "";
				state = 3;

				break;
			case 3:
				target[index] = value;
				target = decoded;
				index = 5;
				encoded = "";
				state = 4;

				break;
			case 4:
				target[index] = value;
				target = decoded;
				index = 6;
				encoded = "";
				state = 5;

				break;
			case 5:
				target[index] = value;
				target = decoded;
				index = 7;
				encoded = "";
				state = 6;

				break;
			case 6:
				target[index] = value;
				target = decoded;
				index = 8;
				encoded = "";
				state = 7;

				break;
			case 7:
				target[index] = value;
				target = decoded;
				index = 9;
				encoded = "";
				state = 8;

				break;
			case 8:
				target[index] = value;
				target = decoded;
				index = 10;
				encoded = "";
				state = 9;

				break;
			case 9:
				target[index] = value;
				target = decoded;
				index = 11;
				encoded = "";
				state = 10;

				break;
			case 10:
				target[index] = value;
				target = decoded;
				index = 12;
				encoded = "";
				state = 11;

				break;
			case 11:
				target[index] = value;
				target = decoded;
				index = 13;
				encoded = "";
				state = 12;

				break;
			case 12:
				target[index] = value;
				target = decoded;
				index = 14;
				encoded = "";
				state = 13;

				break;
			case 13:
				target[index] = value;
				target = decoded;
				index = 15;
				encoded = "";
				state = 14;

				break;
			case 14:
				target[index] = value;
				target = decoded;
				index = 16;
				encoded = "";
				state = 15;

				break;
			case 15:
				target[index] = value;
				target = decoded;
				index = 17;
				encoded = "";
				state = 16;

				break;
			case 16:
				target[index] = value;
				target = decoded;
				index = 18;
				encoded = "";
				state = 17;

				break;
			case 17:
				target[index] = value;
				target = decoded;
				index = 19;
				encoded = "";
				state = 18;

				break;
			case 18:
				target[index] = value;
				target = decoded;
				index = 20;
				encoded = "";
				state = 19;

				break;
			case 19:
				target[index] = value;
				target = decoded;
				index = 21;
				encoded = "";
				state = 20;

				break;
			case 20:
				target[index] = value;
				target = decoded;
				index = 22;
				encoded = "";
				state = 21;

				break;
			case 21:
				target[index] = value;
				target = decoded;
				index = 23;
				encoded = "";
				state = 22;

				break;
			case 22:
				target[index] = value;
				target = decoded;
				index = 24;
				encoded = "";
				state = 23;

				break;
			case 23:
				target[index] = value;
				target = decoded;
				index = 25;
				encoded = "";
				state = 24;

				break;
			case 24:
				target[index] = value;
				target = decoded;
				index = 26;
				encoded = "";
				state = 25;

				break;
			case 25:
				target[index] = value;
				target = decoded;
				index = 27;
				encoded = "";
				state = 26;

				break;
			case 26:
				target[index] = value;
				target = decoded;
				index = 28;
				encoded = "";
				state = 27;

				break;
			case 27:
				target[index] = value;
				target = decoded;
				index = 29;
				encoded = "";
				state = 28;

				break;
			case 28:
				target[index] = value;
				target = decoded;
				index = 30;
				encoded = "";
				state = 29;

				break;
			case 29:
				target[index] = value;
				target = decoded;
				index = 31;
				encoded = "";
				state = 30;

				break;
			case 30:
				target[index] = value;
				target = decoded;
				index = 32;
				encoded = "";
				state = 31;

				break;
			case 31:
				target[index] = value;
				target = decoded;
				index = 33;
				encoded = "";
				state = 32;

				break;
			case 32:
				target[index] = value;
				target = decoded;
				index = 34;
				encoded = "";
				state = 33;

				break;
			case 33:
				target[index] = value;
				target = decoded;
				index = 35;
				encoded = "";
				state = 34;

				break;
			case 34:
				target[index] = value;
				target = decoded;
				index = 36;
				encoded = "";
				state = 35;

				break;
			case 35:
				target[index] = value;
				target = decoded;
				index = 37;
				encoded = "";
				state = 36;

				break;
			case 36:
				target[index] = value;
				target = decoded;
				index = 38;
				encoded = "";
				state = 37;

				break;
			case 37:
				target[index] = value;
				target = decoded;
				index = 39;
				encoded = "";
				state = 38;

				break;
			case 38:
				target[index] = value;
				target = decoded;
				index = 40;
				encoded = "";
				state = 39;

				break;
			case 39:
				target[index] = value;
				target = decoded;
				index = 41;
				encoded = "";
				state = 40;

				break;
			case 40:
				target[index] = value;
				target = decoded;
				index = 42;
				encoded = "";
				state = 41;

				break;
			case 41:
				target[index] = value;
				target = decoded;
				index = 43;
				encoded = "";
				state = 42;

				break;
			case 42:
				target[index] = value;
				target = decoded;
				index = 44;
				encoded = "";
				state = 43;

				break;
			case 43:
				target[index] = value;
				target = decoded;
				index = 45;
				encoded = "";
				state = 44;

				break;
			case 44:
				target[index] = value;
				target = decoded;
				index = 46;
				encoded = "";
				state = 45;

				break;
			case 45:
				target[index] = value;
				target = decoded;
				index = 47;
				encoded = "";
				state = 46;

				break;
			case 46:
				target[index] = value;
				target = decoded;
				index = 48;
				encoded = "";
				state = 47;

				break;
			case 47:
				target[index] = value;
				target = decoded;
				index = 49;
				encoded = "";
				state = 48;

				break;
			case 48:
				target[index] = value;
				target = decoded;
				index = 50;
				encoded = "";
				state = 49;

				break;
			case 49:
				target[index] = value;
				target = decoded;
				index = 51;
				encoded = "";
				state = 50;

				break;
			case 50:
				target[index] = value;
				target = decoded;
				index = 52;
				encoded = "";
				state = 51;

				break;
			case 51:
				target[index] = value;
				target = decoded;
				index = 53;
				encoded = "";
				state = 52;

				break;
			case 52:
				target[index] = value;
				target = decoded;
				index = 54;
				encoded = "";
				state = 53;

				break;
			case 53:
				target[index] = value;
				target = decoded;
				index = 55;
				encoded = "";
				state = 54;

				break;
			case 54:
				target[index] = value;
				target = decoded;
				index = 56;
				encoded = "";
				state = 55;

				break;
			case 55:
				target[index] = value;
				target = decoded;
				index = 57;
				encoded = "";
				state = 56;

				break;
			case 56:
				target[index] = value;
				target = decoded;
				index = 58;
				encoded = "";
				state = 57;

				break;
			case 57:
				target[index] = value;
				target = decoded;
				index = 59;
				encoded = "";
				state = 58;

				break;
			case 58:
				target[index] = value;
				target = decoded;
				index = 60;
				encoded = "";
				state = 59;

				break;
			case 59:
				target[index] = value;
				target = decoded;
				index = 61;
				encoded = "";
				state = 60;

				break;
			case 60:
				target[index] = value;
				target = decoded;
				index = 62;
				encoded = "";
				state = 61;

				break;
			case 61:
				target[index] = value;
				target = decoded;
				index = 63;
				encoded = "";
				state = 62;

				break;
			case 62:
				target[index] = value;
				target = decoded;
				index = 64;
				encoded = "";
				state = 63;

				break;
			case 63:
				target[index] = value;
				target = decoded;
				index = 65;
				encoded = "";
				state = 64;

				break;
			case 64:
				target[index] = value;
				target = decoded;
				index = 66;
				encoded = "";
				state = 65;

				break;
			case 65:
				target[index] = value;
				target = decoded;
				index = 67;
				encoded = "";
				state = 66;

				break;
			case 66:
				target[index] = value;
				target = decoded;
				index = 68;
				encoded = "";
				state = 67;

				break;
			case 67:
				target[index] = value;
				target = decoded;
				index = 69;
				encoded = "";
				state = 68;

				break;
			case 68:
				target[index] = value;
				target = decoded;
				index = 70;
				encoded = "";
				state = 69;

				break;
			case 69:
				target[index] = value;
				target = decoded;
				index = 71;
				encoded = "";
				state = 70;

				break;
			case 70:
				target[index] = value;
				target = decoded;
				index = 72;
				encoded = "";
				state = 71;

				break;
			case 71:
				target[index] = value;
				target = decoded;
				index = 73;
				encoded = "";
				state = 72;

				break;
			case 72:
				target[index] = value;
				target = decoded;
				index = 74;
				encoded = "";
				state = 73;

				break;
			case 73:
				target[index] = value;
				target = decoded;
				index = 75;
				encoded = "";
				state = 74;

				break;
			case 74:
				target[index] = value;
				target = decoded;
				index = 76;
				encoded = "";
				state = 75;

				break;
			// Final case: stores entry 76, assigns the completed array to the final field strings
			// exactly once, and exits the labelled loop.
			case 75:
				target[index] = value;
				strings = decoded;
				break decode;
			}
		}

		// This and the following paths are computed outside the try below, so an exception here
		// fails class initialization instead of being logged.
		runtimeDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		etcDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		logDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		binDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		envHomeDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		// Built from PathFinder's home directory rather than the runtime directory, with five
		// segments appended.
		arcGISHomeDir = Paths.get(PathFinder.getArcGISHomeDir(),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		// Rooted at an environment variable; if that variable is unset, System.getenv returns null
		// and Paths.get throws, failing class initialization.
		dataDir = Paths.get(System.getenv(xorToString(toXorChars(""))),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		// Nested under logDir, so it depends on logDir having been assigned just above.
		logsDir = Paths.get(logDir,
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		// Despite its name, rewriteConfigFiles reads and writes this path as a text file.
		configDir = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();

		configFile = Paths.get(PathFinder.getRuntimeDir(false),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars("")),
				xorToString(toXorChars(""))).toAbsolutePath()
				.toString();
		// Any exception from here on is only logged at debug level, which can leave some
		// environment entries or script paths null.
		try {
			// environment handed to every broker script
			if (OSUtil.isWindows()) {
				environment.put(xorToString(toXorChars("")), runtimeDir);
				environment.put(xorToString(toXorChars("")), etcDir);
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars("")));
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars("")));
				// The value ends with the local fully qualified host name, which start overwrites
				// with its own fresh value later.
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars(""))
								+ AGSIPUtil.getFQLocalHost());
			} else {
				// Appends envHomeDir to the current value of a process environment variable, read
				// once at class load.
				environment.put(xorToString(toXorChars("")),
						System.getenv(xorToString(toXorChars(""))) + ""
								+ envHomeDir);
				environment.put(xorToString(toXorChars("")),
						System.getenv(xorToString(toXorChars(""))) + ""
								+ arcGISHomeDir);
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars("")));
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars("")));
				environment.put(xorToString(toXorChars("")),
						xorToString(toXorChars(""))
								+ AGSIPUtil.getFQLocalHost());
			}

			// Each script path is binDir plus an OS-specific file name; every broker command below
			// goes through one of these three.
			if (OSUtil.isWindows()) {
				erlangScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			} else {
				erlangScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			}
			if (OSUtil.isWindows()) {
				controlScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			} else {
				controlScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			}
			if (OSUtil.isWindows()) {
				toolScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			} else {
				toolScriptPath = binDir + File.separator
						+ xorToString(toXorChars(""));
			}
		} catch (Exception e) {
			logger.debug(e);
		}
		// Created last; start depends on it being non-null.
		lock = new ReentrantLock();
	}

	/**
	 * Instances can only be created from this package or a subclass; initialize supplies the
	 * config afterwards.
	 */
	protected RabbitMQ() {

	}

	/**
	 * Returns the same object passed to initialize, not a copy; args are ignored.
	 */
	@Override
	public JSONObject toJSON(Object... args) {
		return this.config;
	}

	@Override
	public void initialize(JSONObject config) {
		this.config = config;
	}

	@Override
	public String getId() {
		// Reads a top-level key of the config; throws if initialize has not run.
		return this.config.getString(strings[54]);
	}

	@Override
	public String getProvider() {
		return this.config.getString(strings[73]);
	}

	@Override
	public PlatformServiceType getType() {
		return PlatformServiceType.MESSAGE_BUS;
	}

	@Override
	public boolean supportsStart() {
		return true;
	}

	@Override
	public boolean supportsStop() {
		return true;
	}

	/**
	 * tryLock does not wait: a second concurrent caller gets STARTING at once, with no start
	 * performed for it.
	 */
	@Override
	public State start() throws AdminException {
		if (!lock.tryLock()) {
			return State.STARTING;
		}
		try {
			try {
				logger.debug(strings[33]
						+ AGSIPUtil.getFQLocalHost());
				// The environment is refreshed on every start because scripts inherit this map and
				// the host name may differ from the one resolved at class load.
				environment.put(strings[30], strings[31]
						+ AGSIPUtil.getFQLocalHost());

				// A short host name and a fully qualified one lead to different values being set
				// under different keys.
				if (IPUtil.isShortName(AGSIPUtil
						.getFQLocalHost())) {
					environment.put(strings[29],
							strings[32]);
				} else {
					environment.put(strings[35], "");

				}
				String homeDir = PathFinder.getArcGISHomeDir();
				// On Windows a pattern is removed from the home path by regex before it is written
				// into config files.
				if (OSUtil.isWindows()) {
					homeDir = homeDir.replaceAll(strings[34], "");
					logger.debug(homeDir);
				}
				// Config files are rewritten only when isConfigured finds its marker; otherwise
				// they and the tool setup are left untouched.
				if (isConfigured()) {
					rewriteConfigFiles(homeDir);
				}
				// Stops a running broker and deletes old data or log directories before launching
				// a fresh process.
				cleanupDirs();
				startProcess();
				// A fixed 15-second wait before the first status check; there is no polling here.
				Thread.sleep(15000L);
				// The five steps run in this order and each throws AdminException on failure,
				// which the catch below wraps again and rethrows, skipping every later step.
				if (status().equals(State.STARTED)) {
					configureAdmin();
					configureMonitoring();
					configureHealth();
					configureManagement();
					registerNode();

					// With more than one machine in the site, cluster state is reset, at most one
					// peer is probed to success (the loop breaks on the first reachable one), and
					// disableCluster then runs regardless of the probe results.
					ServerMachine[] allMachines = SiteManager
							.getInstance().getServerMachineManager()
							.getAllServerMachines();
					if (allMachines.length > 1) {
						resetCluster();
						for (ServerMachine machine : allMachines) {
							// The local machine is skipped by comparing its fully qualified name
							// with each machine name.
							if ((!AGSIPUtil.getFQLocalHost().equals(
									machine.getMachineName()))
									&& (isNodeReachable(machine
											.getMachineName()))) {
								logger.debug(AGSIPUtil
										.getFQLocalHost()
										+ strings[27]
										+ machine.getMachineName());
								break;
							}
						}

						disableCluster();
					}
					notifyStarted();
					return State.STARTED;
				}
				// A broker not reported as STARTED after the wait ends up here and is turned into
				// an AdminException by the catch.
				throw new RuntimeException();
			} catch (Exception e) {
				logger.debug(strings[28]
						+ AGSIPUtil.getFQLocalHost());
				logger.debug(e);
				throw new AdminException(e);
			}
		} finally {
			// The check guards unlock so it is only released by the thread that got it from
			// tryLock.
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
	}

	/**
	 * Each of the two files is rewritten only if it contains its marker; replaceAll treats the
	 * search text as a regex and gives backslash and dollar sign special meaning in homeDir as the
	 * replacement.
	 */
	private void rewriteConfigFiles(String homeDir) throws Exception {
		String configText = FileUtil.readFileAsString(configFile);
		if (configText.contains(strings[3])) {
			configText = configText.replaceAll(strings[6], homeDir);
			FileUtil.writeStringToFile(configFile, configText, true);
			logger.debug(configText);
		}
		String otherText = FileUtil.readFileAsString(configDir);
		if (otherText.contains(strings[2])) {
			otherText = otherText.replaceAll(strings[8], homeDir);

			FileUtil.writeStringToFile(configDir, otherText, true);

			logger.debug(otherText);
		}
		// Windows only: a directory is created when a path under an environment variable is
		// missing.
		if ((OSUtil.isWindows())
				&& (!Files.exists(Paths.get(System.getenv(strings[4]),
						strings[9])))) {
			Files.createDirectories(
					Paths.get(System.getenv(strings[7]),
							strings[5]));
		}
		// Runs the tool script after both files are rewritten; its failure propagates as
		// AdminException.
		configureErlangTools();
	}

	/**
	 * Reads configFile on every call and reports whether it contains a marker; a read failure
	 * propagates to start.
	 */
	private boolean isConfigured() throws Exception {
		String configText = FileUtil.readFileAsString(configFile);
		return configText.contains(strings[1]);
	}

	/**
	 * The stop notice is sent before the stop script runs; after the script, processes are killed
	 * by name. Failures are only logged, so the result is always STOPPED.
	 */
	@Override
	public State stop() throws AdminException {
		try {
			notifyStopped();
			logger.debug(strings[59]
					+ AGSIPUtil.getFQLocalHost());
			this.stopProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] { strings[61] },environment);
			ProcessUtil.waitForProcessExec(this.stopProcessBuilder);
			ProcessUtil.kill(strings[62], null, PathFinder.getPathToPkillExe());
			ProcessUtil.kill(strings[63], null, PathFinder.getPathToPkillExe());
		} catch (Exception e) {
			logger.debug(strings[60]
					+ AGSIPUtil.getFQLocalHost());
			logger.debug(e);
		}

		return State.STOPPED;
	}

	/**
	 * Only two outcomes are possible; an AdminException from isStopped propagates to the caller.
	 */
	@Override
	public State status() throws AdminException {
		if (isStopped()) {
			return State.STOPPED;
		}

		return State.STARTED;
	}

	/**
	 * Runs the launch script through the shell and blocks until it exits, logging its command and
	 * captured output; any failure becomes AdminException.
	 */
	private void startProcess() throws AdminException {
		try {
			this.startProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							erlangScriptPath, new String[] { strings[72] },environment);
			logger.debug(this.startProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.startProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Unlike the configure steps, this rethrows the original exception unwrapped.
	 */
	private void resetCluster() throws Exception {
		try {
			this.clusterProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] { strings[26] },environment);

			logger.debug(this.clusterProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.clusterProcessBuilder,
					output);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw e;
		}
	}

	/**
	 * Runs one control command and blocks until it exits; failures propagate unwrapped to start or
	 * restartIfNeeded.
	 */
	private void disableCluster() throws Exception {
		try {
			this.stopNodeProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] { strings[55] },environment);

			logger.debug(this.stopNodeProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.stopNodeProcessBuilder,
					output);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw e;
		}
	}

	/**
	 * Passes two fixed arguments to the control script; called last among the configuration steps
	 * in start.
	 */
	private void registerNode() throws AdminException {
		try {
			this.nodeProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] {
									strings[11],
									strings[10] },environment);

			logger.debug(this.nodeProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.nodeProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * The value comes from a nested config object; a failure in the lookup or in the script
	 * becomes AdminException.
	 */
	private void configureAdmin() throws AdminException {
		try {
			String value = this.config
					.getJSONObject(strings[75]).getString(
							strings[74]);
			this.nameProcessBuilder = ProcessUtil.generateShellProcessBuilder(
					binDir, controlScriptPath,
					new String[] { strings[76], value },environment);

			logger.debug(this.nameProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.nameProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Reads two values from two nested config objects and passes both after one fixed command
	 * argument.
	 */
	private void configureMonitoring() throws AdminException {
		try {
			String firstValue = this.config
					.getJSONObject(strings[36]).getString(
							strings[38]);
			String secondValue = this.config
					.getJSONObject(strings[37]).getString(
							strings[40]);
			this.cookieProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] {
									strings[39],
									firstValue, secondValue },environment);
			logger.debug(this.cookieProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.cookieProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * One config value is placed between two fixed arguments.
	 */
	private void configureHealth() throws AdminException {
		try {
			String value = this.config
					.getJSONObject(strings[68]).getString(
							strings[69]);
			this.hostProcessBuilder = ProcessUtil.generateShellProcessBuilder(
					binDir, controlScriptPath, new String[] {
							strings[70],
							value, strings[71] },environment);

			logger.debug(this.hostProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.hostProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Passes seven arguments, with the config value in fourth place between fixed ones.
	 */
	private void configureManagement() throws AdminException {
		try {
			String value = this.config
					.getJSONObject(strings[47]).getString(
							strings[43]);
			this.portProcessBuilder = ProcessUtil.generateShellProcessBuilder(
					binDir, controlScriptPath, new String[] { strings[48],
							strings[44], "", value,
							strings[45], strings[46],
							strings[49] },environment);

			logger.debug(this.portProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.portProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Runs the tool script rather than the control script, with two fixed arguments.
	 */
	private void configureErlangTools() throws AdminException {
		try {
			this.toolProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,toolScriptPath, 
							new String[] { strings[42], strings[41] },environment);

			logger.debug(this.toolProcessBuilder.command().toString());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.toolProcessBuilder,
					output);
			logger.debug(new String(output.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Probes a peer with a ping command; one marker means unreachable, a second triggers a remote
	 * command followed by a new ping, and a third means reachable. Any other output returns false.
	 */
	private boolean isNodeReachable(String machineName) throws Exception {
		List<String> originalCommand = null;
		try {
			this.pingProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] { strings[12] },environment);

			// command() returns the builder's own list, which the finally block puts back after
			// the probe.
			originalCommand = this.pingProcessBuilder.command();
			logger.debug(this.pingProcessBuilder.command().toString());
			// Building a separate list keeps the machine argument out of the original list, so it
			// is not appended again on later calls.
			List<String> command = newCommandList();
			command.addAll(originalCommand);
			command.add(strings[18] + machineName);
			logger.debug(command.toString());
			this.pingProcessBuilder.command(command);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.pingProcessBuilder,
					output);
			String result = new String(output.toByteArray());

			if (result.contains(strings[20])) {
				return false;
			}

			// Here a remote command addressed to the peer and naming this host is run, then the
			// same ping builder, still carrying the peer argument, is run again.
			if (result.contains(strings[16])) {
				String localHost = AGSIPUtil.getFQLocalHost();
				ProcessBuilder remoteProcessBuilder = ProcessUtil
						.generateShellProcessBuilder(binDir,
								controlScriptPath, new String[] {
										strings[22],
										strings[21] + machineName, strings[19],
										strings[14] + localHost },environment);
				logger.debug(String.format(strings[17],
						machineName, localHost));

				ByteArrayOutputStream remoteOutput = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(remoteProcessBuilder,
						remoteOutput);

				// Clears the remote command's output so that only the second ping's text is
				// checked.
				remoteOutput.reset();
				ProcessUtil.waitForProcessExec(this.pingProcessBuilder,
						remoteOutput);
				result = new String(remoteOutput.toByteArray());
				if (!result.contains(strings[15])) {
					logger.debug(strings[13] + machineName);
				} else {
					return true;
				}
			} else if (result.contains(strings[23])) {
				return true;

			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e.getMessage());
			throw e;
		} finally {
			// Restores the plain ping command even if the probe threw; it is skipped only when the
			// builder failed to build.
			if (originalCommand != null) {
				this.pingProcessBuilder.command(originalCommand);
			}

		}
	}

	/**
	 * Returns a fresh, empty, mutable list each call.
	 */
	private List<String> newCommandList() {
		return new ArrayList<String>();
	}

	/**
	 * PortCheckTask gets this instance and the latch and runs at once, then every 5 seconds; the
	 * method returns true only if the latch reaches zero within 45 seconds. For example, if the
	 * count-down happens on the third run (about 10 seconds in), it returns true at that point.
	 */
	private boolean waitForPort() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		Timer timer = new Timer();
		try {
			timer.scheduleAtFixedRate(
					new PortCheckTask(this, latch), 0L, 5000L);
		} catch (Exception e) {

			// If the timer cannot be scheduled, one direct check is made instead: true when
			// SSL_PORT is not available.
			return !IPUtil.isPortAvailable(SSL_PORT);
		}
		boolean counted = latch.await(45L, TimeUnit.SECONDS);
		// The timer is cancelled whether or not the latch was counted down, stopping further
		// checks.
		timer.cancel();

		return counted;
	}

	/**
	 * Runs the status command and reports stopped only when its output contains the marker; any
	 * failure becomes AdminException.
	 */
	final boolean isStopped() throws AdminException {
		try {
			this.statusProcessBuilder = ProcessUtil
					.generateShellProcessBuilder(binDir,
							controlScriptPath, new String[] { strings[25] },environment);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.statusProcessBuilder,
					output);
			String result = new String(output.toByteArray());

			if (!result.contains(strings[24])) {
				return false;
			}

			return true;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Reruns the builder that isStopped last stored, so isStopped must have run at least once
	 * before this.
	 */
	private boolean isRunning() throws AdminException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(this.statusProcessBuilder,
					output);
			String result = new String(output.toByteArray());

			if (result.contains(strings[0])) {
				return false;
			}

			return true;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Stopping first means the directory is removed only after the stop script and kills have run.
	 * Windows removes dataDir and other systems remove logsDir.
	 */
	private void cleanupDirs() throws Exception {
		if (!isStopped()) {
			stop();
		}

		if (OSUtil.isWindows()) {
			FileUtil.deleteDir(dataDir);
		} else {
			FileUtil.deleteDir(logsDir);
		}
	}

	/**
	 * Acts only when the broker reports stopped, otherwise returns UNKNOWN. If the first port wait
	 * succeeds, directories are cleaned and the process launched again; a second success logs and
	 * returns STOPPED. Otherwise the same cluster steps as start run and STARTED is returned.
	 */
	private State restartIfNeeded() throws Exception {
		if (isStopped()) {
			startProcess();
			if (waitForPort()) {
				cleanupDirs();
				startProcess();
				if (waitForPort()) {
					logger.debug(strings[57] + AGSIPUtil.getFQLocalHost());

					return State.STOPPED;
				}
			}
			ServerMachine[] allMachines = SiteManager.getInstance()
					.getServerMachineManager().getAllServerMachines();
			if (allMachines.length > 1) {
				resetCluster();
				for (ServerMachine machine : allMachines) {
					if ((!AGSIPUtil.getFQLocalHost().equals(
							machine.getMachineName()))
							&& (isNodeReachable(machine.getMachineName()))) {
						logger.debug(AGSIPUtil.getFQLocalHost()
								+ strings[58]
								+ machine.getMachineName());
						break;
					}
				}

				disableCluster();
			}
			logger.debug(strings[56]);
			return State.STARTED;
		}
		return State.UNKNOWN;
	}

	/**
	 * Waits a further 15 seconds, then initializes the notification manager if one exists before
	 * sending the started notice.
	 */
	private void notifyStarted() throws InterruptedException {
		Thread.sleep(15000L);

		logger.debug(strings[51]);
		NotificationManager notificationManager = NotificationManager
				.getInstance();

		if (notificationManager != null) {
			notificationManager.init();
		}

		NotificationsUtil.notify(
				Notifications.PLATFORM_SERVICE_STARTED,
				strings[53],
				strings[50]);

		logger.debug(strings[52]);
	}

	/**
	 * The stop notice is sent before subscribers are cleared and the manager's connection is
	 * closed; a null manager skips only the cleanup.
	 */
	private void notifyStopped() {
		logger.debug(strings[64]);
		NotificationsUtil.notify(
				Notifications.PLATFORM_SERVICE_STOPPED,
				strings[65],
				strings[67]);

		NotificationManager notificationManager = NotificationManager
				.getInstance();
		if (notificationManager != null) {
			notificationManager.clearAllSubscribers();
			notificationManager.closeConnection();
		}
		logger.debug(strings[66]);
	}

	// first step of the string decoding: one-character strings get an extra xor
	private static char[] toXorChars(String encoded) {
		// A one-character input gets an extra xor with 5 here; in xorToString index 0 is then
		// xored with 92, so the net key for that character is 92 ^ 5 = 89.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 5;
		}
		return chars;
	}

	// second step of the string decoding: xor with a five-value repeating key
	private static String xorToString(char[] chars) {
		// The key cycles every five characters by index modulo 5; for example index 7 gives 7 % 5
		// = 2, so key 78. The array is changed in place.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 35;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 5;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
