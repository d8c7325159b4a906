/*
 * Checks during node agent startup whether this machine still has an entry in the site's
 * configuration store, and disconnects the machine from its site when it does not. load must run
 * first because it supplies the logger that the other steps use. beforeStart does the check and
 * sets the disconnected flag, and afterStart reads that flag to log the disconnection under a
 * resolved machine name. The remaining lifecycle hooks do nothing. Debug and error text comes from
 * the messages table by index.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

public class VerifyMachineRegistrationObserver implements NodeAgentObserver {

  /**
   * Taken from the context in load and null until then, so beforeStart and afterStart depend on
   * load having been called first.
   */
  private Logger logger;

  /**
   * Set only by beforeStart when the machine is found unregistered; afterStart logs only when it
   * is true.
   */
  private boolean disconnected = false;

  public String getName() {
    return this.getClass().getSimpleName();
  }

  public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
    this.logger = context.getLogger();
  }

  public void install() throws NodeAgentException {
  }

  public boolean beforeStart() throws NodeAgentException {
    try {
      if (isMachineUnregistered()) {
        disconnected = true;
        logger.debug(messages[2]);
        SiteManager.getInstance().disconnectFromSite();
      }
    } catch (Exception e) {
      // On AWS the failure is swallowed and startup goes on with disconnected unchanged; anywhere
      // else it is logged and startup is aborted.
      if (!NodeAgentContext.isRunningOnAWS()) {
        StartupLogger.error(messages[1], e);
        throw new NodeAgentException(e); // Fail fast
      }
    }
    // Startup continues whether or not the machine was disconnected.
    return true;
  }

  public void afterStart() throws NodeAgentException {
    if (!disconnected) {
      return;
    }
    String resolvedMachine = resolveMachineName();
    logger.debug(NodeAgentLogCode.MACHINE_DISCONNECTED.params(resolvedMachine).message());
  }

  public void beforeStop() throws NodeAgentException {
  }

  public void afterStop() throws NodeAgentException {
  }

  public void beforeUninstall() throws NodeAgentException {
  }

  public void afterUninstall() throws NodeAgentException {
  }

  public void upgrade() throws NodeAgentException {
  }

  /**
   * Tries the configured machine name first, then the fully qualified local host name when an
   * AdminException occurs, and finally a fixed entry from messages when the host lookup fails as
   * well.
   */
  private String resolveMachineName() {
    String resolvedMachine;
    try {
      resolvedMachine = ServerMachineConfigurator.getServerMachineConfig().getMachineName();
    } catch (AdminException e) {
      // fall back to the fully qualified local host name
      try {
        resolvedMachine = AGSIPUtil.getFQLocalHost();
      } catch (Exception e1) {
        // Last resort when the host name lookup also throws.
        resolvedMachine = messages[0];
      }
    }
    return resolvedMachine;
  }

  /**
   * Polls the config store for this machine's record, up to six attempts five seconds apart.
   * Returns false as soon as the record is found, and also when the store never reports a
   * connection. Returns true only if some connected attempt found no record and no later attempt
   * found one. Exceptions from the store or config lookups propagate to beforeStart.
   */
  private boolean isMachineUnregistered() throws Exception {
    boolean unregistered = false;
    final int RETRYCOUNT = 5;
    int counter = 0;
    boolean bDBConnected = false;
    do {
      logger.debug(messages[6]);
      bDBConnected = ConfigStoreFactory.isConnected();
      if (bDBConnected) {
        logger.debug(messages[3]);
        ConfigStore dbConfigStore = ConfigStoreFactory.getConfigStore();
        logger.debug(messages[7]);
        ServerMachineConfig serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
        logger.debug(messages[5] +
                        serverMachineConfig.getMachineName());
        if (serverMachineConfig == null || dbConfigStore.getServerMachine(serverMachineConfig.getMachineName()) == null) {
          // Once set, this stays true even if later attempts cannot connect.
          unregistered = true;
          Thread.sleep(5000);
        } else {
          logger.debug(messages[8]);
          return false;
        }
      } else {
        // Store not reachable yet, so wait and retry without changing the result.
        Thread.sleep(5000);
      }
    } while (++counter <= RETRYCOUNT);
    logger.debug(messages[4]);
    return unregistered;
  }

  /**
   * Log text looked up by index in this class; all nine slots are filled by the static block below
   * before any instance exists.
   */
  private static final String[] messages;

  // Decodes the XOR-masked string table
  static {
    String[] decoded = new String[9];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int step = -1;
    decode:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int mode;
      if (length == 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char character = work[at];
            int mask;
            switch (pos % 5) {
              case 0  : mask = 102; break;
              case 1  : mask = 42; break;
              case 2  : mask = 27; break;
              case 3  : mask = 105; break;
              default : mask = 64; break;
            }
            work[at] = (char) (character ^ mask);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          mode = 1;
          continue;
        }
        if (end <= pos) {
          String value = new String(buffer).intern();
          // Each pass stores one string in the current slot and prepares the next; step runs
          // upward from -1, so slots 0 through 8 are filled in order and case 7 ends the loop
          // after the last.
          switch (current) {
            case  0 : target[slot] = value; target = decoded; slot = 2; encoded = ""; step = 1; continue decode;
            case  1 : target[slot] = value; target = decoded; slot = 3; encoded = ""; step = 2; continue decode;
            case  2 : target[slot] = value; target = decoded; slot = 4; encoded = ""; step = 3; continue decode;
            case  3 : target[slot] = value; target = decoded; slot = 5; encoded = ""; step = 4; continue decode;
            case  4 : target[slot] = value; target = decoded; slot = 6; encoded = ""; step = 5; continue decode;
            case  5 : target[slot] = value; target = decoded; slot = 7; encoded = ""; step = 6; continue decode;
            case  6 : target[slot] = value; target = decoded; slot = 8; encoded = ""; step = 7; continue decode;
            case  7 : target[slot] = value; break decode;
            default : target[slot] = value; target = decoded; slot = 1; encoded = ""; step = 0; continue decode;
          }
        }
        mode = 0;
      }
    }
    messages = decoded;
  }
}
