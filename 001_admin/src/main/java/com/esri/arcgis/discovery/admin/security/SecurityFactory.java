package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ServerPermissionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

/**
 * A factory class for retrieving instances of various identity and token stores.
 */
public class SecurityFactory {

    /**
     * Retrieves the security configuration from the configuration store.
     *
     * @return A SecurityConfig object.
     * @throws Exception If the configuration store cannot be used or a <code>SecurityConfig</code> has not been defined.
     */
    public static SecurityConfig getSecurityConfig() throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        return store.getSecurityConfig();
    }

    /**
     * Retrieves the token manager configuration from the configuration store.
     *
     * @return A TokenManagerConfig object.
     * @throws Exception If the configuration store cannot be used or a <code>TokenManagerConfig</code> has not been defined.
     */
    public static TokenManagerConfig getTokenManagerConfig() throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        return store.getTokenManagerConfig();
    }

    /**
     * Retrieves a new instance of a token manager.
     *
     * @return A TokenManager object or <code>null</code> if the token manager configuration is not found.
     * @throws Exception If the token manager configuration cannot be created.
     */
    public static TokenManager newTokenManager() throws Exception {
        SecurityConfig securityConfig = getSecurityConfig();
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        TokenManagerConfig tokenConfig = store.getTokenManagerConfig();
        if (tokenConfig == null) {
            return null;
        }
        return TokenManagerFactory.getInstance(tokenConfig, securityConfig.getUserStoreConfig(), securityConfig.getRoleStoreConfig());
    }

    /**
     * Retrieves a new instance of a user store.
     *
     * @return A <code>UserStore</code> object.
     * @throws Exception If the identity store configuration cannot be found or a <code>UserStore</code> instance cannot be returned.
     */
    public static UserStore newUserStore() throws Exception {
        SecurityConfig securityConfig = getSecurityConfig();
        IdentityStoreConfig config = securityConfig.getUserStoreConfig();
        return IdentityStoreFactory.getUserStore(config);
    }

    /**
     * Retrieves a new instance of a role store.
     *
     * @return A RoleStore object.
     * @throws Exception If the identity store configuration cannot be found or a <code>RoleStore</code> instance cannot be returned.
     */
    public static RoleStore newRoleStore() throws Exception {
        SecurityConfig securityConfig = getSecurityConfig();
        IdentityStoreConfig config = securityConfig.getRoleStoreConfig();
        return IdentityStoreFactory.getRoleStore(config);
    }

    /**
     * Retrieves a new instance of a permission manager.
     *
     * @return A PermissionManager object.
     * @throws Exception If the permission store configuration cannot be found or a <code>PermissionManager</code> instance cannot be returned.
     */
    public static PermissionManager newPermissionManager() throws Exception {
        PermissionManager permMgr = null;
        ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        switch (connection.getType()) {
            case FILESYSTEM:
            case DATABASE:
            case AMAZON:
            case AZURE:
                permMgr = new ServerPermissionManager();
                permMgr.initialize(configStore);
                break;
            default:
                throw new Exception(AgsadminLogCode.UNSUP_PERM_STORE_CONFIG_TYPE.params(connection.getType()).message());
        }

        return permMgr;
    }
}
