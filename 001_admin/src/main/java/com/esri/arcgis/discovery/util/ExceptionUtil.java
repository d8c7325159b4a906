package com.esri.arcgis.discovery.util;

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
}
