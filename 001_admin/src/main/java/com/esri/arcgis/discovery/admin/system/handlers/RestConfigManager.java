/*
 * Posts one operation to the admin endpoint of every machine in the site at once, with an admin
 * token added to its parameters. Both public methods build the parameters and hand them to one
 * private helper, which runs one post per machine as a task. A post that fails with an I/O error
 * marks its machine for synchronising and logs a warning, and the call goes on. Any other failure
 * is only logged, so callers never see it.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Tells the admin endpoint of every machine of the site to refresh its REST handler. A machine that cannot
 * be reached is marked for synchronising with the site.
 */
public class RestConfigManager {

    /**
     * Appended to each machine's admin URL to form the address of the post.
     */
    static final String REINITIALIZE_OPERATION = "/reinitializeRestLocal";
    static final String CLEAR_CACHE_OPERATION = "/clearRestCacheLocal";
    /**
     * Passed to CallableUtil.execute as the time limit, in seconds, for the posts.
     */
    private static final long TIMEOUT_SECONDS = 180;

    /**
     * Refreshes the REST handler of every machine.
     */
    public static void reinitializeRest() {
        // The map must be mutable, because postToAllMachines adds the token to it.
        postToAllMachines(REINITIALIZE_OPERATION, new HashMap<String, String>());
    }

    /**
     * Drops what every machine's REST handler caches of a service.
     */
    public static void clearRestCache(String folderName, String serviceName, String serviceType) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("folderName", folderName);
        parameters.put("serviceName", serviceName);
        parameters.put("serviceType", serviceType);
        postToAllMachines(CLEAR_CACHE_OPERATION, parameters);
    }

    private static void postToAllMachines(String operation, Map<String, String> parameters) {
        Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        StringBuilder errors = new StringBuilder();
        try {
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            ServerMachine[] machines = serverMachineManager.getAllServerMachines();
            if (machines.length == 0)
                return;
            // The token is added only after the empty check. Each task posts its own copy of this
            // map, so the posts never share one map object.
            parameters.put("token", AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore()));
            List<Callable<Void>> posts = new ArrayList<Callable<Void>>();
            for (ServerMachine machine : machines) {
                posts.add(() -> {
                    try {
                        HttpUtil.postPropsToURL(machine.getAdminURL() + operation, new HashMap<String, String>(parameters), null, null);
                    } catch (Exception e) {
                        // A failure that ExceptionUtil.contains ties to an IOException counts as
                        // an unreachable machine. Any other failure is rethrown and surfaces from
                        // that task's future in the loop below.
                        if (!ExceptionUtil.contains(e, IOException.class))
                            throw e;
                        // The machine is flagged for synchronising and its post counts as handled,
                        // so it adds nothing to errors.
                        serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
                        logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                    }
                    return null;
                });
            }
            // Each failed future adds one line to errors, so one bad machine does not stop the
            // checks on the rest.
            for (Future<Void> result : CallableUtil.execute(posts, TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                try {
                    result.get();
                } catch (Exception e) {
                    errors.append(e.getLocalizedMessage()).append('\n');
                }
            }
        } catch (Exception e) {
            // Reached if listing machines, making the token or running the posts throws. The call
            // returns without the summary below.
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
            return;
        }
        // With no gathered errors, only a debug line is written, even if some machines were
        // unreachable.
        if (errors.length() > 0)
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, errors.toString());
        else
            logger.log(Level.DEBUG, AgsadminLogCode.REST_HANDLER_REINITIALIZED);
    }
}
