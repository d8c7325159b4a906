package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters for token creation and validation.
 */
public class TokenParams {

	private String username = null;
	private String password = null;
	private String info = null;
	private String client = null;
	private String id = null;
	private String requestAddress = null;
	private String requestHost = null;
	private Map<String, String> requestParameters = new HashMap<String, String>();
	private String expires = null;
	private boolean sslRequired = false;
	private String token = null;
	private Privilege privilege = Privilege.ACCESS;
	private JSONArray portalPrivileges = null;

	/**
	 * Returns the user's privilege.
	 * @return The user's privilege.
	 */
    public Privilege getPrivilege() {
        return privilege;
    }

    /**
     * Sets the user's privilege.
     * 
     * @param privilege The user's privilege.
     */
    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
    }

    /**
     * Returns a token string.
     * 
     * @return A token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets the token string.
     *
     * @param token A token.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns the username.
     * 
     * @return The username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the username.
     * 
     * @param user A username.
     */
    public void setUsername(String user) {
        this.username = user;
    }

    /**
     * Returns the password.
     * 
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     * 
     * @param password A password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the expires parameter. 
     * 
     * @param expires The token expiration time.
     */
    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     * Returns the expires parameter. 
     * 
     * @return The token expiration time.
     */
    public String getExpires() {
        return expires;
    }

    /** 
     * Returns the client parameter. 
     *  
     * @return The client.
     */
    public String getClient() {
        return client;
    }

    /** 
     * Sets the client parameter. 
     *  
     * @param client The client.
     */
    public void setClient(String client) {
        this.client = client;
    }

    /** 
     * Returns the ID parameter. 
     *  
     * @return The ID. 
     */
    public String getId() {
        return id;
    }

    /** 
     * Sets the ID parameter. 
     *  
     * @param id The ID. 
     */
    public void setId(String id) {
        this.id = id;
    }

    /** 
     * Returns the info parameter. 
     *  
     * @return The info.
     */
    public String getInfo() {
        return info;
    }

    /** 
     * Sets the info parameter. 
     *  
     * @param info The info.
     */
    public void setInfo(String info) {
        this.info = info;
    }

	/**
	 * Returns the request address parameter.
	 * @return The request address parameter.
	 */
	public String getRequestAddress() {
		return requestAddress;
	}

	/**
	 * Sets the request address parameter.
	 * @param requestAddress The request address parameter.
	 */
	public void setRequestAddress(String requestAddress) {
		this.requestAddress = requestAddress;
	}

	/**
	 * Returns the requestHost parameter.
	 * @return The requestHost parameter.
	 */
	public String getRequestHost() {
		return requestHost;
	}

	/**
	 * Sets the requestHost parameter.
	 * @param host The requestHost parameter. 
	 */
	public void setRequestHost(String host) {
		this.requestHost = host;
	}

	/**
	 * Returns all query parameters read from the request.
	 * @return All query parameters read from the request.
	 */
	public Map<String, String> getRequestParameters() {
		return requestParameters;
	}

	/**
	 * Sets all query parameters read from the request.
	 * @param params All query parameters read from the request.
	 */
	public void setRequestParameters(Map<String, String> params) {
		this.requestParameters = params;
	}

	/**
	 * Sets the SSL required value.
	 * @param sslRequired A value of <code>true</code> if SSL is required, otherwise <code>false</code>.
	 */
	public void setSSLRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
	}

	/**
	 * Determines if SSL is required.
	 * @return A value of <code>true</code> if SSL is required, otherwise <code>false</code>.
	 */
	public boolean isSSSLRequired() {
		return sslRequired;
	}

    /**
     * Returns the user's portal privileges.
     * 
     * @return The user's portal privileges.
     */
    public JSONArray getPortalPrivileges() {
        return portalPrivileges;
    }

    /**
     * Sets the user's portal privileges.
     * 
     * @param portalPrivileges The user's portal privileges.
     */
    public void setPortalPrivileges(JSONArray portalPrivileges) {
        this.portalPrivileges = portalPrivileges;
    }
}
