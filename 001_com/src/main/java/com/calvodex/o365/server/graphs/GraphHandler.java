/*
 * Builds chart data for dashboard graphs and report graphs from stored graph models and their
 * linked reports. getGraphData finds the model through either a dashboard graph id or a report id,
 * then loads the model and its reports with getModel and getReportsList. For each report the user
 * may see, it builds a select query over the report's result tables with joins, aggregation,
 * grouping, filters, sorting and a row range. It runs that query, or a series of count queries in
 * the two COUNT modes, and turns every result row into labelled, formatted cells. The collected
 * rows go either to a processor class named by the model or to parseToHighchartsColumnsFormat,
 * which transposes them into one labelled array per column. setGraphParams and updateDatePick
 * store the date range a real-time dashboard graph was run for.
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
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Handles dashboard and report graphs.
 **/

public class GraphHandler
{
    /**
     * Shared by every static method. getGraphData logs at FINE level the report id of each graph
     * and the SQL text of each query it runs, so raising the level for this logger name shows the
     * generated queries.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
  /**
   * Loads the non-deprecated O365GraphModels row for the id and copies it into a JSON object under
   * short keys. type and axis_label are always set; group_by, ag_type, row_count, axis_title and
   * handler_class are set only when their columns are not null. getGraphData tests the optional
   * keys with has(), so a null column must stay absent rather than be stored as an empty value.
   * When no row matches, including a deprecated model or the default id -1, the result is an empty
   * object.
   */
  public  static JSONObject getModel(Long model_id) throws Exception
    {
        JSONObject model = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),model_id,QueryConstants.EQUAL);
        // Deprecated models are filtered out here, so callers see them exactly as if the id did
        // not exist.
        c = c.and(new Criteria(Column.getColumn("O365GraphModels" , "IS_DEPRECATED"),false,QueryConstants.EQUAL));//No I18N
        DataObject cols = CommonUtil.getPersistence().get("O365GraphModels",c);
        if(!cols.isEmpty())
        {
            Row row=cols.getFirstRow("O365GraphModels");
            // TYPE and AXIS_LABEL_COLUMN are read without a null check, so a row with either
            // column null throws NullPointerException instead of returning a partial model.
            model.put("type",Long.parseLong(row.get("TYPE").toString()));//No I18N
            model.put("axis_label",row.get("AXIS_LABEL_COLUMN").toString());//No I18N
            if(row.get("GROUP_BY")!=null)//No I18N
                model.put("group_by",row.get("GROUP_BY").toString());	//No I18N
            if(row.get("AGGREGATE_TYPE")!=null)//No I18N
                model.put("ag_type",row.get("AGGREGATE_TYPE").toString());	//No I18N
            if(row.get("ROW_COUNT")!=null)//No I18N
                model.put("row_count",Integer.parseInt(row.get("ROW_COUNT").toString()));	//No I18N
            if(row.get("AXIS_TITLE")!=null)//No I18N
                model.put("axis_title",row.get("AXIS_TITLE").toString());	//No I18N
            if(row.get("DATA_PROCESSOR_CLASS")!=null)//No I18N
                model.put("handler_class",row.get("DATA_PROCESSOR_CLASS").toString());	//No I18N
        }
        return model;
    }

    /**
     * Returns one object per O365GraphModelsVsReports row for the model, in the order the
     * persistence layer returns them. Each object holds report_id and, when set, sort_column and
     * isAscending. getGraphData walks this array in order and appends every report's rows to one
     * shared result, so this order is the order of rows in the chart data. An unknown model gives
     * an empty array, and getGraphData then returns no rows.
     */
    public  static JSONArray getReportsList(Long model_id) throws Exception
    {
        JSONArray reports = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports","GRAPH_MODEL_ID"),model_id,QueryConstants.EQUAL);
        DataObject cols = CommonUtil.getPersistence().get("O365GraphModelsVsReports",c);
        if(!cols.isEmpty())
        {
            Iterator iterator = cols.getRows("O365GraphModelsVsReports");
            while(iterator.hasNext())
            {
                JSONObject reportInfo = new JSONObject();
                Row row=(Row)iterator.next();
                // Unboxing cast: REPORT_ID must be a non-null Long in the row.
                long repId= (Long)row.get("REPORT_ID");
                reportInfo.put("report_id",repId);
                if(row.get("SORT_COLUMN")!=null)
                    reportInfo.put("sort_column",row.get("SORT_COLUMN").toString()); //No I18N
                if(row.get("SORT_ORDER")!=null)
                {
                    String order = row.get("SORT_ORDER").toString(); //No I18N
                    // Any value other than "asc" in any letter case means descending: "ASC" gives
                    // true, while "desc" or an empty string give false. When SORT_ORDER is null
                    // the key is absent and getGraphData sorts descending by default.
                    reportInfo.put("isAscending",order.equalsIgnoreCase("asc")?true:false); //No I18N
                }
                reports.put(reportInfo);
            }
        }
        return reports;
    }

    /**
     * Get Dashboard Graph Details (GRAPH_ID, IS_REAL_TIME, GRAPH_MODEL_ID, PERIOD)
     */

    public static JSONObject getDashboardGraphInfo( JSONObject dataModel) throws Exception
    {
        JSONObject graphInfo = new JSONObject();

        Long gId = dataModel.getLong("gId");
        graphInfo.put("GRAPH_ID",gId);
        long modelId = -1;
        // Number of days back from the current time; getGraphData subtracts it from now to build
        // the date range that a real-time graph saves and runs with.
        int nod = 30;
        // Taken from the request rather than from the table, so the same stored graph can be read
        // either in real time or from data already generated.
        boolean isRealtime = dataModel.optBoolean("isRealtime",false);
        graphInfo.put("IS_REAL_TIME",isRealtime);

        Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), gId, QueryConstants.EQUAL); //No I18N
        DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", c);
        if(!cols.isEmpty())
        {
            Row row=cols.getFirstRow("O365DashboardGraphs");
            if(row.get("GRAPH_MODEL_ID")!=null)
                modelId =  Long.parseLong(row.get("GRAPH_MODEL_ID").toString());
            if(row.get("PERIOD")!=null)
                nod = Integer.parseInt(row.get("PERIOD").toString());
        }
        graphInfo.put("GRAPH_MODEL_ID",modelId);
        graphInfo.put("PERIOD",nod);

        return graphInfo;
    }


    /**
     * Get Report Graph Details (REPORT_ID, AXIS_LABEL_COLUMN, GRAPH_MODEL_ID)
     */

    public static JSONObject getReportGraphInfo( JSONObject dataModel) throws Exception
    {
        JSONObject graphInfo = new JSONObject();

        Long repId = dataModel.getLong("report_id");

        long modelId = -1;
        String alc = "-";

        Connection connection = null;
        DataSet dataset = null;

        try
        {
            Table table = Table.getTable("O365ReportGraphs");
            SelectQuery query = new SelectQueryImpl(table);
            //Multiple Join Scenario
            Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"),new String[] { "GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.INNER_JOIN);
            query.addJoin(join);
            // The second join chains from O365GraphModels so the REPORT_ID filter on the mapping
            // table picks the report's graph; both joins are inner, so a model lacking a report
            // graph row or a mapping row drops out of the result.
            join = new Join(Table.getTable("O365GraphModels"), Table.getTable("O365GraphModelsVsReports"),new String[] {"GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports","REPORT_ID"),repId,QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs","GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365GraphModels","AXIS_LABEL_COLUMN"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // The connection and dataset are closed in the finally block. A query failure is
            // printed and rethrown so the caller sees it, while a failure during closing is only
            // printed.
            dataset = relationalAPI.executeQuery(query, connection);

            if (dataset.next())
            {
                // Direct casts: GRAPH_MODEL_ID must come back as a Long and AXIS_LABEL_COLUMN as a
                // String.
                modelId = (Long) dataset.getValue("GRAPH_MODEL_ID");
                alc = (String) dataset.getValue("AXIS_LABEL_COLUMN");
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }finally{
            try {
                if(dataset!=null) dataset.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The result is built after the try so that the defaults are returned when the query finds
        // no row.
        graphInfo.put("REPORT_ID",repId);
        graphInfo.put("AXIS_LABEL_COLUMN",alc);
        graphInfo.put("GRAPH_MODEL_ID",modelId);
        return graphInfo;
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //
    //                  This is used to add and update the saved graph parameters
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    public static void setGraphParams(Long reportId, Long graphId, Long userId, JSONObject json)
    {
        // The three equality criteria form the row key, so when a model has several reports, the
        // rows for one graph and user are kept apart by REPORT_ID.
        Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphParams","GRAPH_ID"),graphId,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams","REPORT_ID"),reportId,QueryConstants.EQUAL)); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphParams","USER_ID"),userId,QueryConstants.EQUAL)); //No I18N
        try
        {

            DataObject obj = CommonUtil.getPersistence().get("O365DashboardGraphParams", crit);  //No i18N
            if(!obj.isEmpty())
            {
                java.util.Iterator iterator = obj.getRows("O365DashboardGraphParams");
                while(iterator.hasNext())
                {
                    Row r = (Row) iterator.next();
                    //Only the date picker parameter is saved
                    if(json.has("datePicked"))  //No i18N
                    {
                        // Every matching row gets the same value; a json without datePicked leaves
                        // them untouched.
                        r.set("CMDLET_PARAM_VALUE", updateDatePick(json));
                        obj.updateRow(r);
                    }
                }
            }
            else
            {
                //Only the date picker parameter is saved
                Row row = new Row("O365DashboardGraphParams");
                // Without datePicked the new row is never added, and the empty DataObject is still
                // handed to update below.
                if(json.has("datePicked"))  //No i18N
                {
                    row.set("USER_ID",userId);
                    row.set("GRAPH_ID",graphId);
                    row.set("REPORT_ID",reportId);
                    row.set("CMDLET_PARAM_VALUE",updateDatePick(json));
                    obj.addRow(row);
                }

            }

            // One write covers both branches, whether rows were updated or one was added.
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns the datePicked entry of json into the text "StartDate <start> -EndDate <end>", with
     * both times formatted in UTC by the pattern MM/dd/yyyy HH:mm:ss a. datePicked is read with
     * getString and parsed again as JSON; its startDate and endDate must be epoch milliseconds in
     * string form. For example, startDate "0" and endDate "86400000" give "StartDate 01/01/1970
     * 00:00:00 AM -EndDate 01/02/1970 00:00:00 AM". A missing key or any parse error yields an
     * empty string.
     */
    public static String updateDatePick(JSONObject json)
    {
        String date = "";
        try
        {
            if(json.has("datePicked")) //No i18N
            {
                String value = json.getString("datePicked"); //No i18N
                JSONObject datePicked = new JSONObject(value);
                String startDate = datePicked.getString("startDate");//No i18N
                String endDate = datePicked.getString("endDate");//No i18N
                // HH is the 24-hour field, so the AM/PM marker follows an hour already in 24-hour
                // form, as in 13:05:00 PM.
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a"); //No I18N
                // The zone is fixed to UTC, so the stored text does not follow the user's time
                // zone.
                sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));   //No i18N
                Date date1 = new Date(Long.parseLong(startDate));
                Date date2 = new Date(Long.parseLong(endDate));
                date = "StartDate " + sdf1.format(date1) + " -EndDate " + sdf1.format(date2);//No I18N //To show saved date picker NO I18N
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * gets the graph data for the reports of the graph model
     *
     */
    public static JSONObject getGraphData(JSONObject requestDetails) throws Exception
    {
        // Convenience overload that localizes with the default resource bundle from
        // HDTAuthHandler.
        return getGraphData(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the chart data for one graph and writes it back into requestDetails, which is also
     * the return value. requestDetails.DATA_MODEL must exist. It carries gId for a dashboard graph
     * or report_id for a report graph, and may carry accId, userId, isRealtime, PARMS and
     * fullScreen. On success requestDetails gains repData, GRAPH_DATA_MODEL and IS_REPORT_RUNNING,
     * and possibly eSTATUS, isDateTime and isSize. Null is returned only when no userId is
     * supplied and no user credential can be read; other failures are printed and rethrown.
     */
    public static JSONObject getGraphData(JSONObject requestDetails, ADSResourceBundle rb) throws Exception
    {
        Long userId = Long.valueOf(-1);
        long gId = -1;
        Long reportGenId = null;
        Long accntId = Long.valueOf(-1);

        boolean isRealtime = false ;
        boolean isReportRunning = false;
        boolean isMultiCount = false;
        boolean isJSONColumn = false;
        // Model id -1 and a 30-day period are the same defaults the info methods use when nothing
        // is stored.
        long GRAPH_MODEL_ID = -1;
        int nod = 30;
        // Marks the report-graph path. It later decides how the report generation id is looked up,
        // which running-state suffix is checked and whether graph parameters are saved.
        boolean for_report = false;
        // Axis label column; the default "-", together with a COUNT aggregate, selects the
        // multi-count mode below.
        String alc = "-";

        // Collects the formatted rows of every report and every query pass; the whole array goes
        // to the processor class or the column formatter at the end.
        JSONArray allRows = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;



        try
        {
            JSONObject dataModel = requestDetails.getJSONObject("DATA_MODEL");//No i18N
            // The presence of gId alone decides the path: any request without it is treated as a
            // report graph and must then carry report_id.
            if(dataModel.has("gId"))
            {
                JSONObject graphInfo = getDashboardGraphInfo(dataModel);
                gId = graphInfo.getLong("GRAPH_ID");
                isRealtime = graphInfo.getBoolean("IS_REAL_TIME");
                GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
                nod = graphInfo.getInt("PERIOD");
            }else {
                for_report = true;
                JSONObject graphInfo = getReportGraphInfo(dataModel);
                GRAPH_MODEL_ID = graphInfo.getLong("GRAPH_MODEL_ID");
                alc = graphInfo.getString("AXIS_LABEL_COLUMN");
            }

            if(dataModel.has("accId")) {
                accntId = dataModel.getLong("accId");//No i18N
            }else{
                // Without accId the default account is used, and that id scopes every query
                // through O365_ACCOUNT_ID.
                accntId = Office365Handler.getDefaultAccountId();
            }

            if(dataModel.has("userId")){//No i18N
                userId = dataModel.getLong("userId");//No i18N
            }
            else
                try
                {
                    // Falls back to the logged-in user; if that lookup throws, the method returns
                    // null before any query is built.
                    userId = AuthUtil.getUserCredential().getUserId();
                }
                catch (Exception e)
                {
                    return null;
                }

            JSONObject model = getModel(GRAPH_MODEL_ID);

            // The model's own axis label overrides the value from getReportGraphInfo, so that
            // value only counts when the model row is missing.
            if(model.has("axis_label"))
                alc = model.getString("axis_label");

            JSONArray reports = getReportsList(GRAPH_MODEL_ID);

            String agg_type = null;
            if(model.has("ag_type"))
                agg_type = model.getString("ag_type");
            // Three modes follow from the model. COUNT with axis label "-" selects the multi-count
            // mode, which runs one count query per graph column. COUNT with "*" selects the
            // JSON-column mode, which counts license services inside a text column. Anything else,
            // including SUM or no aggregate, builds one regular query per report. For example,
            // ag_type "count" with axis_label "-" sets isMultiCount, while "SUM" with "USER_NAME"
            // sets neither flag.
            if(agg_type != null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("-"))
            {
                isMultiCount = true;
            }
            else if(agg_type != null && agg_type.equalsIgnoreCase("COUNT") && alc.equalsIgnoreCase("*"))
            {
                isJSONColumn = true;
            }



            // The range ends now and starts nod days earlier; a 30-day period starts 30 days
            // before this instant. It is computed once and reused for every report in the loop.
            Date endDate = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTime(endDate);
            cal.add(Calendar.DATE, -nod);
            Date startDate = cal.getTime();
            // The managed-object filter is allowed when the user license count is not -1, or when
            // the account's LICENSE_MANAGED parameter is anything but "false"; the parameter reads
            // as "false" when unset.
            Boolean allowManageCrit = (LicenseHandler.getUserLicenseCount().longValue() != -1 || !ProductHandler.getParam("LICENSE_MANAGED",accntId, null, "false").equals("false"));

            // Each report linked to the model is processed on its own, and its rows are appended
            // to allRows in report order.
            for(int r = 0 ; r<reports.length();r++)
            {
                JSONObject report_obj = reports.getJSONObject(r);
                Long report_id = report_obj.getLong("report_id");// for report

                // A report the user is not delegated for is skipped. The error text is written to
                // eSTATUS, but the remaining reports still run, so a graph can return partial data
                // together with an error.
                if (!RoleHandler.isDelegatedReport(userId,report_id, accntId)){
                    requestDetails.put("eSTATUS",rb.getString("o365.restapi.error.api_not_allowed_for_user"));//No i18N
                    continue;
                }


                String sortCol = "";//No I18N
                String sortTable = "";//No I18N
                Column sortColObj = null;
                logger.fine("Graph data being generated for REPORT_ID:"+report_id);//No I18N


                // In real-time mode the report is run now over the computed range, and
                // IS_REPORT_RUNNING is reported as true without checking the run; otherwise the
                // running state is only looked up.
                if(isRealtime)
                {
                    //To add param
                    //Created the dateValue to emulate the manner in which date is picked from the web client
                    String js = "{\"datePicked\":{"+"\"startDate\":\""+startDate.getTime() + "\",\"endDate\":\""+endDate.getTime()+"\"}}";//No i18N
                    JSONObject json = new JSONObject(js);
                    // Only dashboard graphs store the range; report graphs skip setGraphParams.
                    if(!for_report) {
                        if(dataModel.has("userId")){//No i18N
                            setGraphParams(report_id, gId, dataModel.getLong("userId"), json);
                        }
                        else
                            setGraphParams(report_id, gId, AuthUtil.getUserCredential().getUserId() , json);
                    }

                    //Run the report for the graph
                    JSONObject execReportDetails = new JSONObject();
                    execReportDetails.put("REPORT_ID",report_id);//No I18N
                    execReportDetails.put("O365_ACCOUNT_ID",accntId);//No I18N
                    execReportDetails.put("USER_ID",userId);//No I18N
                    execReportDetails.put("IS_GRAPH",true);//No I18N
                    execReportDetails.put("GRAPH_ID",gId);//No I18N
                    execReportDetails.put("IS_REPORT_GRAPH",for_report);//No I18N
                    execReportDetails.put("IS_REAL_TIME",true);//No I18N

                    // The same user, account and graph id are passed here and to the report
                    // generation lookups below.
                    ReportHandler.executeReport(execReportDetails);
                    isReportRunning = true;
                }
                else{
                    // A non-real-time graph only checks whether a run is in progress for this
                    // user, account and report, with the suffix "_REPORT" or "_GRAPH" telling
                    // report-graph runs from dashboard-graph runs.
                    isReportRunning = AbstractListener.isReportRunningForUser(userId,accntId,report_id,(for_report?"_REPORT":"_GRAPH"));//No I18N
                }

                // Each entry names a RESULT_TABLE_NAME and how it joins, through JOIN_TYPE,
                // JOIN_TABLE_NAME, JOIN_COLUMN and RESULT_TABLE_COLUMN; the same list drives the
                // joins in all three modes.
                JSONArray tableList = AttributeHandler.getTableDetails(report_id,Boolean.valueOf(true));
                ArrayList<String> allColumns = new ArrayList<String>();//To know the column names of the return object array for both scenarios (hidden column at some instance)
                // Rows are read from the shared result table unless the report type below keeps
                // its rows in its own base table.
                String queryBaseTable = "O365ObjectReportResult";//No I18N
                Criteria queryCriteria = null;

                            // From the report row: OBJECT_IDENTIFIER_COLUMN_NAME is the per-object
                            // key the multi-count mode groups on. BASE_TABLE_NAME supplies the
                            // O365_ACCOUNT_ID filter and the columns counted in the count modes,
                            // and REPORT_NAME decides whether the managed filter applies.
                            DataObject reportDetails = ReportHandler.getReportDetails(report_id);
                            Row reportRow =  reportDetails.getFirstRow("O365Reports");
                            String resultCol= (String)reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME"); //No I18N
                            String baseTable= (String)reportRow.get("BASE_TABLE_NAME");//No I18N
                            String reportName= (String)reportRow.get("REPORT_NAME"); //No I18N

                if(for_report)
                {
                    // GET_PREV_REPORT in PARMS asks for the previous generation of the report
                    // instead of the latest; reportGenId stays null when no generation is found.
                    Boolean getPrevReport = false;
                    if(dataModel.has("PARMS"))
                        getPrevReport = dataModel.getJSONObject("PARMS").has("GET_PREV_REPORT")?dataModel.getJSONObject("PARMS").getBoolean("GET_PREV_REPORT"):false;
                    JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(report_id, userId, accntId, false,gId,getPrevReport);
                    reportGenId = repGenDetails.has("REPORT_GENERATION_ID")?repGenDetails.getLong("REPORT_GENERATION_ID"):null;
                }
                else
                    reportGenId = ReportsActionHandler.getReportGenId(report_id,userId,accntId,true,Long.valueOf(gId), false);//Creating report generation id for run report for graph

                String reportType = (String)reportRow.get("OBJECT_TYPE");//No I18N
                String reportTypeDetails = (String)reportRow.get("OBJECT_TYPE_DETAILS");//No I18N
                // Unified and admin audit logs and the mail traffic summary are read straight from
                // their base table and scoped only by account. Every other report is read from
                // O365ObjectReportResult for one report generation and the account, so its graph
                // shows the rows of that run.
                if(reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") || reportTypeDetails.equalsIgnoreCase("ADMIN_AUDIT_LOG") || (reportType.equalsIgnoreCase("MAIL_TRAFFIC") && reportTypeDetails.equalsIgnoreCase("MAIL_TRAFFIC_SUMMARY")))
                {
                    queryBaseTable = baseTable;
                    queryCriteria = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
                }
                else
                {
                    queryCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(baseTable,"O365_ACCOUNT_ID"),accntId,QueryConstants.EQUAL));//To get only the records of the report based on account Id
                }

                Table table = Table.getTable(queryBaseTable);
                SelectQuery query = new SelectQueryImpl(table);

                // In the regular mode the joins and select list are built once here; the count
                // modes build theirs per pass inside the loop further down.
                if (!isMultiCount && !isJSONColumn){
                    for(int i=0; i<tableList.length(); i++){
                        JSONObject tableObj = tableList.getJSONObject(i);
                        Long joinType = tableObj.getLong("JOIN_TYPE");//No i18N
                        String tableName = tableObj.getString("RESULT_TABLE_NAME");//No i18N

                        // Joins are added for every table, except that in UNIFIED_AUDIT_LOG
                        // reports and MAIL_TRAFFIC_SUMMARY reports a table whose JOIN_TYPE is -1
                        // gets no join.
                        if( (!reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") && !reportTypeDetails.equalsIgnoreCase("MAIL_TRAFFIC_SUMMARY")) || !joinType.equals(-1L)) {
                            //Multiple Join Scenario
                            Join join = null;
                            // JOIN_TYPE codes: 1 left-joins JOIN_TABLE_NAME to RESULT_TABLE_NAME,
                            // 2 left-joins the other way round, and 3 and 4 do the same as inner
                            // joins.
                            if (joinType.equals(1L))
                                join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);//No i18N
                            else if (joinType.equals(2L))
                                join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);//No i18N
                            else if (joinType.equals(3L))
                                join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);//No i18N
                            else if (joinType.equals(4L))
                                join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);//No i18N
                            query.addJoin(join);
                        }


                        // Only visible columns flagged FOR_GRAPH for this table are selected, in
                        // the order the column details are returned.
                        ArrayList<String> columns = getTableColumnsforGraph(report_id,tableName,true);
                        for(int j=0;j<columns.size();j++)
                        {

                            String columnName = columns.get(j);
                            Column selCol = null;
                            // When DATE is the group-by column it is selected as CAST(... AS
                            // DATE), so timestamps of one day fall into one group; the GROUP BY
                            // and the sort built later use the same cast.
                            if(model.has("group_by") && model.getString("group_by").equalsIgnoreCase(columnName) && columnName.equalsIgnoreCase("DATE") ) {

                                selCol = Column.createFunction("CAST", new Object[]{Column.getColumn(tableName, columnName), new Function.ReservedParameter("DATE")}); //No i18N
                                ((Function)selCol).setType(Types.DATE);
                            }else
                                selCol = Column.getColumn(tableName, columnName);
                            boolean dontAdd = false;

                            // allAgg is true for every column that is not the model's group-by
                            // column, and for every column when the model has no group_by.
                            boolean allAgg = model.has("group_by") ? !model.getString("group_by").equalsIgnoreCase(columnName) : true;
                            String group_by = (model.has("group_by")?model.getString("group_by"):"");//No I18N
                            // A column is aggregated when an aggregate type is set and the column
                            // is either not the axis label, or is the axis label that is also the
                            // group-by column. Example: with SUM, axis label USER_NAME and no
                            // group_by, the columns USER_NAME and SIZE give a plain USER_NAME and
                            // SUM(SIZE) aliased SIZE_SUM.
                            if( (agg_type!=null) && ((!columnName.equalsIgnoreCase(alc)) || (columnName.equalsIgnoreCase(alc) && alc.equalsIgnoreCase(group_by))) && (allAgg || (!allAgg && (alc.equalsIgnoreCase(group_by)))))
                            {
                                Column agg_column = selCol;
                                // SUM selects only the summed value, not the raw column, and the
                                // axis label column is never summed.
                                if(agg_type.equalsIgnoreCase("SUM") && !columnName.equalsIgnoreCase(alc)){//No i18N
                                    agg_column = Column.getColumn(tableName, columnName).summation();
                                    agg_column.setColumnAlias(columnName+"_"+agg_type);  //No I18N
                                }
                                else if(agg_type.equalsIgnoreCase("COUNT"))//No I18N
                                {
                                    // COUNT selects the raw value, or its DATE cast, and also the
                                    // count aliased <column>_COUNT, so both names are added to
                                    // allColumns.
                                    if(selCol instanceof Column){
                                        agg_column = Column.getColumn(tableName, columnName).count();
                    				}
                                    else if(selCol instanceof Function){
                                        agg_column = selCol.count();
                    				}
                                    agg_column.setColumnAlias(columnName+"_"+agg_type); //No I18N
                                    query.addSelectColumn(selCol);
                                    if(!dontAdd)
                                    	allColumns.add(columnName);
                                }
                                else
                                {
                                    // Any other aggregate type selects the plain column below and
                                    // records it as the default sort column.
                                    sortCol = columnName;
                                    sortTable = tableName;
                                }
                                query.addSelectColumn(agg_column);
                                // The last aggregated column is kept as the fallback sort for when
                                // no sort table and column end up recorded.
                                sortColObj = (Column)agg_column.clone();
                                if(!dontAdd)
                                	allColumns.add(columnName+"_"+agg_type); //No I18N
                            }
                            else{
                                // Plain columns are selected as they are, and each one overwrites
                                // the default sort column, so the last plain column of the last
                                // table wins.
                                query.addSelectColumn(selCol);
                                sortCol = columnName;
                                sortTable = tableName;
                                if(!dontAdd)
                                	allColumns.add(columnName);
                            }
                }

                // To apply managed filter
                if(((tableName.equalsIgnoreCase("O365Mailboxes") && !(reportName.equalsIgnoreCase("O365_MAILBOXES") || reportName.equalsIgnoreCase("ROOM_MAILBOXES") || reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") || reportName.equalsIgnoreCase("USER_WITH_PHOTO"))) || (tableName.equalsIgnoreCase("O365Users") && !(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") )))
						&& allowManageCrit)
						{
							// For mailbox and user tables, except for the report names listed in
							// the condition, and only when allowed, rows are limited to MANAGED =
							// true. The MANAGED column is selected and, when the model groups,
							// added to the GROUP BY so the non-aggregated select column is also
							// grouped. The formatting loop later drops it from the output.
							query.addSelectColumn(Column.getColumn(tableName,"MANAGED"));
							allColumns.add("MANAGED");
							queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName,"MANAGED"),true,QueryConstants.EQUAL));
							if(model.has("group_by"))
							{
								// In the regular mode no GROUP BY has been set yet at this point
								// unless an earlier table already added MANAGED, so the list
								// usually starts empty.
								List<Column> groupCol = query.getGroupByClause() != null ?query.getGroupByClause().getGroupByColumns() : new ArrayList<Column>();
								groupCol.add(Column.getColumn(tableName,"MANAGED"));

								GroupByClause gr = new GroupByClause(groupCol );
								query.setGroupByClause(gr);
							}
						}
                }
            }

//To handle report filters
		    JSONObject reqDet = null;
			
			// PARMS entries arrive as JSON text and are replaced in place by parsed arrays and
			// objects before getReportCriteria reads them.
			if(dataModel.has("PARMS")) //To get filter details //No i18N
			    {
			        reqDet = dataModel.getJSONObject("PARMS");//No i18N
			
			        if(reqDet.has("SEARCH_ARRAY")){//No i18N
			            reqDet.put("SEARCH_ARRAY" , new JSONArray(reqDet.getString("SEARCH_ARRAY"))); //No i18N
			        }
			
			        if(reqDet.has("DB_FILTER_ARRAY")){//No i18N
			            reqDet.put("DB_FILTER_ARRAY" ,  new JSONArray(reqDet.getString("DB_FILTER_ARRAY"))); //No i18N
			        }
			        
			        if(reqDet.has("CUSTOM_PARAMS")){//No i18N
			            reqDet.put("CUSTOM_PARAMS" ,  new JSONObject(reqDet.getString("CUSTOM_PARAMS"))); //No i18N
			        }
			
			        if(reqDet.has("FILTER_ARRAY"))//No i18N
			            reqDet.put("FILTER_ARRAY" , new JSONArray(reqDet.getString("FILTER_ARRAY")));//No i18N
			        
			        if(reqDet.has("LICENSE_SERVICE_FILTER"))//No i18N
			            reqDet.put("LICENSE_SERVICE_FILTER" , new JSONObject(reqDet.getString("LICENSE_SERVICE_FILTER")));//No i18N
			    }
			    else{
			        // Without PARMS only the saved-report flag is passed, so no user search or
			        // filter applies.
			        reqDet = new JSONObject();
			        reqDet.put("IS_SAVED_REPORT",(Boolean)reportRow.get("IS_SAVED_REPORT")); //NO I18N
			    }
			    // Set after both branches so it names the report of the current loop pass.
			    reqDet.put("REPORT_ID",report_id); //NO I18N
				    
                // Applies the report's UPN_FILTERS components by default: their COLUMN_ID values
                // are collected, and a DOMAIN default value sets IS_DOMAIN. The filter is added
                // with the user's delegated domains only when at least one such component exists
                // and the request did not bring its own UPN_FILTER.
                JSONArray reportInputs = ReportConfiguration.getUIComponentDetails(report_id,userId,accntId);
				if(reportInputs != null && reportInputs.length() > 0) {
							JSONObject upnFilters = new JSONObject();
							JSONArray columnIds = new JSONArray();
							for (int i= 0 ; i < reportInputs.length();i++) {
								JSONObject component = reportInputs.getJSONObject(i);
								//Only UPN filters are applied here
								if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS")) {
									//filtered by the report column id
									columnIds.put(component.getLong("COLUMN_ID"));
									//domain and delegated domain filter is to be applied. use the default value to get the option
									if(component.has("DEFAULT_VALUE") && component.getString("DEFAULT_VALUE").equalsIgnoreCase("DOMAIN")) {
										upnFilters.put("IS_DOMAIN", true);//No I18N
									}
								}
							}
							if(columnIds.length() > 0 && !reqDet.has("UPN_FILTER")) { //No I18N
								upnFilters.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(userId, accntId)); //No I18N
								upnFilters.put("COLUMN_IDS", columnIds); //No I18N
								reqDet.put("UPN_FILTER",upnFilters);  //No I18N
							}
						  }  
				// The report's own filters are ANDed onto the account and generation criteria; a
				// null result adds nothing.
				Criteria reportCriteria =  ReportsActionHandler.getReportCriteria(report_id, reqDet,null);
				if(reportCriteria!=null)
					queryCriteria = queryCriteria.and(reportCriteria);

				query.setCriteria(queryCriteria);
				// When the base table's primary key spans more than one column, the query is made
				// DISTINCT.
				if(new Row(baseTable).getPKColumns().size() > 1)
					query.setDistinct(true);
				
				//'sortCol' has the name of the column on which sorting has to be applied. If nothing is provided, then column used to aggregate (sum) data is used
                Long sortColId=null;
                // Sorting is set only in the regular mode. The order is descending unless the
                // report entry says isAscending. The sort target is, in order of preference, the
                // column named by the entry's sort_column, then the sortTable and sortCol recorded
                // while building the select, then the saved aggregate column sortColObj.
                if(!isMultiCount && !isJSONColumn){
                    Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), report_id, QueryConstants.EQUAL);
                    boolean isSortAsc = false;
                    if(Boolean.valueOf(report_obj.has("isAscending")).booleanValue())//No i18N
                        isSortAsc = report_obj.getBoolean("isAscending");//No I18N
                    if(report_obj.has("sort_column")){//No i18N
                        // The column id is compared as a string and also parsed to a long, so
                        // sort_column must be numeric text.
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (String) report_obj.get("sort_column"), QueryConstants.EQUAL));//No i18N
                        sortColId = Long.parseLong((String) report_obj.get("sort_column"));//No i18N
                        DataObject sortObj= CommonUtil.getPersistence().get("O365ReportColumnDetails", sortC);  //No i18N
                        if(!sortObj.isEmpty())
                        {
                            Row sortR=sortObj.getFirstRow("O365ReportColumnDetails");
                            // The column details row gives the real result table and column for
                            // the chosen id, replacing the defaults picked while building the
                            // select.
                            sortCol = (String)sortR.get("RESULT_COLUMN_NAME");//No i18N
                            sortTable = (String)sortR.get("RESULT_TABLE_NAME");//No i18N
                            sortColId = (Long)sortR.get("COLUMN_ID");//No i18N
                            if(!report_obj.has("sort_column") && ((Long)sortR.get("COLUMN_DATA_TYPE")).equals(3L))//No i18N
                                isSortAsc=false;
                        }
                    }
                    SortColumn sort1= null;
                    if (sortTable.equalsIgnoreCase("") || sortCol.equalsIgnoreCase("")) //No i18N
                    {
                        sort1= new SortColumn(sortColObj,isSortAsc);
                    }
                    else
                    {
                        // Sorting on the DATE group-by column uses the same CAST as the select and
                        // GROUP BY, so the sort key matches a grouped value.
                        if(model.has("group_by") && model.getString("group_by").equalsIgnoreCase(sortCol) && sortCol.equalsIgnoreCase("DATE")){  //No i18N
                            Function sortColFn = Column.createFunction("CAST", new Object[]{Column.getColumn(sortTable,sortCol), new Function.ReservedParameter("DATE")});//No i18N
                            sortColFn.setType(Types.DATE);
                            sort1= new SortColumn(sortColFn, isSortAsc);
                        }else
                            sort1= new SortColumn(Column.getColumn(sortTable,sortCol), isSortAsc);
                    }
                    query.addSortColumn(sort1);
                }

                // obj1 holds every column detail of the report. It is reused for the group-by
                // table lookup, for the multi-count grouping and for the display name of each
                // output cell.
                String columnTable = "O365ReportColumnDetails";//No I18N
                Criteria c = new Criteria(Column.getColumn(columnTable, "REPORT_ID"), report_id, QueryConstants.EQUAL);
                DataObject obj1= CommonUtil.getPersistence().get(columnTable, c);  //No i18N

                // The model's group-by column is appended after any MANAGED column already
                // grouped, and a DATE group is cast to DATE.
                if(model.has("group_by"))
                {

                    List<Column> groupList = query.getGroupByClause() != null ?query.getGroupByClause().getGroupByColumns() : new ArrayList<Column>();

                    //Date Column Group by
                    String gbc = model.getString("group_by");
                    Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),gbc,QueryConstants.EQUAL);
                    // The group_by name must match a RESULT_COLUMN_NAME in this report's column
                    // details, whose row supplies the table that qualifies the column.
                    Row defColRow = obj1.getRow("O365ReportColumnDetails",cnew);
                    Column gbcObj = new Column((String)defColRow.get("RESULT_TABLE_NAME"), gbc);
                    if(gbc.equalsIgnoreCase("DATE"))
                    {
                        Function castDate = Column.createFunction("CAST", new Object[]{gbcObj, new Function.ReservedParameter("DATE")});//No i18N
                        castDate.setType(Types.DATE);
                        groupList.add(castDate);
                    }
                    else
                        groupList.add(gbcObj);

                  GroupByClause gr = new GroupByClause(groupList );
                  query.setGroupByClause(gr);
                }

                if(!isMultiCount && !isJSONColumn)
                {
                // The regular mode returns only the first page: the range starts at 1 + count*page
                // - count, which is 1 for page 1, and holds count rows. Without row_count, count
                // is the full result size, so all rows come back; with row_count 10 the range
                // covers rows 1 to 10.
                int count = ReportHandler.getQueryResultCount(query);
                if(model.has("row_count"))
                	count = (Integer)model.get("row_count");
                int page = 1;//getting only the first page
                Range ra = new Range(( (1 + ((count) * (page ))) - (count)), count);
                query.setRange(ra);
                }

                // j is the column index shared by the passes of the do-while. The regular mode
                // runs the body once, because the loop repeats only in the count modes. Those
                // modes take column j of the base table on each pass and leave through the break
                // once j reaches the column count.
                int j = 0;
                do
                {
                // Each pass works on a clone, so joins, select columns and criteria added for one
                // column do not carry into the next pass.
                SelectQuery squery =(SelectQueryImpl) query.clone(); // clone of the query
                Criteria multiCountCrit = null;
                UnionQuery uq = null;
                SelectQuery prevQuery = null;

                // Multi-count pass: every join from the table list is added to the clone, and the
                // managed filter is ANDed into queryCriteria for mailbox and user tables under the
                // same rules as the regular mode.
                if(isMultiCount)
                {
                    // Rebuilt on each pass to match only this pass's select list.
                    allColumns = new ArrayList<String>();
                    for(int tlin=0; tlin<tableList.length(); tlin++)
                    {
                        JSONObject tableObj = tableList.getJSONObject(tlin);
                        Long joinType = tableObj.getLong("JOIN_TYPE");//No i18N
                        String tableName = tableObj.getString("RESULT_TABLE_NAME");//No i18N

                        //Multiple Join Scenario
                        Join join = null;
                        if(joinType.equals(1L))
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),new String[]{tableObj.getString("JOIN_COLUMN")},new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);//No i18N
                        else if(joinType.equals(2L))
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);//No i18N
                        else if(joinType.equals(3L))
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),new String[]{tableObj.getString("JOIN_COLUMN")},new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);//No i18N
                        else if(joinType.equals(4L))
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);//No i18N
                        squery.addJoin(join);

                        if(((tableName.equalsIgnoreCase("O365Mailboxes") && !(reportName.equalsIgnoreCase("O365_MAILBOXES") || reportName.equalsIgnoreCase("ROOM_MAILBOXES") || reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") || reportName.equalsIgnoreCase("USER_WITH_PHOTO"))) || (tableName.equalsIgnoreCase("O365Users") && !(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("RECENTLY_DELETED_USER"))))
						&& allowManageCrit)
						{
						  queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
						}

                    }
					// Column details are read again on each pass and indexed by j, so their order
					// must stay the same from one call to the next.
					ArrayList<String> columns = getTableColumnsforGraph(report_id, baseTable, true);
                    if (j >= columns.size()) {
                        break;
                    }
                    String columnName = columns.get(j);
                    Column selCol = Column.getColumn(baseTable, columnName);
                    boolean dontAdd = false;
                    boolean allAgg = model.has("group_by") ? !model.getString("group_by").equalsIgnoreCase(columnName) : true;
                    // Every column other than the axis label and the group-by column is counted
                    // per object. The inner query selects the column, its count and the object
                    // identifier, groups by the column and the identifier, and keeps the values
                    // "True" or "Success"; the outer count then gives the number of such groups.
                    // If three objects hold True and one holds Success, the pass yields 4.
                    if ((agg_type != null) && (!columnName.equalsIgnoreCase(alc)) && (allAgg)) {
                        Column agg_column = Column.getColumn(baseTable, columnName);
                        if (agg_type.equalsIgnoreCase("SUM")) {
                            agg_column = Column.getColumn(baseTable, columnName).summation();
                            agg_column.setColumnAlias(columnName + "_" + agg_type);  //No I18N
                        } else if (agg_type.equalsIgnoreCase("COUNT"))//No i18N
                        {
                            agg_column = Column.getColumn(baseTable, columnName).count();
                            agg_column.setColumnAlias(columnName + "_" + agg_type); //No I18N
                            squery.addSelectColumn(selCol);
                            if (!dontAdd)
                                allColumns.add(columnName);
                        }
                        squery.addSelectColumn(agg_column);
                        if (!dontAdd)
                            allColumns.add(columnName + "_" + agg_type); //No I18N

                        List<Column> groupList = new ArrayList<Column>();

                        String gbc = columnName;
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), gbc, QueryConstants.EQUAL);
                        Row defColRow = obj1.getRow("O365ReportColumnDetails", cnew);
                        groupList.add(new Column((String) defColRow.get("RESULT_TABLE_NAME"), gbc));
                        // Grouping by the identifier makes each object count once per value,
                        // however many joined rows it has.
                        groupList.add(Column.getColumn(baseTable, resultCol));

                        GroupByClause gr = new GroupByClause(groupList);
                        squery.setGroupByClause(gr);

                        multiCountCrit = new Criteria(Column.getColumn((String) defColRow.get("RESULT_TABLE_NAME"), gbc), "True", QueryConstants.EQUAL);
                        multiCountCrit = multiCountCrit.or(new Criteria(Column.getColumn((String) defColRow.get("RESULT_TABLE_NAME"), gbc), "Success", QueryConstants.EQUAL));

                        // The value filter is ANDed onto a clone, so the queryCriteria shared with
                        // later passes does not gain it.
                        squery.setCriteria(((Criteria) queryCriteria.clone()).and(multiCountCrit));
                        j++;

                    } else {
                        // A column that is not counted, such as the group-by column, is only
                        // selected; its pass has no value filter or GROUP BY, so the outer count
                        // gives the number of rows.
                        squery.addSelectColumn(selCol);
                        if (!dontAdd)
                            allColumns.add(columnName);
                        j++;
                    }
                    // The object identifier is selected on every pass.
                    squery.addSelectColumn(Column.getColumn(baseTable, resultCol));
                }else if (isJSONColumn){
                    // JSON-column pass: the same joins and managed filter are applied, then column
                    // j of the base table, whose text holds the license service entries, is
                    // counted once per service.
                    allColumns = new ArrayList<String>();
                    for(int tlin=0; tlin<tableList.length(); tlin++)
                    {
                        JSONObject tableObj = tableList.getJSONObject(tlin);
                        Long joinType = tableObj.getLong("JOIN_TYPE");//No i18N
                        String tableName = tableObj.getString("RESULT_TABLE_NAME");//No i18N
                        //Multiple Join Scenario
                        Join join = null;
                        if(joinType.equals(1L))
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),new String[]{tableObj.getString("JOIN_COLUMN")},new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);//No i18N
                        else if(joinType.equals(2L))
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);//No i18N
                        else if(joinType.equals(3L))
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),new String[]{tableObj.getString("JOIN_COLUMN")},new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);//No i18N
                        else if(joinType.equals(4L))
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);//No i18N
                        squery.addJoin(join);
                        if(((tableName.equalsIgnoreCase("O365Mailboxes") && !(reportName.equalsIgnoreCase("O365_MAILBOXES") || reportName.equalsIgnoreCase("ROOM_MAILBOXES") || reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") || reportName.equalsIgnoreCase("USER_WITH_PHOTO"))) || (tableName.equalsIgnoreCase("O365Users") && !(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("RECENTLY_DELETED_USER"))))
						&& allowManageCrit)
						{
						  queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
						}
                    }
                    String tableName = baseTable;
                    ArrayList<String> columns = getTableColumnsforGraph(report_id, tableName, true);
                    if (j >= columns.size()) {
                        break;
                    }
                    String columnName = columns.get(j);

                    // Services come from the request's LICENSE_SERVICE_FILTER when it lists any,
                    // after whitespace is stripped from the whole JSON text. Otherwise every
                    // license column from getSelectLicenses is used, fetched in full and sorted.
                    // There are none when that call reports eSTATUS or returns no COLUMNS.
                    JSONArray services = new JSONArray();
                    if(reqDet.has("LICENSE_SERVICE_FILTER") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("SERVICES") && reqDet.getJSONObject("LICENSE_SERVICE_FILTER").getJSONArray("SERVICES").length() > 0)
                    {

                        String serviceList = reqDet.getJSONObject("LICENSE_SERVICE_FILTER").get("SERVICES").toString();
                        serviceList = serviceList.replaceAll("\\s","");
                        services = new JSONArray( serviceList );
                    }
                    // getting all the services when no service is selected
                    else
                    {
                      String navDetails = "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}";
                      // An account id of -1 is passed as null.
                      JSONObject servList = ReportHandler.getSelectLicenses(report_id, accntId.longValue() != -1 ? accntId:null, navDetails);
                      if(!servList.has("eSTATUS") && servList.has("COLUMNS"))
                      {
                        JSONArray sList = new JSONArray(servList.getString("COLUMNS"));
                        JSONArray serviceLicense = new JSONArray();
                        for(int k = 0; k < sList.length(); k++)
                        {
                          serviceLicense.put(sList.getJSONObject(k).getString("COLUMN_ID"));
                        }
                        services = serviceLicense;
                      }
                    }
                    // COMPONENT_CHOICE sets the CapabilityStatus to match and defaults to
                    // "Enabled".
                    String choice = reqDet.has("LICENSE_SERVICE_FILTER") ? (reqDet.getJSONObject("LICENSE_SERVICE_FILTER").has("COMPONENT_CHOICE") ? reqDet.getJSONObject("LICENSE_SERVICE_FILTER").getString("COMPONENT_CHOICE") : "Enabled") : "Enabled";
                    squery.addSelectColumn(Column.getColumn(tableName, columnName));
                    for(int k = 0; k < services.length(); k++)
                    {
                        SelectQuery sq1 =(SelectQueryImpl) squery.clone();
                        // Each service is text of the form plan;license, where index 0 is the
                        // service plan and index 1 the license name; an entry without a semicolon
                        // throws ArrayIndexOutOfBoundsException.
                        String[] licenseName = services.getString(k).split(";");
                        // Builds the text fragment to look for in the column, compared with
                        // comparator code 12. For service "PLAN_A;SKU_B" and the default choice
                        // the fragment is
                        // "CapabilityStatus":"Enabled","LicenseName":"SKU_B","ServicePlanName":"PLAN_A",
                        // quotes included.
                        multiCountCrit = new Criteria(Column.getColumn(tableName, columnName), "\"CapabilityStatus\":\"" + choice + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\"" + licenseName[0] + "\"" , 12);
                        sq1.setCriteria(((Criteria) queryCriteria.clone()).and(multiCountCrit));
                        // Plan names are appended in service order; the formatter labels count row
                        // k with allColumns entry k, so the k-th count row gets the k-th plan
                        // name.
                        allColumns.add(licenseName[0]);
                        // Each filtered query becomes the derived table COUNT_TABLE, wrapped in a
                        // COUNT(*) query that returns one row.
                        DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", sq1);
                        SelectQuery sq = new SelectQueryImpl(derivedTable);
                        Column countColumn = new Column(null,"*");
                        countColumn.setColumnAlias("COUNT_COLUMN"); //No I18N
                        sq.addSelectColumn( countColumn.count());
                        // Chains the per-service counts into one union: the first query is only
                        // kept in prevQuery, the second is unioned with it, and later ones are
                        // appended. With one service uq stays null and prevQuery runs; with none,
                        // squery itself runs.
                        if(k == 1){
                            uq = new UnionQueryImpl( prevQuery, sq , true );
                        }
                        else if(k > 1){
                            uq = uq.union( sq , true );
                        }
                        prevQuery =(SelectQueryImpl) sq.clone();
                    }
                    // Moves to the next base-table column, so the next pass repeats the service
                    // counts for it until the columns run out.
                    j++;
                }
                // A connection is taken on each pass and released in the finally below.
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                try
                {

                    if(isMultiCount)
                    {
                        // The multi-count pass runs as SELECT COUNT(*) over the pass query used as
                        // a derived table, giving one row with one count.
                        DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", squery);
                        SelectQuery sq = new SelectQueryImpl(derivedTable);
                        Column countColumn = new Column(null,"*");
                        countColumn.setColumnAlias("COUNT_COLUMN"); //No I18N
                        sq.addSelectColumn( countColumn.count());
                        logger.fine("SQL Query:"+relationalAPI.getSelectSQL(sq));//No I18N
                        dataSet= relationalAPI.executeQuery(sq, connection);
                    }
                    else if(isJSONColumn)
                    {
                        if(uq!=null) {
                            logger.fine("SQL Query:"+relationalAPI.getSelectSQL(uq));
                            dataSet = relationalAPI.executeQuery(uq, connection);
                        }else if(prevQuery!=null){
                            logger.fine("SQL Query:"+relationalAPI.getSelectSQL(prevQuery));
                            dataSet = relationalAPI.executeQuery(prevQuery, connection);
                        }else {
                            logger.fine("SQL Query:" + relationalAPI.getSelectSQL(squery));
                            dataSet = relationalAPI.executeQuery(squery, connection);
                        }
                    }
                    else{
                        logger.fine("SQL Query:"+relationalAPI.getSelectSQL(query));//No I18N
                        dataSet= relationalAPI.executeQuery(query, connection);
                    }

                    // k numbers the rows of this pass only; in the JSON-column mode it also picks
                    // the plan name for each count row.
                    int k=0;
                    // Formatter in the user's date format and time zone, used for timestamp cells.
                    SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);

                    while (dataSet.next())
                    {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray rows = new JSONArray();
                        // Each result column becomes a cell with COLUMN_NAME, COLUMN_DISPLAY_NAME,
                        // COLUMN_INDEX and COLUMN_DATA, plus UNFORMATED_COLUMN_DATA and type flags
                        // when the value is a timestamp or a size.
                        for(int q=1;q<=dataSet.getColumnCount();q++)
                        {
                            // When the result gives no column name, the name at the same position
                            // in allColumns is used, which relies on allColumns following the
                            // select order.
                            String columName = dataSet.getColumnName(q)!=null ? dataSet.getColumnName(q) :  allColumns.get(q - 1);
                            JSONObject rowData =  new JSONObject();
                            // MANAGED only serves the filter and is left out of the output;
                            // COLUMN_INDEX comes from rows.length(), so indexes stay contiguous
                            // after the skip.
                            if(columName.equalsIgnoreCase("MANAGED"))//Removing the "MANAGED" column from the graph table
                            	continue;
                            rowData.put("COLUMN_NAME",columName);
							if(isJSONColumn)
							{
								// In the JSON-column mode every cell is named and labelled with
								// the plan name of row k.
								columName = allColumns.get(k);
								rowData.put("COLUMN_NAME",columName);
								rowData.put("COLUMN_DISPLAY_NAME",columName);
							}
							else {
							    // Display names come from the report's column details. Names
							    // without a row, such as aggregate aliases like SIZE_SUM, use the
							    // model's axis_title or, failing that, the name itself.
							    Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columName, QueryConstants.EQUAL);
							    Row defColRow = obj1.getRow("O365ReportColumnDetails", cnew);
							    if (defColRow != null)
									rowData.put("COLUMN_DISPLAY_NAME", defColRow.get("COLUMN_DISPLAY_NAME"));
							    else
									rowData.put("COLUMN_DISPLAY_NAME", model.optString("axis_title", columName));
							}
                            rowData.put("COLUMN_INDEX",rows.length()); //No i18n
                            // Non-empty values are formatted by column type and name; null or
                            // empty values go to the placeholders in the else branch.
                            if (dataSet.getValue(q) != null && !dataSet.getValue(q).toString().isEmpty() && dataSet.getValue(q).toString() != null && dataSet.getValue(q).toString() != "") {

                                // Timestamps are shown in the user's format and also kept as epoch
                                // milliseconds for plotting; the request is flagged so the client
                                // knows the data holds dates.
                                if (dataSet.getColumnType(q) == Types.TIMESTAMP)
                                {
                                    requestDetails.put("isDateTime",true);
                                    rowData.put("isDateTime",true);
                                    rowData.put("COLUMN_DATA", userDateFormat.format((Timestamp) dataSet.getValue(columName)));
                                    rowData.put("UNFORMATED_COLUMN_DATA", ((Timestamp) dataSet.getValue(columName)).getTime());
                                }
                                else if (columName.equalsIgnoreCase("PROHIBIT_POST_QUOTA") || columName.equalsIgnoreCase("FOLDER_SIZE") || columName.equalsIgnoreCase("SIZE")
                                         || columName.equalsIgnoreCase("INBOUND_SIZE") || columName.equalsIgnoreCase("OUTBOUND_SIZE") || columName.equalsIgnoreCase("MAX_ITEM_SIZE")
                                         || columName.equalsIgnoreCase("ARCHIVE_SIZE") || columName.equalsIgnoreCase("TOTAL_DELETED_SIZE") || columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
                                         || columName.equalsIgnoreCase("MSG_TABLE_SIZE") || columName.equalsIgnoreCase("MSG_AVAIL_SIZE") || columName.equalsIgnoreCase("ATTACH_SIZE")
                                         || columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE") || columName.equalsIgnoreCase("OTHER_TABLES_SIZE") || columName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
                                         || columName.equalsIgnoreCase("MAX_SEND_SIZE") || columName.equalsIgnoreCase("MAX_RECEIVE_SIZE") || columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA")
                                         || columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA") || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA") 
                                         || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA") || columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columName.equalsIgnoreCase("ARCHIVE_QUOTA")
                                         || columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columName.equalsIgnoreCase("TOTAL_DELETED_SIZE") || columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
                                         || columName.equalsIgnoreCase("MAX_ITEM_SIZE") || columName.equalsIgnoreCase("MSG_TABLE_SIZE") || columName.equalsIgnoreCase("MSG_AVAIL_SIZE")
                                         || columName.equalsIgnoreCase("ATTACH_SIZE") || columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE") || columName.equalsIgnoreCase("OTHER_TABLES_SIZE")
                                         || columName.equalsIgnoreCase("OTHER_AVAIL_SIZE") || columName.equalsIgnoreCase("MAX_SEND_SIZE") || columName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
                                         || columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") || columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA") || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")
                                         || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA") || columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columName.equalsIgnoreCase("ARCHIVE_QUOTA")
                                         || columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columName.equalsIgnoreCase("MAILBOX_SIZE") || columName.equalsIgnoreCase("MAX_SIZE"))
                                {
                                    // Size columns must hold Long byte counts. DataHandler turns
                                    // them into a display key resolved through the bundle, and the
                                    // raw bytes are kept as UNFORMATED_COLUMN_DATA so charts plot
                                    // numbers.
                                    requestDetails.put("isSize",true);
                                    rowData.put("isSize",true);
                                    Long sizeInBytes = (Long)dataSet.getValue(q);
                                    String formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
                                    rowData.put("COLUMN_DATA", rb.getString(formatSize));
                                    rowData.put("UNFORMATED_COLUMN_DATA", dataSet.getValue(q));
                                }
                                else if (columName.equalsIgnoreCase("DURATION") || columName.equalsIgnoreCase("MAX_DURATION_IN_MIN") || columName.equalsIgnoreCase("BOOKING_WINDOW_IN_DAYS")
                                         || columName.equalsIgnoreCase("TOTAL_DURATION") || columName.equalsIgnoreCase("DURATION_USED") || columName.equalsIgnoreCase("AVG_DURATION")
                                         || columName.equalsIgnoreCase("SESSSION_DURATION")) {
                                    // Durations are read as Long milliseconds and shown only as
                                    // localized text, with no unformatted value.
                                    Long sizeInMillisec = (Long)dataSet.getValue(columName);
                                    String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
                                    rowData.put("COLUMN_DATA", rb.getString(formatDur));
                                }
                                else if (columName.equalsIgnoreCase("LICENSES") || (reportName.equalsIgnoreCase("LICENSE_DETAILS") && columName.equalsIgnoreCase("OBJECT_ID"))) {  //No i18N
                                    // License SKU identifiers are replaced by their localized
                                    // display names.
                                    String accounSkuId = (String)dataSet.getValue(q);//to change the skuName to valid name
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId)));
                                }
                                else if(columName.equalsIgnoreCase("RECIPIENT_LIMIT"))
                                {
                                    Long limit =(Long) dataSet.getValue(q);
                                    // -1 stands for an unlimited recipient limit and is shown as
                                    // the localized word; other limits stay numeric.
                                    if(limit == -1)
                                    {
                                        rowData.put("COLUMN_DATA",rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited"));//No I18N
                                    }
                                    else
                                        rowData.put("COLUMN_DATA", dataSet.getValue(q));//No I18N
                                }
                                else if(columName.equalsIgnoreCase("LOGON_TYPE"))//No I18N
                                {
                                    // LOGON_TYPE and USER_TYPE hold Long codes that DataHandler
                                    // maps to bundle keys.
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getLogonType((Long)dataSet.getValue(q))));//No I18N
                                }
                                else if(columName.equalsIgnoreCase("USER_TYPE"))//No I18N
                                {
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getUserType((Long)dataSet.getValue(q))));//No I18N
                                }
                                else if(columName.equalsIgnoreCase("CMDLET_PARAMETERS") || columName.equalsIgnoreCase("MODIFIED_PROPERTIES") || columName.equalsIgnoreCase("ACTOR") || columName.equalsIgnoreCase("TARGET"))//NO I18N
                                {
                                    // These columns hold a JSON array of objects and are shown as
                                    // a popup table. The keys of the first element become HEADERS,
                                    // and each element becomes a row of its values in header
                                    // order, so [{"a":1,"b":2},{"a":3,"b":4}] gives HEADERS [a,b]
                                    // and DATA [[1,2],[3,4]]. An element missing one of those keys
                                    // makes get throw, and an empty array is returned as its raw
                                    // text.
                                    JSONArray dataAsArray = new JSONArray((String) dataSet.getValue(q));//NO I18N

                                    if (dataAsArray.length() > 0) {
                                        rowData.put("SHOW_AS_POPUP", true);//NO I18N
                                        JSONObject sampleObject = dataAsArray.getJSONObject(0);
                                        Iterator<String> sampleItr = sampleObject.keys();
                                        JSONArray headers = new JSONArray();

                                        while (sampleItr.hasNext()) {
                                            String key = sampleItr.next();
                                            headers.put(key);

                                        }
                                        JSONObject popupData = new JSONObject();

                                        popupData.put("HEADERS", headers);//NO I18N

                                        JSONArray tableData = new JSONArray();

                                        for (int i = 0; i < dataAsArray.length(); i++) {
                                            JSONArray singleRow = new JSONArray();
                                            for (int ji = 0; ji < headers.length(); ji++) {
                                                singleRow.put(dataAsArray.getJSONObject(i).get(headers.getString(ji)));
                                            }
                                            tableData.put(singleRow);
                                        }
                                        popupData.put("DATA", tableData);//NO I18N

                                        rowData.put("COLUMN_DATA", popupData);//NO I18N
                                    }
                                    else
                                        rowData.put("COLUMN_DATA", dataSet.getValue(q));
                                }
                                else {
                                    rowData.put("COLUMN_DATA",dataSet.getValue(q));
                                }
                            }
                            else {
                                // Empty values: the logon columns show the never-logged-on text
                                // when the value is null, a DOMAIN column shows the
                                // organization-level label, and anything else becomes "-".
                                if(columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columName.equalsIgnoreCase("LAST_LOGON_TIME")) //No i18N
                                    rowData.put("COLUMN_DATA", dataSet.getValue(q) != null ? dataSet.getValue(q) : rb.getString("o365.reports.inactive.never_logged_on"));//No I18N
                                else if (columName.equalsIgnoreCase("DOMAIN"))  //NO I18N
                                    rowData.put("COLUMN_DATA", rb.getString("o365.reports.traffic.organization_level")); //NO I18N                                         
                                else 				
									rowData.put("COLUMN_DATA","-");//No I18N
                            }
                            rows.put(rowData);
                        }
                        // ROW_INDEX restarts at 0 on each pass and each report, so it is unique
                        // only within one query.
                        rowDetails.put("ROW_INDEX",k);
                        rowDetails.put("COLUMNS",rows);
                        allRows.put(rowDetails);
                        k++;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
                finally
                {
                    // Closes this pass's connection and dataset before the next pass or report.
                    DBUtil.safeClose(connection, dataSet);
                }

                } while (isMultiCount || isJSONColumn);
            }

            // fullScreen is echoed back unchanged for the caller.
            if(dataModel.has("fullScreen")){//No i18N
                requestDetails.put("fullScreen",dataModel.getBoolean("fullScreen"));//No i18N
            }
            // The model is returned with the data so the client can read its type, titles and
            // grouping.
            requestDetails.put("GRAPH_DATA_MODEL",model);//No i18N
            // A model naming handler_class hands all rows to that class. The class is loaded by
            // name and built through its public no-argument constructor, and its
            // getProcessedData(JSONArray) must return a JSONArray; any reflection failure
            // propagates to the caller.
            if(model.has("handler_class")){//No i18N
                Class<?> clazz = Class.forName(model.getString("handler_class"));//No i18N
                Constructor<?> ctor = clazz.getConstructor();
                Object handler = ctor.newInstance();
                Method method = clazz.getMethod("getProcessedData", JSONArray.class);//No i18N
                requestDetails.put("repData",(JSONArray)method.invoke(handler,allRows));//No i18N
            }else{
                // JSON-column rows have the same shape as multi-count rows, one count per row, so
                // they share the formatter's multi-count layout.
                if(isJSONColumn)
                {
                    isMultiCount = true;
                }
                requestDetails.put("repData",parseToHighchartsColumnsFormat(allRows,alc,isMultiCount));//No i18N
            }
            // Each processed report overwrites the flag, so it reflects the last report that was
            // not skipped.
            requestDetails.put("IS_REPORT_RUNNING",isReportRunning);//No i18N
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return requestDetails;
    }
    /**
     * Default-bundle overload for callers without a localization bundle.
     */
    public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows,String alc,boolean isMultiCount) throws Exception
    {
        return parseToHighchartsColumnsFormat(allRows, alc, isMultiCount, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Transposes the row objects into one array per output column, each starting with a localized
     * label. The label column index is taken from the first row and used for every row, so all
     * rows must share one column layout. Null or empty allRows gives an empty array.
     */
    public static JSONArray parseToHighchartsColumnsFormat(JSONArray allRows,String alc,boolean isMultiCount,ADSResourceBundle rb) throws Exception
    {
        JSONArray HCCols = new JSONArray();
        // Multi-count layout: the first array holds the literal "COLUMN_DISPLAY_NAME" followed by
        // the display name of each row with a positive count. Each other column gives an array of
        // the localized count title followed by its positive counts. Rows counting 0 are dropped
        // from every array so labels and counts stay aligned: rows A=5, B=0, C=3 give
        // [COLUMN_DISPLAY_NAME, A, C] and [<count title>, 5, 3].
        if(isMultiCount){
            if(allRows!=null && allRows.length()>0)
            {
                JSONArray rowData=null;
                JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");

                int alcInd = -1;
                int innnerLen=tmpCols.length();
                for(int i=0; i<innnerLen;i++){
                    // The label cell is the last cell of the first row whose value is a String;
                    // with none, index 0 is used.
                    if(tmpCols.getJSONObject(i).get("COLUMN_DATA").getClass().toString().contains("java.lang.String")) //No I18N
                        alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
                }
                for(int i=0;i<allRows.length();i++)
                {
                    JSONObject row = allRows.getJSONObject(i);
                    JSONArray columns = row.getJSONArray("COLUMNS");
                    JSONObject column = columns.getJSONObject(alcInd==-1?0:alcInd);
                    if(rowData==null)
                    {
                        rowData = new JSONArray();
                        rowData.put("COLUMN_DISPLAY_NAME"); //No I18N
                    }
                    if(column.getLong("COLUMN_DATA") > 0)
                        rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
                }
                HCCols.put(rowData);
                for(int j=0; j<innnerLen;j++){
                    // Every other column becomes a count series; with alcInd -1 this includes
                    // column 0, which also supplied the labels.
                    if(j!=alcInd)
                    {
                        rowData = null;
                        for(int i=0;i<allRows.length();i++)
                        {
                            JSONObject row = allRows.getJSONObject(i);
                            JSONArray columns = row.getJSONArray("COLUMNS");
                            JSONObject column = columns.getJSONObject(j);
                            if(rowData==null)
                            {
                                rowData = new JSONArray();
                                rowData.put(rb.getString("o365.charts.axis_title.count"));
                            }
                            if(column.getLong("COLUMN_DATA") > 0)
                                rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
                        }
                        HCCols.put(rowData);
                    }
                }

            }

        }
        else
        {
            // Regular layout: the first array is the axis label column, its localized display name
            // followed by its value in every row, and each other column follows in cell order.
            // With axis label USER_NAME and rows (a, 10) and (b, 4) for USER_NAME and SIZE_SUM,
            // the result is [<USER_NAME name>, a, b] then [<SIZE_SUM name>, 10, 4].
            if(allRows!=null && allRows.length()>0)
            {
                JSONArray rowData=null;
                JSONArray tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");

                int alcInd = -1;
                int innnerLen=tmpCols.length();
                for(int i=0; i<innnerLen;i++){
                    // alc must match, ignoring case, the COLUMN_NAME of a cell in the first row;
                    // with no match alcInd stays -1 and getJSONObject(-1) below throws.
                    if(tmpCols.getJSONObject(i).getString("COLUMN_NAME").equalsIgnoreCase(alc))
                        alcInd = tmpCols.getJSONObject(i).getInt("COLUMN_INDEX");
                }

                for(int i=0;i<allRows.length();i++)
                {
                    JSONObject row = allRows.getJSONObject(i);
                    JSONArray columns = row.getJSONArray("COLUMNS");
                    JSONObject column = columns.getJSONObject(alcInd);
                    if(rowData==null)
                    {
                        rowData = new JSONArray();
                        rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));     //No I18N
                    }
                    // The unformatted value is preferred so timestamps and sizes are plotted as
                    // numbers rather than display text.
                    rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
                }
                HCCols.put(rowData);

                for(int j=0; j<innnerLen;j++){
                    if(j!=alcInd)
                    {
                        rowData = null;
                        for(int i=0;i<allRows.length();i++)
                        {
                            JSONObject row = allRows.getJSONObject(i);
                            JSONArray columns = row.getJSONArray("COLUMNS");
                            JSONObject column = columns.getJSONObject(j);
                            if(rowData==null)
                            {
                                rowData = new JSONArray();
                                rowData.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
                            }
                            rowData.put(column.has("UNFORMATED_COLUMN_DATA")?column.get("UNFORMATED_COLUMN_DATA"):column.get("COLUMN_DATA"));
                        }
                        HCCols.put(rowData);
                    }
                }
            }

        }
        return HCCols;
    }


    /**
     * This method gets the columns to be displayed in the graph.
     *
     * @param reportId the report id
     * @return columns
     */
    private static ArrayList<String> getTableColumnsforGraph(long reportId,String tableName,boolean isUI)
    {
        ArrayList<String> columns = new ArrayList<String>();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"), tableName,QueryConstants.EQUAL,false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        if(isUI){
        	// Every caller in this class passes true, so this branch is the one the graph queries
        	// use.
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"),false,QueryConstants.EQUAL));
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","FOR_GRAPH"),true,QueryConstants.EQUAL)); //No I18N
		}
        else
        {
	        List<Long> attribList = CommandHandler.getAttributes(reportId, false);
	        Long[] attribs = attribList.toArray( new Long[attribList.size()] );
	        // The attribute list is turned into an array for the IN criterion.
	        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), (Object[]) attribs, QueryConstants.IN));
	        //also include all the hidden columns of the table
	        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"),false,QueryConstants.EQUAL));
	        Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"),true,QueryConstants.EQUAL);
	        crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
	        crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName,QueryConstants.EQUAL,false));
	        // ORing the hidden-column criterion keeps every hidden column of the table whatever
	        // its attribute.
	        crit = crit.or(crit1);
        }
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);  //No i18N
            if(!obj.isEmpty())
            {
                java.util.Iterator iterator = obj.getRows("O365ReportColumnDetails");
                while(iterator.hasNext())
                {
                    Row r = (Row) iterator.next();
                    String columnName = (String)r.get("RESULT_COLUMN_NAME");
                    columns.add(columnName);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Lists the ids of the user's dashboard graphs whose model is linked to the report, joining
     * O365DashboardGraphs to O365GraphModelsVsReports on GRAPH_MODEL_ID. It is an instance method,
     * unlike the rest of the class. On failure the error is printed and the ids gathered so far
     * are returned, and the finally block still closes the connection.
     */
    public  List<Long> getGraphIdsForReport(long user_id,long report_id)
    {
        List<Long> graphIds = new ArrayList<Long>();
        Connection connection = null;
        DataSet dataset = null;

        try
        {

            Table table = Table.getTable("O365DashboardGraphs");
            SelectQuery query = new SelectQueryImpl(table);
            //Multiple Join Scenario
            Join join = new Join(Table.getTable("O365DashboardGraphs"), Table.getTable("O365GraphModelsVsReports"),new String[] { "GRAPH_MODEL_ID"},new String[] {"GRAPH_MODEL_ID"},Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports","REPORT_ID"),report_id,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365DashboardGraphs","USER_ID"),user_id,QueryConstants.EQUAL));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365DashboardGraphs" , "DASHBOARD_GRAPH_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);


            while (dataset.next())
            {
                // DASHBOARD_GRAPH_ID is the only selected column and is read as a Long.
                Long graphId = (Long) dataset.getValue("DASHBOARD_GRAPH_ID"); //No I18N
                graphIds.add(graphId);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            return graphIds;
        }
        finally
        {
            DBUtil.safeClose(connection,dataset);
        }
        return graphIds;
    }
	
	
}
