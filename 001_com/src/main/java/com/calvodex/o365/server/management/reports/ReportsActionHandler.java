/*
 * Builds and runs the paged data queries behind management-task reports and turns their rows into
 * JSON for the client. getReport is the central path. It resolves the report generation to show
 * and its status, then builds a SelectQuery from the report's table metadata. It ANDs onto that
 * query the criteria made by the builder methods: UI filters, delegated domains, DB filters or UI
 * defaults, task values, free-text search, hidden filters and search arrays. It then counts,
 * sorts, pages and reads the rows. The builders map a COLUMN_ID to its RESULT_TABLE_NAME and
 * RESULT_COLUMN_NAME through O365ReportColumnDetails rows, and processSelectCriteria turns the
 * client's select and deselect actions into the IS_SELECTED column and selected count.
 */
package com.calvodex.o365.server.management.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so instances carry no state of their own; the only shared field is the
 * logger.
 */
public class ReportsActionHandler extends Thread implements DBConstants {

    /**
     * Shared logger: query SQL, filter criteria and counts go out at FINE, and the split search
     * string at INFO.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns the report's column dependency details for the task straight from
     * TaskUtils.getReportDependencyDetails, with its flag argument set to false. Exceptions from
     * that lookup propagate to the caller unchanged.
     */
    public static JSONArray getColumnParams(Long reportId, Long userId, Long taskId) throws JSONException, DataAccessException, QueryConstructionException, SQLException {
        JSONArray cols = null;

        cols = TaskUtils.getReportDependencyDetails(taskId, reportId, false);

        logger.log(Level.FINE, "get Col paramns return...:{0}", cols);
        return cols;
    }

    /**
     * Saves one user's column layout for a report as an upsert into O365ReportCustomColumns, keyed
     * by report, user and column. An entry that fails to cast or parse is printed and skipped
     * while the other entries are still saved.
     */
    public static void customizeColumns(Long reportId, Long userId, JSONObject json) {
        try {
            JSONArray columns = json.getJSONArray("COLUMNS");
            // The user's existing rows are loaded once, so each array entry can be matched in
            // memory instead of being queried on its own.
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);

            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
            for (int i = 0; i < columns.length(); i++) {

                try {
                    JSONObject column = columns.getJSONObject(i);

                    // COLUMN_ID and INDEX must be Integer values in the JSON, since they go
                    // through an Integer cast and toString before parsing. VISIBLE must be a
                    // Boolean for the same reason.
                    Long columnId = Long.parseLong(((Integer) column.get("COLUMN_ID")).toString());
                    Boolean visible = (Boolean) column.get("VISIBLE");
                    Long columnIndex = Long.parseLong(((Integer) column.get("INDEX")).toString());

                    Row existingRow = null;
                    // When the user has no saved rows yet, the lookup is skipped and every entry
                    // becomes an insert.
                    if (!customColumns.isEmpty()) {
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), columnId, 0);

                        existingRow = customColumns.getRow("O365ReportCustomColumns", cnew);
                    }
                    // A matched row keeps its identity and only gets the new visibility and
                    // position. An unmatched entry becomes a new row with all five fields set.
                    if (existingRow != null) {
                        existingRow.set("IS_VISIBLE", visible);
                        existingRow.set("COLUMN_INDEX", columnIndex);
                        customColumns.updateRow(existingRow);
                    } else {
                        Row r = new Row("O365ReportCustomColumns");

                        r.set("COLUMN_ID", columnId);
                        r.set("REPORT_ID", reportId);
                        r.set("USER_ID", userId);
                        r.set("IS_VISIBLE", visible);
                        r.set("COLUMN_INDEX", columnIndex);
                        customColumns.addRow(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // A single persistence update writes every add and update collected above. If it
            // fails, the error is printed and the method still returns normally.
            CommonUtil.getPersistence().update(customColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all O365ReportColumnDetails rows of the report; the builder methods use it to map a
     * COLUMN_ID to its result table and column. Returns null if the read fails.
     */
    public static DataObject getColumnObjt(Long reportId) {
        DataObject columns = null;
        try {
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;

    }

    /**
     * Builds a criteria from the filter array.
     *
     * @param reportId
     * @param filterArray
     * @return
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray) {
        // Combines the filters in array order. Each filter's value is expanded by
        // DataHandler.getReverseCustomData into one or more stored values, which are ORed on that
        // filter's column. The first group starts the result; each later group is ANDed when
        // FILTER_CONDITION is "0", ORed when it is "1", and left out when the key is missing or
        // holds any other number. FILTER_COLUMN_ID, FILTER_CRITERIA and FILTER_CONDITION are cast
        // to String, so a numeric JSON value stops the build and returns what was combined before
        // it.
        Criteria filterCrit = null;
        try {
            DataObject columns = getColumnObjt(reportId);

            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);

                Long colId = Long.parseLong((String) filter.get("FILTER_COLUMN_ID"));
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                String filterTable = "";
                String filterCol = "";
                Long dataType = 1L;

                // If several rows match, the last one supplies table, column and data type. If
                // none match, the empty names and data type 1 are passed on.
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext()) {
                    Row filR = (Row) iterator.next();

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                }
                // The reverse mapping turns a displayed value back into stored values; each
                // returned element becomes its own criterion on the same column.
                Object[] filVal = DataHandler.getReverseCustomData(filterTable, filterCol, dataType, filter.get("FILTER_VALUE"));

                int criteriaType = Integer.parseInt((String) filter.get("FILTER_CRITERIA"));
                Criteria reverseFilter = null;
                for (int j = 0; j < filVal.length; j++) {

                    int filterType = criteriaType;
                    // An empty value forces comparator 0 whatever FILTER_CRITERIA asked for, while
                    // a null value keeps the requested comparator.
                    if (filVal[j] != null) {
                        if (filVal[j] == "" || filVal[j].toString().isEmpty()) {
                            filterType = 0;
                        }
                    }
                    // For comparators 2 and 3 the value is wrapped in asterisks, so a value abc is
                    // sent as *abc*.
                    if (filterType == 2 || filterType == 3) {
                        filVal[j] = "*" + filVal[j].toString() + "*";
                    }
                    if (reverseFilter == null) {
                        reverseFilter = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false);
                    } else {
                        reverseFilter = reverseFilter.or(new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false));
                    }
                }
                // Combination runs left to right on the accumulated criterion. For example, A with
                // no condition, then B with "1", then C with "0" gives (A OR B) AND C.
                if (filterCrit == null) {
                    filterCrit = reverseFilter;
                } else if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 0) {

                    filterCrit = filterCrit.and(reverseFilter);
                } else if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 1) {
                    filterCrit = filterCrit.or(reverseFilter);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterCrit;
    }
    
    /**
     * To construct criteria from filter array
     * 
     * @param reportId
     * @param filterArray
     * @return 
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray) {
        // Works like getFilterCriteria, but each filter's value is used exactly as given, with no
        // reverse mapping, splitting or asterisks, and the column comes from COLUMN_ID, which must
        // be a string. Only a FILTER_CONDITION of 0, read as an int, ANDs the next criterion; any
        // other value or a missing key ORs it. checkDefaultDBCriteria feeds this method with
        // filters derived from UI components.
        Criteria filterCrit = null;
        try {
            DataObject columns = getColumnObjt(reportId);

            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);

                Long colId = Long.parseLong((String) filter.get("COLUMN_ID"));
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                String filterTable = "";
                String filterCol = "";

                // The last matching column row wins; with no match the table and column names stay
                // empty.
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext()) {
                    Row filR = (Row) iterator.next();

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                }
                // FILTER_CRITERIA defaults to comparator 0 when it is absent or cannot be read as
                // a number.
                int filCriteria = filter.optInt("FILTER_CRITERIA", 0);

                // JSONObject.NULL is turned into Java null, so the null check below treats it like
                // a missing value.
                Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");

                // COUNT components ignore FILTER_CRITERIA: a WITHIN component picks comparator 6,
                // and any other component name picks 4.
                if ((filter.optString("COMPONENT_TYPE")).equalsIgnoreCase("COUNT")) {
                    if (filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")) {
                        filCriteria = 6;
                    } else {
                        filCriteria = 4;
                    }
                }
                // This check runs after the COUNT rule, so a null value always ends with
                // comparator 0.
                if (filVal == null) {
                    filCriteria = 0;
                }

                // has() guards getInt, which would throw on a missing key; a missing condition
                // falls through to OR.
                Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0;

                if (filterCrit == null) {
                    filterCrit = new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false);
                } else if (isAnd) {
                    filterCrit = filterCrit.and(new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                } else {
                    filterCrit = filterCrit.or(new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                }
                logger.log(Level.FINE, "filter criteria::" + filterCrit);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterCrit;
    }

    /**
     * Overload that loads the report's column rows first. Any failure, including one thrown by the
     * other overload, is printed and yields null.
     */
    public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray) {
        try {
            DataObject columns = getColumnObjt(reportId);
            return getSearchCriteria(columns, searchArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Within one search term, every stored value from the reverse mapping is ORed on that term's
     * column with comparator 12; separate terms are then ANDed together. For example, a term
     * mapping to x and y plus a term mapping to z gives (c1 x OR c1 y) AND c2 z. Exceptions
     * propagate, so processSelectCriteria sees them directly.
     */
    public static Criteria getSearchCriteria(DataObject columns, JSONArray searchArray) throws JSONException, DataAccessException {
        Criteria searchCriteria = null;

        for (int i = 0; i < searchArray.length(); i++) {
            JSONObject search = searchArray.getJSONObject(i);

            // COLUMN_ID is read through toString, so both numeric and string JSON values parse
            // here.
            Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
            String searchTable = "";
            String searchCol = "";
            Long dataType = 1L;
            Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
            while (iterator.hasNext()) {
                Row filR = (Row) iterator.next();

                searchTable = (String) filR.get("RESULT_TABLE_NAME");
                searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                dataType = (Long) filR.get("COLUMN_DATA_TYPE");
            }

            Object[] val = DataHandler.getReverseCustomData(searchTable, searchCol, dataType, search.get("SEARCH_VALUE"));

            Criteria reverseCriteria = null;
            for (int j = 0; j < val.length; j++) {
                int queryCond = 12;
                // Each returned value is cast to String; a blank value switches its criterion to
                // comparator 0.
                if (StringUtils.isBlank((String) val[j])) {
                    queryCond = 0;
                }
                reverseCriteria = DBUtil.orCriteria(reverseCriteria, new Criteria(Column.getColumn(searchTable, searchCol), val[j], queryCond, false));
            }
            searchCriteria = DBUtil.andCriteria(reverseCriteria, searchCriteria);
        }

        return searchCriteria;
    }

    /**
     * Turns a report's stored hidden filters, read in ascending ORDER_ID, into one criterion that
     * getReport always ANDs onto its query. Consecutive filters are ORed into a group. A filter
     * flagged HIDDEN_FILTER_AND closes the open group, ANDs it onto the result and starts a new
     * group with itself. Example: A, B flagged, C gives A AND (B OR C), and A, B, C flagged gives
     * (A OR B) AND C. The flag on the first filter has no effect, and the method returns null when
     * there are no hidden filters.
     */
    public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO) {

        JSONArray components = null;

        Criteria hiddenCrit = null;
        Criteria tempCrit = null;
        try {
            Criteria crit = null;
            // With a null reportId no report criterion is set, so the hidden filters of every
            // report are read.
            if (reportId != null) {
                crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, 0);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            query.addSortColumn(new SortColumn("O365ReportHiddenFilters", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                components = new JSONArray();

                Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();

                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();

                    // Each row is copied column by column into JSON. The value of COMPONENT_TYPE
                    // is also added as its own key set to true.
                    for (String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String) comRow.get(column), true);
                        }
                    }
                    components.put(componentDataModel);
                }
            }
            if (components != null) {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject filter = components.getJSONObject(i);

                    // COLUMN_ID is read back as the Long the row held. The column row comes from
                    // the caller's DataObject, which must therefore cover this report's columns.
                    Long colId = (Long) filter.get("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                    String filterTable = "";
                    String filterCol = "";

                    Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    int filCriteria = filter.optInt("COMPARATOR", 0);

                    Object filVal = filter.opt("VALUE");
                    // Comparators 16 and 17 are rewritten to 0 and 1 against an empty string, so
                    // the stored VALUE is ignored for them.
                    if (filCriteria == 16) {
                        filCriteria = 0;
                        filVal = "";
                    } else if (filCriteria == 17) {
                        filCriteria = 1;
                        filVal = "";
                    }

                    Column filCol = Column.getColumn(filterTable, filterCol);

                    if (tempCrit == null) {
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
                        if (hiddenCrit != null) {
                            // The open group is cloned as it is ANDed in, so the result holds its
                            // own copy while tempCrit moves on to the next group.
                            hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
                        } else {
                            hiddenCrit = (Criteria) tempCrit.clone();
                        }
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else {
                        tempCrit = tempCrit.or(new Criteria(filCol, filVal, filCriteria, false));
                    }

                }
                // The last open group is still pending after the loop; without this step the final
                // group would be dropped.
                if ((hiddenCrit != null) && (tempCrit != null)) {
                    hiddenCrit = hiddenCrit.and(tempCrit);
                } else if (tempCrit != null) {
                    hiddenCrit = tempCrit;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hiddenCrit;
    }

    /**
     * Restricts rows to delegated domains. For each listed column found among the report's
     * columns, every domain becomes a comparator-12 criterion against "@" plus the domain. All of
     * these are ORed across domains and across columns, so columns c1, c2 and domains d1, d2 give
     * four ORed terms. Unknown column ids and an empty domain list add nothing, and a result with
     * nothing added is null.
     */
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, Long reportId) {
        Criteria hiddenCrit = null;
        try {
            DataObject reportColumnDetailsDO = getColumnObjt(reportId);

            for (int i = 0; i < columns.length(); i++) {

                Long columnId = columns.getLong(i);
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
                String filterTable = "";
                String filterCol = "";
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);

                if (filR != null) {
                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    Column filCol = Column.getColumn(filterTable, filterCol);

                    Criteria tempCrit = null;

                    for (int iter = 0; iter < domains.length(); iter++) {
                        Criteria criteria = new Criteria(filCol, "@" + domains.getString(iter), 12, false);
                        if (tempCrit == null) {
                            tempCrit = criteria;
                        } else {
                            tempCrit = tempCrit.or(criteria);
                        }
                    }

                    if (tempCrit != null) {
                        if (hiddenCrit == null) {
                            hiddenCrit = tempCrit;
                        } else {
                            hiddenCrit = hiddenCrit.or(tempCrit);
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hiddenCrit;
    }

    /**
     * USER_ID must be a Long; if reading it fails, userId stays null and the default resource
     * bundle is looked up for null.
     */
    public static JSONObject getReport(JSONObject requestDetails, JSONArray columnParms) {
        Long userId = null;
        try {
            userId = (Long) requestDetails.get("USER_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getReport(requestDetails, columnParms, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    /**
     * Returns one page of report rows with navigation, selection data and generation status. The
     * steps run in order: decide whether the report is running, find the generation, read its
     * status, build the query, apply criteria, compute selection and totals, choose the sort, then
     * read the page. Without a generation id the whole query phase is skipped. A failure inside
     * the query phase is printed, and the response keeps whatever ROWS and NAVIGATION were filled
     * before it.
     */
    public static JSONObject getReport(JSONObject requestDetails, JSONArray columnParms, ADSResourceBundle rb, Long userId) {
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        Boolean rtmInitCall = false;
        JSONObject navigation = new JSONObject();
        JSONObject selectCritInfo = null;
        try {
            // REPORT_ID, O365_ACCOUNT_ID and TASK_ID must be Long values in the request, since
            // they are cast directly.
            Long reportId = (Long) requestDetails.get("REPORT_ID");
            Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");

            Long taskId = (Long) requestDetails.get("TASK_ID");
            JSONObject rtm_init_info = requestDetails.optJSONObject("RTM_INIT_INFO");
            rtmInitCall = requestDetails.optBoolean("RTM_INIT_CALL");

            boolean isForPreview = requestDetails.optBoolean("IS_FOR_PREVIEW");
            Boolean isReportRunning = false;
            // IS_REAL_TIME is required. A real-time request starts the report through
            // ReportHandler and is then treated as running; otherwise the listener is asked
            // whether this user's report is already running.
            if (requestDetails.getBoolean("IS_REAL_TIME")) {
                ReportHandler.executeReport(requestDetails);
                isReportRunning = true;
            } else {
                isReportRunning = AbstractListener.isReportRunningForUser(userId, accntId, reportId, "_REPORT");
            }
            Long reportGenId = null;
            // The generation lookup lives in a same-named class in another package, which is why
            // the full class name is used. The GET_PREV_REPORT flag is passed through as its last
            // argument.
            JSONObject repGenDetails = com.calvodex.o365.server.reports.ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null, requestDetails.has("GET_PREV_REPORT") && requestDetails.getBoolean("GET_PREV_REPORT"));
            reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE", false));
            JSONObject generatedStatus = new JSONObject();
            if (reportGenId != null) {
                // Status is read only while the report is not running; for a running report
                // REPORT_STATUS stays empty.
                if (!isReportRunning) {
                    try {
                        Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
                        if (genRow != null) {
                            // LAST_GENERATED_TIME prefers the end time and falls back to the start
                            // time. sSTATUS always formats the start time in the user's time zone.
                            Long lastGenTime = genRow.get("GENERATION_END_TIME") != null ? (Long) genRow.get("GENERATION_END_TIME") : (Long) genRow.get("GENERATION_TIME");
                            // Any status other than SUCCESS counts as an error. A report left in
                            // STARTED while not running gets the interrupted message; any other
                            // status text is kept as it is.
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                                if (genRow.get("STATUS").toString().equalsIgnoreCase("STARTED")) {
                                    generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                                } else {
                                    generatedStatus.put("eSTATUS", genRow.get("STATUS").toString());
                                }

                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", true);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            } else {
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", false);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (generatedStatus.has("eSTATUS")) {

                    // The error text is looked up through the bundle, then the markup pieces the
                    // client shows separately are cut out of it.
                    String errorString = rb.getString(generatedStatus.getString("eSTATUS"));

                    // pulls the href of an anchor tag out of the message as a troubleshooting link
                    String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                    // Only the first anchor is handled. For example, 'See <a href="x">help</a>
                    // now' stores x as TROUBLESHOOT_LINK and leaves 'See  now' as the message.
                    Pattern pat = Pattern.compile(matchString);
                    Matcher m = pat.matcher(errorString);
                    if (m.find()) {
                        generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                        errorString = errorString.replace(m.group(), "");
                    }

                    // pulls an {{action 'param' ...}}text{{/action}} block out of the message
                    matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                    // Example: {{action 'retry' 'id1' 'more'}}Try again{{/action}} gives
                    // TROUBLESHOOT_ACTION retry and TROUBLESHOOT_ACTION_PARAMETER id1. Because
                    // there are at least three quoted parameters, TROUBLESHOOT_TEXT is set, and
                    // its value is the block body 'Try again', not the third parameter. The whole
                    // block is then removed from the message.
                    pat = Pattern.compile(matchString);
                    m = pat.matcher(errorString);
                    if (m.find()) {
                        Matcher actionMatcher = Pattern.compile("\'(.*?)\'").matcher(m.group(1));
                        JSONArray actionParams = new JSONArray();
                        while (actionMatcher.find()) {
                            actionParams.put(actionMatcher.group(1));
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

                    // The cleaned text replaces the raw key or status string.
                    generatedStatus.put("eSTATUS", errorString);
                }
                DataSet dataSet = null;
                Connection connection = null;
                // Declared as HashMap but built as LinkedHashMap. Insertion order fixes the column
                // order of every output row and the fallback sort column.
                HashMap<String, Long> allColumns = new LinkedHashMap<String, Long>();

                DataObject reportDetails = ReportHandler.getReportDetails(reportId);
                // The first O365Reports row supplies the report name, base table and object type
                // used by the interceptor and the sort fallback.
                Row reportRow = reportDetails.getFirstRow("O365Reports");
                String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
                String reportType = (String) reportRow.get("OBJECT_TYPE");

                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true);
                // The first table entry describes the base of the query; its JOIN_TYPE decides
                // which table the SELECT starts from.
                JSONObject baseTableObj = tablesArray.getJSONObject(0);
                Long baseType = baseTableObj.getLong("JOIN_TYPE");

                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
                JSONObject ouFilterDetails = requestDetails.has("OU_FILTER_OBJECT") ? (JSONObject) requestDetails.get("OU_FILTER_OBJECT") : new JSONObject();
                ouFilterDetails.put("REPORT_NAME", reportName);
                ouFilterDetails.put("QUERY_TYPE", "MGMT_REPORT_QUERY");
                ouFilterDetails.put("BASE_TABLE_NAME", baseTable);

                String queryBaseTable, dataBaseTable;
                // For join types 2, 4 and -1, the result table is both the FROM table and the
                // table filtered by account. For any other type the query starts at
                // JOIN_TABLE_NAME, while the account filter still targets RESULT_TABLE_NAME.
                if (!(baseType.equals(2L) || baseType.equals(4L) || baseType.equals(-1L))) {
                    queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                } else {
                    queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                }
                Criteria queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, 0);
                // Rows of O365ObjectReportResult are also pinned to the generation found above, so
                // rows from other generations are not mixed in.
                if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, 0));
                }

                Table table = Table.getTable(queryBaseTable);
                SelectQuery query = new SelectQueryImpl(table);
                // MANAGED filtering applies when the user license count is not -1, or when the
                // account's LICENSE_MANAGED parameter, "false" by default, is anything but
                // "false".
                Boolean allowManageCrit = LicenseHandler.getUserLicenseCount() != -1L || !ProductHandler.getParam("LICENSE_MANAGED", accntId, null, "false").equals("false");
                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject tableObj = tablesArray.getJSONObject(i);
                    Long joinType = tableObj.getLong("JOIN_TYPE");
                    // Entries with join type -1 add no join. Types 1 and 3 join from
                    // JOIN_TABLE_NAME to RESULT_TABLE_NAME and types 2 and 4 the other way round;
                    // types 1 and 2 pass join flag 1, while 3 and 4 pass 2.
                    if (!joinType.equals(-1L)) {
                        String tableName = tableObj.getString("RESULT_TABLE_NAME");

                        Join join = null;
                        if (joinType.equals(1L)) {
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                                    Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                                    new String[]{
                                        tableObj.getString("JOIN_COLUMN")
                                    },
                                    new String[]{
                                        tableObj.getString("RESULT_TABLE_COLUMN")
                                    },
                                    1);
                        } else if (joinType.equals(2L)) {
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                                    Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                                    new String[]{
                                        tableObj.getString("RESULT_TABLE_COLUMN")
                                    },
                                    new String[]{
                                        tableObj.getString("JOIN_COLUMN")
                                    },
                                    1);
                        } else if (joinType.equals(3L)) {
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                                    Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                                    new String[]{
                                        tableObj.getString("JOIN_COLUMN")
                                    },
                                    new String[]{
                                        tableObj.getString("RESULT_TABLE_COLUMN")
                                    },
                                    2);
                        } else if (joinType.equals(4L)) {
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                                    Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                                    new String[]{
                                        tableObj.getString("RESULT_TABLE_COLUMN")
                                    },
                                    new String[]{
                                        tableObj.getString("JOIN_COLUMN")
                                    },
                                    2);
                        }
                        query.addJoin(join);
                        // Joined mailbox or user tables are limited to MANAGED rows under the
                        // licensing rule above.
                        if ((tableName.equalsIgnoreCase("O365Mailboxes") || tableName.equalsIgnoreCase("O365Users")) && allowManageCrit) {
                            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                        }

                    }
                }
                // The interceptor runs after the joins are in place. It runs before the select
                // columns below are added and before setCriteria is called here.
                executor.modifyQuery(accntId, userId, reportType, ouFilterDetails, query);

                for (int itr = 0; itr < columnParms.length(); itr++) {
                    JSONObject column = columnParms.getJSONObject(itr);

                    // Columns are de-duplicated by RESULT_COLUMN_NAME alone, so two report columns
                    // sharing a column name in different tables keep only the first.
                    if (!allColumns.containsKey(column.getString("RESULT_COLUMN_NAME"))) {

                        String tableName = column.getString("RESULT_TABLE_NAME");
                        query.addSelectColumn(Column.getColumn(tableName, column.getString("RESULT_COLUMN_NAME")));
                        allColumns.put(column.getString("RESULT_COLUMN_NAME"), column.getLong("COLUMN_ID"));

                    }

                }
                try {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    // The task's identity column identifies each row: its value becomes
                    // SERVER_VALUE, and selection criteria are built on it.
                    Long identityColumn = TaskUtils.getIdentityColumnForTask(taskId, reportId);

                    // Criteria are ANDed in a fixed order. First come the UI filters and the
                    // delegated domains. Next come either the explicit DB filters or the defaults
                    // from UI components, then the task's custom values. Last come the free-text
                    // SEARCH_STRING and the hidden filters.
                    if (requestDetails.has("IS_FILTER") && requestDetails.getBoolean("IS_FILTER")) {
                        JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                        Criteria filterCrit = getFilterCriteria(reportId, filterArray);
                        queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                    }
                    if (requestDetails.has("UPN_FILTER")) {
                        // UPN_FILTER arrives as a JSON string and is parsed here; an empty
                        // COLUMN_IDS list means no domain restriction is added.
                        JSONObject upnFilter = new JSONObject(requestDetails.getString("UPN_FILTER"));
                        JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");

                        if (columnIds.length() > 0) {
                            Criteria upnCrit = getUPNFilter(upnFilter.getJSONArray("DELEGATED_DOMAINS"), columnIds, reportId);
                            queryCriteria = DBUtil.andCriteria(upnCrit, queryCriteria);
                        }
                    }
                    if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER")) {
                        JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                        Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria);
                        queryCriteria = DBUtil.andCriteria(filterCrit, queryCriteria);
                    } else {
                        //add default db criteria based on ui components
                        Criteria filterCrit = checkDefaultDBCriteria(reportId, userId, accntId);
                        queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                    }
                    queryCriteria = DBUtil.andCriteria(queryCriteria, getTaskCustomCriteria(taskId, reportId));

                    if (requestDetails.has("SEARCH_STRING")) {
                        queryCriteria = DBUtil.andCriteria(queryCriteria, getSearchQueryForColumns(reportId, requestDetails.getString("SEARCH_STRING")));
                    }
                    queryCriteria = DBUtil.andCriteria(queryCriteria, getHiddenCriteria(reportId, getColumnObjt(reportId)));

                    Integer rtmSelectedCount = null;
                    // RTM_INIT_INFO maps a table name to a column name to a list of ids. Each
                    // entry overwrites SELECT_CRITERIA_INFO in the request with one SELECT action
                    // on the identity column, so only the last table and column take effect.
                    // rtmSelectedCount ends up as the size of that last list.
                    if (rtm_init_info != null) {
                        Iterator<String> rtmInitInfoKeys = rtm_init_info.keys();

                        while (rtmInitInfoKeys.hasNext()) {
                            String tableName = rtmInitInfoKeys.next();
                            JSONObject tableRtmInitInfo = rtm_init_info.getJSONObject(tableName);

                            Iterator<String> tableRtmInitInfoKeys = tableRtmInitInfo.keys();

                            while (tableRtmInitInfoKeys.hasNext()) {
                                String columnName = tableRtmInitInfoKeys.next();
                                JSONArray ids = tableRtmInitInfo.getJSONArray(columnName);

                                String[] idsArr = new String[ids.length()];

                                for (int j = 0; j < ids.length(); j++) {
                                    idsArr[j] = ids.getString(j);
                                }
                                rtmSelectedCount = ids.length();
                                JSONObject selectQueryBuilder = new JSONObject();

                                selectQueryBuilder.put("IDENTITY_COLUMN_ID", identityColumn);
                                selectQueryBuilder.put("IDENTITY_COLUMN_VALUES", new JSONArray(Arrays.asList(idsArr)));
                                selectQueryBuilder.put("ACTION", "SELECT");

                                JSONObject selectCriteriaInfo = new JSONObject();
                                selectCriteriaInfo.put("SELECT_CRITERIA", new JSONArray().put(selectQueryBuilder));
                                requestDetails.put("SELECT_CRITERIA_INFO", selectCriteriaInfo);

                            }
                        }
                    }
                    // The snapshot is taken before SEARCH_ARRAY is applied, so the selection
                    // counts below are not narrowed by the user's search box.
                    Criteria criteriaBeforeSearchArray = queryCriteria;

                    if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH")) {

                        Criteria searchCrit = getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"));

                        queryCriteria = DBUtil.andCriteria(queryCriteria, searchCrit);
                    }

                    query.setCriteria(queryCriteria);
                    // A base table with more than one primary-key column makes the query DISTINCT.
                    if (new Row(baseTable).getPKColumns().size() > 1) {
                        query.setDistinct(true);
                    }

                    //processing select criteria
                    selectCritInfo = requestDetails.getJSONObject("SELECT_CRITERIA_INFO");
                    // SELECT_CRITERIA_INFO must be present at this point. The processed actions
                    // replace the request's list, and any old RTM_EXCLUDED_COUNT is removed before
                    // it is recomputed below.
                    JSONObject processedSelectCritInfo = processSelectCriteria(reportId, identityColumn, selectCritInfo);
                    JSONArray selectCritArray = processedSelectCritInfo.getJSONArray("SELECT_CRITERIA");
                    selectCritInfo.put("SELECT_CRITERIA", selectCritArray);
                    selectCritInfo.remove("RTM_EXCLUDED_COUNT");

                    Column isSelectedCol = null;
                    int selectedCount = 0;
                    // A constant IS_SELECTED column is used when everything is selected,
                    // everything is deselected, or there is no select criterion; it is 1 for
                    // SELECT_ALL and 0 otherwise. Only SELECT_ALL needs a count, taken from a copy
                    // of the query without the search array and without a range.
                    if (processedSelectCritInfo.optBoolean("SELECT_ALL") || processedSelectCritInfo.optBoolean("DESELECT_ALL") || !processedSelectCritInfo.has("SELECT_QUERY_CRITERIA_OBJECT")) {
                        isSelectedCol = Column.createFunction("DUMMY_COL", processedSelectCritInfo.optBoolean("SELECT_ALL") ? 1 : 0);
                        isSelectedCol.setColumnAlias("IS_SELECTED");
                        selectedCount = 0;
                        if (processedSelectCritInfo.optBoolean("SELECT_ALL")) {
                            SelectQuery withoutSearchQuery = (SelectQuery) query.clone();
                            withoutSearchQuery.setCriteria(criteriaBeforeSearchArray);
                            withoutSearchQuery.setRange(null);
                            selectedCount = getTotalCount(withoutSearchQuery);
                        }
                    } else {

                        // Otherwise IS_SELECTED is a CASE that yields 1 where the select criterion
                        // holds and 0 elsewhere. The selected count comes from a COUNT(*) over the
                        // same first table and joins, restricted to the pre-search criteria plus
                        // the select criterion.
                        CaseExpression isSelectedExpr = new CaseExpression(null, "IS_SELECTED");
                        isSelectedExpr.addWhen(((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")), 1);
                        isSelectedExpr.elseVal(0);

                        DataSet cdataSet = null;
                        try {
                            SelectQuery sq = new SelectQueryImpl((Table) query.getTableList().get(0));
                            for (Join j : query.getJoins()) {
                                sq.addJoin(j);
                            }
                            sq.setCriteria(criteriaBeforeSearchArray.and((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")));
                            sq.addSelectColumn(Column.getColumn(null, "*").count());
                            logger.fine("Process Select Query" + relationalAPI.getSelectSQL(sq));
                            cdataSet = relationalAPI.executeQuery(sq, connection);
                            while (cdataSet.next()) {
                                // A COUNT query returns one row, so the loop keeps that single
                                // value.
                                selectedCount = (Integer) cdataSet.getValue(1);
                            }
                        } finally {
                            DBUtil.safeClose(cdataSet);
                        }
                        isSelectedCol = isSelectedExpr;

                        if (isForPreview) {
                            //if is selected criteria is to be used , add criteria to base query
                            query.setCriteria(DBUtil.andCriteria(query.getCriteria(), (Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")));
                        }
                    }

                    // For a preview the total is the selected count; otherwise every row of the
                    // query is counted. Example: 53 rows, ROW_COUNT 25 and PAGE -1 give maxPage 2
                    // and remainder 3, hence page 3. Example: 50 rows with PAGE 9 give remainder
                    // 0, hence page 2.
                    int size = isForPreview ? selectedCount : getTotalCount(query);
                    int rowCount = requestDetails.optInt("ROW_COUNT", 25);
                    // PAGE is required and must be an integer; -1 or a page past maxPage jumps to
                    // the last page.
                    int page = (int) requestDetails.get("PAGE");
                    int maxPage = size / rowCount;
                    if (page == -1 || page > maxPage) {
                        if ((size % (rowCount != 0 ? rowCount : 1)) == 0) {
                            page = maxPage;
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // Pages count from 1: START_COUNT is 1 + rowCount*(page-1), so page 3 of 25
                    // starts at 51. The floor at 0 makes page 0 on an empty result report 0.
                    navigation.put("START_COUNT", Math.max(0, (1 + (rowCount * page)) - rowCount));
                    navigation.put("TOTAL_COUNT", size);

                    isSelectedCol.setType(4);
                    selectCritInfo.put("SELECT_CRITERIA_COUNT", selectedCount);
                    if (rtmSelectedCount != null) {
                        // This is the number of requested ids the query did not match; 10 ids with
                        // 8 selected rows gives 2.
                        selectCritInfo.put("RTM_EXCLUDED_COUNT", rtmSelectedCount - selectedCount);
                    }

                    // IS_SELECTED is added only after both counts were taken, so neither count
                    // query includes it.
                    query.addSelectColumn(isSelectedCol);

                    String sortCol = "";
                    Long sortColId = null;

                    String sortTable = null;
                    Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
                    // An explicit SORT_COLUMN must be a numeric string, since it is cast to String
                    // and parsed; without one, the report's IS_DEFAULT_SORT column is used.
                    if (requestDetails.has("SORT_COLUMN")) {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), requestDetails.get("SORT_COLUMN"), 0));

                        sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
                    } else {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, 0));

                    }
                    DataObject sortObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", sortC);
                    // IS_ASCENDING is required even when the default sort column applies.
                    boolean isSortAsc = requestDetails.getBoolean("IS_ASCENDING");
                    if (!sortObj.isEmpty()) {
                        Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
                        sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                        sortTable = (String) sortR.get("RESULT_TABLE_NAME");

                        sortColId = (Long) sortR.get("COLUMN_ID");
                        // A default sort column of data type 3 is sorted descending regardless of
                        // IS_ASCENDING; an explicitly chosen column keeps the requested direction.
                        if (!requestDetails.has("SORT_COLUMN") && sortR.get("COLUMN_DATA_TYPE").equals(3L)) {
                            isSortAsc = false;
                        }
                    } else {
                        // If no column row matched, the first selected column name is sorted on
                        // together with the base table, and SORT_COLUMN_ID stays as parsed from
                        // the request or null.
                        sortCol = allColumns.keySet().iterator().next();
                        sortTable = baseTable;
                    }

                    navigation.put("SORT_TYPE", isSortAsc ? "asc" : "desc");
                    navigation.put("SORT_COLUMN_ID", sortColId);
                    SortColumn sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);

                    query.addSortColumn(sort1);

                    logger.fine("Mgmt report query:" + relationalAPI.getSelectSQL(query));
                    // The range start uses the same offset as START_COUNT, so page 3 with 25 rows
                    // per page reads from 51.
                    Range r = new Range((1 + (rowCount * page)) - rowCount, rowCount);

                    query.setRange(r);

                    dataSet = relationalAPI.executeQuery(query, connection);
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
                    DataObject obj1 = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);

                    int k = 0;

                    // The customizer converts each raw value into display JSON for this report and
                    // user.
                    DataHandler.DataCustomizer dataCustomizer = new DataHandler.ReportDataCustomizer(reportId, userId);
                    while (dataSet.next()) {

                        JSONObject rowDetails = new JSONObject();
                        JSONArray rows = new JSONArray();
                        StringBuilder serverValue = new StringBuilder();

                        // Each output row lists the selected columns in allColumns order, with
                        // their id, display name and stored COLUMN_INDEX.
                        for (Map.Entry<String, Long> entry : allColumns.entrySet()) {
                            String columName = entry.getKey();

                            Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), entry.getValue(), 0);
                            Row defColRow = obj1.getRow("O365ReportColumnDetails", cnew);

                            // This second lookup uses the COLUMN_ID read from defColRow, so it
                            // finds the same row again.
                            cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), defColRow.get("COLUMN_ID"), 0);
                            Row columnRow = obj1.getRow("O365ReportColumnDetails", cnew);

                            String columnDisplayName = (String) defColRow.get("COLUMN_DISPLAY_NAME");
                            String tableName = (String) defColRow.get("RESULT_TABLE_NAME");
                            // Only the identity column adds to SERVER_VALUE; if it is not among
                            // the selected columns, SERVER_VALUE stays empty.
                            if (identityColumn.equals(defColRow.get("COLUMN_ID"))) {
                                serverValue.append(dataSet.getValue(columName));
                            }

                            if (columnRow == null) {
                                columnRow = defColRow;
                            }

                            JSONObject columnData = (JSONObject) dataCustomizer.getCustomizedData(dataSet, tableName, columName, columName, columnDisplayName);
                            columnData.put("COLUMN_ID", defColRow.get("COLUMN_ID"));
                            columnData.put("COLUMN_DISPLAY_NAME", defColRow.get("COLUMN_DISPLAY_NAME"));
                            columnData.put("COLUMN_INDEX", columnRow.get("COLUMN_INDEX"));
                            rows.put(columnData);
                        }

                        k++;

                        rowDetails.put("SERVER_VALUE", serverValue.toString());
                        rowDetails.put("COLUMNS", rows);
                        // IS_SELECTED is true only when the column value equals Integer 1.
                        rowDetails.put("IS_SELECTED", dataSet.getValue("IS_SELECTED").equals(1));
                        allRows.put(rowDetails);
                    }
                    // END_COUNT is START_COUNT plus rows read minus one. For example, 3 rows from
                    // START_COUNT 51 give 53, and zero rows leave it equal to START_COUNT.
                    navigation.put("END_COUNT", navigation.getInt("START_COUNT") + Math.max(0, k - 1));

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The connection and main result set are closed whether the query phase
                    // succeeds or fails.
                    DBUtil.safeClose(connection, dataSet);
                }
            }

            // These keys are written even when no generation was found; in that case ROWS and
            // NAVIGATION are empty and SELECT_CRITERIA_INFO is null.
            data.put("ROWS", allRows);
            data.put("RTM_INIT_CALL", rtmInitCall);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
            data.put("SELECT_CRITERIA_INFO", selectCritInfo);

            logger.log(Level.FINE, "is report id::" + reportId + " Running::" + isReportRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * Replays the client's ordered select and deselect actions into one criterion on the identity
     * column. SELECT actions are ORed onto the result, and DESELECT actions are negated and ANDed,
     * so order matters: deselect X then select Y gives NOT X OR Y. An ALL action discards all
     * earlier actions and restarts from a criterion against null on the identity column, using
     * comparator 1 for select and 0 for deselect.
     */
    public static JSONObject processSelectCriteria(Long reportId, Long dependantColumnId, JSONObject selectCriteriaInfo) throws JSONException, DataAccessException {
        JSONArray selectActionsArray = selectCriteriaInfo.getJSONArray("SELECT_CRITERIA");
        Criteria resultSelectCriteria = null;
        JSONArray newSelectActions = new JSONArray();
        //for last action
        Boolean isLastCriteriaDenotesAllObjects = false;

        DataObject columns = getColumnObjt(reportId);

        Criteria idColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), dependantColumnId, 0);
        // dependantColumnId must match a column row of the report; its result table and column are
        // the target of every criterion built here.
        Row filR = columns.getRow("O365ReportColumnDetails", idColCrit);

        Column criteriaColumn = Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME"));
        for (int i = 0; i < selectActionsArray.length(); i++) {

            JSONObject selectAction = selectActionsArray.getJSONObject(i);

            Criteria selectActionCriteria = null;
            boolean isSelect = selectAction.getString("ACTION").equalsIgnoreCase("SELECT");
            // Actions after an ALL action are appended to the fresh list and combined onto the ALL
            // criterion. The result then carries SELECT_QUERY_CRITERIA_OBJECT instead of
            // SELECT_ALL or DESELECT_ALL. Example: select ALL, then deselect ids a and b, returns
            // both actions and the ALL criterion ANDed with NOT (id in a, b).
            if (selectAction.optBoolean("ALL")) {
                newSelectActions = new JSONArray();
                newSelectActions.put(selectAction);
                if (isSelect) {
                    resultSelectCriteria = new Criteria(criteriaColumn, null, 1);
                } else {
                    resultSelectCriteria = new Criteria(criteriaColumn, null, 0);
                }

                isLastCriteriaDenotesAllObjects = true;
            } else {
                // A search action reuses getSearchCriteria on the same column rows. An id action
                // matches the identity column against the listed values with comparator 8.
                if (selectAction.has("SEARCH_ARRAY")) {
                    selectActionCriteria = getSearchCriteria(columns, selectAction.getJSONArray("SEARCH_ARRAY"));
                    newSelectActions.put(selectAction);
                } else if (selectAction.has("IDENTITY_COLUMN_VALUES")) {
                    newSelectActions.put(selectAction);

                    JSONArray idColValues = selectAction.getJSONArray("IDENTITY_COLUMN_VALUES");
                    String[] idColValuesArr = new String[idColValues.length()];

                    for (int j = 0; j < idColValues.length(); j++) {
                        idColValuesArr[j] = idColValues.getString(j);
                    }

                    selectActionCriteria = new Criteria(criteriaColumn, idColValuesArr, 8);
                }
                if (!isSelect) {
                    selectActionCriteria = selectActionCriteria.negate();
                }
                if (isSelect) {
                    resultSelectCriteria = DBUtil.orCriteria(resultSelectCriteria, selectActionCriteria);
                } else {
                    resultSelectCriteria = DBUtil.andCriteria(resultSelectCriteria, selectActionCriteria);
                }
                isLastCriteriaDenotesAllObjects = false;

            }
        }
        JSONObject selectCriteriaResult = new JSONObject();
        selectCriteriaResult.put("SELECT_CRITERIA", newSelectActions);

        // SELECT_ALL or DESELECT_ALL is decided by the first kept action, which is the ALL action
        // whenever it was the last one. In that case no criterion object is returned, and
        // getReport uses a constant IS_SELECTED column.
        if (isLastCriteriaDenotesAllObjects) {
            if (newSelectActions.getJSONObject(0).getString("ACTION").equalsIgnoreCase("SELECT")) {
                selectCriteriaResult.put("SELECT_ALL", true);
            } else {
                selectCriteriaResult.put("DESELECT_ALL", true);
            }
        } else {
            // With no actions the criterion is null; org.json then omits the key, so getReport
            // falls back to a constant 0 column.
            selectCriteriaResult.put("SELECT_QUERY_CRITERIA_OBJECT", resultSelectCriteria);
        }
        return selectCriteriaResult;
    }

    /**
     * Builds the free-text SEARCH_STRING criterion. The string is split on commas, and every
     * non-empty part is matched with comparator 12 against each report column whose result column
     * name contains MAILBOX_EMAIL, MAILBOX_UPN, DISPLAY_NAME, IDENTITY or USER_PRINCIPAL_NAME. All
     * terms are ORed together, so "ann,bob" with two such columns gives four ORed terms. An empty
     * string yields one empty part, which is skipped, so the result is null.
     */
    public static Criteria getSearchQueryForColumns(Long reportId, String search_string) {
        Criteria searchCrit = null;
        try {

            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);

            String[] searchArray = search_string.split(",");
            logger.log(Level.INFO, "Search string " + Arrays.toString(searchArray));
            // A string made only of commas splits into an empty array, which skips the column scan
            // entirely.
            if (searchArray.length != 0) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails", (Criteria) null);
                while (iterator.hasNext()) {
                    Row filR = (Row) iterator.next();

                    String searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    logger.log(Level.FINE, "Column name" + searchCol);

                    if ((searchCol.contains("MAILBOX_EMAIL") || searchCol.contains("MAILBOX_UPN")) || (searchCol.contains("DISPLAY_NAME") || searchCol.contains("IDENTITY")) || (searchCol.contains("USER_PRINCIPAL_NAME"))) {
                        for (String searchStr : searchArray) {

                            if (searchStr != null && !searchStr.isEmpty()) {
                                if (searchCrit == null) {
                                    searchCrit = new Criteria(Column.getColumn(searchTable, searchCol), searchStr, 12, false);
                                } else {
                                    searchCrit = searchCrit.or(Column.getColumn(searchTable, searchCol), searchStr, 12, false);
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return searchCrit;
    }

    /**
     * Reads the fixed column values a task stores for a report and ANDs one comparator-0 criterion
     * per stored value. A stored text of "null", in any case, becomes a real null value. Returns
     * null when the task stores none for this report, or when a read fails.
     */
    public static Criteria getTaskCustomCriteria(Long taskId, Long reportId) {
        Criteria customCriteria = null;
        Criteria rowCriteria = new Criteria(Column.getColumn("O365MgmtTaskVsRepFiltProps", "TASK_ID"), taskId, 0)
                .and(Column.getColumn("O365MgmtTaskVsRepFiltProps", "REPORT_ID"), reportId, 0);
        try {
            DataObject customFilterObj = CommonUtil.getPersistence().get("O365MgmtTaskVsRepFiltProps", rowCriteria);
            if (customFilterObj.isEmpty()) {

                return null;
            }

            Criteria reportColCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            DataObject reportColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColCriteria);

            Iterator rows = customFilterObj.getRows("O365MgmtTaskVsRepFiltProps", (Criteria) null);

            while (rows.hasNext()) {
                Row customColumn = (Row) rows.next();

                String value = (String) customColumn.get("COLUMN_VALUE");
                if (value.equalsIgnoreCase("null")) {
                    value = null;
                }

                // The column row is looked up among this report's columns, and the stored value is
                // compared as a string.
                Row column = reportColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), customColumn.get("COLUMN_ID"), 0));
                if (customCriteria == null) {
                    customCriteria = new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, 0);
                } else {
                    customCriteria = customCriteria.and(new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, 0));
                }

            }

            return customCriteria;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the default DB filter used when the request carries no explicit DB filter. Each UI
     * component with a true COUNT flag becomes two filters on its column: DEFAULT_VALUE, with the
     * comparator chosen by getDBFilterCriteria from component type and name, then a comparator-0
     * null test ORed in. Components without the flag add nothing. The result is null when there
     * are no UI components or none has the flag.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId, Long userId, Long accntId) {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);

        Criteria c = null;
        try {
            if (uiComponents != null) {

                JSONArray filterArray = new JSONArray();

                for (int i = 0; i < uiComponents.length(); i++) {
                    JSONObject componentModel = uiComponents.getJSONObject(i);
                    JSONObject filter = new JSONObject();
                    // COLUMN_ID is stored as a string because getDBFilterCriteria casts it to
                    // String; a missing id becomes "0".
                    filter.put("COLUMN_ID", String.valueOf(componentModel.optLong("COLUMN_ID")));
                    filter.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                    filter.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                    if (componentModel.has("COUNT") && componentModel.getBoolean("COUNT")) {
                        filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                        filter.put("FILTER_CONDITION", 0);
                        // The first filter is added as a copy made through toString, since the
                        // same object is then changed into the null test and added too; without
                        // the copy, both entries would be the null test.
                        filterArray.put(new JSONObject(filter.toString()));

                        // Chaining runs left to right, so two components c1 and c2 give ((c1 v1 OR
                        // c1 null) AND c2 v2) OR c2 null.
                        filter.put("FILTER_VALUE", JSONObject.NULL);
                        filter.put("FILTER_CONDITION", 1);
                        filterArray.put(filter);
                    }

                }
                c = getDBFilterCriteria(reportId, filterArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;

    }

    /**
     * Counts rows by stepping through the whole result set rather than by running a COUNT query.
     * The count therefore follows the query's range, DISTINCT setting and joins as they are set.
     * When the query fails, the error is printed and the count stays at 0.
     */
    public static int getTotalCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                logger.log(Level.FINE, query.toString());
                dataSet = relationalAPI.executeQuery(query, connection);

                while (dataSet.next()) {
                    count++;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBUtil.safeClose(connection, dataSet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "report count::" + count);
        return count;
    }

    /**
     * Lists the preview columns a task uses for a report, in ascending COLUMN_INDEX. It joins the
     * task's column-to-attribute mapping with the column details and the attribute details,
     * keeping only rows flagged IS_FOR_PREVIEW. COLUMN_NAME is the display name resolved through
     * the given bundle, and ATTRIB_NAME is lower-cased. Every entry reports IS_VISIBLE true and
     * IS_HIDDEN false, whatever the stored flags say, and errors return the columns read so far.
     */
    public static JSONArray getReportPreviewColDetails(Long taskId, Long reportId, ADSResourceBundle rb) {

        JSONArray obj = new JSONArray();
        Criteria dependencyCrit = new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "TASK_ID"), taskId, 0).and(new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "REPORT_ID"), reportId, 0)).and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportColVsAttribMapping"));
        // Both joins pass join flag 2, and the criteria also restrict O365ReportColumnDetails to
        // the same report as the mapping rows.
        Join columnJoin = new Join("O365ReportColVsAttribMapping", "O365ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 2);
        Join attributeJoin = new Join("O365ReportColVsAttribMapping", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2);

        selectQuery.addJoin(columnJoin);
        selectQuery.addJoin(attributeJoin);
        dependencyCrit = dependencyCrit.and(Column.getColumn("O365ReportColVsAttribMapping", "IS_FOR_PREVIEW"), true, 0);
        selectQuery.addSortColumn(new SortColumn("O365ReportColumnDetails", "COLUMN_INDEX", true));
        selectQuery.setCriteria(dependencyCrit);

        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_IDENTITY_ATTRIB"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_FOR_PREVIEW"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_SEARCH_COLUMN"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "SORT_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
        Connection connection = null;
        DataSet dataSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                JSONObject col = new JSONObject();

                col.put("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                col.put("COLUMN_NAME", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                col.put("ATTRIB_NAME", dataSet.getAsString("ATTRIB_NAME").toLowerCase());

                col.put("IS_SEARCH_COLUMN", dataSet.getAsBoolean("IS_SEARCH_COLUMN"));
                col.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
                col.put("COLUMN_DATA_TYPE", dataSet.getAsLong("COLUMN_DATA_TYPE"));

                col.put("IS_VISIBLE", true);
                col.put("IS_HIDDEN", false);
                col.put("RESULT_COLUMN_NAME", dataSet.getAsString("RESULT_COLUMN_NAME"));
                col.put("RESULT_TABLE_NAME", dataSet.getAsString("RESULT_TABLE_NAME"));
                col.put("INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                col.put("SORT_ENABLED", dataSet.getAsBoolean("SORT_ENABLED"));
                col.put("IS_FOR_PREVIEW", dataSet.getAsBoolean("IS_FOR_PREVIEW"));
                col.put("IS_IDENTITY_ATTRIB", dataSet.getAsBoolean("IS_IDENTITY_ATTRIB"));

                obj.put(col);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return obj;
    }

}
