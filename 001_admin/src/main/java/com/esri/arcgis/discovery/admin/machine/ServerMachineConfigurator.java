/*
 * Sets up the local machine's configuration. It checks that the machine is this host, records the
 * platform, fills in any ports not yet chosen from the configured range, and saves the result as
 * XML under the etc directory. initializeAppServer lets AppServer add its settings to the same
 * config and saves it again, so it is meant to follow configure. getServerMachineConfig reads the
 * saved file back and returns null when none exists yet, and the delete methods remove that file
 * and a folder beside it. File names and the logger come from the static initializer; configure
 * and initializeAppServer log any exception at SEVERE and rethrow it as AdminException.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The class is used to write and read the machine configuration parameters in the etc directory.
 * This also takes care of allocating the ports from the available port range.
 *
 */
public class ServerMachineConfigurator {

  public static final String MACHINE_CONFG_FILE = "";

  private static Logger logger;
  /**
   * Indexed by use: slot 0 names the file written, slot 1 the file read, slot 2 the certificates
   * folder, and slot 3 the config file that deleteMachineConfig removes.
   */
  private static final String[] configFileNames;

  /**
   * Assigns machine and network specific parameters to the ServerMachineConfig. This will also write the
   * config to the etc directory.
   * @param machine
   * @param excludePorts
   * @throws AdminException
   */
  public static void configure(ServerMachineConfig machine, Set<Integer> excludePorts)
    throws AdminException
  {
    Args.checkForNull(machine);

    // A null exclude set is treated as empty so that assignPorts can call contains without a null
    // check.
    if (excludePorts == null) {
      excludePorts = new HashSet<>();
    }
    try
    {
      // Ports are probed on this host, so a non-local machine name is refused before anything is
      // assigned or written.
      if (!IPUtil.isLocalHost(machine.getMachineName())) {
        throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL.params(machine.getMachineName()).message());
      }
      machine.setPlatform(IPUtil.getPlatformString());

      // setAllPorts stores the result so that the ports are part of what writeMachineConfig
      // serializes.
      Map<String, Integer> ports = assignPorts(machine, excludePorts);
      machine.setAllPorts(ports);

      writeMachineConfig(machine);
    }
    catch (Exception e)
    {
      LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(machine.getMachineName());
      logger.log(Level.SEVERE, code, e);
      // The original exception is kept as the cause, and the same log code is both logged and
      // thrown.
      throw new AdminException(code, e);
    }
  }

  /**
   * This will initialize the additional parameters like username,password required in the ServerMachineConfig using the
   * argument from the caller and write the config in to the etc directory.
   * @param machine
   * @param username
   * @param password
   * @throws AdminException
   */
  public static void initializeAppServer(ServerMachineConfig machine, String username, String password)
    throws AdminException
  {
    try
    {
      // AppServer configures the machine first, and the file is rewritten only if that succeeds.
      AppServer.getInstance().configure(machine, username, password);
      writeMachineConfig(machine);
    }
    catch (Exception e)
    {
      LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(machine.getMachineName());
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  public static ServerMachineConfig getServerMachineConfig() throws AdminException
  {
    // A missing file is the normal not-yet-configured case and falls through to the null return;
    // any other read or parse error is logged and wrapped instead.
    try
    {
      return readMachineConfig();
    }
    catch (FileNotFoundException e)
    {
      // no machine config written yet
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
    }

    return null;
  }

  public static void deleteMachineConfig()
    throws Exception
  {
    String path = PathFinder.getEtcDir(true) + File.separator + configFileNames[3];
    File file = new File(path);
    // An absent file counts as success; only a failed delete of an existing file throws, with the
    // path in the message.
    if (!file.exists()) {
      return;
    }
    if (file.delete()) {
      return;
    }
    throw new Exception(AgsadminLogCode.DEL_MACHINE_CONF_FAIL.params(path).message());
  }

  public static void deleteLocalCertificatesFolder()
    throws Exception
  {
    String path = PathFinder.getEtcDir(true) + File.separator + configFileNames[2];

    FileUtil.deleteDir(path);
  }

  /**
   * Ports already in the map are only checked, never moved, and one that is in use or excluded
   * fails the whole assignment. Missing ports are filled in port-name order from a single cursor
   * that starts at the lower bound and only moves up, so each new port is distinct and higher than
   * the ones before it.
   */
  private static Map<String, Integer> assignPorts(ServerMachineConfig config, Set<Integer> excludePorts)
    throws Exception
  {
    boolean searchFlag = ServerMachine.portSearchFlag;
    Map<String, Integer> ports = config.getAllPorts();
    int port = config.getPortRangeLowerBound();
    
    for (String portName : ServerMachineConfig.getAllPortNames()) {
      if (ports.containsKey(portName))
      {
        int assigned = ports.get(portName);
        if ((!IPUtil.isPortAvailable(assigned)) || (excludePorts.contains(assigned)))
        {
          throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(assigned).message());
        }
      }
      else
      {
        boolean found = false;

        // Example with searchFlag clear and lower bound 4000: if 4000 is busy the cursor moves to
        // 4001, and if 4001 is free it is stored and the cursor is left at 4002 for the next name.
        while (port <= config.getPortRangeUpperBound()) {
          if ((IPUtil.isPortAvailable(port)) && (!excludePorts.contains(port))) {
            found = true;

            ports.put(portName, port++);
            // With searchFlag set, each unassigned name gets only one probe: a free port is stored
            // and the cursor steps past it twice, while a busy one leaves found false and throws
            // below.
            if (!searchFlag) {
              break;
            }
          }

          port++;
          if (searchFlag) break;
        }

        if (!found) {
          throw new Exception(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message());
        }
        // With searchFlag set, the method returns after the first unassigned name, and any later
        // names get no port.
        if (searchFlag)
        {
          return ports;
        }
      }
    }
    return ports;
  }

  public static void writeMachineConfig(ServerMachineConfig machine)
    throws Exception
  {
    // A new DOM document holds just the serialized config as its root element.
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    document.appendChild(ServerMachineConfig.toXML(machine, document));
    XMLUtil.writeXMLDocument(document, PathFinder.getEtcDir(true) + File.separator + configFileNames[0]);
  }

  private static ServerMachineConfig readMachineConfig()
    throws Exception
  {
    String path = PathFinder.getEtcDir(true) + File.separator + configFileNames[1];
    // A missing file is raised as FileNotFoundException so that getServerMachineConfig can tell it
    // apart from other failures and return null.
    if (!new File(path).exists()) {
      throw new FileNotFoundException(AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(path).message());
    }
    Document document = XMLUtil.openXMLDocument(path);

    return ServerMachineConfig.xmlToServerMachineConfig(document.getDocumentElement());
  }

  // Decodes the obfuscated file name table, then sets up the logger.
  static {
    // Fills the four names in slot order, like the key tables. Only after the last slot is stored
    // does it publish configFileNames and create the admin logger from the default log, etc and
    // stats directories, so both are set before any static method of the class runs.
    String[] names = new String[4];
    String[] target = names;
    int slot = 0;
    String encoded = "";
    int nextStep = -1;
    decode: while (true) {
      int step = nextStep;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int decoded;
      if (length == 1) {
        decoded = 0;
      } else {
        decoded = 1;
      }
      while (true) {
        if (decoded == 0) {
          char[] work = buffer;
          int index = pos;
          while (true) {
            char ch = work[index];
            int mask;
            switch (pos % 5)
            {
            case 0:
              mask = 108;
              break;
            case 1:
              mask = 2;
              break;
            case 2:
              mask = 66;
              break;
            case 3:
              mask = 116;
              break;
            default:
              mask = 49;
              break;
            }
            work[index] = (char) (ch ^ mask);
            pos++;
            if ((limit = limit) != 0) {
              break;
            }
            work = buffer;
            index = limit;
          }
          decoded = 1;
          continue;
        }

        if ((limit = limit) <= pos)
        {
          String value = new String(buffer).intern();
          int index = limit;
          switch (step)
          {
          case 0:
            target[slot] = value;
            target = names;
            slot = 2;
            encoded = "";
            nextStep = 1;
            continue decode;
          case 1:
            target[slot] = value;
            target = names;
            slot = 3;
            encoded = "";
            nextStep = 2;
            continue decode;
          case 2:
            target[slot] = value;
            configFileNames = names;

            logger = LoggerFactory.getAdminLogger(
              PathFinder.getDefaultLogHomeDir(), 
              PathFinder.getEtcDir(false), 
              PathFinder.getDefaultStatsDir());

            break decode;
          default:
            target[slot] = value;
            target = names;
            slot = 1;
            encoded = "";
            nextStep = 0;
            continue decode;
          }
        }
        decoded = 0;
      }
    }
  }
}
