package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * Defines interface for ArcGIS Server to delegate user registration,
 * role management, and user validation to identity providers such as LDAP, Active Directory, DB, etc.
 * 
 *
 */
public interface IdentityStore {

  public static final String START_INDEX = "startIndex";
  public static final String PAGE_SIZE = "pageSize";
  public static final String FILTER = "filter";
  public static final String MAX_COUNT = "maxCount";
  public static final String HAS_MORE = "hasMore";
  public static final int DEFAULT_START_INDEX = 0;
  public static final int DEFAULT_PAGE_SIZE = 10;

  /**
   * Tests the identity store connection without initializing the identity store.
   * @param props Identity store properties
   * @throws AGSSecurityException
   */
  public boolean testConnection(Map<String, String> props) throws AGSSecurityException;
  /**
   * Initialize a connection to the identity store
   * 
   * @param props
   *            Tag-value pairs containing connection parameters
   * @throws AGSSecurityException
   */
  public void initialize(Map<String, String> props) throws AGSSecurityException;

  /**
   * Returns true if the identity store supports user/role management operations.
   * 
   * @return true if the identity store supports user/role management operations;
   *         false otherwise
   */
  public boolean isReadOnly() throws AGSSecurityException;

  /**
   * Adds a new user to the identity store
   * 
   * @param user
   *            Details of user to be added to identity store
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public void addUser(User user) throws AGSSecurityException;

  /**
   * Updates an existing user in the identity store
   * 
   * @param user
   *            Details of user to be updated in the identity store
   * @throws AGSSecurityException
   * @throws IllegalArgumentException
   */
  public void updateUser(User user) throws AGSSecurityException;

  /**
   * Deletes an existing user from the identity store
   * 
   * @param username
   *            Username of user to be deleted from identity store
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public void deleteUser(String username) throws AGSSecurityException;

  /**
   * Gets the specified user from the identity store
   * 
   * @param username
   *            Username of user to be retrieved from identity store
   * @return {@link User} object containing details of specified user
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public User getUser(String username) throws AGSSecurityException;

  /**
   * Gets the total number of users in the identity store
   */
  public long getTotalUsers() throws AGSSecurityException;

  /**
   * Gets the list of all the users in the identity store. User details can be filtered by using an LDAP Search String.
   * @param userRetList List containing details of selected users in the identity store
   * @param ldapSearchString LDAP-formatted search string
   * @param maxCount Max no. of users to be returned
   * @return True if the result set has been truncated based on max no. specified
   * @throws IllegalArgumentException
   * @throws AGSSecurityException 
   */
  public boolean getAllUsers(List<User> userRetList, String ldapSearchString, int maxCount)
          throws IllegalArgumentException, AGSSecurityException;
  /**
   * Gets the list of all the users in the identity store in paged manner
   *
   * @param userRetList List containing details of selected users in the identity store
   * @param startIndex Index of the first user to be returned
   * @param pageSize Number of users per page
   * @return True if the list has more elements to be retrieved. False otherwise.
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean getAllUsers(List<User> userRetList, int startIndex, int pageSize)
          throws IllegalArgumentException, AGSSecurityException;
  /**
   * Adds a new role to the identity store
   * 
   * @param role
   *            Details of role to be added to identity store
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public void addRole(Role role) throws AGSSecurityException;

  /**
   * Updates an existing role in the identity store
   * 
   * @param role
   *            Details of role to be updated in the identity store
   * @throws AGSSecurityException
   * @throws IllegalArgumentException
   */
  public void updateRole(Role role) throws AGSSecurityException;

  /**
   * Deletes an existing role from the identity store
   * 
   * @param rolename
   *            Name of role to be deleted from identity store
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public void deleteRole(String rolename) throws AGSSecurityException;

  /**
   * Gets the specified role from the identity store
   * 
   * @param rolename
   *            Rolename of the role to be retrieved from the identity store
   * @return {@link Role} object containing details of specified role
   * @throws AGSSecurityException 
   * @throws IllegalArgumentException
   */
  public Role getRole(String rolename) throws AGSSecurityException;

  /**
   * Gets the total number of roles in the identity store
   */
  public long getTotalRoles() throws AGSSecurityException;

  /**
   * Gets the list of all the roles in the identity store and supports filtering using an LDAP Search String
   * @param roleRetList List containing details of selected roles in the identity store
   * @param ldapSearchString LDAP-formatted search string
   * @param maxCount Max no. of roles to be returned
   * @return True if the result set has been truncated based on max no. specified
   * @throws IllegalArgumentException
   * @throws AGSSecurityException 
   */
  public boolean getAllRoles(List<Role> roleRetList, String ldapSearchString, int maxCount)
          throws IllegalArgumentException, AGSSecurityException;
  /**
   * Gets the list of all the roles in the identity store in paged manner
   *
   * @param roleRetList List containing details of selected roles in the identity store
   * @param startIndex Index of the first role to be returned
   * @param pageSize Number of roles per page
   * @return True if the list has more elements to be retrieved. False otherwise.
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean getAllRoles(List<Role> roleRetList, int startIndex, int pageSize)
          throws IllegalArgumentException, AGSSecurityException;
  /**
   * Assigns the specified roles to the specified user
   * 
   * @param user
   *            Username
   * @param roles
   *            List of roles to be assigned to the specified user
   * @throws IllegalArgumentException
   * @throws AGSSecurityException 
   */
  public void assignRoles(String user, List<String> roles) throws AGSSecurityException;

  /**
   * Revoked the specified roles from the specified user
   * 
   * @param user
   *            Username
   * @param roles
   *            List of roles to be revoked from the specified user
   * @throws IllegalArgumentException
   * @throws AGSSecurityException 
   */
  public void removeRoles(String user, List<String> roles) throws AGSSecurityException;

  /**
   * Gets a list of all the roles given to the specified user, can be filtered using an LDAP search string.
   * @param user Username for which the list of roles is desired
   * @param allRoles List containing the roles of the user
   * @param ldapSearchString LDAP-formatted search string
   * @param maxCount Max no. of roles to be returned
   * @return True if the result set has been truncated based on max no. specified
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean getRolesForUser(String user, List<String> allRoles, String ldapSearchString, int maxCount)
          throws IllegalArgumentException, AGSSecurityException;

  /**
   * Gets a list of all the users belonging to the specified role, can be filtered using an LDAP search string.
   * @param role Role for which the list of member users is desired
   * @param allUsers List containing the users of the role
   * @param ldapSearchString LDAP-formatted search string
   * @param maxCount Max no. of users to be returned
   * @return True if the result set has been truncated based on max no. specified
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean getUsersWithinRole(String role, List<String> allUsers, String ldapSearchString, int maxCount)
          throws IllegalArgumentException, AGSSecurityException;
  /**
   * Adds a list of users to the specified role
   * @param role Role name
   * @param users List of user names to be added to the specified role
   * @throws AGSSecurityException
   */
  public void addUsersToRole(String role, List<String> users) throws AGSSecurityException;
  
  /**
   * Removes a list of users from the specified role
   * @param role Role name
   * @param users List of user names to be removed from the specified role
   * @throws AGSSecurityException
   */
  public void removeUsersFromRole(String role, List<String> users) throws AGSSecurityException;
  /**
   * Validates a username and password against the User Store
   * 
   * @param username Username
   * @param password Password
   * @return true if the user specified by the username parameter has been
   *         successfully authenticated; false - otherwise
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean validateUser(String username, String password) throws AGSSecurityException;

}
