package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.util.Args;

/**
 * A folder, shared by the site's machines, where services keep their files.
 */
public class ServerDirectory {

    private final String name;
    private final String directoryPath;
    private final ServerDirectoryType type;

    public ServerDirectory(String name, String directoryPath, ServerDirectoryType type) {
        Args.checkForNull(name, directoryPath, type);
        this.name = name;
        this.directoryPath = directoryPath;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public ServerDirectoryType getType() {
        return type;
    }
}
