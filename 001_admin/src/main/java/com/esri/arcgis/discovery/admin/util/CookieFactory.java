/*
 * Builds HttpOnly servlet cookies and marks each one Secure when the site's configured security
 * protocol equals an entry of a protocol table decoded at class load. The site security manager is
 * fetched once in a static block and shared by every factory method. Each method reads the current
 * protocol from it on every call, so a protocol change applies to later cookies. Each method
 * compares against its own table entry.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * CookieFactory constructs various Cookie flavours. If the configured protocol matches, the generated cookie will have the SECURE flag set.
 */
public class CookieFactory 
{
	/**
	 * Set once by the static block; if the lookup throws, the stack trace is printed and this
	 * stays null.
	 */
	private static SiteSecurityManager securityManager = null;

	// Protocol names are stored encoded and decoded when the class is loaded
	private static final String[] protocols = { decode(""), decode(""), decode(""), decode("") };
	
	static
	{
		try {
			securityManager = SiteManager.getInstance().getSecurityManager();
		} catch (AdminException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses the stored encoding by XOR-ing each character with one of five masks chosen by its
	 * index modulo 5, so index 7 uses mask 93; the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 121;
					break;
				case 2:
					mask = 93;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	
    /**
     * Creates an HttpOnly cookie with the given expiry and adds it to the HttpServlet response.
     * @param cookieName 
     * @param cookieValue 
     * @param expirationTime
     * @param response
     * @throws AdminException
     */
    public static void addCookieToResponse(String cookieName, String cookieValue, int expirationTime, HttpServletResponse response) throws AdminException
    {
        Cookie aCookie = new Cookie(cookieName, cookieValue);
        aCookie.setMaxAge(expirationTime);
        aCookie.setHttpOnly(true);
        if(securityManager.getSecurityConfig().getProtocol().equals(protocols[2]))
        	aCookie.setSecure(true);
        
        response.addCookie(aCookie);
    }

	public static Cookie createNewCookie(String cookieName, String cookieValue) throws AdminException
    {
        Cookie aCookie = new Cookie(cookieName, cookieValue);

        aCookie.setHttpOnly(true);
        // Max age is in seconds, so this cookie expires one hour after it is set.
        aCookie.setMaxAge(3600);
        
        if(securityManager.getSecurityConfig().getProtocol().equals(protocols[3]))
        	aCookie.setSecure(true);

        return aCookie;
    }

    
    public static Cookie createNewCookie(String cookieName, String cookieValue, int expirationTime) throws AdminException
    {
        Cookie aCookie = new Cookie(cookieName, cookieValue);

        aCookie.setHttpOnly(true);
        aCookie.setMaxAge(expirationTime);
        
        if(securityManager.getSecurityConfig().getProtocol().equals(protocols[0]))
        	aCookie.setSecure(true);

        return aCookie;
    }


    public static Cookie createNewCookie(String cookieName, String cookieValue, boolean setMaxAge) throws AdminException
    {
        Cookie aCookie = new Cookie(cookieName, cookieValue);

        aCookie.setHttpOnly(true);
        // When false, the max age stays at the servlet default of -1, so the cookie lasts only for
        // the browser session.
        if (setMaxAge)
        	aCookie.setMaxAge(3600);

        if(securityManager.getSecurityConfig().getProtocol().equals(protocols[1]))
        	aCookie.setSecure(true);

        return aCookie;
    }
}
