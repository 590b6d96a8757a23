/*
 * Declares the steps a report query builder provides: load a report's definition as a DataObject
 * and derive its columns, criteria and tables from the request JSON and that definition. It then
 * builds a DBQuery and turns a DataSet of results into a JSON array or object. getData is the
 * single entry point that takes the request JSON and returns JSON.
 */
package com.calvodex.o365.server.db.reportQuery;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBQuery;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ReportQueryBuilder {
    /**
     * Takes no arguments, so an implementation must return a count it keeps as state from an
     * earlier query.
     */
    int getCount();
    JSONObject getData(JSONObject jsonObject) throws Exception;
    DataObject getReportDetails(JSONObject jsonObject) throws DataAccessException, JSONException;
    List<DBColumn> getColumns(JSONObject inputJSON, DataObject reportDO) throws DataAccessException, JSONException;
    Criteria getCriteria(JSONObject inputJSON, DataObject reportDO);
    DBQuery getQuery(JSONObject inputJSON) throws Exception;
    JSONArray getTables(JSONObject inputJSON, DataObject reportDO) throws DataAccessException, JSONException;
    public JSONArray datasetToJSONArray(JSONObject inputJSON, DataSet dataset, DBQuery dbQuery) throws SQLException, JSONException;
    public JSONObject datasetToJSONObject(DataSet dataset, List<DBColumn> columns);
}
