/*
 * Holds the SQL for a select over a base table and extends it with UNIONs over meta tables chosen
 * for a time window. setQuery with a SelectQuery clones it and moves sort columns, range, group-by
 * columns, select columns and joins into fields. It strips range and sorts from the clone and
 * renders the result as baseQuery. getSelectSQL and getCountSQL can first call updateMetaTables,
 * which unions a rewritten copy of baseQuery for each meta table found between minTime and
 * maxTime. They then hand this object to the builder taken from DBUtil at construction. So the
 * time window must be set before those calls, and toSelectQuery rebuilds a SelectQuery from the
 * same fields.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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

public class DBQuery
{
    /**
     * The SQL handed to the builder: baseQuery, possibly followed by unions.
     */
    protected String query = null;
    protected ArrayList<Column> columns = new ArrayList<Column>();
    protected ArrayList<Column> groupByColumns = new ArrayList<Column>();
    /**
     * When set through setGroupBy before setQuery and the query has no GROUP BY clause, the select
     * columns become the group-by columns.
     */
    protected boolean isGroupBy = false;
    protected boolean isUnionQuery = false;
    protected String baseTable = null;
    /**
     * Filled lazily by getPKColumn with the first primary key column of baseTable unless
     * setBaseTablePK set it first.
     */
    protected String baseTablePK = null;
    Criteria criteria = null;

    private Range range = null;
    private DBQueryBuilder dbQueryBuilder = null;
    private boolean isDistinct = false;
    private List<SortColumn> sortColumn = new ArrayList<SortColumn>();
    private List<SortColumn> groupSortColumn = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<Table> tables = new ArrayList<>();
    /**
     * SQL of the cloned query without range and sort columns; each union pass restarts from it.
     */
    private String baseQuery;
    /**
     * The window passed as is, nulls included, to the meta table lookup.
     */
    private Long minTime = null, maxTime = null;
    /**
     * Becomes true when setColumns sees "*" or a column named like the primary key
     * (case-insensitive), and is never reset; while false, setQuery adds the key column to the
     * SQL.
     */
    private boolean isPkpresent = false;

    public DBQuery()
    {
        dbQueryBuilder = DBUtil.getQueryBuilder();
    }

    public DBQuery(SelectQuery selectQuery) throws Exception
    {
        this();
        this.setQuery(selectQuery, false);
    }

    public void setQuery(Object selectQuery, boolean isUnionQuery) throws Exception
    {
        if(selectQuery instanceof String)
        {
            // A string only replaces query, so baseQuery, tables and the other fields keep their
            // earlier values.
            this.query = (String) selectQuery;
        }
        else if(selectQuery instanceof SelectQuery)
        {
            // The clone is stripped below, so working on it leaves the caller's SelectQuery
            // unchanged.
            SelectQuery clone = (SelectQuery) ((SelectQuery) selectQuery).clone();
            tables = clone.getTableList();
            if(baseTable==null)
            {
            	Table table=tables.get(0);
            	this.baseTable=table.getTableName();
            }
            // Resolved before setColumns so that the primary key comparison there has a name to
            // match.
            getPKColumn();
            if(clone.getSortColumns().size()>0) {
                this.addSortColumns(clone.getSortColumns());
            }
            if(clone.getRange()!=null)
            {
                this.setRange(clone.getRange());
            }
            if (clone.getGroupByClause() != null)
            {
                GroupByClause groupByClause=clone.getGroupByClause();
                ArrayList<Column> columns=(ArrayList<Column>) groupByClause.getGroupByColumns();
                this.setGroupByColumns(columns);
                // The group-by columns are kept in a field and removed from the clone, so the
                // rendered base SQL has no GROUP BY.
                clone.setGroupByClause(null);
                this.isGroupBy = true;
            }
            else if(isGroupBy)
            {
                    this.setGroupByColumns((ArrayList<Column>) clone.getSelectColumns());
            }
            if(clone.getSelectColumns().size()>0)
            {
                ArrayList<Column> columns = (ArrayList<Column>) clone.getSelectColumns();
                this.setColumns(columns);
            }
            // A DISTINCT query gets no extra key column, since one would change which rows count
            // as duplicates; the column goes only into the clone and not into columns.
            if(!isPkpresent && !((SelectQuery)selectQuery).isDistinct())
            {
                clone.addSelectColumn(Column.getColumn(this.baseTable,this.baseTablePK));
            }
            if(clone.getJoins().size()>0){
                this.joins.addAll(clone.getJoins());
            }
            // Range and sort columns are already copied into fields and are cleared here so the
            // base SQL can be unioned.
            clone.setRange(null);
            for(SortColumn sortColumn: (ArrayList<SortColumn>)clone.getSortColumns()){
                clone.removeSortColumn(sortColumn);
            }
            baseQuery = RelationalAPI.getInstance().getSelectSQL(clone);
            this.query = baseQuery;
        }
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public void setQuery(Object selectQuery) throws Exception
    {
        setQuery(selectQuery, true);
    }

    /**
     * For every table of the query, each meta table returned for the current min/max time window
     * is unioned onto the base SQL; the first meta table found restarts from baseQuery, and with
     * none found the base SQL is restored.
     */
    public void updateMetaTables() throws Exception
    {
        // Stays true until the first meta table is found and tells unionMetaTable to restart from
        // baseQuery once per call.
        boolean newQuery = true;
        for(Table table : tables)
        {
            ArrayList<String> metaTables = DBMetaDataHandler.getInstance().getMetaTableNames(table.getTableName(),minTime,maxTime);
            if(metaTables != null)
            {
                for(String metaTable : metaTables)
                {
                    DBBaseQueryBuilder.logger.log(Level.FINE,"Adding metatable:{0}",metaTable);
                    this.unionMetaTable(table.getTableName(), metaTable, false, newQuery);
                    newQuery = false;
                    metaTableUpdated=true;
                }
            }
        }
        // For example, if an earlier call added unions and the window now yields no meta table,
        // query returns to baseQuery; a query set only as a string keeps its text.
        if(newQuery && baseQuery != null)
        {
            query = baseQuery;
        }
    }
    private boolean metaTableUpdated=false;

    public String getCountSQL() throws Exception
    {
        return getCountSQL(true);
    }

    public String getCountSQL(boolean isUnionQuery) throws Exception
    {
        // When isUnionQuery is false, query is not reset to baseQuery, unlike in getSelectSQL, so
        // unions from an earlier call stay in the count.
        if(isUnionQuery)
        {
            updateMetaTables();
        }
        if(query == null)
        {
            throw new Exception("Base query not found");
        }
        return dbQueryBuilder.getSelectQueryWithoutRange(this);
    }

    public String getSelectSQL() throws Exception
    {
        return getSelectSQL(true);
    }

    public String getSelectSQL(boolean isUnionQuery) throws Exception
    {
        if(isUnionQuery)
        {
            updateMetaTables();
        }
        else
        {
            if(baseQuery != null)
            {
                // Without meta tables the select covers the base query only, and the union flag is
                // cleared.
                query = baseQuery;
            }
            this.isUnionQuery=false;
        }
        if(query == null)
        {
            throw new Exception("Base query not found");
        }
        String selectSql = dbQueryBuilder.getSelectQuery(this);
        DBBaseQueryBuilder.logger.log(Level.FINE,"Query:{0}",selectSql);
        return selectSql;
    }

    public Range getRange()
    {
        return range;
    }

    public void setRange(Range range)
    {
        this.range = range;
    }

    public void union(String sql, boolean unionAll)
    {
        isUnionQuery = true;
        // When baseQuery is set, a later updateMetaTables call resets query to it, which drops
        // this union.
        query = dbQueryBuilder.getUnionQuery(query, sql, unionAll);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public void setSortColumn(SortColumn sortColumn)
    {
        this.sortColumn.add(sortColumn);
    }

    public List<SortColumn> getSortColumns()
    {
        return this.sortColumn;
    }

    public void addSortColumns(List<SortColumn> sortColumns)
    {
        this.sortColumn.addAll(sortColumns);
    }

    public ArrayList<Column> getColumns()
    {
        return columns;
    }

    public void setColumns(ArrayList<Column> columns)
    {
        // Columns named "*" are left out but mark the primary key as present; columns with a null
        // name are kept. For example, [*] gives an empty list, and toSelectQuery then selects "*"
        // again.
        this.columns = new ArrayList<>();
        for(Object o : columns)
        {
            Column column = (Column) o;
            if((column.getColumnName() != null && !column.getColumnName().equalsIgnoreCase("*")) || column.getColumnName() == null) {
                this.columns.add(column);
            }
            else {
                isPkpresent = true;
            }
            if(!isPkpresent && column.getColumnName()!=null&&column.getColumnName().equalsIgnoreCase(baseTablePK)){
                isPkpresent=true;
            }
        }
    }

    public void addGroupSortColumns(List<SortColumn> columns)
    {
        this.groupSortColumn.addAll(columns);
    }

    public void addGroupSortColumn(SortColumn column)
    {
        this.groupSortColumn.add(column);
    }

    public List<SortColumn> getGroupSortColumn()
    {
        return this.groupSortColumn;
    }

    public void addSelectColumn(Column column)
    {
        this.columns.add(column);
    }

    public void countColumn()
    {
        // Appends COUNT(*) under the alias COUNT_COLUMN.
        Column countColumn = Column.getColumn(null, "*").count();
        countColumn.setColumnAlias("COUNT_COLUMN");
        this.columns.add(countColumn);
    }

    public boolean isGroupBy()
    {
        return isGroupBy;
    }

    public void setGroupBy(boolean groupBy)
    {
        this.isGroupBy = groupBy;
    }

    public String getBaseTable()
    {
        return baseTable;
    }

    public void setBaseTable(String baseTable)
    {
        this.baseTable = baseTable;
    }

    /**
     * Builds the meta table query by replacing the table name inside baseQuery where it stands as
     * a whole word.
     */
    public void unionMetaTable(String table, String metaTable, boolean unionAll, boolean newQuery) throws Exception
    {
        if(this.baseTable == null)
        {
            throw new Exception("Base Table is null");
        }
        if(query == null)
        {
            throw new Exception("Base Query Not set");
        }
        if(baseQuery == null){
            baseQuery=query;
        }
        // A new query (the first meta table of an updateMetaTables call) restarts from baseQuery,
        // dropping unions of an earlier call; later meta tables, of any table, are added to it.
        if(newQuery)
        {
            query = baseQuery;
        }
        isUnionQuery = true;
        // Word boundaries limit the match to the whole name, so table Mail turns Mail.ID into the
        // meta name but leaves MailLog alone. quote and quoteReplacement keep both names literal,
        // and each copy starts from baseQuery, so only this table's name is rewritten.
        String  secQuery = baseQuery.replaceAll("\\b" + Pattern.quote(table) + "\\b", Matcher.quoteReplacement(metaTable));
        List<String> metaColumnNames=MetaDataUtil.getTableDefinitionByName(metaTable).getColumnNames();
        List<String> columnNames=MetaDataUtil.getTableDefinitionByName(table).getColumnNames();
        // columns missing from the meta table are selected as null
        for (int i = 0; i <columnNames.size() ; i++) {
            String columnName=columnNames.get(i);
            if(!metaColumnNames.contains(columnName))
            {
                if(dbQueryBuilder instanceof MsSQLQueryBuilder)
                {
                    // This builder writes quoted identifiers, so the quoted pair is replaced
                    // literally; in the other branch, for example, Mail_1.SIZE becomes null when
                    // Mail_1 has no SIZE column.
                    secQuery=  secQuery.replace("\"" + metaTable + "\"" + "." + "\""  + columnName + "\"", "null");
                }
              else
                {
                    secQuery=  secQuery.replaceAll(metaTable + "\\." + columnName + "\\b", "null");
                }
            }
        }
        // The copy is added to the current query, so the unions of one updateMetaTables call
        // accumulate.
        query = dbQueryBuilder.getUnionQuery(query, secQuery, unionAll);
    }

    public SelectQuery toSelectQueryNoGroupUnion()
    {
        return this.toSelectQuery(false);
    }

    public SelectQuery toSelectQuery()
    {
        return this.toSelectQuery(true);
    }

    public SelectQuery toSelectQuery(boolean group)
    {
        // With group false the GROUP BY is left out, as toSelectQueryNoGroupUnion does.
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
        if(group && isGroupBy)
        {
            GroupByClause gr = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gr);
        }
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
        // Passes the criteria as stored, null included.
        sq.setCriteria(criteria);
        if(this.range != null)
        {
            sq.setRange(this.range);
        }
        sq.setDistinct(isDistinct);
        return sq;
    }

    public int getCount() throws Exception
    {
        // Goes through getCountSQL(true), so meta table unions are refreshed before counting.
        return dbQueryBuilder.countUnionQuery(getCountSQL());
    }

    public int getCount(boolean isUnionQuery) throws Exception
    {
        return dbQueryBuilder.countUnionQuery(getCountSQL(isUnionQuery));
    }

    public void join(Join join){
        this.joins.add(join);
    }

    public boolean isDistinct()
    {
        return isDistinct;
    }

    public void setDistinct(boolean distinct)
    {
        isDistinct = distinct;
    }

    public List<Table> getTables(){
        return this.tables;
    }

    public void setTables(List<Table> tables){
        this.tables = tables;
    }

    public String getPKColumn()
    {
        if(this.baseTablePK==null){
                // Built from a new Row of baseTable, so baseTable must be set; the first primary
                // key column is cached for later calls.
                Object o= new Row(this.baseTable).getPKColumns().get(0);
                this.baseTablePK=(String)o;
        }
        return this.baseTablePK;
    }

    public boolean isUnionQuery()
    {
        return isUnionQuery;
    }

    public void setUnionQuery(boolean unionQuery)
    {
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

    public void setMinMaxTime(Long minTime, Long maxTime)
    {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public ArrayList<Column> getGroupByColumns()
    {
        return groupByColumns;
    }

    public void setGroupByColumns(ArrayList<Column> groupByColumns)
    {
        this.groupByColumns = new ArrayList<>();
        this.groupByColumns.addAll(groupByColumns);
    }

    public void setBaseTablePK(String pk)
    {
        this.baseTablePK = pk;
    }

    public List<SortColumn> getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(List<SortColumn> sortColumn) {
        // Stores the given list itself, so later setSortColumn or addSortColumns calls add to the
        // caller's list.
        this.sortColumn = sortColumn;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        // Each call ANDs onto the existing criteria; for example, A and then B gives A AND B.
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

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public boolean isPkpresent() {
        return isPkpresent;
    }
}
