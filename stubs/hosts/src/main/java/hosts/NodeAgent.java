package hosts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * STAND-IN for the node agent, the program that runs a machine's server with its plug-ins. This example does
 * the agent's part for the plug-ins and no more; it starts no server itself. It makes each plug-in by its class
 * name and loads it, then calls the hooks in the agent's order: the observers' <code>install</code> (on the
 * install command), <code>beforeStart</code> and <code>afterStart</code>; the plug-ins' <code>start</code>,
 * with a periodic plug-in's <code>run</code> at once and then every {@link NodeAgentPlugin#getPeriodicInterval()}
 * minutes; on stop the observers' <code>beforeStop</code>, the plug-ins' <code>stop</code> and the observers'
 * <code>afterStop</code>. Its logger is the admin logger, its properties the system properties.
 * <p>
 * Run it on a site folder with <code>java -Ddiscovery.home=&lt;folder&gt; hosts.NodeAgent [--install]
 * &lt;plug-in class&gt;...</code>; it stops when a line is entered or its input ends.
 */
public class NodeAgent {

    private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
    private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
    private ScheduledExecutorService scheduler = null;

    /**
     * Makes and loads the plug-ins.
     *
     * @param parameters each plug-in's own parameters, by its class name; a plug-in not named has none
     * @param properties the agent's properties
     */
    public NodeAgent(List<String> classNames, Map<String, Map<String, String>> parameters, Map<?, ?> properties)
            throws Exception {
        NodeAgentContext context = new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()), properties);
        for (String className : classNames) {
            Object plugin = Class.forName(className).getConstructor().newInstance();
            Map<String, String> own = parameters.getOrDefault(className, new HashMap<String, String>());
            if (plugin instanceof NodeAgentObserver) {
                StartupLogger.sysout("Loading the observer " + ((NodeAgentObserver) plugin).getName());
                ((NodeAgentObserver) plugin).load(own, context);
                observers.add((NodeAgentObserver) plugin);
            } else {
                StartupLogger.sysout("Loading the plug-in " + ((NodeAgentPlugin) plugin).getName());
                ((NodeAgentPlugin) plugin).load(own, context);
                plugins.add((NodeAgentPlugin) plugin);
            }
        }
    }

    /**
     * The install command.
     */
    public void install() throws NodeAgentException {
        for (NodeAgentObserver observer : observers)
            observer.install();
    }

    /**
     * Starts the plug-ins around the server's start; a periodic plug-in's first run is over when this returns.
     *
     * @return false if an observer would not have the server start; nothing else is called then
     */
    public boolean start() throws NodeAgentException {
        for (NodeAgentObserver observer : observers) {
            if (!observer.beforeStart())
                return false;
        }
        for (NodeAgentObserver observer : observers)
            observer.afterStart();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        for (NodeAgentPlugin plugin : plugins) {
            plugin.start();
            if (plugin.isPeriodicTask()) {
                ((Runnable) plugin).run();
                scheduler.scheduleAtFixedRate((Runnable) plugin, plugin.getPeriodicInterval(), plugin.getPeriodicInterval(),
                        TimeUnit.MINUTES);
            }
        }
        return true;
    }

    /**
     * Stops the plug-ins around the server's stop; a periodic run under way ends first.
     */
    public void stop() throws Exception {
        for (NodeAgentObserver observer : observers)
            observer.beforeStop();
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        }
        for (NodeAgentPlugin plugin : plugins)
            plugin.stop();
        for (NodeAgentObserver observer : observers)
            observer.afterStop();
    }

    public static void main(String[] args) throws Exception {
        List<String> classNames = new ArrayList<String>(Arrays.asList(args));
        boolean install = classNames.remove("--install");
        NodeAgent agent = new NodeAgent(classNames, new HashMap<String, Map<String, String>>(), System.getProperties());
        if (install)
            agent.install();
        if (agent.start()) {
            StartupLogger.sysout("Started. Enter a line to stop.");
            System.in.read();
            agent.stop();
        }
    }
}
