// Stand-in for the application framework's SelectQuery (not served by any registry): a SELECT
// built from tables, joins, selected columns, a criteria, group by, sort and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumns(List<? extends Column> columns);

    boolean removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<? extends SortColumn> sortColumns);

    boolean removeSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List<? extends Column> columns);

    void setDistinct(boolean distinct);

    boolean isDistinct();

    @Override
    Object clone();
}
