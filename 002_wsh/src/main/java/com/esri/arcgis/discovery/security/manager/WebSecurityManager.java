package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.json.JSONArray;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The security of one request to the services: the user that its <code>token</code> parameter names, as the
 * portal of the site's role store says, or no user for a request without a token. The user becomes the
 * request thread's user context.
 */
public class WebSecurityManager {

    private static final int INVALID_TOKEN = 498;

    private final String token;
    private final String referer;
    private final String user;
    private final ArcGISPortal portal;

    /**
     * @throws WebSecurityManagerException if the token is not valid, or the site has no portal to check it
     */
    public WebSecurityManager(HttpServletRequest request, HttpServletResponse response) throws WebSecurityManagerException {
        token = request.getParameter("token");
        referer = request.getHeader("Referer");
        if (token == null || token.isEmpty()) {
            portal = null;
            user = null;
        } else {
            try {
                IdentityStoreConfig roles = SiteManager.getInstance().getSecurityManager().getSecurityConfig().getRoleStoreConfig();
                if (roles == null || roles.getType() != IdentityStoreType.PORTAL)
                    throw new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "The site checks no tokens.", null);
                portal = ArcGISPortal.getArcGISPortal(roles.getAllProperties());
                user = portal.validateToken(token, referer).getUsername();
            } catch (AdminException | AGSSecurityException e) {
                throw new WebSecurityManagerException(INVALID_TOKEN, "Invalid token.", e);
            }
        }
        UserContext.setUserName(user == null ? "" : user);
    }

    /**
     * Returns the user, or null for an anonymous request.
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the request's token, which tells its user's tile checks apart; "" for an anonymous request.
     */
    public String getAuthenticationKeyForFasterTileValidations() {
        return token == null ? "" : token;
    }

    /**
     * Returns the privileges the portal grants the user; none for an anonymous request.
     */
    public JSONArray getPortalPrivilegesOfUser() throws AGSSecurityException {
        return portal == null ? new JSONArray() : portal.getPrivilegesOfUser(token, referer);
    }
}
