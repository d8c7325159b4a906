package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

    /**
     * Tells whether the exception, or one of its causes, is of the given type.
     */
    public static boolean contains(Throwable throwable, Class<?> type) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t))
                return true;
        }
        return false;
    }

    /**
     * Tells whether the message of the exception, or of one of its causes, holds the text.
     */
    public static boolean containsMessage(Throwable throwable, String text) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(text))
                return true;
        }
        return false;
    }

    /**
     * Returns the exception, or the first of its causes, of the given type, or null.
     */
    public static Throwable getContained(Throwable throwable, Class<?> type) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t))
                return t;
        }
        return null;
    }

    /**
     * Takes the stack trace off the exception, so that it tells no more than its message.
     */
    public static void stripExceptionString(Throwable throwable) {
        throwable.setStackTrace(new StackTraceElement[0]);
    }

    /**
     * Returns the exception with its stack trace, as text.
     */
    public static String getExceptionString(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
