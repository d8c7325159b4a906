package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of the site's roles and of the users that hold them.
 */
public interface RoleStore {

    boolean testConnection(Map<String, String> props) throws AGSSecurityException;

    void initialize(Map<String, String> props) throws AGSSecurityException;

    boolean isReadOnly() throws AGSSecurityException;

    Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException;

    Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException;

    void addRole(Role role) throws AGSSecurityException;

    void updateRole(Role role) throws AGSSecurityException;

    void deleteRole(String roleName) throws AGSSecurityException;

    /**
     * Returns the role, or null if there is no such role.
     */
    Role getRole(String roleName) throws AGSSecurityException;

    long getTotalRoles() throws AGSSecurityException;

    /**
     * Adds the roles that match the filter, at most <code>maxCount</code>, to the list.
     *
     * @return true if more roles match
     */
    boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    /**
     * Adds one page of roles to the list.
     *
     * @return true if more roles follow
     */
    boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

    void assignRoles(String username, List<String> roles) throws AGSSecurityException;

    void removeRoles(String username, List<String> roles) throws AGSSecurityException;

    /**
     * Adds the names of the user's roles to the list.
     *
     * @return true if more roles match
     */
    boolean getRolesForUser(String username, List<String> roles, String filter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    boolean getUsersWithinRole(String roleName, List<String> usernames, String filter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    void addUsersToRole(String roleName, List<String> usernames) throws AGSSecurityException;

    void removeUsersFromRole(String roleName, List<String> usernames) throws AGSSecurityException;
}
