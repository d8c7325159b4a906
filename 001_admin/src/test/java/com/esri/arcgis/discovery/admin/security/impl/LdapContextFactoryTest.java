/*
 * Opens LDAP contexts on an in-memory directory server with a plain and an LDAPS listener on the
 * loopback address, and checks a parameter set that normalizes its keys. The LDAPS path needs a
 * key pair made by keytool in a temporary PKCS12 store. The server serves that key, and the nested
 * socket factory loads the same store as its trust material, so the client accepts the server's
 * certificate. The static keyStore field carries the file's location from the test to that
 * factory, which JNDI creates by class name. It must therefore be set before any LDAPS context is
 * opened.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.ldap.LdapContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

class LdapContextFactoryTest {

    private static final String USER = "uid=alice,ou=users,dc=example,dc=com";
    /**
     * Static because JNDI reaches the socket factory only through its class name and static
     * getDefault, leaving no other way to hand it the store's path.
     */
    private static File keyStore;

    @TempDir
    Path dir;

    /** The socket factory of the LDAPS connections: trusts the test server's certificate. */
    public static class TrustingSocketFactory {
        /**
         * JNDI calls this static method for the socket factory class named in the environment;
         * each call reloads the store from keyStore.
         */
        public static SocketFactory getDefault() throws Exception {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                // The password must match the -storepass given to keytool.
                store.load(in, "changeit".toCharArray());
            }
            // The default trust algorithm, initialized with this store, trusts the self-signed
            // certificate it holds.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate of its own.
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        }
    }

    @Test
    void plainAndSslContextsAreOpenedOnTheDirectory() throws Exception {
        keyStore = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // waitFor returns keytool's exit code; zero means the store was written before the server
        // tries to read it.
        assertEquals(0, keytool.waitFor());

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The server's key manager uses the entry under the alias "server" from the same store.
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", "server"),
                new TrustAllTrustManager());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets each listener take a free port, read back later by listener name with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, serverSsl.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Entries are added parent first: the base entry, the users unit, then alice with the
        // password "secret".
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
        server.add("dn: " + USER, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
        server.startListening();
        try {
            Hashtable<String, String> env = environment("ldap://127.0.0.1:" + server.getListenPort("ldap"), "secret");
            // call() binds as alice with a simple password and returns the open context.
            LdapContext plain = new LdapContextFactory(null, env).call();
            assertEquals("Alice", plain.getAttributes(USER).get("cn").get());
            plain.close();

            Hashtable<String, String> sslEnv = environment("ldaps://127.0.0.1:" + server.getListenPort("ldaps"), "secret");
            // The ssl protocol together with the socket factory's class name makes the LDAPS
            // connection use TrustingSocketFactory.
            sslEnv.put(Context.SECURITY_PROTOCOL, "ssl");
            sslEnv.put("java.naming.ldap.factory.socket", TrustingSocketFactory.class.getName());
            LdapContext ssl = new SslLdapContextFactory(null, sslEnv).call();
            assertEquals("Alice", ssl.getAttributes(USER).get("cn").get());
            ssl.close();

            // Same URL with a wrong password: the bind fails with AuthenticationException.
            assertThrows(AuthenticationException.class, () -> new LdapContextFactory(null, environment(env.get(Context.PROVIDER_URL), "wrong")).call());
        } finally {
            // shutDown(true) also closes connections still open, so a failed assertion cannot
            // leave the listeners running.
            server.shutDown(true);
        }
    }

    @Test
    void parameterSetKeepsUniqueValuesUnderNormalizedKeys() {
        ParameterSet set = new ParameterSet();
        // Keys are trimmed and case-folded, so " Member ", "member" and "MEMBER" name one key, and
        // values merge without duplicates in first-seen order: a,b then b,c give a,b,c.
        set.addValues(" Member ", List.of("a", "b"));
        set.addValues("member", List.of("b", "c"));
        set.putValue("Scope", "sub");
        // Entries drop duplicates too: x, y, x keeps x, y.
        set.addEntries(List.of("x", "y", "x"));

        assertEquals(List.of("a", "b", "c"), set.getValues("MEMBER"));
        assertEquals("sub", set.getValue("scope "));
        assertEquals(List.of("x", "y"), set.getEntries());
        // A null value is refused.
        assertThrows(IllegalArgumentException.class, () -> set.putValue("key", null));

        // The entry delimiters are blank: an entry string is one token and gives no key and values.
        set.parseEntries("group=a,b;role=c");
        // The unparsed string adds no "group" key, so getValues returns null.
        assertEquals(null, set.getValues("group"));
    }

    private static Hashtable<String, String> environment(String url, String password) {
        // A simple bind as USER through the JDK's LDAP context factory; only the URL and the
        // password vary between calls.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, USER);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }
}
