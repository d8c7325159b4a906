/*
 * Records whether the HTTP and HTTPS listeners are down, and combines those flags with a security
 * configuration to decide whether the web server needs starting.
 */
package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class WebServerAvailability {

  /**
   * Built from the default admin log locations for every instance, then replaced when the
   * three-argument constructor is used.
   */
  Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogHomeDir(),
          PathFinder.getEtcDir(false),
          PathFinder.getDefaultStatsDir());
  boolean httpDown = false;
  boolean httpsDown = false;


  public static int instances = 0;

  public WebServerAvailability(boolean httpdown, boolean httpsdown, Logger logger) {
    this(httpdown, httpsdown);
    this.logger = logger;
  }

  public WebServerAvailability(boolean httpdown, boolean httpsdown) {

    httpDown = httpdown;
    httpsDown = httpsdown;
  }

  public boolean httpUpHttpsDown() {

    return (!httpDown && httpsDown);

  }

  /**
   * Starts only when every enabled protocol is down. With SSL and HTTP both on, true needs both
   * flags set; with SSL alone it follows httpsDown; with HTTP alone, neither, or a null config it
   * follows httpDown. Example: both enabled, httpDown true and httpsDown false gives false.
   */
  public boolean shouldStartWebServer(SecurityConfig sc) {


    if (sc == null) {
      return httpDown;
    }

    if (sc.isSslEnabled() && sc.isHttpEnabled()) {
      return (httpsDown && httpDown);
    }

    if (sc.isSslEnabled()) {
      return httpsDown;
    }

    if (sc.isHttpEnabled()) {
      return httpDown;
    }

    return httpDown;
  }

}
