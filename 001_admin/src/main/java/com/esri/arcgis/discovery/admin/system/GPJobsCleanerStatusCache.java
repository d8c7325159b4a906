/*
 * Caches the status code and last-modified time of job directories under one service directory, so
 * callers can decide which jobs have expired. The constructor loads earlier entries from a status
 * file in that directory. loadEntry refreshes an entry from the job's own status file once the
 * entry is older than the directory timeout, and store writes the map back. remove changes only
 * memory, so store must follow for a removal to persist.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GPJobsCleanerStatusCache {

    /**
     * Immutable pair of a status file's modification time in milliseconds and the status code read
     * from it.
     */
    private class CachedStatus {

        public final long lastModified;
        public final int status;

        public CachedStatus(long lastModified, int status) {
            this.lastModified = lastModified;
            this.status = status;
        }
    }

    private static final String EMPTY = "";
    /**
     * Status returned for a job whose status file does not exist.
     */
    public static final int INVALID = -1;

    private final File serviceDir;
    private final long directoryTimeout;
    private final long serviceTimeout;
    /**
     * Keyed by job id; never null once the constructor returns, because the catch creates the map
     * if needed.
     */
    private HashMap<String, CachedStatus> entries;
    private String statusFilePath;
    private Logger logger;
    private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

    // Reverses the XOR encoding of an encoded literal
    private static String decode(String encoded) {
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            switch (i % 5) {
            case 0:
                decoded.append((char) (encoded.charAt(i) ^ 74));
                break;
            case 1:
                decoded.append((char) (encoded.charAt(i) ^ 87));
                break;
            case 2:
                decoded.append((char) (encoded.charAt(i) ^ 26));
                break;
            case 3:
                decoded.append((char) (encoded.charAt(i) ^ 20));
                break;
            default:
                decoded.append((char) (encoded.charAt(i) ^ 54));
            }
        }
        return decoded.toString().intern();
    }

    public GPJobsCleanerStatusCache(File serviceDir, long directoryTimeout, long serviceTimeout) {
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        this.serviceDir = serviceDir;
        this.directoryTimeout = directoryTimeout;
        this.serviceTimeout = serviceTimeout;
        try {
            // statusFilePath is resolved once here and reused by store.
            statusFilePath = serviceDir.getAbsoluteFile() + File.separator + strings[3];
            entries = new HashMap<String, CachedStatus>();
            File statusFile = new File(statusFilePath);
            if (statusFile.exists()) {
                String[] lines = FileUtil.readFileAsString(statusFilePath).split("\n");
                for (String line : lines) {
                    // Only lines that split into exactly three parts (id, millis, code) are kept.
                    // A number that fails to parse throws into the catch, which keeps the entries
                    // read so far and drops the rest.
                    String[] parts = line.split(EMPTY);
                    if (parts.length == 3) {
                        entries.put(parts[0],
                                new CachedStatus(Long.parseLong(parts[1]), Integer.parseInt(parts[2])));
                    }
                }
            }
        } catch (Exception ex) {
            if (entries == null) {
                entries = new HashMap<String, CachedStatus>();
            }
        }
    }
    
    public void store() {
        try {
            StringBuffer buffer = new StringBuffer();
            Map.Entry<String, CachedStatus> pairs;
            // The loop's update clause appends the newline, so every entry, including the last,
            // ends with one.
            for (Iterator<Map.Entry<String, CachedStatus>> i = entries.entrySet().iterator(); i.hasNext(); buffer.append("\n")) {
                pairs = i.next();
                String key = pairs.getKey();
                CachedStatus status = pairs.getValue();
                buffer.append(key);
                buffer.append(EMPTY);
                buffer.append(status.lastModified);
                buffer.append(EMPTY);
                buffer.append(status.status);
            }

            FileUtil.writeStringToFile(statusFilePath, buffer.toString(), true);
        } catch (Exception ex) {
            logger.debug(strings[2]);
            logger.debug(ex);
        }
    }

    public boolean isJobExpired(String jobId) {
        CachedStatus status = loadEntry(jobId);

        long effectiveTimeout = Long.MAX_VALUE;

        // Codes up to 3, plus 7 and 9, use the longer of the two timeouts, and INVALID (-1) falls
        // in this group. For example, serviceTimeout 600000 and directoryTimeout 300000 give
        // 600000, so the job counts as expired once it was last modified more than ten minutes
        // ago.
        if (status.status <= 3 || status.status == 7 || status.status == 9) {
            effectiveTimeout = serviceTimeout > directoryTimeout ? serviceTimeout : directoryTimeout;
            return status.lastModified < System.currentTimeMillis() - effectiveTimeout;
        }

        // Codes 4, 5, 6, 8 and 10 use the directory timeout alone. Any other code keeps
        // Long.MAX_VALUE, which makes now minus the timeout far negative, so a non-negative
        // lastModified never counts as expired.
        if (status.status == 4 || status.status == 5
                || status.status == 6 || status.status == 8
                || status.status == 10) {
            effectiveTimeout = directoryTimeout;
        }

        return status.lastModified < System.currentTimeMillis() - effectiveTimeout;
    }

    public int getStatus(String jobId) {
        return loadEntry(jobId).status;
    }

    public void markFailed(String jobId) {
        // The cached entry is not updated, so getStatus keeps returning the old code until the
        // entry ages past directoryTimeout and is reread.
        writeFailedMarker(getStatusFile(jobId));
    }

    public void remove(String jobId) {
        entries.remove(jobId);
    }

    private CachedStatus loadEntry(String jobId) {
        CachedStatus status = entries.get(jobId);
        // Age is measured from the file's modification time, not from when the entry was cached,
        // so a file older than directoryTimeout is reread on every call.
        if (status == null || isExpired(status)) {
            File statusFile = getStatusFile(jobId);
            if (statusFile.exists()) {
                status = new CachedStatus(statusFile.lastModified(), readStatus(statusFile));
                entries.put(jobId, status);
            } else {
                // A missing file is not cached, so the next call checks the disk again.
                status = new CachedStatus(-1, INVALID);
            }
        }
        return status;
    }

    private boolean isExpired(CachedStatus status) {
        return status.lastModified < System.currentTimeMillis() - directoryTimeout;
    }

    private File getStatusFile(String jobId) {
        return new File(serviceDir.getAbsolutePath() + File.separator + jobId + File.separator + strings[1]);
    }

    private int readStatus(File statusFile) {
        FileReader fr = null;
        // 10 is returned when the file is missing or reading fails; otherwise read gives the first
        // character's code, or -1 for an empty file.
        int status = 10;
        try {
            if (statusFile.exists()) {
                fr = new FileReader(statusFile);
                status = fr.read();
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                logger.debug(e.getMessage());
            }
        }
        return status;
    }

    private void writeFailedMarker(File statusFile) {
        FileWriter fw = null;
        try {
            // Only an existing status file is rewritten. FileWriter truncates it, and the
            // character with code 5 goes first, so readStatus will then return 5.
            if (statusFile.exists()) {
                fw = new FileWriter(statusFile);
                fw.write(5);
                fw.write(strings[0]);
            }
        } catch (IOException e) {
            logger.debug(e.getLocalizedMessage());
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                logger.debug(e.getLocalizedMessage());
            }
        }
    }

}
