package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;

/**
 * Reads a compact cache, always from local files: the tiles of a block of rows and columns are kept in one
 * bundle, <code>L&lt;level&gt;/R&lt;row&gt;C&lt;column&gt;.bundle</code> (the block's first row and column in four
 * hexadecimal digits), and its index in <code>.bundlx</code>: a 16-byte header, then the 5-byte little-endian
 * offset of each tile in the bundle, column by column. At its offset a tile's length is kept in 4
 * little-endian bytes, then its bytes; a length of 0 is a missing tile.
 */
public class CompactTileReaderFileBased extends TileReader {

    private static final int INDEX_HEADER = 16;
    private static final int INDEX_ENTRY = 5;

    private final CacheRandomAccessFileFactory localFiles =
            new CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType.FILE, null);

    public CompactTileReaderFileBased(String cacheDir, String mapName, String tileExtension, String cacheHeader) {
        super(cacheDir, mapName, tileExtension, cacheHeader);
    }

    @Override
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        String bundle = superTilePath(layer, level, row, col);
        CacheRandomAccessFile index = localFiles.open(bundle + ".bundlx");
        CacheRandomAccessFile data = localFiles.open(bundle + ".bundle");
        if (index == null || data == null)
            return null;
        long entry = INDEX_HEADER + (long) ((col % tileCols) * tileRows + (row % tileRows)) * INDEX_ENTRY;
        long offset = littleEndian(index.read(entry, INDEX_ENTRY));
        int length = (int) littleEndian(data.read(offset, 4));
        if (length == 0)
            return null;
        String type = getImageFormat();
        return new Tile(data.read(offset + 4, length), data.lastModified(), type == null ? "uninitialized" : type);
    }

    @Override
    protected String superTilePath(String layer, int level, int row, int col) {
        return layerDir(layer) + File.separator + levelDir(level) + File.separator
                + String.format("R%04xC%04x", row / tileRows * tileRows, col / tileCols * tileCols);
    }

    static long littleEndian(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xff);
        return value;
    }
}
