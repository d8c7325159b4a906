package com.esri.arcgis.discovery.util;

import java.io.File;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edits the connectors of the web server's <code>conf/server.xml</code>: the connector with
 * <code>SSLEnabled="true"</code> serves HTTPS, the others HTTP.
 */
public class TomcatUtil {

    /**
     * Sets the ports of the connectors; an HTTP connector's redirect port becomes the HTTPS port.
     */
    public static void updatePortNumbers(int httpPort, int httpsPort, String webServerHomeDir) throws Exception {
        editConnectors(webServerHomeDir, connector -> {
            if (isSsl(connector)) {
                connector.setAttribute("port", String.valueOf(httpsPort));
            } else {
                connector.setAttribute("port", String.valueOf(httpPort));
                if (connector.hasAttribute("redirectPort"))
                    connector.setAttribute("redirectPort", String.valueOf(httpsPort));
            }
        });
    }

    /**
     * Points the HTTPS connectors at the keystore, on the port; a null key alias or protocol list leaves the
     * connector's own.
     */
    public static void updateSSLConfig(int httpsPort, String keystoreFile, String keystorePass, String keyAlias,
            String sslProtocols, String webServerHomeDir) throws Exception {
        editConnectors(webServerHomeDir, connector -> {
            if (!isSsl(connector))
                return;
            connector.setAttribute("port", String.valueOf(httpsPort));
            connector.setAttribute("keystoreFile", keystoreFile);
            connector.setAttribute("keystorePass", keystorePass);
            if (keyAlias != null)
                connector.setAttribute("keyAlias", keyAlias);
            if (sslProtocols != null)
                connector.setAttribute("sslEnabledProtocols", sslProtocols);
        });
    }

    private static boolean isSsl(Element connector) {
        return "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"));
    }

    private static void editConnectors(String webServerHomeDir, Consumer<Element> edit) throws Exception {
        String path = webServerHomeDir + File.separator + "conf" + File.separator + "server.xml";
        Document document = XMLUtil.openXMLDocument(path);
        NodeList connectors = document.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++)
            edit.accept((Element) connectors.item(i));
        XMLUtil.writeXMLDocument(document, path);
    }
}
