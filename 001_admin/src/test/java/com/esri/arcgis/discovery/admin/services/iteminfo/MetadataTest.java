/*
 * Checks that Metadata parses an XML stream into a DOM document by reading its title back with
 * XPath.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;

class MetadataTest {

    @Test
    void metadataXmlIsRead() throws Exception {
        String xml = "<metadata><dataIdInfo><idCitation><resTitle>Roads</resTitle></idCitation></dataIdInfo></metadata>";
        Metadata metadata = new Metadata(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // The path is the root element plus ITEMINFO_TITLE, so this passes only if that constant
        // leads from metadata down to resTitle.
        assertEquals("Roads", XPathFactory.newInstance().newXPath()
                .evaluate("/metadata/" + Metadata.ITEMINFO_TITLE, metadata.getDocument()));
    }
}
