// Stand-in for the application framework's ColumnDefinition (not served by any registry): one column of
// a table, with its data type name (CHAR, INTEGER, BIGINT, BOOLEAN, DOUBLE, FLOAT, DECIMAL, DATE, TIME,
// DATETIME, BLOB, ...), length, nullability, default and value generation.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private int precision = -1;
    private boolean nullable = true;
    private String defaultValue;
    private String description;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** Length of a CHAR column or digits of a DECIMAL column; -1 when the type has none. */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Digits after the point of a DECIMAL column; -1 when not given. */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** The default as an SQL expression, or null. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public Object clone() {
        try {
            ColumnDefinition copy = (ColumnDefinition) super.clone();
            if (uniqueValueGeneration != null) {
                copy.uniqueValueGeneration = (UniqueValueGeneration) uniqueValueGeneration.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Column[" + tableName + "." + columnName + " " + dataType
                + (maxLength > 0 ? "(" + maxLength + ")" : "") + (nullable ? "" : " NOT NULL")
                + (uniqueValueGeneration != null ? " " + uniqueValueGeneration : "") + "]";
    }
}
