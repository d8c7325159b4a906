package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;

/**
 * Makes the user and role stores that identity store configurations name, and initializes them with the
 * configuration's properties, decrypted.
 */
public class IdentityStoreFactory {

    /**
     * Returns the user store of the configuration, or null for no configuration.
     *
     * @throws AGSSecurityException if the store cannot be made or initialized
     */
    public static UserStore getUserStore(IdentityStoreConfig config) throws AGSSecurityException {
        if (config == null)
            return null;
        UserStore store;
        switch (config.getType()) {
        case PORTAL:
            store = new ArcGISPortalIdentityStore();
            break;
        case DOTNET:
            store = new DotNetUserStore();
            break;
        default:
            store = newCustomStore(config, UserStore.class);
            break;
        }
        store.initialize(store.decrypt(config.getAllProperties()));
        return store;
    }

    /**
     * Returns the role store of the configuration, or null for no configuration.
     *
     * @throws AGSSecurityException if the store cannot be made or initialized, or the type keeps no roles
     */
    public static RoleStore getRoleStore(IdentityStoreConfig config) throws AGSSecurityException {
        if (config == null)
            return null;
        RoleStore store;
        switch (config.getType()) {
        case PORTAL:
            store = new ArcGISPortalIdentityStore();
            break;
        case CUSTOM:
            store = newCustomStore(config, RoleStore.class);
            break;
        default:
            throw new AGSSecurityException("The identity store type " + config.getType() + " keeps no roles.");
        }
        store.initialize(store.decrypt(config.getAllProperties()));
        return store;
    }

    private static <T> T newCustomStore(IdentityStoreConfig config, Class<T> storeType) throws AGSSecurityException {
        try {
            return storeType.cast(Class.forName(config.getClassName()).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new AGSSecurityException("The identity store class " + config.getClassName() + " cannot be used.", e);
        }
    }
}
