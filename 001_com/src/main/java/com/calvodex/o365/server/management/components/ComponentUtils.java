/*
 * Builds one page of rows from a stored report result for a management component, as JSON. The
 * single-argument getReport reads the columns linked to COMPONENT_ID and collects select columns,
 * a display-name map and the identity column, writing the identity row's REPORT_ID back into
 * reportConfig. The two-argument overload takes that config, resolves the user's resource bundle
 * and passes it to the full overload. The full overload either starts a report generation or
 * checks whether one is running. It reads the latest generation's status, splits troubleshooting
 * hints out of any error message, then queries that generation's result rows with search, task,
 * hidden and managed-object filters, paging and sorting.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUtils implements LayoutConstants{

    private static Logger logger=Logger.getLogger("Component Utils");

    public static JSONObject getReport(JSONObject reportConfig) throws Exception{

        Long inputFieldId=reportConfig.getLong("COMPONENT_ID");

        RelationalAPI relationalAPI=null;
        Connection connection=null;
        DataSet dataSet=null;

        // Selects every column linked to the component, with its result table, display key and the
        // identity flag.
        SelectQuery reportColumns=new SelectQueryImpl(Table.getTable("O365ComponentsVsReportColumns"));
        reportColumns.addJoin(new Join("O365ComponentsVsReportColumns","O365ReportColumnDetails",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.INNER_JOIN));
        reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails","REPORT_ID"));
        reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"));
        reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"));
        reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails","COLUMN_DISPLAY_NAME"));
        reportColumns.addSelectColumn(Column.getColumn("O365ComponentsVsReportColumns","IS_IDENTITY_ATTRIB"));
        reportColumns.setCriteria(new Criteria(Column.getColumn("O365ComponentsVsReportColumns","COMPONENT_ID"),inputFieldId,QueryConstants.EQUAL));
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection=relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(reportColumns, connection);


            // The order of columns, columnMap and later each row's COLUMNS array is the same: the
            // order this query returns rows.
            ArrayList<Column> columns=new ArrayList<>();
            Column serverIdentityColumn=null;
            JSONArray columnMap=new JSONArray();
            while(dataSet.next()){
                columns.add(Column.getColumn(dataSet.getAsString("RESULT_TABLE_NAME"),dataSet.getAsString("RESULT_COLUMN_NAME")));

                JSONObject column=new JSONObject();
                // COLUMN_DISPLAY_NAME holds a resource key; the stored value is the translated
                // text from the default bundle.
                column.put("COLUMN_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle().getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                column.put("RESULT_COLUMN_NAME",dataSet.getAsString("RESULT_COLUMN_NAME") );
                column.put("RESULT_TABLE_NAME", dataSet.getAsString("RESULT_TABLE_NAME"));
                column.remove("SEARCH_STRING");
                columnMap.put(column);
                // If several rows carry the identity flag, the last one read sets both the
                // identity column and REPORT_ID.
                if(dataSet.getAsBoolean("IS_IDENTITY_ATTRIB")){
                    serverIdentityColumn=Column.getColumn(dataSet.getAsString("RESULT_TABLE_NAME"),dataSet.getAsString("RESULT_COLUMN_NAME"));
                    reportConfig.put("REPORT_ID",dataSet.getAsLong("REPORT_ID"));
                }
            }
            // Must run after the loop, because the overload reads the REPORT_ID written into
            // reportConfig above.
            JSONObject report = getReport(reportConfig, columns, serverIdentityColumn );

            // Columns sent by the caller, which may carry SEARCH_STRING values, are echoed back in
            // place of the database-derived map.
            if(reportConfig.has("COLUMNS")){
                report.put("COLUMNS",reportConfig.getJSONArray("COLUMNS"));
            }else{
                report.put("COLUMNS",columnMap);
            }
            return report;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            DBUtil.safeClose(null,dataSet,null,null,connection);
        }
        // Reached only when the try block threw; the exception is printed and the caller gets
        // null.
        return null;
    }

    /**
     * Picks the resource bundle for USER_ID and passes it, with the same user, to the full
     * overload.
     */
    public static JSONObject getReport(JSONObject reportConfig,ArrayList<Column> selectColumns,Column serverIdentityColumn) throws Exception {
        Long userId=(Long) reportConfig.get("USER_ID");
        return getReport(reportConfig,selectColumns,serverIdentityColumn,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }

    /**
     * Returns null only when no O365Reports row matches REPORT_ID. Otherwise it returns the data
     * object even when later steps fail, because those exceptions are printed and the fields
     * filled so far are kept.
     */
    public static JSONObject getReport(JSONObject reportConfig,ArrayList<Column> selectColumns,Column serverIdentityColumn,
                                       ADSResourceBundle rb, Long userId) throws Exception{
        DataObject reportDO = getReportDetails(reportConfig.getLong("REPORT_ID"));
        if(reportDO == null || reportDO.isEmpty()){
            return null;
        }
        Row reportDetailsRow = reportDO.getFirstRow("O365Reports");
        String reportName = (String) reportDetailsRow.get("REPORT_NAME");
        Long reportId = (Long) reportDetailsRow.get("REPORT_ID");
        Long accountId = (Long) reportConfig.get("O365_ACCOUNT_ID");
        String reportType = (String) reportDetailsRow.get("OBJECT_TYPE");
        JSONObject data=new JSONObject();
        JSONArray allRows=new JSONArray();
        JSONObject navigation = new JSONObject();
        try {
            data.put("IS_REPORT_RUNNING", false);
            // A real-time request always starts a new generation and reports it as running.
            // Otherwise the listener is asked whether a run is already active for this user,
            // account and report.
            if (reportConfig.getBoolean("IS_REAL_TIME")) {
                JSONObject reportProperties = new JSONObject();
                reportProperties.put("REPORT_ID", reportId);
                reportProperties.put("O365_ACCOUNT_ID", accountId);
                reportProperties.put("USER_ID", userId);
                data.put("IS_REPORT_RUNNING", true);
                ReportHandler.executeReport(reportProperties);
            } else {
                data.put("IS_REPORT_RUNNING", AbstractListener.isReportRunningForUser(userId, accountId,reportId, "_REPORT"));
            }

            Long reportGenId = null;
            // Finds the latest generation for this report, user and account; a missing
            // REPORT_GENERATION_ID means none exists.
            JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId,userId, accountId, false, null, false);
            reportGenId = repGenDetails.has("REPORT_GENERATION_ID")? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE",false));

            Row genRow;

            JSONObject generatedStatus = new JSONObject();

            // With no generation yet, a run is started and the row query below is skipped, so the
            // response has an empty NAVIGATION and REPORT_STATUS.
            if (reportGenId == null) {
                JSONObject reportProperties = new JSONObject();
                reportProperties.put("REPORT_ID", reportId);
                reportProperties.put("O365_ACCOUNT_ID", accountId);
                reportProperties.put("USER_ID", userId);
                data.put("IS_REPORT_RUNNING", true);
                ReportHandler.executeReport(reportProperties);
            }

            if(reportGenId!=null) {
                try {
                    genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
                    if (genRow != null) {
                        // SUCCESS gives ERROR_STATUS false. STARTED is shown as an interrupted
                        // run, and any other status is itself used as a bundle key for the
                        // message. In every case sSTATUS is the generation time in the user's time
                        // zone.
                        if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                            if (genRow.get("STATUS").toString().equalsIgnoreCase("STARTED")) {
                                generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                            } else {
                                generatedStatus.put("eSTATUS", rb.getString(genRow.get("STATUS").toString()));
                            }
                            generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                            generatedStatus.put("ERROR_STATUS", true);
                        } else {
                            generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                            generatedStatus.put("ERROR_STATUS", false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (generatedStatus.has("eSTATUS")) {
                    String errorString = rb.getString(generatedStatus.getString("eSTATUS"));
                    // Pull an embedded anchor out of the message as a troubleshoot link
                    String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                    Pattern pat = Pattern.compile(matchString);
                    Matcher m = pat.matcher(errorString);
                    // Only the first anchor is taken: its href becomes TROUBLESHOOT_LINK and the
                    // whole anchor is cut from the text. For example, "Retry <a href='x'>here</a>"
                    // gives link x and message "Retry ".
                    if (m.find()) {
                        generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                        errorString = errorString.replace(m.group(), "");
                    }
                    // Pull an {{action 'name' 'param' ...}}text{{/action}} block out of the message
                    matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                    pat = Pattern.compile(matchString);
                    m = pat.matcher(errorString);
                    if (m.find()) {
                        // Collects each single-quoted token from the action header. For example,
                        // {{action 'open' 'p1' 'z'}}Fix{{/action}} gives ACTION open and PARAMETER
                        // p1. TROUBLESHOOT_TEXT is the enclosed "Fix", set only when at least
                        // three tokens are present.
                        Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                        JSONArray actionParams = new JSONArray();
                        while (tmp.find()) {
                            actionParams.put(tmp.group(1));
                        }
                        generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.getString(0));
                        if (actionParams.length() >= 2) {
                            generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.getString(1));
                            if (actionParams.length() >= 3) {
                                generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
                            }
                        }
                        errorString = errorString.replace(m.group(), "");
                    }
                    // eSTATUS ends up holding the message with the link and action blocks removed.
                    generatedStatus.put("eSTATUS", errorString);
                }

                // Each listed table is left-joined to O365ObjectReportResult on the report's
                // object identifier column. All of its report columns are gathered as fallback
                // sort candidates.
                List<String> tableList = AttributeHandler.getReportTablesForManagement(reportId, true, true);
                DataSet dataSet = null;
                Connection connection = null;
                ArrayList allColumns = new ArrayList();
                String queryBaseTable = "O365ObjectReportResult";
                Criteria queryCriteria = null;
                String resultCol = (String) reportDetailsRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                String baseTable = (String) reportDetailsRow.get("BASE_TABLE_NAME");
                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
                JSONObject inputParams = new JSONObject();
                inputParams.put("REPORT_NAME", reportName);
                inputParams.put("QUERY_TYPE", "POPUP_REPORT");
                inputParams.put("BASE_TABLE_NAME", baseTable);
                // The base filter keeps only rows of this generation that belong to the requested
                // account.
                queryCriteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                Table table = Table.getTable(queryBaseTable);
                SelectQuery query = new SelectQueryImpl(table);
                query.addSelectColumns(selectColumns);

                for (int i = 0; i < tableList.size(); i++) {
                    String tableName = tableList.get(i);
                    Join join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable(tableName), new String[]{resultCol}, new String[]{resultCol}, Join.LEFT_JOIN);
                    query.addJoin(join);
                    ArrayList columns = AttributeHandler.getTableColumns(reportId, tableName, true);
                    for (int j = 0; j < columns.size(); j++) {
                        String columnName = (String) columns.get(j);
                        allColumns.add(columnName);
                    }
                    // User and mailbox rows are limited to MANAGED ones when the license count is
                    // not -1 or the account's LICENSE_MANAGED parameter is not "false".
                    if ((tableName.equalsIgnoreCase("O365Mailboxes") || tableName.equalsIgnoreCase("O365Users")) &&
                            (LicenseHandler.getUserLicenseCount() != -1 || !ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false"))) {
                        query.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
                        queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                    }
                }

                // The interceptor can adjust the query for this report type before the filters and
                // paging below are applied.
                executor.modifyQuery(accountId, userId, reportType, inputParams, query);

                try {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();

                    // Search filters from the caller's columns are ANDed onto the base criteria;
                    // getSearchCriteria returns null when no column has search text.
                    if (reportConfig.has("COLUMNS") && reportConfig.get("COLUMNS") != null) {
                        Criteria searchCrit = getSearchCriteria(reportConfig.getJSONArray("COLUMNS"));
                        if (searchCrit != null) {
                            queryCriteria = queryCriteria.and(searchCrit);
                        }
                    }

                    // A task adds its own custom criteria for this report, when any is defined.
                    if (reportConfig.has("TASK_ID")) {
                        Long taskId = (Long) reportConfig.get("TASK_ID");
                        Criteria customCriteria = null;
                        customCriteria = com.calvodex.o365.server.management.reports.ReportsActionHandler.getTaskCustomCriteria(taskId, reportId);
                        if (customCriteria != null) {
                            queryCriteria = queryCriteria.and(customCriteria);
                        }
                    }
                    Criteria hiddenCriteria = ReportsActionHandler.getHiddenCriteria(reportId,com.calvodex.o365.server.management.reports.ReportsActionHandler.getColumnObjt(reportId));
                    if (hiddenCriteria != null) {
                        queryCriteria = queryCriteria.and(hiddenCriteria);
                    }

                    // All filters are combined before the count, so TOTAL_COUNT reflects search,
                    // task, hidden and managed filters.
                    query.setCriteria(queryCriteria);
                    // The query is made DISTINCT only when the base table's primary key has more
                    // than one column.
                    if (new Row(baseTable).getPKColumns().size() > 1)
                        query.setDistinct(true);
                    int count;
                    // The total is taken before a range or sort is set, so it counts every
                    // matching row and not just one page.
                    int size = com.calvodex.o365.server.management.reports.ReportsActionHandler.getTotalCount(query);
                    if (reportConfig.has("RECORDS_PER_PAGE")) {
                        count = (int) reportConfig.get("RECORDS_PER_PAGE");
                    } else {
                        count = 25;
                    }
                    int page = 1;
                    if (reportConfig.has("PAGE"))
                        page = (int) reportConfig.get("PAGE");
                    // A page past the end is moved to the last page. With 53 rows and 25 per page,
                    // maxPage is 2 and page 5 becomes 3; with 50 rows it becomes 2. With no rows
                    // it becomes 1. A count of 0 is divided as 1.
                    int maxPage = size / (count != 0 ? count : 1);
                    if (page < 1) {
                        page = 1;
                    } else if (page > maxPage) {
                        if (size % (count != 0 ? count : 1) == 0) {
                            page = Math.max(maxPage, 1);
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // START_COUNT is the 1-based number of the first row on the page, for example
                    // 51 for page 3 at 25 per page, or 0 when nothing matches.
                    navigation.put("START_COUNT", (size != 0 ? 1 + count * page - count : 0));
                    navigation.put("TOTAL_COUNT", size);
                    navigation.put("RECORDS_PER_PAGE", count);
                    // The range starts at the same 1-based row as START_COUNT and covers at most
                    // count rows.
                    Range r = new Range(1 + (count) * page - count, count);
                    query.setRange(r);

                    Long sortColId = null;
                    // The sort column is the requested SORT_COLUMN id when given, else the column
                    // marked IS_DEFAULT_SORT for this report. SORT_COLUMN is expected as a string.
                    Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    if (reportConfig.has("SORT_COLUMN")) {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), reportConfig.get("SORT_COLUMN"), QueryConstants.EQUAL));
                        sortColId =  Long.parseLong ((String)reportConfig.get("SORT_COLUMN"));
                    } else {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL));
                    }
                    DataObject sortObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", sortC);

                    String sortCol;
                    String sortTable;
                    // Sorting is descending unless IS_ASCENDING is true. A default sort column
                    // whose COLUMN_DATA_TYPE is 3 is always sorted ascending when no column was
                    // requested.
                    boolean isSortAsc = reportConfig.has("IS_ASCENDING") && reportConfig.getBoolean("IS_ASCENDING");
                    if (!sortObj.isEmpty()) {
                        Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
                        sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                        sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                        sortColId = (Long) sortR.get("COLUMN_ID");
                        if (!reportConfig.has("SORT_COLUMN") && sortR.get("COLUMN_DATA_TYPE").equals(3L)) {
                            isSortAsc = true;
                        }
                    } else {
                        // When no column detail matches, the first column of the first joined
                        // table is used, and SORT_COLUMN_ID stays as requested or null.
                        sortCol = (String) allColumns.get(0);
                        sortTable = tableList.get(0);
                    }
                    navigation.put("SORT_TYPE", isSortAsc?"asc":"desc");
                    navigation.put("SORT_COLUMN_ID", sortColId);
                    SortColumn sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);
                    query.addSortColumn(sort1);
                    dataSet = relationalAPI.executeQuery(query, connection);
                    // k starts at the number of rows before this page and counts up per row, so
                    // END_COUNT is the last row's number. For example, page 3 of 53 rows at 25 per
                    // page gives 50 + 3 = 53.
                    int k = (size != 0 ? (count * page) - (count) : 0);
                    while (dataSet.next()) {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray rowData = new JSONArray();
                        for (int q = 0; q < selectColumns.size(); q++) {
                            Column col = selectColumns.get(q);
                            // Values are read by column name only, in selectColumns order.
                            rowData.put(dataSet.getValue(col.getColumnName()));
                        }
                        rowDetails.put("COLUMNS", rowData);
                        // SERVER_VALUE carries the identity column's value so a row can be
                        // identified independently of its displayed columns.
                        rowDetails.put("SERVER_VALUE", dataSet.getAsString(serverIdentityColumn.getColumnName()));
                        allRows.put(rowDetails);
                        k++;
                    }
                    navigation.put("END_COUNT", k);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    com.calvodex.o365.server.db.DBUtil.safeClose(connection, dataSet);
                }

            }
            // OBJECTS is left out entirely when the page has no rows.
            if(allRows.length() > 0) data.put("OBJECTS", allRows);
            data.put("NAVIGATION", navigation);
            data.put("REPORT_STATUS", generatedStatus);
        }catch (Exception e){
        e.printStackTrace();
        }
        return data;
    }

    /**
     * ANDs together a filter for each entry that has a non-empty SEARCH_STRING, using the entry's
     * table and column. It returns null when no entry has search text. If an entry throws, the
     * exception is printed and the filters built so far are returned.
     */
    private static Criteria getSearchCriteria(JSONArray searchColumns) {
        Criteria searchCriteria=null;
        try
        {
            for (int i = 0; i < searchColumns.length(); i++) {
                JSONObject searchColumn = searchColumns.getJSONObject(i);
                if(searchColumn.has("SEARCH_STRING")&&searchColumn.get("SEARCH_STRING")!=null&&!searchColumn.getString("SEARCH_STRING").isEmpty()) {
                    if (searchCriteria != null)
                        searchCriteria = searchCriteria.and(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), 12, false);
                    else
                        searchCriteria = new Criteria(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), 12, false);
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO,"Search criteria"+searchCriteria);
        return searchCriteria;
    }

    /**
     * Returns the O365Reports rows for the id: an empty object when none match, or null if the
     * lookup throws.
     */
    public static DataObject getReportDetails(Long reportId){
        DataObject dataObj=null;
        Column col;
        Criteria criteria;
        try {
            col= Column.getColumn("O365Reports", "REPORT_ID");
            criteria=new Criteria(col,reportId,QueryConstants.EQUAL);
            dataObj= CommonUtil.getPersistence().get("O365Reports",criteria);

        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Removes the zone offset in effect at that time, including daylight saving. For example, a picker at
     * midnight in UTC+5:30 gives a value 19800000 ms earlier.
     */
    public static long getUTCMillisFromDatePicker(long userID,long datePickerMillis){
        return datePickerMillis-TimeZoneHandler.getSimpleDateFormat(userID).getTimeZone().getOffset(datePickerMillis);
    }
}
