package com.esri.arcgis.discovery.admin.security.impl;

/**
 * The LDAP and Active Directory identity store, with only the member that the other classes of this package
 * read: a switch that is off, under which a parameter set keeps every value and entry, and the portal store
 * adds a user's roles once.
 */
public class ActiveDirectoryIdentityStore {

    static boolean controlFlag = false;
}
