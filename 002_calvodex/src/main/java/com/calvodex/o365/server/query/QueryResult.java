package com.calvodex.o365.server.query;

import com.calvodex.o365.server.db.DBTable;

import java.util.Map;

/**
 * Runs a ReportQuery against one data store and walks its result row by row (next, then the
 * getters of the current row); DBQueryResult does it for the database.
 */
public interface QueryResult {

    public QueryResult executeQuery(ReportQuery reportQuery);

    public DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery);

    public DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery);

    public void deleteData(ReportQuery reportQuery, String... refernceTables);

    public Long updateData(ReportQuery reportQuery, String updateScript);

    public boolean next();

    public Object getValue(String columnName);

    public Boolean getAsBoolean(String columnName);

    public String getAsString(String columnName);

    public Object getAsDate(String columnName);

    public Long getAsLong(String columnName);

    public Long getDoubleAsLong(String columnName);

    public long getResultSize(ReportQuery reportQuery) throws Exception;

    public Map getAsMap();

    public Map<String, Object> getAggrResultAsMap();

    public void closeConnection();
}
