// Stand-in for the application framework's DataDictionaryParser (not served by any registry): reads a
// data-dictionary XML file into table definitions. The file format read here:
//
//   <data-dictionary name="o365">
//     <table name="O365AlertMessages" module="o365" description="...">
//       <column name="ALERT_ID" type="BIGINT" max-length="-1" precision="-1" nullable="false" default="..."
//               generator="IDENTITY"/>            (generator: IDENTITY or SEQUENCE, optional)
//       <primary-key name="O365AlertMessages_PK"><key-column name="ALERT_ID"/></primary-key>
//       <foreign-key name="..." master="OtherTable" on-delete="CASCADE">
//         <key-column name="LOCAL_COL" reference="MASTER_COL"/>
//       </foreign-key>
//       <unique-key name="..."><key-column name="..."/></unique-key>
//       <index name="..."><key-column name="..."/></index>
//     </table>
//   </data-dictionary>
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DataDictionaryParser {

    private static final Logger LOGGER = Logger.getLogger(DataDictionaryParser.class.getName());

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        Document document;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the data dictionary " + url, e);
            throw new MetaDataException("Cannot read the data dictionary " + url + ": " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        if (!"data-dictionary".equals(root.getTagName())) {
            throw new MetaDataException("Not a data dictionary: " + url + " starts with <" + root.getTagName() + ">");
        }
        DataDictionary dictionary = new DataDictionary(root.getAttribute("name"));
        for (Element tableElement : children(root, "table")) {
            dictionary.addTableDefinition(parseTable(tableElement));
        }
        LOGGER.log(Level.FINE, "Read {0} tables from {1}", new Object[] {dictionary.getTableDefinitions().size(), url});
        return dictionary;
    }

    private static TableDefinition parseTable(Element tableElement) throws MetaDataException {
        String tableName = required(tableElement, "name");
        TableDefinition table = new TableDefinition(tableName);
        table.setModuleName(optional(tableElement, "module"));
        table.setDescription(optional(tableElement, "description"));
        for (Element columnElement : children(tableElement, "column")) {
            ColumnDefinition column = new ColumnDefinition();
            column.setTableName(tableName);
            column.setColumnName(required(columnElement, "name"));
            column.setDataType(required(columnElement, "type").toUpperCase(Locale.ENGLISH));
            column.setMaxLength(intValue(columnElement, "max-length"));
            column.setPrecision(intValue(columnElement, "precision"));
            column.setNullable(!"false".equalsIgnoreCase(columnElement.getAttribute("nullable")));
            column.setDefaultValue(optional(columnElement, "default"));
            column.setDescription(optional(columnElement, "description"));
            String generator = optional(columnElement, "generator");
            if (generator != null) {
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(tableName + "." + column.getColumnName());
                uvg.setGeneratorType(generator.toUpperCase(Locale.ENGLISH));
                uvg.setNameColumn(column.getColumnName());
                column.setUniqueValueGeneration(uvg);
            }
            table.addColumnDefinition(column);
        }
        for (Element pkElement : children(tableElement, "primary-key")) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(optional(pkElement, "name"));
            pk.setTableName(tableName);
            for (Element keyColumn : children(pkElement, "key-column")) {
                pk.addColumnName(required(keyColumn, "name"));
            }
            table.setPrimaryKey(pk);
        }
        for (Element fkElement : children(tableElement, "foreign-key")) {
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(optional(fkElement, "name"));
            fk.setSlaveTableName(tableName);
            fk.setMasterTableName(required(fkElement, "master"));
            String onDelete = optional(fkElement, "on-delete");
            if (onDelete != null) {
                fk.setDeleteRule(onDelete.toUpperCase(Locale.ENGLISH));
            }
            for (Element keyColumn : children(fkElement, "key-column")) {
                String local = required(keyColumn, "name");
                ColumnDefinition localColumn = table.getColumnDefinitionByName(local);
                if (localColumn == null) {
                    throw new MetaDataException("Foreign key " + fk.getName() + " of " + tableName
                            + " names the unknown column " + local);
                }
                ColumnDefinition referenced = new ColumnDefinition();
                referenced.setTableName(fk.getMasterTableName());
                referenced.setColumnName(required(keyColumn, "reference"));
                referenced.setDataType(localColumn.getDataType());
                fk.addForeignKeyColumns(new ForeignKeyColumnDefinition(localColumn, referenced));
            }
            table.addForeignKey(fk);
        }
        for (Element ukElement : children(tableElement, "unique-key")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(optional(ukElement, "name"));
            for (Element keyColumn : children(ukElement, "key-column")) {
                uk.addColumn(required(keyColumn, "name"));
            }
            table.addUniqueKey(uk);
        }
        for (Element indexElement : children(tableElement, "index")) {
            IndexDefinition index = new IndexDefinition();
            index.setName(optional(indexElement, "name"));
            for (Element keyColumn : children(indexElement, "key-column")) {
                index.addColumn(required(keyColumn, "name"));
            }
            table.addIndex(index);
        }
        return table;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String required(Element element, String attribute) throws MetaDataException {
        String value = optional(element, attribute);
        if (value == null) {
            throw new MetaDataException("<" + element.getTagName() + "> lacks the attribute " + attribute);
        }
        return value;
    }

    private static String optional(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value.isEmpty() ? null : value;
    }

    private static int intValue(Element element, String attribute) throws MetaDataException {
        String value = optional(element, attribute);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MetaDataException("<" + element.getTagName() + "> has a bad " + attribute + ": " + value, e);
        }
    }
}
