package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues and checks the tokens that identify the site's users. A custom token manager needs a public
 * constructor with no arguments.
 */
public interface TokenManager {

    /**
     * Starts the manager with the properties of its configuration and the site's user and role stores.
     */
    void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

    Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

    /**
     * Returns what the token says, after checking its expiry and the origin of the request.
     *
     * @throws InvalidTokenException if the token cannot be read, has expired or comes from another origin
     */
    TokenParams validateToken(String encryptedTokenString, RequestParams requestParams)
            throws InvalidTokenException, AGSSecurityException;

    String encrypt(String data);

    String decrypt(String encryptedString);
}
