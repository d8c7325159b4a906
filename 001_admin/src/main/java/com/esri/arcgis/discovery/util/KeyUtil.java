package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.security.Cryptographer;

/**
 * Encrypts the secrets kept in the site's records with this machine's key.
 */
public class KeyUtil {

    /**
     * Returns the secret encrypted; with the prefix, the text says that it is encrypted, so that
     * {@link #decryptKey(String)} knows it.
     */
    public static String encryptKey(String value, boolean withPrefix) throws AdminException {
        try {
            String encrypted = new Cryptographer().encrypt(value);
            return withPrefix ? Cryptographer.ENCRYPTED_PREFIX + encrypted : encrypted;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Returns the secret of a text that {@link #encryptKey(String, boolean)} gave with the prefix; a text without
     * the prefix is returned as it is.
     */
    public static String decryptKey(String value) throws AdminException {
        try {
            return new Cryptographer().decryptWithPrefix(value);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }
}
