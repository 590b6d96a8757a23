// Stand-in for the application framework's DerivedColumn (not served by any registry): a
// sub-select used as a value (IN (SELECT ...), = (SELECT ...)) or as a selected column.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") AS " + getColumnAlias();
    }
}
