package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A role of the site, which users hold.
 */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String roleName;

    public Role(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
