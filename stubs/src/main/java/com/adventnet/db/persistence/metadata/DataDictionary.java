// Stand-in for the application framework's DataDictionary (not served by any registry): a named set of
// table definitions, as read from a data-dictionary file; lookups ignore case.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataDictionary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, TableDefinition> tables = new LinkedHashMap<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addTableDefinition(TableDefinition table) {
        tables.put(table.getTableName().toLowerCase(Locale.ENGLISH), table);
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        return tableName == null ? null : tables.get(tableName.toLowerCase(Locale.ENGLISH));
    }

    public List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(tables.values());
    }
}
