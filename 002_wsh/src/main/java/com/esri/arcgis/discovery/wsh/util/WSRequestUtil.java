package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the web service handler's requests.
 */
public class WSRequestUtil {

    private static final Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Returns the service the request is for, as the site's admin endpoint has it, or null if there is no such
     * service.
     */
    public static Service getService(WSRequest wsRequest, AdminClient adminClient) throws AdminClientException {
        return adminClient.getService(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
    }

    public static void logSuccessfulResponse(HttpServletRequest request) {
        logger.debug("Answered " + request.getMethod() + " " + request.getRequestURI());
    }

    /**
     * Tells whether the request's body is in the binary encoding (<code>application/octet-stream</code>).
     */
    public static boolean isRequestBinary(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("application/octet-stream");
    }

    /**
     * Gives the service the request's properties and user, in its environment properties
     * <code>requestProperties</code> (JSON) and <code>user</code> ("" for an anonymous request).
     */
    public static void setRequestProperties(HttpServletRequest request, WSRequest wsRequest, Request serverRequest,
            JSONObject requestProperties) {
        if (requestProperties != null)
            serverRequest.setEnvProperty("requestProperties", requestProperties.toString());
        String user = wsRequest.getWebSecurityManager().getUser();
        serverRequest.setEnvProperty("user", user == null ? "" : user);
    }

    /**
     * Returns the first value of the parameter whose name is the given one regardless of case, or null.
     */
    public static String getParameterIgnoreCase(String name, HttpServletRequest request) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String parameter = names.nextElement();
            if (parameter.equalsIgnoreCase(name))
                return request.getParameter(parameter);
        }
        return null;
    }

    /**
     * Lets the page that the request comes from read the answer: its origin is allowed.
     */
    public static void processOriginHeader(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        if (origin != null) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.addHeader("Vary", "Origin");
        }
    }

    /**
     * Returns the request's query string, URL-decoded, or null if it has none.
     */
    public static String getDecodedQueryString(HttpServletRequest request) {
        String query = request.getQueryString();
        return query == null ? null : URLDecoder.decode(query, StandardCharsets.UTF_8);
    }
}
