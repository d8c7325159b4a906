package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Host names of the site's machines.
 */
public class AGSIPUtil {

    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");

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

    /**
     * Tells whether the name is a valid host name, made of dot-separated labels of letters, digits and hyphens,
     * or an IP address. The name is not looked up.
     */
    public static boolean isValidHost(String host) {
        return host != null && (HOST_NAME.matcher(host).matches() || host.contains(":") && host.matches("[0-9A-Fa-f:.]+"));
    }
}
