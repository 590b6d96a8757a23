// Stand-in for the application framework's TableDefinition (not served by any registry): a table's
// columns, primary key, foreign keys, unique keys and indexes. Column lookups ignore case, since
// PostgreSQL keeps the names lowercased while the code spells them in capitals.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String displayName;
    private String description;
    private String moduleName;
    private boolean createTable = true;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition() {
    }

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDisplayName() {
        return displayName == null ? tableName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>(columnList.size());
        for (ColumnDefinition column : columnList) {
            names.add(column.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        int index = getColumnIndex(columnName);
        return index < 0 ? null : columnList.get(index - 1);
    }

    /** Position of the column (1 for the first one, as FiletoDBImporter reads it), or -1 when the table has no such column. */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getColumnName().equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        return -1;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        if (column.getTableName() == null) {
            column.setTableName(tableName);
        }
        columnList.add(column);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeyList;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        if (foreignKey.getSlaveTableName() == null) {
            foreignKey.setSlaveTableName(tableName);
        }
        foreignKeyList.add(foreignKey);
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        uniqueKeys.add(uniqueKey);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    @Override
    public String toString() {
        return "Table[" + tableName + " module=" + moduleName + " columns=" + columnList + " pk=" + primaryKey
                + " fks=" + foreignKeyList + " uks=" + uniqueKeys + " indexes=" + indexes + "]";
    }
}
