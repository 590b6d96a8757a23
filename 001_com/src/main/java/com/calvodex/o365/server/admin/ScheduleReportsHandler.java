/*
 * Creates, edits, lists and removes scheduled report jobs, storing them through the framework
 * persistence layer. addScheduler builds one DataObject holding the scheduler framework's rows,
 * one O365ScheduleReports row, one O365ScheduleReportIDs row per report and one
 * O365ScheduleReportParams row per extra report key. A new schedule is added directly; an edit
 * goes to updateScheduler, which compares the request against the stored rows. getSchedulers and
 * getReportDetails read those tables back and rebuild the same JSON shape, adding the latest run
 * outcome found through getScheduleAuditDO. addAudit records run results, and
 * deleteReportFromSchedule removes a report from schedules, deleting a schedule once it would be
 * left with no reports.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the class keeps no state of its own between calls.
 */
public class ScheduleReportsHandler {

    /**
     * Put into the schedule properties before the scheduler tables are populated, so every
     * schedule saved here runs the task of this name.
     */
    public static final String TASK_NAME = "ScheduleReportsTask";

    /**
     * Same as the three-argument form, with messages taken from the default resource bundle of
     * userId.
     */
    public static void addScheduler(Long userId, JSONObject scheduleProps) throws Exception {
        addScheduler(userId, scheduleProps, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * A request counts as an edit when it carries SCHEDULE_ID and as a new schedule otherwise.
     * Every failure inside the main try block, including a missing JSON key, reaches the caller as
     * the single localized "failed to add" message.
     */
    @SuppressWarnings("rawtypes")
    public static void addScheduler(Long userId, JSONObject scheduleProps, ADSResourceBundle rb) throws Exception {
        // Name clashes are checked only for new schedules, so an edit may keep its current name.
        if (!scheduleProps.has("SCHEDULE_ID")) {
            // The name is trimmed before the lookup, so " Weekly " is matched against a stored
            // "Weekly".
            DataObject checkObject = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleProps.getString("SCHEDULE_NAME").trim(), QueryConstants.EQUAL, false));
            if (!checkObject.isEmpty()) {
                throw new Exception(rb.getString("o365.admin.sch_rep.schedule_already_exists"));
            }
        }
        try {
            // forceMkdir creates the folder and any missing parents; any IOException, for example
            // when the path names an existing file, is rethrown with only the localized
            // invalid-path message.
            FileUtils.forceMkdir(new File(scheduleProps.getString("FILE_STORAGE_PATH")));
        } catch (IOException e) {
            throw new IOException(rb.getString("o365.admin.sch_rep.invalid_storage_path"));
        }
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();

            // Must be set before populateScheduleTables, which reads it from the same JSON object.
            scheduleProps.put("TASK_NAME", TASK_NAME);
            SchedulerUtil.populateScheduleTables(scheduleProps, dObj);

            // ACTIVITY_DETAILS is required; the audit entry built from it is filled in step by
            // step below and written only after the schedule is saved.
            JSONObject activity = scheduleProps.getJSONObject("ACTIVITY_DETAILS");
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULED);

            Row schedulerRow = new Row("O365ScheduleReports");
            // Read back from the Schedule row that populateScheduleTables just placed in dObj, so
            // the report row is linked to the same schedule within this one DataObject.
            Object scheduleId = dObj.getFirstValue("Schedule", "SCHEDULE_ID");
            if (!scheduleProps.has("SCHEDULE_ID")) {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                schedulerRow.set("USER_ID", userId);
            } else {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                DataObject obj = CommonUtil.getPersistence().get("O365ScheduleReports", crit);
                schedulerRow.set("USER_ID", obj.getFirstValue("O365ScheduleReports", "USER_ID"));
            }
            schedulerRow.set("SCHEDULE_ID", scheduleId);
            // Set to now even on an edit; updateScheduler puts the stored creation time back
            // before writing.
            schedulerRow.set("CREATION_TIME", System.currentTimeMillis());
            schedulerRow.set("MODIFICATION_TIME", System.currentTimeMillis());
            schedulerRow.set("O365_ACCOUNT_ID", scheduleProps.getLong("O365_ACCOUNT_ID"));
            schedulerRow.set("FILE_FORMAT", scheduleProps.get("FILE_FORMAT"));
            schedulerRow.set("FILE_STORAGE_PATH", scheduleProps.get("FILE_STORAGE_PATH"));

            // IS_NOTIFICATION_ENABLED is required. When it is false, none of the notification or
            // mail columns are set on the row here.
            Boolean notifyAdmin = scheduleProps.getBoolean("IS_NOTIFICATION_ENABLED");

            if (notifyAdmin) {
                JSONObject mailProps = scheduleProps.getJSONObject("MAIL_SETTINGS");
                schedulerRow.set("IS_NOTIFICATION_ENABLED", notifyAdmin);
                schedulerRow.set("TO_MAIL_ADDRESS", mailProps.get("TO_MAIL_ADDRESS"));
                schedulerRow.set("MAIL_SUBJECT", mailProps.get("MAIL_SUBJECT"));
                schedulerRow.set("MAIL_CONTENT", mailProps.get("MAIL_CONTENT"));

                schedulerRow.set("SENDING_OPTIONS", mailProps.get("SENDING_OPTIONS"));
                // COMPRESS_FILE is optional and counts as false when absent, while
                // DONT_SEND_EMPTY_REPORTS must be present whenever notifications are on.
                schedulerRow.set("COMPRESS_FILE", mailProps.has("COMPRESS_FILE") && mailProps.getBoolean("COMPRESS_FILE"));
                schedulerRow.set("DONT_SEND_EMPTY_REPORTS", mailProps.getBoolean("DONT_SEND_EMPTY_REPORTS"));
                schedulerRow.set("MAIL_PRIORITY", mailProps.get("MAIL_PRIORITY"));
                // The whole mail settings object is kept with the audit entry as its extended
                // properties.
                activity.put("EXTENDED_PROPERTIES", mailProps.toString());
            }

            dObj.addRow(schedulerRow);

            // Each element needs REPORT_ID; every other key becomes a parameter row. For example
            // {"REPORT_ID":5,"PERIOD":"7"} yields one O365ScheduleReportIDs row for report 5 and
            // one O365ScheduleReportParams row with PARAM_NAME PERIOD and PARAM_VALUE 7.
            JSONArray reports = scheduleProps.getJSONArray("REPORTS_DETAILS");

            for (int i = 0; i < reports.length(); i++) {

                JSONObject reportDetails = reports.getJSONObject(i);

                Row reportRow = new Row("O365ScheduleReportIDs");
                reportRow.set("REPORT_ID", reportDetails.get("REPORT_ID"));

                // The id is read from the row object already in dObj, before anything is saved, so
                // the mapping row refers to this schedule's report row.
                reportRow.set("SCHEDULE_REPORT_ID", schedulerRow.get("SCHEDULE_REPORT_ID"));
                dObj.addRow(reportRow);

                for (Iterator it = reportDetails.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    if (!key.equals("REPORT_ID")) {
                        Row row = new Row("O365ScheduleReportParams");
                        // Likewise takes the mapping id from the mapping row just added, tying
                        // each parameter to its report.
                        row.set("SCHEDULE_REPORT_MAPPING_ID", reportRow.get("SCHEDULE_REPORT_MAPPING_ID"));
                        row.set("PARAM_NAME", key);
                        row.set("PARAM_VALUE", reportDetails.getString(key));
                        dObj.addRow(row);
                    }
                }
            }
            // Edits are written as differences from the stored rows; new schedules are added in
            // one call with all their rows.
            if (scheduleProps.has("SCHEDULE_ID")) {
                updateScheduler(dObj, scheduleProps.getLong("SCHEDULE_ID"));
            } else {
                CommonUtil.getPersistence().add(dObj);
            }

            // Runs only after the save succeeded, so a failed save leaves no ADDED or EDITED audit
            // entry.
            HDTAuditHandler.updateHDDAudit(activity, false);

        } catch (Exception e) {
            throw new Exception(rb.getString("o365.admin.sch_rep.failed_to_add_sch"));
        }
    }

    /**
     * Loads every stored row of the schedule and writes only what differs from newDO. Periodic,
     * Calendar and O365ScheduleReportParams are optional tables, so a schedule lacking rows in
     * them still loads.
     */
    @SuppressWarnings("rawtypes")
    public static void updateScheduler(DataObject newDO, Long scheduleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

        List<String> tableList = new ArrayList<>();
        tableList.add("Schedule");
        tableList.add("Scheduled_Task");
        tableList.add("Periodic");
        tableList.add("Calendar");
        tableList.add("Task_Input");
        tableList.add("O365ScheduleReports");
        tableList.add("O365ScheduleReportIDs");
        tableList.add("O365ScheduleReportParams");

        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("Periodic");
        optionalTables.add("Calendar");
        optionalTables.add("O365ScheduleReportParams");

        // All listed tables are fetched through the single criteria on
        // O365ScheduleReports.SCHEDULE_ID.
        DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
        // diffDO holds the differences between the stored rows and newDO, and it is the only thing
        // written back.
        DataObject diffDO = oldDO.diff(newDO);

        // newDO's report row carries a fresh CREATION_TIME from addScheduler; the stored value is
        // copied back so an edit keeps the original creation time.
        if (diffDO.size("O365ScheduleReports") > 0) {
            Row o365SchRepO = oldDO.getFirstRow("O365ScheduleReports");
            Row o365SchRepN = diffDO.getFirstRow("O365ScheduleReports");

            o365SchRepN.set("CREATION_TIME", o365SchRepO.get("CREATION_TIME"));
            diffDO.updateRow(o365SchRepN);
        }

        // The stored ADMIN_STATUS is copied over the new task row, so editing a schedule keeps the
        // admin status the task already had.
        if (diffDO.size("Scheduled_Task") > 0) {
            Row schTaskO = oldDO.getFirstRow("Scheduled_Task");
            Row schTaskN = diffDO.getFirstRow("Scheduled_Task");

            schTaskN.set("ADMIN_STATUS", schTaskO.get("ADMIN_STATUS"));
            diffDO.updateRow(schTaskN);
        }
        CommonUtil.getPersistence().update(diffDO);
    }

    /**
     * Removal is carried out by SchedulerUtil and keyed only on scheduleId.
     */
    public static void deleteScheduler(Long userId, Long scheduleId) throws Exception {
        SchedulerUtil.deleteScheduler(scheduleId);
    }

    /**
     * The status change is carried out by SchedulerUtil and keyed only on scheduleId.
     */
    public static void changeStatus(Long userId, Long scheduleId, String status) throws Exception {
        SchedulerUtil.changeStatus(scheduleId, status);
    }

    /**
     * Throws when the schedule is not visible to userId, since getSchedulers limits non-default
     * admins to their own schedules.
     */
    public static JSONObject getSchedulerDetails(Long userId, Long scheduleId) throws Exception {
        JSONArray schedulers = getSchedulers(userId, scheduleId);
        if (schedulers == null || schedulers.length() == 0) {
            throw new Exception("Schedule not found: " + scheduleId);
        }
        return schedulers.getJSONObject(0);
    }

    /**
     * Lists every schedule visible to userId, using the default resource bundle of that user.
     */
    public static JSONArray getSchedulers(Long userId) throws Exception {
        return getSchedulers(userId, null);
    }

    /**
     * Same as the three-argument form, with messages taken from the default resource bundle of
     * userId.
     */
    public static JSONArray getSchedulers(Long userId, Long scheduleId) throws Exception{
        return getSchedulers(userId, scheduleId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Returns null, not an empty array, when the query finds no Schedule row. Each entry holds the
     * schedule name and description, the non-null columns of its O365ScheduleReports row, its
     * reports with their parameters, the latest run outcome when one exists, and the timing
     * details added by SchedulerUtil.
     */
    public static JSONArray getSchedulers(Long userId, Long scheduleId, ADSResourceBundle rb) throws Exception {

        JSONArray schedulers = null;
        // Display times use the time zone of the logged-in user's credential, which need not be
        // userId. sdf parses stored start times, where kk is the 1-24 hour of the day.
        SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        Criteria criteria = null;
        // Only the default admin sees schedules of all users; everyone else is filtered to rows
        // they own.
        if (!RoleHandler.isDefaultAdmin(userId)) {
            criteria = new Criteria(Column.getColumn("O365ScheduleReports", "USER_ID"), userId, QueryConstants.EQUAL);
        }

        if (scheduleId != null) {
            Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            // With both filters set, a non-default admin asking for another user's schedule gets
            // no rows.
            criteria = criteria != null ? criteria.and(crit) : crit;
        }

        // The inner joins keep only schedules that have a scheduled task; the left joins keep
        // schedules that lack report, parameter, Periodic or Calendar rows.
        Join scheduleTaskJoin = new Join("TaskEngine_Task", "Scheduled_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
        Join scheduleJoin = new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
        Join scheduleRepJoin = new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        Join schRepIdJoin = new Join("O365ScheduleReports", "O365ScheduleReportIDs", new String[]{"SCHEDULE_REPORT_ID"}, new String[]{"SCHEDULE_REPORT_ID"}, Join.LEFT_JOIN);
        Join schRepInputJoin = new Join("O365ScheduleReportIDs", "O365ScheduleReportParams", new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, Join.LEFT_JOIN);
        Join periodicJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        Join calendarJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);

        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        query.setCriteria(criteria);
        query.addJoin(scheduleTaskJoin);
        query.addJoin(scheduleJoin);
        query.addJoin(scheduleRepJoin);
        query.addJoin(schRepIdJoin);
        query.addJoin(schRepInputJoin);
        query.addJoin(periodicJoin);
        query.addJoin(calendarJoin);

        query.addSelectColumns(getColumnList("Schedule", new String[]{"SCHEDULE_ID", "SCHEDULE_NAME", "DESCRIPTION"}));
        query.addSelectColumns(getColumnList("Scheduled_Task", new String[]{"SCHEDULE_ID", "TASK_ID", "ADMIN_STATUS"}));
        query.addSelectColumn(Column.getColumn("O365ScheduleReports", "*"));
        query.addSelectColumn(Column.getColumn("O365ScheduleReportIDs", "*"));
        query.addSelectColumn(Column.getColumn("O365ScheduleReportParams", "*"));

        query.addSelectColumns(getColumnList("Calendar", new String[]{"SCHEDULE_ID", "REPEAT_FREQUENCY", "UNIT_OF_TIME", "TIME_OF_DAY", "DAY_OF_WEEK", "DATE_OF_MONTH"}));
        query.addSelectColumns(getColumnList("Periodic", new String[]{"SCHEDULE_ID", "TIME_PERIOD", "UNIT_OF_TIME", "START_DATE"}));

        String sortColumn = null;
        String sortOrder = null;

        SortColumn sortCol = null;
        if (sortColumn != null && sortOrder != null) {
            String tableName = sortColumn.substring(0, sortColumn.indexOf("-"));
            String columnName = sortColumn.substring(sortColumn.indexOf("-") + 1);
            if (sortOrder.equalsIgnoreCase("desc")) {
                sortCol = new SortColumn(Column.getColumn(tableName, columnName), false);
            } else {
                sortCol = new SortColumn(Column.getColumn(tableName, columnName), true);
            }
        }
        // Results are sorted by modification time, newest first.
        if (sortCol == null) {
            sortCol = new SortColumn(Column.getColumn("O365ScheduleReports", "MODIFICATION_TIME"), false);
        }
        query.addSortColumn(sortCol);


        // With no criteria, schedules of other tasks can be returned too; the null check on the
        // report row below skips them.
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if (dObj.size("Schedule") > 0) {
            schedulers = new JSONArray();
            Iterator iterator = dObj.getRows("Schedule");
            while (iterator.hasNext()) {
                JSONObject scheduleDetails = new JSONObject();
                Row scheduleRow = (Row) iterator.next();
                scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
                scheduleDetails.put("SCHEDULE_ID", scheduleId);
                // Name and description go through the resource bundle, so a stored value may be a
                // resource key.
                scheduleDetails.put("SCHEDULE_NAME", rb.getString((String)scheduleRow.get("SCHEDULE_NAME")));
                scheduleDetails.put("DESCRIPTION", rb.getString((String)scheduleRow.get("DESCRIPTION")));


                Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                // The report row is looked up in the already loaded dObj by schedule id, with no
                // further database call.
                Row o365SchedulerRow = dObj.getRow("O365ScheduleReports", crit);

                if (o365SchedulerRow != null) {
                    List<String> columns = o365SchedulerRow.getColumns();
                    for (String column : columns) {
                        // Null columns are skipped because org.json removes a key when it is given
                        // a null value; unset columns are simply missing from the result.
                        if (o365SchedulerRow.get(column) != null) {
                            scheduleDetails.put(column, o365SchedulerRow.get(column));
                        }
                    }
                    Long scheduleReportId = (Long) o365SchedulerRow.get("SCHEDULE_REPORT_ID");
                    scheduleDetails.put("REPORTS_DETAILS", getReportDetails(scheduleReportId, dObj));


                    // One extra query per listed schedule, for its run history, newest first.
                    DataObject dataObject = getScheduleAuditDO(scheduleId);
                    if (!dataObject.isEmpty()) {
                        Row auditRow = dataObject.getFirstRow("O365ScheduleReportAudit");
                        scheduleDetails.put("LAST_SCHEDULE_MESSAGE", rb.getString((String)auditRow.get("MESSAGE")));
                        scheduleDetails.put("LAST_SCHEDULE_STATUS", rb.getString((String)auditRow.get("STATUS")));

                        Row scheduledAuditRow = dataObject.getFirstRow("Schedule_Audit");
                        // The stored start time is parsed from its string form with sdf, then
                        // formatted again in the display time zone.
                        Date date = sdf.parse(scheduledAuditRow.get("SCHEDULE_START_TIME").toString());
                        scheduleDetails.put("LAST_SCHEDULE_TIME", dateFormat.format(date));
                    }


                    // Fills the schedule timing details for this scheduleId from the rows already
                    // loaded in dObj.
                    SchedulerUtil.getScheduleTableDetails(scheduleId, dObj, scheduleDetails);
                    schedulers.put(scheduleDetails);
                }
            }
        }
        return schedulers;
    }

    /**
     * Returns one schedule's report settings together with the account name, or null when the
     * schedule has no O365ScheduleReports row. Only O365ScheduleReportParams is optional among the
     * loaded tables.
     */
    public static JSONObject getReportDetails(Long scheduleId) throws Exception {
        JSONObject scheduleReportDetails = null;
        Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

        List<String> tableList = new ArrayList<>();
        tableList.add("O365ScheduleReports");
        tableList.add("O365ScheduleReportIDs");
        tableList.add("O365ScheduleReportParams");
        tableList.add("O365AccountConfiguration");

        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365ScheduleReportParams");

        DataObject dObj = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
        Row o365SchedulerRow = dObj.getRow("O365ScheduleReports", crit);

        if (o365SchedulerRow != null) {
            scheduleReportDetails = new JSONObject();
            List<String> columns = o365SchedulerRow.getColumns();
            for (String column : columns) {
                if (o365SchedulerRow.get(column) != null) {
                    scheduleReportDetails.put(column, o365SchedulerRow.get(column));
                }
            }
            Long scheduleReportId = (Long) o365SchedulerRow.get("SCHEDULE_REPORT_ID");
            // The account name is taken from the first O365AccountConfiguration row loaded with
            // the schedule.
            scheduleReportDetails.put("ACCOUNT_NAME", dObj.getFirstRow("O365AccountConfiguration").get("ACCOUNT_NAME"));
            scheduleReportDetails.put("REPORTS_DETAILS", getReportDetails(scheduleReportId, dObj));
        }
        return scheduleReportDetails;
    }

    /**
     * Reverses addScheduler's report loop: each mapping row becomes an object with REPORT_ID plus
     * one key per stored parameter. Returns null when dObj has no mapping rows at all, and an
     * empty array when none belong to scheduleReportId. Exceptions are printed and whatever was
     * built so far is returned.
     */
    private static JSONArray getReportDetails(Long scheduleReportId, DataObject dObj) {
        JSONArray reportDetails = null;
        try {
            if (dObj.size("O365ScheduleReportIDs") > 0) {
                reportDetails = new JSONArray();
                Iterator repIt;
                Iterator inputIt;
                Criteria crit = new Criteria(Column.getColumn("O365ScheduleReportIDs", "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL);
                repIt = dObj.getRows("O365ScheduleReportIDs", crit);
                while (repIt.hasNext()) {
                    JSONObject reportInput = new JSONObject();
                    Row row;
                    Long schReportMapId;
                    row = (Row) repIt.next();
                    reportInput.put("REPORT_ID", row.get("REPORT_ID"));
                    schReportMapId = (Long) row.get("SCHEDULE_REPORT_MAPPING_ID");

                    crit = new Criteria(Column.getColumn("O365ScheduleReportParams", "SCHEDULE_REPORT_MAPPING_ID"), schReportMapId, QueryConstants.EQUAL);
                    inputIt = dObj.getRows("O365ScheduleReportParams", crit);

                    while (inputIt.hasNext()) {
                        Row inputRow;
                        inputRow = (Row) inputIt.next();
                        // Parameter names become plain keys next to REPORT_ID, so the output has
                        // the same shape as the REPORTS_DETAILS input.
                        reportInput.put((String) inputRow.get("PARAM_NAME"), inputRow.get("PARAM_VALUE"));
                    }
                    reportDetails.put(reportInput);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportDetails;
    }

    /**
     * The caller must provide AUDIT_ID; getScheduleAuditDO later joins this row to Schedule_Audit
     * on that id. Failures are printed and not passed on, so a failed audit never stops the
     * caller.
     */
    public static void addAudit(JSONObject auditDetails) {
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();

            Row audit = new Row("O365ScheduleReportAudit");
            audit.set("AUDIT_ID", auditDetails.getLong("AUDIT_ID"));
            // FILE_STORAGE_PATH from the details is stored in the DIRECTORY_NAME column.
            audit.set("DIRECTORY_NAME", auditDetails.getString("FILE_STORAGE_PATH"));
            audit.set("MESSAGE", auditDetails.getString("MESSAGE"));
            audit.set("STATUS", auditDetails.getString("STATUS"));
            dObj.addRow(audit);
            CommonUtil.getPersistence().add(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns column names into Column objects of one table, keeping their order, for
     * addSelectColumns.
     */
    private static ArrayList getColumnList(String tableName, String[] cols) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < cols.length; i++) {
            list.add(Column.getColumn(tableName, cols[i]));
        }
        return list;
    }

    /**
     * The inner join returns only runs that also have a report audit row, and results are sorted
     * by start time, newest first.
     */
    private static DataObject getScheduleAuditDO(Long scheduleId) throws Exception {
        Criteria scheAuditCrit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        SelectQuery statusQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
        statusQuery.setCriteria(scheAuditCrit);
        statusQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
        Join auditJoin = new Join("Schedule_Audit", "O365ScheduleReportAudit", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
        statusQuery.addJoin(auditJoin);
        statusQuery.addSelectColumn(Column.getColumn("O365ScheduleReportAudit", "*"));
        SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
        statusQuery.addSortColumn(auditSort);
        return CommonUtil.getPersistence().get(statusQuery);
    }

    /**
     * The time period choices are localized with the locale of the default resource bundle.
     */
    public static JSONObject getScheduleTimePeriods() throws Exception {
        return SchedulerUtil.getScheduleTimePeriods(HDTAuthHandler.getDefaultADSResourceBundle().getLocale());
    }

    /**
     * Removes reportId from each schedule that uses it. Example: in a schedule with reports 3 and
     * 7, removing 7 deletes only 7's mapping row; in a schedule holding only 7, the whole schedule
     * is deleted through SchedulerUtil.
     */
    public static void deleteReportFromSchedule(Long reportId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ScheduleReportIDs", "REPORT_ID"), reportId, QueryConstants.EQUAL);

        List<String> tableList = new ArrayList<>();
        tableList.add("O365ScheduleReports");
        tableList.add("O365ScheduleReportIDs");

        // A null criteria loads every row of both tables; the mapping rows for reportId are then
        // picked out in memory.
        DataObject dObj = CommonUtil.getPersistence().get(tableList, (Criteria) null);

        Iterator it = dObj.getRows("O365ScheduleReportIDs", c);

        while (it.hasNext()) {
            Row row = (Row) it.next();
            Criteria c1 = new Criteria(Column.getColumn("O365ScheduleReportIDs", "SCHEDULE_REPORT_ID"), row.get("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL);
            // The schedule's mapping rows are read again from the database, so each count reflects
            // deletes already done in this loop.
            DataObject obj = CommonUtil.getPersistence().get("O365ScheduleReportIDs", c1);
            if (obj.size("O365ScheduleReportIDs") != 1) {
                obj.deleteRows("O365ScheduleReportIDs", c.and(c1));
                CommonUtil.getPersistence().update(obj);
            } else {
                // the report is the only one in its schedule, so the whole schedule goes
                c1 = new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), row.get("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL);
                // Finds the schedule id through the O365ScheduleReports row loaded at the start,
                // matched on SCHEDULE_REPORT_ID.
                Row r = dObj.getRow("O365ScheduleReports", c1);
                SchedulerUtil.deleteScheduler((Long) r.get("SCHEDULE_ID"));
            }
        }
    }

    /**
     * Same as the four-argument form, with messages taken from the default resource bundle of
     * userId.
     */
    public static String getReportStatus(Long reportId, Long userId, Long accountId) throws Exception {
        return getReportStatus(reportId, userId, accountId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Looks up the generation record of the report for this user and account; returns the
     * localized success text only when its STATUS equals SUCCESS, ignoring case. Any other status,
     * or no record, yields the failure text.
     */
    public static String getReportStatus(Long reportId, Long userId, Long accountId, ADSResourceBundle rb) throws Exception {
        Long reportGenId = ReportsActionHandler.getReportGenId(reportId, userId, accountId, false, null, false);
        DataObject obj = CommonUtil.getPersistence().get("O365ReportGenerationDetails",
                new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
        if (!obj.isEmpty()) {
            Row row = obj.getRow("O365ReportGenerationDetails");
            if (row.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                return rb.getString("o365.admin.sch_rep.success");
            }
        }
        return rb.getString("o365.admin.sch_rep.failure");
    }
}
