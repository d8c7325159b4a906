/*
 * Runs as a periodic node agent task that prunes the log home directory, capping the file count in
 * one subfolder and deleting files older than a day limit from two others. load reads both limits
 * from the agent logger's configuration and may override the run interval. start registers a JMX
 * notification listener that refreshes the limits when the log configuration changes, and stop
 * unregisters it. run reads the shared limit fields on every pass, so values picked up by the
 * listener apply from the next run; a limit of -1 turns that cleanup off.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

public class LogFileLimiter extends NodeAgentPeriodicTask implements NodeAgentPlugin {

	// XOR masks for the stored strings
	private static final int[] STRING_KEY = {80, 103, 90, 38, 39};
	private static final int[] LISTENER_STRING_KEY = {65, 89, 108, 14, 33};

	private static final String lookupKeyOne = decode("", STRING_KEY);
	private static final String lookupKeyTwo = decode("", STRING_KEY);
	private static final String[] strings = {
		decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
		decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
		decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
		decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY)
	};

	/**
	 * Stays -1, which skips age-based deletion in run, until load or the listener sets a value.
	 */
	private int maxLogFileAge = -1;
	/**
	 * Number of files kept in the error report folder; -1 skips trimming.
	 */
	private int maxErrReportFileCount = 10;

	/**
	 * Defaults to one day in minutes (1440). The static constant is set when the class loads, so
	 * its later declaration does not leave this at zero.
	 */
	private long periodicInterval = defaultPeriodMinutes;

	private Logger logger;
	private NotificationListener logListener;

	private static final long defaultPeriodMinutes = TimeUnit.DAYS.toMinutes(1);


	// Each character is XORed with the key entry at its position modulo the key length.
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}


	public String getName() {
		return strings[12];
	}
	

	/**
	 * Must run before start and run, because both use the logger that is set here.
	 */
	public void load(Map<String, String> config, NodeAgentContext agentContext) throws NodeAgentException {
		
		// get logger
		logger = agentContext.getLogger();

		// the log file settings
		maxLogFileAge = logger.getConfig().getMaxLogFileAge();
		logger.debug(strings[0] + maxLogFileAge);

		maxErrReportFileCount = logger.getConfig().getMaxErrReportFileCount();
		logger.debug(strings[2] + maxErrReportFileCount);

		// optionally override the periodic interval
		if (config.containsKey(strings[1]))	{
			// A non-numeric value makes Long.parseLong throw NumberFormatException, which leaves
			// load without finishing.
			periodicInterval = Long.parseLong(config.get(strings[3]));
		}
	}
	
	
	public void install() throws NodeAgentException {
		// do nothing
	}

	
	public void start() throws NodeAgentException {

		// The listener updates this instance's limit fields when a notification arrives. The
		// reference is kept so stop can pass the same object to removeLogServiceListener.
		logListener = new NotificationListener(){
			private static final String[] messageKeys = {decode("", LISTENER_STRING_KEY), decode("", LISTENER_STRING_KEY)};
			public void handleNotification(Notification notification, Object handback) {
				if (notification instanceof AttributeChangeNotification) {
					LogConfig config = (LogConfig)((AttributeChangeNotification)notification).getNewValue();
					
					maxLogFileAge = logger.getConfig().getMaxLogFileAge();
					logger.debug(messageKeys[1] + maxLogFileAge);

					maxErrReportFileCount = config.getMaxErrReportFileCount();
					logger.debug(messageKeys[0] + maxErrReportFileCount);
				}
			}};

		// Registers the listener with the log service for the etc directory; the returned bean is
		// not used here.
		LogService.getLogServiceMXBean(logListener, PathFinder.getEtcDir(false));
	}

	public void stop() throws NodeAgentException {
		// Makes stop do nothing when start never ran or stop was already called.
		if (logListener != null) {
			LogService.removeLogServiceListener(logListener, PathFinder.getEtcDir(false));
			logListener = null;
		}
	}

	
	public void uninstall() throws NodeAgentException {
		// do nothing
	}
	
	
	@Override
	public boolean isPeriodicTask() {
		return true;
	}
	
	
	@Override
	public long getPeriodicInterval() {
		return periodicInterval;
	}
	

	public void run() {
		// Trim the error report folder to its file count limit
		
		if (maxErrReportFileCount > -1) {
			try {
				File rootDir = new File(LogManager.getLogHomeDir());
				// The same value is passed as trigger and target. With a limit of 10 and 13 files
				// present, 3 are deleted and 10 remain.
				trimFileCount(new File(rootDir.getAbsolutePath() + File.separator + strings[6]), maxErrReportFileCount, maxErrReportFileCount);
			}
			catch (Exception e) {
				logger.debug(e);
			}
		}
		
		// Delete log files older than the maximum age

		if (maxLogFileAge > -1) {
			try {
				File rootDir = new File(LogManager.getLogHomeDir());
				deleteOldFiles(new File(rootDir.getAbsolutePath() + File.separator + strings[4]), maxLogFileAge);
				deleteOldFiles(new File(rootDir.getAbsolutePath() + File.separator + strings[5]), maxLogFileAge);
			}
			catch (Exception e) {
				logger.debug(e);
			}
		}
	}


	private void deleteOldFiles(File directory, int days) {
		// Delete the files that are older than the limit. Subfolders are cleaned up
		// recursively and removed once they are empty.

		logger.debug(strings[9] + directory.getAbsolutePath());

		// The filter's cutoff is taken once when it is built, so every entry found in this scan is
		// judged against the same time.
		List<File> files = FileUtil.findFiles(directory, new LogFileMaxAgeFilter(days), true);

		for (File file : files) {

			if (file.isFile() && file.exists()) {

				// check to see if archive exists and delete it
				File archiveFile = new File(file.getPath() + strings[7]);

				// If the companion archive exists but cannot be deleted, the log file is kept and
				// the current log is reset instead. Otherwise, including when the archive was just
				// removed, the log file itself is deleted.
				if (archiveFile.exists() && !archiveFile.delete()) {

					// couldn't delete archive, so reset the current log instead

					LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
					try {
						if (logServiceMXBean != null) {
						   logServiceMXBean.resetCurrentLog();
						}
					} 
					catch (Exception e) { /*ignore*/ }
				} else {

					// delete the log file as archive is gone
					
					logger.debug(strings[8] + file.getAbsolutePath());
					file.delete();
				}
			}
			else if (file.isDirectory() && file != directory) {
				deleteOldFiles(file, days);
				String[] contents = file.list();
				if (contents != null && contents.length == 0) {
					file.delete();
				}
			}
		}
	}


	private void trimFileCount(File dir, int limit, int newLimit) {
		if (dir.isDirectory()) {
			logger.debug(strings[11] + dir.getAbsolutePath());
			File[] files = dir.listFiles();
			// Nothing is deleted unless the count exceeds limit. The amount removed is the file
			// count minus newLimit.
			if (files.length > limit) {
				int numToDelete = files.length - newLimit;
				logger.debug(numToDelete + strings[10] + dir.getAbsolutePath());
				deleteOldestFiles(numToDelete, files, null);
			}
		}
	}
	
	
	private void deleteOldestFiles(int numToDelete, File[] files, String currLogFilename) {
		logger.debug(strings[14]);
		// Deletion walks from index 0, so the files that FileUtil.sort places first are removed
		// first.
		FileUtil.sort(files);

		StringBuilder msg = new StringBuilder(strings[13]);

		int i=0; 
		int numDeleted=0;
		// A failed deletion is logged and not counted, so the loop moves on to later files until
		// numToDelete succeed or the array runs out.
		while ((numDeleted<numToDelete) && (i<files.length)) {
			File f = files[i];
			if (f.delete())  {
				msg.append(f.getAbsolutePath());
				msg.append("");
				numDeleted++;
			} else {
				logger.debug(strings[15] + f.getAbsolutePath());
			}
			i++;
		}
		msg.append("");
		logger.debug(msg.toString());
	}


	/**
	 * Accepts files whose last-modified time is earlier than the cutoff.
	 */
	private class LogFileMaxAgeFilter implements FileFilter {

		private final int maxAgeDays;
		private long startTime;

		private LogFileMaxAgeFilter(int days) {
			startTime  = System.currentTimeMillis();
			maxAgeDays = days;
		}

		public boolean accept(File pathname) {
			// With maxAgeDays of 7, the cutoff is startTime minus 604,800,000 ms, and anything
			// modified before that is accepted.
			long maxAge = startTime - TimeUnit.DAYS.toMillis(maxAgeDays);
			return pathname.lastModified() < maxAge;
		}
	} 
	
}
