package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;

/**
 * A search of the dataspace: items of the given types anywhere (TYPES_ONLY), the children of a parent item,
 * of the given types if any ("" is the root; PARENT), the items of the given types below an item (ANCESTOR),
 * or the item with an id (ID).
 */
public class DataItemFilter {

    public enum FilterType {
        TYPES_ONLY, PARENT, ANCESTOR, ID
    }

    private final FilterType filterType;
    private final String parentPath;
    private final Collection<DataItemType> types;
    private final String id;

    public DataItemFilter(FilterType filterType, String parentPath, Collection<DataItemType> types, String id) {
        this.filterType = filterType;
        this.parentPath = parentPath;
        this.types = types;
        this.id = id;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getParentPath() {
        return parentPath;
    }

    public Collection<DataItemType> getTypes() {
        return types;
    }

    public String getId() {
        return id;
    }
}
