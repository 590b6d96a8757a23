// Stand-in for the application framework's ConfigurationParser (not served by any registry):
// reads and writes a persistence configuration file, an XML document of
// <configuration name="..." value="..."/> elements.
package com.adventnet.persistence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final File file;
    private final Map<String, String> values = new HashMap<>();

    public ConfigurationParser(String path) throws Exception {
        this.file = new File(path);
        if (file.isFile()) {
            NodeList nodes = parse().getElementsByTagName("configuration");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                values.put(e.getAttribute("name"), e.getAttribute("value"));
            }
        }
    }

    private Document parse() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(file);
    }

    /** The value of the named configuration, or null. */
    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    /**
     * Writes the configurations into the file: the value of each named element is replaced, and
     * an element is added for a name the file does not have yet. The other maps and the list
     * hold further settings of the framework's own; entries of them are written the same way
     * (map entries name to value, list entries as names with an empty value).
     */
    public void writeExtendedPersistenceConfFile(HashMap<String, String> configurations, HashMap<?, ?> moreConfigurations,
            HashMap<?, ?> properties, ArrayList<?> names) throws Exception {
        Map<String, String> all = new HashMap<>();
        for (Map<?, ?> m : List.of(moreConfigurations, properties)) {
            if (m != null) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    all.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        if (names != null) {
            for (Object n : names) {
                all.putIfAbsent(String.valueOf(n), "");
            }
        }
        if (configurations != null) {
            all.putAll(configurations);
        }
        Document doc;
        if (file.isFile()) {
            doc = parse();
        } else {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("persistence-configurations"));
        }
        NodeList nodes = doc.getElementsByTagName("configuration");
        for (Map.Entry<String, String> e : all.entrySet()) {
            Element found = null;
            for (int i = 0; i < nodes.getLength() && found == null; i++) {
                Element el = (Element) nodes.item(i);
                if (e.getKey().equals(el.getAttribute("name"))) {
                    found = el;
                }
            }
            if (found == null) {
                found = doc.createElement("configuration");
                found.setAttribute("name", e.getKey());
                doc.getDocumentElement().appendChild(found);
            }
            found.setAttribute("value", e.getValue());
            values.put(e.getKey(), e.getValue());
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new java.io.IOException("Cannot create " + parent);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(file));
    }
}
