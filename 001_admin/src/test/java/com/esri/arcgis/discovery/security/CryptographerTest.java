/*
 * Checks that text encrypted by AESCryptographer decrypts only with a cryptographer built from the
 * same secret, and that the machine Cryptographer round-trips its own text. It also checks that
 * DotNetUserStore encrypts only the property with the blank name and restores the whole map on
 * decrypt.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;

class CryptographerTest {

    @Test
    void textIsDecryptedOnlyWithItsKey() throws Exception {
        AESCryptographer shared = new AESCryptographer("shared secret");
        String encrypted = shared.encrypt("alice,1700000000000");

        // Encrypting the same text twice gives two different results, so tests can compare only
        // decrypted text, never ciphertexts.
        assertNotEquals(encrypted, shared.encrypt("alice,1700000000000"));
        // A new instance built from the same secret decrypts the text, so the key depends on the
        // secret and not on the instance.
        assertEquals("alice,1700000000000", new AESCryptographer("shared secret").decrypt(encrypted));
        assertThrows(SecurityException.class, () -> new AESCryptographer("other secret").decrypt(encrypted));
        // A wrong key and text that was never encrypted both raise SecurityException.
        assertThrows(SecurityException.class, () -> shared.decrypt("not encrypted"));

        Cryptographer machine = new Cryptographer();
        assertEquals("password", machine.decrypt(machine.encrypt("password")));
        // The machine cryptographer cannot read text encrypted with the shared secret.
        assertThrows(SecurityException.class, () -> machine.decrypt(encrypted));
    }

    @Test
    void storePropertiesKeepTheirSecretUnderTheBlankName() throws Exception {
        // The .NET store encrypts the property whose name is hidden: it is blank, so the property "" is the secret.
        Map<String, String> props = new HashMap<String, String>(Map.of("", "secret", "connection", "db1"));
        DotNetUserStore store = new DotNetUserStore();
        Map<String, String> kept = store.encrypt(props);

        assertNotEquals("secret", kept.get(""));
        assertEquals("db1", kept.get("connection"));
        // Decrypting restores a map equal to the original one.
        assertEquals(props, store.decrypt(kept));
    }
}
