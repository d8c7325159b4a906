package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Admin tokens, with which the site's machines call each other's admin endpoint. A token is its expiry time
 * and a signature of it made with the site's password, so every machine of the site can check it.
 */
public class AdminTokenUtil {

    /** The referer that goes with admin tokens. */
    public static final String ADMIN_REFERER = "discovery-admin";

    public static boolean controlFlag;

    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    public static String generateAdminToken(ConfigStore configStore) throws AdminException {
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        return expiry + "." + sign(configStore, expiry);
    }

    /**
     * Tells whether the token was made by a machine of the site and has not expired.
     */
    public static boolean isValidAdminToken(ConfigStore configStore, String token) throws AdminException {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0)
            return false;
        long expiry;
        try {
            expiry = Long.parseLong(token.substring(0, dot));
        } catch (NumberFormatException e) {
            return false;
        }
        return expiry > System.currentTimeMillis() && MessageDigest.isEqual(
                sign(configStore, expiry).getBytes(StandardCharsets.UTF_8), token.substring(dot + 1).getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(ConfigStore configStore, long expiry) throws AdminException {
        String password = configStore.getSitePassword();
        if (password == null)
            throw new AdminException(AgsadminLogCode.ADMIN_TOKEN_FAILED.message());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(String.valueOf(expiry).getBytes(StandardCharsets.UTF_8)))
                signature.append(String.format("%02x", b));
            return signature.toString();
        } catch (Exception e) {
            throw new AdminException(AgsadminLogCode.ADMIN_TOKEN_FAILED, e);
        }
    }
}
