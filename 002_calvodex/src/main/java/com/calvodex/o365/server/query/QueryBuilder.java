package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.db.DBColumn;

import java.util.List;

/**
 * Turns a ReportQuery into the query object of one data store (for the database, a SelectQuery
 * built by DBQueryBuilder).
 */
public interface QueryBuilder {

    public Object getQuery(ReportQuery reportQuery);

    public String getQueryAsString(ReportQuery reportQuery);

    public Object getCountQuery(ReportQuery reportQuery);

    public void setBaseTable(String table);

    public void addJoin(List<Join> joins);

    public void addSelectColumns(List<DBColumn> columns);

    public void setCriteria(Criteria criteria);

    public void setGroupByColumns(List<DBColumn> columns);

    public void addSortColumns(List<DBColumn> columns);

    public void setRange(int startIndex, int sizePerPage);
}
