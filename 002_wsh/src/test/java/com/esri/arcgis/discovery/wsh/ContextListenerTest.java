/*
 * Starts the web application's context listener on a servlet context made by a proxy, then checks
 * the site's state. The check passes only if all of these hold: the site manager reports the site
 * ready, an AdminClient is stored under ADMIN_CLIENT, the config store folder exists, and
 * admin.log holds the site-started code.
 */
package com.esri.arcgis.discovery.wsh;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.util.PathFinder;

class ContextListenerTest {

    @Test
    void startingTheWebApplicationStartsTheSite() throws Exception {
        // The servlet container's context (a host API) is stood in for by a proxy that keeps the attributes.
        Map<Object, Object> attributes = new HashMap<>();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setAttribute"))
                        attributes.put(args[0], args[1]);
                    // Every other context call returns null, so the listener finds no attribute or
                    // setting except those it stored itself.
                    return null;
                });

        new ContextListener().contextInitialized(new ServletContextEvent(context));

        assertTrue(SiteManager.getInstance().isSiteReady());
        assertTrue(attributes.get("ADMIN_CLIENT") instanceof AdminClient);
        assertTrue(new File(PathFinder.getDefaultConfigStoreDir(false)).isDirectory());
        String log = new String(Files.readAllBytes(new File(PathFinder.getDefaultLogHomeDir(), "admin.log").toPath()));
        assertTrue(log.contains(String.valueOf(AgsadminLogCode.SITE_STARTED.getCode())));
    }
}
