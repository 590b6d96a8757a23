// Stand-in for the application framework's PrimaryKeyDefinition (not served by any registry): the name
// and ordered column names of a table's primary key.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String tableName;
    private ArrayList<String> columnList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            PrimaryKeyDefinition copy = (PrimaryKeyDefinition) super.clone();
            copy.columnList = (ArrayList<String>) columnList.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "PrimaryKey[" + name + " " + columnList + "]";
    }
}
