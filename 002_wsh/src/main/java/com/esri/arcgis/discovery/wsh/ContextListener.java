package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.cache.StreamCloser;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the site when the web application starts, and gives the web application the client of this
 * machine's admin endpoint (<code>ADMIN_CLIENT</code>), whose URL is the system property
 * <code>discovery.admin.url</code>, and the lowercase names of the extension types that handle web requests
 * themselves (<code>WEB_HANDLER_SET</code>), which the type registry marks <code>webHandler</code>.
 */
public class ContextListener implements ServletContextListener {

    /** Releases the tiles that were served; none is set, so a tile is closed where it is served. */
    public static StreamCloser streamCloser = null;

    public static final String ADMIN_URL_PROPERTY = "discovery.admin.url";
    public static final String DEFAULT_ADMIN_URL = "http://localhost:8080/admin";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            SiteManager siteManager = SiteManager.getInstance();
            siteManager.start();
            String adminUrl = System.getProperty(ADMIN_URL_PROPERTY, DEFAULT_ADMIN_URL);
            event.getServletContext().setAttribute("ADMIN_CLIENT",
                    new AdminClient(adminUrl, AdminTokenUtil.generateAdminToken(siteManager.getConfigStore())));
            Set<String> webHandlers = new HashSet<String>();
            for (ExtensionTypeInfo extension : TypeManager.getTypeManager().getAllExtensionTypeInfos()) {
                if (Boolean.parseBoolean(extension.getInfoProperty("webHandler")))
                    webHandlers.add(StringUtil.normalize(extension.getName(), StringUtil.LOWER));
            }
            event.getServletContext().setAttribute("WEB_HANDLER_SET", webHandlers);
        } catch (AdminException e) {
            // The admin log holds the cause; the application answers that the site is not ready.
            event.getServletContext().log(e.getMessage(), e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
