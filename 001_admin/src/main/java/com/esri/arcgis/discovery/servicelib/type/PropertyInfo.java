package com.esri.arcgis.discovery.servicelib.type;

/**
 * A property of an extension type, with the value a new extension gets.
 */
public class PropertyInfo {

    public final String name;
    public final String defaultValue;

    PropertyInfo(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
