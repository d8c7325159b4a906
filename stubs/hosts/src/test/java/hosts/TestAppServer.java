package hosts;

import java.net.ServerSocket;
import java.util.Map;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;

/**
 * Starts the application server of machine 127.0.0.1 for a test: on a free EJB port, with no services deployed.
 */
final class TestAppServer {

    /**
     * @return the machine's configuration, which finds the server's beans
     */
    static ServerMachineConfig start(String instDir) throws Exception {
        ServerMachineConfig machine = new ServerMachineConfig("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            machine.setAllPorts(Map.of(ServerMachineConfig.EJB_PORT, free.getLocalPort()));
        }
        AppServer appServer = AppServer.getInstance();
        appServer.configure(machine, "admin", "secret");
        appServer.cleanAllServices(instDir, "127.0.0.1");
        appServer.start("instance", instDir, 30000);
        return machine;
    }
}
