// Stand-in for the application framework's UniqueValueHolder (not served by any registry): the
// value of a new row's database-generated key column until the row is inserted. Rows that were
// given the same holder (a child row's foreign key set from the parent's key) all receive the
// generated value when their data object is added.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated value, or null while the row is not inserted yet. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isGenerated() {
        return value != null;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder[" + tableName + "." + columnName + "]";
    }
}
