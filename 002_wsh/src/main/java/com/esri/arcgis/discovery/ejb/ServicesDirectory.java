package com.esri.arcgis.discovery.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Finds the beans of services in the site's clusters, with the JNDI properties of each cluster, and keeps
 * the proxies it found.
 */
public class ServicesDirectory {

    private final List<Properties> clusters;
    private final Map<String, Object> proxies = new ConcurrentHashMap<String, Object>();

    /**
     * @param clusterLookupInfos the JNDI properties of each cluster, by cluster name
     */
    public ServicesDirectory(Map<String, Properties> clusterLookupInfos) {
        clusters = new ArrayList<Properties>(clusterLookupInfos.values());
    }

    /**
     * Returns the proxy of the bean bound under the name in one of the clusters.
     *
     * @param newProxyOnly whether a new proxy is looked up in place of a kept one
     * @throws NamingException if no cluster has the bean
     */
    public Object lookup(String lookupName, boolean newProxyOnly) throws NamingException {
        Object proxy = newProxyOnly ? null : proxies.get(lookupName);
        if (proxy != null)
            return proxy;
        NamingException failure = new NameNotFoundException(lookupName);
        for (Properties cluster : clusters) {
            InitialContext context = new InitialContext(cluster);
            try {
                proxy = context.lookup(lookupName);
                proxies.put(lookupName, proxy);
                return proxy;
            } catch (NamingException e) {
                failure = e;
            } finally {
                context.close();
            }
        }
        throw failure;
    }
}
