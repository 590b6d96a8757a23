package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {
	public static final Integer ENDPOINT_PROFILE = 1;
	public static final Integer SERVICE_PROFILE = 0;
	public static final Integer FEATURE_HEALTH_STATUS = 5;
	public static final Integer ENDPOINTS_HEALTH_STATUS = 6;
	public static final Integer FEATURE_PERFORMANCE = 7;
	public static final Integer ENDPOINTS_PERFORMANCE = 8;
	private static Logger logger;

    public static JSONObject getOverviewGraph(JSONObject graphDetails, ADSResourceBundle rb) {
		JSONObject graph = new JSONObject();
		DataSet ds = null;
		Connection connection = null;
		RelationalAPI relationalAPI = null;
		try
		{
			JSONObject graphData = new JSONObject();
			// Graph columns and their display-name keys, per graph type
			JSONObject graphColumns = new JSONObject("{\""+FEATURE_HEALTH_STATUS+"\": {\"GRAPH_COLUMNS\":[\"ADVISORY_FEATURES_PERCENT\", \"INCIDENT_FEATURES_PERCENT\", \"HEALTHY_FEATURES_PERCENT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]}, \""+ENDPOINTS_PERFORMANCE+"\": {\"GRAPH_COLUMNS\":[\"AVERAGE_RESPONSE_TIME\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.col_name.avg_response_time\"]}, \""+FEATURE_PERFORMANCE+"\": {\"GRAPH_COLUMNS\": [\"ADVISORY_FEATURES_COUNT\", \"INCIDENT_FEATURES_COUNT\", \"HEALTHY_FEATURES_COUNT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"] }, \"" +ENDPOINTS_HEALTH_STATUS+ "\": {\"GRAPH_COLUMNS\": [\"HEALTHY_ENDPOINTS_PERCENT\", \"ADVISORY_ENDPOINTS_PERCENT\",\"INCIDENT_ENDPOINTS_PERCENT\"], \"GRAPH_COLUMN_NAME\": [\"o365.monitoring.health.healthy\", \"o365.monitoring.health.advisory\",\"o365.monitoring.health.incident\"] } }" );
			JSONArray repData = new JSONArray();
			// These calls read and fill graphDetails, which the base query and criteria below then
			// use, so they must run first.
			getProfileTables(graphDetails);
			getProfileColumnDetails(graphDetails);
			SelectQuery query = getBaseQuery(graphDetails);
			Criteria crit = constructCriteria(graphDetails);
			String axisTitle = rb.getString("o365.charts.axis_title.response_time");
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			String gType;
			Boolean isDateTime;
			int type;
			if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_HEALTH_STATUS || graphDetails.getInt("GRAPH_TYPE") == ENDPOINTS_HEALTH_STATUS) {
				// Health status: pie of the averaged percentages
				gType = "pie";
				isDateTime = false;
				type = 3;
				// The graph-type key is read as a string since the JSON lookup table above is
				// keyed by the numeric constants written as text; a type missing from that table
				// throws and the method returns an empty graph.
				JSONObject graphColObj = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE"));
				JSONArray columns = graphColObj.getJSONArray("GRAPH_COLUMNS");
				JSONArray columnsDisplayName = graphColObj.getJSONArray("GRAPH_COLUMN_NAME");
				for (int i = 0; i < columns.length(); i++) {
					// Each health column is averaged over the rows matched by the criteria, giving
					// one row of percentages; the alias lets the loop below read it by the same
					// name.
					Column column = Column.getColumn("O365ServiceHealthOverview", columns.getString(i)).average();
					column.setColumnAlias(columns.getString(i));
					query.addSelectColumn(column);
				}
				query.setCriteria(crit);
				ds = relationalAPI.executeQuery(query, connection);
				JSONArray sourceArray = new JSONArray("[\"HEALTH\"]");
				JSONArray data = new JSONArray("[\"" + rb.getString("o365.monitoring.graph.percentage") + "\"]");
				graphData.put("IS_PERCENTAGE", true);
				Long dataValue = 0L;
				while (ds.next()) {
					for (int i = 0; i < columns.length(); i++) {
						// Only averages above zero are kept, so a status with a 0 (or null-read)
						// average gets no slice; the label is appended in the same pass so the
						// value and name arrays stay aligned.
						if (ds.getAsLong(columns.getString(i)) > dataValue) {
							data.put(ds.getAsLong(columns.getString(i)));
							sourceArray.put(rb.getString(columnsDisplayName.getString(i)));
						}
					}
				}
				// The arrays start with a header cell, so a length above 1 means at least one
				// value was added; otherwise repData stays empty and no chart data is sent.
				if (sourceArray.length() > 1) {
					repData.put(sourceArray).put(data);
				}
			} else {
				if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_PERFORMANCE) {
					// Feature performance plots counts, not response times, so the y-axis title
					// changes; endpoint performance keeps the response-time title.
					axisTitle = rb.getString("o365.charts.axis_title.count");
				}
				gType = "line";
				isDateTime = true;
				type = 4;
				JSONArray graphCol = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMNS");
				JSONArray graphColName = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMN_NAME");
				JSONArray sourceArray = new JSONArray("[\"DATE\"]");
				JSONObject data = new JSONObject();
				query.addSelectColumn(Column.getColumn("O365ServiceHealthOverview", "*"));
				// Ascending sort on OVERVIEW_DATE keeps the x-axis points in time order.
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), true));
				query.setCriteria(crit);
				ds = relationalAPI.executeQuery(query, connection);
				while (ds.next()) {
					// Dates go in as epoch milliseconds because the line chart is built with
					// isDateTime true.
					sourceArray.put(ds.getAsTimestamp("OVERVIEW_DATE").getTime());
					for (int i = 0; i < graphCol.length(); i++) {
						if (!data.has(graphCol.getString(i))) {
							data.put(graphCol.getString(i), new JSONArray("[\"" + rb.getString(graphColName.getString(i)) + "\"]"));
						}
						// Each series array starts with its translated label and then gets one
						// value per row, in date order, matching the timestamps pushed into
						// sourceArray for the same row.
						data.put(graphCol.getString(i), data.getJSONArray(graphCol.getString(i)).put(ds.getValue(graphCol.getString(i))));
					}
				}
				if (sourceArray.length() > 1) {
					repData.put(sourceArray);
					for (int i = 0; i < graphCol.length(); i++) {
						repData.put(data.get(graphCol.getString(i)));
					}
				}
			}
			graphData.put("gtype", gType);
			graphData.put("repData", repData);
			graphData.put("isDateTime", isDateTime);
			graphData.put("axis_title", axisTitle);
			// axisTitle is joined into the JSON text unescaped, so a translation holding a double
			// quote would break this parse.
			graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\"" + axisTitle + "\","
					+ "\"type\":" + type + "}"));
			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			graph = DashboardHandler.generateGraph(genClass, graphData);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}	
		finally{
			// Connection and data set are closed on every path, including when the query never ran
			// and ds is null.
			DBUtil.safeClose(connection, ds);	
		}
		return graph;
	}
	
	/**
	 * This method is used to get incident details for selected generation id
	 */
	public static void getOverviewIncidentDetails(JSONObject incidentParams) {
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet ds = null;
		JSONArray incidents = new JSONArray();
		try{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			Boolean isService =  incidentParams.getBoolean("IS_SERVICE");
			Long severity = incidentParams.getLong("SEVERITY");
			Long genId = incidentParams.getLong("GENERATION_ID");
			String service = incidentParams.getString("O365_SERVICE");
			HashMap serviceVsTables = MonitoringDataHandler.getFeatureDetails();
			// Service-profile data and endpoint-profile data live in different tables; the
			// per-service feature map picks the table by the profile-type key "0" or "1".
			String tableName = ((JSONObject) serviceVsTables.get(service)).getString(isService ?SERVICE_PROFILE.toString():ENDPOINT_PROFILE.toString());
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"SEVERITY"),severity,0)
				  .and(Column.getColumn(tableName,"GENERATION_ID"),genId,0);
			// Compared by reference to the Integer constant: this holds only when the value put in
			// was that same boxed Integer (for 0 this is the cached instance); a Long or String 0
			// does not match.
			if(incidentParams.get("REPORT_PROFILE_TYPE") == SERVICE_PROFILE) {
				criteria = criteria.and(Column.getColumn(tableName,"O365_SERVICE"),service,0);
			}
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			query.setCriteria(criteria);
			if(isService) {
				// Service rows are joined to their incident records on INCIDENT_ID and sorted
				// newest update first; endpoint queries skip this join.
				query.addJoin(new Join(tableName,"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1));
				query.addSelectColumn(Column.getColumn("O365ServiceIncidents","*"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
			}
			ds = relationalAPI.executeQuery(query,connection);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while(ds.next()) {
				JSONObject data = new JSONObject();
				int len = ds.getColumnCount();
				for(int i=1;i<=len;i++) {
					String column = ds.getColumnName(i);
					if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
						// Time columns are written as "yyyy-MM-dd HH:mm:ss (UTC)" and a null time
						// becomes an empty string, so the UI always gets text.
						data.put(column, ds.getValue(column) != null?sdf.format(ds.getValue(column))+ " (UTC)":"");
					}else {
						data.put(column,ds.getValue(column));
					}
				}
				incidents.put(data);
			}
			// Results are passed back by putting them into the caller's JSON object; on an error
			// no INCIDENT_ARRAY key is added.
			incidentParams.put("INCIDENT_ARRAY",incidents);
		}catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}finally{
			DBUtil.safeClose(connection, ds);
		}
	}
	
	public static void customizeColumns(JSONObject columnDetails) throws Exception {
		Long userId = columnDetails.getLong("USER_ID");
		Long reportProfileId = columnDetails.getLong("MONITOR_REPORT_PROFILE_ID");
		JSONArray allColumns = new JSONArray(columnDetails.getString("COLUMN_DETAILS"));
		Criteria c = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),reportProfileId,0);
		c = c.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,0));
		DataObject customColumns = CommonUtil.getPersistence().get("O365MonitorProfileCustomColumns",c);
		for(int i=0;i<allColumns.length();i++) {
			JSONObject column = allColumns.getJSONObject(i);
			// Existing rows for this user and profile are matched by COLUMN_ID; any match is
			// updated in place, else a new row is added, and one persistence update then saves all
			// changes together.
			Row oldRow = customColumns.getRow("O365MonitorProfileCustomColumns",new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"),0));
			if(oldRow != null) {
				oldRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
				oldRow.set("COLUMN_INDEX",Long.valueOf(column.getLong("COLUMN_INDEX")));
				customColumns.updateRow(oldRow);
			}else {
				Row newRow = new Row("O365MonitorProfileCustomColumns");
				newRow.set("MONITOR_REPORT_PROFILE_ID",reportProfileId);
				newRow.set("USER_ID",userId);
				newRow.set("COLUMN_ID",Long.valueOf(column.getLong("COLUMN_ID")));
				newRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
				newRow.set("COLUMN_INDEX",Long.valueOf(column.getLong("COLUMN_INDEX")));
				customColumns.addRow(newRow);
			}
		}
		CommonUtil.getPersistence().update(customColumns);
	}
	
	public static void resetcustomizeColumns(JSONObject columnDetails) throws Exception {
		Long userId = columnDetails.getLong("USER_ID");
		Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),Long.valueOf(columnDetails.getLong("MONITOR_REPORT_PROFILE_ID")),0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,0));
		// Deleting this user's rows for the profile drops all custom column settings, falling back
		// to the defaults.
		CommonUtil.getPersistence().delete(criteria);
	}
	
	public static JSONObject getMessageByEventId(String eventId) throws Exception {
		JSONObject incidentDetails = new JSONObject();
		DataObject dObj = CommonUtil.getPersistence().get("O365ServiceIncidents",new Criteria(Column.getColumn("O365ServiceIncidents","EVENT_ID"),eventId,0));
		if(!dObj.isEmpty()) {
			// Several rows can share an event id; sorting by LAST_UPDATED_TIME descending makes
			// the first row the latest update, and only that row is returned.
			dObj.sortRows("O365ServiceIncidents", new SortColumn[] {new SortColumn(Column.getColumn("O365ServiceIncidents","LAST_UPDATED_TIME"),false)});
			Iterator it = dObj.getRows("O365ServiceIncidents");
			// Every column defined for the table is copied, so the result shape does not depend on
			// which columns the row holds.
			List<String> columns = new Row("O365ServiceIncidents").getColumns();
			Row r = (Row) it.next();
			for (String column : columns) {
				if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					incidentDetails.put(column, r.get(column) != null?sdf.format(r.get(column))+ " (UTC)":"");
				}
				else {
					incidentDetails.put(column, r.get(column));
				}
			}
		}
		// An unknown event id gives an empty object, not an error.
		return incidentDetails;
	}
	
	public static Boolean setExportSettings(Long reportProfileId, JSONObject settings) throws Exception {
		// The profile id is written into settings so both the insert and the update save it with
		// the row.
		settings.put("MONITOR_REPORT_PROFILE_ID", reportProfileId);
		Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
		DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);
		Boolean result = false;
		// Inserts when no row exists for the profile, otherwise updates; the result is false if
		// either call reports failure.
		if(dO.isEmpty()) {
			if (CommonUtil.addJSONToTable("O365MonitorReportProfiles", "REPORT_PROFILE_ID", settings) != null) {
				result = true;
			}
		}
		else if(CommonUtil.updateRow("O365MonitorReportProfiles", crit, settings)) {
			result = true;
		}
		return result;
	}
	
	public static void disableMonitoring() throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		// The join limits the disable to scheduled tasks linked to a monitor tenant configuration.
		updateQuery.addJoin(new Join("Scheduled_Task", "O365MonitorTenantConfiguration", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistence().update(updateQuery);
		UpdateQuery updateTenant = new UpdateQueryImpl("O365MonitorTenantConfiguration");
		// No criteria, so every tenant configuration row is marked disabled.
		updateTenant.setUpdateColumn("ENABLED", false);
		CommonUtil.getPersistence().update(updateTenant);
		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
	}
	
}
