package hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

class PortalIdentityStoreTest {

    private static RoleStore store(Portal portal) throws Exception {
        return IdentityStoreFactory.getRoleStore(
                new IdentityStoreConfig(IdentityStoreType.PORTAL, Map.of("portalUrl", portal.getUrl()), null));
    }

    @Test
    void rolesAreFoundAndPagedThroughThePortal() throws Exception {
        Portal portal = new Portal(0);
        portal.addUser("admin", "admin-pw", true, "admins", "editors");
        portal.addUser("u", "u", false, "viewers");
        try {
            RoleStore store = store(portal);
            assertEquals(3, store.getTotalRoles());
            assertEquals("editors", store.getRole("editors").getRoleName());
            assertNull(store.getRole("nobody"));

            List<Role> roles = new ArrayList<Role>();
            assertTrue(store.getAllRoles(roles, 0, 2));
            assertFalse(store.getAllRoles(roles, 2, 2));
            assertEquals(List.of("admins", "editors", "viewers"), roles.stream().map(Role::getRoleName).toList());
            List<Role> found = new ArrayList<Role>();
            assertTrue(store.getAllRoles(found, "I", 1));
            assertEquals(List.of("admins"), found.stream().map(Role::getRoleName).toList());
        } finally {
            portal.stop();
        }
    }

    @Test
    void rolesOfAUserComeWithTheCredentialsUnderTheBlankName() throws Exception {
        Portal portal = new Portal(0);
        portal.addUser("u", "u", false, "viewers");
        try {
            RoleStore store = store(portal);
            List<String> roles = new ArrayList<String>();
            // No operation, no credentials.
            assertFalse(store.getRolesForUser("u", roles, null, 10));
            assertEquals(List.of(), roles);

            // The flag, user name and password are read under one blank name: its value is all three.
            AdminOperationContext context = new AdminOperationContext();
            context.getAllRequestProperties().put("", "u");
            AdminOperationContextManager.attachCurrentThreadToContext(context);
            try {
                store.getRolesForUser("someone", roles, null, 10);
                assertEquals(List.of("viewers"), roles);
                context.getAllRequestProperties().put("", "true");
                assertThrows(AGSSecurityException.class, () -> store.getRolesForUser("u", new ArrayList<String>(), null, 10));
            } finally {
                AdminOperationContextManager.detachCurrentThreadFromContext();
            }
        } finally {
            portal.stop();
        }
    }

    @Test
    void tokensAndAccessAreCheckedWithThePortal() throws Exception {
        Portal portal = new Portal(0);
        portal.addUser("alice", "pw", false, "viewers");
        SiteManager site = SiteManager.getInstance();
        site.start();
        Service roads = new Service(new ServiceTypeInfo("FeatureServer"));
        roads.setName("Roads");
        site.getConfigStore().putService("Maps", roads);
        Resource resource = new Resource("Maps", "Roads", "FeatureServer");
        try {
            ArcGISPortalIdentityStore store = (ArcGISPortalIdentityStore) store(portal);
            String token = generateToken(portal, "https://app");
            assertEquals("alice", store.validateToken(token, "https://app").getUsername());
            assertThrows(AGSSecurityException.class, () -> store.validateToken(token, "https://other"));

            // Access to a service follows the site's permissions for the operation's user; a service that
            // grants no one is open to all.
            UserContext.setUserName("alice");
            assertTrue(store.authorize(token, "https://app", "alice", List.of("viewers"), resource, "access", true));
            site.getPermissionManager().grantPermission(resource, "carol");
            assertFalse(store.authorize(token, "https://app", "alice", List.of("viewers"), resource, "access", true));
            site.getPermissionManager().grantPermission(resource, "alice");
            assertTrue(store.authorize(token, "https://app", "alice", List.of("viewers"), resource, "access", true));
            // A relational feature service whose catalog the caller cannot reach is unavailable.
            assertThrows(AGSSecurityException.class,
                    () -> store.authorize("bad token", "https://app", "alice", List.of(), resource, "access", true));
            // The privileged group's name is blank.
            UserContext.setUserName("bob");
            assertTrue(store.authorize(token, "https://app", "bob", List.of(""), resource, "access", false));
        } finally {
            UserContext.setUserName("");
            site.getPermissionManager().cleanPermission(resource);
            portal.stop();
        }
    }

    @Test
    void aStoreStartsWhileItsPortalIsDown() throws Exception {
        Portal portal = new Portal(0);
        portal.stop();
        RoleStore store = store(portal);
        assertThrows(AGSSecurityException.class, store::getTotalRoles);
    }

    private static String generateToken(Portal portal, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(portal.getUrl() + "/generateToken").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=alice&password=pw&referer=" + referer).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("token");
    }
}
