/*
 * Holds a folder's name, fixed at construction, and a description that can be replaced.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.util.Args;

/**
 * A folder of services.
 */
public class Folder {

    private final String name;
    /**
     * Starts as "" so that a new folder's description is text, not null.
     */
    private String description = "";

    public Folder(String name) {
        Args.checkForNull(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
