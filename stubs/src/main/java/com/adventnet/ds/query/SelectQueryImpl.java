// Stand-in for the application framework's SelectQueryImpl (not served by any registry): the
// SelectQuery that RelationalAPI, DataAccess and Persistence turn into SQL.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Table> tables = new ArrayList<>();
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        if (baseTable == null) {
            throw new IllegalArgumentException("A select needs a base table");
        }
        tables.add(baseTable);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<? extends Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public boolean removeSelectColumn(Column column) {
        return selectColumns.remove(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
        Table ref = join.getReferencedTable();
        Table base = join.getBaseTable();
        if (!hasAlias(ref.getTableAlias())) {
            tables.add(ref);
        } else if (!hasAlias(base.getTableAlias())) {
            tables.add(base);
        }
    }

    private boolean hasAlias(String alias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public List<Table> getTableList() {
        return new ArrayList<>(tables);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<? extends SortColumn> columns) {
        sortColumns.addAll(columns);
    }

    @Override
    public boolean removeSortColumn(SortColumn sortColumn) {
        return sortColumns.remove(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        List<Object> cols = new ArrayList<>();
        if (groupByClause != null) {
            cols.addAll(groupByClause.getGroupByColumns());
        }
        cols.add(column);
        groupByClause = new GroupByClause(cols);
    }

    @Override
    public void addGroupByColumns(List<? extends Column> columns) {
        for (Column c : columns) {
            addGroupByColumn(c);
        }
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = new ArrayList<>(tables);
            q.selectColumns = new ArrayList<>(selectColumns);
            q.joins = new ArrayList<>(joins);
            q.sortColumns = new ArrayList<>(sortColumns);
            q.criteria = criteria == null ? null : (Criteria) criteria.clone();
            q.groupByClause = groupByClause == null ? null : (GroupByClause) groupByClause.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + tables.get(0) + " " + joins
                + (criteria != null ? " WHERE " + criteria : "") + (groupByClause != null ? " " + groupByClause : "")
                + (sortColumns.isEmpty() ? "" : " ORDER BY " + sortColumns) + (range != null ? " " + range : "");
    }
}
