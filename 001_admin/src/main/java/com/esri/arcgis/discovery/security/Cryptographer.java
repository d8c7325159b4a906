package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Encrypts secrets that this machine keeps, such as the secret of its configuration store connection, with
 * an {@link AESCryptographer}. The key is this machine's own: it is made on first use and kept in the file
 * <code>machine.key</code> of the etc folder.
 */
public class Cryptographer {

    /** Starts a text that says it is encrypted. */
    public static final String ENCRYPTED_PREFIX = "{crypt}";

    private static final String KEY_FILE = "machine.key";

    /**
     * Returns the encrypted text, Base64-encoded.
     */
    public String encrypt(String text) throws Exception {
        return new AESCryptographer(getKey()).encrypt(text);
    }

    /**
     * Returns the text that {@link #encrypt(String)} encrypted.
     *
     * @throws SecurityException if the text was not encrypted with this machine's key
     */
    public String decrypt(String encrypted) throws Exception {
        return new AESCryptographer(getKey()).decrypt(encrypted);
    }

    /**
     * Returns the text that a text starting with {@link #ENCRYPTED_PREFIX} encrypts; any other text as it is.
     *
     * @throws IllegalStateException if the text cannot be decrypted
     */
    public String decryptWithPrefix(String text) {
        try {
            return text.startsWith(ENCRYPTED_PREFIX) ? decrypt(text.substring(ENCRYPTED_PREFIX.length())) : text;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String getKey() throws Exception {
        File file = new File(PathFinder.getEtcDir(true), KEY_FILE);
        if (!file.isFile()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(file.toPath(), Base64.getEncoder().encode(key));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }
}
