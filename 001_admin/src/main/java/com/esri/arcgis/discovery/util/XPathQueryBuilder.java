package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XPath query from a path of element names.
 */
public class XPathQueryBuilder {

    /** Where the path's first element is looked for: anywhere in the document, or at its root. */
    public enum XPathQuerySearchType {
        ANY_DEPTH,
        ROOT
    }

    private final XPathQuerySearchType searchType;
    private final List<String> elements = new ArrayList<String>();

    public XPathQueryBuilder(XPathQuerySearchType searchType) {
        this.searchType = searchType;
    }

    /**
     * Adds the next element of the path.
     */
    public void addElement(String name) {
        elements.add(name);
    }

    public String toXPath() {
        return (searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "/") + String.join("/", elements);
    }
}
