package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends log entries, one line each, to a file. Entries less severe than the logger's level are dropped;
 * STAT entries are always written.
 */
public class Logger {

    /** The pattern of the time that begins each entry. */
    public static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSS";

    private final File logFile;
    private volatile Level level;

    Logger(File logFile, Level level) {
        this.logFile = logFile;
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Returns the log settings in effect.
     */
    public LogConfig getConfig() {
        return LoggerFactory.getConfig();
    }

    /**
     * Empties the log file; the entries that follow start it anew.
     */
    synchronized void reset() throws IOException {
        if (logFile.isFile())
            new FileWriter(logFile, false).close();
    }

    public void log(Level level, LogCode code) {
        write(level, code.getCode(), code.message(), null);
    }

    public void log(Level level, LogCode code, Throwable t) {
        write(level, code.getCode(), code.message(), t);
    }

    /**
     * Logs the code with the given message arguments; with none, the code is logged as it is.
     */
    public void log(Level level, LogCode code, String... params) {
        log(level, params.length == 0 ? code : code.params((Object[]) params));
    }

    /**
     * Logs the code with a number, such as a statistic's value.
     */
    public void log(Level level, LogCode code, double value) {
        log(level, code.params(String.valueOf(value)));
    }

    /**
     * Logs a message, or an exception with its stack trace, at DEBUG level.
     */
    public void debug(Object message) {
        if (message instanceof Throwable)
            write(Level.DEBUG, 0, message.toString(), (Throwable) message);
        else
            write(Level.DEBUG, 0, String.valueOf(message), null);
    }

    private synchronized void write(Level entryLevel, int code, String message, Throwable t) {
        if (entryLevel != Level.STAT && entryLevel.ordinal() > level.ordinal())
            return;
        logFile.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            String time = new SimpleDateFormat(TIME_PATTERN).format(new Date());
            out.println(time + " " + entryLevel + " " + code + " " + message);
            if (t != null)
                t.printStackTrace(out);
        } catch (IOException e) {
            // The log cannot be written; the entry is lost.
        }
    }
}
