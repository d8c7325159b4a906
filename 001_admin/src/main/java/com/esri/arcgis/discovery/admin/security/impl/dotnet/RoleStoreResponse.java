/*
 * Carries the result of a role-store request back to its caller, with one field for each kind of
 * result: a role, lists of names and roles, paging, count and status flags.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.Role;

import java.util.ArrayList;
import java.util.List;

public class RoleStoreResponse extends Response {

	public Role role = null;
	public List<String> listOfUserNames = new ArrayList<String>();
	public List<Role> listOfRoles = new ArrayList<Role>();
	public List<String> listOfRoleNames = new ArrayList<String>();
	public boolean hasMore = false;
	/**
	 * -1 means no count was set.
	 */
	public long totalRoles = -1;
	public boolean isConnected = false;
	public boolean isReadOnly = false;
}
