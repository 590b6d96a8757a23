// Stand-in for the application framework's Xml2DoConverter (not served by any registry): reads
// rows from a data XML file into a DataObject of new rows. Each child element of the root is a
// row of the table its tag names; its attributes (or child elements) give column values.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Xml2DoConverter {

    private Xml2DoConverter() {
    }

    /**
     * @param skipUnknownColumns when true, attributes that name no column of the table are left
     *     out; otherwise they are an error
     */
    public static DataObject transform(URL url, boolean skipUnknownColumns) throws DataAccessException {
        Document doc;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new DataAccessException("Cannot read " + url + ": " + e.getMessage(), e);
        }
        WritableDataObject d = new WritableDataObject();
        NodeList children = doc.getDocumentElement().getChildNodes();
        try {
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) children.item(i);
                Row row = new Row(e.getTagName());
                NamedNodeMap attributes = e.getAttributes();
                for (int a = 0; a < attributes.getLength(); a++) {
                    set(row, attributes.item(a).getNodeName(), attributes.item(a).getNodeValue(), skipUnknownColumns);
                }
                NodeList values = e.getChildNodes();
                for (int v = 0; v < values.getLength(); v++) {
                    if (values.item(v).getNodeType() == Node.ELEMENT_NODE) {
                        set(row, values.item(v).getNodeName(), values.item(v).getTextContent(), skipUnknownColumns);
                    }
                }
                d.addRow(row);
            }
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Cannot read the rows of " + url + ": " + e.getMessage(), e);
        }
        return d;
    }

    private static void set(Row row, String column, String value, boolean skipUnknown) {
        if (row.findColumn(column) < 0) {
            if (skipUnknown) {
                return;
            }
            throw new IllegalArgumentException("Table " + row.getTableName() + " has no column " + column);
        }
        row.set(column, value);
    }
}
