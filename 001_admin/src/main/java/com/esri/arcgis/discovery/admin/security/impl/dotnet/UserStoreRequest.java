package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.User;

import java.io.Serializable;
import java.util.Map;

/**
 * A request to a .NET membership provider; the fields that the request type needs are set.
 */
public class UserStoreRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum UserStoreRequestType {
        INITIALIZE, IS_READ_ONLY, ADD_USER, UPDATE_USER, DELETE_USER, GET_USER, GET_TOTAL_USERS,
        GET_ALL_USERS_PAGED, GET_ALL_USERS_WITH_FILTER, VALIDATE_USER
    }

    public final UserStoreRequestType requestType;
    public Map<String, String> props = null;
    public User user = null;
    public String userName = null;
    public String password = null;
    public int startIndex = 0;
    public int pageSize = 0;
    public String filter = null;
    public int maxCount = 0;

    public UserStoreRequest(UserStoreRequestType requestType) {
        this.requestType = requestType;
    }
}
