/*
 * Holds one report query both as SQL text and as its parts (columns, joins, sort columns,
 * group-by, criteria, range and a time window), so it can be rendered as SQL, unioned with meta
 * tables or rebuilt as a SelectQuery. setQuery(SelectQuery) clones the input, copies its sorts,
 * range, group-by, select columns and joins into fields, strips range, sorts and group-by from the
 * clone, and stores the clone's SQL as both baseQuery and query. getSelectSQL and getCountSQL can
 * first union every meta table that DBMetaDataHandler finds for minTime to maxTime, then pass this
 * object to the query builder, which reads these fields. Unions overwrite query, so baseQuery is
 * what restores the plain SQL.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBQuery {

    /**
     * The SQL currently in use; union and unionMetaTable replace it with the combined text, while
     * baseQuery keeps the text before any union.
     */
    protected String query = null;
    protected ArrayList<Column> columns = new ArrayList<Column>();
    protected ArrayList<Column> groupByColumns = new ArrayList<Column>();
    /**
     * Set when the source query had a GROUP BY or by setGroupBy; if already true when setQuery
     * gets a query without one, its select columns become the group-by columns.
     */
    protected boolean isGroupBy = false;
    protected boolean isUnionQuery = false;
    protected String baseTable = null;
    protected String baseTablePK = null;
    Criteria criteria = null;
    private Range range = null;
    private DBQueryBuilder dbQueryBuilder = null;
    private boolean isDistinct = false;
    private List<SortColumn> sortColumn = new ArrayList<SortColumn>();
    private List<SortColumn> groupSortColumn = new ArrayList<SortColumn>();
    private List<Join> joins = new ArrayList<Join>();
    private List<Table> tables = new ArrayList<Table>();
    private String baseQuery;
    /**
     * minTime and maxTime are passed as they are, null included, to DBMetaDataHandler to pick
     * which meta tables updateMetaTables unions in.
     */
    private Long minTime = null;
    private Long maxTime = null;
    /**
     * Set by setColumns when the select list holds "*" or the base table's primary key column;
     * while false, setQuery adds that key to the base SQL of a non-distinct query. Nothing in this
     * class clears it.
     */
    private boolean isPkpresent = false;
    private boolean metaTableUpdated = false;
    public DBQuery() {
        // The builder that turns this object into final select, count and union SQL.
        this.dbQueryBuilder = DBUtil.getQueryBuilder();
    }

    public DBQuery(com.adventnet.ds.query.SelectQuery selectQuery) throws Exception {
        this();
        setQuery(selectQuery, false);
    }

    public void setQuery(Object selectQuery, boolean isUnionQuery) throws Exception {
        if (selectQuery instanceof String) {
            this.query = (String) selectQuery;
        } else if (selectQuery instanceof SelectQuery) {
            // The range, sort and group-by removals below are made on this clone.
            SelectQuery selectQuery1 = (SelectQuery) ((SelectQuery) selectQuery).clone();
            tables = selectQuery1.getTableList();
            // A base table set beforehand through setBaseTable wins over the first table of the
            // query; an empty table list makes get(0) throw.
            if (baseTable == null) {
                Table baseTable = tables.get(0);
                this.baseTable = baseTable.getTableName();
            }
            // Runs before setColumns because setColumns compares each column name with
            // baseTablePK.
            getPKColumn();
            if (selectQuery1.getSortColumns().size() > 0) {
                addSortColumns(selectQuery1.getSortColumns());
            }
            if (selectQuery1.getRange() != null) {
                this.setRange(selectQuery1.getRange());
            }
            // The GROUP BY is taken out of the base SQL and kept only in groupByColumns, which
            // toSelectQuery turns back into a GroupByClause.
            if (selectQuery1.getGroupByClause() != null) {
                GroupByClause groupByClause = selectQuery1.getGroupByClause();
                ArrayList<Column> columns = (ArrayList<Column>) groupByClause.getGroupByColumns();
                this.setGroupByColumns(columns);
                selectQuery1.setGroupByClause(null);
                isGroupBy = true;
            }else if(isGroupBy){
                this.setGroupByColumns((ArrayList<Column>) selectQuery1.getSelectColumns());
            }
            if (selectQuery1.getSelectColumns().size() > 0) {
                this.setColumns((ArrayList<Column>) selectQuery1.getSelectColumns());
            }
            // This checks the distinct flag of the passed query, not this.isDistinct. The key
            // column is added only to the clone's SQL; this.columns was filled on the line above
            // and does not get it.
            if(!isPkpresent && !(((SelectQuery) selectQuery).isDistinct())){
                selectQuery1.addSelectColumn(Column.getColumn(baseTable,baseTablePK));
            }
            if(selectQuery1.getJoins().size() > 0){
                this.joins.addAll(selectQuery1.getJoins());
            }
            // Range and sort columns are left out of baseQuery and kept in the range and
            // sortColumn fields, so every union branch built from baseQuery carries neither.
            selectQuery1.setRange(null);
            for(SortColumn sortColumn : (ArrayList<SortColumn>) selectQuery1.getSortColumns()){
                selectQuery1.removeSortColumn(sortColumn);
            }
            baseQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery1);
            this.query = baseQuery;
        }
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setQuery(Object selectQuery) throws Exception {
        setQuery(selectQuery, true);
    }

    /**
     * For each table, every meta table in the minTime to maxTime window is unioned onto the base
     * query. newQuery is true only for the first meta table found, which resets the query to the
     * base first; with no meta tables found the base query is restored.
     */
    public void updateMetaTables() throws Exception {
        boolean newQuery = true;
        for (Table table : tables) {
            ArrayList<String> metaTables =
                    DBMetaDataHandler.getInstance().getMetaTableNames(table.getTableName(), minTime, maxTime);
            // A null list means no meta tables for that table, so nothing is unioned for it.
            if (metaTables != null) {
                for (String metaTable : metaTables) {
                    DBBaseQueryBuilder.logger.log(Level.FINE, "Adding metatable:{0}", metaTable);
                    unionMetaTable(table.getTableName(), metaTable, false, newQuery);
                    newQuery = false;
                    metaTableUpdated = true;
                }
            }
        }
        // When no table had a meta table, query goes back to baseQuery, which drops unions left by
        // an earlier call or by union().
        if (newQuery && baseQuery != null) {
            this.query = baseQuery;
        }
    }

    public String getCountSQL() throws Exception {
        return getCountSQL(true);
    }

    /**
     * With isUnionQuery true the meta table unions are rebuilt first; the builder then renders the
     * query with no range applied.
     */
    public String getCountSQL(boolean isUnionQuery) throws Exception {
        if (isUnionQuery) {
            updateMetaTables();
        }
        if (this.query == null) {
            throw new Exception("Base query not found");
        }
        return dbQueryBuilder.getSelectQueryWithoutRange(this);
    }

    public String getSelectSQL() throws Exception {
        return getSelectSQL(true);
    }

    /**
     * The false branch drops all unions by going back to baseQuery and clears the union flag; the
     * true branch depends on updateMetaTables to reset query.
     */
    public String getSelectSQL(boolean isUnionQuery) throws Exception {
        if (isUnionQuery) {
            updateMetaTables();
        } else {
            if (baseQuery != null) {
                this.query = baseQuery;
            }
            this.isUnionQuery = false;
        }
        if (this.query == null) {
            throw new Exception("Base query not found");
        }
        String sql = dbQueryBuilder.getSelectQuery(this);
        DBBaseQueryBuilder.logger.log(Level.FINE, "Query:{0}", sql);
        return sql;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * Appends to the current query, so repeated calls chain: A, then A union B, then (A union B)
     * union C, as the builder combines them.
     */
    public void union(String sql, boolean unionAll) {
        isUnionQuery = true;
        this.query = dbQueryBuilder.getUnionQuery(this.query, sql, unionAll);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumn;
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumn.addAll(sortColumns);
    }

    public ArrayList<Column> getColumns() {
        return columns;
    }

    /**
     * "*" columns are left out of the list and instead mark the key as present; columns with a
     * null name are kept. Example: a list of only Users."*" leaves columns empty and isPkpresent
     * true, so toSelectQuery selects "*" again.
     */
    public void setColumns(ArrayList<Column> columns) {
        this.columns = new ArrayList<Column>();
        for (Object columnObject : columns) {
            Column column = (Column) columnObject;
            if ((column.getColumnName() != null && !column.getColumnName().equalsIgnoreCase("*")) || column.getColumnName() == null) {
                this.columns.add(column);
            }else{
                isPkpresent = true;
            }
            // The key match ignores case, and a null baseTablePK never matches, since
            // equalsIgnoreCase(null) is false.
            if((!isPkpresent && column.getColumnName() != null) && (column.getColumnName().equalsIgnoreCase(baseTablePK))){
                isPkpresent = true;
            }
        }
    }

    public void addGroupSortColumns(List<SortColumn> columns) {
        this.groupSortColumn.addAll(columns);
    }

    public void addGroupSortColumn(SortColumn column) {
        this.groupSortColumn.add(column);
    }

    public List<SortColumn> getGroupSortColumn() {
        return groupSortColumn;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void countColumn() {
        // Adds COUNT(*) under the alias COUNT_COLUMN to the columns toSelectQuery will select.
        Column countColumn = Column.getColumn(null, "*").count();
        countColumn.setColumnAlias("COUNT_COLUMN");
        columns.add(countColumn);
    }

    public boolean isGroupBy() {
        return isGroupBy;
    }

    public void setGroupBy(boolean groupBy) {
        isGroupBy = groupBy;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
    }


    /**
     * Builds the second query by text replacement of the table name in the base SQL, so every
     * occurrence of that name is replaced where it stands as a whole word.
     */
    public void unionMetaTable(String table, String metaTable, boolean unionAll, boolean newQuery) throws Exception {
        if (baseTable == null) {
            throw new Exception("Base Table is null");
        }
        if (this.query == null) {
            throw new Exception("Base Query Not set");
        }
        // The first call records the current query as the base that every meta table copy is
        // derived from.
        if(baseQuery == null){
            baseQuery = this.query;
        }
        // A new query starts again from baseQuery, dropping unions made before.
        if(newQuery){
            this.query = baseQuery;
        }

        isUnionQuery = true;
        // Pattern.quote treats the table name literally and quoteReplacement keeps any "$" or "\"
        // in the meta table name literal. With table Mail, "Mail.SUBJECT" becomes the meta name
        // but "MailBox" stays, because \b finds no word boundary between "l" and "B".
        String secQuery = baseQuery.replaceAll("\\b" + Pattern.quote(table) + "\\b", Matcher.quoteReplacement(metaTable));
        this.query = dbQueryBuilder.getUnionQuery(this.query, secQuery, unionAll);
    }

    public SelectQuery toSelectQueryNoGroupUnion(){
        return  toSelectQuery(false);
    }
    public SelectQuery toSelectQuery(){
        return toSelectQuery(true);
    }

    /**
     * group false leaves out the GROUP BY, for callers that need the ungrouped rows.
     */
    public SelectQuery toSelectQuery(boolean group) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
        if (columns.size() > 0) {
            for (Column column : columns) {
                sq.addSelectColumn(column);
            }
        } else {
            // With no stored columns the rebuilt query selects "*".
            sq.addSelectColumn(Column.getColumn(null, "*"));
        }
        for (Join join : joins) {
            sq.addJoin(join);
        }
        if (group && isGroupBy) {
            GroupByClause gr = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gr);
        }
        // Group sort columns are added to ORDER BY before the plain sort columns, so they come
        // first in the ordering. Any whose alias matches no select column alias is also added to
        // the select list.
        if (groupSortColumn.size() > 0) {
            sq.addSortColumns(groupSortColumn);
            for (SortColumn groupSort : groupSortColumn) {
                boolean present = false;
                for (Column column : columns) {
                    if (column.getColumnAlias().equalsIgnoreCase(groupSort.getColumnAlias())) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    sq.addSelectColumn(groupSort.getColumn());
                }
            }
        }
        sq.addSortColumns(sortColumn);
        sq.setCriteria(criteria);
        // A null range leaves the SelectQuery without a range.
        if (range != null) {
            sq.setRange(range);
        }
        return sq;
    }

    public int getCount() throws Exception {
        // getCountSQL() unions meta tables first, so the count covers every meta table in the time
        // window.
        return dbQueryBuilder.countUnionQuery(getCountSQL());
    }

    public int getCount(boolean isUnionQuery) throws Exception {
        return dbQueryBuilder.countUnionQuery(getCountSQL(isUnionQuery));
    }


    public void join(Join join) {
        joins.add(join);
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean distinct) {
        isDistinct = distinct;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    /**
     * Worked out once from the table's Row definition and cached; only the first primary key
     * column is used, and baseTable must already be set.
     */
    public String getPKColumn() {
        if (baseTablePK == null) {
            Row row = new Row(baseTable);
            List pks = row.getPKColumns();
            baseTablePK = (String) pks.get(0);
        }
        return baseTablePK;
    }

    public boolean isUnionQuery() {
        return isUnionQuery;
    }

    public void setUnionQuery(boolean unionQuery) {
        isUnionQuery = unionQuery;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Long maxTime) {
        this.maxTime = maxTime;
    }

    public Long getMinTime() {
        return minTime;
    }

    public void setMinTime(Long minTime) {
        this.minTime = minTime;
    }

    public void setMinMaxTime(Long minTime,Long maxTime){
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public ArrayList<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public void setGroupByColumns(ArrayList<Column> groupByColumns) {
        // Copies the given columns into a new list, so later changes to the caller's list do not
        // reach this one.
        this.groupByColumns = new ArrayList<Column>();
        this.groupByColumns.addAll(groupByColumns);
    }

    public void setBaseTablePK(String pk) {
        this.baseTablePK = pk;
    }

    public List<SortColumn> getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(List<SortColumn> sortColumn) {
        this.sortColumn = sortColumn;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        // A second call does not replace the criteria but joins both with AND.
        if(this.criteria != null){
            this.criteria = this.criteria.and(criteria);
        }else {
            this.criteria = criteria;
        }
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public boolean isPkpresent() {
        return isPkpresent;
    }

}
