package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

    /**
     * Parses an XML file.
     *
     * @param path the file's path
     * @return the parsed document
     * @throws Exception if the file cannot be read or is not well-formed XML
     */
    public static Document openXMLDocument(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    /**
     * Returns a new document with an empty root element.
     */
    public static Document createNewXMLDocument(String rootTag) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(rootTag));
        return document;
    }

    /**
     * Returns the child elements of an element that have the tag, in document order.
     */
    public static List<Element> getChildElements(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName()))
                elements.add((Element) node);
        }
        return elements;
    }

    /**
     * Returns a document as XML text.
     *
     * @param document the document
     * @return the XML text
     * @throws Exception if the document cannot be written
     */
    public static String xmlDocumentToString(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Writes a document to a file, replacing the file.
     *
     * @param document the document
     * @param path the file's path
     * @throws Exception if the file cannot be written
     */
    public static void writeXMLDocument(Document document, String path) throws Exception {
        newTransformer().transform(new DOMSource(document), new StreamResult(new File(path)));
    }

    private static Transformer newTransformer() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        return transformer;
    }

    /**
     * Evaluates the XPath query on the document, giving a result of the type asked (an
     * <code>XPathConstants</code> name).
     */
    public static Object runXPathQuery(String query, Document document, QName returnType) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(query, document, returnType);
    }
}
