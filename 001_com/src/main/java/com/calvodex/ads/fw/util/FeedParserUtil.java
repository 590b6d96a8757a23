/*
 * Fetches a feed over http or https and parses it into a namespace-aware DOM. Each RSS item, or
 * each Atom entry when the feed has no items, becomes a JSON object. Fields are found by local
 * name in any namespace through text(), and put() drops missing or empty values, so an entry holds
 * only the keys the feed filled.
 */
package com.calvodex.ads.fw.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a news feed (RSS 2.0 or Atom) into JSON.
 */
public class FeedParserUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The feed's entries, each with title, link, publishedDate, author and description (the text
	 * the feed gives; missing ones are left out).
	 */
	public static JSONArray getRSSAsJSON(String feedURL) throws Exception {
		URL url = new URL(feedURL);
		// Other schemes such as file or ftp are refused before any connection is made.
		if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
			throw new IllegalArgumentException("Not a web address: " + feedURL);
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		Document document;
		try (InputStream in = connection.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A feed that declares a DOCTYPE fails with a parse exception, and no external DTD is
			// read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			document = factory.newDocumentBuilder().parse(in);
		} finally {
			// The connection is released whether the parse succeeds or throws.
			connection.disconnect();
		}
		JSONArray feeds = new JSONArray();
		NodeList items = document.getElementsByTagNameNS("*", "item");
		// A feed with any item element is read as RSS, otherwise its entries are read as Atom; a
		// feed with neither gives an empty array.
		boolean atom = items.getLength() == 0;
		if (atom) {
			items = document.getElementsByTagNameNS("*", "entry");
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			JSONObject feed = new JSONObject();
			put(feed, "title", text(item, "title"));
			if (atom) {
				// Atom puts the address in the href attribute; the first link element is used,
				// whatever its rel.
				NodeList links = item.getElementsByTagNameNS("*", "link");
				if (links.getLength() > 0) {
					put(feed, "link", ((Element) links.item(0)).getAttribute("href"));
				}
				// published is preferred, and updated is used when published is missing.
				put(feed, "publishedDate", text(item, "published") != null ? text(item, "published") : text(item, "updated"));
				// Takes the first name element anywhere inside the entry, e.g. under author or
				// contributor.
				put(feed, "author", text(item, "name"));
				put(feed, "description", text(item, "summary"));
			} else {
				put(feed, "link", text(item, "link"));
				put(feed, "publishedDate", text(item, "pubDate"));
				// RSS author first, else a creator element from any namespace, such as dc:creator.
				put(feed, "author", text(item, "author") != null ? text(item, "author") : text(item, "creator"));
				put(feed, "description", text(item, "description"));
			}
			feeds.put(feed);
		}
		out.log(Level.FINE, "FeedParserUtil: {0} entries from {1}", new Object[] {feeds.length(), feedURL});
		return feeds;
	}

	private static String text(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		// getElementsByTagNameNS searches every descendant, so a same-named element nested deeper
		// counts if it comes first in document order; the text is trimmed.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static void put(JSONObject json, String key, String value) {
		// Empty text, e.g. a blank description, is left out just like a missing element.
		if (value != null && !value.isEmpty()) {
			json.put(key, value);
		}
	}
}
