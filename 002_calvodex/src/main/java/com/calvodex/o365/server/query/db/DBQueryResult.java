/*
 * Runs report queries, built by each ReportQuery's QueryBuilder, against the relational database
 * and exposes the result as a forward-only cursor. executeQuery opens a connection and keeps it
 * and the resulting DataSet in fields. next advances that DataSet, and the typed getters read its
 * current row. When next returns false or a read throws, closeConnections releases both and clears
 * the fields, so executeQuery must run before next and the getters. executeAndFetchRow and
 * deleteData go through the persistence layer instead, and getResultSize uses the builder's count
 * query.
 */
package com.calvodex.o365.server.query.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryResult implements QueryResult {
    /**
     * Opened by executeQuery; null before the first query and after closeConnections.
     */
    private Connection connection = null;
    /**
     * Cursor over the last executed query; the getters read its current row.
     */
    private DataSet dataSet = null;
    private QueryBuilder queryBuilder;
    private ReportQuery reportQuery;
    private static  Logger logger = Logger.getLogger("O365Logger");

    @Override
    public QueryResult executeQuery(ReportQuery reportQuery) {
        try {
            this.reportQuery = reportQuery;
            this.queryBuilder = reportQuery.getQueryBuilder();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            this.connection = relationalAPI.getConnection();
            String query = this.queryBuilder.getQueryAsString(reportQuery);
            logger.log(Level.FINE,"Execution Query :  : " + query);
            // On any failure the connection is closed and dataSet is left null, so a later next
            // returns false rather than throwing; this instance is returned either way.
            this.dataSet = relationalAPI.executeQuery(query, this.connection);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while Executing DBQuery : " + e.getMessage(),e);
            closeConnections();
        }
        return this;
    }
    
    @Override
    public DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery) {
        DBTable.DBTableRow rowData = null;
        try {
            this.queryBuilder = reportQuery.getQueryBuilder();
            // The built query is cast to SelectQuery; any other type throws ClassCastException,
            // which is caught and yields null.
            SelectQuery sq = (SelectQuery)queryBuilder.getQuery(reportQuery);
            DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistenceLite()).get(sq);
            // An empty result leaves rowData null, so callers get null both when nothing matches
            // and on an error.
            if(!dataObject.isEmpty()){
                // Only the first row of the base table is converted; any further rows are ignored.
                Row row = dataObject.getFirstRow(reportQuery.getBaseTable());
                rowData = rowToDBRow(row);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching data : " + e.getMessage(),e);
            closeConnections();
        }
        return rowData;
    }
    
    @Override
    public DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery) {
    	Map<String, Object> rowMap = new HashMap<>();
        try {
            // executeQuery returns this, so result.next() advances the same dataSet field read
            // below; next closes and clears dataSet when rows run out, which ends the loop.
            QueryResult result = executeQuery(reportQuery);
            while(result.next()) {
                // Each row overwrites the map entries by column name, so with several rows only
                // the last row's values remain; e.g. two rows with a count of 3 then 5 give 5.
                for(int i=0;i<dataSet.getColumnCount();i++) {
                    rowMap.put(dataSet.getColumnName(i),dataSet.getValue(i));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching Aggregation data : " + e.getMessage(),e );
            closeConnections();
        }
    	return new DBTable.DBTableRow(rowMap);
    }
    
    @Override
    public void deleteData(ReportQuery reportQuery, String...refernceTables) {
    	DeleteQueryImpl deleteQuery = new DeleteQueryImpl(reportQuery.getBaseTable());
    	deleteQuery.setCriteria(reportQuery.getCriteria());
        try {
            // A DataAccessException is logged and rethrown unchecked, whereas the read methods log
            // errors and return null.
            Objects.requireNonNull(CommonUtil.getPersistenceLite()).delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while deleteData process : ",e);
            throw new RuntimeException("Error while deleteData process", e);
        }
    }
    
    @Override
    public Long updateData(ReportQuery reportQuery, String updateScript) {
        return null;
    }

    @Override
    public boolean next() {
        boolean next = false;
        try {
            // Returns false without doing anything when no query ran or the cursor was already
            // closed.
            if(this.dataSet != null) {
                next = this.dataSet.next();
                // Reaching the end releases the connection and dataSet at once, so a getter called
                // after a false next reads a null dataSet; the exception is caught and null is
                // returned.
                if(!next) {
                    closeConnections();
                }
            }
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.SEVERE, "Error while accessing result in DBQueryResult : ",e);
        }
        return next;
    }
    
    @Override
    public Object getValue(String columnName) {
        // A failed read closes the whole result, so the following next returns false and iteration
        // ends.
        try {
            return this.dataSet.getValue(columnName);
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.INFO,"Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }
    
    @Override
    public Boolean getAsBoolean(String columnName) {
        try {
            return this.dataSet.getAsBoolean(columnName);
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.INFO,"Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public String getAsString(String columnName) {
        try {
            return this.dataSet.getAsString(columnName);
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.INFO,"Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Object getAsDate(String columnName) {
        try {
            // Read as a timestamp but returned typed as Object.
            return this.dataSet.getAsTimestamp(columnName);
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.INFO,"Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long getAsLong(String columnName) {
        try {
            return this.dataSet.getAsLong(columnName);
        } catch(Exception e) {
            closeConnections();
            logger.log(Level.INFO,"Exception while fetching data from DataSet : " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long getDoubleAsLong(String columnName) {
        return null;
    }

    @Override
    public long getResultSize(ReportQuery reportQuery) throws Exception {
        // Unlike the other read methods, failures here are rethrown after logging, and no
        // connection is stored in this instance.
        try {
        	this.queryBuilder = reportQuery.getQueryBuilder();
        	// The count query must be a DBQuery; the count comes from its getCount.
        	DBQuery query = (DBQuery) queryBuilder.getCountQuery(reportQuery);
        	return query.getCount();
        } catch(Exception e) {
            logger.log(Level.INFO,"Exception while fetching count : " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public Map getAsMap() {
        return null;
    }

    @Override
    public Map<String, Object> getAggrResultAsMap() {
        return null;
    }
    
    @Override
    public void closeConnection() {
        this.closeConnections();
    }

    /**
     * Called on every error path and at end of data; clearing the fields means next and the
     * getters see no open result afterward.
     */
    private void closeConnections() {
        DBUtil.safeClose(this.connection, this.dataSet);
        this.connection = null;
        this.dataSet = null;
    }

    /**
     * Copies every column of the row into a map keyed by column name and records one primary-key
     * value as the pk.
     */
    private static DBTable.DBTableRow rowToDBRow(Row row) {
        DBTable.DBTableRow tableRow = null;
        Map<String, Object> rowMap = new HashMap<>();
        List<String> columns = row.getColumns();
        Object pk = null;
        for(String column : columns){
            rowMap.put(column, row.get(column));
            // Only the first primary-key column is matched, case-insensitively; for a composite
            // key the other key columns are in the map but not in pk.
            if(column.equalsIgnoreCase(row.getPKColumns().get(0).toString())) {
            	pk = row.get(column);
            }
        }
        // A row with no columns gives null rather than an empty DBTableRow.
        if(rowMap.size() > 0){
            tableRow = new DBTable.DBTableRow(rowMap);
            tableRow.setPk(pk);
        }
        return tableRow;
    }
}
