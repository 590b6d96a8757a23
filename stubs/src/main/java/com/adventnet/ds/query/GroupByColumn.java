// Stand-in for the application framework's GroupByColumn (not served by any registry): a column
// of a GROUP BY clause, compared case-sensitively or not.
package com.adventnet.ds.query;

import java.io.Serializable;

public class GroupByColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getGroupByColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public String toString() {
        return String.valueOf(column);
    }
}
