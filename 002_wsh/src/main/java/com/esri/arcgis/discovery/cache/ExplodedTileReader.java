package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;

/**
 * Reads an exploded cache: one file per tile, <code>L&lt;level&gt;/R&lt;row&gt;/C&lt;column&gt;.&lt;extension&gt;</code>
 * under the layer's folder, the row and column in eight hexadecimal digits. A globe cache keeps each face's
 * tiles under <code>&lt;layer&gt;/F&lt;face&gt;</code> (two decimal digits), in files of any extension.
 */
public class ExplodedTileReader extends TileReader {

    /**
     * A reader of a globe cache.
     */
    public ExplodedTileReader(String cacheDir) {
        this(cacheDir, null, null, "max-age=0,must-revalidate");
    }

    public ExplodedTileReader(String cacheDir, String mapName, String tileExtension, String cacheHeader) {
        super(cacheDir, mapName, tileExtension, cacheHeader);
    }

    @Override
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        String path = superTilePath(layer, level, row, col);
        if (!"mixed".equals(tileExtension))
            return readWhole(path + "." + tileExtension);
        Tile jpg = readWhole(path + ".jpg");
        return jpg != null ? jpg : readWhole(path + ".png");
    }

    @Override
    public Tile readGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
        return readAnyExtension(globeDir(layer, face) + File.separator + tileName(level, row, col));
    }

    @Override
    public Tile readBlankMissingGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
        return readAnyExtension(globeDir(layer, face) + File.separator + "blank");
    }

    @Override
    protected String superTilePath(String layer, int level, int row, int col) {
        return layerDir(layer) + File.separator + tileName(level, row, col);
    }

    private String globeDir(String layer, int face) {
        return layerDir(layer) + File.separator + String.format("F%02d", face);
    }

    private static String tileName(int level, int row, int col) {
        return levelDir(level) + File.separator + String.format("R%08x", row) + File.separator + String.format("C%08x", col);
    }

    /**
     * Reads the local file of the name with whichever extension it has; a globe cache is kept on disk.
     */
    private Tile readAnyExtension(String pathWithoutExtension) throws IOException {
        File file = new File(pathWithoutExtension);
        File[] matches = file.getParentFile().listFiles((dir, name) -> name.startsWith(file.getName() + "."));
        return matches == null || matches.length == 0 ? null : readWhole(matches[0].getPath());
    }
}
