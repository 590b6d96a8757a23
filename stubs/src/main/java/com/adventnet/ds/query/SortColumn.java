// Stand-in for the application framework's SortColumn (not served by any registry): one
// ORDER BY entry of a select, a column (or function) and its direction.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean ascending;
    private boolean caseSensitive = true;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this(column, ascending);
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public String getColumnAlias() {
        return column.getColumnAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && ((SortColumn) o).column.equals(column) && ((SortColumn) o).ascending == ascending;
    }

    @Override
    public int hashCode() {
        return column.hashCode() * 2 + (ascending ? 1 : 0);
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
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
