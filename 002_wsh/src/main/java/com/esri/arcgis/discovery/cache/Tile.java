package com.esri.arcgis.discovery.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A tile read from a cache: its bytes, its content type (<code>uninitialized</code> when the bytes must be
 * sniffed) and when it was last written.
 */
public class Tile extends InputStream {

    private final ByteArrayInputStream data;
    private final long contentLength;
    private final long lastModifiedDateTime;
    private final String contentType;

    public Tile(byte[] data, long lastModifiedDateTime, String contentType) {
        this.data = new ByteArrayInputStream(data);
        this.contentLength = data.length;
        this.lastModifiedDateTime = lastModifiedDateTime;
        this.contentType = contentType;
    }

    @Override
    public int read() {
        return data.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return data.read(buffer, offset, length);
    }

    public long getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }
}
