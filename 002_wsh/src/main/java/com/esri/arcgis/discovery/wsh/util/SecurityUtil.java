package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks that the user of a request may use its service.
 */
public class SecurityUtil {

    private static final int TOKEN_REQUIRED = 499;

    /**
     * Asks the site whether the request's user may use the service; if not, answers 499 (token required) to an
     * anonymous request, 403 to a user's, and throws.
     */
    public static void applySecurity(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
        AdminClient adminClient = (AdminClient) request.getServletContext().getAttribute("ADMIN_CLIENT");
        if (adminClient.getServiceInFederatedMode(wsRequest.getFolderName(), wsRequest.getServiceName(),
                wsRequest.getServiceType(), Privilege.ACCESS, null, false) != null)
            return;
        int status = wsRequest.getWebSecurityManager().getUser() == null ? TOKEN_REQUIRED : HttpServletResponse.SC_FORBIDDEN;
        response.sendError(status);
        throw new WebSecurityManagerException(status, "The service may not be used by this request.", null);
    }
}
