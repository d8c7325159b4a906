/*
 * Checks the cookies CookieFactory builds against the site's security config. The max age is
 * passed through or comes from the boolean overloads (-1 or 3600), HttpOnly is set, and the Secure
 * flag depends on the configured protocol name.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;

class CookieFactoryTest {

    @Test
    void cookiesAreSecureOnlyForTheBlankProtocolName() throws Exception {
        // The site must be started so that its config store can hold the security config the
        // factory reads.
        SiteManager.getInstance().start();
        SiteManager.getInstance().getConfigStore().putSecurityConfig(new SecurityConfig(SecurityConfig.HTTPS, null, null));

        Cookie cookie = CookieFactory.createNewCookie("AGS_ADMIN_TOKEN", "t", 600);
        assertTrue(cookie.isHttpOnly());
        assertEquals(600, cookie.getMaxAge());
        // The protocol names that make a cookie secure are blank, so an HTTPS site's cookies are not.
        assertFalse(cookie.getSecure());
        // With false the max age is -1, a cookie that the browser does not keep past its session;
        // with true it is 3600 seconds, one hour.
        assertEquals(-1, CookieFactory.createNewCookie("c", "v", false).getMaxAge());

        // A blank protocol name in the config makes the next cookies secure.
        SiteManager.getInstance().getConfigStore().putSecurityConfig(new SecurityConfig("", null, null));
        assertTrue(CookieFactory.createNewCookie("c", "v").getSecure());
        assertEquals(3600, CookieFactory.createNewCookie("c", "v", true).getMaxAge());
    }
}
