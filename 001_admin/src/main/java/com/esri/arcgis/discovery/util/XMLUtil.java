package com.esri.arcgis.discovery.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public class XMLUtil {

    /**
     * Parses an XML document.
     *
     * @param input the XML text
     * @return the parsed document
     * @throws Exception if the input is not well-formed XML
     */
    public static Document openXMLDocument(InputStream input) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
    }
}
