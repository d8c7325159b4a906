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
 * <code>requestProperties</code> parameter holds the request's properties as JSON.
 */
public class WSRequestFilter implements Filter {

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
        if (parts.size() <= typeIndex || parts.size() > typeIndex + 2) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a service URL: " + request.getPathInfo());
            return;
        }
        List<String> service = Arrays.asList(typeIndex == 1 ? "" : parts.get(0), parts.get(typeIndex - 1), parts.get(typeIndex));
        String properties = request.getParameter("requestProperties");
        try {
            request.setAttribute(RequestScopeAttributes.WS_REQUEST_OBJ, new WSRequest(service.get(0), service.get(1), service.get(2),
                    parts.size() > typeIndex + 1 ? parts.get(typeIndex + 1) : null, request.getParameter("wsdl") != null,
                    request.getRequestURL().toString(), properties == null ? new JSONObject() : new JSONObject(properties),
                    new WebSecurityManager(request, response)));
        } catch (WebSecurityManagerException e) {
            response.sendError(e.getErrorCode() == -1 ? HttpServletResponse.SC_BAD_REQUEST : e.getErrorCode(), e.getMessage());
            return;
        }
        chain.doFilter(request, response);
    }
}
