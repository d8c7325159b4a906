package com.esri.arcgis.discovery.admin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

class SecuritySettingsTest {

    @Test
    void settingsAreReadFromTheSiteStoreAndNameTheStores() throws Exception {
        SiteManager site = SiteManager.getInstance();
        site.start();
        ConfigStore store = site.getConfigStore();
        store.putSecurityConfig(new SecurityConfig(SecurityConfig.HTTPS,
                new IdentityStoreConfig(IdentityStoreType.DOTNET, Map.of("connection", "db1"), null),
                new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of(), "no.such.RoleStore")));
        store.putTokenManagerConfig(new TokenManagerConfig(TokenManagerType.BUILTIN, Map.of("longTimeout", "1440")));

        // A fresh store on the same folder reads them back.
        ConfigStore fresh = ConfigStoreFactory.getConfigStore(ConfigStoreFactory.getDefaultConnection(false), true);
        SecurityConfig config = fresh.getSecurityConfig();
        assertTrue(config.isSslEnabled());
        assertFalse(config.isHttpEnabled());
        assertEquals(new IdentityStoreConfig(IdentityStoreType.DOTNET, Map.of("connection", "db1"), null), config.getUserStoreConfig());
        assertEquals("no.such.RoleStore", config.getRoleStoreConfig().getClassName());
        assertEquals("1440", fresh.getTokenManagerConfig().getAllProperties().get("longTimeout"));
        assertEquals(SecurityConfig.HTTPS, site.getSecurityManager().getSecurityConfig().getProtocol());

        // The factory makes the store each configuration names; the roles cannot come from a .NET store or a
        // class that is not there.
        assertThrows(AGSSecurityException.class, () -> IdentityStoreFactory.getRoleStore(config.getUserStoreConfig()));
        assertThrows(AGSSecurityException.class, () -> IdentityStoreFactory.getRoleStore(config.getRoleStoreConfig()));
        assertNull(IdentityStoreFactory.getUserStore(null));
    }

    @Test
    void blanksStopTheStaticFactoriesAndTheBuiltInTokenManager() {
        // The connection file's name is blank: the static factory opens the etc folder and fails.
        assertThrows(Exception.class, SecurityFactory::getSecurityConfig);
        assertThrows(Exception.class, SecurityFactory::newPermissionManager);

        // The built-in token manager reads the admin properties, whose file name is blank.
        TokenManagerConfig builtIn = new TokenManagerConfig(TokenManagerType.BUILTIN, Map.of());
        assertThrows(LinkageError.class, () -> TokenManagerFactory.getInstance(builtIn, null, null));
        // A custom token manager is named under a blank key.
        Exception e = assertThrows(Exception.class,
                () -> TokenManagerFactory.getInstance(new TokenManagerConfig(TokenManagerType.CUSTOM, Map.of("class", "x")), null, null));
        assertEquals("", e.getMessage());
    }

    @Test
    void permissionsAreGrantedCheckedAndCleaned() throws Exception {
        SiteManager site = SiteManager.getInstance();
        site.start();
        Service service = new Service(new ServiceTypeInfo("MapServer"));
        service.setName("Roads");
        site.getConfigStore().putService("Maps", service);
        Resource roads = new Resource("Maps", "Roads", "MapServer");
        PermissionManager permissions = site.getPermissionManager();
        permissions.cleanPermission(roads);

        permissions.grantPermission(roads, "alice");
        permissions.grantPermission(roads, "alice");
        assertTrue(permissions.hasPermission(roads, "alice"));
        assertFalse(permissions.hasPermission(roads, "bob"));
        assertFalse(permissions.hasPermission(new Resource(null, "Roads", "MapServer"), "alice"));

        // In federated mode the service is handed to the user of the operation only if the user may use it.
        UserContext.setUserName("alice");
        assertEquals("Roads", site.getServiceManager().getServiceInFederatedMode("Maps", "Roads", "MapServer",
                Privilege.ACCESS, null, false).getName());
        UserContext.setUserName("bob");
        assertNull(site.getServiceManager().getServiceInFederatedMode("Maps", "Roads", "MapServer", Privilege.ACCESS, null, false));

        permissions.cleanPermission(roads);
        assertFalse(permissions.hasPermission(roads, "alice"));
        UserContext.setUserName("");
    }
}
