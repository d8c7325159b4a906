package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets that this machine keeps, such as the secret of its configuration store connection, with
 * AES-GCM. The key is this machine's own: it is made on first use and kept in the file
 * <code>machine.key</code> of the etc folder.
 */
public class Cryptographer {

    private static final String KEY_FILE = "machine.key";
    private static final int IV_LENGTH = 12;

    /**
     * Returns the encrypted text, Base64-encoded.
     */
    public String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Returns the text that {@link #encrypt(String)} encrypted.
     */
    public String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey getKey() throws Exception {
        File file = new File(PathFinder.getEtcDir(true), KEY_FILE);
        if (!file.isFile()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            Files.write(file.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
        }
        return new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(file.toPath())), "AES");
    }
}
