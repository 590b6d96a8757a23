/*
 * Turns a ReportQuery into a DBQuery and its SelectQuery. Each getQuery call starts a fresh
 * DBQuery in setBaseTable, then adds select columns, criteria and joins, and after that grouping,
 * aggregates, range and sort. The DBQuery is kept in a field, so getQueryAsString and
 * getCountQuery call getQuery first and then read that field. An instance therefore holds only the
 * query it built last.
 */
package com.calvodex.o365.server.query.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryBuilder implements QueryBuilder {

    private DBQuery dbQuery;
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public Object getQuery(ReportQuery reportQuery) {
        // Stays null if building fails before toSelectQuery returns; errors are logged, not
        // thrown.
        SelectQuery sq = null;
        try {
            constructQuery(reportQuery);
            this.dbQuery.setDistinct(reportQuery.getDistinct());
            this.dbQuery.setMinMaxTime(reportQuery.getMinTime(), reportQuery.getMaxTime());
            sq = this.dbQuery.toSelectQuery();
            this.dbQuery.setQuery(sq);
            // Grouping and aggregate columns are applied only after toSelectQuery and setQuery, on
            // the DBQuery that now holds sq.
            if (reportQuery.isGroupBy) {
                setGroupByColumns(reportQuery.getGroupByColumns());
                addAggregationColumns(reportQuery.getSelectColumns());
            }
            // Called whatever isRangeAvail says; a report whose setRange was never called passes 0
            // and 0.
            setRange(reportQuery.startIndex, reportQuery.recordsPerPage);
            addSortColumns(reportQuery.getSortColumns());
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error while constructing DB query : ", e);
        }
        return sq;
    }

    @Override
    public String getQueryAsString(ReportQuery reportQuery) {
        try  {
            getQuery(reportQuery);
            return this.dbQuery.getSelectSQL();
        } catch(Exception e)  {
            logger.log(Level.SEVERE, "Error while constructing query as string: ", e);
            return null;
        }
    }

    @Override
    public Object getCountQuery(ReportQuery reportQuery) {
        // Returns the DBQuery rather than the SelectQuery, so the caller can use its getCount.
        getQuery(reportQuery);
        return this.dbQuery;
    }

    @Override
    public void setBaseTable(String table) {
        // A new DBQuery here drops everything from the previous build, so repeated getQuery calls
        // don't pile up columns.
        this.dbQuery = new DBQuery();
        this.dbQuery.setBaseTable(table);
    }

    @Override
    public void addJoin(List<Join> joins) {
        for (Join join : joins) {
            this.dbQuery.join(join);
        }
    }

    @Override
    public void addSelectColumns(List<DBColumn> columns) {
        for (DBColumn column : columns) {
            // A column id of -1 keeps the column out of the select list; a null id counts as a
            // normal column.
            if (column.getColumnId() != null && column.getColumnId()==-1L) {
                continue;
            }
            this.dbQuery.addSelectColumn(column.getOriginalColumn());
        }
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.dbQuery.setCriteria(criteria);
    }

    @Override
    public void setGroupByColumns(List<DBColumn> columns) {
        ArrayList<Column> groupByColumns = new ArrayList<Column>();
        // DBColumn is a Column, so the group-by list can take the report's columns directly.
        groupByColumns.addAll(columns);
        this.dbQuery.setGroupByColumns(groupByColumns);
        this.dbQuery.setGroupBy(true);
    }

    @Override
    public void addSortColumns(List<DBColumn> columns) {
        ArrayList<SortColumn> columnList = new ArrayList<SortColumn>();
        for (DBColumn column : columns) {
            // Each column's isSortAsc flag picks ascending or descending order.
            columnList.add(new SortColumn(column, column.isSortAsc()));
        }
        this.dbQuery.addSortColumns(columnList);
    }

    @Override
    public void setRange(int startIndex, int sizePerPage) {
        this.dbQuery.setRange(new Range(startIndex, sizePerPage));
    }

    private void constructQuery(ReportQuery reportQuery) {
        setBaseTable(reportQuery.getBaseTable());
        // Grouped queries treat date columns differently, so isGroupBy picks the select helper.
        if(reportQuery.isGroupBy) {
            adGroupBySelectColumns(reportQuery.getSelectColumns());
        } else {
            addSelectColumns(reportQuery.getSelectColumns());
        }
        setCriteria(reportQuery.getCriteria());
        addJoin(reportQuery.getJoins());
    }

    private void adGroupBySelectColumns(List<DBColumn> columns) {
        for (DBColumn column : columns) {
            if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
                // Date columns are selected as CAST(column AS DATE) with type DATE and the
                // column's own alias. This check runs before the -1 id test, so such a column is
                // added even with id -1.
                Function selCol = Column.createFunction("CAST",new Object[] {column, new Function.ReservedParameter("DATE")});
                selCol.setType(Types.DATE);
                selCol.setColumnAlias(column.getColumnAlias());
                this.dbQuery.addSelectColumn(selCol);
                continue;
            }
            if(column.getColumnId() != null && column.getColumnId() == -1L) {
                continue;
            }
            this.dbQuery.addSelectColumn(column);
        }
    }

    private void addAggregationColumns(List<DBColumn> columns) {
        for (DBColumn column : columns) {
            // Only MAX, AVG and COUNT add a column; a null or any other operator adds nothing.
            // These aggregates are added on top of the plain columns constructQuery already
            // selected.
            Operator agg = column.getAggFunction();
            if(agg != null) {
                if(agg.equals(Operator.MAX)) {
                    this.dbQuery.addSelectColumn(column.maximum());
                } else if(agg.equals(Operator.AVG)) {
                    this.dbQuery.addSelectColumn(column.average());
                } else if(agg.equals(Operator.COUNT)) {
                    this.dbQuery.addSelectColumn(column.count());
                }
            }
        }
    }
}
