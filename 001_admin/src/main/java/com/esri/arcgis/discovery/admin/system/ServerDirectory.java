package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * A folder, shared by the site's machines, where services keep their files. Clients reach it under its
 * virtual path, <code>/directories/&lt;name&gt;</code>.
 */
public class ServerDirectory {

    private final String name;
    private final String directoryPath;
    private final ServerDirectoryType type;
    private String localDirPath = null;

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

    /**
     * Tells whether this machine reads the directory from a local copy.
     */
    public boolean isUseLocalDir() {
        return localDirPath != null;
    }

    /**
     * Returns the folder of this machine's local copy, or null if it has none.
     */
    public String getLocalDirPath() {
        return localDirPath;
    }

    public void setLocalDirPath(String localDirPath) {
        this.localDirPath = localDirPath;
    }

    public String getVirtualPath() {
        return "/directories/" + name;
    }

    /**
     * Returns a copy of the properties in which each value that lies in one of the site's server directories
     * starts with the directory's virtual path instead of its path.
     */
    public static JSONObject externalizeServerDirPaths(JSONObject properties) throws AdminException {
        JSONObject result = new JSONObject(properties.toString());
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        for (ServerDirectoryType type : ServerDirectoryType.values()) {
            for (ServerDirectory directory : store.getAllServerDirs(type)) {
                for (String key : result.keySet()) {
                    Object value = result.get(key);
                    if (value instanceof String && ((String) value).startsWith(directory.getDirectoryPath()))
                        result.put(key, directory.getVirtualPath() + ((String) value).substring(directory.getDirectoryPath().length()));
                }
            }
        }
        return result;
    }
}
