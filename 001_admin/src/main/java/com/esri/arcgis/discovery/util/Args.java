package com.esri.arcgis.discovery.util;

/**
 * Checks of method arguments.
 */
public class Args {

    /**
     * Throws an <code>IllegalArgumentException</code> when the array or one of its elements is null.
     *
     * @param args the arguments to check
     */
    public static void checkForNull(Object... args) {
        if (args == null)
            throw new IllegalArgumentException("Argument must not be null.");
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null)
                throw new IllegalArgumentException("Argument " + (i + 1) + " must not be null.");
        }
    }
}
