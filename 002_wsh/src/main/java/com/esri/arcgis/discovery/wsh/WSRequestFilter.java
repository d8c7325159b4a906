package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parses the URL of a request to the services, <code>[/folder]/service/type[/extension]</code> (the second
 * part is the type when it names a registered service type), into a {@link WSRequest} with the request's
 * security manager, and puts it on the request. The <code>wsdl</code> parameter asks for the WSDL; the
 * <code>requestProperties</code> parameter holds the request's properties as JSON. Under <code>/tiles</code>
 * the type is followed by the tile's level, row and column (a globe's by its face first), and the
 * <code>layer</code> (default <code>_alllayers</code>) and <code>mapName</code> parameters name its layer and map.
 */
public class WSRequestFilter implements Filter {

    private static final String TILES = "/tiles";
    private static final String DEFAULT_LAYER = "_alllayers";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        List<String> parts = new ArrayList<String>();
        for (String part : String.valueOf(request.getPathInfo()).split("/")) {
            if (!part.isEmpty())
                parts.add(part);
        }
        int typeIndex = parts.size() > 1 && TypeManager.getTypeManager().getServiceTypeInfo(parts.get(1)) != null ? 1 : 2;
        boolean tile = TILES.equals(request.getServletPath());
        int rest = parts.size() - typeIndex - 1;
        int tileParts = rest >= 0 && "GlobeServer".equalsIgnoreCase(parts.get(typeIndex)) ? 4 : 3;
        if (rest < 0 || (tile ? rest != tileParts : rest > 1)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a service URL: " + request.getPathInfo());
            return;
        }
        List<String> service = Arrays.asList(typeIndex == 1 ? "" : parts.get(0), parts.get(typeIndex - 1), parts.get(typeIndex));
        String properties = request.getParameter("requestProperties");
        try {
            WSRequest wsRequest = new WSRequest(service.get(0), service.get(1), service.get(2),
                    !tile && rest == 1 ? parts.get(typeIndex + 1) : null, request.getParameter("wsdl") != null,
                    request.getRequestURL().toString(), properties == null ? new JSONObject() : new JSONObject(properties),
                    new WebSecurityManager(request, response));
            if (tile) {
                int[] numbers = new int[4];
                for (int i = 0; i < tileParts; i++)
                    numbers[4 - tileParts + i] = Integer.parseInt(parts.get(typeIndex + 1 + i));
                String layer = request.getParameter("layer");
                wsRequest.setTile(layer == null ? DEFAULT_LAYER : layer, request.getParameter("mapName"), numbers[0], numbers[1],
                        numbers[2], numbers[3]);
            }
            request.setAttribute(RequestScopeAttributes.WS_REQUEST_OBJ, wsRequest);
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a tile URL: " + request.getPathInfo());
            return;
        } catch (WebSecurityManagerException e) {
            response.sendError(e.getErrorCode() == -1 ? HttpServletResponse.SC_BAD_REQUEST : e.getErrorCode(), e.getMessage());
            return;
        }
        chain.doFilter(request, response);
    }
}
