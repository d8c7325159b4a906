package com.esri.arcgis.discovery.cache;

import java.io.IOException;

/**
 * Reads a compact cache of the second version, through the reader's file factory: a bundle holds its own
 * index, after a 64-byte header, one 8-byte little-endian entry per tile, row by row; an entry's low 40 bits
 * are the tile's offset in the bundle and its high 24 bits the tile's length, 0 for a missing tile. The
 * bundles are named and placed as those of the first version.
 */
public class CompactV2TileReader extends CompactTileReaderFileBased {

    private static final int INDEX_HEADER = 64;
    private static final int INDEX_ENTRY = 8;

    public CompactV2TileReader(String cacheDir, String mapName, String tileExtension, String cacheHeader) {
        super(cacheDir, mapName, tileExtension, cacheHeader);
    }

    @Override
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        CacheRandomAccessFile bundle = fileFactory.open(superTilePath(layer, level, row, col) + ".bundle");
        if (bundle == null)
            return null;
        long entry = littleEndian(bundle.read(INDEX_HEADER + (long) ((row % tileRows) * tileCols + (col % tileCols)) * INDEX_ENTRY, INDEX_ENTRY));
        int length = (int) (entry >>> 40);
        if (length == 0)
            return null;
        String type = getImageFormat();
        return new Tile(bundle.read(entry & 0xFFFFFFFFFFL, length), bundle.lastModified(), type == null ? "uninitialized" : type);
    }
}
