package com.esri.arcgis.discovery.admin;

import java.net.InetSocketAddress;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * This machine's admin endpoint, served by Jetty on a free port of 127.0.0.1 while a test runs.
 */
public class AdminEndpoint implements AutoCloseable {

    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

    public AdminEndpoint() throws Exception {
        this(new AdminServlet());
    }

    /**
     * Serves the endpoint with the servlet given, such as one that also counts the calls.
     */
    public AdminEndpoint(AdminServlet servlet) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/admin/*");
        server.setHandler(context);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/admin";
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
