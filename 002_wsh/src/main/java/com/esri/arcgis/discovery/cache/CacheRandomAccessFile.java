package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A file of a tile cache, read in parts: on this machine's disk, or an object of a cloud store read over HTTP
 * with range requests.
 */
public abstract class CacheRandomAccessFile {

    /** Where the cache's files are: on disk, or in a cloud store (any provider's name). */
    public enum CacheRandomAccessFileType {
        FILE,
        CLOUD;

        /**
         * Returns FILE for "File", in any case, and CLOUD for a cloud provider's name.
         */
        public static CacheRandomAccessFileType fromString(String type) {
            return "File".equalsIgnoreCase(type) ? FILE : CLOUD;
        }
    }

    public abstract long length() throws IOException;

    public abstract long lastModified() throws IOException;

    /**
     * Reads the given number of bytes from the offset.
     */
    public abstract byte[] read(long offset, int length) throws IOException;

    static CacheRandomAccessFile local(String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile())
            throw new FileNotFoundException(path);
        return new CacheRandomAccessFile() {
            @Override
            public long length() {
                return file.length();
            }

            @Override
            public long lastModified() {
                return file.lastModified();
            }

            @Override
            public byte[] read(long offset, int length) throws IOException {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] bytes = new byte[length];
                    in.seek(offset);
                    in.readFully(bytes);
                    return bytes;
                }
            }
        };
    }

    static CacheRandomAccessFile remote(String url) throws IOException {
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        head.setRequestMethod("HEAD");
        if (head.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            throw new FileNotFoundException(url);
        if (head.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(url + " answered " + head.getResponseCode());
        long length = head.getContentLengthLong();
        long lastModified = head.getLastModified();
        return new CacheRandomAccessFile() {
            @Override
            public long length() {
                return length;
            }

            @Override
            public long lastModified() {
                return lastModified;
            }

            @Override
            public byte[] read(long offset, int count) throws IOException {
                HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
                get.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + count - 1));
                if (get.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                    throw new IOException(url + " answered " + get.getResponseCode() + " to a range request");
                try (InputStream in = get.getInputStream()) {
                    return in.readNBytes(count);
                }
            }
        };
    }
}
