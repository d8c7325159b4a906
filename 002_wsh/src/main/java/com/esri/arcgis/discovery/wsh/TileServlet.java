/*
 * Hands each GET for a tile to TileHandler's static entry point, passing the admin client that
 * ContextListener stored under ADMIN_CLIENT.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.client.AdminClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the tiles of the services' caches through the {@link TileHandler}, at
 * <code>/tiles/[folder/]service/type/[face/]level/row/column</code>.
 */
public class TileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The attribute is null when ContextListener caught an AdminException before storing it,
        // and TileHandler then receives that null.
        TileHandler.handleTileRequest(request, response, (AdminClient) getServletContext().getAttribute("ADMIN_CLIENT"));
    }
}
