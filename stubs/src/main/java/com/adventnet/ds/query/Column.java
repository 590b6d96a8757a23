// Stand-in for the application framework's Column (not served by any registry): a column of a
// query, by table alias and column name (or 1-based column index), with the alias it is
// selected under and an optional SQL type; also the factory for functions over columns.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

public class Column implements Serializable, Cloneable, org.json.JSONString {

    private static final long serialVersionUID = 1L;

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int columnIndex = -1;
    private int type = Types.OTHER;
    private String dataType;

    protected Column() {
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, columnName);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /** A column by its 1-based position in the table's catalogue order. */
    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /**
     * A function over columns and values: aggregates (COUNT, MAX, MIN, SUM, AVG) and the
     * functions the SQL generator knows (CAST, DATEADD, AND_OPERATOR, ...). Arguments are
     * columns, functions, Function.ReservedParameter keywords or plain values.
     */
    public static Function createFunction(String functionName, Object... arguments) {
        return new Function(functionName, arguments == null ? new Object[0] : arguments);
    }

    public Function count() {
        return aggregate("COUNT");
    }

    public Function maximum() {
        return aggregate("MAX");
    }

    public Function minimum() {
        return aggregate("MIN");
    }

    public Function average() {
        return aggregate("AVG");
    }

    public Function summation() {
        return aggregate("SUM");
    }

    /** The same column selected with DISTINCT (inside an aggregate: COUNT(DISTINCT x)). */
    public Function distinct() {
        return aggregate("DISTINCT");
    }

    private Function aggregate(String name) {
        Function f = new Function(name, new Object[] {this});
        f.setTableAlias(tableAlias);
        f.setColumnName(columnName);
        f.setColumnAlias(columnAlias);
        return f;
    }

    /** The column this one stands for; a plain column stands for itself. */
    public Column getColumn() {
        return this;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** The java.sql.Types value of this column, Types.OTHER when not set. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The data type name (CHAR, BIGINT, INTEGER, BOOLEAN, DATETIME, DATE, TIME, ...). */
    public String getDataType() {
        if (dataType == null && tableAlias != null && columnName != null && !"*".equals(columnName)) {
            try {
                dataType = com.adventnet.persistence.internal.TableInfo.get(tableAlias).getDataType(columnName);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias)
                && columnIndex == c.columnIndex;
    }

    static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lower(tableAlias), lower(columnName), lower(columnAlias), columnIndex);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** A column in a JSON text is its text, as the framework's JSON library wrote the objects that it did not know. */
    @Override
    public String toJSONString() {
        return org.json.JSONObject.quote(toString());
    }

    @Override
    public String toString() {
        String name = columnName != null ? columnName : String.valueOf(columnIndex);
        return (tableAlias == null ? "" : tableAlias + ".") + name
                + (columnAlias != null && !columnAlias.equals(columnName) ? " AS " + columnAlias : "");
    }
}
