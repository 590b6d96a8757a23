/*
 * Builds chart data for dashboard graphs and report graphs from graph models stored in the
 * database. getGraphData is the entry point: it resolves the graph model through
 * getDashboardGraphInfo or getReportGraphInfo, then reads the model's settings and linked reports
 * with getModel and getReportsList. For each report the user may see, it assembles a SelectQuery
 * from report column metadata, runs it, and turns every result row into a COLUMNS array of typed,
 * display-ready cells. The rows are reshaped into label-first series arrays by
 * parseToHighchartsColumnsFormat, or by a processor class the model names. Realtime requests first
 * store the date window through setGraphParams and updateDatePick and start the report run.
 */
package com.calvodex.o365.server.graphs;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers plus one instance method, getGraphIdsForReport; nothing but
 * the logger is shared between calls.
 */
public class GraphHandler{
    /**
     * Most methods here catch their own failures, log them at INFO level through this logger and
     * carry on with default or partial results instead of rethrowing.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Loads one graph model by id, skipping deprecated ones, and copies its settings into short
     * keys (type, axis_label, MODEL_TYPE, group_by, ag_type, row_count, axis_title,
     * handler_class). An unknown or deprecated id, such as the -1 left when no graph row was
     * found, yields an empty object, which is why getGraphData tests every key with has() before
     * reading it.
     */
    public static JSONObject getModel(Long modelId)throws Exception {
    	JSONObject model = new JSONObject();
    	Criteria c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL);
    	c = c.and(new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), false, QueryConstants.EQUAL));
        DataObject cols = CommonUtil.getPersistence().get("O365GraphModels", c);
        if (!cols.isEmpty()) {
        	Row row = cols.getFirstRow("O365GraphModels");
        	// TYPE and AXIS_LABEL_COLUMN are read without null checks, so the model row must have
        	// both; only the columns after MODEL_TYPE are guarded as optional.
        	model.put("type", Long.parseLong(row.get("TYPE").toString()));
        	model.put("axis_label", row.get("AXIS_LABEL_COLUMN").toString());
            // With org.json, putting a null value removes the key, so a model without MODEL_TYPE
            // simply lacks the key and getGraphData does not copy it onto the request.
            model.put("MODEL_TYPE", row.get("MODEL_TYPE"));
        	if(row.get("GROUP_BY") != null)
        		model.put("group_by", row.get("GROUP_BY").toString());
        	if(row.get("AGGREGATE_TYPE") != null)
        		model.put("ag_type", row.get("AGGREGATE_TYPE").toString());
        	if(row.get("ROW_COUNT") != null)
        		model.put("row_count", Integer.parseInt(row.get("ROW_COUNT").toString()));
        	if(row.get("AXIS_TITLE") != null)
        		model.put("axis_title", row.get("AXIS_TITLE").toString());
        	if(row.get("DATA_PROCESSOR_CLASS") != null)
        		model.put("handler_class", row.get("DATA_PROCESSOR_CLASS").toString());
        }
    	return model;
    }
    
    /**
     * Lists every report linked to the model, one object per mapping row, in the order the
     * persistence layer returns them; an unlinked model gives an empty array and getGraphData then
     * builds no queries.
     */
    public static JSONArray getReportsList(Long modelId)throws Exception {
    	JSONArray reports = new JSONArray();
    	Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL);
        DataObject cols = CommonUtil.getPersistence().get("O365GraphModelsVsReports", c);
        if (!cols.isEmpty()) {
        	Iterator iterator = cols.getRows("O365GraphModelsVsReports");
        	while (iterator.hasNext()) {
        		JSONObject reportInfo = new JSONObject();
                Row row = (Row) iterator.next();
                // The cast unboxes the stored value, so REPORT_ID must be a non-null Long or this
                // throws and the whole list is lost.
                long repId = (long)row.get("REPORT_ID");
                reportInfo.put("report_id", repId);
                if(row.get("SORT_COLUMN") != null)
                	reportInfo.put("sort_column", row.get("SORT_COLUMN").toString());
                // SORT_ORDER becomes a boolean: only "asc" in any letter case gives true, any
                // other text gives false, and a null column leaves isAscending out so getGraphData
                // falls back to descending.
                if(row.get("SORT_ORDER") != null) {
                	String order = row.get("SORT_ORDER").toString();
                	reportInfo.put("isAscending", order.equalsIgnoreCase("asc"));
                }
                reports.put(reportInfo);
        	}
        }
    	return reports;
    }
    
    /**
     * Looks up the dashboard graph row for the request's gId and returns its model id and period.
     * When the row or its columns are missing, the defaults stay: GRAPH_MODEL_ID -1 and PERIOD 30,
     * so a bare gId still produces a 30-day window over an empty model.
     */
    public static JSONObject getDashboardGraphInfo(JSONObject dataModel)throws Exception{
    	JSONObject graphInfo = new JSONObject();
        // getLong throws when gId is absent; getGraphData calls this only after checking
        // has("gId").
        Long gId = dataModel.getLong("gId");
        graphInfo.put("GRAPH_ID", gId);
        long modelId = -1;
        // PERIOD is a number of days; getGraphData subtracts it from the current date when the
        // request carries no explicit TIME_PERIOD.
        int nod = 30;
        boolean isRealtime = dataModel.optBoolean("isRealtime", false);
		graphInfo.put("IS_REAL_TIME", isRealtime);
		Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL);
        DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
        if(!cols.isEmpty()) {
        	Row row = cols.getFirstRow("O365DashboardGraphs");
        	if(row.get("GRAPH_MODEL_ID") != null)
        		modelId = Long.parseLong(row.get("GRAPH_MODEL_ID").toString());
        	if(row.get("PERIOD") != null)
            	nod = Integer.parseInt(row.get("PERIOD").toString());
        }
        graphInfo.put("GRAPH_MODEL_ID", modelId);
        graphInfo.put("PERIOD", nod);
    	return graphInfo;
    }
    
    /**
     * Finds the graph model and axis label for a report by joining O365ReportGraphs to
     * O365GraphModels and then to O365GraphModelsVsReports on GRAPH_MODEL_ID, filtered by the
     * report id. Any query failure is logged and the defaults remain: model -1 and axis label "-".
     */
    public static JSONObject getReportGraphInfo(JSONObject dataModel)throws Exception{
    	JSONObject graphInfo = new JSONObject();
        Long repId = dataModel.getLong("report_id");
        long modelId = -1;
        // The "-" default matters downstream: a COUNT model whose axis label stays "-" switches
        // getGraphData into multi-count mode.
        String alc = "-";
        Connection connection = null;
        DataSet dataset = null;
        try{
            Table table = Table.getTable("O365ReportGraphs");
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("O365GraphModels"), Table.getTable("O365GraphModelsVsReports"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365GraphModels", "AXIS_LABEL_COLUMN"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            // Only the first joined row is used; if the report is linked to several models, which
            // one wins depends on database row order.
            if(dataset.next()){
            	// The unboxing cast needs a non-null GRAPH_MODEL_ID; a failure here is caught
            	// below and the defaults are returned.
            	modelId = (long)dataset.getValue("GRAPH_MODEL_ID");
            	alc = (String)dataset.getValue("AXIS_LABEL_COLUMN");
            }
        }catch(Exception e){
        	logger.log(Level.INFO, e.getMessage(), e);
        }finally{
        	// The result set is closed before the connection it was read from; a failure while
        	// closing is only logged.
        	try{
        		if (dataset != null) {
	                dataset.close();
	            }
	            if (connection != null) {
	                connection.close();
	            }
        	}catch(Exception e){
        		logger.log(Level.INFO, e.getMessage(), e);
        	}
        }
        graphInfo.put("REPORT_ID", repId);
        graphInfo.put("AXIS_LABEL_COLUMN", alc);
        graphInfo.put("GRAPH_MODEL_ID",modelId);
    	return graphInfo;
    }
    
    /**
     * Stores the picked date window for one graph, report and user. Existing rows for that key are
     * rewritten only when json has datePicked; when none exist, a row is added only then too. The
     * DataObject is written back even when nothing changed, and any persistence error is logged
     * rather than raised.
     */
    public static void setGraphParams(Long reportId, Long graphId, Long userId, JSONObject json){
		Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphParams", "GRAPH_ID"), graphId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams", "USER_ID"), userId, QueryConstants.EQUAL));
		try {
			DataObject obj = CommonUtil.getPersistence().get("O365DashboardGraphParams",crit);
			if(!obj.isEmpty()){
				Iterator iterator = obj.getRows("O365DashboardGraphParams");
	            while (iterator.hasNext()) {
	                Row r = (Row) iterator.next();
	                // Without datePicked the existing rows keep their stored CMDLET_PARAM_VALUE
	                // untouched.
	                if(json.has("datePicked")){
	                	r.set("CMDLET_PARAM_VALUE", updateDatePick(json));
						obj.updateRow(r);
	                }
	            }
			}
			else{
				Row row = new Row("O365DashboardGraphParams");
				if(json.has("datePicked")) {
					row.set("USER_ID", userId);
		            row.set("GRAPH_ID", graphId);
		            row.set("REPORT_ID", reportId);
					row.set("CMDLET_PARAM_VALUE", updateDatePick(json));
					obj.addRow(row);
				}
			}
	        // One update call persists either the modified rows or the newly added row, whichever
	        // branch ran.
	        CommonUtil.getPersistenceLite().update(obj);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
    
    /**
     * Turns a datePicked JSON text holding startDate and endDate as epoch-millisecond strings into
     * one readable range string. Missing datePicked, bad JSON or a non-numeric time all end in the
     * log and an empty string being returned.
     */
    public static String updateDatePick(JSONObject json){
		String date="";
		try{
	    	if(json.has("datePicked")){
	    		String value = json.getString("datePicked");
				JSONObject datePicked = new JSONObject(value);
				String startDate = datePicked.getString("startDate");
				String endDate = datePicked.getString("endDate");
				// The zone is fixed to UTC so the text does not depend on the server's zone; for
				// startDate "0" the pattern gives "01/01/1970 00:00:00 AM", where HH is the
				// 24-hour field and a adds the AM/PM marker.
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
				sdf1.setTimeZone(new SimpleTimeZone(0, "UTC")); 
				Date date1 = new Date(Long.parseLong(startDate));
				Date date2 = new Date(Long.parseLong(endDate));
				// The final shape is "StartDate <start> -EndDate <end>", with both dates in the
				// pattern above.
				date = "StartDate " + sdf1.format(date1) +" -EndDate "+sdf1.format(date2);
			}
		}catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return date;
	}

    
    /**
     * Produces chart data for one dashboard graph or report graph and returns it inside
     * requestDetails, which it mutates. It adds repData, GRAPH_DATA_MODEL, IS_REPORT_RUNNING and
     * USER_ID, plus MODEL_TYPE, eSTATUS, isDateTime, isSize or fullScreen when they apply. It
     * returns null only when no user id can be found; other failures are logged and the partly
     * filled requestDetails is returned.
     */
    public static JSONObject getGraphData(JSONObject requestDetails, ADSResourceBundle rb) {
    	Long userId = -1L;
    	long gId=-1;
		Long reportGenId=null;
		Long accntId = -1L;
		boolean isRealtime = false;
        boolean isReportRunning = false;
        // Multi-count mode: each graph column of the base table is counted in its own query, one
        // iteration of the do-while per column.
        boolean isMultiCount = false;
        // JSON-column mode: counts how many rows contain each license service entry inside a JSON
        // text column, one query per service.
        boolean isJSONColumn = false;
        long GRAPH_MODEL_ID = -1;
        int nod = 30;
        // True when the graph belongs to a report view rather than a dashboard; it changes how the
        // report generation is chosen and which running-state suffix is checked.
        boolean for_report = false;
        String alc = "-";

        // Collects rows from every report and every loop iteration, so rows from several queries
        // end up side by side in one array.
        JSONArray allRows = new JSONArray();
        DataSet dataSet = null;
    	Connection connection = null;
    	try {
    		JSONObject dataModel = requestDetails.getJSONObject("DATA_MODEL");
    		// The presence of gId selects the dashboard path; otherwise the report path runs,
    		// which needs report_id and leaves gId at -1.
    		if(dataModel.has("gId")) {
    			JSONObject graphInfo = getDashboardGraphInfo(dataModel);
    			gId = graphInfo.getLong("GRAPH_ID");
                isRealtime = graphInfo.getBoolean("IS_REAL_TIME");
                GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
                nod = graphInfo.getInt("PERIOD");
    		}
    		else {
    			for_report = true;
    			JSONObject graphInfo = getReportGraphInfo(dataModel);
    			GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
                alc = graphInfo.getString("AXIS_LABEL_COLUMN");
    		}
    		
    		if(dataModel.has("accId")){
                accntId = dataModel.getLong("accId");
            }else{
                // Without an explicit accId the default account is used, and all account filters
                // below then apply to that account.
                accntId = Office365Handler.getDefaultAccountId();
            }
    		if(dataModel.has("userId")) {
    			userId = dataModel.getLong("userId");
    		}else{
                // If no userId was sent and no credential is available, the method stops with null
                // instead of the request object.
                try{
                    userId=AuthUtil.getUserCredential().getUserId();
                }catch(Exception ee){
                    return null;
                } 
            }
    		
    		JSONObject model = getModel(GRAPH_MODEL_ID);
    		if(model.has("MODEL_TYPE")){
                requestDetails.put("MODEL_TYPE", model.get("MODEL_TYPE"));
            }
    		// The model's axis label replaces the one found through getReportGraphInfo, so the
    		// model row is the final source.
    		if(model.has("axis_label")) {
    			alc = model.getString("axis_label");
    		}
    		JSONArray reports = getReportsList(GRAPH_MODEL_ID);
    		String agg_type = null;
    		if(model.has("ag_type")){
				agg_type = model.getString("ag_type");
			}
    		
    		// With ag_type COUNT, alc "-" picks multi-count mode and alc "*" picks JSON-column
    		// mode; any other combination builds a single ordinary query per report.
    		if(agg_type !=null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("-")){
				isMultiCount = true;
			}else if (agg_type !=null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("*")) {
                isJSONColumn = true;
            }
    		
    		
    		// The user's zone offset in minutes shifts explicit TIME_PERIOD bounds back by
    		// offset*60*1000 ms; with an offset of 330 that is 19,800,000 ms subtracted from each
    		// bound.
    		int offSetInMin = TimeZoneHandler.getOffsetInMintes(userId);
			Long startTime,endTime;
			if(dataModel.has("TIME_PERIOD")){
				JSONObject time=dataModel.getJSONObject("TIME_PERIOD");
                startTime = time.getLong("START_TIME") - (offSetInMin*60*1000);
                endTime = time.getLong("END_TIME") - (offSetInMin*60*1000);
			}
			else{
				// Without TIME_PERIOD the window runs from now minus PERIOD days to now, with no
				// offset applied.
				Date endDate = new Date();
				Calendar cal = new GregorianCalendar();
				cal.setTime(endDate);
				cal.add(Calendar.DATE, -nod);
				startTime=cal.getTimeInMillis();
                endTime=endDate.getTime();
			}
			// When the user license count is not -1 or the account's LICENSE_MANAGED parameter is
			// not "false", mailbox and user tables get an extra MANAGED = true filter further
			// down.
			Boolean allowManageCrit =  (LicenseHandler.getUserLicenseCount() != -1L || !(ProductHandler.getParam("LICENSE_MANAGED", accntId, null, "false").equals("false") ));
            HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
    		for(int r=0;r<reports.length();r++) {
				JSONObject report_obj = reports.getJSONObject(r);
				Long report_id = report_obj.getLong("report_id");
                // A user who is not default admin skips reports not delegated for this account;
                // eSTATUS is set and stays set even if other reports of the same model do render.
                if((!authObject.isDefaultAdmin)&&(!authObject.getDelegatedReports(accntId).contains(report_id))) {
                    requestDetails.put("eSTATUS", rb.getString("o365.dashboard.error.not_delegated"));
                    continue;
                }
    			String sortCol = "";
		        String sortTable = "";
		        Column sortColObj = null;
		        logger.fine("Graph data being generated for REPORT_ID:" + report_id);
		        
		        // A realtime request stores the date window as graph params for dashboard graphs,
		        // starts a fresh report run, clears the cached graphs for that report and marks
		        // the result as still running.
		        if(isRealtime) {
		        	// The window is written as JSON text; startTime and endTime are longs, so
		        	// their values appear as quoted digit strings.
		        	String js = "{\"datePicked\":{\"startDate\":\"" + startTime +"\",\"endDate\":\"" + endTime + "\"}}";
		    		JSONObject json = new JSONObject(js);
		            if(!for_report){
		            	if(dataModel.has("userId")){
		            		setGraphParams(report_id, gId, dataModel.getLong("userId"), json);
		    			}else{
		    				setGraphParams(report_id, gId, AuthUtil.getUserCredential().getUserId(), json);
		                }
		            }
		            JSONObject execReportDetails = new JSONObject();
					execReportDetails.put("REPORT_ID", report_id);
					execReportDetails.put("O365_ACCOUNT_ID", accntId);
					execReportDetails.put("USER_ID", userId);
					execReportDetails.put("IS_GRAPH", true);
					execReportDetails.put("GRAPH_ID",gId);
					execReportDetails.put("IS_REPORT_GRAPH",for_report);
					execReportDetails.put("IS_REAL_TIME", true);
					execReportDetails.put("IS_USER_GENERATED", requestDetails.optBoolean("isRealtime"));
					ReportHandler.executeReport(execReportDetails);
					DashboardHandler.invalidateReportGraphCaches(accntId, report_id);
					isReportRunning = true;
		        } else if(!isReportRunning){
					// The suffix tells the listener whether to look for a report run or a graph
					// run of this report.
					isReportRunning = AbstractListener.isReportRunningForUser(userId, accntId, report_id, for_report?"_REPORT":"_GRAPH");
				}
		        
		        // Each table entry supplies JOIN_TYPE, RESULT_TABLE_NAME, JOIN_TABLE_NAME,
		        // JOIN_COLUMN and RESULT_TABLE_COLUMN, which drive the joins built below and again
		        // inside the do-while.
		        JSONArray tableList = AttributeHandler.getTableDetails(report_id, true);
		        ArrayList<String> allColumns = new ArrayList<>();
		        // By default the query reads stored report results; the report types tested below
		        // read their own base table instead.
		        String queryBaseTable = "O365ObjectReportResult";
		        Criteria queryCriteria = null;
		        DataObject reportDetails = ReportHandler.getReportDetails(report_id);
		        Row reportRow = reportDetails.getFirstRow("O365Reports");
		        String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
				String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
		        String reportName = (String) reportRow.get("REPORT_NAME");
		        
		        // For report graphs the generation comes from getReportGenDetails, which can
		        // return the previous run when PARMS.GET_PREV_REPORT is true; a missing
		        // REPORT_GENERATION_ID leaves reportGenId null.
		        if(for_report){
		        	Boolean getPrevReport = false;
		        	if(dataModel.has("PARMS")){
		        		getPrevReport=dataModel.getJSONObject("PARMS").has("GET_PREV_REPORT")?dataModel.getJSONObject("PARMS").getBoolean("GET_PREV_REPORT"):false;
		        	}
		        	JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(report_id, userId, accntId, false, gId, getPrevReport);
					reportGenId = repGenDetails.has("REPORT_GENERATION_ID")?repGenDetails.getLong("REPORT_GENERATION_ID"):null;
		    	}
		    	else{
		    		// Dashboard graphs take the generation id for this user, account and graph.
		    		reportGenId = ReportsActionHandler.getReportGenId(report_id, userId, accntId, true,gId, false);
		    	}
		    	String reportType = (String) reportRow.get("OBJECT_TYPE");
		    	String reportTypeDetails = (String) reportRow.get("OBJECT_TYPE_DETAILS");
				// Graph-API, unified and admin audit log and mail-traffic-summary reports are read
				// straight from their base table filtered only by account; the rest are filtered
				// by generation id and account. Both OBJECT_TYPE and OBJECT_TYPE_DETAILS must be
				// non-null for this test to run.
				if(reportType.equals("MS_GRAPH_REPORT") || reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG")
						|| reportTypeDetails.equalsIgnoreCase("ADMIN_AUDIT_LOG")
						|| (reportType.equalsIgnoreCase("MAIL_TRAFFIC") && reportTypeDetails.equalsIgnoreCase("MAIL_TRAFFIC_SUMMARY"))){
			        queryBaseTable = baseTable;
			        queryCriteria = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
				}
				else{
					queryCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
			        queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
				}
					
				Table table = Table.getTable(queryBaseTable);
	    		SelectQuery query = new SelectQueryImpl(table);
	    		
	    		// In the ordinary mode joins, selected columns, aggregates and the MANAGED filter
	    		// are added here once; the two count modes build theirs on a fresh clone inside
	    		// the do-while instead.
	    		if(!isMultiCount && !isJSONColumn) {
		    		for(int i=0;i<tableList.length();i++) {
		                JSONObject tableObj = tableList.getJSONObject(i);
		                Long joinType = tableObj.getLong("JOIN_TYPE");
		                String tableName = tableObj.getString("RESULT_TABLE_NAME");
		                if(!reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") || !reportType.equalsIgnoreCase("MAIL_TRAFFIC_SUMMARY") || !joinType.equals(-1L)){
			                Join join = null;
			                // Join codes: 1 is a left join from the join table to the result
			                // table, 2 a left join the other way, 3 and 4 are inner joins in those
			                // same two directions.
			                if (joinType.equals(1L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(2L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(3L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);
			                } else if (joinType.equals(4L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);
			                }
			                query.addJoin(join);
		            	}
		                // Only report columns that are visible and marked FOR_GRAPH for this table
		                // are charted.
		                ArrayList<String> columns = getTableColumnsforGraph(report_id, tableName, true);
		                for(int j=0;j<columns.size();j++) {
		                	String columnName = columns.get(j);
		                	Column selCol = null;
		                	// Grouping by a DATE column selects CAST(column AS DATE) aliased DATE,
		                	// so timestamps fall into one bucket per calendar day.
		                	if(model.has("group_by") && (model.getString("group_by")).equalsIgnoreCase(columnName) && columnName.equalsIgnoreCase("DATE")) {
		                		selCol = Column.createFunction("CAST", new Object[]{Column.getColumn(tableName, columnName), new Function.ReservedParameter("DATE") });
		                		((Function) selCol).setType(java.sql.Types.DATE);
		                		((Function) selCol).setColumnAlias("DATE");
		                	}
		                	else {
		                		selCol = Column.getColumn(tableName, columnName);
		                	}
		                	boolean dontAdd = false;
		            		// allAgg is true for every column except the group_by column, and true
		            		// for all columns when the model has no group_by.
		            		boolean allAgg = model.has("group_by")?!(model.getString("group_by")).equalsIgnoreCase(columnName):true;
		            		String group_by = model.has("group_by")?model.getString("group_by"):"";
		            		// A column is aggregated when the model has an aggregate type and the
		            		// column is not the axis label (or is the axis label that is also the
		            		// group column). For SUM with alc DATE and group_by DATE, a column
		            		// SIZE becomes SUM(SIZE) aliased SIZE_SUM and allColumns gets
		            		// "SIZE_SUM".
		            		if(agg_type!=null && ((!columnName.equalsIgnoreCase(alc)) ||
		            				(columnName.equalsIgnoreCase(alc) && alc.equalsIgnoreCase(group_by))) && (allAgg || (!allAgg && alc.equalsIgnoreCase(group_by)))){
		            			Column agg_column = Column.getColumn(tableName, columnName);
		            			if(agg_type.equalsIgnoreCase("SUM") && !columnName.equalsIgnoreCase(alc)){
		            				agg_column = Column.getColumn(tableName, columnName).summation();
		            				agg_column.setColumnAlias(columnName+"_"+agg_type);
		            			}
		            			else if(agg_type.equalsIgnoreCase("COUNT")){
		            				// COUNT counts either the plain column or the CAST function,
		            				// and both the value and its count are selected, so each group
		            				// shows its key and how many rows it holds.
		            				if (selCol instanceof Column) {
		            					agg_column = Column.getColumn(tableName, columnName).count();
		            				} else if (selCol instanceof Function) {
		            					agg_column = selCol.count();
		            				}
		            				agg_column.setColumnAlias(columnName+"_"+agg_type);
		            				query.addSelectColumn(selCol);
			            			if(!dontAdd)
						    			allColumns.add(columnName);
		            			}
		            			else {
		            				// For a non-SUM, non-COUNT type, or the axis column under SUM,
		            				// the column becomes the sort candidate instead.
		            				sortCol = columnName;
		                			sortTable = tableName;
		            			}
		            			query.addSelectColumn(agg_column);
		            			// The last aggregate column is remembered as the sort fallback
		            			// used when no sort table and column are known.
		            			sortColObj = (Column) agg_column.clone();
		            			if(!dontAdd)
					    			allColumns.add(columnName+"_"+agg_type);
		            		}
		            		else{
		            			// A column without aggregation is selected as is and becomes the
		            			// current sort candidate, so the last plain column wins unless a
		            			// sort_column overrides it.
		            			query.addSelectColumn(selCol);
		            			sortCol = columnName;
			                	sortTable = tableName;
				    			if(!dontAdd)
				    				allColumns.add(columnName);
				    		}
		                }
		                // Mailbox and user tables, outside the reports listed here, are limited to
		                // MANAGED = true when allowManageCrit holds, unless a MANAGED column is
		                // already selected. The column is also selected and grouped so grouping
		                // stays valid; the row builder drops it from output.
		                if(((tableName.equalsIgnoreCase("O365Mailboxes") && !reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")) ||  (tableName.equalsIgnoreCase("O365Users") && !reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS")  && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") )) && (!query.getSelectColumns().contains(Column.getColumn("O365Mailboxes", "MANAGED"))) && (!query.getSelectColumns().contains(Column.getColumn("O365Users", "MANAGED"))))
				            {
				            	if(allowManageCrit) {
			    		    		query.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
			    		    		allColumns.add("MANAGED");
			    		    		queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
			    		    		if(model.has("group_by")) {
			    		    			// Existing group-by columns are kept and MANAGED is
			    		    			// appended, so an earlier grouping is not lost.
			    		    			List<Column> groupCol = ((query.getGroupByClause()==null)?(new ArrayList<Column>()):query.getGroupByClause().getGroupByColumns());
			    		    			groupCol.add(Column.getColumn(tableName, "MANAGED"));
			    		    			GroupByClause gr = new GroupByClause(groupCol);
			    		    			query.setGroupByClause(gr);
			    		    		}
				            	}
				            }
		            }
	    		}
	            
		        // PARMS carries nested filters as JSON text; each is parsed into a real array or
		        // object here so getReportCriteria can read it.
		        JSONObject reqDet=null;
	    		if(dataModel.has("PARMS")){
	    			reqDet=dataModel.getJSONObject("PARMS");
	    			if(reqDet.has("SEARCH_ARRAY")){
	    				reqDet.put("SEARCH_ARRAY", new JSONArray(reqDet.getString("SEARCH_ARRAY")));
	    			}
	    			if(reqDet.has("DB_FILTER_ARRAY")){
	    				JSONArray filterArray = new JSONArray(reqDet.getString("DB_FILTER_ARRAY"));
	    				JSONArray dbFilterArray = new JSONArray();
	    				for(int i=0; i<filterArray.length(); i++){
	        				JSONObject filter = filterArray.getJSONObject(i);
	        				// A DB_TIME_PERIOD filter is overwritten with the computed window when
	        				// the request has TIME_PERIOD, keeping chart and filter on the same
	        				// range.
	        				if(filter.has("COMPONENT_TYPE") && filter.getString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD") && dataModel.has("TIME_PERIOD")){
	        					filter.put("START_TIME", startTime);
	        					filter.put("END_TIME",endTime);
	        				}
	    					dbFilterArray.put(filter);
	    				}
	    				reqDet.put("DB_FILTER_ARRAY", dbFilterArray);
	    			}
	    			if(reqDet.has("CUSTOM_PARAMS")){
	    				reqDet.put("CUSTOM_PARAMS", new JSONObject(reqDet.getString("CUSTOM_PARAMS")));
	    			}
	    			if(reqDet.has("FILTER_ARRAY")){
	    				reqDet.put("FILTER_ARRAY", new JSONArray(reqDet.getString("FILTER_ARRAY")));
	    			}
	    			if(reqDet.has("LICENSE_SERVICE_FILTER")){
	    				reqDet.put("LICENSE_SERVICE_FILTER", new JSONObject(reqDet.getString("LICENSE_SERVICE_FILTER")));
	    			}
	    		}
	    		else {
	    			// Without PARMS, only the report's saved flag is passed on to the criteria
	    			// builder.
	    			reqDet = new JSONObject();
	    			reqDet.put("IS_SAVED_REPORT", (Boolean) reportRow.get("IS_SAVED_REPORT"));
	    		}
	    		reqDet.put("REPORT_ID", report_id);
	    		reqDet.put("USER_ID", userId);
	    		// The report's UI components decide which delegation and time filters are added to
	    		// the criteria input.
	    		JSONArray reportInputs = ReportConfiguration.getUIComponentDetails(report_id, userId, accntId);
	    		if(reportInputs != null && reportInputs.length()>0){
					JSONObject upnFilters = new JSONObject();
			    	JSONObject vtFilters = new JSONObject();
                    JSONObject dbFilter = new JSONObject();
                    JSONArray columnIds = new JSONArray();
		    		for(int i=0;i<reportInputs.length();i++){
		    			JSONObject component = reportInputs.getJSONObject(i);
		    			// Without virtual tenants, UPN filters are limited to the technician's
		    			// delegated domains when the user is not default admin and has some, but
		    			// fewer than all, of the account's domains.
		    			if(!VirtualTenantsHandler.isVirtualTenantSupported()){
                            if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS") || (component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER"))){
                                JSONArray hdtDelegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accntId);
                                JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(accntId, "DOMAIN_NAME");
                                if(!authObject.isDefaultAdmin && hdtDelegatedDomains.length()>0 && hdtDelegatedDomains.length()<accountDomains.length()){
                                        columnIds = component.getJSONArray("COLUMN_ID");
                                        // A DEFAULT_VALUE of DOMAIN marks the filter as domain
                                        // based rather than UPN based.
                                        if(component.has("DEFAULT_VALUE") && component.getString("DEFAULT_VALUE").equalsIgnoreCase("DOMAIN")){
                                                    upnFilters.put("IS_DOMAIN", true);
                                            }
                                        upnFilters.put("DELEGATED_DOMAINS", hdtDelegatedDomains);
                                        upnFilters.put("COLUMN_IDS", columnIds);
                                        reqDet.put("UPN_FILTER", upnFilters);
                                }
                            }
				    	}
                        else{
                            // With virtual tenants, a non-admin gets the tenants delegated for
                            // this account and report, stored under the component's own name.
                            if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("VT_UPN_FILTER") && component.has("COLUMN_ID") && !authObject.isDefaultAdmin){
                                vtFilters.put("COLUMN_IDS", component.getJSONArray("COLUMN_ID"));
                                HashSet<Long> vTs = authObject.getAccountsVTsReports(accntId, report_id);
                                JSONArray vTenants = new JSONArray();
                                for(Long vtId: vTs){
                                    vTenants.put(vtId);
                                } 
                                vtFilters.put("DELEGATED_vTENANTS", vTenants);
                                reqDet.put(component.getString("COMPONENT_NAME"), vtFilters);
                            }
                        }
                        // The matching DB_TIME_PERIOD component itself is reused and given the
                        // window as FILTER_VALUE; if several match, the last one wins.
                        if(component.has("COMPONENT_TYPE") && component.getString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD") && dataModel.has("TIME_PERIOD") && !reqDet.has("DB_FILTER_ARRAY")){
                            dbFilter = component;
                            JSONObject data = new JSONObject();
                            data.put("START_DATE", startTime);
                            data.put("END_DATE", endTime);
                            dbFilter.put("FILTER_VALUE", data);
                            reqDet.put("IS_DB_FILTER", true);
                        }
		    		}
                    // When PARMS supplied no DB_FILTER_ARRAY, a one-element array is added; it
                    // holds an empty object if no DB_TIME_PERIOD component matched.
                    if(!reqDet.has("DB_FILTER_ARRAY")){
                        reqDet.put("DB_FILTER_ARRAY", new JSONArray().put(dbFilter));
                    }
		    	}
                
				// Report-level filters built from reqDet are AND-ed onto the account and
				// generation criteria, so both sets must match.
				Criteria reportCriteria = ReportsActionHandler.getReportCriteria(report_id, reqDet, null);
				if(reportCriteria != null) {
					queryCriteria = queryCriteria.and(reportCriteria);
				}
				
				query.setCriteria(queryCriteria);
	    		
		        // Base tables with a multi-column primary key make the query DISTINCT so joined
		        // duplicates do not inflate the chart.
		        if (new Row(baseTable).getPKColumns().size() > 1) {
		            query.setDistinct(true);
		        }
		        Long sortColId = null;
		        if(!isMultiCount && !isJSONColumn){
			        Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), report_id, QueryConstants.EQUAL);
			        // Sorting defaults to descending unless the mapping row set isAscending.
			        boolean isSortAsc = report_obj.has("isAscending") ? report_obj.getBoolean("isAscending") : false;
		    		if (report_obj.has("sort_column")) {
		    			// sort_column holds a COLUMN_ID as text; it is matched against this
		    			// report's column details to find the real table and column.
		    			sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (String) report_obj.get("sort_column"), QueryConstants.EQUAL));
		    			sortColId = Long.parseLong((String) report_obj.get("sort_column"));
		    			DataObject sortObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", sortC);
		    			if (!sortObj.isEmpty()) {
		    				Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
			    			sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
			    			sortTable = (String) sortR.get("RESULT_TABLE_NAME");
			    			sortColId = (Long) sortR.get("COLUMN_ID");
		    				// A date-typed sort column (COLUMN_DATA_TYPE 4000 or more) with no
		    				// explicit order stays descending, so the newest values come first.
		    				if (!report_obj.has("isAscending") && (((Long) sortR.get("COLUMN_DATA_TYPE")).compareTo(4000L) >= 0)) {
		    					isSortAsc = false;
		    				}
		    			}
		    		}
		            SortColumn sort1 = null;
		            // When no table or column name is known, the remembered aggregate column is
		            // used as the sort key.
		            if ((sortTable.equalsIgnoreCase("")) || (sortCol.equalsIgnoreCase(""))) {
		            	sort1 = new SortColumn(sortColObj, isSortAsc);
		            } else {
		            	// A DATE group column is sorted by the same CAST as in the select, so
		            	// ORDER BY matches the grouped expression.
		            	if(model.has("group_by") && ((model.getString("group_by")).equalsIgnoreCase(sortCol)) && (sortCol.equalsIgnoreCase("DATE"))){
		            		Function sortColFn = Column.createFunction("CAST", new Object[]{Column.getColumn(sortTable, sortCol), new Function.ReservedParameter("DATE") });
		                    sortColFn.setType(java.sql.Types.DATE);
		                    sort1 = new SortColumn(sortColFn, isSortAsc);
		            	}
		            	else {
		            		sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);
		            	}
		            } 
		            query.addSortColumn(sort1);
		        }
				String columnTable = "O365ReportColumnDetails";
				// All column details of the report are loaded once and reused for the group-by
				// lookup, the multi-count grouping and the per-cell display names.
				Criteria c = new Criteria(Column.getColumn(columnTable, "REPORT_ID"), report_id, QueryConstants.EQUAL);
				DataObject obj = CommonUtil.getPersistence().get(columnTable, c);
				// The group_by name is mapped to its table through the report's column details;
				// the name must exist there, as defColRow is used without a null check.
				if(model.has("group_by")) {
					List<Column> groupList = ((query.getGroupByClause()==null)?(new ArrayList<Column>()):query.getGroupByClause().getGroupByColumns());
		            String gbc = model.getString("group_by");
		            Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), gbc, QueryConstants.EQUAL);
		            Row defColRow = obj.getRow("O365ReportColumnDetails", cnew);
		            Column gbcObj = new Column((String) defColRow.get("RESULT_TABLE_NAME"), gbc);
		            if(gbc.equalsIgnoreCase("DATE")) {
		            	Function castDate = Column.createFunction("CAST", new Object[]{gbcObj, new Function.ReservedParameter("DATE") });
		            	castDate.setType(java.sql.Types.DATE);
		            	groupList.add(castDate);
		            }
		            else {
		            	groupList.add(gbcObj);
		            }
		            GroupByClause gr = new GroupByClause(groupList);
		    		query.setGroupByClause(gr);
				}
				
		        if(!isMultiCount && !isJSONColumn){
			        // The full result count sets the page size, unless the model's row_count
			        // overrides it.
			        int count = ReportHandler.getQueryResultCount(query);
			
			        if(model.has("row_count")){
			        	count = (int)model.get("row_count");
			        }
			        
		            int page = 1;
		            // With page 1 the start is 1 + count - count = 1; for count 10 that is
		            // Range(1, 10), the first ten rows only.
		            Range ra = new Range((1 + count * page) - count, count);
		    		query.setRange(ra);
		        }
		        // j indexes the graph column handled by each count-mode iteration; the ordinary
		        // mode passes through the body once, since the loop condition is false for it.
		        int j=0;
		        do {
		        	// Each iteration works on a fresh clone of the base query, so joins and
		        	// columns from the previous iteration do not pile up.
		        	SelectQuery squery = (SelectQueryImpl)(query.clone());
		        	Criteria multiCountCrit = null;
                    UnionQuery uq = null;
                    SelectQuery prevQuery = null;
		        	if(isMultiCount){
			        	allColumns = new ArrayList<>();
			        	// Joins are rebuilt on the clone because the shared query never got them
			        	// in the count modes.
			        	for(int tlin=0;tlin<tableList.length();tlin++) {
			                JSONObject tableObj = tableList.getJSONObject(tlin);
			                Long joinType = tableObj.getLong("JOIN_TYPE");
			                String tableName = tableObj.getString("RESULT_TABLE_NAME");
			                Join join = null;
			                if (joinType.equals(1L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(2L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(3L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);
			                } else if (joinType.equals(4L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);
			                }
			                squery.addJoin(join);
			                if(((tableName.equalsIgnoreCase("O365Mailboxes") && !reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")) || (tableName.equalsIgnoreCase("O365Users") && !reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS")  && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") )) && allowManageCrit)
			                {
			                    		// The MANAGED filter is appended to the shared
			                    		// queryCriteria, so it carries into later iterations as
			                    		// well.
			                    		queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
			                }
			        	}
			        	// Iteration j handles the j-th graph column of the base table; once j
			        	// passes the last one, break ends the do-while.
			        	ArrayList<String> columns = getTableColumnsforGraph(report_id, baseTable, true);
			        	if(j<columns.size()) {
			        		String columnName = columns.get(j);
			        		Column selCol = Column.getColumn(baseTable, columnName);
			        		boolean dontAdd = false;
		            		boolean allAgg = model.has("group_by")?!(model.getString("group_by")).equalsIgnoreCase(columnName):true;
		            		// An aggregated column groups by itself and the object identifier,
		            		// keeping only rows whose value is "True" or "Success"; the outer
		            		// COUNT(*) over that derived table then counts matching objects,
		            		// giving one count row per column.
		            		if(agg_type!=null && (!columnName.equalsIgnoreCase(alc)) && allAgg){
		            			Column agg_column = Column.getColumn(baseTable, columnName);
		            			if(agg_type.equalsIgnoreCase("SUM")){
		            				agg_column = Column.getColumn(baseTable, columnName).summation();
		            				agg_column.setColumnAlias(columnName+"_"+agg_type);
		            			}
		            			else if(agg_type.equalsIgnoreCase("COUNT")){
		            				agg_column = Column.getColumn(baseTable, columnName).count();
		            				agg_column.setColumnAlias(columnName+"_"+agg_type);
		            				squery.addSelectColumn(selCol);
			            			if(!dontAdd)
						    			allColumns.add(columnName);
		            			}
		            			squery.addSelectColumn(agg_column);
		            			if(!dontAdd)
					    			allColumns.add(columnName+"_"+agg_type);
		            			List<Column> groupList = new ArrayList<Column>();
		            			String gbc = columnName;
		    		            Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), gbc, QueryConstants.EQUAL);
		    		            Row defColRow = obj.getRow("O365ReportColumnDetails", cnew);
		    		            groupList.add(new Column((String) defColRow.get("RESULT_TABLE_NAME"), gbc));
		    		            groupList.add(Column.getColumn(baseTable, resultCol));
		    		            GroupByClause gr = new GroupByClause(groupList);
		    		    		squery.setGroupByClause(gr);
		            			multiCountCrit = new Criteria(Column.getColumn((String)defColRow.get("RESULT_TABLE_NAME"), gbc), "True", QueryConstants.EQUAL);
		            			multiCountCrit = multiCountCrit.or(new Criteria(Column.getColumn((String)defColRow.get("RESULT_TABLE_NAME"), gbc), "Success", QueryConstants.EQUAL));
		            			squery.setCriteria(((Criteria)(queryCriteria.clone())).and(multiCountCrit));
		            			j++;
		            		}
		            		else{
		            			squery.addSelectColumn(selCol);
				    			if(!dontAdd)
				    				allColumns.add(columnName);
				    			j++;
				    		}
		            		// The object identifier is selected so the grouping by identifier and
		            		// the outer count work on distinct objects.
		            		squery.addSelectColumn(Column.getColumn(baseTable, resultCol));
			        	}
			        	else	break;
		        	}
		        	else if(isJSONColumn){
		        		allColumns = new ArrayList<>();
			        	for(int tlin=0;tlin<tableList.length();tlin++) {
			                JSONObject tableObj = tableList.getJSONObject(tlin);
			                Long joinType = tableObj.getLong("JOIN_TYPE");
			                String tableName = tableObj.getString("RESULT_TABLE_NAME");
			                Join join = null;
			                if (joinType.equals(1L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(2L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);
			                } else if (joinType.equals(3L)) {
			                    join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);
			                } else if (joinType.equals(4L)) {
			                    join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);
			                }
			                squery.addJoin(join);
			                if(((tableName.equalsIgnoreCase("O365Mailboxes") && !reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")) || (tableName.equalsIgnoreCase("O365Users") && !reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS")  && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") )) && allowManageCrit)
			                {
			                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
			                }
			        	}
			        	
			        	// JSON-column mode also handles one base-table column per iteration, here
			        	// the JSON text that holds the license service entries.
			        	String tableName = baseTable;
                        ArrayList<String> columns = getTableColumnsforGraph(report_id, tableName, true);
                        if(j<columns.size()){
                            String columnName = columns.get(j);
                            JSONArray services = new JSONArray();
                            // Services come from the request's LICENSE_SERVICE_FILTER.SERVICES
                            // when non-empty, otherwise from every license known for the report
                            // and account.
                            if (reqDet.has("LICENSE_SERVICE_FILTER") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("SERVICES") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").getJSONArray("SERVICES").length() > 0) {
                            		String serviceList = reqDet.getJSONObject("LICENSE_SERVICE_FILTER").get("SERVICES").toString();
                                    // The serialized array is stripped of all whitespace before
                                    // re-parsing, including any inside the entries.
                                    serviceList = serviceList.replaceAll("\\s", "");
                                    services = new JSONArray(serviceList);
                            } else {
                                JSONObject reqDetails = new JSONObject();
                                reqDetails.put("SORT_TYPE", true);
                                reqDetails.put("FETCH_ALL", true);
                                reqDetails.put("REPORT_ID", report_id);
                                if ((long) accntId != -1L) {
                                    reqDetails.put("O365_ACCOUNT_ID", accntId);
                                }
                                JSONObject servList = ReportHandler.getSelectLicenses(reqDetails);
                                if (!servList.has("eSTATUS")) {
                                    if (servList.has("DATA")) {
                                        JSONArray sList = new JSONArray(servList.getString("DATA"));
                                        JSONArray serviceLicense = new JSONArray();
                                        for (int k = 0; k < sList.length(); k++) {
                                            serviceLicense.put(sList.getJSONObject(k).getString("PK"));
                                        }
                                        services = serviceLicense;
                                    }
                                }
                            }
                            // The service status to match defaults to Enabled when the filter does
                            // not name a COMPONENT_CHOICE.
                            String choice = reqDet.has("LICENSE_SERVICE_FILTER") ? (reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("COMPONENT_CHOICE") ? reqDet.getJSONObject("LICENSE_SERVICE_FILTER").getString("COMPONENT_CHOICE") : "Enabled") : "Enabled";
                            squery.addSelectColumn(Column.getColumn(tableName, columnName));
                            for (int k = 0; k < services.length(); k++) {
                                SelectQuery sq1 = (SelectQueryImpl)(squery.clone());
                                String[] licenseName = services.getString(k).split(";");
                                // Each entry is "plan;license"; for "P1;L1" with choice Enabled
                                // the filter keeps rows whose JSON text contains
                                // "CapabilityStatus":"Enabled","LicenseName":"L1","ServicePlanName":"P1"
                                // in that exact order.
                                multiCountCrit = new Criteria(Column.getColumn(tableName,columnName), "\"CapabilityStatus\":\"" + choice + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\"" + licenseName[0] + "\"", QueryConstants.CONTAINS);
                                sq1.setCriteria(((Criteria)(queryCriteria.clone())).and(multiCountCrit));
                                // One name per service, in the same order as the queries, so
                                // result row k can be labelled with service k.
                                allColumns.add(licenseName[0]);
                                DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", sq1);
                                SelectQuery sq = new SelectQueryImpl(derivedTable);
                                Column countColumn = new Column(null, "*");
                                countColumn.setColumnAlias("COUNT_COLUMN");
                                sq.addSelectColumn(countColumn.count());
                                // The first count query is only kept as prevQuery; at k=1 the
                                // first two are unioned, and later ones are appended to that
                                // union.
                                if(k==1){
                                    uq = new UnionQueryImpl(prevQuery,sq,true);
                                } else if(k>1){
                                    uq = uq.union(sq,true);
                                }
                                prevQuery = (SelectQueryImpl)(sq.clone());
                            }
                            // j advances once per column, after all of that column's service
                            // queries are built.
                            j++;
                        } 
                        else    break;
			        }
		        	// A new connection is opened for each query and closed in the finally block of
		        	// that same iteration.
		        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
	                connection = relationalAPI.getConnection();
	                try {
	                    SelectQuery sq;
	                    Boolean isConvertToTUC = false;
	                    if(isMultiCount){
		                    // The grouped per-column query becomes a derived table and only its
		                    // row count, aliased COUNT_COLUMN, is read.
		                    DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", squery);
		                    sq = new SelectQueryImpl(derivedTable);
		                    Column countColumn = new Column(null, "*");
		                    countColumn.setColumnAlias("COUNT_COLUMN");
		                    sq.addSelectColumn(countColumn.count());
		                    logger.fine("SQL Query:"+relationalAPI.getSelectSQL(sq));
	                		dataSet = relationalAPI.executeQuery(sq, connection);
	                	}
		                else if(isJSONColumn){
		                    // Two or more services run the union, one service runs its single
		                    // count query, and with no services the bare column query runs.
		                    if(uq!=null){
                                logger.fine("SQL Query:"+relationalAPI.getSelectSQL(uq));
                                dataSet = relationalAPI.executeQuery(uq, connection);
                            }else if(prevQuery!=null){
                                logger.fine("SQL Query:"+relationalAPI.getSelectSQL(prevQuery));
                                dataSet = relationalAPI.executeQuery(prevQuery, connection);
                            }else{
                                logger.fine("SQL Query:"+relationalAPI.getSelectSQL(squery));
                                dataSet = relationalAPI.executeQuery(squery, connection);
                            }
		                }
	                	else{
	                		logger.fine("SQL Query:"+relationalAPI.getSelectSQL(query));
	                		dataSet = relationalAPI.executeQuery(query, connection);
	                	}
	                	// For these usage and traffic tables the raw date values are shifted back
	                	// by the user's offset before being sent as UNFORMATED_COLUMN_DATA.
	                	if(baseTable.equalsIgnoreCase("O365MailTrafficSummary") || baseTable.equalsIgnoreCase("O365SpamTrafficSummary") || baseTable.equalsIgnoreCase("O365DomainTrafficSummary") || baseTable.equalsIgnoreCase("O365MailTrafficOverview")
	                	|| baseTable.equalsIgnoreCase("O365UserEmailActivity") || baseTable.equalsIgnoreCase("O365OutlookUsage") || baseTable.equalsIgnoreCase("O365OneDriveUsage") ||  baseTable.equalsIgnoreCase("O365Office365Usage")
	                	|| baseTable.equalsIgnoreCase("O365SKypeUsage") || baseTable.equalsIgnoreCase("O365MicrosoftTeamsUsage") || baseTable.equalsIgnoreCase("O365YammerUsage") || baseTable.equalsIgnoreCase("O365OutlookUserDailyActivity") || baseTable.equalsIgnoreCase("O365OfficeUserDailyActiveStatus")
	                	|| baseTable.equalsIgnoreCase("O365GroupDailyActivity") || baseTable.equalsIgnoreCase("O365OneDriveUserDailyActivity") || baseTable.equalsIgnoreCase("O365OneDriveSiteDailyActivity")  || baseTable.equalsIgnoreCase("O365SkypeUserDailyActivity")
	                	|| baseTable.equalsIgnoreCase("O365YammerUserDailyActivity") || baseTable.equalsIgnoreCase("O365YammerGroupDailyActivity") || baseTable.equalsIgnoreCase("O365TeamsUserDailyActivity") || baseTable.equalsIgnoreCase("O365OfficeUserLastActivity")){
				    		isConvertToTUC = true;
				    	}
	        			// k numbers the rows of this result set and restarts at 0 on each
	        			// iteration, so ROW_INDEX values repeat across queries and reports.
	        			int k = 0;
	        			SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
	        			while(dataSet.next()){
	        				JSONObject rowDetails = new JSONObject();
    						JSONArray rows = new JSONArray();
		                    for(int q=1;q<=dataSet.getColumnCount();q++){
		                    	// When the driver gives no column name, the name is taken from
		                    	// allColumns at the same position.
		                    	String columName = (dataSet.getColumnName(q)!=null)?dataSet.getColumnName(q):allColumns.get(q-1);
		                    	JSONObject rowData = new JSONObject();
		                    	// MANAGED was selected only for filtering and grouping, so it
		                    	// never reaches the chart.
		                    	if(!columName.equalsIgnoreCase("MANAGED")) {
		                    		Long columnDataType = null;
					        		rowData.put("COLUMN_NAME", columName);
					        		if (isJSONColumn) {
		                                // In JSON-column mode each result row is one service
		                                // count, so row number k picks that service's name.
		                                columName = allColumns.get(k);
		                                rowData.put("COLUMN_NAME", columName);
		                                rowData.put("COLUMN_DISPLAY_NAME", columName);
		                            } else {
		                            	// Aliased columns such as SIZE_SUM match no column detail
		                            	// and fall back to the model's axis_title as display name.
		                            	Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columName, QueryConstants.EQUAL);
		                            	Row defColRow = obj.getRow("O365ReportColumnDetails", cnew);
		                                if(defColRow!=null) {
		                                	columnDataType = (Long)defColRow.get("COLUMN_DATA_TYPE");
		                                	rowData.put("COLUMN_DISPLAY_NAME", defColRow.get("COLUMN_DISPLAY_NAME"));
		                                }
		                                else {
		    	        					rowData.put("COLUMN_DISPLAY_NAME", model.getString("axis_title"));
			                        	}
		                            }
		                    		rowData.put("COLUMN_INDEX",q-1);
		                    		// Without metadata the SQL type decides: date and timestamp
		                    		// 4000, boolean 3000, integer, float and decimal 1000,
		                    		// anything else 2000.
		                    		if(columnDataType==null){
		                                int columnType = dataSet.getColumnType(q);
		                                if(columnType == Types.TIMESTAMP || columnType == Types.DATE){
		                                    columnDataType=4000L;
		                                }else if(columnType == Types.BOOLEAN){
		                                    columnDataType=3000L;
		                                }else if(columnType == Types.BIGINT || columnType == Types.INTEGER || columnType == Types.FLOAT || columnType == Types.DECIMAL){
		                                    columnDataType=1000L;
		                                }else{
		                                    columnDataType=2000L;
		                                }
		                            }
		                            rowData.put("COLUMN_DATA_TYPE", columnDataType);
					        		if(dataSet.getValue(q) != null && !(dataSet.getValue(q).toString().isEmpty()) && dataSet.getValue(q).toString()!=null && dataSet.getValue(q).toString()!=""){
					        			// Types from 4000 up are dates: COLUMN_DATA is formatted
					        			// in the user's date format and UNFORMATED_COLUMN_DATA
					        			// keeps epoch milliseconds for the chart axis.
					        			if(columnDataType >= 4000){
		                                    Long time = ((Date)dataSet.getValue(q)).getTime();
					        				requestDetails.put("isDateTime", true);
					        				rowData.put("isDateTime", true);
		    	        					rowData.put("COLUMN_DATA", userDateFormat.format((Date)dataSet.getValue(q)));
		    	        					rowData.put("UNFORMATED_COLUMN_DATA", isConvertToTUC?time - (long)(offSetInMin*60*1000):time);
				    					}
				    					else if(columnDataType==1001){
				    						requestDetails.put("isSize", true);
				    						rowData.put("isSize", true);
				    						Long sizeInBytes = (Long)dataSet.getValue(q);
				    						String formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
		    	        					rowData.put("COLUMN_DATA", rb.getString(formatSize));
		    	        					rowData.put("UNFORMATED_COLUMN_DATA", dataSet.getValue(q));
				    					}
		                                else if(columnDataType == 1004){
		                                    Long sizeInMillisec = (Long)dataSet.getValue(columName);
		                                    String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
		                                    rowData.put("COLUMN_DATA", rb.getString(formatDur));
		                                }
				    					else if(columnDataType==2004){
		                                    String accounSkuId = (String)dataSet.getValue(q);
				    						rowData.put("COLUMN_DATA", rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId)));
				    					}
				    					else if(columnDataType==1003){
				    						Long limit = (Long)dataSet.getValue(q);
				    						if(limit==-1){
				    							rowData.put("COLUMN_DATA", rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited"));
				    						}
				    						else
				    							rowData.put("COLUMN_DATA", dataSet.getValue(q));
				    					}
				    					else if(columnDataType == 1103) {
				    						rowData.put("COLUMN_DATA", DataHandler.getEnumDisplayValue(ColumnDataType.LOGON_TYPE, (String)dataSet.getValue(q), rb));
				    					}
				    					else if(columnDataType == 1104) {
				    						rowData.put("COLUMN_DATA", DataHandler.getEnumDisplayValue(ColumnDataType.USER_TYPE, (String)dataSet.getValue(q), rb));
				    					}
				    					else if(columnDataType == 2301 || columnDataType == 2306 || columnDataType == 2307){
				    						JSONArray dataAsArray=new JSONArray((String)dataSet.getValue(q));
				    						if(dataAsArray.length()>0){
			    	    						rowData.put("SHOW_AS_POPUP", true);
			    	    						JSONObject sampleObject = dataAsArray.getJSONObject(0);
			    	    						Iterator<String> sampleItr = sampleObject.keys();
			    	    						JSONArray headers=new JSONArray();
			    	    						while (sampleItr.hasNext()) {
			    		    						String key = (String) sampleItr.next();
			    		    						headers.put(key);
			    		    					}
			    	    						JSONObject popupData=new JSONObject();
			    	    						popupData.put("HEADERS", headers);
			    	    						JSONArray tableData=new JSONArray();
			    	    						for(int i=0;i<dataAsArray.length();i++){
			    	    							JSONArray singleRow=new JSONArray();
			    	    							for(int ji=0;ji<headers.length();ji++){
				    	    							singleRow.put(dataAsArray.getJSONObject(i).get(headers.getString(ji)));
				    	    						}
			    	    							tableData.put(singleRow);
			    	    						}
			    	    						popupData.put("DATA", tableData);
			    	    						rowData.put("COLUMN_DATA", popupData);
				    						}
				    						else{
				    							rowData.put("COLUMN_DATA", dataSet.getValue(q));
				    						}
		                                }
				    					else{
		                					rowData.put("COLUMN_DATA", dataSet.getValue(q));
				            			}
		                    		}else if(columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || (columName.equalsIgnoreCase("LAST_LOGON_TIME"))){
		                    			rowData.put("COLUMN_DATA",dataSet.getValue(q) != null ? dataSet.getValue(q) : rb.getString("o365.reports.inactive.never_logged_on"));
		                    		}else{
		                    			// An empty DOMAIN value stands for organization-level
		                    			// traffic and gets that label.
		                    			if(columName.equalsIgnoreCase("DOMAIN")){
		                    				rowData.put("COLUMN_DATA",rb.getString("o365.reports.traffic.organization_level"));
		                    			}
		                    			else{
		                    				// Other empty numeric cells (type 1000 to 1999) become
		                    				// 0 so the chart can plot them; other types show "-".
		                    				if(columnDataType>=1000 && columnDataType<2000){
			                    				rowData.put("COLUMN_DATA", 0);
		                    				}
		                    				else{
		                    					rowData.put("COLUMN_DATA", "-");
		                    				}
		                    			}
		                    		}
					        		rows.put(rowData);
		                    	}
		                    }
		                    rowDetails.put("ROW_INDEX", k);
	                    	rowDetails.put("COLUMNS", rows);
	                    	allRows.put(rowDetails);
	                        k++;
	                    }
	                } catch (Exception e) {
	                    // A failure while reading one query is logged and the loop goes on, so in
	                    // the count modes the next column is still tried.
	                    logger.log(Level.INFO, e.getMessage(), e);
	                } finally {
	                    DBUtil.safeClose(connection, dataSet);
	                }
		        } while(isMultiCount || isJSONColumn);
    		}
    		
    		// fullScreen is echoed back unchanged for the caller's layout.
    		if(dataModel.has("fullScreen")) {
    			requestDetails.put("fullScreen", dataModel.getBoolean("fullScreen"));
    		}
    		requestDetails.put("GRAPH_DATA_MODEL", model);
    		// A model with handler_class hands the rows to that class by reflection; it needs a
    		// public no-argument constructor and a getProcessedData(JSONArray, ADSResourceBundle)
    		// method returning a JSONArray.
    		if (model.has("handler_class")) {
    			Class<?> clazz = Class.forName(model.getString("handler_class"));
                Constructor<?> ctor = clazz.getConstructor();
                Object object1 = ctor.newInstance();
                Method method = clazz.getMethod("getProcessedData", JSONArray.class, ADSResourceBundle.class);
                requestDetails.put("repData", (JSONArray)method.invoke(object1, allRows, rb));
            } else {
                // JSON-column rows have the same one-count-per-row shape as multi-count rows, so
                // they are reshaped the same way.
                if(isJSONColumn){
                    isMultiCount = true;
                }
                requestDetails.put("repData", parseToHighchartsColumnsFormat(allRows,alc,isMultiCount,rb));
            }
            requestDetails.put("IS_REPORT_RUNNING", isReportRunning);
            requestDetails.put("USER_ID", userId);
            return requestDetails;
    	}
    	catch(Exception e) {
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
        return requestDetails;
    }
    
    /**
     * Same reshaping using the default resource bundle for labels.
     */
    public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows, String alc, boolean isMultiCount) throws Exception{
    	return parseToHighchartsColumnsFormat(allRows, alc, isMultiCount, HDTAuthHandler.getDefaultADSResourceBundle());
    }
	
	/**
	 * Turns row objects into column-wise series, each array starting with its label. For ordinary
	 * rows the axis column (COLUMN_NAME equal to alc) comes first, followed by one series per
	 * other column. For two rows with DATE d1, d2 and SIZE_SUM 5, 7 the result is [["Date", d1,
	 * d2], ["Size", 5, 7]], using translated display names.
	 */
	public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows, String alc, boolean isMultiCount, ADSResourceBundle rb) throws Exception{
    	JSONArray HCCols = new JSONArray();
		if(isMultiCount){
			if(allRows != null && allRows.length()>0) {
				JSONArray rowData = null;
				JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
				int alcInd=-1;
				int innnerLen = tmpCols.length();
				for(int i=0;i<innnerLen;i++){
					// In count mode the label column is the last cell whose COLUMN_DATA is a
					// String; with no such cell, index 0 is used.
					if(tmpCols.getJSONObject(i).get("COLUMN_DATA").getClass().toString().contains("java.lang.String")){
						alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
					}
				}
				for(int i=0;i<allRows.length();i++){
					JSONObject row = allRows.getJSONObject(i);
					JSONArray columns = row.getJSONArray("COLUMNS");
					JSONObject column = columns.getJSONObject((alcInd==-1)?0:alcInd);
					if(rowData == null){
						rowData = new JSONArray();
						// The label series starts with the literal key COLUMN_DISPLAY_NAME rather
						// than a translated title.
						rowData.put("COLUMN_DISPLAY_NAME");
					}
					// Only rows with a count above zero contribute a name, and the count series
					// below filters by the same test, so names and counts stay aligned. Counts 5,
					// 0, 3 for A, B, C give names A and C with counts 5 and 3.
					if(column.getLong("COLUMN_DATA") > 0){
						rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
					}
				}
				HCCols.put(rowData);
				for(int j=0;j<innnerLen;j++){
					if(j!=alcInd){
						rowData = null;
						for(int i=0;i<allRows.length();i++){
							JSONObject row = allRows.getJSONObject(i);
							JSONArray columns = row.getJSONArray("COLUMNS");
							JSONObject column = columns.getJSONObject(j);
							if(rowData == null){
								rowData = new JSONArray();
								// Every count series is titled with the generic count axis label.
								rowData.put(rb.getString("o365.charts.axis_title.count"));
							}
							if(column.getLong("COLUMN_DATA") > 0){
								rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
							}
						}
						HCCols.put(rowData);
					}
				}
			}
		}
		else{
			// The ordinary mode keeps every row, including zero values, and needs a cell whose
			// name equals alc; without one the index stays -1 and the lookup throws.
			if(allRows != null && allRows.length()>0) {
				JSONArray rowData = null;
				JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
				int alcInd=-1;
				int innnerLen = tmpCols.length();
				for(int i=0;i<innnerLen;i++){
					if(tmpCols.getJSONObject(i).getString("COLUMN_NAME").equalsIgnoreCase(alc)){
						alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
					}

				}
				for(int i=0;i<allRows.length();i++){
					JSONObject row = allRows.getJSONObject(i);
					JSONArray columns = row.getJSONArray("COLUMNS");
					JSONObject column = columns.getJSONObject(alcInd);
					if(rowData == null){
						rowData = new JSONArray();
						rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
					}
					// The unformatted value, such as epoch milliseconds for dates, is preferred so
					// the chart gets sortable numbers instead of display text.
					rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
				}
				HCCols.put(rowData);
				for(int j=0;j<innnerLen;j++){
					if(j!=alcInd){
						rowData = null;
						for(int i=0;i<allRows.length();i++){
							JSONObject row = allRows.getJSONObject(i);
							JSONArray columns = row.getJSONArray("COLUMNS");
							JSONObject column = columns.getJSONObject(j);
							if(rowData == null){
								rowData = new JSONArray();
								rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
							}
							rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
						}
						// Each non-axis column becomes its own series, in the order of the first
						// row's cells.
						HCCols.put(rowData);
					}
				}
			}
		}
		return HCCols;
	}
    
    /**
     * Returns the result column names of one report table. With isUI true only visible columns
     * marked FOR_GRAPH are returned; otherwise columns of the report's attributes that are not
     * hidden, plus all hidden columns of that table. A lookup failure is logged and yields an
     * empty list.
     */
    private static ArrayList<String> getTableColumnsforGraph(long reportId,String tableName, boolean isUI)
    {
        ArrayList<String> columns = new ArrayList<>();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), Long.valueOf(reportId), QueryConstants.EQUAL));
        if(isUI){
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "FOR_GRAPH"), true, QueryConstants.EQUAL));
        }
        else{
        	List<Long> attribList = CommandHandler.getAttributes(reportId, false);
        	Long[] attribs = attribList.toArray(new Long[attribList.size()]);
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","ATTRIB_ID"),attribs,QueryConstants.IN));
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","IS_HIDDEN"),false,QueryConstants.EQUAL));
        	Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails","IS_HIDDEN"),true,QueryConstants.EQUAL);
        	crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        	crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL,false));
	    	crit = crit.or(crit1);
        }
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365ReportColumnDetails");
                // Names are returned in persistence row order, and that order decides which column
                // iteration j of the count modes handles.
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    columns.add(columnName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return columns;
    }
    
    /**
     * Lists the ids of a user's dashboard graphs whose model is linked to the given report, by
     * joining O365DashboardGraphs to O365GraphModelsVsReports on GRAPH_MODEL_ID. Unlike the other
     * helpers it is an instance method, and a failure returns the ids collected so far.
     */
    public List<Long> getGraphIdsForReport(long user_id, long report_id){
		List<Long> graphIds = new ArrayList<Long>();
        Connection connection = null;
        DataSet dataset = null;
        try {
        	Table table = Table.getTable("O365DashboardGraphs");
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("O365DashboardGraphs"), Table.getTable("O365GraphModelsVsReports"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), report_id, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), user_id, QueryConstants.EQUAL));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
            	Long graphId = (Long)dataset.getValue("DASHBOARD_GRAPH_ID");
            	graphIds.add(graphId);
			}
        }
        catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
    	finally {
    		// Connection and result set are closed together whether the query succeeded or not.
    		DBUtil.safeClose(connection, dataset);
        }
    	return graphIds;
	}
}
