package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The XML elements of the dataspace.
 */
public enum XmlNode {
    ITEM("item"), ITEMS("items");

    private final String name;

    XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
