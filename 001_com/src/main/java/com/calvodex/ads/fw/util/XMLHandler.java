package com.calvodex.ads.fw.util;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and changes the server's connection file (server.xml: its Connector elements, the plain
 * one named "WebServer" and the HTTPS one named "SSL", and its Context elements) and the web
 * application's web.xml (session timeout, HTTPS-only transport). server.xml stands in
 * <home.dir>/conf; when it does not stand yet, it reads as one WebServer connector on the
 * http.port setting and is written on the first change. web.xml is
 * <home.dir>/src/main/webapp/WEB-INF/web.xml. Changes are read by the server at its next start.
 */
public class XMLHandler {
	private static Logger out = Logger.getLogger("ADSLogger");

	private static final String WEB_SERVER = "WebServer";
	private static final String SSL = "SSL";

	private final File file;
	private Document document;

	public XMLHandler(String fileName) {
		String homeDir = Starter.getSetting("home.dir");
		File home = new File(homeDir == null ? "." : homeDir);
		this.file = "web.xml".equalsIgnoreCase(fileName) ? new File(home, "src/main/webapp/WEB-INF/web.xml") : new File(new File(home, "conf"), fileName);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (file.isFile()) {
				document = builder.parse(file);
			} else if ("server.xml".equalsIgnoreCase(fileName)) {
				document = builder.newDocument();
				Element server = document.createElement("Server");
				Element service = document.createElement("Service");
				service.setAttribute("name", WEB_SERVER);
				Element connector = document.createElement("Connector");
				String port = Starter.getSetting("http.port");
				connector.setAttribute("name", WEB_SERVER);
				connector.setAttribute("port", port == null ? "8080" : port.trim());
				connector.setAttribute("protocol", "HTTP/1.1");
				service.appendChild(connector);
				server.appendChild(service);
				document.appendChild(server);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "XMLHandler: cannot read " + file, e);
		}
	}

	private Element[] elements(String localName) {
		if (document == null) {
			return new Element[0];
		}
		NodeList list = document.getElementsByTagNameNS("*", localName);
		if (list.getLength() == 0) {
			list = document.getElementsByTagName(localName);
		}
		Element[] result = new Element[list.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Element) list.item(i);
		}
		return result;
	}

	private Element find(String tag, String attrName, String attrValue) {
		for (Element element : elements(tag)) {
			if (attrValue != null && attrValue.equalsIgnoreCase(element.getAttribute(attrName))) {
				return element;
			}
		}
		return null;
	}

	private boolean isSSLEnabled() {
		Element ssl = find("Connector", "name", SSL);
		return ssl != null && !"false".equalsIgnoreCase(ssl.getAttribute("SSLEnabled"));
	}

	/**
	 * HTTP (the WebServer connector's port), HTTPS (the SSL connector's port, when there is one)
	 * and SSL ("TRUE" or "FALSE"), all as text.
	 */
	public JSONObject getConnectionSettings() {
		JSONObject settings = new JSONObject();
		Element web = find("Connector", "name", WEB_SERVER);
		Element ssl = find("Connector", "name", SSL);
		if (web != null) {
			settings.put("HTTP", web.getAttribute("port"));
		}
		if (ssl != null) {
			settings.put("HTTPS", ssl.getAttribute("port"));
		}
		settings.put("SSL", isSSLEnabled() ? "TRUE" : "FALSE");
		return settings;
	}

	/**
	 * HTTP_PORT and HTTPS_PORT (text, when there is such a connector) and IS_SSL_ENABLED.
	 */
	public JSONObject getConnectionDetails() {
		JSONObject settings = getConnectionSettings();
		JSONObject details = new JSONObject();
		if (settings.has("HTTP")) {
			details.put("HTTP_PORT", settings.getString("HTTP"));
		}
		if (settings.has("HTTPS")) {
			details.put("HTTPS_PORT", settings.getString("HTTPS"));
		}
		details.put("IS_SSL_ENABLED", "TRUE".equals(settings.getString("SSL")));
		return details;
	}

	/**
	 * The attribute attr of the Connector whose attribute attrName is attrValue (any case), or
	 * null.
	 */
	public String getConnectionSettings(String attrName, String attrValue, String attr) {
		Element connector = find("Connector", attrName, attrValue);
		return connector == null || !connector.hasAttribute(attr) ? null : connector.getAttribute(attr);
	}

	/**
	 * Sets the attribute attr of the Connector whose attribute attrName is attrValue; false when
	 * there is no such connector. writeToFile saves it.
	 */
	public boolean updateConnectionSettings(String attrName, String attrValue, String attr, String value) {
		Element connector = find("Connector", attrName, attrValue);
		if (connector == null) {
			return false;
		}
		connector.setAttribute(attr, value);
		return true;
	}

	/**
	 * Sets the ports (the WebServer connector redirects to the HTTPS port) and adds the SSL
	 * connector, or turns it off, as ssl says; then saves the file.
	 */
	public void updateConnectionSettings(Boolean ssl, String httpPort, String httpsPort) throws Exception {
		Element web = find("Connector", "name", WEB_SERVER);
		if (web == null) {
			throw new IllegalStateException("No WebServer connector in " + file);
		}
		web.setAttribute("port", httpPort);
		web.setAttribute("redirectPort", httpsPort);
		Element connector = find("Connector", "name", SSL);
		if (Boolean.TRUE.equals(ssl)) {
			if (connector == null) {
				connector = document.createElement("Connector");
				connector.setAttribute("name", SSL);
				connector.setAttribute("protocol", "HTTP/1.1");
				connector.setAttribute("scheme", "https");
				connector.setAttribute("secure", "true");
				web.getParentNode().appendChild(connector);
			}
			connector.setAttribute("port", httpsPort);
			connector.setAttribute("SSLEnabled", "true");
		} else if (connector != null) {
			connector.setAttribute("port", httpsPort);
			connector.setAttribute("SSLEnabled", "false");
		}
		writeToFile();
	}

	/**
	 * As updateConnectionSettings(Boolean, String, String) with the request parameters SSL
	 * ("TRUE"/"FALSE"), HTTP and HTTPS.
	 */
	public void updateConnectionSettings(HttpServletRequest request) throws Exception {
		updateConnectionSettings(Boolean.valueOf("TRUE".equalsIgnoreCase(request.getParameter("SSL"))), request.getParameter("HTTP"),
				request.getParameter("HTTPS"));
	}

	/**
	 * The attribute attr of the Context whose attribute attrName is attrValue (any case), or null.
	 */
	public String getContextPath(String attrName, String attrValue, String attr) {
		Element context = find("Context", attrName, attrValue);
		return context == null || !context.hasAttribute(attr) ? null : context.getAttribute(attr);
	}

	/**
	 * The web application's session timeout in minutes (web.xml session-config), or null.
	 */
	public String getSessionSettings() {
		Element[] timeouts = elements("session-timeout");
		return timeouts.length == 0 ? null : timeouts[0].getTextContent().trim();
	}

	/**
	 * Sets the session timeout (minutes) in web.xml and saves it.
	 */
	public void updateSessionSettings(String minutes) throws Exception {
		Element[] timeouts = elements("session-timeout");
		Element timeout;
		if (timeouts.length > 0) {
			timeout = timeouts[0];
		} else {
			Element[] configs = elements("session-config");
			Element config = configs.length > 0 ? configs[0] : (Element) document.getDocumentElement().appendChild(create("session-config"));
			timeout = (Element) config.appendChild(create("session-timeout"));
		}
		timeout.setTextContent(minutes.trim());
		writeToFile();
	}

	/**
	 * Makes the web application HTTPS-only (transport-guarantee CONFIDENTIAL for every path) when
	 * ssl is true, and lifts that otherwise; then saves web.xml.
	 */
	public void updateConfidential(Boolean ssl) throws Exception {
		Element[] guarantees = elements("transport-guarantee");
		String value = Boolean.TRUE.equals(ssl) ? "CONFIDENTIAL" : "NONE";
		if (guarantees.length > 0) {
			for (Element guarantee : guarantees) {
				guarantee.setTextContent(value);
			}
		} else if (Boolean.TRUE.equals(ssl)) {
			Element constraint = create("security-constraint");
			Element collection = (Element) constraint.appendChild(create("web-resource-collection"));
			collection.appendChild(create("web-resource-name")).setTextContent("all");
			collection.appendChild(create("url-pattern")).setTextContent("/*");
			Element userData = (Element) constraint.appendChild(create("user-data-constraint"));
			userData.appendChild(create("transport-guarantee")).setTextContent(value);
			document.getDocumentElement().appendChild(constraint);
		}
		writeToFile();
	}

	public void updateConfidential(HttpServletRequest request) throws Exception {
		updateConfidential(Boolean.valueOf("TRUE".equalsIgnoreCase(request.getParameter("SSL"))));
	}

	private Element create(String localName) {
		String namespace = document.getDocumentElement().getNamespaceURI();
		return namespace == null ? document.createElement(localName) : document.createElementNS(namespace, localName);
	}

	/**
	 * Saves the document to its file (making conf/ when needed).
	 */
	public void writeToFile() throws Exception {
		if (document == null) {
			throw new IllegalStateException("No document read from " + file);
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("Cannot make " + dir);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(file));
		out.log(Level.INFO, "XMLHandler: {0} written", file);
	}
}
