package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

/**
 * Host names of the site's machines.
 */
public class AGSIPUtil {

    /**
     * Returns the fully qualified name of this machine, or "localhost" if it has none.
     */
    public static String getFQLocalHost() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Tells whether two host names name the same host: they are equal, ignoring case, or resolve to a same
     * address.
     */
    public static boolean isHostIdentical(String host1, String host2) {
        if (host1 == null || host2 == null)
            return false;
        if (host1.equalsIgnoreCase(host2))
            return true;
        try {
            return !Collections.disjoint(Arrays.asList(InetAddress.getAllByName(host1)),
                    Arrays.asList(InetAddress.getAllByName(host2)));
        } catch (Exception e) {
            return false;
        }
    }
}
