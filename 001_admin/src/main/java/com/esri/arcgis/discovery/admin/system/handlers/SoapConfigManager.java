/*
 * Asks server machines to refresh their SOAP handling by posting an admin token to a URL derived
 * from each machine's admin URL. clearSoapCache targets every machine in the site, and
 * clearSoapCacheLocal targets only the machine matching the local host name. Both run
 * AdminUrlPoster tasks through CallableUtil.execute, gather the messages of failures not involving
 * an IOException, and log either one warning or a debug success line. Each poster retries once on
 * a complementary URL. For I/O failures it flags remote hosts for synchronization and warns that
 * the node is unreachable.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {
  /**
   * Passed with TimeUnit.SECONDS to CallableUtil.execute, so each batch of posts is given 180
   * seconds.
   */
  private final static long timeoutSeconds = 180;
  
  public final static String SERVICES_DIRECTORY_ENABLE_KEY = "";
  
  private static final String[] strings;
  
  // String table, decoded with a repeating five-value XOR key
  static {
    final int[] key = { 96, 84, 84, 28, 97 };
    String[] table = new String[6];
    for (int n = 0; n < table.length; n++) {
      char[] chars = "".toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      table[n] = new String(chars).intern();
    }
    strings = table;
  }
  
  public static void clearSoapCache() {
    StringBuffer errorMsg = new StringBuffer();
    
    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    try {
      ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();

      ServerMachine[] serverMachines = serverMachineManager.getAllServerMachines();
      
      // With no machines in the site the method returns at once and logs nothing, neither a
      // warning nor the debug success line.
      if (serverMachines.length > 0) {
        // One admin token is generated from the config store and shared by every poster in the
        // batch.
        String token = AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore());
        List<AdminUrlPoster> adminUrlPosters = new ArrayList<AdminUrlPoster>();
        for (ServerMachine serverMachine : serverMachines) {
          String adminUrl = serverMachine.getAdminURL();
          // The refresh URL is built by plain text replacement on the admin URL: each occurrence
          // of table entry 3 becomes entry 5, then each occurrence of entry 4 becomes the machine
          // name.
          String soapRefreshUrl = adminUrl.replace(strings[3], strings[5]);
          soapRefreshUrl = soapRefreshUrl.replace(strings[4], serverMachine.getMachineName());
          
          adminUrlPosters.add(new AdminUrlPoster(soapRefreshUrl, null, token));
        }
        if (!adminUrlPosters.isEmpty()) {
          Iterator<Future<Void>> futureResults = CallableUtil.execute(adminUrlPosters, timeoutSeconds, TimeUnit.SECONDS).iterator();
          while (futureResults.hasNext()) {
            Future<Void> futureResult = futureResults.next();
            try {
              // get blocks until the task ends and rethrows its failure, so every machine is
              // waited for before the summary is logged.
              futureResult.get();
            } catch (Exception e) {
              // Failures in which ExceptionUtil finds an IOException are left out. Each other
              // message is appended with a trailing newline, so several machines' errors form one
              // multi-line warning.
              if (!ExceptionUtil.contains(e, IOException.class)) { errorMsg.append(e.getLocalizedMessage()+"\n"); }
            }
          }
        }
      } else {
        return;
      }
    } catch (Exception e) {
      // Errors before or while scheduling, such as failing to list machines or to generate the
      // token, end the method here with a warning and skip the summary below.
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      
      return;
    }
    if (errorMsg.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errorMsg.toString());
      
      return;
    }
    logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
  }
  
  public static void clearSoapCacheLocal()
    throws Exception
  {
    StringBuffer errorMsg = new StringBuffer();
    
    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    try
    {
      SiteManager siteManager = SiteManager.getInstance();
      ConfigStore configStore = siteManager.getConfigStore();
      // Only the config store entry matching the local fully qualified host name is refreshed;
      // exceptions from here on are caught below and logged.
      ServerMachine localMachine = siteManager.getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost());
      
      String token = AdminTokenUtil.generateAdminToken(configStore);
      List<AdminUrlPoster> adminUrlPosters = new ArrayList<AdminUrlPoster>();
      
      String adminUrl = localMachine.getAdminURL();
      // Same replacement scheme as clearSoapCache, but using table entries 2, 0 and 1.
      String soapRefreshUrl = adminUrl.replace(strings[2], strings[0]);
      soapRefreshUrl = soapRefreshUrl.replace(strings[1], localMachine.getMachineName());
      
      adminUrlPosters.add(new AdminUrlPoster(soapRefreshUrl, null, token));
      if (!adminUrlPosters.isEmpty()) {
        Iterator<Future<Void>> futureResults = CallableUtil.execute(adminUrlPosters, timeoutSeconds, TimeUnit.SECONDS).iterator();
        while (futureResults.hasNext()) {
          Future<Void> futureResult = futureResults.next();
          try {
            futureResult.get();
          } catch (Exception e) {
            if (!ExceptionUtil.contains(e, IOException.class)) { errorMsg.append(e.getLocalizedMessage()+"\n"); }
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      
      return;
    }
    if (errorMsg.length() > 0) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errorMsg.toString());
      
      return;
    }
    logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
  }
  
  /**
   * Posts the admin token to one URL as a Callable; call returns null when either attempt succeeds
   * or when handleConnectionFailure absorbs the final I/O failure.
   */
  private static class AdminUrlPoster
    implements Callable<Void>
  {
    private static final String label;
    
    private String token = null;
    
    Map<String, String> requestParameters = null;
    
    String url;
    
    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    private static final String[] messages;
    
    // String table, decoded with a repeating five-value XOR key
    static {
      final int[] key = { 103, 19, 117, 28, 2 };
      char[] labelChars = "".toCharArray();
      for (int j = 0; j < labelChars.length; j++) {
        labelChars[j] = (char) (labelChars[j] ^ key[j % 5]);
      }
      label = new String(labelChars).intern();
      String[] table = new String[6];
      for (int n = 0; n < table.length; n++) {
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
          chars[j] = (char) (chars[j] ^ key[j % 5]);
        }
        table[n] = new String(chars).intern();
      }
      messages = table;
    }
    
    public AdminUrlPoster(final String url, final Map<String, String> requestParameters, final String token) {
      this.token = token;
      this.requestParameters = requestParameters;
      this.url = url;
    }
    
    @Override
    public Void call()
      throws Exception
    {
      // A new map is built per call so the constructor's map is never modified. The token goes in
      // first and putAll runs after, so a caller parameter with the same name as table entry 2
      // replaces the token.
      Map<String, String> requestParameters = new HashMap<String, String>();
      requestParameters.put(messages[2], token);
      if (this.requestParameters != null) {
        if (this.requestParameters.size() > 0)
          requestParameters.putAll(this.requestParameters);
      }
      try {
        HttpUtil.postPropsToURL(url, requestParameters, null, null);
      } catch (Exception e) {
        logger.debug(messages[0]+url+"");
        // Any failure of the first post, not only an I/O one, triggers one retry on the URL that
        // HttpUtil.getAdminUrlComplement derives from the original.
        String httpBasedAdminUrl = HttpUtil.getAdminUrlComplement(url);
        try {
          logger.debug(messages[1]+httpBasedAdminUrl+"");
          HttpUtil.postPropsToURL(httpBasedAdminUrl, requestParameters, null, null);
        } catch (Exception e1) { handleConnectionFailure(e1, httpBasedAdminUrl);
        }
      }
      

      return null;
    }
    
    /**
     * Exceptions in which ExceptionUtil.contains finds an IOException are absorbed and reported.
     * Any other exception is rethrown, which makes the task's future fail so the calling method
     * adds it to its error message.
     */
    private void handleConnectionFailure(final Exception throwable, final String httpBasedAdminUrl)
      throws Exception
    {
      if (ExceptionUtil.contains(throwable, IOException.class)) {
        ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
        String hostname = HttpUtil.getHost(httpBasedAdminUrl);
        // For a host other than this machine, the synchronize flag is set for that hostname on the
        // server machine manager; for the local host only a debug line is written.
        if (!AGSIPUtil.isHostIdentical(hostname, AGSIPUtil.getFQLocalHost())) {
          serverMachineManager.setSynchronizeFlag(true, hostname);
        } else {
          logger.debug(messages[5] + hostname + messages[3]);
        }
        logger.debug(throwable);
        logger.debug(messages[4]+httpBasedAdminUrl+"");
        // The unreachable-node warning names the host and is logged in both branches.
        logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(hostname));
      } else {
        throw throwable;
      }
    }
  }
}
