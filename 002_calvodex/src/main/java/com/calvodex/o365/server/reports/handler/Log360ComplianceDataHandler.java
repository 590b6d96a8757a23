/*
 * Serves JSON requests from an external compliance client in two families: report queries and
 * report exports. Report queries return one of three things: the list of licensed tenant accounts
 * to choose from, counts for a group of reports, or formatted rows of one report. They first turn
 * the "request" JSON into servlet request attributes (account, time filter, paging), which
 * ReportsAction.getTableData then reads. Exports with EXPORT_REPORT queue one ExportInitializer
 * per authorized report on a shared pool and register each ExportConfig under the caller's export
 * id, with the caller as owner. A later GET_STATUS call by that same user checks those configs
 * and, once none is pending, zips the finished files into the response and forgets the id.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.reports.ReportsAction;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ComplianceDataHandler {
    /**
     * Each catch block in this class logs at INFO level through this shared logger.
     */
    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Processes complaince report requests from Log360 and returns the beautified response with the requested data
     * @param   request         HttpServletRequest contains the request details
     * @param   response        HttpServletResponse to set the response in right format
     * @param   userId          Long value of user id for which the request is generated
     */
    public static void getResponseForLog360Request (HttpServletRequest request, HttpServletResponse response, Long userId) {
        // After the try block this object is always written to the response, even when an
        // exception stops processing midway. A failure therefore returns whatever was put so far,
        // often an empty object. Only the criteria request returns earlier.
        JSONObject responseJSON = new JSONObject();
        // A missing "request" parameter skips all processing, so the body is just the empty JSON
        // object.
        String requestParameter = request.getParameter("request");
        try {
            if(requestParameter != null) {
                // Fetched up front so both the group branch and the single-report branch can check
                // which accounts this user may see for a given report.
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

                JSONObject requestJSON = new JSONObject(requestParameter);

                // A criteria-only request returns the licensed tenant list wrapped under
                // REPORT_CRITERIA and ends here, writing the response itself.
                if(requestJSON.optBoolean("GET_CRITERIA")) {
                    responseJSON.put("REPORT_CRITERIA",getInitialAccountCriteria(userId));
                    CommonUtil.setResponseText(response, responseJSON.toString());
                    return;
                }

                // REPORT_CRITERIA is converted into request attributes that the table-data code
                // reads: account name and id, a one-element time-period filter array, the
                // real-time flags and the paging values.
                if(requestJSON.has("REPORT_CRITERIA")) {
                    JSONObject criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
                    if(criteriaJSON.has("SELECTED_ELEMENTS")) {
                        JSONArray organisationNameArray = criteriaJSON.optJSONArray("SELECTED_ELEMENTS");
                        String organisationName = null;
                        // Only the first selected element is used. When the array is empty or
                        // absent, the name stays null, and getO365AccountId then returns 0 because
                        // no account name equals null.
                        if (organisationNameArray != null && organisationNameArray.length() > 0 ){
                            organisationName = organisationNameArray.getString(0);
                        }
                        request.setAttribute("O365_ACCOUNT_NAME",organisationName);

                        Long o365AccountId = getO365AccountId(organisationName);
                        request.setAttribute("O365_ACCOUNT_ID",o365AccountId);
                    }

                    // Once REPORT_CRITERIA is present, DATE with numeric startDate and endDate is
                    // required. A missing key throws JSONException, which the outer catch logs,
                    // and the reply is then the empty object.
                    JSONObject dateJSON = requestJSON.getJSONObject("DATE");
                    Long startDate = dateJSON.getLong("startDate");
                    Long endDate  = dateJSON.getLong("endDate");


                    // The zone's raw offset is added to both bounds, and daylight saving is not
                    // considered. For "Asia/Kolkata" (+5:30), each bound moves forward by
                    // 19,800,000 ms. TimeZone.getTimeZone returns GMT for an unknown ID, so the
                    // bounds then stay unchanged.
                    if (requestJSON.has("Timezone")) {
                        try {
                            TimeZone timeZone = TimeZone.getTimeZone(requestJSON.getString("Timezone"));
                            startDate = startDate + timeZone.getRawOffset();
                            endDate = endDate + timeZone.getRawOffset();
                        } catch (JSONException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                        }
                    }
                    // The shifted values are added to the same DATE object under upper-case keys;
                    // the original startDate and endDate keys remain beside them.
                    dateJSON.put("START_DATE",startDate);
                    dateJSON.put("END_DATE",endDate);
                    //create db filter array
                    JSONObject dbFilterJSON = new JSONObject();
                    // The filter has no COLUMN_ID yet. It is filled in later, per report, once
                    // that report's time-period column is known from its UI components.
                    dbFilterJSON.put("FILTER_VALUE",dateJSON);
                    dbFilterJSON.put("FILTER_CONDITION",1);
                    dbFilterJSON.put("COMPONENT_NAME","DB_TIME_PERIOD");
                    dbFilterJSON.put("COMPONENT_TYPE","DB_TIME_PERIOD");

                    JSONArray dbFilterArray = new JSONArray();
                    dbFilterArray.put(dbFilterJSON);

                    request.setAttribute("DB_FILTER_ARRAY",dbFilterArray);
                    // GENERATE_NOW marks the call as a real-time initial generation. The status
                    // logic below then reports STARTED whenever IS_REAL_TIME is true, before
                    // looking at the table data.
                    if (requestJSON.optBoolean("GENERATE_NOW", false)) {
                        request.setAttribute("IS_REAL_TIME", true);
                        request.setAttribute("INIT_CALL", true);
                    }

                    try {
                        // The page number is derived from offset and page size. STARTFROM 50 with
                        // LIMIT 25 gives (50/25)+1 = 3. STARTFROM 30 with LIMIT 25 gives page 2,
                        // because integer division truncates 30/25 to 1.
                        Integer startFrom = Integer.parseInt(requestJSON.optString("STARTFROM","0"));
                        Integer limit = Integer.parseInt(requestJSON.optString("LIMIT","25"));

                        int page = (startFrom / limit) + 1;
                        request.setAttribute("ROW_COUNT", limit);
                        request.setAttribute("PAGE", page);

                    }catch(Exception ex) {
                        // A non-numeric value, or a LIMIT of 0 (which divides by zero), lands
                        // here. The fallback page size and page are stored as the strings "25" and
                        // "1".
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        //set the default values of Limit and start from
                        request.setAttribute("ROW_COUNT", "25");
                        request.setAttribute("PAGE", "1");
                    }
                }

                // GROUP_ID requests return per-report counts for a list of reports; otherwise a
                // REPORT_ID request returns the rows of one report.
                if(requestJSON.has("GROUP_ID")) {

                    //Fetch reports in the group
                    if(requestJSON.has("REPORT_LIST")) {
                        JSONArray details = new JSONArray();
                        JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
                        // Each report object gets COUNT added in place and is then appended to the
                        // details array. The loop stops after the first report that leaves the
                        // shared REPORT_STATUS as RUNNING, so the reports after it are not
                        // included in RESPONSE_DATA.
                        for(int i=0;i<reportList.length();i++) {
                            JSONObject report = (JSONObject) reportList.get(i);
                            getReportCount(responseJSON,report,authObject,request,response);
                            details.put(report);
                            if("RUNNING".equalsIgnoreCase(responseJSON.optString("REPORT_STATUS"))){
                                break;
                            }
                        }
                        responseJSON.put("RESPONSE_DATA",details);
                    }

                }else if(requestJSON.has("REPORT_ID")) {  //handling for fetching data
                    // PRODUCT_REPORT_NAME is required here; it is both handed to the table code as
                    // REPORT_NAME and mapped to the internal report id.
                    String reportName = requestJSON.getString("PRODUCT_REPORT_NAME");
                    request.setAttribute("REPORT_NAME",requestJSON.getString("PRODUCT_REPORT_NAME"));
                    Long reportID = ReportHandler.getReportId(reportName);
                    Long accountId = (Long)request.getAttribute("O365_ACCOUNT_ID");
                    // handling for authorized reports
                    if(reportID == null || (!authObject.getAccountsVTsReports(reportID).containsKey(accountId) && !authObject.getAccountsVTsReports(reportID).containsKey(-1L))){
                        responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED",true);
                        responseJSON.put("ROWS",new JSONArray());
                        responseJSON.put("COUNT", 0L);

                    }else{

                        // VIEW_FIELDS narrows the displayed columns. If none of the names match a
                        // stored column for this report, DISPLAY_COLUMNS is left unset.
                        if(requestJSON.has("VIEW_FIELDS")){
                            List<Long> columnIdsList = getColumnDetails(requestJSON, reportID);
                            if(columnIdsList.size() > 0){
                                request.setAttribute("DISPLAY_COLUMNS", columnIdsList);
                            }
                        }

                        // Only the first DB_TIME_PERIOD component is used; its COLUMN_ID tells the
                        // shared date filter which column to apply to. For a report without such a
                        // component, IS_DB_FILTER is never set.
                        JSONArray uiComponentsArray = ReportConfiguration.getUIComponents(reportID,false);
                        for(int i=0;i<uiComponentsArray.length();i++) {
                            JSONObject componentJSON = uiComponentsArray.getJSONObject(i);
                            String componentType = componentJSON.getString("COMPONENT_TYPE");
                            if("DB_TIME_PERIOD".equalsIgnoreCase(componentType)) {
                                JSONArray dbFilterArray = (JSONArray)request.getAttribute("DB_FILTER_ARRAY");
                                for (int j =0;j<dbFilterArray.length();j++){
                                    JSONObject dbFilterObject = dbFilterArray.getJSONObject(j);
                                    dbFilterObject.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                                    request.setAttribute("IS_DB_FILTER",true);
                                }
                                break;
                            }
                        }
                        // getTableData reads the attributes prepared above, and its returned
                        // object becomes the base of the reply; the status and row fields below
                        // are added to it.
                        responseJSON = new ReportsAction().getTableData(request, response);

                        JSONArray formattedRowsArray = new JSONArray();

                        JSONObject tableData = responseJSON.optJSONObject("TABLE_DATA");
                        String reportStatusString = "NOT_STARTED";
                        // Status, count and formatted rows are added only when the table data
                        // carries both REPORT_STATUS and NAVIGATION.
                        if(tableData.has("REPORT_STATUS") && tableData.has("NAVIGATION")) {
                            boolean isReportGenerated = false;
                            JSONObject reportStatus = tableData.getJSONObject("REPORT_STATUS");
                            JSONObject navigationObject = tableData.getJSONObject("NAVIGATION");

                            // sSTATUS is passed on as GENERATED_TIME only when the status object
                            // has no true ERROR_STATUS flag.
                            if (!reportStatus.optBoolean("ERROR_STATUS",false) && reportStatus.has("sSTATUS")) {
                                responseJSON.put("GENERATED_TIME", reportStatus.getString("sSTATUS"));
                            }

                            // Status precedence: a real-time request is STARTED, then a running
                            // report is RUNNING, then empty status and navigation objects mean
                            // NOT_STARTED. Anything else is COMPLETED, and only that case formats
                            // rows and sets COUNT.
                            if(request.getAttribute("IS_REAL_TIME") != null && (boolean) request.getAttribute("IS_REAL_TIME")){
                                reportStatusString = "STARTED";
                            }else if(tableData.optBoolean("IS_REPORT_RUNNING",false)){
                                reportStatusString = "RUNNING";
                                isReportGenerated = false;
                            }else if(reportStatus.length() == 0 && navigationObject.length() == 0){
                                reportStatusString = "NOT_STARTED";
                                isReportGenerated = false;
                            }else{
                                isReportGenerated = true;
                                reportStatusString = "COMPLETED";

                                // The names in COLUMN_DETAILS act as a whitelist; row values under
                                // any other key are dropped from the formatted row.
                                HashSet<String> columnNamesSet = new HashSet<>();
                                if(tableData.has("COLUMN_DETAILS")){
                                    JSONArray columnDetailsArray = tableData.optJSONArray("COLUMN_DETAILS");
                                    if (columnDetailsArray.length() > 0) {
                                        for (int columnIndex = 0; columnIndex < columnDetailsArray.length(); columnIndex++) {
                                            JSONObject columnObject = columnDetailsArray.getJSONObject(columnIndex);
                                            columnNamesSet.add(columnObject.optString("COLUMN_NAME"));
                                        }
                                    }
                                }
                                if(tableData.has("ROWS")) {
                                    JSONArray reportRows = tableData.getJSONArray("ROWS");
                                    String columnName, columnData;
                                    if (reportRows.length() > 0) {
                                        JSONObject reportRow, reportRowColumnObject, formattedRow;
                                        Iterator<String> keysIterator;
                                        for (int rowIndex = 0; rowIndex < reportRows.length(); rowIndex++) {
                                            formattedRow = new JSONObject();
                                            reportRow = reportRows.getJSONObject(rowIndex);

                                            reportRowColumnObject = reportRow.getJSONObject("VALUES");
                                            keysIterator = reportRowColumnObject.keys();

                                            // Each kept value is re-keyed with the
                                            // ComplianceTableData_ prefix, and an empty value
                                            // becomes "-". With both columns listed,
                                            // {"USER":"","OP":"Add"} becomes
                                            // {"ComplianceTableData_USER":"-","ComplianceTableData_OP":"Add"}.
                                            while (keysIterator.hasNext()) {
                                                columnName = keysIterator.next();
                                                if (columnNamesSet.contains(columnName)) {
                                                    columnData = reportRowColumnObject.optString(columnName);
                                                    if (columnData == null || columnData.isEmpty()) {
                                                        columnData = "-";
                                                    }
                                                    formattedRow.put("ComplianceTableData_" + columnName, columnData);
                                                }
                                            }
                                            formattedRowsArray.put(formattedRow);
                                        }
                                        responseJSON.put("ROWS",formattedRowsArray);

                                    }
                                }

                                // COUNT is taken from NAVIGATION TOTAL_COUNT only when rows exist,
                                // and a TOTAL_COUNT of 0 also clears the formatted rows. Without
                                // rows, COUNT is 0.
                                if(tableData.has("ROWS") && tableData.getJSONArray("ROWS").length() > 0){
                                    Long count = navigationObject.optLong("TOTAL_COUNT",0);
                                    responseJSON.put("COUNT", count);
                                    if(count == 0L){
                                        responseJSON.put("ROWS", new JSONArray());
                                    }

                                }else{
                                    responseJSON.put("COUNT", 0L);
                                }

                            }
                            // The generated flag and status are written unless the reply already
                            // holds IS_ON_DEMAND_REPORT_GENERATED as false and this status is
                            // COMPLETED. In every other combination, both are overwritten with
                            // this call's values.
                            if((!responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED") || responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED")) || !"COMPLETED".equalsIgnoreCase(reportStatusString)) {
                                responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                                responseJSON.put("REPORT_STATUS",reportStatusString);
                            }
                        }
                    }
                }

            }
        }catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        CommonUtil.setResponseText(response,responseJSON.toString());
    }


    /**
     * Calculates the report count from the table data and appends it to the JSON object passed
     * Also adds the report generation status and report generation time to the JSON object
     * @param responseJSON      JSONObject that is provided in the final response to the Log360
     * @param report            JSONObject consisting the details for which the report count needs to be fetched
     * @param authObject        HDTAuthObject which restricts access to unauthorized tenants
     * @param request           HttpServletRequest object which contains all the details of the request from Log360
     * @param response          HttpServletResponse object that is used to fill the response data
     * @throws Exception        Generic Exception if any error occurs while fetching the rows count
     */
    private static void getReportCount(JSONObject responseJSON, JSONObject report, HDTAuthObject authObject, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // One request object is reused for every report in a group. REPORT_NAME is overwritten and
        // IS_DB_FILTER cleared first, so a filter flag set for the previous report does not carry
        // over to this one.
        String reportName = report.getString("PRODUCT_REPORT_NAME");
        request.setAttribute("REPORT_NAME",reportName);
        request.setAttribute("IS_DB_FILTER",null);

        Long reportId = ReportHandler.getReportId(reportName);
        // The account id was stored by the REPORT_CRITERIA handling. Without it, the cast yields
        // null and only the -1 key can grant access.
        Long accountId = (Long)request.getAttribute("O365_ACCOUNT_ID");

        // The access rule is the same as on the single-report path. An unknown or unauthorized
        // report gets COUNT 0, and the shared reply's generated flag is set to true.
        if(reportId == null || (!authObject.getAccountsVTsReports(reportId).containsKey(accountId) && !authObject.getAccountsVTsReports(reportId).containsKey(-1L))){
            responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED",true);
            report.put("COUNT", 0L);
        }else{
            // The single shared DB_FILTER_ARRAY has its COLUMN_ID overwritten with this report's
            // time-period column, replacing the value left by the previous report.
            JSONArray uiComponentsArray = ReportConfiguration.getUIComponents(reportId,false);
            for(int i=0;i<uiComponentsArray.length();i++) {
                JSONObject componentJSON = uiComponentsArray.getJSONObject(i);
                String componentType = componentJSON.getString("COMPONENT_TYPE");
                if("DB_TIME_PERIOD".equalsIgnoreCase(componentType)) {
                    JSONArray dbFilterArray = (JSONArray)request.getAttribute("DB_FILTER_ARRAY");
                    for (int j =0;j<dbFilterArray.length();j++){
                        JSONObject dbFilterObject = dbFilterArray.getJSONObject(j);
                        dbFilterObject.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                        request.setAttribute("IS_DB_FILTER",true);
                    }

                    break;
                }
            }

            int responseCount = 0;
            JSONObject reportResponseJSON = new ReportsAction().getTableData(request, response);
            // When TABLE_DATA is missing, or it lacks status or navigation, the method returns
            // early. The report then carries no COUNT and the shared status fields are left as
            // they were.
            if(reportResponseJSON == null || !reportResponseJSON.has("TABLE_DATA")) {

                return;
            }

            JSONObject tableData = reportResponseJSON.optJSONObject("TABLE_DATA");
            if(tableData == null || !tableData.has("REPORT_STATUS") || !tableData.has("NAVIGATION")) {
                return;
            }
            String reportStatusString = "NOT_STARTED";
            boolean isReportGenerated = false;
            JSONObject reportStatus = tableData.getJSONObject("REPORT_STATUS");
            JSONObject navigationJSON = tableData.getJSONObject("NAVIGATION");
            // The status precedence matches the single-report path: real-time, then running, then
            // empty status and navigation, else completed.
            if(request.getAttribute("IS_REAL_TIME") != null && (boolean) request.getAttribute("IS_REAL_TIME")){
                reportStatusString = "STARTED";
            }else if(tableData.optBoolean("IS_REPORT_RUNNING",false)){
                reportStatusString = "RUNNING";
                isReportGenerated = false;
            }else if(reportStatus.length() == 0 && navigationJSON.length() == 0){
                reportStatusString = "NOT_STARTED";
                isReportGenerated = false;
            }else{
                if (!reportStatus.optBoolean("ERROR_STATUS") && reportStatus.has("sSTATUS")) {
                    responseJSON.put("GENERATED_TIME", reportStatus.getString("sSTATUS"));
                }
                isReportGenerated = true;
                reportStatusString = "COMPLETED";
                if(tableData.has("NAVIGATION")) {

                    // The count comes from TOTAL_COUNT only when rows are present. DATA_EXISTS is
                    // set to true at the first nonzero count and stays set for the rest of the
                    // group.
                    if(navigationJSON != null && navigationJSON.has("TOTAL_COUNT") && tableData.has("ROWS") && tableData.getJSONArray("ROWS").length() > 0) {
                        responseCount = navigationJSON.optInt("TOTAL_COUNT");
                        report.put("COUNT", responseCount);
                        if(!responseJSON.has("DATA_EXISTS") && responseCount != 0) {
                            responseJSON.put("DATA_EXISTS",true);
                        }
                    } else {
                        report.put("COUNT", 0L);
                    }
                }
            }
            // The shared flag and status are overwritten by each report, except when the reply
            // already has the flag false and this report is COMPLETED. For example, if report A is
            // NOT_STARTED and then report B is COMPLETED, the reply keeps NOT_STARTED with the
            // flag false.
            if((!responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED") || responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED")) || !"COMPLETED".equalsIgnoreCase(reportStatusString)) {
                responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                responseJSON.put("REPORT_STATUS",reportStatusString);
            }
        }
    }


    /**
     * Creates a list of column ids that needs to be fetched from data base tables
     * @param requestData   JSONObject that contains the list of column names
     * @param reportId      Long value of the report id for which the columns needs to be fetched
     * @return              List&lt;Long&gt; consisting the column ids from table
     */
    private static List<Long> getColumnDetails(JSONObject requestData, Long reportId) {
        // Returns an empty list when VIEW_FIELDS is missing or empty, or when the lookup fails
        // with a database or JSON error.
        JSONArray viewFieldsArray = requestData.optJSONArray("VIEW_FIELDS");
        List<Long> columnIdList = new ArrayList<>();
        if(viewFieldsArray != null && viewFieldsArray.length() > 0 ){
            Criteria critC;
            DataObject dataObject;
            // The requested names go into a set, so duplicate names in VIEW_FIELDS produce a
            // single query value.
            HashSet<String> viewFieldsSet = new HashSet<>();
            try {
                for(int i=0 ; i< viewFieldsArray.length(); i++){
                    viewFieldsSet.add(viewFieldsArray.getString(i));
                }
                // The query selects column-detail rows for this report id whose RESULT_COLUMN_NAME
                // is among the requested names, joined with and().
                critC= new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"),reportId,0);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), viewFieldsSet.toArray(), 8));
                dataObject = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", critC);

                if(!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("O365ReportColumnDetails");
                    Row row;
                    while(iterator.hasNext()) {
                        row = (Row) iterator.next();
                        // The id order follows the data object's row order, not the order of names
                        // in VIEW_FIELDS; names with no matching row are simply absent.
                        columnIdList.add((Long) row.get("COLUMN_ID"));
                    }
                }
            }catch(DataAccessException | JSONException exp) {
                logger.log(Level.INFO, exp.getMessage(), exp);
            }
        }
        return columnIdList;
    }


    /**
     * Creates the initial criteria list of licensed tenants from the cached accounts
     * @param loginId Long value of the login id (not used)
     * @return JSONObject
     */
    private static JSONObject getInitialAccountCriteria(Long loginId) {
        // On any failure, the object is returned as filled so far, which may be empty.
        JSONObject o365AccountDetails = new JSONObject();
        try {
            ConcurrentHashMap<Long, JSONObject> o365Accounts = Office365Handler.getAccountsCache();
            JSONObject o365Account;

            JSONArray o365AccountsArray = new JSONArray();
            JSONObject o365AccountJSONObject;

            for (Map.Entry<Long, JSONObject> account : o365Accounts.entrySet()) {
                o365Account = account.getValue();
                // Only accounts whose LICENSE_STATUS is true are listed. The account name serves
                // as display name, id and backup id, and getO365AccountId later maps the selected
                // name back to an account id.
                if (o365Account.optBoolean("LICENSE_STATUS")) {
                    //has license
                    o365AccountJSONObject = new JSONObject();
                    o365AccountJSONObject.put("ELEMENT_DISPLAY_NAME", o365Account.getString("O365_ACCOUNT"));
                    o365AccountJSONObject.put("ELEMENT_ID", o365Account.getString("O365_ACCOUNT"));
                    o365AccountJSONObject.put("ELEMENT_BACKUP_ID", o365Account.getString("O365_ACCOUNT"));
                    o365AccountsArray.put(o365AccountJSONObject);
                }
            }
            // The result shape is
            // {"GROUP_DATA":[{"ELEMENTS":[...]}],"CRITERIA_NAME":"tenantList"}, with a single
            // group holding every licensed account.
            JSONObject o365AccountsObject = new JSONObject();
            o365AccountsObject.put("ELEMENTS", o365AccountsArray);
            JSONArray groupArray = new JSONArray();
            groupArray.put(o365AccountsObject);
            o365AccountDetails.put("GROUP_DATA", groupArray);

            o365AccountDetails.put("CRITERIA_NAME", "tenantList");
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return o365AccountDetails;
    }





    /**
     * Maps each export id to the ExportConfig of every report queued under it. It is a plain
     * HashMap, so all access goes through the synchronized static accessors or the block locked on
     * this class, which is the same lock.
     */
    private static HashMap<Long, ArrayList<ReportExporter.ExportConfig>> exportStatusMap = new HashMap<>();
    /**
     * Maps each export id to the user who first queued under it; GET_STATUS answers only that
     * user.
     */
    private static ConcurrentHashMap<Long, Long> exportOwnerMap = new ConcurrentHashMap<>();
    /**
     * Ten worker threads run exports; further jobs wait in the pool's queue until a thread is
     * free.
     */
    private static ExecutorService exporterExecutorService = Executors.newFixedThreadPool(10);

    /**
     * This is the main function that handles the export operation from Log360
     * @param request       HttpServletRequest containing the information for which the report needs to be fetched
     * @param response      HttpServletResponse that is used to send the respective response
     * @param userId        Long value of the user id which requested the request and needs to be set in the JSON object for the report handling
     */
    public static void exportData(HttpServletRequest request, HttpServletResponse response, Long userId) {
        // Outcomes are reported through the EXPORT_STATUS header. A body is written only when a
        // finished export's zip is sent, and a queued export sets no header on success.
        String requestParameter = request.getParameter("request");
        if(requestParameter != null) {
            try{
                JSONObject requestJSON = new JSONObject(requestParameter);
                // A missing EXPORT_OPERATION defaults to EXPORT_REPORT, and any unrecognized value
                // also falls through default into the EXPORT_REPORT case.
                String exportOperation = requestJSON.optString("EXPORT_OPERATION", "EXPORT_REPORT");
                switch (exportOperation){
                    case "GET_STATUS":
                        if(requestJSON.has("EXPORT_ID")) {
                            // An absent EXPORT_ID, or a value of 0, ends the status check without
                            // setting any header.
                            Long exportId = requestJSON.optLong("EXPORT_ID", 0L); //export id
                            if(exportId != 0L) {
                                ArrayList<ReportExporter.ExportConfig> reportStatusUpdaters = getExportStatusUpdater(exportId);
                                Long ownerId = exportOwnerMap.get(exportId);
                                // An unknown id, an id with no recorded owner, or an id owned by a
                                // different user all get FAILED.
                                if(reportStatusUpdaters == null || ownerId == null || !ownerId.equals(userId)) {
                                    response.setHeader("EXPORT_STATUS","FAILED");
                                    break;
                                }
                                boolean isOverallExportCompleted = true;

                                ArrayList<File> filesList = null;

                                // The live list is walked under the class lock, the same lock
                                // setExportStatusUpdater takes. Adding new configs and removing
                                // errored ones therefore never run at the same time.
                                synchronized (Log360ComplianceDataHandler.class) {
                                Iterator<ReportExporter.ExportConfig> statusUpdaterIterator = reportStatusUpdaters.iterator();
                                while(statusUpdaterIterator.hasNext()) {
                                    ReportExporter.ExportConfig statusUpdater = statusUpdaterIterator.next();
                                    ExportJob exportJob = statusUpdater.exportJob;

                                    // The resource bundle and date format are needed only because
                                    // toJson formats the whole job status; here only its numeric
                                    // STATUS is read.
                                    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
                                    SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                                    JSONObject exportJobStatus = exportJob.toJson(rb, sdf);

                                    // A STATUS above 0 counts as finished and adds its file. A
                                    // STATUS of 0 means still pending and stops the scan. A
                                    // negative STATUS removes the config from the list, so that
                                    // report's file is simply absent from the zip.
                                    int status = exportJobStatus.getInt("STATUS");
                                    if(status > 0) {
                                        //completed
                                        if(filesList == null) {
                                            filesList = new ArrayList<>();
                                        }
                                        if(statusUpdater.path != null) {
                                            filesList.add(new File(statusUpdater.path));
                                        }

                                    } else if(status >= 0) {
                                        //not completed
                                        isOverallExportCompleted = false;
                                        break;

                                    } else {
                                        //error occurred
                                        statusUpdaterIterator.remove();
                                    }
                                }
                                }
                                // The id leaves both maps before the file is sent, so polling
                                // again with the same id gets FAILED.
                                if(isOverallExportCompleted) {
                                    response.setHeader("EXPORT_STATUS","COMPLETED");
                                    removeExportStatusUpdater(exportId);
                                    exportOwnerMap.remove(exportId);
                                    sendFileResponse(exportId, response, request, filesList);
                                } else {
                                    response.setHeader("EXPORT_STATUS","NOT_COMPLETED");
                                }
                            }
                        }
                        break;

                    default:
                    case "EXPORT_REPORT":
                        // REPORT_LIST and EXPORT_ID are both required; without them nothing is
                        // queued and no header is set.
                        if(requestJSON != null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")) {
                            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                            JSONObject dateJSON = new JSONObject();

                            // Without DATE, the filter value stays an empty object. With it, the
                            // bounds get the same raw-offset shift as in report queries.
                            if(requestJSON.has("DATE")) {
                                dateJSON = requestJSON.optJSONObject("DATE");

                                Long startDate = dateJSON.getLong("startDate");
                                Long endDate  = dateJSON.getLong("endDate");

                                if (requestJSON.has("Timezone")) {
                                    try {
                                        TimeZone timeZone = TimeZone.getTimeZone(requestJSON.getString("Timezone"));
                                        startDate = startDate + timeZone.getRawOffset();
                                        endDate = endDate + timeZone.getRawOffset();
                                    } catch (JSONException ex) {
                                        logger.log(Level.INFO, ex.getMessage(), ex);
                                    }
                                }
                                dateJSON.put("START_DATE",startDate);
                                dateJSON.put("END_DATE",endDate);

                            }

                            // Each report entry carries its own criteria. The first selected
                            // element names the account, and an empty string maps to account id 0.
                            JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
                            if(reportArray != null) {
                                for (int i = 0; i < reportArray.length(); i++) {
                                    JSONObject reportJSON = reportArray.getJSONObject(i);
                                    String o365AccountName = "";
                                    if(reportJSON.has("REPORT_CRITERIA")) {
                                        JSONObject criteriaJSON = reportJSON.getJSONObject("REPORT_CRITERIA");
                                        if(criteriaJSON.has("SELECTED_ELEMENTS")) {
                                            JSONArray selectedO365Account = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
                                            if(selectedO365Account != null && selectedO365Account.length() > 0) {
                                                o365AccountName = selectedO365Account.getString(0);
                                            }
                                        }
                                    }
                                    if(reportJSON != null) {
                                        String reportName = reportJSON.getString("PRODUCT_REPORT_NAME");
                                        // FORMAT defaults to PDF and is lower-cased before it is
                                        // passed to the export settings.
                                        String format = requestJSON.optString("FORMAT", "PDF").toLowerCase();
                                        JSONObject reportDetails = getExportRequestReportDetails(format, reportName, o365AccountName, dateJSON, userId);
                                        // EXPORT_ID comes from the caller, and every report in the
                                        // list shares it, so all their configs collect in one list
                                        // under that id.
                                        Long exportId = requestJSON.getLong("EXPORT_ID");
                                        // handling for authorized reports
                                        Long reportId = ReportHandler.getReportId(reportName);
                                        Long accountId = getO365AccountId(o365AccountName);
                                        // Unauthorized or unknown reports are skipped without
                                        // notice, so the final zip can hold fewer files than
                                        // reports requested.
                                        if(reportId == null || (!authObject.getAccountsVTsReports(reportId).containsKey(accountId) && !authObject.getAccountsVTsReports(reportId).containsKey(-1L))) {
                                            continue;
                                        }
                                        if(reportName != null && reportName.length() > 0 && exportId > 0L && reportDetails != null) {
                                            // The same ExportConfig is handed to the worker that
                                            // runs the export and registered for GET_STATUS
                                            // polling. putIfAbsent keeps the first owner recorded
                                            // for this id.
                                            ReportExporter.ExportConfig exportConfig = ReportExportUtil.getReportExportConfig(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
                                            ExportInitializer exportInitializer = new ExportInitializer(reportDetails, request, exportConfig);
                                            exporterExecutorService.execute(exportInitializer);
                                            exportOwnerMap.putIfAbsent(exportId, userId);
                                            setExportStatusUpdater(exportId, exportConfig);

                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                // Any exception, such as an entry without PRODUCT_REPORT_NAME, sets FAILED.
                // Configs already queued earlier in this call stay registered and keep running.
                logger.log(Level.INFO, ex.getMessage(), ex);
                response.setHeader("EXPORT_STATUS","FAILED");
            }
        }
    }


    /**
     * Creates the JSONObject required for handling the report
     * @param format            String which consists the Format value
     * @param reportName        String which consists the Report name
     * @param o365AccountName   String which consists the Tenant name
     * @param dateJSON          JSONObject which consists the date information
     * @param userId            Long value of user id which is appended to the value
     * @return                  JSONObject  with report information
     */
    private static JSONObject getExportRequestReportDetails(String format, String reportName, String o365AccountName, JSONObject dateJSON, Long userId) {
        // Builds the per-report settings the export code reads in place of request attributes:
        // account name and id, file format, user, report id, and the real-time, initial-call and
        // filter flags off by default.
        JSONObject reportDetails = new JSONObject();
        try {
            Long reportId = ReportHandler.getReportId(reportName);
            Long o365AccountId = getO365AccountId(o365AccountName);
            reportDetails.put("O365_ACCOUNT_NAME", o365AccountName);
            reportDetails.put("O365_ACCOUNT_ID", o365AccountId);
            reportDetails.put("FILE_FORMAT", format.toLowerCase());
            reportDetails.put("USER_ID",userId);
            reportDetails.put("REPORT_ID", reportId);
            reportDetails.put("IS_DB_FILTER", false);
            reportDetails.put("IS_REAL_TIME", false);
            reportDetails.put("INIT_CALL", false);
            // A time filter is added only when the report has a DB_TIME_PERIOD component, using
            // the first one. Otherwise IS_DB_FILTER stays false and the requested dates are not
            // applied.
            JSONArray uiComponentsArray = ReportConfiguration.getUIComponents(reportId,false);
            for(int i=0;i<uiComponentsArray.length();i++) {
                JSONObject componentJSON = uiComponentsArray.getJSONObject(i);
                String componentType = componentJSON.getString("COMPONENT_TYPE");
                if("DB_TIME_PERIOD".equalsIgnoreCase(componentType)) {
                    JSONObject dbFilterJSON = new JSONObject();
                    // The same dateJSON object is passed for every report in one export request,
                    // so each filter here refers to that one shared object.
                    dbFilterJSON.put("FILTER_VALUE",dateJSON);
                    dbFilterJSON.put("FILTER_CONDITION",1);
                    dbFilterJSON.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                    dbFilterJSON.put("COMPONENT_NAME","DB_TIME_PERIOD");
                    dbFilterJSON.put("COMPONENT_TYPE","DB_TIME_PERIOD");

                    JSONArray dbFilterArray = new JSONArray();
                    dbFilterArray.put(dbFilterJSON);

                    reportDetails.put("IS_DB_FILTER",true);
                    reportDetails.put("DB_FILTER_ARRAY",dbFilterArray);
                    break;
                }
            }
        } catch (JSONException jse) {
            logger.log(Level.INFO, jse.getMessage(), jse);
        }
        return reportDetails;
    }


    /**
     * Fetches the TenantID of Name of the Tenant passed
     * @param o365AccountName   String which consists the Tenant name
     * @return                  Long value which consits the tenant ID, or 0 if no tenant matches
     */
    private static Long getO365AccountId(String o365AccountName) {
        // Scans the cached accounts and compares names case-insensitively; the first match wins.
        // The result is 0 when nothing matches, when the name is null, or when an entry without
        // the expected keys raises JSONException before a match.
        Long o365AccountId = 0L;
        try{
            ConcurrentHashMap<Long, JSONObject> configuredTenants = Office365Handler.getAccountsCache();
            Iterator entryIterator = configuredTenants.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Long, JSONObject> entry = (Map.Entry<Long, JSONObject>) entryIterator.next();
                JSONObject tenant = entry.getValue();
                if(tenant.getString("O365_ACCOUNT").equalsIgnoreCase(o365AccountName)) {
                    o365AccountId = tenant.getLong("O365_ACCOUNT_ID");
                    break;
                }
            }
        } catch (JSONException jse) {
            logger.log(Level.INFO, jse.getMessage(), jse);
        }
        return o365AccountId;
    }


    /**
     * sets the status for the export based on export id
     * @param exportId          Long value of the export id
     * @param statusUpdater     ExportConfig object which sets the status and values to the report
     */
    private static synchronized void setExportStatusUpdater(Long exportId, ReportExporter.ExportConfig statusUpdater) {
        ArrayList<ReportExporter.ExportConfig> exportStatusUpdaters = null;
        // Appends to the existing list for the id or starts a new one. Putting the same list back
        // into the map is harmless.
        if(exportStatusMap.containsKey(exportId)) {
            exportStatusUpdaters = exportStatusMap.get(exportId);
        } else {
            exportStatusUpdaters = new ArrayList<>();
        }
        exportStatusUpdaters.add(statusUpdater);
        exportStatusMap.put(exportId, exportStatusUpdaters);
    }


    /**
     * Gets the status for the export based on export id
     * @param exportId          Long value of the export id
     * @return                  The status of the export based on export id as a list
     */
    private static synchronized ArrayList<ReportExporter.ExportConfig> getExportStatusUpdater(Long exportId){
        // Returns the stored list itself, so callers that walk or change it take the class lock,
        // as GET_STATUS does.
        ArrayList<ReportExporter.ExportConfig> reportStatusUpdaters = null;
        try{
            if(!exportStatusMap.containsKey(exportId)) {
                return reportStatusUpdaters;
            }
            reportStatusUpdaters = exportStatusMap.get(exportId);
        }catch(Exception ex){
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
        return reportStatusUpdaters;
    }


    /**
     * Removes the status of the export from Memory once its complete based on export id
     * @param exportId      Long value of the export id
     */
    private static synchronized void removeExportStatusUpdater(Long exportId){
        try{
            // Removing an id that is not present leaves the map unchanged.
            if(exportStatusMap.containsKey(exportId)) {
                exportStatusMap.remove(exportId);
            }
        }catch(Exception ex){
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
    }

    /**
     * Creates a Zip file of the respective report and sets the response to inform Log360 the response is ready
     * @param exportId          Long value of the export id
     * @param response          HttpServletResponse which sends the request to Log360
     * @param request           HttpServletRequest which contains the data for which the request is being delivered through -  can be used to fetch the status of the response or information over it
     * @param fileLocations     ArrayList of the files which needs to be sent in the response to Log360
     */
    private static void sendFileResponse(Long exportId, HttpServletResponse response, HttpServletRequest request, ArrayList<File> fileLocations) {
        //generate zip;
        String fileLocation = null;
        // A null list means no config finished, so neither a zip nor a body is produced.
        if(fileLocations != null){
            try{
                // The zip is named after the export id and, being a relative path, is created in
                // the process working directory.
                String fileName = exportId + "_REPORT_EXPORT.zip";
                ZipFile zipFileObject = new ZipFile(fileName);
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // The files are added with normal deflate compression. A ZipException leaves
                // fileLocation null, and then nothing is sent.
                zipFileObject.addFiles(fileLocations, zipParameters);
                fileLocation = fileName;
            } catch (ZipException ze) {
                logger.log(Level.INFO,ze.getMessage(),ze);
            }

        }
        if(fileLocation != null) {
            File file = new File(fileLocation);
            if(file.exists()) {
                setResponseHeaders(file,request,response,"attachment");
                // The content length is the zip's size in bytes, cast to int.
                response.setContentLength((int) file.length());
                try {
                    // The zip is deleted in the finally block whether or not streaming succeeded;
                    // the individual report files are not deleted here.
                    fillServletResponse(file,response);
                } catch (IOException exp) {
                    logger.log(Level.INFO,exp.getMessage(),exp);
                } finally {
                    // Delete the file after it has been sent in the response
                    FileUtils.deleteQuietly(file);
                }
            }
        }

    }

    /**
     * Sets the file download headers and content type on the response to Log360
     * @param file          File which needs to be sent in the response to Log360
     * @param request       HttpServletRequest which contains the data for which the request is being delivered through -  can be used to fetch the status of the response or information over it
     * @param response      HttpServletResponse which sends the request to Log360
     * @param type          Content disposition type of the response, e.g. attachment
     */
    private static void setResponseHeaders(File file,HttpServletRequest request,HttpServletResponse response, String type) {
        try {
            // The file name is URL-encoded as UTF-8, so a space becomes "+". FILE_TYPE carries the
            // extension, which is "zip" for exports.
            response.setHeader("Content-Disposition",  type + ";filename="+ URLEncoder.encode(file.getName(),"UTF-8"));
            response.setHeader("FILE_TYPE",FilenameUtils.getExtension(file.getName()));
            // getSession() creates a session when none exists. The MIME type comes from the
            // servlet context's mapping for the file path.
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            // REPORT_FILEPATH carries the absolute path of the file on this server.
            response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
            if(mimeType == null) {
                /* set to binary type if MIME mapping not found */
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        }catch(Exception exp) {
            // Any exception is logged, and headers already set remain on the response.
            logger.log(Level.INFO,exp.getMessage(),exp);
        }
    }


    /**
     * Generates the complete response with the file
     * @param file          File which needs to be sent in the response to Log360
     * @param response      HttpServletResponse which sends the request to Log360
     * @throws IOException  if reading the file or writing the response fails
     */
    private static void fillServletResponse(File file, HttpServletResponse response) throws IOException {
        OutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            outStream = response.getOutputStream();
            inStream = new FileInputStream(file);
            // Copies the file in 4096-byte chunks until read returns -1. Both streams are closed
            // in the finally block even if a write fails.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } finally {
            closeOutputsStream(inStream,outStream);
        }
    }

    /**
     * Used to close the input and output stream used in the process of sending data to Log360
     * @param input         InputStream of the file in which response needs to be sent
     * @param outPut        OutputStream to which the response is written
     */
    private static void closeOutputsStream( InputStream input, OutputStream outPut) {
        // The output is closed first, then the input. A failure closing one is logged and does not
        // stop the other from closing.
        if (outPut != null) {
            try {
                outPut.close();
            } catch (IOException e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }
    }


    /**
     * Runs one report export on the worker pool, using the settings from
     * getExportRequestReportDetails and the ExportConfig that GET_STATUS later polls.
     */
    private static class ExportInitializer implements Runnable {

        JSONObject reportDetails;
        HttpServletRequest request;
        ReportExporter.ExportConfig exportConfig;

        public ExportInitializer(JSONObject reportDetails, HttpServletRequest request, ReportExporter.ExportConfig exportConfig) {
            this.reportDetails = reportDetails;
            this.request = request;
            this.exportConfig = exportConfig;
        }


        @Override
        public void run() {
            try {
                ReportsExportHandler reportHandler = new ReportsExportHandler();
                // No response object is passed; results reach the client only through the config
                // that GET_STATUS reads. Exceptions are logged, and the job status stays as the
                // exporter left it.
                reportHandler.export(reportDetails, request, null, this.exportConfig);
            } catch (Exception e) {
                logger.log(Level.INFO , e.getMessage(), e);
            }
        }

    }

}
