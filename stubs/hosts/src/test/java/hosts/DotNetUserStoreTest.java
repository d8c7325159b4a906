package hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

class DotNetUserStoreTest {

    private static User user(String name, String password) {
        User user = new User(name);
        user.setPassword(password);
        return user;
    }

    @Test
    void usersAreKeptFoundPagedAndCheckedByTheProvider() throws Exception {
        DotNetProviderHost host = new DotNetProviderHost(0);
        System.setProperty(ServerContextFactory.HOST_URL_PROPERTY, host.getUrl());
        try {
            UserStore store = IdentityStoreFactory.getUserStore(
                    new IdentityStoreConfig(IdentityStoreType.DOTNET, Map.of("connectionString", "db1"), null));
            assertTrue(store.testConnection(Map.of()));
            assertFalse(store.isReadOnly());
            for (String name : new String[] { "carol", "alice", "bob" })
                store.addUser(user(name, name + "-pw"));
            assertThrows(AGSSecurityException.class, () -> store.addUser(user("alice", "x")));

            assertEquals(3, store.getTotalUsers());
            assertEquals("bob", store.getUser("bob").getUsername());
            assertNull(store.getUser("dave"));
            assertTrue(store.validateUser("alice", "alice-pw"));
            assertFalse(store.validateUser("alice", "bob-pw"));

            List<User> page = new ArrayList<User>();
            assertTrue(store.getAllUsers(page, 0, 2));
            assertFalse(store.getAllUsers(page, 2, 2));
            assertEquals(List.of("alice", "bob", "carol"), page.stream().map(User::getUsername).toList());
            List<User> found = new ArrayList<User>();
            assertFalse(store.getAllUsers(found, "AR", 0));
            assertEquals(List.of("carol"), found.stream().map(User::getUsername).toList());

            store.updateUser(user("bob", "new-pw"));
            assertTrue(store.validateUser("bob", "new-pw"));
            store.deleteUser("bob");
            assertEquals(2, store.getTotalUsers());

            // Once cleaned up, the store makes its provider anew on the next request.
            ((DotNetUserStore) store).cleanup();
            assertEquals(2, store.getTotalUsers());
        } finally {
            host.stop();
            System.clearProperty(ServerContextFactory.HOST_URL_PROPERTY);
        }
    }
}
