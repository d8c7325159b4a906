package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of the site's users.
 */
public interface UserStore {

    /**
     * Tests the store's connection with the given properties, without initializing the store.
     */
    boolean testConnection(Map<String, String> props) throws AGSSecurityException;

    void initialize(Map<String, String> props) throws AGSSecurityException;

    /**
     * Returns true if users cannot be added, changed or deleted.
     */
    boolean isReadOnly() throws AGSSecurityException;

    void addUser(User user) throws AGSSecurityException;

    void updateUser(User user) throws AGSSecurityException;

    void deleteUser(String username) throws AGSSecurityException;

    /**
     * Returns the user, or null if there is no such user.
     */
    User getUser(String username) throws AGSSecurityException;

    long getTotalUsers() throws AGSSecurityException;

    /**
     * Adds the users that match the filter, at most <code>maxCount</code>, to the list.
     *
     * @return true if more users match
     */
    boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    /**
     * Adds one page of users to the list.
     *
     * @return true if more users follow
     */
    boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

    /**
     * Checks a user's password.
     */
    boolean validateUser(String username, String password) throws AGSSecurityException;

    void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

    void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException;

    String resetPassword(String username, String secretAnswer) throws AGSSecurityException;

    /**
     * Returns a copy of the store's properties with its secrets encrypted, for keeping them.
     */
    Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException;

    /**
     * Returns a copy of kept properties with their secrets decrypted.
     */
    Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException;
}
