package com.esri.arcgis.discovery.logging;

import java.text.MessageFormat;

/**
 * A log message with its numeric code. The message is a <code>MessageFormat</code> pattern whose
 * arguments are given with {@link #params(Object...)}.
 */
public class LogCode {

    private final int code;
    private final String pattern;
    private final Object[] args;

    protected LogCode(int code, String pattern) {
        this(code, pattern, null);
    }

    private LogCode(int code, String pattern, Object[] args) {
        this.code = code;
        this.pattern = pattern;
        this.args = args;
    }

    /**
     * Returns a copy of this code that carries the message arguments; this code is left unchanged.
     */
    public LogCode params(Object... args) {
        return new LogCode(code, pattern, args);
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the message with its arguments filled in.
     */
    public String message() {
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    @Override
    public String toString() {
        return message();
    }

    /**
     * A free-text message with no code of its own.
     */
    public static class DebugLogCode extends LogCode {

        public DebugLogCode(String message) {
            super(0, message);
        }
    }
}
