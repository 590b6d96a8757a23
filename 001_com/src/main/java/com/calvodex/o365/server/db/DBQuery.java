/*
 * DBQuery keeps one query in two forms: the base SQL, and a current query that may gain UNION
 * branches over archived copies of its tables. When given a SelectQuery, it works on a clone. It
 * moves sort columns, range and group-by out of the clone into its own fields, adds the base
 * table's first primary-key column if the select list lacks it, and renders what remains as the
 * base SQL. getSelectSQL and getCountSQL either rebuild the unions from DBMetaDataHandler for the
 * min/max time window or fall back to the base SQL. They then pass this object to the
 * DBQueryBuilder from DBUtil, which combines the query with the stored sorts, range and group-by.
 * toSelectQuery rebuilds a SelectQuery from the same fields.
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

/**
 * Helper Class To Create Query For Given Object
 */
public class DBQuery {
    /*
     * Query that is normally executed
     */
    protected String query = null;
    /*
     * Columns List
     */
    protected ArrayList<Column> columns = new ArrayList<>();
    /*
     * Group By Columns
     */
    protected ArrayList<Column> groupByColumns = new ArrayList<>();
    /*
     * Flag To Indicate Group By Query
     */
    protected boolean isGroupBy = false;
    /*
     * Flag To Indicate Union Query
     */
    protected boolean isUnionQuery = false;
    /*
     * Base Table For Query
     */
    protected String baseTable = null;
    /**
     * Name of the base table's first primary-key column. getPKColumn fills it lazily, and
     * setColumns compares select column names against it to decide whether the key must be added.
     */
    protected String baseTablePK = null;
    /*
     * Range Object
     */
    private Range range = null;
    /**
     * All SQL text (final select, count, union) is produced by this builder, which reads the
     * fields of this object.
     */
    private DBQueryBuilder dbQueryBuilder = null;
    private boolean isDistinct = false;
    /**
     * Plain sort columns go into ORDER BY; groupSortColumn entries are also added to the select
     * list in toSelectQuery when no column carries their alias.
     */
    private List<SortColumn> sortColumn = new ArrayList<>();
    private List<SortColumn> groupSortColumn = new ArrayList<>();
    /**
     * Package-visible; setCriteria ANDs each new criteria onto this one instead of replacing it.
     */
    Criteria criteria = null;
    private List<Join> joins = new ArrayList<>();
    private List<Table> tables = new ArrayList<>();
    /**
     * SQL without unions, range or sort. Every rebuild of query starts again from this value, so
     * unions never accumulate across calls.
     */
    private String baseQuery;
    /**
     * minTime and maxTime form the event-time window passed to getMetaTableNames; a null or -1
     * bound makes every archived copy of a table match.
     */
    private Long minTime = null;
    private Long maxTime = null;
    /**
     * Set by setColumns once a "*" column or the base primary key is seen, and never cleared.
     * setQuery then skips appending the key.
     */
    private boolean isPkpresent = false;
    /**
     * Set when updateMetaTables has added at least one archived branch.
     */
    private boolean metaTableUpdated = false;

    public DBQuery() {
        dbQueryBuilder = DBUtil.getQueryBuilder();
    }

    /**
     * Parses the SelectQuery at once, so baseTable must resolve to a table with a primary key, or
     * getPKColumn fails here.
     */
    public DBQuery(SelectQuery selectQuery) throws Exception {
        this();
        setQuery(selectQuery, false);
    }

    /**
     * A String is stored as both current and base SQL without filling tables, columns or sorts.
     * updateMetaTables then finds no archives unless setTables is called. The SelectQuery branch
     * ignores the isUnionQuery argument.
     */
    public void setQuery(Object selectQuery, boolean isUnionQuery) throws Exception {
        if (selectQuery instanceof String) {
            this.query = (String) selectQuery;
            this.baseQuery = this.query;
        } else if (selectQuery instanceof SelectQuery) {
            // Range, sort and group-by are removed below, and those removals are applied to this
            // clone.
            SelectQuery clone = (SelectQuery) ((SelectQuery) selectQuery).clone();
            this.tables = clone.getTableList();
            // A base table set earlier with setBaseTable wins; otherwise the first table of the
            // query is used, which fails on an empty table list.
            if (baseTable == null) {
                Table table = tables.get(0);
                baseTable = table.getTableName();
            }
            // Must run before setColumns, which compares column names against baseTablePK.
            getPKColumn();
            if (clone.getSortColumns().size() > 0) {
                this.addSortColumns(clone.getSortColumns());
            }
            if (clone.getRange() != null) {
                this.setRange(clone.getRange());
            }
            // An explicit group-by is copied and then removed from the SQL, because the builder
            // applies grouping from groupByColumns. If setGroupBy(true) came first instead, the
            // select columns become the group-by columns.
            if (clone.getGroupByClause() != null) {
                GroupByClause groupByClause = clone.getGroupByClause();
                ArrayList<Column> columns = (ArrayList<Column>) groupByClause.getGroupByColumns();
                this.setGroupByColumns(columns);
                clone.setGroupByClause(null);
                isGroupBy = true;
            } else if (this.isGroupBy) {
                this.setGroupByColumns((ArrayList<Column>) clone.getSelectColumns());
            }

            if (clone.getSelectColumns().size() > 0) {
                this.setColumns((ArrayList<Column>) clone.getSelectColumns());
            }
            // The key goes only into the rendered SQL, not into this.columns. For example, SELECT
            // Name FROM Events renders with the Events primary key appended.
            if (!isPkpresent) {
                clone.addSelectColumn(Column.getColumn(this.baseTable, this.baseTablePK));
            }
            if (clone.getJoins().size() > 0) {
                this.joins.addAll(clone.getJoins());
            }
            // Range and sort are cleared so the base SQL can be wrapped or unioned; the builder
            // re-applies them from range and sortColumn.
            clone.setRange(null);
            ArrayList<SortColumn> removeSorts = (ArrayList<SortColumn>) clone.getSortColumns();
            for (SortColumn sortColumn : removeSorts) {
                clone.removeSortColumn(sortColumn);
            }
            baseQuery = RelationalAPI.getInstance().getSelectSQL(clone);
            query = baseQuery;
        }
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(Object selectQuery) throws Exception {
        setQuery(selectQuery, true);
    }

    /**
     * For each table, every archived copy overlapping the window adds a branch of the base SQL
     * with that table's name swapped. For example, with tables [Events] and archives [Events_1,
     * Events_2], query becomes base unioned with the Events_1 branch, then that result unioned
     * with the Events_2 branch. Branches use UNION, not UNION ALL.
     */
    public void updateMetaTables() throws Exception {
        // The first archived table found resets the query to the base SQL and later ones
        // union onto it, so repeated calls do not stack duplicate branches.
        boolean newQuery = true;
        for (Table table : this.tables) {
            ArrayList<String> metaTables = DBMetaDataHandler.getInstance().getMetaTableNames(table.getTableName(), minTime, maxTime);
            if (metaTables != null) {
                for (String metaTable : metaTables) {
                    DBBaseQueryBuilder.logger.log(Level.FINE, "Adding metatable:{0}", metaTable);
                    unionMetaTable(table.getTableName(), metaTable, false, newQuery);
                    newQuery = false;
                    metaTableUpdated = true;
                }
            }
        }
        // With no archived table in the window, unions from an earlier window are dropped.
        if (newQuery && baseQuery != null) {
            query = baseQuery;
        }
    }

    public String getCountSQL() throws Exception {
        return getCountSQL(true);
    }

    /**
     * true refreshes archive unions first; false resets query to baseQuery and clears
     * isUnionQuery. Either way a null query raises "Base query not found" before the builder runs.
     */
    public String getCountSQL(boolean isUnionQuery) throws Exception {
        if (isUnionQuery) {
            updateMetaTables();
        } else {
            query = baseQuery;
            this.isUnionQuery = false;
        }
        if (query == null) {
            throw new Exception("Base query not found");
        }
        return dbQueryBuilder.getSelectQueryWithoutRange(this);
    }

    public String getSelectSQL() throws Exception {
        return getSelectSQL(true);
    }

    /**
     * Same choice as getCountSQL, but range and sort are included and the final SQL is logged at
     * INFO.
     */
    public String getSelectSQL(boolean isUnionQuery) throws Exception {
        if (isUnionQuery) {
            updateMetaTables();

        } else {
            query = baseQuery;
            this.isUnionQuery = false;
        }
        if (query == null)
            throw new Exception("Base query not found");
        String query1 = dbQueryBuilder.getSelectQuery(this);
        DBBaseQueryBuilder.logger.log(Level.INFO, "Query:{0}", query1);
        return query1;
    }

    public Range getRange() {
        return range;
    }


    public void setRange(Range range) {
        this.range = range;
    }


    /**
     * Appends to the current query only. A later getSelectSQL or getCountSQL rebuilds query from
     * baseQuery when baseQuery is set, replacing branches added here.
     */
    public void union(String sql, boolean unionAll) {
        isUnionQuery = true;
        query = dbQueryBuilder.getUnionQuery(query, sql, unionAll);
    }


    @Override
    public String toString() {
        return super.toString();
    }


    /**
     * Appends; earlier sort columns are kept and stay ahead of this one.
     */
    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn.add(sortColumn);
    }


    public List<SortColumn> getSortColumns() {
        return sortColumn;
    }


    public void addSortColumns(List<SortColumn> sortColumns) {
        sortColumn.addAll(sortColumns);
    }


    public ArrayList<Column> getColumns() {
        return columns;
    }


    /**
     * Replaces the list with a new one. Every column whose name is not "*" is kept, including
     * columns with a null name. "*" columns are dropped, but they mark the key as present. The key
     * match is case-insensitive on the name alone, ignoring the table. Example: [*] gives an empty
     * list with isPkpresent true; [ID, Name] with key "id" keeps both and sets the flag.
     */
    public void setColumns(ArrayList<Column> columns) {
        this.columns = new ArrayList<>();
        for (Object o : columns) {
            Column column = (Column) o;
            if ((column.getColumnName() != null && !column.getColumnName().equalsIgnoreCase("*")) || column.getColumnName() == null) {
                this.columns.add(column);
            } else if (column.getColumnName() != null && column.getColumnName().equalsIgnoreCase("*")) {
                isPkpresent = true;
            }
            if (!isPkpresent && column.getColumnName() != null) {
                if (column.getColumnName().equalsIgnoreCase(baseTablePK)) {
                    isPkpresent = true;
                }
            }
        }
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    /**
     * Appends COUNT(*) under alias COUNT_COLUMN, after any existing columns.
     */
    public void countColumn() {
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
     * Requires baseTable and query. newQuery true restarts from baseQuery so this branch is the
     * first union; false unions onto what is already there.
     */
    public void unionMetaTable(String table, String metaTable, boolean unionAll, boolean newQuery) throws Exception {
        if (this.baseTable == null) throw new Exception("Base Table is null");

        if (this.query == null) throw new Exception("Base Query Not set");
        if (this.baseQuery == null) this.baseQuery = query;

        if (newQuery) {
            this.query = baseQuery;
        }
        this.isUnionQuery = true;
        // The archived branch is the base SQL with the table name replaced by the archived name
        // where it stands as a whole word; the database's lower-case spelling of the name is
        // replaced as well.
        String secQuery = this.baseQuery.replaceAll("\\b" + Pattern.quote(table) + "\\b", Matcher.quoteReplacement(metaTable))
                .replaceAll("\\b" + Pattern.quote(table.toLowerCase()) + "\\b", Matcher.quoteReplacement(metaTable.toLowerCase()));
        query = dbQueryBuilder.getUnionQuery(query, secQuery, unionAll);
    }

    /**
     * The count runs over the union with archived tables for the current window; getCount(false)
     * counts the base table only.
     */
    public int getCount() throws Exception {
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
     * Only the first primary-key column is used, even for a composite key, and the result is
     * cached, so a later setBaseTable does not change it.
     */
    public String getPKColumn() {
        if (baseTablePK == null) {
            Row row = new Row(baseTable);
            Object o = row.getPKColumns().get(0);
            baseTablePK = (String) o;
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

    /**
     * Takes effect at the next updateMetaTables, that is, the next getSelectSQL, getCountSQL or
     * getCount with unions.
     */
    public void setMinMaxTime(Long minTime, Long maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }


    public ArrayList<Column> getGroupByColumns() {
        return groupByColumns;
    }


    /**
     * Copies the given list, so later changes to the caller's list do not reach this query.
     */
    public void setGroupByColumns(ArrayList<Column> groupByColumns) {
        this.groupByColumns = new ArrayList<>();
        this.groupByColumns.addAll(groupByColumns);
    }


    public void setBaseTablePK(String pk) {
        baseTablePK = pk;
    }

    public void addGroupSortColumns(List<SortColumn> columns)
    {
        this.groupSortColumn.addAll(columns);
    }

    public List<SortColumn> getGroupSortColumn()
    {
        return this.groupSortColumn;
    }

    public SelectQuery toSelectQuery()
    {
        return this.toSelectQuery(true);
    }

    /**
     * Built from the stored fields, not from query or baseQuery, so archive unions and union()
     * branches are not part of the result. With no columns it selects "*". Group-by is applied
     * only when both group and isGroupBy are true.
     */
    public SelectQuery toSelectQuery(boolean group)
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
        if(this.columns.size() > 0)
        {
            for(Column column : this.columns)
            {
                sq.addSelectColumn(column);
            }
        }
        else {
            sq.addSelectColumn(Column.getColumn(null, "*"));
        }
        for(Join join:joins)
        {
            sq.addJoin(join);
        }
        // Group-by is applied only when group is true.
        if(group && isGroupBy)
        {
            GroupByClause gr = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gr);
        }
        // Group sorts come before the plain sorts. Each group sort whose alias matches no select
        // column, ignoring case, has its column added to the select list, so the ORDER BY refers
        // to a selected value.
        if(groupSortColumn.size()>0)
        {
            sq.addSortColumns(groupSortColumn);
            for(SortColumn groupSort: groupSortColumn)
            {
                boolean present=false;
                for(Column column:columns)
                {
                    if(column.getColumnAlias().equalsIgnoreCase(groupSort.getColumnAlias()))
                    {
                        present=true;
                        break;
                    }
                }
                if(!present)
                {
                    sq.addSelectColumn(groupSort.getColumn());
                }
            }
        }
        sq.addSortColumns(sortColumn);
        // Can set null, leaving the query unfiltered.
        sq.setCriteria(criteria);
        if(this.range != null)
        {
            sq.setRange(this.range);
        }
        sq.setDistinct(isDistinct);
        return sq;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /**
     * Passing null as the first criteria leaves the field null; later calls then start a fresh
     * chain.
     */
    public void setCriteria(Criteria criteria) {
        if(this.criteria != null){
            this.criteria = this.criteria.and(criteria);
        }
        else {
            this.criteria = criteria;
        }
    }

    public List<Join> getJoins() {
        return joins;
    }

    /**
     * Replaces the list, including joins taken from the original SelectQuery.
     */
    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public boolean isPkpresent() {
        return isPkpresent;
    }
}
