package com.esri.arcgis.discovery.cache;

import java.io.IOException;

/**
 * Releases the tiles that were served.
 */
public interface StreamCloser {

    void close(Tile tile) throws IOException;
}
