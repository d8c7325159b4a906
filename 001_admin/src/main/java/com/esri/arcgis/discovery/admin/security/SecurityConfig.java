package com.esri.arcgis.discovery.admin.security;

/**
 * The site's security settings: the protocol its web server speaks (<code>HTTP</code>, <code>HTTPS</code> or
 * <code>HTTP_AND_HTTPS</code>) and the configurations of its user and role stores (null for none).
 */
public class SecurityConfig {

    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String HTTP_AND_HTTPS = "HTTP_AND_HTTPS";

    private final String protocol;
    private final IdentityStoreConfig userStoreConfig;
    private final IdentityStoreConfig roleStoreConfig;

    public SecurityConfig(String protocol, IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) {
        this.protocol = protocol;
        this.userStoreConfig = userStoreConfig;
        this.roleStoreConfig = roleStoreConfig;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isSslEnabled() {
        return !HTTP.equals(protocol);
    }

    public boolean isHttpEnabled() {
        return !HTTPS.equals(protocol);
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    public IdentityStoreConfig getRoleStoreConfig() {
        return roleStoreConfig;
    }
}
