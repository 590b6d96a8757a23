// Stand-in for the application framework's GroupByClause (not served by any registry): the
// GROUP BY columns of a select, given as Columns or GroupByColumns.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final List<Object> columns = new ArrayList<>();
    private final Criteria havingCriteria;

    /** @param groupByColumns Column or GroupByColumn objects */
    public GroupByClause(List<?> groupByColumns) {
        this(groupByColumns, null);
    }

    /** @param havingCriteria the HAVING condition on the groups (over aggregate functions), or null */
    public GroupByClause(List<?> groupByColumns, Criteria havingCriteria) {
        this.havingCriteria = havingCriteria;
        for (Object o : groupByColumns) {
            if (!(o instanceof Column) && !(o instanceof GroupByColumn)) {
                throw new IllegalArgumentException("Not a group by column: " + o);
            }
            columns.add(o);
        }
    }

    /** The group by columns, as the objects they were given as (Column or GroupByColumn). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Column> getGroupByColumns() {
        return (List) new ArrayList<>(columns);
    }

    /** The group by columns as Columns. */
    public List<Column> getColumns() {
        List<Column> r = new ArrayList<>();
        for (Object o : columns) {
            r.add(o instanceof GroupByColumn ? ((GroupByColumn) o).getGroupByColumn() : (Column) o);
        }
        return r;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }

    @Override
    public Object clone() {
        return new GroupByClause(columns, havingCriteria);
    }

    @Override
    public String toString() {
        return "GROUP BY " + columns;
    }
}
