/*
 * Builds the data behind report pages: column metadata merged with each user's saved layout, the
 * choice of which stored report generation a user sees, and query Criteria built from request JSON
 * for filters, searches, business hours, domain limits, DB filters, hidden filters, saved filters
 * and numbered filter patterns. getReport drives the main path: it checks whether generation is
 * running, checks the license for the report's service, picks a generation id through
 * getReportGenDetails, builds joins with getReportBaseQuery, ANDs in the Criteria from
 * getReportCriteria, lets ReportInterceptor modify the query, then sorts, pages and turns each
 * result row into JSON. Most criteria builders resolve a COLUMN_ID to its result table and column
 * through O365ReportColumnDetails rows, and several shift timestamp columns by the difference
 * between the user's and the server's raw time zone offsets. Shared static state is the
 * fetchAllReports set and the logger.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.components.ComponentUtils;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and are called through the class.
 */
public class ReportsActionHandler extends Thread
{
    /**
     * Report OBJECT_TYPE values that getReport queries even when no generation id is found; the
     * static block below fills it once, and the set is public and mutable.
     */
    public static HashSet<String> fetchAllReports= new HashSet<>();
    

    private static Logger logger = Logger.getLogger("O365Logger");
    static
    {
        fetchAllReports.add("UNIFIED_AUDIT_LOG");
        fetchAllReports.add("CONTACT_AUDIT_LOG");
        fetchAllReports.add("GROUP_AUDIT_LOG");
        fetchAllReports.add("LAST_ACTIVITY");
        fetchAllReports.add("ADMIN_AUDIT_LOG");
        fetchAllReports.add("MAIL_ACTIVITY");
    }

    /**
     * function that takes a ReportId and returns Columns details 
     * @param reportId
     * @return JSONArray cols
     */
    public static JSONArray getColumnParams(Long reportId, Long userId)
    {
        // Uses the user's default resource bundle for display names and delegates to the
        // three-argument form.
        return getColumnParams(reportId,userId, HDTAuthHandler.getDefaultADSResourceBundle(userId)); 
    }
    /**
     * Returns one JSON object per non-hidden column of the report, for every result table the
     * report uses, in the order the tables and rows come back. Visibility and index come from the
     * user's O365ReportCustomColumns row for that column when one exists, otherwise from the
     * column's defaults; COLUMN_TYPE is derived from the database type of the result column
     * together with COLUMN_DATA_TYPE.
     */
    public static JSONArray getColumnParams(Long reportId, Long userId,ADSResourceBundle rb)
    {
        JSONArray cols = new JSONArray();
        // Each table name drives one O365ReportColumnDetails lookup below and also supplies the
        // table definition used to read column types.
        List<String> tableList = AttributeHandler.getReportTables(reportId, true, true);

        try
        {
            // The user's customizations for this report are fetched once, before the table loop,
            // and then looked up per column in memory.
            Criteria reportCustomColumnsCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
            reportCustomColumnsCriteria = reportCustomColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", reportCustomColumnsCriteria);
            for (int i = 0; i < tableList.size(); i++)
            {
                // An empty Row of the result table is built only to read the declared type of a
                // column from its table definition.
                Row tableRow = new Row(tableList.get(i));
                Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
                // Restricts the column details to this report and the current result table, so
                // columns of other tables are handled in their own pass.
                reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.get(i), 0, false));
                DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
                if (!columns.isEmpty())
                {
                    Iterator iterator = columns.getRows("O365ReportColumnDetails");
                    while (iterator.hasNext())
                    {
                        Row row = (Row) iterator.next();
                        JSONObject columnParams = new JSONObject();
                        // Hidden columns are left out entirely, so neither their defaults nor any
                        // customization of them is returned.
                        if (!(Boolean) row.get("IS_HIDDEN"))
                        {
                            columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
                            columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
                            columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                            columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                            columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                            columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
                            // Finds this user's customization for the column by COLUMN_ID within
                            // the customizations fetched before the loop.
                            Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), 0);
                            Row r = customColumns.getRow("O365ReportCustomColumns", c);
                            // Without a customization the column's defaults apply; with one, its
                            // IS_VISIBLE and COLUMN_INDEX replace them and SORT_TYPE is added only
                            // when a sort direction was stored.
                            if (customColumns.isEmpty() || r == null)
                            {
                                columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
                                columnParams.put("INDEX", row.get("COLUMN_INDEX"));
                            }
                            else
                            {
                                if(r.get("SORT_ASC")!=null){
                                    // SORT_ASC true is sent as asc and false as desc; a null
                                    // SORT_ASC adds no SORT_TYPE key at all.
                                    columnParams.put("SORT_TYPE", (Boolean) r.get("SORT_ASC") ? "asc" : "desc");
                                }
                                columnParams.put("VISIBLE", r.get("IS_VISIBLE"));
                                columnParams.put("INDEX", r.get("COLUMN_INDEX"));
                            }
                            columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                            // The database type comes from the result table definition, not from
                            // the column details row; for example a DATETIME column with
                            // COLUMN_DATA_TYPE 9 gets COLUMN_TYPE 9, while any other DATETIME
                            // column gets 3.
                            String dataType = tableRow.getColumnType(row.get("RESULT_COLUMN_NAME").toString());
                            if (dataType.equalsIgnoreCase("DATETIME"))
                            {
                                String columnDataType = row.get("COLUMN_DATA_TYPE").toString();
                                if (columnDataType.equalsIgnoreCase("9"))
                                {
                                    columnParams.put("COLUMN_TYPE", 9);
                                }
                                else
                                {
                                    columnParams.put("COLUMN_TYPE", 3);
                                }
                            }
                            else if (dataType.equalsIgnoreCase("BOOLEAN"))
                            {
                                // BOOLEAN columns map to 2 and BIGINT columns to 0, whatever their
                                // COLUMN_DATA_TYPE says.
                                columnParams.put("COLUMN_TYPE", 2);
                            }
                            else if (dataType.equalsIgnoreCase("BIGINT"))
                            {
                                columnParams.put("COLUMN_TYPE", 0);
                            }
                            else
                            {
                                // For all remaining types a column named IS_SYSTEM is reported as
                                // 2 like a boolean, COLUMN_DATA_TYPE 4 stays 4, and everything
                                // else becomes 1.
                                String columnDataType = row.get("COLUMN_DATA_TYPE").toString();
                                if (row.get("RESULT_COLUMN_NAME").toString().equalsIgnoreCase("IS_SYSTEM"))
                                {
                                    columnParams.put("COLUMN_TYPE", 2);
                                }
                                else if (columnDataType.equalsIgnoreCase("4"))
                                {
                                    columnParams.put("COLUMN_TYPE", 4);
                                }
                                else
                                {
                                    columnParams.put("COLUMN_TYPE", 1);
                                }
                            }
                            cols.put(columnParams);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure on any table or column ends the whole method; cols keeps whatever was
            // added before it and is still returned.
            e.printStackTrace();
        }
        logger.log(Level.FINE, "get Col paramns return...:{0}", cols);
        return cols;
    }

    /**
     * Deletes every O365ReportCustomColumns row of this user for this report, so getColumnParams
     * falls back to each column's default visibility and index.
     */
    public static void restCustomizeColumn(Long reportId, Long userId)
    {
        Criteria criteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
        DBUtil.deleteRows(criteria);
    }

    /**
     * Saves the user's layout from json.COLUMNS, where each entry needs COLUMN_ID, VISIBLE and
     * INDEX and may carry SORT_TYPE. Returns true after the single persistence update and false on
     * any exception; because that update runs after the loop, a bad entry part way through writes
     * none of the entries.
     */
    public static boolean customizeColumns(Long reportId, Long userId, JSONObject json)
    {
        try
        {
            JSONArray columns = json.getJSONArray("COLUMNS");
            Criteria customColumnCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
            customColumnCriteria = customColumnCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
            // Existing customizations of this user and report are loaded so the rows built below
            // are handled against them before the one update.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", customColumnCriteria);

            for (int i = 0; i < columns.length(); i++)
            {
                JSONObject column = columns.getJSONObject(i);
                Long columnId = column.getLong("COLUMN_ID");
                Boolean visible = column.getBoolean("VISIBLE");
                Long columnIndex = column.getLong("INDEX");
                Row columnToCustomize = new Row("O365ReportCustomColumns");
                columnToCustomize.set("COLUMN_ID", columnId);
                columnToCustomize.set("REPORT_ID", reportId);
                columnToCustomize.set("USER_ID", userId);
                columnToCustomize.set("IS_VISIBLE", visible);
                columnToCustomize.set("COLUMN_INDEX", columnIndex);
                // SORT_TYPE asc stores true and any other string stores false; without SORT_TYPE
                // the stored direction is set to null.
                if(column.has("SORT_TYPE") && column.get("SORT_TYPE")!=null){
                    columnToCustomize.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc")?true:false);
                }
                else{
                    columnToCustomize.set("SORT_ASC",null);
                }
                // Each row is handed to DBUtil.addOrUpdateRow together with the loaded DataObject;
                // nothing reaches the database until the update after the loop.
                DBUtil.addOrUpdateRow(customColumns, columnToCustomize);
            }
            CommonUtil.getPersistence().update(customColumns);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the O365ReportGenerationDetails rows of one account that getReportGenId chooses from:
     * rows of this report in any status plus rows of parent and sibling reports whose STATUS
     * matches SUCCESS, narrowed by the graph flag, and sorted in memory by generation id.
     */
    private static DataObject getReportGenDataObject(Long reportId,Long accntId,boolean isGraph,Long graphId) throws DataAccessException{
        DataObject genDetailsObj = null;
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, 0);
            // Related report rows count only when their STATUS test against SUCCESS holds, while
            // rows of reportId itself are taken whatever their status, because the OR on reportId
            // is added after the AND.
            Long[] parentAndSCR = getParentAndSiblingReports(reportId);
            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), parentAndSCR, 8); 
                enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
                enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));
            criteria = criteria.and(enhCrit);

            // Reports with a TIME_PERIOD input keep only rows whose IS_GRAPH equals isGraph and,
            // for graphs, whose GRAPH_ID equals graphId.
            if(hasUserDependentInput(reportId)){
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, 0));
                if(isGraph){
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, 0));
                }
            }
            else{    
                // Without a TIME_PERIOD input, a row passes either by matching the graph flag (and
                // graph id for graphs) or by its STATUS matching SUCCESS, so successful rows are
                // available to both graph and table requests.
                Criteria graphCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, 0);
                if(isGraph){
                    graphCrit = graphCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, 0));
                }
                graphCrit=graphCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
                criteria = criteria.and(graphCrit);
            }
            // With the ascending flag false the highest REPORT_GENERATION_ID is sorted first, so
            // the newest generation leads the returned object.
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
           
            genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria); 
            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[] {sort});

            return genDetailsObj;

    }

    /**
     * Collects the report and related report ids by joining O365Reports to itself and to
     * O365ReportRelations. Reports sharing this report's OBJECT_TYPE and OBJECT_TYPE_DETAILS form
     * O365bSCR; going from CHILD_REPORT_ID to PARENT_REPORT_ID and widening again to reports of
     * the same object type gives O365L1SCR, and one more step up gives O365L2SCR. The HashSet
     * removes duplicates that arise across the joined rows.
     */
    public static Long[] getParentAndSiblingReports(Long reportId)
    {
        Long[] parentAndSCR = null;
        HashSet<Long> parentAndSiblingReports = new HashSet<>();
        Connection connection = null;
        DataSet dataset = null;
        try
        {
            Table baseTable = Table.getTable("O365Reports");
            Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");
            Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
            Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
            Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");
            Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
            Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
            Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");

            SelectQuery query = new SelectQueryImpl(baseTable);
            // The first join matches on both object type columns; each later group of three walks
            // one relation from child to parent and then widens to every report of that parent's
            // object type.
            query.addJoin(new Join(baseTable, baseSCRTable, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, 2));
            query.addJoin(new Join(baseSCRTable, L1PRTable, new String[] { "REPORT_ID" }, new String[] { "CHILD_REPORT_ID" }, 1));
            query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[] { "PARENT_REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
            query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, 1));
            query.addJoin(new Join(L1SCRTable, L2PRTable, new String[] { "REPORT_ID" }, new String[] { "CHILD_REPORT_ID" }, 1));
            query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[] { "PARENT_REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
            query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, new String[] { "OBJECT_TYPE", "OBJECT_TYPE_DETAILS" }, 1));
            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0);
            query.setCriteria(c);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            // Each row adds its base id; the two deeper ids are added only when present, since a
            // report with no parents leaves those columns null.
            while (dataset.next())
            {
                // base report Id
                Long bR = (Long) dataset.getValue(1);
                parentAndSiblingReports.add(bR);
                if (dataset.getValue(2) != null)
                {
                    // l1scr report
                    Long l1scr = (Long) dataset.getValue(2);
                    parentAndSiblingReports.add(l1scr);
                }
                if (dataset.getValue(3) != null)
                {
                    // l2scr report
                    Long l2scr = (Long) dataset.getValue(3);
                    parentAndSiblingReports.add(l2scr);
                }
            }
            // When the query returns no rows this is an empty array rather than null.
            parentAndSCR = (Long[]) parentAndSiblingReports.toArray(new Long[parentAndSiblingReports.size()]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(connection, dataset);
        }
        // Only an exception leaves parentAndSCR null, and then the array holds just reportId, so
        // callers always receive a non-null array.
        return parentAndSCR != null ? parentAndSCR : new Long[] { reportId };
    }
    /**
     * Passes getPrevReport both as the previous-report flag and as checkPrevAvailReport; with true
     * the lookup never falls back to the default admin's row, and since setting ERROR_SHOWN needs
     * the first flag true and the second false, this overload never writes that flag.
     */
    public static Long getReportGenId(Long reportId, Long userId, Long accntId,boolean isGraph,Long graphId, boolean getPrevReport) throws DataAccessException
    {
        return getReportGenId(reportId, userId, getPrevReport, getReportGenDataObject(reportId,accntId,isGraph,graphId), getPrevReport);
    }
    /**
     * Returns REPORT_GENERATION_ID and PREV_REPORT_AVAILABLE, or an empty object when the account
     * has no matching generation rows. The first lookup honours getPrevReport and may set
     * ERROR_SHOWN; the second always asks for the previous report with checkPrevAvailReport set,
     * so it writes nothing, and availability is true when the first id is non-null and differs
     * from the second. JSON errors are swallowed while database errors propagate.
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId,boolean isGraph,Long graphId, boolean getPrevReport) throws DataAccessException
    {
        JSONObject repGenDetails = new JSONObject();

        try
        {
            DataObject genDetailsObj=getReportGenDataObject(reportId,accntId,isGraph,graphId);
            if(!genDetailsObj.isEmpty()){
                Long repGenId = getReportGenId(reportId, userId, getPrevReport, genDetailsObj,false);
                repGenDetails.put("REPORT_GENERATION_ID",repGenId);
                repGenDetails.putOpt("PREV_REPORT_AVAILABLE", repGenId !=null  && !repGenId.equals(getReportGenId(reportId, userId, true, genDetailsObj,true)));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return repGenDetails;
    }
    /**
     * Chooses which generation id to show from genDetailsObj. It first takes a row of userId, or,
     * for reports without a TIME_PERIOD input, a row of any user whose STATUS matches SUCCESS;
     * failing that, and only when both flags are false, a row of the default admin user. When
     * getPrevReport is set or the row's ERROR_SHOWN is true it prefers this user's SUCCESS row and
     * otherwise keeps the found row's id; with no row at all it returns null.
     */
    public static Long getReportGenId(Long reportId, Long userId, boolean getPrevReport, DataObject genDetailsObj,boolean checkPrevAvailReport) throws DataAccessException
    {   
        Long reportGenId=null;
        // Same TIME_PERIOD component query as hasUserDependentInput; an empty result lets rows of
        // other users with a SUCCESS status match as well.
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"),"TIME_PERIOD", 0,false));
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
        DataObject dObj = CommonUtil.getPersistence().get(query);

        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, 0);
        if(dObj.isEmpty()){
            criteria=criteria.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
        }
        Row repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
        Long defaultUserId =null;
        // defaultUserId is looked up only here, so it stays null whenever a row matched on the
        // first attempt.
        if(repGenRow==null){
            defaultUserId=RoleHandler.getDefaultAdminUserId();
            if((defaultUserId!=userId) && !getPrevReport && !checkPrevAvailReport){
                repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails","USER_ID"),defaultUserId,0));
            }
        }
        if (repGenRow != null)
        {
            // Once ERROR_SHOWN is true, later calls take this branch even without getPrevReport
            // and prefer the user's SUCCESS row; when the user has none, the found row's id is
            // kept.
            if(getPrevReport || (Boolean) repGenRow.get("ERROR_SHOWN")){
                criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
                Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
                reportGenId = successRow != null ? (Long) successRow.get("REPORT_GENERATION_ID") : (Long) repGenRow.get("REPORT_GENERATION_ID");
                // The flag is set and persisted at most once per row: it must still be false, so
                // only getPrevReport can have led here, checkPrevAvailReport must be false, and
                // the whole genDetailsObj is then written back.
                if(userId!=defaultUserId && !(Boolean)repGenRow.get("ERROR_SHOWN") && !checkPrevAvailReport){
                    repGenRow.set("ERROR_SHOWN", true);
                    genDetailsObj.updateRow(repGenRow);
                    CommonUtil.getPersistence().update(genDetailsObj);
                }
            }else{
                // Without the flag or a previous-report request the newest matching row is used as
                // it is, whatever its status.
                reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
            }
        }
        return reportGenId;
    }
    /**
     * All column detail rows of the report; the criteria builders look up a COLUMN_ID in this
     * object to find its result table, column and data type.
     */
    public static DataObject getReportColumnsDO(Long reportId) throws DataAccessException
    {
        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
        return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
    }

    /**
     * Adds a day-of-week and time-of-day test on the column named by FILTER_COLUMN_ID to
     * queryCriteria and returns the combination. Business hours come from BUSINESS_HOURS in the
     * request with its own TIME_ZONE, or otherwise from the user's stored settings and the user's
     * time zone. On any exception the incoming queryCriteria is returned unchanged.
     */
    public static Criteria getBusinessHoursCriteria(Criteria queryCriteria, JSONObject requestDetails, DataObject columns)
    {
        try
        {
            // FILTER_COLUMN_ID is cast to String, so a numeric JSON value makes the cast fail and
            // the catch returns the criteria unchanged.
            String colId = (String) requestDetails.get("FILTER_COLUMN_ID");
            JSONObject businessHours;
            TimeZone tz;
            if(requestDetails.has("BUSINESS_HOURS")){
                businessHours= new JSONObject(requestDetails.get("BUSINESS_HOURS").toString());
                tz = TimeZone.getTimeZone(businessHours.getString("TIME_ZONE"));
            }else{
                Long userId = requestDetails.getLong("USER_ID");
                businessHours = BusinessHoursHandler.getBusinessHours(userId);
                tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
            }
            // DAYS holds 1-based indexes into TimeZoneHandler.days; for example [1,0,3] fills
            // slots 0 and 2 with the first and third names and leaves slot 1 null, since a 0 is
            // skipped.
            JSONArray daysArray = businessHours.getJSONArray("DAYS");
            String[] days = new String[daysArray.length()];
            for(int i=0;i<daysArray.length();i++){
                if(daysArray.getInt(i) != 0){
                days[i] = TimeZoneHandler.days[daysArray.getInt(i)-1];
                }
            }
            String filtTable = null, filtCol = null;
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
            // If several detail rows share the id the last one wins; if none match, table and
            // column stay null.
            Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
            while (iterator.hasNext())
            {
                Row filR = (Row) iterator.next();
                filtTable = (String) filR.get("RESULT_TABLE_NAME");
                filtCol = (String) filR.get("RESULT_COLUMN_NAME");
            }
            // The shift is the user's raw offset minus the server's raw offset, in minutes: a user
            // at +5:30 on a UTC server gives hour 5 and minute 30 + 300 = 330, and -3:30 gives -30
            // + -180 = -210. Raw offsets leave daylight-saving adjustments out.
            TimeZone tt = TimeZone.getDefault();
            int rawOffset = tz.getRawOffset();
            int srawOffset = tt.getRawOffset();
            rawOffset = rawOffset-srawOffset;
            int hour = rawOffset/(3600*1000);
            int minute = ((rawOffset/(60 * 1000))%60) + (hour*60);
            
            // DATEADD moves the stored value into the user's zone before the day name and time of
            // day are taken, so both tests read local time.
            Function time = Column.createFunction("DATEADD", new Object[] {Column.getColumn(filtTable, filtCol),new Function.ReservedParameter(""+minute),new Function.ReservedParameter("minute") });
            time.setType(93);
            Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[] {time });
            Function trimedName = Column.createFunction("TRIM", new Object[] {nameOfDay });
            trimedName.setType(12);
            Time[] times = new Time[2];
            // FROM_TIME and TO_TIME are whole hours; TO_TIME 24 becomes 23:59:59 so the range
            // stays within one day, for example 9 to 24 covers 09:00:00 to 23:59:59.
            times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
            int toTime=businessHours.getInt("TO_TIME");
            if(toTime==24){
                times[1] = new Time(23,59,59);
            }else{
                times[1] = new Time(toTime, 0, 0);
            }
            Function castTime = Column.createFunction("CAST", new Object[] {time , new Function.ReservedParameter("TIME") });
            castTime.setType(92);
            // For business hours the trimmed day name is tested against days with constant 8 and
            // the local time against the two times with constant 14, both ANDed to queryCriteria.
            if(requestDetails.getBoolean("IS_BUSINESS_HOURS")){
                queryCriteria=DBUtil.andCriteria(queryCriteria, new Criteria(trimedName, days,8, false), new Criteria(castTime, times,14, false));
            }
            else
            {
                // Outside business hours the same two tests use constants 9 and 15 instead and are
                // joined with OR before being ANDed to queryCriteria.
                Criteria dateCrit = new Criteria(trimedName, days, 9, false);
                dateCrit = dateCrit.or(new Criteria(castTime, times,15, false));
                queryCriteria=DBUtil.andCriteria(queryCriteria, dateCrit);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.FINE,"busiess criteria::"+queryCriteria+"\n Exception in busiess hours criteria :"+e.getMessage());
        }
        return queryCriteria;
    }

    /**
     * Builds a test on O365Users.OBJECT_ID against a subquery of OBJECT_ID values from
     * O365GroupMembers whose GROUP_ID is among the SERVER_VALUEs of groupIds, using the caller's
     * constant, which getFilterCriteria passes as 8 or 9. Returns null when reading the JSON
     * fails.
     */
    private static Criteria getMemberOfCriteria(JSONArray groupIds, int queryConst)
    {
        Criteria criteria=null;
        try
        {
            List<String> arrayList = new ArrayList<>();
            for (int i = 0; i < groupIds.length(); i++)
            {
                arrayList.add(groupIds.getJSONObject(i).getString("SERVER_VALUE"));
            }
            SelectQuery query = new SelectQueryImpl( Table.getTable("O365GroupMembers"));
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
            query.setCriteria(new Criteria( Column.getColumn("O365GroupMembers", "GROUP_ID"), arrayList.toArray(), 8, false));
            DerivedColumn dc = new DerivedColumn("OBJECT_ID", query);
            criteria = new Criteria( Column.getColumn("O365Users", "OBJECT_ID"), dc, queryConst, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Like getMemberOfCriteria but compares O365Users.OBJECT_ID directly with the SERVER_VALUE
     * list, without a group subquery; JSON errors propagate to the caller.
     */
    private static Criteria getInCriteria(JSONArray objectIds, int queryConst) throws JSONException
    {
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < objectIds.length(); i++)
        {
            arrayList.add(objectIds.getJSONObject(i).getString("SERVER_VALUE"));
        }
        return new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), arrayList.toArray(), queryConst, false);
    }

    /**
     * Calls the main form with a null userId, which date filters then hand on to TimeZoneHandler.
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException{
        return getFilterCriteria(reportId, null, filterArray, columns);
    }
    /**
     * Turns each filter object into a Criteria and chains them in array order: FILTER_CONDITION 0
     * ANDs the filter to the result so far, 1 ORs it, and the first filter always starts the
     * chain. A later filter with no FILTER_CONDITION or any other value is dropped. The chain is
     * not regrouped, so A, then B with 1, then C with 0 gives (A OR B) AND C.
     */
    public static Criteria getFilterCriteria(Long reportId, Long userId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        Criteria filterCrit = null;
        for (int i = 0; i < filterArray.length(); i++)
        {
            Criteria reverseFilter=null;
            JSONObject filter = filterArray.getJSONObject(i);
            // Missing FILTER_COLUMN_ID and FILTER_CRITERIA are filled from COLUMN_ID and
            // QUERY_CONSTANT, writing into the caller's filter object.
            if (!filter.has("FILTER_COLUMN_ID"))
            {
                filter.put("FILTER_COLUMN_ID", filter.getLong("COLUMN_ID"));
            }
            if (!filter.has("FILTER_CRITERIA"))
            {
                filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
            }
            Long colId = Long.parseLong(filter.get("FILTER_COLUMN_ID").toString());
            // A FILTER_DATE object takes the date path; FILTER_CRITERIA is copied into it as
            // CONSTANT so getDateCriteria can choose between a two-date test and a single-day
            // test.
            if(filter.has("FILTER_DATE")){
                JSONObject dateArray = filter.getJSONObject("FILTER_DATE");
                dateArray.put("CONSTANT",filter.get("FILTER_CRITERIA"));
                reverseFilter = getDateCriteria(columns, dateArray, colId,userId);
            }else if(filter.has("SELECTED_OBJECTS") && (filter.getString("COLUMN_TYPE").equalsIgnoreCase("5") || filter.getString("COLUMN_TYPE").equalsIgnoreCase("6")) && (filter.getInt("FILTER_CRITERIA") == 8 || filter.getInt("FILTER_CRITERIA") == 9)){
                if(filter.getString("COLUMN_TYPE").equalsIgnoreCase("5")){
                    reverseFilter =getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filter.getInt("FILTER_CRITERIA"));
                }else if(filter.getString("COLUMN_TYPE").equalsIgnoreCase("6")){
                    reverseFilter =getInCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filter.getInt("FILTER_CRITERIA"));
                }
            }else{
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                
                // Defaults apply when the column is not found: empty table and column names and
                // data type 1.
                String filterTable = "", filterCol = "";
                Long dataType = 1L;
                Iterator  iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                }
                Object filterValue;
                // A missing FILTER_VALUE is treated as the empty string.
                if (filter.has("FILTER_VALUE"))
                {
                    filterValue = filter.get("FILTER_VALUE");
                }
                else
                {
                    filterValue = "";
                }
                // Constants 16 and 17 become 0 and 1 against a placeholder value, "-" for data
                // type 1 and null for other types; for example 17 on a data type 2 column becomes
                // constant 1 with a null value, which the step below then treats as the negated
                // form of 0.
                int originalCriteriaType=filter.getInt("FILTER_CRITERIA");
                if(originalCriteriaType==16){                       
                    originalCriteriaType= 0;
                    if(dataType == 1){
                        filterValue = "-";
                    }else{
                        filterValue = null;
                    }
                }else if(originalCriteriaType==17){
                    originalCriteriaType= 1;
                    if(dataType == 1){
                        filterValue = "-";
                    }else{
                        filterValue = null;
                    }
                }
                // negated types are queried in their positive form and negated afterwards
                int modifiedCriteriaType = originalCriteriaType;
                switch(originalCriteriaType){
                    case 1:
                        modifiedCriteriaType = 0;
                        break;
                    case 3:
                        modifiedCriteriaType = 2;
                        break;
                    case 9:
                        modifiedCriteriaType = 8;
                        break;
                    case 13:
                        modifiedCriteriaType = 12;
                        break;
                    default:
                }

                Criteria modifiedValuesCriteria=null;
                // DataHandler.getReverseCustomData turns the displayed value into one or more
                // stored values; each becomes its own test and the tests are ORed.
                Object[] filVal = DataHandler.getReverseCustomData(filterTable, filterCol, dataType, filterValue);
                for(int j=0;j<filVal.length;j++){
                    int tempCriteria = modifiedCriteriaType;
                    // For constants 2 and 12 an empty value switches that one test to constant 0.
                    if((modifiedCriteriaType == 2 || modifiedCriteriaType == 12) && "".equalsIgnoreCase(filVal[j]+"")){
                        tempCriteria = 0;
                    }
                    switch(tempCriteria){
                        case 2:
                            // Constant 2 wraps the value in asterisks, so abc becomes *abc*, with
                            // null treated as empty; constant 8 splits the value on commas, so
                            // a,b,c becomes a three-element array.
                            filVal[j] = "*"+MoreObjects.firstNonNull(filVal[j], "")+"*";
                            break;
                        case 8:
                            filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
                            filVal[j]=filVal[j].toString().split(",");
                            break;
                        default:
                    }
                    modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria,new Criteria(Column.getColumn(filterTable,filterCol), filVal[j], tempCriteria, false));
                } 
                if(modifiedValuesCriteria != null){
                    // Negated originals wrap all ORed positive tests in one negation: constant 3
                    // on stored values x and y becomes NOT((x with 2) OR (y with 2)). When no
                    // stored values came back, reverseFilter stays null for this filter.
                    switch(originalCriteriaType){
                        case 1:
                        case 3:
                        case 9:
                        case 13:
                            reverseFilter = modifiedValuesCriteria.negate();
                            break;
                        default:
                            reverseFilter = modifiedValuesCriteria;
                            break;
                    }
                }
            }
            if ((filter.has("FILTER_CONDITION") &&  filter.getInt("FILTER_CONDITION") == 0) || filterCrit == null)
            {
                filterCrit = DBUtil.andCriteria(filterCrit, reverseFilter);
            }
            else if (filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 1)
            {
                filterCrit = DBUtil.orCriteria(filterCrit, reverseFilter);
            }
        }
        return filterCrit;
    }
    /**
     * Uses the logged-in user's id for the time zone when a credential exists, otherwise null.
     */
    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId) throws DataAccessException, JSONException, ParseException{
        if(AuthUtil.getUserCredential() !=null){
            return getDateCriteria(columns, dateObj, colId, AuthUtil.getUserCredential().getUserId());
        }
        return getDateCriteria(columns, dateObj, colId,null);
    }
    /**
     * Builds a date test on the column of colId after shifting it into the user's time zone;
     * START_DATE and END_DATE are epoch milliseconds converted by TimeZoneHandler.getUTCDate. With
     * END_DATE and CONSTANT 0, 1, 14 or 15 it becomes a two-date test, 0 and 1 turning into 14 and
     * 15; otherwise the shifted value is cast to a date and compared with START_DATE alone, 14 and
     * 15 turning into 0.
     */
    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId,Long userId) throws DataAccessException, JSONException, ParseException{
        Criteria dateCrit = null;
        Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
        String searchTable = "", searchCol = "";
        Long dataType = 1L;
        Iterator  iterator = columns.getRows("O365ReportColumnDetails", cf);
        while(iterator.hasNext()){
            Row filR = (Row) iterator.next();
            searchTable = (String) filR.get("RESULT_TABLE_NAME");
            searchCol = (String) filR.get("RESULT_COLUMN_NAME");
        }
        // A missing CONSTANT defaults to 14.
        int constant=14;
        if(dateObj.has("CONSTANT")){
            constant = Integer.parseInt(dateObj.get("CONSTANT").toString());
        }
        // Same minute shift as in getBusinessHoursCriteria, for example 330 for a user at +5:30 on
        // a UTC server.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
        TimeZone tt = TimeZone.getDefault();

        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        rawOffset = rawOffset-srawOffset;
        int hour = rawOffset/(3600*1000);
        int minute = ((rawOffset/(60 * 1000))%60) + (hour*60);
        Function dateInTZ = Column.createFunction("DATEADD", new Object[] {Column.getColumn(searchTable, searchCol),new Function.ReservedParameter(""+minute),new Function.ReservedParameter("minute") });
        dateInTZ.setType(93);
        Date startDate = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"));

        // For example CONSTANT 1 with both dates gives constant 15 over start and end, while
        // CONSTANT 14 with no END_DATE gives constant 0 on the date part only.
        if(dateObj.has("END_DATE") && (constant == 14 || constant == 15 || constant == 0 || constant == 1)){
            if(constant == 0){
                constant = 14;
            }else if(constant == 1){
                constant = 15;
            }
            Date endDate = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"));
            dateCrit = new Criteria(dateInTZ, new Date[]{startDate,endDate},  constant);
        }else{
            // Any other constant passes through unchanged to the single-date test.
            if(constant == 14 || constant == 15){
                constant = 0;
            }
            // The SQL cast to DATE drops the time of day, so the test compares calendar days in
            // the user's zone with startDate.
            Function castAsDate = Column.createFunction("CAST", new Object[] {dateInTZ, new Function.ReservedParameter("DATE") });
            castAsDate.setType(91);
            dateCrit = new Criteria(castAsDate, startDate, constant);
        }
        return dateCrit;
    }
    /**
     * Builds Criteria from UI component filters. EMPTY, LICENSES and DUPLICATE components build a
     * separate row criteria; every other component adds one column test to a chain joined by AND
     * or OR. The chain and the separate criteria are ANDed at the end.
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) throws JSONException, DataAccessException, ParseException
    {
        Criteria filterCrit = null;
        Criteria oneRowCriteria = null;
        // The zone comes from TimeZoneHandler for a null user and is read once for all filters;
        // only DB_TIME_PERIOD components use it.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();
        TimeZone tt = TimeZone.getDefault();
        for (int i = 0; i < filterArray.length(); i++)
        {
            JSONObject filter = filterArray.getJSONObject(i);
            String filterTable = "", filterCol = "";
            Long colId;                                                               
            int filterColType=1;                  
            // EMPTY: COLUMN_ID is a JSON array in text form with spaces removed, for example "[3,
            // 7]" becomes [3,7]. Each known column adds a test that it is null or empty;
            // COMPONENT_CHOICE OR joins them with OR, any other choice with AND.
            if(filter.optString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")){
              String colidList =   filter.get("COLUMN_ID").toString();
              colidList = colidList.replaceAll("\\s","");
              JSONArray colids = new JSONArray(colidList);
              for(int k =0; k<colids.length();k++){
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(k), 0);
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                  Row filR = (Row) iterator.next();
                  filterTable = (String) filR.get("RESULT_TABLE_NAME");
                  filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                  Criteria nullChecker = new Criteria(Column.getColumn(filterTable, filterCol), null, 0);
                  nullChecker =  nullChecker.or( new Criteria(Column.getColumn(filterTable, filterCol), "", 0));
                  // The first column test starts oneRowCriteria; later ones join it according to
                  // COMPONENT_CHOICE, including tests built by earlier components.
                  if(oneRowCriteria == null){
                    oneRowCriteria = nullChecker;
                  }else if(filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("OR") ){
                    oneRowCriteria = oneRowCriteria.or(nullChecker);
                  }
                  else{
                    oneRowCriteria = oneRowCriteria.and(nullChecker);
                  }
                }
              }
               
            }else{
            // Other components name one COLUMN_ID; its table, column and COLUMN_DATA_TYPE are read
            // for the branches below.
            colId = filter.getLong("COLUMN_ID");
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);

             Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
            while (iterator.hasNext())
            {
                Row filR = (Row) iterator.next();
                filterTable = (String) filR.get("RESULT_TABLE_NAME");
                filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                filterColType=((Long) filR.get("COLUMN_DATA_TYPE")).intValue();
            }
            if(filter.optString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES"))
            {
                // LICENSES with choice Enabled and no listed services adds nothing and moves on to
                // the next filter.
                if(filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("Enabled") && !(filter.has("SERVICES") && new JSONArray(filter.getString("SERVICES")).length() > 0))
                {
                      continue;
                }
                JSONArray services =new JSONArray();
               
                // Listed services come from the SERVICES text; otherwise every service in the
                // report's license list is used, or none when that lookup answers with eSTATUS.
                if( (filter.has("SERVICES") && new JSONArray(filter.getString("SERVICES")).length()>0) )
                {
                  String serviceList=filter.get("SERVICES").toString();
                  serviceList = serviceList.replaceAll("\\s","");
                  services = new JSONArray(serviceList);
                }
                else
                {
                    // The fixed navigation asks ReportHandler for all licenses, sorted, and each
                    // COLUMN_ID of the answer is taken as a service.
                    String navDetails = "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}";
                    JSONObject  servList = ReportHandler.getSelectLicenses(reportId,null,navDetails);
                    if(!servList.has("eSTATUS")) 
                    {
                      JSONArray sList = new JSONArray(servList.getString("COLUMNS"));
                      JSONArray serviceLicense = new JSONArray();
                      for (int k = 0; k < sList.length(); k++)
                      {
                         serviceLicense.put(sList.getJSONObject(k).getString("COLUMN_ID"));
                      }
                     services = serviceLicense;
                    } 
                }
                for(int k =0; k<services.length();k++)
                {
                    // Each service is plan;license. A service P;L with choice Enabled adds a
                    // constant 12 test of the column against the text
                    // "CapabilityStatus":"Enabled","LicenseName":"L","ServicePlanName":"P", ORed
                    // with the row criteria built so far.
                    String   licenseName[] = services.getString(k).split(";");
                     oneRowCriteria = DBUtil.orCriteria(oneRowCriteria, new Criteria(Column.getColumn(filterTable, filterCol), "\"CapabilityStatus\":\""+ filter.getString("COMPONENT_CHOICE")+"\",\"LicenseName\":\""+licenseName[1]+"\",\"ServicePlanName\":\""+licenseName[0]+"\"", 12));
                } 
            
            }else
            if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE"))
            {
                // DUPLICATE: the subquery selects values of the column that pass the constant 1
                // tests against null and the empty string, grouped by value and kept when their
                // count passes the constant 5 test against 1; the column is then tested against
                // those values with constant 8, together with the same two constant 1 tests.
                Criteria notNull = new Criteria(Column.getColumn(filterTable, filterCol), null, 1);
                notNull = notNull.and(new Criteria(Column.getColumn(filterTable, filterCol),"", 1));
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(filterTable));
                subQuery.addSelectColumn(Column.getColumn(filterTable, filterCol));
                subQuery.setCriteria(new Criteria(Column.getColumn(filterTable, filterCol), null, 1).and(
                  new Criteria(Column.getColumn(filterTable, filterCol),"", 1)));
                Column col = new Column(filterTable, filterCol).count();
                List groupList = new ArrayList();
                groupList.add(new Column(filterTable, filterCol));
                GroupByClause gr = new GroupByClause(groupList, new Criteria(col, Integer.valueOf(1), 5));
                subQuery.setGroupByClause(gr);
                DerivedColumn column = new DerivedColumn("ColList", subQuery);
                // This assignment replaces any oneRowCriteria built by earlier components instead
                // of combining with it.
                oneRowCriteria = new Criteria(new Column(filterTable, filterCol), column, 8, false);
                oneRowCriteria = oneRowCriteria.and(notNull);
              }else{
                // FILTER_CRITERIA defaults to 0, and a JSON null FILTER_VALUE becomes Java null.
                int filCriteria = filter.optInt("FILTER_CRITERIA",0);
                Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL?null:filter.opt("FILTER_VALUE");
                // DB_TIME_PERIOD: FILTER_VALUE is JSON text with START_DATE and END_DATE in
                // milliseconds, defaulting to the last 30 days ending now, and the test always
                // uses constant 14 over the two dates.
                if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD"))
                {
                        JSONObject dateObject = new JSONObject(filter.optString("FILTER_VALUE","{}"));
                        Date startDate = TimeZoneHandler.getUTCDate(dateObject.optLong("START_DATE", System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30)));
                        Date endDate = TimeZoneHandler.getUTCDate(dateObject.optLong("END_DATE", System.currentTimeMillis()));
                        filVal = new Date[]{startDate,endDate};
                        filCriteria =14;
                }else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT"))
                {
                    // COUNT on a column of data type 3 or 5 turns a day count into a moment that
                    // many days ago, so 7 becomes now minus 604,800,000 ms; COMPONENT_NAME WITHIN
                    // then uses constant 6 and any other name 4.
                    if (filterColType == 3 || filterColType == 5) {
                        filVal = (filVal == null ? filVal: new Date(System.currentTimeMillis() - (Integer.valueOf(filVal.toString()) * 24L * 60 * 60 * 1000)));
                    }
                    if (filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN"))
                    {
                        filCriteria = 6;
                    }
                    else
                    {
                        filCriteria = 4;
                    }
                } 
                // A null value always forces constant 0, whatever was chosen above; the second
                // COUNT entry from checkDefaultDBCriteria arrives this way.
                if(filVal == null){
                    filCriteria = 0;
                }
                // Only FILTER_CONDITION 0 on a component whose type does not contain HIDDEN_FILTER
                // is ANDed; hidden filters and every other condition, including a missing one, are
                // ORed.
                boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;
                Column filCol;
                // For DB_TIME_PERIOD the column is shifted by the minute offset between tz and the
                // server default, as in getDateCriteria, before the two-date test.
                if(filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")){
                    int rawOffset = tz.getRawOffset();
                    int srawOffset = tt.getRawOffset();
                    rawOffset = rawOffset-srawOffset;
                    int hour = rawOffset/(3600*1000);
                    int minute = ((rawOffset/(60 * 1000))%60) + (hour*60);
                    filCol = Column.createFunction("DATEADD", new Object[] {Column.getColumn(filterTable, filterCol),new Function.ReservedParameter(""+minute),new Function.ReservedParameter("minute") });
                    filCol.setType(93);
                }else{
                    filCol = Column.getColumn(filterTable, filterCol);
                }
                filterCrit = DBUtil.combineCriteria((isAnd ?" AND " : " OR "), filterCrit, new Criteria(filCol, filVal, filCriteria, false));
                logger.log(Level.FINE,"filter criteria:: {0}",filterCrit);
                }
            }
        }
        logger.log(Level.FINE,"full filter criteria :: {0}",filterCrit);
        // The chained single-column tests and the EMPTY, LICENSES or DUPLICATE criteria are ANDed
        // into the result.
        return DBUtil.andCriteria(filterCrit,oneRowCriteria);
    }

    /**
     * Builds an OR of domain tests over the given columns of reportColumnDetailsDO, skipping
     * column ids that are not found. With isDomain true each domain is compared as it is with
     * constant 0; otherwise it becomes "@" plus the domain and is tested with constant 12. A null
     * domains array gives no test for any column.
     */
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO, Boolean isDomain) throws DataAccessException, JSONException
    {
        Criteria hiddenCrit = null;
        for (int i = 0; i < columns.length(); i++)
        {
            Long columnId = columns.getLong(i);
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
            Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
            if (filR != null)
            {
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                Column filCol = Column.getColumn(filterTable, filterCol);
                Criteria tempCrit = null;
                for (int iter = 0; domains != null && iter < domains.length(); iter++)
                {
                    String domainName = domains.getString(iter);
                    int constant = 0;
                    if( !isDomain) {
                        domainName ="@"+domainName;
                        constant = 12;    
                    }
                    Criteria criteria = new Criteria(filCol, domainName, constant, false);
                    tempCrit = DBUtil.orCriteria(tempCrit, criteria);
                
                }
                // Tests of different columns are ORed as well, not ANDed.
                hiddenCrit = DBUtil.orCriteria(hiddenCrit, tempCrit);
            }
        }
        return hiddenCrit;
    }

    /**
     * Reads the report's O365ReportHiddenFilters rows in ORDER_ID order and groups them:
     * consecutive rows are ORed, and a row flagged HIDDEN_FILTER_AND closes the current group and
     * starts the next. Groups are ANDed, so rows A, B, C with the flag, D give (A OR B) AND (C OR
     * D); the flag on the first row has no effect. Returns null when the report has no hidden
     * filters.
     */
    public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO) throws DataAccessException, JSONException
    {

      JSONArray components = null;
      Criteria hiddenCrit = null;
      Criteria tempCrit = null;
      Criteria hiddenFilterCriteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, 0);
      SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
          query.setCriteria(hiddenFilterCriteria);
          query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
          query.addSortColumn(new SortColumn("O365ReportHiddenFilters", "ORDER_ID", true));
      DataObject dObj = CommonUtil.getPersistence().get(query);
      if(!dObj.isEmpty()){
            components= new JSONArray();
            Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
            while(iterator.hasNext())
            {
                JSONObject componentDataModel = new JSONObject();
                Row comRow = (Row)iterator.next();
                List<String> columns=comRow.getColumns();
                // Every column of the row is copied, and the COMPONENT_TYPE value also becomes a
                // key set to true; that is how a row typed HIDDEN_FILTER_AND sets the flag read
                // below.
                for(String column : columns){
                    componentDataModel.put(column, comRow.get(column));
                    if(column.equals("COMPONENT_TYPE"))
                    {
                        componentDataModel.put((String)comRow.get(column),true);
                    }
                }
                components.put(componentDataModel);
            }
      }
      if(components!=null){
            for (int i = 0; i < components.length(); i++)
            {
                JSONObject filter = components.getJSONObject(i);
                Long colId = (Long) filter.get("COLUMN_ID");
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                // Each hidden filter's COLUMN_ID must exist in reportColumnDetailsDO, since filR
                // is read without a null check.
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
 
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
    
                int filCriteria = filter.optInt("COMPARATOR", 0);
                Object filVal = filter.opt("VALUE");
                // COMPARATOR 16 and 17 become 0 and 1 against the empty string; a missing
                // COMPARATOR means 0.
                if(filCriteria==16){
                    filCriteria= 0;
                    filVal = "";
                }else if(filCriteria==17){
                    filCriteria= 1;
                    filVal = "";
                }
                Column filCol = Column.getColumn(filterTable, filterCol);
                if(tempCrit == null){
                    tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                }else  if(filter.optBoolean("HIDDEN_FILTER_AND", false))
                {
                   
                    // A copy of the finished group is ANDed into hiddenCrit before tempCrit is
                    // replaced by the new group's first test.
                    if(hiddenCrit!=null){
                        hiddenCrit = hiddenCrit.and((Criteria)tempCrit.clone());
                    }
                    else{
                        hiddenCrit = (Criteria)tempCrit.clone();
                    }
                    
                    tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                }
                else
                {
                    tempCrit = tempCrit.or(new Criteria(filCol, filVal, filCriteria, false));
                }
            }
      }
      return DBUtil.andCriteria(hiddenCrit,tempCrit);
    }

    /**
     * ANDs together one criteria per search entry. A DATE_ARRAY entry adds a date test per element
     * through getDateCriteria, using the logged-in user's zone; any other entry maps SEARCH_VALUE
     * through getReverseCustomData and ORs one test per stored value on its column.
     */
    public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray, DataObject columns) throws JSONException, ParseException, DataAccessException
    {
        Criteria searchCrit = null;
        for (int i = 0; i < searchArray.length(); i++)
        {
            JSONObject search = searchArray.getJSONObject(i);
            if(search.has("DATE_ARRAY"))
            {
                JSONArray dateArray = search.getJSONArray("DATE_ARRAY");
                for(int j=0;j<dateArray.length();j++){
                    JSONObject dateObj = dateArray.getJSONObject(j);
                    Long colId = Long.parseLong(dateObj.get("COLUMN_ID").toString());
                    searchCrit = DBUtil.andCriteria(searchCrit, getDateCriteria(columns, dateObj, colId));
                }
            }
            else
            {
                Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
                String searchTable = "", searchCol = "";
                Long dataType = 1L;
                Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
                while (iterator.hasNext())
                {
                    Row filR = (Row) iterator.next();
                    searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                }
                Object[] val = DataHandler.getReverseCustomData(searchTable, searchCol, dataType, search.get("SEARCH_VALUE"));
                Criteria reverseCriteria = null;
                for (Object element : val)
                {
                    // Each value is tested with constant 12, but an empty value falls back to
                    // constant 0; a null value keeps 12.
                    int queryCond=12;
                    if (element != null && (element =="" || element.toString().isEmpty())){
                        queryCond = 0;
                    }
                    reverseCriteria = DBUtil.orCriteria(reverseCriteria, new Criteria(Column.getColumn(searchTable, searchCol), element, queryCond, false));
                }
                searchCrit = DBUtil.andCriteria(searchCrit, reverseCriteria);
            }
        }
        return searchCrit;
    }

    /**
     * USER_ID must be a Long in the request; the user's default bundle supplies all texts.
     */
    public static JSONObject getReport(JSONObject requestDetails) throws JSONException
    {
        Long userId = (Long)requestDetails.get("USER_ID");
        return getReport(requestDetails,HDTAuthHandler.getDefaultADSResourceBundle(userId),userId);
    }
    /**
     * Builds the response for one report page: decides whether generation is running, finds the
     * generation id, checks the license and, when data can be shown, runs the paged query and
     * fills ROWS, NAVIGATION and REPORT_STATUS. Any exception is caught and the object is returned
     * with whatever keys were set before it.
     */
    public static JSONObject getReport(JSONObject requestDetails,ADSResourceBundle rb,Long userId)
    {
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        JSONObject navigation = new JSONObject();
        try
        {
            // REPORT_ID and O365_ACCOUNT_ID are cast to Long and PAGE later to int, so the request
            // must carry those Java types.
            Long reportId =  (Long)requestDetails.get("REPORT_ID");
            Long accntId = (Long)requestDetails.get("O365_ACCOUNT_ID");
            Boolean isReportRunning = false;
            boolean dataBeingGenerated = false;
            String dbgReportName = "";
            String dbgTechName = "";
            String dbgMessage = "";
            // A real-time request starts generation unless the report has no TIME_PERIOD input and
            // generation is already running for any user on this report or a related one.
            if(requestDetails.optBoolean("IS_REAL_TIME"))
            {
                Long[] parentSameClassReps = ReportsActionHandler.getParentAndSiblingReports(reportId);
                if(!hasUserDependentInput(reportId)){
                    dataBeingGenerated = AbstractListener.isReportsRunningForAnyUser(accntId,Arrays.asList(parentSameClassReps),"_REPORT");
                }
                if(dataBeingGenerated){// for normal flow check whether data generation of the requested report id already running for any user
                    dbgMessage = "o365.reports.data_being_generated";
                    data.put("sSTATUS",rb.getString(dbgMessage));
                    JSONArray sStatusParams = new JSONArray();
                    sStatusParams.put(dbgReportName);
                    sStatusParams.put(dbgTechName);
                    data.put("sSTATUS_PARAMS",sStatusParams);
                }
                else
                {
                    ReportHandler.executeReport(requestDetails);
                    isReportRunning=true;
                }
            }
            else
            {
                // Otherwise the running flag reflects only this user's own generation of the
                // report.
                isReportRunning=AbstractListener.isReportRunningForUser(userId,accntId,reportId,"_REPORT");
            }
            Long reportGenId = null;
            // GET_PREV_REPORT defaults to false; the id is null when no generation row qualifies,
            // and PREV_REPORT_AVAILABLE then defaults to false.
            JSONObject repGenDetails = getReportGenDetails(reportId, userId,accntId,false,null, (requestDetails.has("GET_PREV_REPORT")?requestDetails.getBoolean("GET_PREV_REPORT"):false));
            reportGenId = repGenDetails.has("REPORT_GENERATION_ID")?repGenDetails.getLong("REPORT_GENERATION_ID"):null;
            data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE", false));
            JSONObject generatedStatus = new JSONObject();
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");
            LicenseManager lm = LicenseManager.getInstance();
            // When the license does not support the report's O365_SERVICE, lSTATUS is set and the
            // data block below is skipped.
            if(!lm.supportedModuleService("REPORTS",reportRow.get("O365_SERVICE").toString())){
                data.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseManager.licenseName}));
                data.put("PRODUCT_NAME", LicenseManager.licenseName);
            }
            String reportType = (String) reportRow.get("OBJECT_TYPE");
            // Object types in fetchAllReports are queried even without a generation id; for other
            // types a null id means no rows are returned.
            boolean fetchAllData = fetchAllReports.contains(reportType);
            if(!data.has("lSTATUS") && (reportGenId !=null || fetchAllData))
            {
                String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
                
                // Generation status is read only when nothing is running, so a running report gets
                // an empty REPORT_STATUS.
                if(!isReportRunning)
                {
                    try{
                        Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
                        if (genRow != null)
                        {
                            // GENERATION_END_TIME is preferred for LAST_GENERATED_TIME with
                            // GENERATION_TIME as fallback, while sSTATUS always shows
                            // GENERATION_TIME in the user's format.
                            Long lastGenTime = genRow.get("GENERATION_END_TIME") != null ? (Long) genRow.get("GENERATION_END_TIME") : (Long) genRow.get("GENERATION_TIME");
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS"))
                            {
                                // A STARTED row while nothing is running is reported as
                                // interrupted; any other non-SUCCESS STATUS is used as a resource
                                // key for the message.
                                if (genRow.get("STATUS").toString().equalsIgnoreCase("STARTED"))
                                {
                                    generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                                }
                                else
                                {
                                    generatedStatus.put("eSTATUS", rb.getString(genRow.get("STATUS").toString()));
                                }
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"),userId));
                                generatedStatus.put("ERROR_STATUS", true);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                            else
                            {
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"),userId));
                                generatedStatus.put("ERROR_STATUS", false);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // The error text is split into parts: the first anchor's href becomes
                // TROUBLESHOOT_LINK and the anchor is removed, then the first action block is
                // parsed and removed.
                if (generatedStatus.has("eSTATUS"))
                {
                    String errorString = rb.getString(generatedStatus.getString("eSTATUS"));
                    String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                    Pattern pat = Pattern.compile(matchString);
                    Matcher m = pat.matcher(errorString);
                    if (m.find())
                    {
                        generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                        errorString = errorString.replace(m.group(), "");
                    }
                    matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                    pat = Pattern.compile(matchString);
                    m = pat.matcher(errorString);
                    if (m.find())
                    {
                        // Quoted words inside the action tag are its parameters: for {{action 'a'
                        // 'b' 'c'}}Fix{{/action}} the action is a, the parameter b, and with at
                        // least three parameters Fix becomes TROUBLESHOOT_TEXT. A tag with no
                        // quoted word makes getString(0) throw, which the outer catch absorbs.
                        Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                        JSONArray actionParams = new JSONArray();
                        while (tmp.find())
                        {
                            actionParams.put(tmp.group(1));
                        }
                        generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.getString(0));
                        if (actionParams.length() >= 2)
                        {
                            generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.getString(1));
                            if (actionParams.length() >= 3)
                            {
                                generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
                            }
                        }
                        errorString = errorString.replace(m.group(), "");
                    }
                    generatedStatus.put("eSTATUS", errorString);
                }
                DataSet dataSet = null;
                Connection connection = null;
                // The executor receives the query once all criteria and select columns are in
                // place, together with ouFilterDetails carrying the report name, query type, base
                // table and select columns.
                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
                // OU_FILTER_OBJECT is used as given and the keys below are written into it.
                JSONObject ouFilterDetails = requestDetails.has("OU_FILTER_OBJECT")?(JSONObject)requestDetails.get("OU_FILTER_OBJECT"):new JSONObject();
                ouFilterDetails.put("REPORT_NAME", reportName);
                ouFilterDetails.put("QUERY_TYPE", "REPORT_QUERY");
                ouFilterDetails.put("BASE_TABLE_NAME", baseTable);

                // Column details are loaded once and shared by getColumnDetails, the criteria
                // builders and the sort lookup.
                DataObject columnsObject = getReportColumnsDO((Long) requestDetails.get("REPORT_ID"));
                JSONObject columnDetails = AttributeHandler.getColumnDetails(reportId, userId, columnsObject);

                // add id table and identity columns
                String tasksVsObjectsTable = "O365MgmtTaskVsObjectType";
                // Identity columns for the report's object type come from
                // O365MgmtTaskVsObjectType; each is added to the select list with the alias
                // table/column unless already present, and the row loop reads its value back by
                // that alias.
                ArrayList<Column> selectCols = (ArrayList<Column>) columnDetails.get("SELECT_COLUMNS");

                JSONArray idCols = new JSONArray();
                Criteria idCrit = new Criteria(Column.getColumn(tasksVsObjectsTable,"OBJECT_TYPE"), reportRow.get("OBJECT_TYPE"),0);
                idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable,"OBJECT_TYPE_DETAILS"), reportRow.get("OBJECT_TYPE_DETAILS"),0));
                DataObject mgmtTaskVsObjectTypeDO = CommonUtil.getPersistence().get(tasksVsObjectsTable, idCrit);

                Iterator<Row> idInfoRows = mgmtTaskVsObjectTypeDO.getRows(tasksVsObjectsTable);
                while(idInfoRows.hasNext()){
                    Row idInfoRow = idInfoRows.next();
                    idCols.put(idInfoRow.getAsJSON());
                    Column idCol = Column.getColumn((String)idInfoRow.get("ID_TABLE_NAME"),(String)idInfoRow.get("ID_COLUMN_NAME"),idInfoRow.get("ID_TABLE_NAME")+"/"+idInfoRow.get("ID_COLUMN_NAME"));
                    if(!selectCols.contains(idCol)){
                        selectCols.add(idCol);
                    }
                }
                columnDetails.put("SELECT_COLUMNS",selectCols);
                columnDetails.put("IDENTITY_COLUMNS",idCols);
                
                // getReportCriteria reads IS_SAVED_REPORT with getBoolean, so it is copied from
                // the report row before that call.
                requestDetails.put("IS_SAVED_REPORT",reportRow.get("IS_SAVED_REPORT"));
                // The base query carries the account and generation filters and the joins; its
                // right value tells whether a MANAGED column was selected.
                Pair<SelectQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId,accntId,reportGenId,isManagedCriteriaApplicable(reportName, accntId));
                SelectQuery  query = baseQuery.getLeft();
                Criteria reportCriteria = ReportsActionHandler.getReportCriteria(reportId, requestDetails,columnsObject);
                // The report criteria are ANDed with the base query's own criteria rather than
                // replacing them.
                Criteria queryCriteria = DBUtil.andCriteria(query.getCriteria(),reportCriteria);
                query.setCriteria(queryCriteria);
                query.addSelectColumns((ArrayList<Column>) columnDetails.get("SELECT_COLUMNS"));
                ouFilterDetails.put("SELECT_COLUMNS",columnDetails.get("SELECT_COLUMNS"));
                executor.modifyQuery(accntId, userId, reportType, ouFilterDetails, query);
                try
                {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    if (!columnsObject.isEmpty())
                    {
                      // The sort column is the requested SORT_COLUMN, then the user's CUSTOM_SORT,
                      // then the column marked IS_DEFAULT_SORT; if that row is missing a mandatory
                      // column is used, and SORT_COLUMN arrives as a string id.
                      boolean isSortAsc=requestDetails.optBoolean("IS_ASCENDING");
                      Criteria sortC;
                      if(requestDetails.has("SORT_COLUMN"))
                      {
                        Long sortColId = Long.parseLong((String)requestDetails.get("SORT_COLUMN"));
                        sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);
                      }
                      else if(columnDetails.has("CUSTOM_SORT")){
                        JSONObject customSortColumn = columnDetails.getJSONObject("CUSTOM_SORT");
                        isSortAsc=customSortColumn.optBoolean("SORT_TYPE");
                        Long sortColId = customSortColumn.getLong("COLUMN_ID");
                        sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);
                      }else{
                          sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, 0);
                      }
                      Row sortR = columnsObject.getRow("O365ReportColumnDetails", sortC);
                      sortR = sortR != null ? sortR : columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, 0));                      
                      if (sortR != null)
                      {
                          String sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                          String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                          Long sortColId = (Long)sortR.get("COLUMN_ID");
                          // A chosen column of data type 3 sorts descending unless the user picked
                          // it through SORT_COLUMN, overriding IS_ASCENDING and CUSTOM_SORT.
                          if( !requestDetails.has("SORT_COLUMN") && sortR.get("COLUMN_DATA_TYPE").equals(3L) )
                          {
                            isSortAsc = false;
                          }
                          Column sortColumn = Column.getColumn(sortTable, sortCol,sortTable+"/"+sortCol);
                          SortColumn sort = new SortColumn(sortColumn, (isSortAsc));
                          query.addSortColumn(sort);
                          navigation.put("SORT_TYPE", (isSortAsc)?"asc":"desc");
                          navigation.put("SORT_COLUMN_ID", sortColId);
                          // The sort column is selected as well when it is not already in the
                          // select list.
                          if(!((ArrayList<Column>) columnDetails.get("SELECT_COLUMNS")).contains(sortColumn))
                          {
                             query.addSelectColumn(sortColumn);
                          }
                      }
                    }
                    DBQuery dbQuery = new DBQuery(query);
                    // size keeps the total row count; count becomes the page size when ROW_COUNT
                    // is given and otherwise equals the total, giving a single page.
                    int count = dbQuery.getCount();
                    int size = count;
                    if (requestDetails.has("ROW_COUNT"))
                    {
                        count = (int) requestDetails.get("ROW_COUNT");
                    }
                    int page = (int) requestDetails.get("PAGE");
                    // A page of -1 or past the end moves to the last page: with 45 rows and 20 per
                    // page maxPage is 2 and 45 % 20 is 5, so page becomes 3, while 40 rows give 2.
                    // A page size of 0 is treated as 1 in these divisions.
                    int maxPage = (size / ((count != 0) ? count : 1));
                    if (page == -1 || page > maxPage)
                    {
                        if (size % ((count != 0) ? count : 1) == 0)
                        {
                            page = maxPage;
                        }
                        else
                        {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // Page 3 of 20 starts at row 41 and the range asks for 20 rows from there; an
                    // empty result reports 0.
                    navigation.put("START_COUNT", (size != 0) ? (((page * count) - count) + 1) : 0);
                    navigation.put("TOTAL_COUNT", size);
                    Range r = new Range((((page * count) - count) + 1), count);
                    dbQuery.setRange(r);
                    query.setRange(r);
                    logger.fine("Report query:" + relationalAPI.getSelectSQL(query));
                    // The SQL run is taken from dbQuery, which carries the same range as query.
                    dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
                    int k = 0;
                    JSONArray visibleColumns = columnDetails.getJSONArray("VISIBLE_COLUMNS");
                    JSONArray identityColumns = columnDetails.optJSONArray("IDENTITY_COLUMNS");
                    DataHandler.ReportDataCustomizer dataCustomizer = new DataHandler.ReportDataCustomizer(reportId, userId);

                    while (dataSet.next())
                    {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray row = new JSONArray();
                        JSONArray idInfo = null;

                        // Each visible column is formatted by the data customizer from the current
                        // result row and tagged with its COLUMN_INDEX.
                        for (int q = 0; q < visibleColumns.length(); q++)
                        {
                            String tableName = visibleColumns.getJSONObject(q).getString("TABLE_NAME");
                            String columName = visibleColumns.getJSONObject(q).getString("COLUMN_NAME");
                            String columAlias = visibleColumns.getJSONObject(q).getString("COLUMN_ALIAS");
                            String columnDispName = visibleColumns.getJSONObject(q).getString("COLUMN_DISPLAY_NAME");
                            JSONObject columnData = (JSONObject) dataCustomizer.getCustomizedData(dataSet, tableName, columAlias, columName, columnDispName);
                            columnData.put("COLUMN_INDEX", visibleColumns.getJSONObject(q).get("COLUMN_INDEX"));
                            row.put(columnData);
                        }
                        try{

                        // ID_INFO lists each identity column value once, skipping an entry with
                        // the same table, column and value; errors here are logged and the row is
                        // still returned.
                        if(identityColumns != null){
                                if(idInfo == null){
                                    idInfo = new JSONArray();
                                }
                                for(int i = 0;i < identityColumns.length();i++){
                                    JSONObject idColumn = new JSONObject();
                                    idColumn.put("ID_TABLE_NAME",identityColumns.getJSONObject(i).get("id_table_name"));
                                    idColumn.put("ID_COLUMN_NAME",identityColumns.getJSONObject(i).get("id_column_name"));
                                    idColumn.put("ID_VALUE",dataSet.getValue(idColumn.getString("ID_TABLE_NAME") + "/" + idColumn.getString("ID_COLUMN_NAME")));
                                    boolean alreadyPresent = false;
                                    for(int j = 0;j < idInfo.length();j++){
                                        JSONObject apIdColumn = idInfo.getJSONObject(j);
                                        if(
                                            apIdColumn.getString("ID_TABLE_NAME").equalsIgnoreCase(idColumn.getString("ID_TABLE_NAME")) &&
                                            apIdColumn.getString("ID_COLUMN_NAME").equalsIgnoreCase(idColumn.getString("ID_COLUMN_NAME")) &&
                                            apIdColumn.get("ID_VALUE").equals(idColumn.get("ID_VALUE"))
                                        ){
                                            alreadyPresent = true;
                                            break;
                                        }    
                                    }
                                    if(!alreadyPresent){
                                        idInfo.put(idColumn);    
                                    }
                                    
                                }
                                rowDetails.putOpt("ID_INFO",idInfo);
                        }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        rowDetails.put("COLUMNS", row);
                        // When the base query selected no MANAGED column every row is marked
                        // managed; otherwise the row's MANAGED value decides.
                        rowDetails.put("IS_MANAGED",!baseQuery.getValue() || dataSet.getAsBoolean("MANAGED"));
                        allRows.put(rowDetails);
                        k++;
                    }
                    // In the example END_COUNT is 40 plus the 5 rows read, so 45; an empty result
                    // reports 0.
                    navigation.put("END_COUNT", (size != 0) ? ((page * count) - count + k) : 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    DBUtil.safeClose(connection, dataSet);
                }
            }
            // These keys are set even when the license check or a missing generation skipped the
            // query, leaving ROWS and NAVIGATION empty.
            data.put("SELECTED_ACCOUNT", accntId);
            data.put("ROWS", allRows);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
            data.put("DISPLAY_NAME", rb.getString((String) reportRow.get("DISPLAY_NAME")));
            logger.log(Level.FINE, "is reportid::" + reportId + " Running::" + isReportRunning);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * True when the report has a TIME_PERIOD UI component; getReportGenDataObject and
     * getReportGenId then filter generation rows more strictly, and getReport skips the check for
     * generation running under other users.
     */
    public static boolean hasUserDependentInput(Long reportId) throws DataAccessException{
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
        Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"),"TIME_PERIOD", 0,false));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
        query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
        DataObject dObj = CommonUtil.getPersistence().get(query);
        return !dObj.isEmpty();
    }
    /**
     * Combines every request-driven restriction with AND, in this order: business hours,
     * FILTER_ARRAY, SEARCH_ARRAY, UPN_FILTER, DB filters or the report's default DB filters,
     * hidden filters, and the saved report's stored filter. Returns null when the report has no
     * column details, and IS_SAVED_REPORT must be present since it is read with getBoolean.
     */
    public static Criteria getReportCriteria(Long reportId, JSONObject requestDetails,DataObject columns) throws Exception{
        Criteria queryCriteria = null;
        // A null columns object is loaded from the request's REPORT_ID.
        if(columns == null){
            columns = ReportsActionHandler.getReportColumnsDO((Long)requestDetails.get("REPORT_ID"));
        }
        if (!columns.isEmpty())
        {
            // Business hours apply only when the user has stored business hours and
            // IS_BUSINESS_HOURS is not ALL; getBusinessHoursCriteria then reads it as a boolean.
            if(requestDetails.has("IS_BUSINESS_HOURS")){
                JSONObject businessHours = BusinessHoursHandler.getBusinessHours(requestDetails.getLong("USER_ID"));    
                if(businessHours != null && !requestDetails.get("IS_BUSINESS_HOURS").toString().equalsIgnoreCase("ALL")){
                    queryCriteria = getBusinessHoursCriteria(queryCriteria, requestDetails, columns);
                }    
                
            }
            if (requestDetails.has("IS_FILTER") && requestDetails.getBoolean("IS_FILTER"))
            {

                JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                // Filters are evaluated with this request's USER_ID, which sets the time zone of
                // date filters.
                Criteria filterCrit = ReportsActionHandler.getFilterCriteria(reportId,Long.valueOf(requestDetails.getLong("USER_ID")),filterArray,columns);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }
            if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH"))
            {
                Criteria filterCrit = getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"), columns);
                queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }

            if (requestDetails.has("UPN_FILTER"))
            {
                // UPN_FILTER is JSON text; without COLUMN_IDS it adds nothing, and without
                // DELEGATED_DOMAINS getUPNFilter receives null domains.
                JSONObject upnFilter = new JSONObject(requestDetails.getString("UPN_FILTER"));
                if (upnFilter.has("COLUMN_IDS"))
                {
                    JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
                    JSONArray delegatedDomains = null;
                    if (upnFilter.has("DELEGATED_DOMAINS"))
                    {
                        delegatedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
                    }
                    Criteria upnCrit = getUPNFilter(delegatedDomains, columnIds, columns, upnFilter.optBoolean("IS_DOMAIN"));
                    queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);
                }
            }
            // An explicit empty DB_FILTER_ARRAY adds nothing; only when IS_DB_FILTER is absent or
            // false are the report's default UI components turned into DB filters.
            if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER"))
            {

                JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                if(dbFilterCriteria.length()>0){  
                     Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria, columns);
                     queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }
            else             {  
              Criteria filterCrit = checkDefaultDBCriteria(reportId,columns);
              queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
            }
           
            // Hidden filters are applied to every request, whatever it contains.
            Criteria hiddenCriteria = getHiddenCriteria(reportId, columns);
            queryCriteria = DBUtil.andCriteria(queryCriteria, hiddenCriteria);
            logger.fine("Hidden Crit=" + hiddenCriteria);
            if (requestDetails.getBoolean("IS_SAVED_REPORT"))
            {
                Criteria fil = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
                // Only the first O365ReportCustomParams row of the report whose DB_FILTER_VALUE
                // passes the constant 1 test against null is used, and its JSON filter array goes
                // through getFilterCriteria with a null user.
                fil=fil.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1));
                DataObject customReport = CommonUtil.getPersistence().get("O365ReportCustomParams", fil);
                if (!customReport.isEmpty())
                {
                    Row r = customReport.getFirstRow("O365ReportCustomParams");
                    String filterText = (String) r.get("DB_FILTER_VALUE");

                    JSONArray filterArray = new JSONArray(filterText);
                    Criteria filterCrit = getFilterCriteria(reportId, filterArray, columns);
                    queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
                }
            }
        }
        return queryCriteria;
    }
    /**
     * Turns the report's UI component defaults into a DB filter array and builds it with
     * getDBFilterCriteria; returns null when the report has no UI components.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId,DataObject columns) throws JSONException, ParseException, DataAccessException {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);
        Criteria c = null;
        if(uiComponents != null){
            JSONArray filterArray = new JSONArray();
            for(int i=0;i<uiComponents.length();i++){
                JSONObject componentModel = uiComponents.getJSONObject(i);
                JSONObject filter = new JSONObject();
                JSONObject filter1 = new JSONObject();
                // COLUMN_ID is stored as text, and optLong gives 0 when the model has none.
                filter.put("COLUMN_ID", String.valueOf(componentModel.optLong("COLUMN_ID") ));
                filter.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                filter.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                // COUNT adds two entries: the default value with condition 0, then the same filter
                // with a null value and condition 1. The first is added as a copy made from its
                // JSON text because the same object is changed and added afterwards; in
                // getDBFilterCriteria the null value forces constant 0 and condition 1 joins it
                // with OR.
                if(componentModel.has("COUNT") && componentModel.getBoolean("COUNT")){
                    filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                    filter.put("FILTER_CONDITION", 0);
                    filterArray.put(new JSONObject(filter.toString()));
                    filter.put("FILTER_VALUE", JSONObject.NULL);
                    filter.put("FILTER_CONDITION", 1);
                    filterArray.put(filter);
                }
                else if(componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")){
                        JSONObject dateObject = new JSONObject();
                        // DB_TIME_PERIOD defaults to the last DEFAULT_VALUE days up to now, so 30
                        // gives a start 2,592,000,000 ms earlier; the dates travel as JSON text
                        // that getDBFilterCriteria parses again.
                        dateObject.put("START_DATE", System.currentTimeMillis()-(componentModel.getLong("DEFAULT_VALUE")*24*60*60*1000));
                        dateObject.put("END_DATE", System.currentTimeMillis());
                        filter.put("FILTER_VALUE", dateObject.toString());
                        filter.put("FILTER_CONDITION", 0);
                        filterArray.put(filter);
                }else if(componentModel.optBoolean("HIDDEN_FILTER") || componentModel.optBoolean("HIDDEN_FILTER_AND")){
                // Hidden filters carry DEFAULT_VALUE only when it is non-empty and are ORed, since
                // getDBFilterCriteria never ANDs hidden components.
                if(componentModel.optString("DEFAULT_VALUE")!= null && !componentModel.optString("DEFAULT_VALUE").isEmpty() && componentModel.optString("DEFAULT_VALUE")!=""){
                    filter.put("FILTER_VALUE", componentModel.optString("DEFAULT_VALUE"));
                }else{
                    filter.remove("FILTER_VALUE");
                }
                 filter.put("FILTER_CONDITION", 1);
                 filterArray.put(filter);
                }
                else if(componentModel.optBoolean("DUPLICATE"))
                {
                 // DUPLICATE and EMPTY use the user's last selected attribute columns and are
                 // skipped when none are selected.
                 JSONObject uicomp = getLastSelectedAttributes(reportId);
                 JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                   if(colSelect.length()>0) 
                   {
                      String colId = colSelect.toString();
                      // For DUPLICATE the brackets are cut from the id list, so [12] becomes 12
                      // for getLong; EMPTY below keeps the brackets because its branch parses the
                      // text as a JSON array.
                      filter1.put("COLUMN_ID", colId.substring(1, colId.length()-1));
                      filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                      filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                      filterArray.put(filter1);
                   }
            }
            else if(componentModel.optBoolean("EMPTY"))
            {
                 JSONObject uicomp = getLastSelectedAttributes(reportId);
                 JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                   if(colSelect.length()>0) 
                   {
                      filter1.put("COLUMN_ID", colSelect.toString());
                      filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                      filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                      filter1.put("COMPONENT_CHOICE", "AND");
                      filterArray.put(filter1);
                   }
            }
        }
            c = getDBFilterCriteria(reportId, filterArray, columns);
        }
        return c;
      }
    /**
     * Stores the DATE_PICKED range as CMDLET_PARAM_VALUE for this report, user and account:
     * existing rows are all overwritten and, when there are none, one row is created. Without
     * DATE_PICKED nothing changes, though the update is still issued.
     */
    public static void setCustomParams(Long reportId, Long userId, Long accountId, JSONObject json) throws DataAccessException, JSONException
    {
        Criteria crit = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, 0));
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, 0));   
        DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", crit);

        if (!obj.isEmpty())
        {
            Iterator iterator = obj.getRows("O365ReportCustomParams");
            while (iterator.hasNext())
            {
                Row r = (Row) iterator.next();
                if (json.has("DATE_PICKED"))
                {
                    r.set("CMDLET_PARAM_VALUE", updateDatePick((JSONObject)json.getJSONObject("DATE_PICKED"),userId));
                    obj.updateRow(r);
                }
            }
        }
        else
        {
            Row row = new Row("O365ReportCustomParams");
            if (json.has("DATE_PICKED"))
            {
                row.set("USER_ID", userId);
                row.set("REPORT_ID", reportId);
                row.set("O365_ACCOUNT_ID", accountId);               
                row.set("CMDLET_PARAM_VALUE", updateDatePick((JSONObject)json.getJSONObject("DATE_PICKED"),userId));
                obj.addRow(row);
            }
        }
        CommonUtil.getPersistence().update(obj);
    }
  
    /**
     * Requires a logged-in credential, whose user id picks the bundle and the dashboard check.
     */
    public static JSONObject getGraphModelForReport(Long repId){
        Long userId = AuthUtil.getUserCredential().getUserId();
        return getGraphModelForReport(repId, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }
    /**
     * Returns the graph model linked to the report with model_id, display_name, ALLOW_ADD and
     * HAS_INPUT, or an empty object when the product is integrated, no model is linked, or an
     * error occurs.
     */
    public static JSONObject getGraphModelForReport(Long repId,ADSResourceBundle rb,Long userId)
    {
        JSONObject model = new JSONObject();
        Long modelId = -1L;
        Table table = null;
        SelectQuery query = null;
        Connection connection = null;
        DataSet dataset = null;
        try
        {
            if(ProductHandler.isIntegratedProduct){
                return model;
            }
            table = Table.getTable("O365ReportGraphs");
            query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, 2);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, 0);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "NAME"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);

            // Only the first linked model is used even if the report maps to several.
            if (dataset.next())
            {
                modelId = (Long) dataset.getValue("GRAPH_MODEL_ID");
                model.put("model_id", modelId);
                model.put("display_name", rb.getString(dataset.getValue("NAME").toString()));
                
                Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, 0);
                crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), modelId, 0));
                DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", crit);
                // ALLOW_ADD is false when the user already has this model on a dashboard.
                if (!cols.isEmpty())
                {
                    model.put("ALLOW_ADD", false);
                }
                else
                {
                    model.put("ALLOW_ADD", true);
                }
                model.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput(modelId));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(connection, dataset);
        }
        return model;
    }

    /**
     * Requires a logged-in credential; the user id comes from it.
     */
    public static JSONObject getLastSelectedAttributes(Long reportId)
    {  
        Long userId = AuthUtil.getUserCredential().getUserId();
        return getLastSelectedAttributes(reportId, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);      
    }  
    /**
     * Lists the columns the user marked IS_ATTRIB_SELECTED for the report: COLUMNS_SELECTED holds
     * their ids and NAMES_SELECTED their localized display names joined by commas, so ids [4,9]
     * with names A and B give A,B. Without a credential an empty object is returned, and after an
     * error the keys are missing.
     */
    public static JSONObject getLastSelectedAttributes(Long reportId,ADSResourceBundle rb,Long userId)
    {  
        JSONObject dataModel = new JSONObject();
        if (AuthUtil.getUserCredential() != null)
        {
            JSONArray colIds = null; 
            String colNames ="";  
            DataSet dataSet = null;
            Connection connection = null;
            try
            {
                Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
                crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "IS_ATTRIB_SELECTED"),true, 0));
                
               
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportCustomColumns"));
                String[] columnList = {"COLUMN_ID"};
                String[] columnList1 = {"COLUMN_DISPLAY_NAME"};
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportCustomColumns",columnList));
                query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails",columnList1));
                query.setCriteria(crit);
                // The join to O365ReportColumnDetails supplies COLUMN_DISPLAY_NAME for each
                // selected COLUMN_ID.
                Join joinTables = new Join("O365ReportCustomColumns","O365ReportColumnDetails", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1);
                query.addJoin(joinTables);
                dataModel = new JSONObject();
                dataSet = relationalAPI.executeQuery(query, connection);
                colIds = new JSONArray();
                while (dataSet.next())
                {
                        colIds.put(dataSet.getLong("COLUMN_ID"));                      
                        if(colNames.isEmpty()) {
                            colNames = rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                        }
                        else {
                            colNames = colNames + "," + rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                        }
                    
                }
                dataModel.put("COLUMNS_SELECTED", colIds); 
                dataModel.put("NAMES_SELECTED", colNames); 
               
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                DBUtil.safeClose(connection, dataSet);
            }
        }
         return dataModel;
    }
    /**
     * Returns false for a fixed list of report names; for any other report, true when
     * LicenseHandler gives a user license count other than -1 or the account's LICENSE_MANAGED
     * parameter is anything but false.
     */
    public static boolean isManagedCriteriaApplicable(String reportName, Long accntId) throws DataAccessException
    {
        if(reportName.equalsIgnoreCase("O365_MAILBOXES") || reportName.equalsIgnoreCase("ROOM_MAILBOXES") || reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") || reportName.equalsIgnoreCase("USER_WITH_PHOTO") || reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") || reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE") || reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE")){
            return false;
        }
        return LicenseHandler.getUserLicenseCount() != -1 || !ProductHandler.getParam("LICENSE_MANAGED", accntId, null, "false").equals("false");
    }
    /**
     * Builds the joined query for the report's tables and filters it by account. The first element
     * of AttributeHandler.getTableDetails is the base: a JOIN_TYPE other than 2, 4 or -1 starts
     * the query at its JOIN_TABLE_NAME, otherwise at its RESULT_TABLE_NAME, while the account
     * filter always applies to its RESULT_TABLE_NAME. The Boolean tells whether a MANAGED column
     * was selected.
     */
    public static Pair<SelectQuery, Boolean> getReportBaseQuery(Long reportId,Long accntId,Long reportGenId,boolean onlyManagedUsers) throws JSONException{
        JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true, false);
        JSONObject baseTableObj = tablesArray.getJSONObject(0);
        Long baseType = baseTableObj.getLong("JOIN_TYPE");
        String queryBaseTable,dataBaseTable;
        boolean isManagedColumnAdded = false;
        if(!baseType.equals(2L) && !baseType.equals(4L) && !baseType.equals(-1L)){
            queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
            dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
        }else{
            queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
            dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
        }
        Criteria queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"),accntId , 0);
        // When O365ObjectReportResult is the query's start table, rows are also limited to
        // reportGenId.
        if(queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")){
            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"),reportGenId , 0));
        }
        Table table = Table.getTable(queryBaseTable);
        SelectQuery query = new SelectQueryImpl(table);
        for(int i=0;i<tablesArray.length();i++){
            JSONObject tableObj = tablesArray.getJSONObject(i);
            Long joinType = tableObj.getLong("JOIN_TYPE");
            // Elements with JOIN_TYPE -1 add no join.
            if(joinType.equals(-1L)){
                continue;
            }
            String tableName = tableObj.getString("RESULT_TABLE_NAME");
            Join join = null;
            // Types 1 and 3 join from JOIN_TABLE_NAME to RESULT_TABLE_NAME and types 2 and 4 the
            // other way, with join constant 1 for types 1 and 2 and 2 for types 3 and 4; for the
            // base element this keeps the join's first table equal to the query's start table.
            if(joinType.equals(1L)){
               join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[] {tableObj.getString("JOIN_COLUMN") }, new String[] {tableObj.getString("RESULT_TABLE_COLUMN") }, 1);
            }else if(joinType.equals(2L)){
               join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[] {tableObj.getString("RESULT_TABLE_COLUMN") }, new String[] {tableObj.getString("JOIN_COLUMN") }, 1);
            }else if(joinType.equals(3L)){
               join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[] {tableObj.getString("JOIN_COLUMN") }, new String[] {tableObj.getString("RESULT_TABLE_COLUMN") }, 2);
            }else if(joinType.equals(4L)){
               join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[] {tableObj.getString("RESULT_TABLE_COLUMN") }, new String[] {tableObj.getString("JOIN_COLUMN") }, 2);
            }
            query.addJoin(join);
            // With onlyManagedUsers every O365Mailboxes or O365Users table adds a MANAGED test,
            // but only the first such table adds MANAGED to the select list.
            if (onlyManagedUsers && (tableName.equalsIgnoreCase("O365Mailboxes") || tableName.equalsIgnoreCase("O365Users")))
            {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
            }
            if (!isManagedColumnAdded &&(tableName.equalsIgnoreCase("O365Mailboxes") || tableName.equalsIgnoreCase("O365Users")))
            {
                isManagedColumnAdded = true;
                query.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
            }
        }   
        query.setCriteria(queryCriteria);
        // A result table with more than one primary key column makes the query DISTINCT.
        if(new Row(dataBaseTable).getPKColumns().size()>1)
        {
            query.setDistinct(true);
        }
    return Pair.of(query, isManagedColumnAdded);
    }
    /**
     * Converts START_DATE and END_DATE, millisecond strings from the date picker, through
     * ComponentUtils for the user and formats both in UTC into StartDate followed by the start,
     * then -EndDate followed by the end.
     */
    public static String updateDatePick(JSONObject datePicked,long userId) throws JSONException
    {
        String date = "";
        logger.log(Level.FINE, "Date Picked:" + datePicked);
        String startDate = datePicked.getString("START_DATE");
        String endDate = datePicked.getString("END_DATE");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
        sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));
        Date date1 = new Date(ComponentUtils.getUTCMillisFromDatePicker(userId,Long.parseLong(startDate)));
        Date date2 = new Date(ComponentUtils.getUTCMillisFromDatePicker(userId,Long.parseLong(endDate)));
        date = "StartDate " + sdf1.format(date1) + " " + "-EndDate " + sdf1.format(date2);
        logger.log(Level.FINE, "Final Date parameters:StartDate " + sdf1.format(date1) + " " + "-EndDate " + sdf1.format(date2));
        return date;
    }

    /**
     * Returns the REPORT_IDs of reports whose O365_SERVICE is among the services LicenseManager
     * lists for the REPORTS module.
     */
    public static HashSet supportedReports() throws DataAccessException
    {
      HashSet reports=new HashSet();
      LicenseManager lm = LicenseManager.getInstance();
        HashSet reportSet= lm.moduleVsService.get("REPORTS");
        Criteria criteria = new Criteria(Column.getColumn("O365Reports","O365_SERVICE"),reportSet.toArray(),8);
        DataObject dataObject = CommonUtil.getPersistence().get("O365Reports", criteria);
        if(dataObject.size("O365Reports") > 0){
          Iterator<Row> iterator = dataObject.getRows("O365Reports");
          while(iterator.hasNext())
          {
              Row row = iterator.next();
              reports.add(row.get("REPORT_ID"));
          }
        }
       return reports;
    }
    /**
     * Evaluates a pattern such as (1 and 2) or 3 over filters, each number being a 1-based index
     * into filters. The words and and or become & and |, spaces are dropped, and an operator stack
     * and a value stack combine the single-filter criteria; & and | have equal precedence and
     * apply left to right, so 1 or 2 and 3 means (1 OR 2) AND 3.
     */
    public static Criteria formCriteria(Long reportId,JSONArray filters,DataObject columns,String pattern) throws Exception
    {           
        Stack<Character> operator = new Stack<Character>();
        Stack<Criteria> values = new Stack<Criteria>();
        pattern=pattern.replaceAll("and","&");
        pattern=pattern.replaceAll("or","|");
        pattern=pattern.replaceAll("\\s","");
        int length=pattern.length();
        // positions maps the start of each digit run to its end, so multi-digit numbers such as 12
        // are read whole and the loop then jumps past them.
        HashMap<Integer, Integer> positions=new HashMap<>();
        String regex = "[0-9]+";
        Pattern p = Pattern.compile(regex);
        Matcher m= p.matcher(pattern);
        while(m.find()) {
            positions.put(m.start(),m.end());
        }
        for (int i=0;i<length;i++)
        {
           char c=pattern.charAt(i);
            if (c=='(')
            {
                operator.push(c);
            }
            else if(Character.isDigit(c)){
                if(positions.containsKey(i))
                {
                    String str=pattern.substring(i,positions.get(i));
                    // A number beyond the filter count pushes null; each valid one is built alone
                    // through getFilterCriteria with a null user.
                    int index=Integer.parseInt(str)-1;
                    if(index<filters.length())
                    {
                    values.push(getFilterCriteria(reportId,new JSONArray().put(filters.getJSONObject(index)),columns));
                    }
                    else
                    {
                       values.push(null);
                    }

                   i=positions.get(i)-1;
                }
            }
            else if (c==')')
            {
                // A closing parenthesis applies operators down to its opening one; with no opening
                // parenthesis on the stack, peek throws EmptyStackException.
                while ( operator.peek()!= '(')
               {
                  // applyOperation receives the later operand first; for AND and OR the order does
                  // not change the logical result.
                  values.push(applyOperation(operator.pop(), values.empty()?null:values.pop(), values.empty()?null:values.pop()));
               }
                operator.pop();     
            }
            else if (c=='&'||c=='|')
            {
                // Every pending operator above the nearest parenthesis is applied before the new
                // one is pushed, which gives the left-to-right order; for 1&2|3 the & is applied
                // to 2 and 1 when | arrives, and | is applied with 3 at the end.
                while (!operator.empty() && hasPrecedence(c, operator.peek()))
                {
                   values.push(applyOperation(operator.pop(),values.empty()?null:values.pop(), values.empty()?null:values.pop()));
                }
                operator.push(c);  
            }    
        }
        // Leftover operators are applied at the end; an unmatched opening parenthesis reaches
        // applyOperation here and throws UnsupportedOperationException.
        while (!operator.empty())
        {
            values.push(applyOperation(operator.pop(), values.empty()?null:values.pop(), values.empty()?null:values.pop()));
        }
        // The last value is the whole expression; an empty pattern leaves the stack empty and pop
        // throws.
        return values.pop();
           
     }
    /**
     * Only a parenthesis on top of the stack stops earlier operators from being applied, so
     * neither operator binds tighter than the other.
     */
    private static boolean hasPrecedence(char op1, char op2)
    {
        if (op2 == '(' || op2 == ')')
            return false;
        else
            return true;
    }

    /**
     * Combines with DBUtil.andCriteria for & and DBUtil.orCriteria for |; any other character,
     * such as an unmatched opening parenthesis, throws.
     */
    private static Criteria applyOperation(char c, Criteria c1,Criteria c2)
    {
        if(c=='&')
        {
            return DBUtil.andCriteria(c1,c2);
        }
        else if(c=='|')
        {
            return DBUtil.orCriteria(c1, c2);
        }    
        else{
            throw new UnsupportedOperationException("Invalid Criteria");
        } 

    }

}
