package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.Map;

/**
 * Encrypts and decrypts one secret among an identity store's properties, in place.
 */
public class Util {

    /**
     * Encrypts the property's value; a property that is not there is left out.
     */
    public static void encryptKey(Map<String, String> props, String key, Cryptographer cryptographer) throws AGSSecurityException {
        String value = props.get(key);
        if (value == null)
            return;
        try {
            props.put(key, cryptographer.encrypt(value));
        } catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    /**
     * Decrypts the property's value; a property that is not there is left out.
     */
    public static void decryptKey(Map<String, String> props, String key, Cryptographer cryptographer) throws AGSSecurityException {
        String value = props.get(key);
        if (value == null)
            return;
        try {
            props.put(key, cryptographer.decrypt(value));
        } catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }
}
