package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * A registered data item of the dataspace, named by its path. A root item is a registered data store,
 * <code>/&lt;kind&gt;/&lt;name&gt;</code> (such as <code>/cloudStores/tiles</code>); the items below it are its
 * children, grandchildren and so on. An item's reference count is the number of services that use it.
 * Items are ordered by path.
 */
public class DataItem implements Comparable<DataItem> {

    public static boolean flowFlag;

    private final String path;
    private final DataItemType type;
    private final String id;
    private final String provider;
    private final JSONObject info;
    private final int refCount;
    private final SortedSet<DataItem> children = new TreeSet<DataItem>();

    /**
     * Builds a data item.
     */
    public static class Builder {
        private final String path;
        private final DataItemType type;
        private String id = UUID.randomUUID().toString();
        private String provider = "";
        private JSONObject info = new JSONObject();
        private int refCount = 0;

        public Builder(String path, DataItemType type) {
            Args.checkForNull(path, type);
            this.path = removeTrailingSlash(path);
            this.type = type;
        }

        /** The name of the service or product that holds the item's data, such as a cloud provider. */
        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        /** The item's connection properties. */
        public Builder info(JSONObject info) {
            this.info = info;
            return this;
        }

        public DataItem build() {
            return new DataItem(this);
        }
    }

    private DataItem(Builder builder) {
        this.path = builder.path;
        this.type = builder.type;
        this.id = builder.id;
        this.provider = builder.provider;
        this.info = builder.info;
        this.refCount = builder.refCount;
    }

    public String getPath() {
        return path;
    }

    public DataItemType getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public JSONObject getInfo() {
        return info;
    }

    public boolean isRootItem() {
        return isRootItemPath(path);
    }

    /**
     * Tells whether the path is that of a root item: <code>/&lt;kind&gt;/&lt;name&gt;</code>.
     */
    public static boolean isRootItemPath(String path) {
        return removeTrailingSlash(path).matches("/[^/]+/[^/]+");
    }

    public static String removeTrailingSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public String getParentPath() {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    /**
     * Registers an item below this one, under its registered parent.
     */
    public DataItemRegisterResult registerChild(DataItem item) {
        if (item.getParentPath().equals(path))
            return children.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
        for (DataItem child : children) {
            if (item.path.startsWith(child.path + "/"))
                return child.registerChild(item);
        }
        return DataItemRegisterResult.PARENT_NOT_REGISTERED;
    }

    /**
     * Removes a child of this item.
     */
    public boolean removeChild(DataItem item) {
        return children.remove(item);
    }

    public Collection<DataItem> getChildren() {
        return Collections.unmodifiableCollection(children);
    }

    /**
     * Returns this item or the item below it with the path, or null if there is none.
     */
    public DataItem findChildByPath(String childPath) {
        if (path.equals(childPath))
            return this;
        for (DataItem child : children) {
            if (childPath.equals(child.path) || childPath.startsWith(child.path + "/"))
                return child.findChildByPath(childPath);
        }
        return null;
    }

    /**
     * Returns the reference count of this item and of all the items below it.
     */
    public int computeTotalRefCount() {
        int total = refCount;
        for (DataItem child : children)
            total += child.computeTotalRefCount();
        return total;
    }

    /**
     * Returns this item and the items below it that are of one of the types.
     */
    public Collection<DataItem> findItemsByTypes(Collection<DataItemType> types) {
        List<DataItem> found = new ArrayList<DataItem>();
        if (types.contains(type))
            found.add(this);
        for (DataItem child : children)
            found.addAll(child.findItemsByTypes(types));
        return found;
    }

    /**
     * Returns this item or the item below it with the id, or null if there is none.
     */
    public DataItem findItemById(String itemId) {
        if (id.equals(itemId))
            return this;
        for (DataItem child : children) {
            DataItem found = child.findItemById(itemId);
            if (found != null)
                return found;
        }
        return null;
    }

    public static DataItem fromXml(Element element) {
        Builder builder = new Builder(element.getAttribute("path"), DataItemType.valueOf(element.getAttribute("type")))
                .provider(element.getAttribute("provider"))
                .info(new JSONObject(element.getAttribute("info")));
        builder.id = element.getAttribute("id");
        builder.refCount = Integer.parseInt(element.getAttribute("refCount"));
        DataItem item = builder.build();
        for (Element childElement : XMLUtil.getChildElements(element, XmlNode.ITEM.getName()))
            item.children.add(fromXml(childElement));
        return item;
    }

    /**
     * Appends this item, with the items below it, to the XML element.
     */
    public void toXml(Element parent) {
        Element element = parent.getOwnerDocument().createElement(XmlNode.ITEM.getName());
        element.setAttribute("path", path);
        element.setAttribute("type", type.name());
        element.setAttribute("id", id);
        element.setAttribute("provider", provider);
        element.setAttribute("info", info.toString());
        element.setAttribute("refCount", String.valueOf(refCount));
        for (DataItem child : children)
            child.toXml(element);
        parent.appendChild(element);
    }

    /**
     * Returns this item and the items below it, one per line, indented by depth.
     */
    public String deepToString() {
        StringBuilder text = new StringBuilder(toString());
        for (DataItem child : children)
            text.append('\n').append("  ").append(child.deepToString().replace("\n", "\n  "));
        return text.toString();
    }

    @Override
    public int compareTo(DataItem other) {
        return path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataItem && path.equals(((DataItem) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path + " (" + type + ")";
    }
}
