package com.calvodex.ads.startup.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the web server's settings from its server.xml (conf/server.xml under server.home when no
 * file is given): the HTTP connector's bind address and port, and the web application's context
 * path. Where there is no such file the server runs on the http.port setting.
 */
public class ServerHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** The address the HTTP connector binds to; null when it binds to all addresses. */
    public static String getWebServerAddress(String serverXml) {
        Element connector = getConnector(serverXml);
        if (connector != null && !connector.getAttribute("address").isEmpty()) {
            return connector.getAttribute("address");
        }
        return null;
    }

    /** The HTTP connector's port; else the http.port setting (8080 when unset). */
    public static int getWebServerPort(String serverXml) {
        Element connector = getConnector(serverXml);
        try {
            if (connector != null && !connector.getAttribute("port").isEmpty()) {
                return Integer.parseInt(connector.getAttribute("port").trim());
            }
            return Integer.parseInt(System.getProperty("http.port", "8080").trim());
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "ServerHandler.getWebServerPort: " + e);
        }
        return 8080;
    }

    /** The path of the first Context, without its leading "/"; null when none is set. */
    public static String getContextPathName(String serverXml) {
        Document doc = parse(serverXml);
        if (doc != null) {
            NodeList contexts = doc.getElementsByTagName("Context");
            if (contexts.getLength() > 0) {
                String path = ((Element) contexts.item(0)).getAttribute("path");
                return path.startsWith("/") ? path.substring(1) : path;
            }
        }
        return null;
    }

    /** The first Connector whose protocol is HTTP (not AJP). */
    private static Element getConnector(String serverXml) {
        Document doc = parse(serverXml);
        if (doc == null) {
            return null;
        }
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            if (!connector.getAttribute("protocol").toUpperCase().startsWith("AJP")) {
                return connector;
            }
        }
        return null;
    }

    private static Document parse(String serverXml) {
        if (serverXml == null) {
            serverXml = System.getProperty("server.home", System.getProperty("user.dir")) + File.separator + "conf" + File.separator + "server.xml";
        }
        File file = new File(serverXml);
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(file);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ServerHandler: cannot read " + serverXml + ": " + e);
        }
        return null;
    }
}
