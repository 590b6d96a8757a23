package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

    public static final Integer ENDPOINT_PROFILE = 1;
    public static final Integer ALL_SERVICE_HEALTH = -1;

    private static Logger logger;

    public static void updateMonitorConfiguration(JSONObject profileDetails) throws Exception {

        Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
        Boolean isNowEnabled = profileDetails.getBoolean("ENABLED");

        // The schedule status is set from ENABLED before the stored configuration is compared. By
        // the time of the later check in this method, the schedule already matches the new state.
        SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0");

        if(!isNowEnabled) {
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        }
       
        Long minOfHour = profileDetails.getLong("POLLING_PERIOD");
        String unitOfTime = "Minutes";

        Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
        DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
        Row r = periodicDO.getRow("Periodic");
        // The polling period is always stored in minutes.
        r.set("TIME_PERIOD", minOfHour);
        r.set("UNIT_OF_TIME", unitOfTime);
        periodicDO.updateRow(r);
        CommonUtil.getPersistence().update(periodicDO);

        DataObject tenantConfObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        Row tenantRow = tenantConfObj.getRow("O365MonitorTenantConfiguration");
        if ((Boolean) tenantRow.get("ENABLED") != isNowEnabled) {
            SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), isNowEnabled ? "1" : "0");
        }
        tenantRow.set("ENABLED", profileDetails.get("ENABLED"));
        tenantRow.set("POLLING_PERIOD", profileDetails.get("POLLING_PERIOD"));
        // Retention fields left out of the request are cleared to null rather than kept.
        tenantRow.set("DELETE_OLD_RECORD", profileDetails.has("DELETE_OLD_RECORD") ? profileDetails.get("DELETE_OLD_RECORD") : null);
        tenantRow.set("DELETE_THRESHOLD", profileDetails.has("DELETE_THRESHOLD") ? profileDetails.get("DELETE_THRESHOLD") : null);
        tenantRow.set("DELETE_ONLY_HEALTHY", profileDetails.has("DELETE_ONLY_HEALTHY") ? profileDetails.get("DELETE_ONLY_HEALTHY") : null);
        tenantConfObj.updateRow(tenantRow);
        CommonUtil.getPersistence().update(tenantConfObj);

        // invalidate the cached dashboard Service Monitoring tile when the enabled state changes
        if (isNowEnabled != profileDetails.optBoolean("ALREADY_ENABLED")) {
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
        }
    }

    public static void enableMonitorProfiles(JSONArray profileIds, Boolean isEnable, Long accId) throws Exception {

        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), CollectionUtil.getJSONToLongArray(profileIds).toArray(), QueryConstants.IN);

        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorReportProfiles");
        updateQuery.setCriteria(c);
        // All listed profiles are updated in one query. They are then read back so that each one
        // gets its own audit entry.
        updateQuery.setUpdateColumn("ENABLED", isEnable);
        CommonUtil.getPersistence().update(updateQuery);

        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).getString("O365_ACCOUNT");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.admin.monitor_config.success_update");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
    }

    public static void deleteMonitorProfiles(JSONArray profileIds, Long accId) throws Exception {
        Long[] ids = CollectionUtil.getJSONToLongArray(profileIds).toArray(new Long[]{});
        // The All Service Health profile (type -1) is left out of this criteria, so it is never
        // audited or deleted here.
        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), ids, QueryConstants.IN)
                .and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorHandler.ALL_SERVICE_HEALTH, QueryConstants.NOT_EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).getString("O365_ACCOUNT");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        // Audit entries are written from the rows read before the delete, because the profile
        // names are gone afterwards.
        CommonUtil.getPersistence().delete(c);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.MONITOR);
        // A second lookup finds any requested ids that belong to All Service Health. Those rows
        // survive, but the call still ends in an exception after the other deletes and schedule
        // cleanup have already happened.
        dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), ids, QueryConstants.IN)
                .and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorHandler.ALL_SERVICE_HEALTH, QueryConstants.EQUAL));
        if (dObj != null && !dObj.isEmpty()) {
            throw new Exception("Should not delete ALl Service Health");
        }
    }

    /**
     * Runs generateMonitors on a new thread and returns at once. Failures are only logged.
     */
    public static void startMonitoring(Long accountId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("Monitoring schedule started.");
                    generateMonitors(accountId);
                } catch (Exception e) {
                    logger.info("Monitoring schedule fail.");
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Runs one monitoring pass for an account and records it as a row in
     * O365MonitorGenerationDetails. The row is added first with status STARTED, so GENERATION_ID
     * exists before the data steps run, and it is updated to its final status in finally.
     */
    public static void generateMonitors(Long accountId) throws Exception {
        Row genRow = new Row("O365MonitorGenerationDetails");
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Timestamp generationTime = new Timestamp(System.currentTimeMillis());
        String statusMessage = "o365.common.text.success";                          // No I18N
        try {
            // The queue flag is true while a pass runs for this account. The finally block always
            // sets it back to false, even when a step throws.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), true);

            genRow.set("GENERATION_TIME", generationTime);
            genRow.set("O365_ACCOUNT_ID", accountId);
            genRow.set("GENERATION_STATUS", "STARTED"); // No I18N
            dataObject.addRow(genRow);
            CommonUtil.getPersistence().add(dataObject);

            if (com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()) {
                
                MonitoringDataHandler.generateEndPointData(accountId, genRow.get("GENERATION_ID"));
                MonitoringDataHandler.generateServiceData(genRow.get("GENERATION_ID"), accountId);

                MonitoringDataHandler.updateOverviewTable(accountId, generationTime, (Long) genRow.get("GENERATION_ID"));

                // Old records are pruned only after the overview for this run has been built.
                // Alerts go out last, after the run's data is stored.
                MonitoringDataHandler.deleteOldRecord(accountId);

                MonitoringDataHandler.sendRealTimeAlert(accountId, (Long) genRow.get("GENERATION_ID"));
                genRow.set("GENERATION_STATUS", "SUCCESS"); // No I18N
            } else {
                genRow.set("GENERATION_STATUS", "NO_INTERNET"); // No I18N
                statusMessage = "o365.monitoring.endpoint.no_internet"; // No I18N
            }
        } catch (Exception e) {
            // On failure the exception message itself becomes the stored status, while the tenant
            // configuration gets the general failure key.
            genRow.set("GENERATION_STATUS", e.getMessage());
            statusMessage = "o365.common.text.failure"; // No I18N
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), false);
            // The tenant configuration status and the dashboard tile cache are updated on every
            // result, including no internet and failure.
            updateProfileGeneration(accountId, generationTime, statusMessage);
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
            dataObject.updateRow(genRow);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    public static void updateProfileGeneration(Long accountId, Timestamp generationTime, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("LAST_READ_TIME", generationTime);
        updateQuery.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    public static JSONObject getGraph(JSONObject profileDetails) {
        return getGraph(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds line-graph data of response time against monitoring time for one profile. On any
     * error it logs and returns an empty JSON object, so callers never get an exception.
     */
    public static JSONObject getGraph(JSONObject profileDetails, ADSResourceBundle rb) {
        Connection connection = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        JSONArray repData = new JSONArray();
        JSONObject graphData = new JSONObject();
        JSONObject graph = new JSONObject();

        DataSet ds = null;

        try {
            profileDetails.put("IS_GRAPH", true); // No I18N
            // getMonitorData is expected to leave TABLE_DETAILS and SELECT_QUERY in
            // profileDetails. The IS_GRAPH flag makes getOverviewData return only the base query.
            getMonitorData(profileDetails);
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS"); // No I18N
            SelectQuery sq = (SelectQuery) profileDetails.get("SELECT_QUERY");

            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), true)); // No I18N

            connection = relationalAPI.getConnection();

            JSONArray dateArray = new JSONArray("[\"DATE\"]"); // No I18N
            String gType = "line"; // No I18N
            Integer type = 4;
            Boolean isDateTime = true;
            JSONArray valueArray;

            String operationColumn = "";
            String operationTable = "";

            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorHandler.ENDPOINT_PROFILE) {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.avg_response_time") + "\"]"); // No I18N
                operationTable = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME"); // No I18N
                operationColumn = "RESPONSE_TIME";
            } else {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"]"); // No I18N
                operationTable = tables.getJSONObject(0).getString("TABLE_NAME"); // No I18N
                operationColumn = "RESPONSE_TIME";
            }
            String axisTitle = rb.getString("o365.monitoring.graph.monitoring_time");

            // One point per monitoring run: rows are grouped by generation time and sorted oldest
            // first.
            sq.addGroupByColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME")); // No I18N

            Column avgColumn = Column.getColumn(operationTable, operationColumn);

            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE) {
                // Endpoint graphs average only positive response times per run, so rows with zero
                // or less do not pull the average down. Service graphs show the largest response
                // time per run.
                sq.setCriteria(sq.getCriteria().and(Column.getColumn(operationTable, operationColumn), 0,
                        QueryConstants.GREATER_THAN));
                avgColumn = avgColumn.average();
            } else {
                avgColumn = avgColumn.maximum();
            }

            avgColumn.setColumnAlias(operationColumn);

            sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            sq.addSelectColumn(avgColumn);

            ds = relationalAPI.executeQuery(sq, connection);

            while (ds.next()) {
                Date date = (Timestamp) ds.getValue("GENERATION_TIME"); // No I18N
                dateArray.put(date.getTime());
                valueArray.put(ds.getValue(operationColumn));
            }

            // Each array starts with its label, so a length of 1 means no rows and repData stays
            // empty.
            if (valueArray.length() > 1) {
                repData.put(dateArray);
                repData.put(valueArray);
            }

            graphData.put("gtype", gType);
            graphData.put("repData", repData);
            graphData.put("isDateTime", isDateTime);
            graphData.put("axis_title", axisTitle);
            graphData.put("GRAPH_DATA_MODEL", new JSONObject(
                    "{\"axis_title\":\"" + axisTitle + "\",\"axis_label\":\"HEALTH_TYPE\",\"type\":" + type + "}"));
            String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";

            graph = DashboardHandler.generateGraph(genClass, graphData);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return graph;
    }

    public static void getOverviewData(JSONObject profileDetails) throws Exception {

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);

        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;
        // With no requested or default sort, the first visible column sorts descending. A default
        // sort is written back as SORT_COLUMN so the caller sees the order that was used.
        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }

        query.setCriteria(crit);

        // A graph caller takes only the filtered base query; getGraph adds its own grouping,
        // sorting and aggregate columns, so no select or sort columns are added here.
        if (profileDetails.has("IS_GRAPH")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        } else {
            query.addSelectColumns((ArrayList<Column>) profileDetails.get("SELECT_COLUMN_LISTS"));
            // The column list is an ArrayList and not JSON data, so it is cleared once it has been
            // added to the query.
            profileDetails.put("SELECT_COLUMN_LISTS", null);
            query.addSortColumn(sortColumn);
        }

        // An export gets the sorted query with no page range and runs it itself.
        if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query); // No I18N
            return;
        }

        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();

        try {
            connection = relationalAPI.getConnection();
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);// No I18N
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);// No I18N
            int totalUsers = DBUtil.getQueryResultCount(query);

            int maxPageNav = totalUsers / recPerPage;

            // Page numbers are 1-based; -1 or any page past the end snaps to the last page.
            // Example: 53 rows at 25 per page gives maxPageNav 2 and 53 % 25 = 3, so the last page
            // is 3; with exactly 50 rows it stays 2.
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }

            // First row of the page, counted from 1: page 3 at 25 per page starts at row 51.
            startCount = ((recPerPage * pageNav) - recPerPage) + 1;

            // With no rows the last-page rule gives page 0, which would make startCount negative;
            // the view is pinned to page 1 and the range starts at 0.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }

            query.setRange(new Range(startCount, recPerPage));
            dataSet = relationalAPI.executeQuery(query, connection);

            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(profileDetails.getLong("USER_ID"));

            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);

                    Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                    // Null or empty values show as "-", so every row keeps one cell per selected
                    // column in the same order.
                    if (value == null || value.toString().isEmpty()) {
                        rowObj.put("-");
                    } else if (column.getLong("COLUMN_TYPE") >= 4000) {
                        rowObj.put(sdf.format(value));
                    } else if (value != null) {
                        rowObj.put(value);
                    }
                }

                dataRow.put(rowObj);
                endCount++;
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // Index of the last row shown, counted from 1. endCount is the number of rows actually
            // read, so a short last page ends at the real total (page 3 of 53 rows ends at 53).
            navigation.put("END_COUNT", ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }
}
