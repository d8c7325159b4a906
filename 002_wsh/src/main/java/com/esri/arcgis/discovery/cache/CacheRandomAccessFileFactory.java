package com.esri.arcgis.discovery.cache;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens the files of a tile cache where they are kept: on disk, or in a cloud store, whose objects are read
 * from the endpoint of its credentials at their path.
 */
public class CacheRandomAccessFileFactory {

    private final CacheRandomAccessFile.CacheRandomAccessFileType type;
    private final AccessCredentials credentials;

    public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type, AccessCredentials credentials) {
        this.type = type;
        this.credentials = credentials;
    }

    /**
     * Opens the file, or returns null if there is no such file.
     */
    public CacheRandomAccessFile open(String path) throws IOException {
        try {
            if (type == CacheRandomAccessFile.CacheRandomAccessFileType.FILE)
                return CacheRandomAccessFile.local(path);
            return CacheRandomAccessFile.remote(credentials.getEndpoint() + "/" + path.replace('\\', '/').replaceAll("/+", "/").replaceAll("^/", ""));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
