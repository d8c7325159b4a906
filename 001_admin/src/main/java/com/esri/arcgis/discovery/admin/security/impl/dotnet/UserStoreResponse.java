/*
 * Carries the result of a user-store request; DotNetUserStore reads user, listOfUsers, hasMore,
 * isUserValid, totalUsers and isReadOnly from it.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.List;

public class UserStoreResponse extends Response {

	public User user = null;
	public List<String> listOfUserNames = new ArrayList<String>();
	public List<User> listOfUsers = new ArrayList<User>();
	public boolean hasMore = false;
	public boolean isUserValid = false;
	/**
	 * -1 means no count was set.
	 */
	public long totalUsers = -1;
	public boolean isConnected = false;
	public boolean isReadOnly = false;
}
