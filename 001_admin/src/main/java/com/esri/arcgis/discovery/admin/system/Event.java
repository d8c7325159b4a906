/*
 * Holds one event record (published date, title, description, link and author) and renders single
 * events or arrays of them as JSON objects. The EVENT_* values name machine, cluster, folder,
 * service, directory and data-item changes. The setters fill a record before the static toJSON
 * methods read it through its getters. The array form runs the single-event form on each element
 * and wraps the results in a JSON array under one key.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Date;

public class Event {

    public static final String EVENT_MACHINE_CONFIG = "Machine Configured",
            EVENT_MACHINE_REG = "Machine Registered",
            EVENT_MACHINE_UNREG = "Machine Unregistered",
            EVENT_MACHINE_EDITED = "Machine Configuration Edited",
            EVENT_CLUSTER_CREATED = "Cluster Created",
            EVENT_CLUSTER_UPDATED = "Cluster Updated",
            EVENT_CLUSTER_STARTED = "Cluster Started",
            EVENT_CLUSTER_STOPPED = "Cluster Stopped",
            EVENT_CLUSTER_DELETED = "Cluster Deleted",
            EVENT_FOLDER_CREATED = "Folder Created",
            EVENT_FOLDER_DELETED = "Folder Deleted",
            EVENT_SERVICE_CREATED = "Service Created",
            EVENT_SERVICE_DELETED = "Service Deleted",
            EVENT_SERVICE_STARTED = "Service Started",
            EVENT_SERVICE_STOPPED = "Service Stopped",
            EVENT_SERVICE_EDITED = "Service Edited",
            EVENT_DIRECTORY_REG = "Directory Registered",
            EVENT_DIRECTORY_UNREG = "Directory Unregistered",
            EVENT_DATA_UPLOADED = "Data Item Uploaded",
            EVENT_DATA_DELETED = "Data Item Deleted";

    /**
     * These are field names for event data as string constants; toJSON itself takes its keys from
     * jsonKeys, not from these.
     */
    public static final String EVENTS = "events",
            EVENT = "event",
            PUBLISHED_DATE = "publishedDate",
            TITLE = "title",
            DESCRIPTION = "description",
            LINK = "link",
            AUTHOR = "author";

    /**
     * publishedDate starts null and the strings start empty, so an event whose setPublishedDate
     * was never called cannot be passed to toJSON.
     */
    private Date publishedDate = null;
    private String title = "",
            description = "",
            link = "",
            author = "";

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * toJSON uses these by index: 0 author, 1 description, 2 title, 3 link, 4 published date and 5
     * the array wrapper, so reordering them changes the output keys.
     */
    private static final String[] jsonKeys = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR encoding of an encoded literal
    private static String decode(String encoded) {
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            // The keys here are 22, 25, 71, 11 and 35 by position; for instance, character 13 (13
            // % 5 = 3) is XORed with 11.
            switch (i % 5) {
            case 0:
                decoded.append((char) (encoded.charAt(i) ^ 22));
                break;
            case 1:
                decoded.append((char) (encoded.charAt(i) ^ 25));
                break;
            case 2:
                decoded.append((char) (encoded.charAt(i) ^ 71));
                break;
            case 3:
                decoded.append((char) (encoded.charAt(i) ^ 11));
                break;
            default:
                decoded.append((char) (encoded.charAt(i) ^ 35));
            }
        }
        return decoded.toString().intern();
    }

    public static JSONObject toJSON(Event event) {
        Args.checkForNull(event);
        JSONObject eventJSON = new JSONObject();
        // The date is written as Date.toString text, and a null date makes this line throw
        // NullPointerException.
        eventJSON.put(jsonKeys[4], event.getPublishedDate().toString());
        eventJSON.put(jsonKeys[0], event.getAuthor());
        eventJSON.put(jsonKeys[2], event.getTitle());
        eventJSON.put(jsonKeys[1], event.getDescription());
        eventJSON.put(jsonKeys[3], event.getLink());
        return eventJSON;
    }

    /**
     * Each element goes through toJSON(Event), so every element needs a non-null date; an empty
     * array yields an object holding an empty JSON array.
     */
    public static JSONObject toJSON(Event[] events) {
        Args.checkForNull(events);
        JSONObject eventsJSON = new JSONObject();
        JSONArray array = new JSONArray();
        for (Event e : events)
            array.put(toJSON(e));
        eventsJSON.put(jsonKeys[5], array);
        return eventsJSON;
    }
}
