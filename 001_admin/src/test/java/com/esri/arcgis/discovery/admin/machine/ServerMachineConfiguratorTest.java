/*
 * Tests how the server machine configurator assigns ports and what it refuses. The first test
 * passes an exclusion set holding the range's lower bound. After the expected failure while
 * writing the machine file, it checks that every named port got a distinct value inside the range
 * and outside the exclusions. The second test checks that a port already bound by a socket, or a
 * machine name that is not local, is refused. In both cases the cause of the exception carries the
 * matching log message.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

class ServerMachineConfiguratorTest {

    @Test
    void portsAreAssignedFromTheFreeRange() {
        ServerMachineConfig config = new ServerMachineConfig("localhost");
        // The lower bound itself is excluded, and the range check below also requires ports
        // strictly above it.
        Set<Integer> excluded = new HashSet<>(Set.of(config.getPortRangeLowerBound()));

        // The machine configuration file has a blank name, so the write, after the assignment, fails.
        assertThrows(AdminException.class, () -> ServerMachineConfigurator.configure(config, excluded));

        // The ports are assigned into config before the write fails, so they can still be
        // inspected here.
        Map<String, Integer> ports = config.getAllPorts();
        assertEquals(ServerMachineConfig.getAllPortNames(), ports.keySet());
        // A set of the values as large as the map proves no two port names share a port.
        assertEquals(ports.size(), new HashSet<>(ports.values()).size());
        for (int port : ports.values()) {
            assertFalse(excluded.contains(port));
            assertTrue(port > config.getPortRangeLowerBound() && port <= config.getPortRangeUpperBound());
        }
    }

    @Test
    void anAssignedPortInUseOrAnotherMachineIsRefused() throws Exception {
        ServerMachineConfig config = new ServerMachineConfig("localhost");
        // Port 0 lets the operating system pick a free port; keeping the socket open holds that
        // port busy while configure runs.
        try (ServerSocket busy = new ServerSocket(0)) {
            config.setAllPorts(Map.of(ServerMachineConfig.EJB_PORT, busy.getLocalPort()));
            AdminException e = assertThrows(AdminException.class, () -> ServerMachineConfigurator.configure(config, null));
            assertEquals(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(busy.getLocalPort()).message(), e.getCause().getMessage());
        }
        AdminException e = assertThrows(AdminException.class,
                () -> ServerMachineConfigurator.configure(new ServerMachineConfig("192.0.2.1"), null));
        assertEquals(AgsadminLogCode.MACHINE_NOT_LOCAL.params("192.0.2.1").message(), e.getCause().getMessage());
    }
}
