package com.esri.arcgis.discovery.wsh;

/**
 * How a tile cache is kept on disk.
 */
public enum StorageMode {
    COMPACT,
    COMPACT_V2,
    EXPLODED;

    /**
     * Returns the mode of the name, in any case, with or without its '_'; null for no mode.
     */
    public static StorageMode fromString(String name) {
        for (StorageMode mode : values()) {
            if (mode.name().replace("_", "").equalsIgnoreCase(String.valueOf(name).replace("_", "")))
                return mode;
        }
        return null;
    }
}
