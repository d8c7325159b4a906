package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tiles of a cache: <code>&lt;cache folder&gt;/&lt;map name&gt;/&lt;layer&gt;/L&lt;level&gt;/...</code>,
 * the level in two decimal digits. A layer may hold a blank tile (<code>blank.&lt;extension&gt;</code>),
 * served for tiles that are missing. A tile being made on demand is locked by a file beside it (the tile's
 * or its bundle's name with <code>.lock</code>).
 */
public abstract class TileReader {

    protected final String cacheDir;
    protected final String mapName;
    protected final String tileExtension;
    private final String cacheHeader;
    protected int tileRows = 128;
    protected int tileCols = 128;
    protected StreamCloser streamCloser = null;
    protected CacheRandomAccessFileFactory fileFactory =
            new CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType.FILE, null);

    /**
     * @param tileExtension png, jpg, lerc, or mixed (jpg or png tile by tile)
     * @param cacheHeader the Cache-Control header the tiles are served with
     */
    protected TileReader(String cacheDir, String mapName, String tileExtension, String cacheHeader) {
        this.cacheDir = cacheDir;
        this.mapName = mapName;
        this.tileExtension = tileExtension;
        this.cacheHeader = cacheHeader;
    }

    /**
     * Returns the map tile, or null if the cache has none.
     */
    public abstract Tile readMapTile(String layer, int level, int row, int col) throws IOException;

    /**
     * Returns the globe tile, or null if the cache has none; this cache has no globe tiles.
     */
    public Tile readGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
        return null;
    }

    /**
     * Returns the layer's blank tile, or null if it has none.
     */
    public Tile readBlankMissingMapTile(String layer, int level, int row, int col) throws IOException {
        return readWhole(layerDir(layer) + "/blank." + ("mixed".equals(tileExtension) ? "png" : tileExtension));
    }

    /**
     * Returns the layer's blank tile, or null if it has none; this cache has no globe tiles.
     */
    public Tile readBlankMissingGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
        return null;
    }

    /**
     * Tells whether the tile, or the bundle that holds it, is locked while it is being made.
     */
    public boolean isSuperTileLocked(String layer, int level, int row, int col) {
        return new File(superTilePath(layer, level, row, col) + ".lock").exists();
    }

    /**
     * Returns the path of the file that holds the tile, without its extension.
     */
    protected abstract String superTilePath(String layer, int level, int row, int col);

    public String getCacheHeader() {
        return cacheHeader;
    }

    /**
     * Returns the content type of the tiles, or null when each tile's must be found out.
     */
    public String getImageFormat() {
        return contentType(tileExtension);
    }

    public void setStreamCloser(StreamCloser streamCloser) {
        this.streamCloser = streamCloser;
    }

    public void setCacheRandomAccessFileFactory(CacheRandomAccessFileFactory fileFactory) {
        this.fileFactory = fileFactory;
    }

    public void setTileCols(int tileCols) {
        this.tileCols = tileCols;
    }

    public void setTileRows(int tileRows) {
        this.tileRows = tileRows;
    }

    protected String layerDir(String layer) {
        return cacheDir + File.separator + (mapName == null ? "" : mapName + File.separator) + layer;
    }

    protected static String levelDir(int level) {
        return String.format("L%02d", level);
    }

    /**
     * Returns the whole file as a tile, or null if there is no such file.
     */
    protected Tile readWhole(String path) throws IOException {
        CacheRandomAccessFile file = fileFactory.open(path);
        if (file == null)
            return null;
        String extension = path.substring(path.lastIndexOf('.') + 1);
        String type = contentType(extension);
        return new Tile(file.read(0, (int) file.length()), file.lastModified(), type == null ? "uninitialized" : type);
    }

    /**
     * Returns the content type of a tile extension, or null if it names none.
     */
    protected static String contentType(String extension) {
        switch (String.valueOf(extension)) {
        case "png":
            return "image/png";
        case "jpg":
            return "image/jpeg";
        case "lerc":
            return "application/octet-stream";
        default:
            return null;
        }
    }
}
