package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the site when the web application starts.
 */
public class ContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            SiteManager.getInstance().start();
        } catch (AdminException e) {
            // The admin log holds the cause; the application answers that the site is not ready.
            event.getServletContext().log(e.getMessage(), e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
