/*
 * Checks how three security records serialize to JSON and compare. A token is read back from its
 * JSON string, a token manager configuration writes its property map, and an identity store
 * configuration is compared by equality and hash code. Equality is shown to depend on both the
 * class name and the property values while the type is held the same.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONException;

class SecurityRecordsTest {

    @Test
    void tokenKeepsItsExpiryThroughJson() {
        // Token and expiry share the blank key: the expiry, written last, is what the JSON keeps.
        Token read = Token.fromJSONString(new Token("abc", "1700000000000").toJSON().toString());
        // The expiry is plain text in milliseconds and comes back unchanged as a string.
        assertEquals("1700000000000", read.getExpirationDate());
    }

    @Test
    void tokenManagerConfigWritesItsProperties() {
        TokenManagerConfig config = new TokenManagerConfig(TokenManagerType.BUILTIN, Map.of("longTimeout", "1440"));
        String json = config.toJSON().toString();

        // The properties sit as a nested object under the blank key.
        assertEquals("1440", config.toJSON().getJSONObject("").getString("longTimeout"));
        // The type went under the same blank key and was overwritten, so the record cannot be read back.
        assertThrows(JSONException.class, () -> TokenManagerConfig.fromJSONString(json));
    }

    @Test
    void identityStoreConfigsCompareByTypeClassAndProperties() {
        IdentityStoreConfig config = new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("a", "1"), "Store");

        assertEquals("1", config.toJSON().getJSONObject("").getString("a"));
        // Two configs built from equal arguments are equal and hash alike, as the equals and
        // hashCode contract requires.
        assertEquals(config, new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("a", "1"), "Store"));
        assertEquals(config.hashCode(), new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("a", "1"), "Store").hashCode());
        // A different class name alone breaks equality; the next check shows the same for a
        // different property value.
        assertNotEquals(config, new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("a", "1"), "Other"));
        assertNotEquals(config, new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("a", "2"), "Store"));
    }
}
