package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The description of a service as an item: a JSON object (description, summary, tags and the like), and its
 * thumbnail image, named by <code>thumbnail</code>.
 */
public class ServiceItemInfo {

    private static final String THUMBNAIL = "thumbnail";

    private final JSONObject info;
    private InputStream thumbnailData = null;

    public ServiceItemInfo() {
        this("{}");
    }

    public ServiceItemInfo(String json) {
        info = new JSONObject(json);
    }

    /**
     * Returns the item info's members by name.
     */
    public static Map<String, Object> toMap(ServiceItemInfo itemInfo) {
        return itemInfo.info.toMap();
    }

    public void setThumbnailFilename(String thumbnailFilename) {
        info.put(THUMBNAIL, thumbnailFilename);
    }

    /**
     * Returns the file name of the thumbnail, or null if there is none.
     */
    public String getThumbnailFilename() {
        return info.has(THUMBNAIL) ? info.getString(THUMBNAIL) : null;
    }

    /**
     * Gives the thumbnail's image, which is read when the item info is kept.
     */
    public void setThumbnailData(InputStream thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Returns the thumbnail's image, or null if none was given.
     */
    public InputStream getThumbnailData() {
        return thumbnailData;
    }

    @Override
    public String toString() {
        return info.toString();
    }

    /**
     * A file uploaded with a service's item info, open for reading.
     */
    public static class UploadContent {

        private final InputStream contentStream;

        public UploadContent(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        public InputStream getContentStream() {
            return contentStream;
        }

        public void close() throws IOException {
            contentStream.close();
        }
    }
}
