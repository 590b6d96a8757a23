/*
 * Collects the parts of one report query: base table, joins, criteria, select, group-by and sort
 * columns, paging keys, a row range and a time window. It passes itself to the QueryBuilder to
 * render the query and to the QueryResult to run it. The setters may be called in any order.
 * getQuery, getQueryAsString, execute, executeAndFetchRow, executeAndFetchAggregationRow and
 * getResultSize each hand over the whole object, so every setting must be in place before one of
 * them is called. The tables list grows with setBaseTable and addJoin, one Table per call.
 */
package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.rules.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportQuery implements Cloneable {
    private QueryBuilder queryBuilder;
    private QueryResult queryResult;
    private String baseTable;
    private ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private List<DBColumn> selectColumns = new ArrayList<>();
    private List<DBColumn> groupByColumns = new ArrayList<>();
    private List<DBColumn> sortColumns = new ArrayList<>();
    /**
     * Holds one Table per setBaseTable call and per addJoin, the latter under the join's
     * referenced name and alias; getTableList returns this live list.
     */
    private List<Table> tables = new ArrayList<>();
    public int page;
    /**
     * Set together by setRange, which also raises isRangeAvail; until then both are 0.
     */
    public int startIndex, recordsPerPage;
    /**
     * Filled by getResultSize with the row count narrowed from long to int.
     */
    public int totalCount;
    public Operator pageOperation;
    /**
     * Stored in normalised form by their setters: null, a JSONArray as passed, or a new JSONArray
     * wrapping what was passed.
     */
    private Object currentPageKey, nextPageKey;
    public boolean isRangeAvail = false;
    public boolean isGroupBy, isAggregation;
    private boolean isDistinct;
    private Long minTime = null;
    private Long maxTime = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    private boolean isSubAggr = false;

    public ReportQuery(QueryBuilder queryBuilder, QueryResult queryResult) {
        this.queryBuilder = queryBuilder;
        this.queryResult = queryResult;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
        // Each call also appends a Table, so calling it twice leaves two entries in tables while
        // baseTable keeps only the last name.
        tables.add(new Table(baseTable));
    }

    public void addJoin(Join join) {
        joins.add(join);
        // Records the joined table under its alias so getTableList covers every table the query
        // touches.
        tables.add((new Table(join.getReferencedTableName(), join.getReferencedTableAlias())));
    }

    public void addSelectColumn(DBColumn column) {
        selectColumns.add(column);
    }

    /**
     * Takes a raw list mixing DBColumn, Function and Column. A DBColumn goes in unchanged, and a
     * Function or Column is wrapped in a new DBColumn. An element that is none of these fails the
     * Column cast with a ClassCastException.
     */
    public void addSelectColumns(List columns) {
        DBColumn aa = null;
        for (Object column : columns) {
            if (column instanceof DBColumn) {
                selectColumns.add((DBColumn) column);
            } else {
                if (column instanceof Function) {
                    aa = new DBColumn((Function) column);
                    selectColumns.add(aa);
                } else {
                    aa = new DBColumn((Column) column);
                    selectColumns.add(aa);
                }

            }

        }
    }

    public void removeSelectColumn(DBColumn column) {
        selectColumns.remove(column);
    }

    public void addCriteria(Criteria criteria) {
        // Criteria accumulate with AND: adding A then B leaves A AND B, while setCriteria replaces
        // whatever was built.
        this.criteria = this.criteria != null ? this.criteria.and(criteria) : criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setGroupByColumn(DBColumn column) {
        this.isGroupBy = true;
        this.groupByColumns.add(column);
    }

    public void setGroupByColumns(List<DBColumn> columns) {
        this.isGroupBy = true;
        // The list must be an ArrayList or the cast throws. A copy of it is kept, so later changes
        // to the caller's list don't reach the query, whereas setSortColumns keeps the caller's
        // list itself.
        this.groupByColumns = (List<DBColumn>) ((ArrayList<DBColumn>) columns).clone();
    }

    public void setisSubAggr(boolean isSubAggr) {
        this.isSubAggr = isSubAggr;
    }

    public boolean getIsSubAggr() {
        return isSubAggr;
    }

    public void addSortColumn(DBColumn column) {
        sortColumns.add(column);
    }

    public void addSortColumns(List<DBColumn> columns) {
        sortColumns.addAll(columns);
    }

    public void setSortColumns(List<DBColumn> columns) {
        sortColumns = columns;
    }

    public void setPageOperation(Operator pageOperation) {
        this.pageOperation = pageOperation;
    }

    public void setDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    public void setRange(int startIndex, int recordsPerPage) {
        this.isRangeAvail = true;
        this.startIndex = startIndex;
        this.recordsPerPage = recordsPerPage;
    }

    public void setMinMaxTime(Long minTime, Long maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public void setCurrentPageKey(Object currentPageKey) {
        // A single JSONObject becomes a one-element JSONArray, and a JSONArray or null is kept as
        // it is. Anything else must be an Object[] whose items become the array, e.g. {"a", 5}
        // gives ["a",5]; other types throw on the cast.
        if (currentPageKey instanceof JSONObject) {
            this.currentPageKey = new JSONArray().put(currentPageKey);
        } else if (!(currentPageKey instanceof JSONArray) && currentPageKey != null) {
            this.currentPageKey = new JSONArray(Arrays.asList((Object[]) currentPageKey));
        } else {
            this.currentPageKey = currentPageKey;
        }
    }

    public void setNextPageKey(Object nextPageKey) {
        // Normalised exactly as setCurrentPageKey does.
        if (nextPageKey instanceof JSONObject) {
            this.nextPageKey = new JSONArray().put(nextPageKey);
        } else if (!(nextPageKey instanceof JSONArray) && nextPageKey != null) {
            this.nextPageKey = new JSONArray(Arrays.asList((Object[]) nextPageKey));
        } else {
            this.nextPageKey = nextPageKey;
        }
    }

    public QueryResult execute() {
        return queryResult.executeQuery(this);
    }

    public String getBaseTable() {
        return baseTable;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<DBColumn> getSelectColumns() {
        return selectColumns;
    }

    public List<DBColumn> getGroupByColumns() {
        return groupByColumns;
    }

    public List<DBColumn> getSortColumns() {
        return sortColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Object getQuery() {
        return queryBuilder.getQuery(this);
    }

    public DBTable.DBTableRow executeAndFetchRow() {
        return queryResult.executeAndFetchRow(this);
    }

    public DBTable.DBTableRow executeAndFetchAggregationRow() {
        return queryResult.executeAndFetchAggregationRow(this);
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public int getResultSize() throws Exception {
        // Asks the result side for the row count and caches it in totalCount.
        this.totalCount = (int) queryResult.getResultSize(this);
        return totalCount;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public Long getMinTime() {
        return minTime;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * Cloning is shallow: Object.clone copies the fields, so the clone shares the join, column and
     * table lists, the criteria and the page keys with the original, and adding to a list through
     * one is seen by the other. If cloning fails, the exception is only logged and null is
     * returned.
     */
    @Override
    public ReportQuery clone() {
        ReportQuery rpt = null;
        try {
            rpt = (ReportQuery) super.clone();
        } catch (CloneNotSupportedException e) {
            logger.log(Level.INFO, e.getMessage());
        }
        return rpt;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public Object getCurrentPageKey() {
        return currentPageKey;
    }

    public Object getNextPageKey() {
        return nextPageKey;
    }

    public String getQueryAsString() {
        return queryBuilder.getQueryAsString(this);
    }

    public boolean getDistinct() {
        return isDistinct;
    }

    public void removeAllSelectColumns(){
        // Replaces the list rather than clearing it, so a clone made earlier keeps the old select
        // columns.
        this.selectColumns = new ArrayList<>();
    }
}
