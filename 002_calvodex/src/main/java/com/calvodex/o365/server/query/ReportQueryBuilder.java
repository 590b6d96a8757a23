/*
 * Declares what a report source supplies: reading report details, columns, tables and criteria
 * from a JSON request, building a ReportQuery from it, and turning a QueryResult back into JSON.
 */
package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.db.DBColumn;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ReportQueryBuilder {
    int getCount();
    JSONObject getData(JSONObject data) throws Exception;
    DataObject getReportDetails(JSONObject data) throws DataAccessException, JSONException;
    List<DBColumn> getColumns(JSONObject data, DataObject reportDetails) throws DataAccessException, JSONException;
    void processColumns(JSONObject data) throws JSONException;
    Criteria getCriteria(JSONObject data, DataObject reportDetails);
    ReportQuery getQuery(JSONObject data) throws Exception;
    JSONArray getTables(JSONObject data, DataObject reportDetails) throws DataAccessException, JSONException;
    JSONArray resultToJSONArray(JSONObject data, QueryResult queryResult, ReportQuery reportQuery) throws SQLException, JSONException;
    JSONObject resultToJSONObject(QueryResult queryResult, List<DBColumn> columnList);
}
