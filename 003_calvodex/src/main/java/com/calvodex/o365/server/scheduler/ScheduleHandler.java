/*
 * Keeps report and profile schedules in two layers: task engine rows (Schedule, Task_Input,
 * Scheduled_Task), which decide when a schedule fires, and one O365ScheduleReports row per
 * schedule, which holds its module, account, file and mail settings. The module's mapping and
 * parameter tables hang off SCHEDULE_REPORT_ID, along with share and mail-template links.
 * addScheduler writes all of these, and getSchedulers reads them back into the JSON shape used by
 * the executors, the list, the history and the edit form. Enabling and disabling only change the
 * task engine admin status. The run audits feed the history views and the downloads of exported
 * files. shutdownSchedules shares the run map of ScheduleExecutorImpl.
 */
package com.calvodex.o365.server.scheduler;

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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules of reports and profiles: the O365ScheduleReports row of each schedule (with its
 * task engine Schedule, timing, Task_Input and Scheduled_Task rows), the items it runs (per
 * module: reports, audit or alert profiles, monitor profiles), its shares and mail templates,
 * and the audit of each run (Schedule_Audit, O365ScheduleAuditStatus, O365ScheduleReportAudit).
 */
public class ScheduleHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Task engine task that every schedule here runs under. getTaskId looks up its id by this
     * name, and addScheduler places the name in the properties before the Schedule tables are
     * filled.
     */
    public static final String TASK_NAME = "ScheduleReportsTask";
    /**
     * Values passed to Scheduler.setScheduledTaskAdminStatus and compared with
     * Scheduled_Task.ADMIN_STATUS. getSchedulers reports every schedule's ADMIN_STATUS as one of
     * these two values.
     */
    private static final int ADMIN_STATUS_ENABLED = 3;
    private static final int ADMIN_STATUS_DISABLED = 4;
    /**
     * Export name given to an item that has no FILE_NAME parameter. The text is kept as it stands
     * here.
     */
    private static final String DEFAULT_EXPORT_NAME = "%Report_Name%";

    // ---------------------------------------------------------------- items of each module

    private static String getItemTable(ScheduleConstants.Module module) {
        // REPORT items live in O365Reports and MONITOR items in the monitor profile table. Every
        // other module (audit and alert profiles) falls to the default branch and shares
        // O365ReportProfiles.
        switch (module) {
            case REPORT:
                return "O365Reports";
            case MONITOR:
                return "O365MonitorReportProfiles";
            default:
                return "O365ReportProfiles";
        }
    }

    /**
     * getScheduleMenu reads this column for the menu label. For reports the value is a resource
     * key, which getScheduleMenu localises.
     */
    private static String getItemNameColumn(ScheduleConstants.Module module) {
        return module == ScheduleConstants.Module.REPORT ? "DISPLAY_NAME" : "REPORT_PROFILE_NAME";
    }

    /**
     * Fetched on each call rather than kept in a field, so every method here goes through
     * CommonUtil for its persistence.
     */
    private static Persistence persistence() {
        return CommonUtil.getPersistence();
    }

    /**
     * Compares the MODULE column with the module's numeric value, which is the same value
     * addScheduler stores in that column.
     */
    private static Criteria moduleCriteria(ScheduleConstants.Module module) {
        return new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "MODULE"), module.getValue(), QueryConstants.EQUAL);
    }

    /**
     * O365ScheduleReports rows of the module (all modules when null), of one account when
     * accountId is not null.
     */
    private static DataObject getScheduleReports(ScheduleConstants.Module module, Long accountId) throws Exception {
        // Each filter is added only when given. With module REPORT and account 7 both conditions
        // are combined with AND; with neither, the criteria stays null.
        Criteria criteria = module != null ? moduleCriteria(module) : null;
        if (accountId != null) {
            Criteria accCrit = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            criteria = criteria != null ? criteria.and(accCrit) : accCrit;
        }
        return persistence().get(ScheduleConstants.SCHEDULE_REPORTS_TABLE, criteria);
    }

    /**
     * Gives null when the schedule id has no O365ScheduleReports row. Callers such as
     * deleteSchedule and getSharedUsers rely on that null to skip their work.
     */
    private static Row getScheduleReportRow(Long scheduleId) throws Exception {
        DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_REPORTS_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        return dObj.isEmpty() ? null : dObj.getFirstRow(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
    }

    /**
     * The mapping rows (item id and mapping id) of a schedule, in the module's mapping table.
     */
    private static DataObject getMappings(ScheduleConstants.Module module, Object scheduleReportId) throws Exception {
        // The mapping table comes from the module, so one query serves reports and every kind of
        // profile.
        return persistence().get(module.getMappingTable(),
                new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
    }

    /**
     * Looked up by name on every call, so nothing needs to be cached or initialised first.
     */
    private static Long getTaskId() throws Exception {
        return PersistenceUtil.getIDByNameForTask(TASK_NAME);
    }

    /**
     * The status is set on the Scheduled_Task entry of this schedule and task pair. Rows here are
     * not touched.
     */
    private static void setAdminStatus(Long scheduleId, int status) throws Exception {
        new Scheduler().setScheduledTaskAdminStatus(scheduleId, getTaskId(), status);
    }

    /**
     * Any state other than a Scheduled_Task row with status 3 counts as disabled, including a
     * schedule with no such row.
     */
    private static boolean isEnabled(Long scheduleId) throws Exception {
        DataObject dObj = persistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        // Only the first Scheduled_Task row of the schedule is read.
        return !dObj.isEmpty() && ((Number) dObj.getFirstValue("Scheduled_Task", "ADMIN_STATUS")).intValue() == ADMIN_STATUS_ENABLED;
    }

    // ---------------------------------------------------------------- macros and templates

    /**
     * The macros a schedule's mail template may hold; ScheduleExecutorImpl replaces each
     * %SERVER_VALUE% when it sends the mail.
     */
    public static JSONArray getScheduleMacros() throws Exception {
        // Labels come from the default resource bundle, not the bundle of any one user.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONArray macros = new JSONArray();
        // Each pair is a resource key for the label shown to the user and the token the server
        // puts between percent signs.
        String[][] values = {
            {"o365.sch.macro.schedule_name", "schedule_name"},
            {"o365.sch.macro.report_name", "report_name"},
            {"o365.sch.macro.generation_time", "generationTime"}
        };
        for (String[] value : values) {
            // Entry shape is {CLIENT_VALUE: localised label, SERVER_VALUE: token}, the same pair
            // format used by the menus in this class.
            macros.put(new JSONObject().put("CLIENT_VALUE", rb.getString(value[0])).put("SERVER_VALUE", value[1]));
        }
        return macros;
    }

    /**
     * The mail templates linked to the schedule. With forMail, each entry is the mail of the
     * template (SUBJECT, MESSAGE, recipients, attachment options) for the user; otherwise each
     * entry holds the NOTIFICATION_TEMPLATE_ID only.
     */
    public static JSONArray getMailTemplates(long scheduleReportId, boolean forMail, long userId) throws Exception {
        JSONArray templates = new JSONArray();
        // For mail, NotificationTemplateHandler builds the complete mails of the SCHEDULE category
        // for this schedule report and user. The userId is not used on the other branch.
        if (forMail) {
            templates = NotificationTemplateHandler.getConfiguredMailProperties("SCHEDULE", scheduleReportId, userId, null);
        } else {
            // Reads only the link rows, so the result can feed NOTIFICATION_TEMPLATES of the edit
            // form and be given back to addScheduler.
            DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE,
                    new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
            Iterator<Row> rows = dObj.getRows(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE);
            while (rows.hasNext()) {
                templates.put(new JSONObject().put("NOTIFICATION_TEMPLATE_ID", rows.next().get("NOTIFICATION_TEMPLATE_ID")));
            }
        }
        return templates;
    }

    // ---------------------------------------------------------------- enable, disable, remove

    /**
     * Disables the module's schedules of the account.
     */
    public static void disableSchedulers(ScheduleConstants.Module module, long accountId) {
        // Errors are logged, not thrown. A failure part way leaves the schedules handled so far
        // disabled and the rest unchanged.
        try {
            // accountId is a primitive here, so the account condition is always applied along with
            // the module.
            Iterator<Row> rows = getScheduleReports(module, accountId).getRows(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
            while (rows.hasNext()) {
                // Only the task engine status changes. The schedule's rows, items and shares stay,
                // so enabling it again restores the schedule as it was.
                setAdminStatus((Long) rows.next().get("SCHEDULE_ID"), ADMIN_STATUS_DISABLED);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error disabling " + module + " schedules of account " + accountId, e);
        }
    }

    /**
     * Disables every schedule of the module that has no enabled profile left to run. Reports have
     * no enabled flag, so a report schedule is disabled only when it holds no report.
     */
    public static void disableSchedulers(ScheduleConstants.Module module) {
        try {
            Iterator<Row> rows = getScheduleReports(module, null).getRows(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                // Item ids come from the mapping table. A schedule with no mappings keeps
                // hasEnabled false and is disabled whatever its module.
                Set<Long> items = getItemIds(module, row.get("SCHEDULE_REPORT_ID"));
                boolean hasEnabled = false;
                if (!items.isEmpty()) {
                    // For reports, holding at least one item is enough to stay enabled.
                    if (module == ScheduleConstants.Module.REPORT) {
                        hasEnabled = true;
                    } else {
                        String table = getItemTable(module);
                        // Looks for at least one of the schedule's profiles with ENABLED true. For
                        // example, with items {4, 7}, where 4 is disabled and 7 enabled, the query
                        // finds 7 and the schedule keeps its status.
                        Criteria c = new Criteria(Column.getColumn(table, module.getKeyColumn()), items.toArray(), QueryConstants.IN)
                                .and(new Criteria(Column.getColumn(table, "ENABLED"), true, QueryConstants.EQUAL));
                        hasEnabled = !persistence().get(table, c).isEmpty();
                    }
                }
                // This pass only disables. A schedule whose profiles are enabled again is not
                // re-enabled here.
                if (!hasEnabled) {
                    setAdminStatus((Long) row.get("SCHEDULE_ID"), ADMIN_STATUS_DISABLED);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error disabling " + module + " schedules", e);
        }
    }

    /**
     * Called once the profiles of services outside the set have been disabled: their schedules
     * without an enabled profile are disabled too.
     */
    public static void disableSchedulers(ScheduleConstants.Module module, HashSet services) {
        // The services set is used only in this log message. The check itself is the one done by
        // disableSchedulers(module).
        logger.log(Level.INFO, "Disabling " + module + " schedules left without profiles; services kept: " + services);
        disableSchedulers(module);
    }

    /**
     * Drops the mapping rows whose report or profile no longer exists, then removes the module's
     * schedules that hold no item any more.
     */
    public static void removeEmptySchedules(ScheduleConstants.Module module) {
        try {
            // Per schedule, the ids in the mapping table are compared with the ids that still
            // exist in the item table.
            String itemTable = getItemTable(module);
            Iterator<Row> rows = getScheduleReports(module, null).getRows(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                // The mapping rows are loaded as a DataObject so that those pointing at removed
                // items can be deleted from it and written back in one update.
                DataObject mappings = getMappings(module, row.get("SCHEDULE_REPORT_ID"));
                Set<Long> items = getItemIds(module, row.get("SCHEDULE_REPORT_ID"));
                Set<Long> existing = new HashSet<>();
                if (!items.isEmpty()) {
                    // Only ids still present in the item table are collected. With mapped items
                    // {1, 2, 3} where only 2 remains, existing is {2}.
                    Iterator<Row> found = persistence().get(itemTable, new Criteria(Column.getColumn(itemTable, module.getKeyColumn()), items.toArray(), QueryConstants.IN)).getRows(itemTable);
                    while (found.hasNext()) {
                        existing.add((Long) found.next().get(module.getKeyColumn()));
                    }
                }
                // With no item left the whole schedule goes through deleteSchedule: its params,
                // mappings, templates, shares, its row and the task engine schedule.
                if (existing.isEmpty()) {
                    deleteSchedule((Long) row.get("SCHEDULE_ID"), module);
                } else if (existing.size() < items.size()) {
                    Criteria gone = new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), existing.toArray(), QueryConstants.NOT_IN);
                    // deleteRows changes only the loaded DataObject. The update on the next line
                    // is what removes the rows from the database.
                    mappings.deleteRows(module.getMappingTable(), gone);
                    persistence().update(mappings);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error removing empty " + module + " schedules", e);
        }
    }

    /**
     * On server stop: the runs still in progress are closed in their audit with the stop time.
     */
    public static void shutdownSchedules() {
        try {
            // ScheduleExecutorImpl keeps this map of running schedules; its values are used as
            // AUDIT_IDs of Schedule audit rows.
            Map<Long, Long> running = ScheduleExecutorImpl.schIdVsAuditId;
            if (running == null || running.isEmpty()) {
                return;
            }
            // Iterates over a copy of the audit ids, so the loop does not depend on later changes
            // to the map.
            for (Long auditId : new ArrayList<>(running.values())) {
                Criteria c = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL);
                DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE, c);
                if (!dObj.isEmpty()) {
                    Row row = dObj.getFirstRow(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
                    // Only a run that still has no END_TIME gets the stop time. A run that
                    // finished before the shutdown keeps its own end time.
                    if (row.get("END_TIME") == null) {
                        row.set("END_TIME", new Timestamp(System.currentTimeMillis()));
                        dObj.updateRow(row);
                        persistence().update(dObj);
                    }
                }
            }
            // Cleared only after every audit has been handled, so a second call returns at once.
            // After an exception the map is left as it was.
            running.clear();
            logger.log(Level.INFO, "Schedules in progress closed at shutdown");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error closing running schedules", e);
        }
    }

    // ---------------------------------------------------------------- add, copy, manage

    /**
     * Adds a schedule, or updates it when scheduleProps holds SCHEDULE_ID. scheduleProps holds
     * SCHEDULE_NAME, MODULE, the timing read by SchedulerUtil.populateScheduleTables,
     * O365_ACCOUNT_ID (none for all accounts), FILE_FORMAT, FILE_STORAGE_PATH, SCHEDULER_TYPE,
     * IS_NOTIFICATION_ENABLED with MAIL_SETTINGS, REPORTS_DETAILS (one object per item with its
     * key column and parameters) and NOTIFICATION_TEMPLATES (template ids).
     */
    public static void addScheduler(Long userId, JSONObject scheduleProps) throws Exception {
        // The user's bundle is used so that the messages thrown to the caller are in that user's
        // language.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        // MODULE is required; getInt throws when it is missing, before anything is stored.
        ScheduleConstants.Module module = ScheduleConstants.Module.getModule(scheduleProps.getInt("MODULE"));
        // The presence of SCHEDULE_ID alone selects an update of that schedule over the addition
        // of a new one.
        boolean isOld = scheduleProps.has("SCHEDULE_ID");
        String name = scheduleProps.getString("SCHEDULE_NAME").trim();
        // The name is checked in the task engine Schedule table, after trimming, so a name only
        // needs to be unique among all schedules there.
        DataObject sameName = persistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL, false));
        // A clash is accepted only when editing the schedule that already holds the name. Saving
        // schedule 12 as its own name passes; adding a new schedule under that name throws.
        if (!sameName.isEmpty() && (!isOld || !sameName.getFirstValue("Schedule", "SCHEDULE_ID").equals(scheduleProps.getLong("SCHEDULE_ID")))) {
            throw new Exception(rb.getString("o365.admin.sch_rep.schedule_already_exists"));
        }
        try {
            // The storage folder and any missing parents are created before anything is saved. A
            // path that cannot be created stops the save with the localised invalid-path message,
            // keeping the IOException as the cause.
            FileUtils.forceMkdir(new File(scheduleProps.getString("FILE_STORAGE_PATH")));
        } catch (IOException e) {
            throw new IOException(rb.getString("o365.admin.sch_rep.invalid_storage_path"), e);
        }
        try {
            // Added to the caller's JSON object itself, before populateScheduleTables reads the
            // properties.
            scheduleProps.put("TASK_NAME", TASK_NAME);
            // An update loads the existing Schedule tables so the new timing replaces the old; an
            // addition starts from an empty DataObject.
            DataObject dObj = isOld ? PersistenceUtil.getSchedule(scheduleProps.getLong("SCHEDULE_ID"), true) : persistence().constructDataObject();
            // Fills the task engine tables (timing, Task_Input and others) into dObj from the
            // timing keys of scheduleProps.
            SchedulerUtil.populateScheduleTables(scheduleProps, dObj);

            Row schedulerRow;
            DataObject schRepDO = null;
            if (isOld) {
                // The existing O365ScheduleReports row is kept for an update, so USER_ID,
                // CREATION_TIME and SCHEDULE_REPORT_ID stay unchanged.
                schRepDO = persistence().get(ScheduleConstants.SCHEDULE_REPORTS_TABLE,
                        new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
                schedulerRow = schRepDO.getFirstRow(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
            } else {
                schedulerRow = new Row(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
                schedulerRow.set("USER_ID", userId);
                schedulerRow.set("CREATION_TIME", System.currentTimeMillis());
                // The new row takes the SCHEDULE_ID of the Schedule row just filled into dObj,
                // which links both layers before they are added together.
                schedulerRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
            }
            schedulerRow.set("SCHEDULE_NAME", name);
            schedulerRow.set("MODULE", module.getValue());
            schedulerRow.set("MODIFICATION_TIME", System.currentTimeMillis());
            // A schedule without O365_ACCOUNT_ID stores null, which the list shows as all
            // accounts.
            schedulerRow.set("O365_ACCOUNT_ID", scheduleProps.has("O365_ACCOUNT_ID") ? scheduleProps.getLong("O365_ACCOUNT_ID") : null);
            // Defaults when absent: file format pdf and scheduler type RUN_AND_EXPORT.
            schedulerRow.set("FILE_FORMAT", scheduleProps.optString("FILE_FORMAT", "pdf"));
            schedulerRow.set("FILE_STORAGE_PATH", scheduleProps.getString("FILE_STORAGE_PATH"));
            schedulerRow.set("SCHEDULER_TYPE", scheduleProps.optInt("SCHEDULER_TYPE", ScheduleConstants.ScheduleType.RUN_AND_EXPORT.getValue()));
            boolean notify = scheduleProps.optBoolean("IS_NOTIFICATION_ENABLED");
            schedulerRow.set("IS_NOTIFICATION_ENABLED", notify);
            JSONObject mailProps = scheduleProps.optJSONObject("MAIL_SETTINGS");
            // With MAIL_SETTINGS every mail column is written, with defaults ATTACHMENT, priority
            // 1 and skipping empty reports.
            if (mailProps != null) {
                schedulerRow.set("TO_MAIL_ADDRESS", mailProps.optString("TO_MAIL_ADDRESS", null));
                schedulerRow.set("MAIL_SUBJECT", mailProps.optString("MAIL_SUBJECT", null));
                schedulerRow.set("MAIL_CONTENT", mailProps.optString("MAIL_CONTENT", null));
                schedulerRow.set("SENDING_OPTIONS", mailProps.optString("SENDING_OPTIONS", "ATTACHMENT"));
                schedulerRow.set("COMPRESS_FILE", mailProps.optBoolean("COMPRESS_FILE"));
                schedulerRow.set("DONT_SEND_EMPTY_REPORTS", mailProps.optBoolean("DONT_SEND_EMPTY_REPORTS", true));
                schedulerRow.set("MAIL_PRIORITY", mailProps.optInt("MAIL_PRIORITY", 1));
            } else {
                schedulerRow.set("DONT_SEND_EMPTY_REPORTS", scheduleProps.optBoolean("DONT_SEND_EMPTY_REPORTS", true));
                schedulerRow.set("COMPRESS_FILE", scheduleProps.optBoolean("COMPRESS_FILE"));
            }
            // An update saves the timing and the row, then deletes every item, param and template
            // link of the schedule. The REPORTS_DETAILS of an edit must therefore list all items,
            // not only the changed ones.
            if (isOld) {
                persistence().update(dObj);
                schRepDO.updateRow(schedulerRow);
                persistence().update(schRepDO);
                deleteItems(module, schedulerRow.get("SCHEDULE_REPORT_ID"));
                // The Schedule is reloaded after the update so the task engine schedules the new
                // timing.
                new Scheduler().updateSchedule(PersistenceUtil.getSchedule(scheduleProps.getLong("SCHEDULE_ID"), true));
            } else {
                // The new row joins the Schedule tables in one DataObject, so a single add stores
                // both layers.
                dObj.addRow(schedulerRow);
                dObj = persistence().add(dObj);
                // Read back from the DataObject returned by add, because addItems needs the
                // SCHEDULE_REPORT_ID of the stored row.
                schedulerRow = dObj.getFirstRow(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
                new Scheduler().updateSchedule(PersistenceUtil.getSchedule((Long) schedulerRow.get("SCHEDULE_ID"), true));
            }
            // Runs on both paths. A null REPORTS_DETAILS or NOTIFICATION_TEMPLATES array simply
            // adds nothing.
            addItems(module, (Long) schedulerRow.get("SCHEDULE_REPORT_ID"), scheduleProps.optJSONArray("REPORTS_DETAILS"), scheduleProps.optJSONArray("NOTIFICATION_TEMPLATES"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error saving schedule " + name, e);
            throw new Exception(rb.getString("o365.admin.sch_rep.failed_to_add_sch"), e);
        }
    }

    /**
     * Builds every mapping, parameter and template link row in one DataObject and stores them with
     * a single add.
     */
    private static void addItems(ScheduleConstants.Module module, Long scheduleReportId, JSONArray items, JSONArray templates) throws Exception {
        DataObject dObj = persistence().constructDataObject();
        // Report mappings get no id here (-1 marks this); profile mappings take consecutive ids
        // from the current maximum plus one.
        long nextMappingId = module == ScheduleConstants.Module.REPORT ? -1 : getNextMappingId(module);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Row mapping = new Row(module.getMappingTable());
            // Each item object must hold the module's key column; getLong throws otherwise and
            // nothing of this call is stored.
            mapping.set(module.getKeyColumn(), item.getLong(module.getKeyColumn()));
            mapping.set("SCHEDULE_REPORT_ID", scheduleReportId);
            // Example: a profile schedule with next id 41 and two items stores mapping ids 41 and
            // 42.
            if (nextMappingId >= 0) {
                mapping.set(module.getMappingColumn(), nextMappingId++);
            }
            dObj.addRow(mapping);
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every other key of the item becomes one parameter row tied to the mapping id.
                // For example, {key: 8, FILE_NAME: "Weekly"} with id 41 gives the parameter (41,
                // FILE_NAME, "Weekly").
                if (!key.equals(module.getKeyColumn())) {
                    Row param = new Row(module.getParamTable());
                    // For reports, where the mapping id was not set above, the parameter copies
                    // whatever the mapping row holds in that column.
                    param.set(module.getMappingColumn(), mapping.get(module.getMappingColumn()));
                    param.set("PARAM_NAME", key);
                    // Values are stored as text, so getItemDetails later returns numbers and
                    // booleans as strings.
                    param.set("PARAM_VALUE", item.get(key).toString());
                    dObj.addRow(param);
                }
            }
        }
        for (int i = 0; templates != null && i < templates.length(); i++) {
            Row row = new Row(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE);
            row.set("SCHEDULE_REPORT_ID", scheduleReportId);
            // NOTIFICATION_TEMPLATES holds plain template ids; each becomes a link row of the
            // schedule.
            row.set("NOTIFICATION_TEMPLATE_ID", templates.getLong(i));
            dObj.addRow(row);
        }
        // Nothing is added when there are no items and no templates.
        if (!dObj.isEmpty()) {
            persistence().add(dObj);
        }
    }

    /**
     * Scans the whole mapping table for the largest id and returns the next one. Ids 3 and 9 give
     * 10; an empty table gives 1.
     */
    private static long getNextMappingId(ScheduleConstants.Module module) throws Exception {
        long max = 0;
        Iterator<Row> rows = persistence().get(module.getMappingTable(), (Criteria) null).getRows(module.getMappingTable());
        while (rows.hasNext()) {
            Object id = rows.next().get(module.getMappingColumn());
            if (id != null) {
                max = Math.max(max, ((Number) id).longValue());
            }
        }
        return max + 1;
    }

    private static void deleteItems(ScheduleConstants.Module module, Object scheduleReportId) throws Exception {
        // Mapping ids are read before the mapping rows are deleted, because the parameter rows are
        // found only through them.
        DataObject mappings = getMappings(module, scheduleReportId);
        List<Object> mappingIds = new ArrayList<>();
        Iterator<Row> rows = mappings.getRows(module.getMappingTable());
        while (rows.hasNext()) {
            mappingIds.add(rows.next().get(module.getMappingColumn()));
        }
        // Skipped when the schedule has no mappings, so no IN condition with an empty list is
        // sent.
        if (!mappingIds.isEmpty()) {
            persistence().delete(new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), mappingIds.toArray(), QueryConstants.IN));
        }
        // Mappings and template links go after the parameters. Shares and the schedule row stay;
        // deleteSchedule removes those.
        persistence().delete(new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
        persistence().delete(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_NOTIFICATION_TEMPLATE_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
    }

    private static void deleteSchedule(Long scheduleId, ScheduleConstants.Module module) throws Exception {
        // Without an O365ScheduleReports row only the task engine schedule is removed.
        Row row = getScheduleReportRow(scheduleId);
        if (row != null) {
            Object scheduleReportId = row.get("SCHEDULE_REPORT_ID");
            deleteItems(module, scheduleReportId);
            // Items, then shares, then the schedule row, so no link row is left pointing at a
            // removed schedule report.
            persistence().delete(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_SHARE_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
            persistence().delete(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
        }
        new Scheduler().removeSchedule(scheduleId);
        logger.log(Level.INFO, "Schedule " + scheduleId + " removed");
    }

    /**
     * Adds a copy of the schedule under the new name, owned by the current user. The message of
     * a failure is a resource key.
     */
    public static void copyScheduler(long scheduleId, String scheduleName, int module) throws Exception {
        // The details are in the shape addScheduler reads: timing, MAIL_SETTINGS, REPORTS_DETAILS
        // and NOTIFICATION_TEMPLATES. A schedule of another module or an unknown id gives null.
        JSONObject details = getSchedulerDetails(module, scheduleId);
        if (details == null) {
            throw new Exception("o365.admin.sch_rep.failed_to_add_sch");
        }
        // Without SCHEDULE_ID, addScheduler adds a new schedule instead of updating the source.
        details.remove("SCHEDULE_ID");
        details.put("SCHEDULE_NAME", scheduleName);
        details.put("MODULE", module);
        // The copy's owner is the logged-in user, taken from AuthUtil, not the owner of the
        // source.
        Long userId = AuthUtil.getUserCredential().getUserId();
        // The same trimmed name check as addScheduler, made here so the caller gets the resource
        // key rather than localised text.
        if (!persistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName.trim(), QueryConstants.EQUAL, false)).isEmpty()) {
            throw new Exception("o365.admin.sch_rep.schedule_already_exists");
        }
        try {
            // An account-less source has no O365_ACCOUNT_ID key (getSchedulers skips null
            // columns), so the copy also covers all accounts. SHARED_USERS is not read by
            // addScheduler, so shares are not copied.
            addScheduler(userId, details);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error copying schedule " + scheduleId, e);
            throw new Exception("o365.admin.sch_rep.failed_to_add_sch");
        }
    }

    /**
     * Writes the technician audit of a schedule action that succeeded (added, edited, copied).
     */
    public static void updateScheduleLog(JSONObject activity, Long activityType, boolean isSuccess, int module, ADSResourceBundle rb) {
        // Nothing is written for a null activity or a failed action.
        if (activity == null || !isSuccess) {
            return;
        }
        try {
            Long category;
            // AUDIT, ALERT and MONITOR have their own audit categories; REPORT and any other
            // module use the general scheduled-activity category.
            switch (ScheduleConstants.Module.getModule(module)) {
                case AUDIT:
                    category = HDTAuditHandler.AUDIT_ACTIVITY_SCHEDULED;
                    break;
                case ALERT:
                    category = HDTAuditHandler.ALERT_ACTIVITY_SCHEDULED;
                    break;
                case MONITOR:
                    category = HDTAuditHandler.MONITOR_ACTIVITY_SCHEDULED;
                    break;
                default:
                    category = HDTAuditHandler.ACTIVITY_SCHEDULED;
            }
            activity.put("CATEGORY_ID", category);
            activity.put("ACTIVITY_TYPE_ID", activityType);
            // Failures of the audit write are only logged, so they never change the outcome of the
            // schedule action.
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error writing schedule activity", e);
        }
    }

    /**
     * ENABLE, DISABLE or DELETE the schedules; returns sSTATUS, or eSTATUS naming those that
     * failed.
     */
    public static JSONObject manageActions(String adminStatus, JSONArray scheduleIds, int module, ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        ScheduleConstants.Module mod = ScheduleConstants.Module.getModule(module);
        List<Long> failed = new ArrayList<>();
        // Each id has its own try, so one failing schedule does not stop the others.
        for (int i = 0; i < scheduleIds.length(); i++) {
            Long scheduleId = scheduleIds.getLong(i);
            try {
                if ("ENABLE".equalsIgnoreCase(adminStatus)) {
                    setAdminStatus(scheduleId, ADMIN_STATUS_ENABLED);
                } else if ("DISABLE".equalsIgnoreCase(adminStatus)) {
                    setAdminStatus(scheduleId, ADMIN_STATUS_DISABLED);
                } else if ("DELETE".equalsIgnoreCase(adminStatus)) {
                    deleteSchedule(scheduleId, mod);
                } else {
                    // An unknown action throws inside the try, so every id of the request counts
                    // as failed.
                    throw new IllegalArgumentException("Unknown action " + adminStatus);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, adminStatus + " failed for schedule " + scheduleId, e);
                failed.add(scheduleId);
            }
        }
        // The message key is built from the action. For example, DISABLE on [5, 6] with 6 failing
        // gives eSTATUS from o365.admin.sch_rep.disable_failure and FAILED_SCHEDULE_IDS [6].
        if (failed.isEmpty()) {
            status.put("sSTATUS", rb.getString("o365.admin.sch_rep." + adminStatus.toLowerCase() + "_success"));
        } else {
            status.put("eSTATUS", rb.getString("o365.admin.sch_rep." + adminStatus.toLowerCase() + "_failure"));
            status.put("FAILED_SCHEDULE_IDS", new JSONArray(failed));
        }
        return status;
    }

    // ---------------------------------------------------------------- reading schedules

    private static Set<Long> getItemIds(ScheduleConstants.Module module, Object scheduleReportId) throws Exception {
        // A set, so an item mapped twice is counted once by the callers that compare sizes.
        Set<Long> ids = new HashSet<>();
        Iterator<Row> rows = getMappings(module, scheduleReportId).getRows(module.getMappingTable());
        while (rows.hasNext()) {
            ids.add((Long) rows.next().get(module.getKeyColumn()));
        }
        return ids;
    }

    /**
     * Items of the schedule with their parameters, one object each.
     */
    private static JSONArray getItemDetails(ScheduleConstants.Module module, Object scheduleReportId) throws Exception {
        JSONArray details = new JSONArray();
        // One parameter query per mapping row. The result has the same shape as the
        // REPORTS_DETAILS that addItems takes, so an edit form can send it back unchanged.
        Iterator<Row> rows = getMappings(module, scheduleReportId).getRows(module.getMappingTable());
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject item = new JSONObject().put(module.getKeyColumn(), row.get(module.getKeyColumn()));
            Iterator<Row> params = persistence().get(module.getParamTable(),
                    new Criteria(Column.getColumn(module.getParamTable(), module.getMappingColumn()), row.get(module.getMappingColumn()), QueryConstants.EQUAL)).getRows(module.getParamTable());
            while (params.hasNext()) {
                Row param = params.next();
                // Each parameter becomes a key of the item object next to the key column, with its
                // value as the stored text.
                item.put((String) param.get("PARAM_NAME"), param.get("PARAM_VALUE"));
            }
            details.put(item);
        }
        return details;
    }

    /**
     * Schedules as the executors read them: the O365ScheduleReports columns, SCHEDULE_NAME,
     * SCHEDULE_ID, ADMIN_STATUS and REPORT_DETAILS (item id to its export file name). With
     * userId, the user's own and shared schedules (all for the default admin); with scheduleIds,
     * those schedules; with module, that module's.
     */
    public static JSONArray getSchedulers(Long userId, Long[] scheduleIds, Integer module) throws Exception {
        // Each filter is optional; with all three null every schedule of every module is returned.
        Criteria criteria = module != null ? moduleCriteria(ScheduleConstants.Module.getModule(module)) : null;
        if (scheduleIds != null) {
            Criteria c = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "SCHEDULE_ID"), scheduleIds, QueryConstants.IN);
            criteria = criteria != null ? criteria.and(c) : c;
        }
        // Share lookups are made only for a user; without one, no schedule is marked shared.
        Set<Long> shared = userId != null ? getSharedScheduleReportIds(userId) : new HashSet<>();
        JSONArray schedulers = new JSONArray();
        DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_REPORTS_TABLE, criteria);
        // Ordered by MODIFICATION_TIME, most recently changed first, which is the order of the
        // list view.
        dObj.sortRows(ScheduleConstants.SCHEDULE_REPORTS_TABLE, new SortColumn(Column.getColumn(ScheduleConstants.SCHEDULE_REPORTS_TABLE, "MODIFICATION_TIME"), false));
        // A null userId (as from getSchedulerDetails) or the default admin sees every schedule,
        // with no owner or share check.
        boolean isAdmin = userId == null || RoleHandler.isDefaultAdmin(userId);
        Iterator<Row> rows = dObj.getRows(ScheduleConstants.SCHEDULE_REPORTS_TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Other users see only schedules they own or that are shared with them.
            if (!isAdmin && !userId.equals(row.get("USER_ID")) && !shared.contains((Long) row.get("SCHEDULE_REPORT_ID"))) {
                continue;
            }
            JSONObject details = new JSONObject();
            // Null columns are left out, so callers test absent keys; for example,
            // has("O365_ACCOUNT_ID") is false for an all-accounts schedule.
            for (String column : row.getColumns()) {
                if (row.get(column) != null) {
                    details.put(column, row.get(column));
                }
            }
            // The module is taken from each row, since the argument may be null and the rows then
            // mix modules.
            ScheduleConstants.Module mod = ScheduleConstants.Module.getModule(((Number) row.get("MODULE")).intValue());
            Map<Long, String> reportDetails = new HashMap<>();
            JSONArray items = getItemDetails(mod, row.get("SCHEDULE_REPORT_ID"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Maps item id to export name, using the FILE_NAME parameter or the default name.
                reportDetails.put(item.getLong(mod.getKeyColumn()), item.optString("FILE_NAME", DEFAULT_EXPORT_NAME));
            }
            // kept as the Map itself: ScheduleExecutorImpl reads REPORT_DETAILS back as a Map
            details.put("REPORT_DETAILS", (Object) reportDetails);
            details.put("REPORTS_DETAILS", items);
            // One Scheduled_Task query per schedule, through isEnabled.
            details.put("ADMIN_STATUS", isEnabled((Long) row.get("SCHEDULE_ID")) ? ADMIN_STATUS_ENABLED : ADMIN_STATUS_DISABLED);
            // True only when the schedule is shared with the requesting user; always false for a
            // null userId.
            details.put("IS_SHARED", shared.contains((Long) row.get("SCHEDULE_REPORT_ID")));
            schedulers.put(details);
        }
        return schedulers;
    }

    /**
     * One schedule for its edit form: the schedule, its timing, items, shares and templates.
     */
    public static JSONObject getSchedulerDetails(int module, Long scheduleId) throws Exception {
        // A null user skips the visibility check. A mismatching module or unknown id returns null.
        JSONArray schedulers = getSchedulers(null, new Long[]{scheduleId}, module);
        if (schedulers.length() == 0) {
            return null;
        }
        JSONObject details = schedulers.getJSONObject(0);
        // The executor map is not wanted in the form; REPORTS_DETAILS carries the same items.
        details.remove("REPORT_DETAILS");
        JSONObject timing = SchedulerUtil.toScheduleDetails(PersistenceUtil.getSchedule(scheduleId, true));
        // org.json returns null names for an empty object, hence the guard. Timing keys overwrite
        // row columns of the same name.
        for (String key : JSONObject.getNames(timing) != null ? JSONObject.getNames(timing) : new String[0]) {
            details.put(key, timing.get(key));
        }
        JSONObject mail = new JSONObject();
        // Mail columns are also gathered into MAIL_SETTINGS so the object matches addScheduler's
        // input. They stay at the top level too.
        for (String key : new String[]{"TO_MAIL_ADDRESS", "MAIL_SUBJECT", "MAIL_CONTENT", "SENDING_OPTIONS", "COMPRESS_FILE", "DONT_SEND_EMPTY_REPORTS", "MAIL_PRIORITY"}) {
            if (details.has(key)) {
                mail.put(key, details.get(key));
            }
        }
        details.put("MAIL_SETTINGS", mail);
        details.put("NOTIFICATION_TEMPLATES", getTemplateIds(details.getLong("SCHEDULE_REPORT_ID")));
        details.put("SHARED_USERS", new JSONArray(getSharedUserIds(details.getLong("SCHEDULE_REPORT_ID"))));
        return details;
    }

    private static JSONArray getTemplateIds(long scheduleReportId) throws Exception {
        JSONArray ids = new JSONArray();
        // With forMail false only the link rows are read, so the user id passed is not used.
        JSONArray templates = getMailTemplates(scheduleReportId, false, 0L);
        for (int i = 0; i < templates.length(); i++) {
            ids.put(templates.getJSONObject(i).get("NOTIFICATION_TEMPLATE_ID"));
        }
        return ids;
    }

    private static String formatTime(Object time, SimpleDateFormat format) {
        // A null time shows as "-". Date values, Timestamp included, and epoch milliseconds are
        // both accepted; any other type fails the cast.
        if (time == null) {
            return "-";
        }
        long millis = time instanceof Date ? ((Date) time).getTime() : ((Number) time).longValue();
        return format.format(new Date(millis));
    }

    private static SimpleDateFormat getFormat(String dateFormat, String timeFormat, String timeZone) {
        // Missing patterns fall back to "MMM d, yyyy" and "hh:mm a", joined by a space.
        SimpleDateFormat format = new SimpleDateFormat((dateFormat != null ? dateFormat : "MMM d, yyyy") + " " + (timeFormat != null ? timeFormat : "hh:mm a"));
        // Without a zone the JVM default applies. An id Java does not know gives GMT.
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format;
    }

    /**
     * Page of the rows by NAVIGATION (PAGE from 1, RECORDS_PER_PAGE), with the user's columns of
     * the table.
     */
    private static JSONObject toPage(JSONArray rows, String navDetails, String tableName, Long userId, ADSResourceBundle rb) throws Exception {
        JSONObject navigation = navDetails != null ? new JSONObject(navDetails) : new JSONObject();
        // Defaults: 25 rows per page and page 1. A page below 1 is raised to 1.
        int perPage = navigation.optInt("RECORDS_PER_PAGE", 25);
        int page = Math.max(1, navigation.optInt("PAGE", 1));
        // Both bounds are clamped to the row count. With 60 rows, 25 per page, page 3 gives rows
        // 50 to 59; page 5 gives from = to = 60, an empty page.
        int from = Math.min((page - 1) * perPage, rows.length());
        int to = Math.min(from + perPage, rows.length());
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(rows.get(i));
        }
        // TOTAL_COUNT is the number of all rows, not of the page.
        navigation.put("PAGE", page).put("RECORDS_PER_PAGE", perPage).put("TOTAL_COUNT", rows.length());
        JSONObject result = new JSONObject();
        result.put("DATA", data);
        result.put("NAVIGATION", navigation);
        // The column setup comes from the user's settings of the table named by the caller.
        result.put(ScheduleConstants.COLUMN_ARRAY, TableSetterHandler.getUserColumnDetailsForTableId(TableSetterHandler.getTableIDFromName(tableName), userId, false, true, rb));
        return result;
    }

    public static JSONObject getSchedulerListDetails(Long userId, Integer module, String navDetails, Boolean columnChanged, String selectedColumns, String availableColumns,
            ADSResourceBundle rb, String dateFormat, String timeFormat, String timeZone) throws Exception {
        SimpleDateFormat format = getFormat(dateFormat, timeFormat, timeZone);
        // The list holds only schedules visible to the user. userId must not be null, since
        // IS_OWNER below calls equals on it.
        JSONArray schedulers = getSchedulers(userId, null, module);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < schedulers.length(); i++) {
            JSONObject schedule = schedulers.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            row.put("SCHEDULE_REPORT_ID", schedule.get("SCHEDULE_REPORT_ID"));
            row.put("SCHEDULE_NAME", schedule.optString("SCHEDULE_NAME"));
            // A schedule without an account shows the localised "all" label.
            row.put("O365_ACCOUNT", schedule.has("O365_ACCOUNT_ID") ? Office365Handler.getAccountsCache(schedule.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT") : rb.getString("o365.common.text.all"));
            row.put("REPORT_COUNT", schedule.getJSONArray("REPORTS_DETAILS").length());
            row.put("FILE_FORMAT", schedule.optString("FILE_FORMAT"));
            row.put("CREATED_BY", getUserName(schedule.optLong("USER_ID")));
            // optLong gives 0 when USER_ID is absent, which then matches no user.
            row.put("IS_OWNER", userId.equals(schedule.optLong("USER_ID")));
            row.put("IS_SHARED", schedule.optBoolean("IS_SHARED"));
            row.put("STATUS", schedule.getInt("ADMIN_STATUS") == ADMIN_STATUS_ENABLED ? "ENABLED" : "DISABLED");
            row.put("MODIFICATION_TIME", formatTime(schedule.opt("MODIFICATION_TIME"), format));
            // One audit query per schedule; the last run is the one with the latest START_TIME.
            Row last = getLastAudit(schedule.getLong("SCHEDULE_REPORT_ID"));
            row.put("LAST_RUN_TIME", last != null ? formatTime(last.get("START_TIME"), format) : "-");
            // The next run time is the SCHEDULE_TIME the task engine holds in Task_Input; without
            // a Task_Input row it shows "-".
            DataObject taskInput = persistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL));
            row.put("NEXT_RUN_TIME", taskInput.isEmpty() ? "-" : formatTime(taskInput.getFirstValue("Task_Input", "SCHEDULE_TIME"), format));
            rows.put(row);
        }
        return toPage(rows, navDetails, ScheduleConstants.SCHEDULE_LIST, userId, rb);
    }

    private static Row getLastAudit(long scheduleReportId) throws Exception {
        // Null when the schedule report has never run.
        DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
        if (dObj.isEmpty()) {
            return null;
        }
        dObj.sortRows(ScheduleConstants.SCHEDULE_AUDIT_TABLE, new SortColumn(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "START_TIME"), false));
        return dObj.getFirstRow(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
    }

    /**
     * Runs of the module's schedules visible to the user, newest first.
     */
    public static JSONObject getSchedulerHistoryDetails(Long userId, Integer module, String navDetails, Boolean columnChanged, String selectedColumns, String availableColumns,
            ADSResourceBundle rb, String dateFormat, String timeFormat, String timeZone) throws Exception {
        // Audits are fetched only for schedules the user may see, keyed by their
        // SCHEDULE_REPORT_ID.
        SimpleDateFormat format = getFormat(dateFormat, timeFormat, timeZone);
        JSONArray schedulers = getSchedulers(userId, null, module);
        Map<Long, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < schedulers.length(); i++) {
            byId.put(schedulers.getJSONObject(i).getLong("SCHEDULE_REPORT_ID"), schedulers.getJSONObject(i));
        }
        JSONArray rows = new JSONArray();
        // With no visible schedules the query is skipped and an empty page is returned.
        if (!byId.isEmpty()) {
            DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE,
                    new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "SCHEDULE_REPORT_ID"), byId.keySet().toArray(), QueryConstants.IN));
            dObj.sortRows(ScheduleConstants.SCHEDULE_AUDIT_TABLE, new SortColumn(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "START_TIME"), false));
            Iterator<Row> it = dObj.getRows(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
            while (it.hasNext()) {
                Row audit = it.next();
                // Every audit row has a match here, since the query was limited to these keys.
                JSONObject schedule = byId.get((Long) audit.get("SCHEDULE_REPORT_ID"));
                JSONObject row = new JSONObject();
                row.put(ScheduleConstants.AUDIT_ID, audit.get("AUDIT_ID"));
                row.put("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
                row.put("SCHEDULE_NAME", schedule.optString("SCHEDULE_NAME"));
                row.put("O365_ACCOUNT_ID", schedule.opt("O365_ACCOUNT_ID"));
                row.put("ACCOUNT_NAME", audit.get("ACCOUNT_NAME"));
                row.put("USER_NAME", audit.get("USER_NAME"));
                row.put("START_TIME", formatTime(audit.get("START_TIME"), format));
                row.put("END_TIME", formatTime(audit.get("END_TIME"), format));
                // A null count shows as 0.
                row.put("SUCCESS_COUNT", audit.get("SUCCESS_COUNT") != null ? audit.get("SUCCESS_COUNT") : 0);
                row.put("FAILURE_COUNT", audit.get("FAILURE_COUNT") != null ? audit.get("FAILURE_COUNT") : 0);
                row.put("EXPORT_COUNT", audit.get("EXPORT_COUNT") != null ? audit.get("EXPORT_COUNT") : 0);
                row.put("DIRECTORY_PATH", audit.get("DIRECTORY_PATH"));
                // A missing RUN_TYPE shows as "-"; a known one shows its localised name.
                ScheduleConstants.RunType runType = audit.get("RUN_TYPE") != null ? ScheduleConstants.RunType.getRunType(((Number) audit.get("RUN_TYPE")).intValue()) : null;
                row.put("RUN_TYPE", runType != null ? rb.getString(runType.getKey()) : "-");
                // A run with no END_TIME is still RUNNING; otherwise getRunStatus decides from its
                // counts.
                row.put("STATUS", audit.get("END_TIME") == null ? ScheduleConstants.ScheduleStatus.RUNNING.name() : getRunStatus(audit).name());
                rows.put(row);
            }
        }
        return toPage(rows, navDetails, ScheduleConstants.SCHEDULE_HISTORY, userId, rb);
    }

    private static ScheduleConstants.ScheduleStatus getRunStatus(Row audit) {
        // Null counts are treated as 0.
        long success = audit.get("SUCCESS_COUNT") != null ? ((Number) audit.get("SUCCESS_COUNT")).longValue() : 0;
        long failure = audit.get("FAILURE_COUNT") != null ? ((Number) audit.get("FAILURE_COUNT")).longValue() : 0;
        // No failures means SUCCESS, even with 0 successes. Success 4 with failure 1 gives
        // PARTIAL_SUCCESS; 0 with 2 gives FAILURE.
        if (failure == 0) {
            return ScheduleConstants.ScheduleStatus.SUCCESS;
        }
        return success > 0 ? ScheduleConstants.ScheduleStatus.PARTIAL_SUCCESS : ScheduleConstants.ScheduleStatus.FAILURE;
    }

    /**
     * The report outcomes of one run (popup of the history).
     */
    public static JSONObject getSharedHistoryDetails(long auditId, String navigation, ADSResourceBundle rb, String module) throws Exception {
        // Null when the audit id is unknown.
        JSONObject job = getScheduleJobDetails(auditId);
        if (job == null) {
            return null;
        }
        JSONArray reports = job.getJSONArray("REPORTS");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            // Stored messages are resource keys and are localised here before the page is cut.
            report.put("MESSAGE", rb.getString(report.optString("MESSAGE")));
        }
        JSONObject nav = navigation != null ? new JSONObject(navigation) : new JSONObject();
        int perPage = nav.optInt("RECORDS_PER_PAGE", 25);
        int page = Math.max(1, nav.optInt("PAGE", 1));
        JSONArray data = new JSONArray();
        // Runs from (page-1)*perPage to min(page*perPage, count). With 30 reports, 25 per page,
        // page 2 yields reports 25 to 29; a page past the end yields none.
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, reports.length()); i++) {
            data.put(reports.get(i));
        }
        nav.put("PAGE", page).put("RECORDS_PER_PAGE", perPage).put("TOTAL_COUNT", reports.length());
        job.put("REPORTS", data);
        job.put("NAVIGATION", nav);
        job.put("MODULE", module);
        return job;
    }

    /**
     * The run's audit (O365ScheduleAuditStatus) with the outcome of each report in REPORTS.
     */
    public static JSONObject getScheduleJobDetails(Long auditId) throws Exception {
        // Null for an unknown audit id.
        Criteria c = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL);
        DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE, c);
        if (dObj.isEmpty()) {
            return null;
        }
        Row audit = dObj.getFirstRow(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
        JSONObject details = JSONUtil.getRowAsJSON(audit);
        JSONArray reports = new JSONArray();
        DataObject reportAudit = persistence().get(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL));
        Iterator<Row> it = reportAudit.getRows(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
        while (it.hasNext()) {
            // Each report outcome row of the run becomes a JSON object in REPORTS.
            reports.put(JSONUtil.getRowAsJSON(it.next()));
        }
        details.put("REPORTS", reports);
        // The same rule as the history: no END_TIME means RUNNING.
        details.put("STATUS", audit.get("END_TIME") == null ? ScheduleConstants.ScheduleStatus.RUNNING.name() : getRunStatus(audit).name());
        return details;
    }

    /**
     * Starts the audit of a run-now: a Schedule_Audit row of the schedule, whose AUDIT_ID keys
     * the run's audit rows.
     */
    public static Row addScheduleAudit(Long scheduleId) throws Exception {
        DataObject dObj = persistence().constructDataObject();
        // The row starts in RUNNING status with the current time as its start.
        Row row = new Row("Schedule_Audit");
        row.set("SCHEDULE_ID", scheduleId);
        row.set("TASK_ID", getTaskId());
        row.set("SCHEDULE_START_TIME", System.currentTimeMillis());
        row.set("STATUS", ScheduleConstants.ScheduleStatus.RUNNING.name());
        dObj.addRow(row);
        dObj = persistence().add(dObj);
        // Taken from the DataObject returned by add, so the caller gets the stored row with its
        // AUDIT_ID.
        return dObj.getFirstRow("Schedule_Audit");
    }

    /**
     * Records the outcome of one report of a run (STATUS, MESSAGE, FILE_PATH, FILE_STORAGE_PATH).
     */
    public static void addAudit(JSONObject auditDetails) throws Exception {
        DataObject dObj = persistence().constructDataObject();
        Row audit = new Row(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
        // AUDIT_ID and STATUS are required; getLong and getString throw when they are absent.
        audit.set("AUDIT_ID", auditDetails.getLong("AUDIT_ID"));
        // The FILE_STORAGE_PATH key of the details is stored in the DIRECTORY_NAME column. The
        // other optional keys become null when missing.
        audit.set("DIRECTORY_NAME", auditDetails.optString("FILE_STORAGE_PATH", null));
        audit.set("FILE_PATH", auditDetails.optString("FILE_PATH", null));
        audit.set("MESSAGE", auditDetails.optString("MESSAGE", null));
        audit.set("STATUS", auditDetails.getString("STATUS"));
        dObj.addRow(audit);
        persistence().add(dObj);
    }

    // ---------------------------------------------------------------- menus, shares, users

    private static String getUserName(long userId) {
        try {
            DataObject dObj = persistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
            // Falls back to the id as text when the login row is missing or the lookup fails.
            return dObj.isEmpty() ? String.valueOf(userId) : (String) dObj.getFirstValue("AaaLogin", "NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return String.valueOf(userId);
        }
    }

    /**
     * Ids of the module's items the user is delegated for the account; empty when the user may
     * use all of them (default or super admin).
     */
    public static HashSet<Long> getDelegatedReports(int module, Long userId, Long accountId) {
        HashSet<Long> delegated = new HashSet<>();
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        // An empty set means no restriction here: the default admin, or a super admin of the
        // account, may use every item.
        if (authObject.isDefaultAdmin || authObject.isSuperAdmin(accountId)) {
            return delegated;
        }
        HashSet<Long> items;
        switch (ScheduleConstants.Module.getModule(module)) {
            case REPORT:
                // A null account gives the delegations across all accounts.
                items = accountId != null ? authObject.getDelegatedReports(accountId) : authObject.getDelegatedReports();
                break;
            case MONITOR:
                items = accountId != null ? authObject.getDelegatedMonitors(accountId) : authObject.getDelegatedMonitors();
                break;
            // Audit and alert profiles both use the report profile delegations.
            default:
                items = accountId != null ? authObject.getDelegatedReportProfile(accountId) : authObject.getDelegatedReportProfile();
        }
        // A null result from the auth object leaves the set empty.
        if (items != null) {
            delegated.addAll(items);
        }
        return delegated;
    }

    /**
     * What the user may schedule in the module: SCH_MENU (id, name, service), DELEGATED_ACTIONS
     * (account to delegated ids, only for a delegated technician) and ACTION_VTS (the tenants the
     * user may act on).
     */
    public static JSONObject getScheduleMenu(Long userId, int module, ADSResourceBundle rb) throws Exception {
        ScheduleConstants.Module mod = ScheduleConstants.Module.getModule(module);
        String table = getItemTable(mod);
        Criteria criteria = null;
        // Reports hide hidden and deprecated ones; monitor profiles are not filtered; the other
        // profiles hide temporary ones.
        if (mod == ScheduleConstants.Module.REPORT) {
            criteria = new Criteria(Column.getColumn(table, "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn(table, "IS_DEPRECATED"), true, QueryConstants.NOT_EQUAL));
        } else if (mod != ScheduleConstants.Module.MONITOR) {
            criteria = new Criteria(Column.getColumn(table, "IS_TEMPORARY"), true, QueryConstants.NOT_EQUAL);
        }
        JSONArray menu = new JSONArray();
        Iterator<Row> rows = persistence().get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject item = new JSONObject();
            item.put("SERVER_VALUE", row.get(mod.getKeyColumn()));
            String name = (String) row.get(getItemNameColumn(mod));
            // Report names are resource keys and are localised; profile names are shown as stored.
            item.put("CLIENT_VALUE", mod == ScheduleConstants.Module.REPORT && name != null ? rb.getString(name) : name);
            // A table without the column yields null, and org.json's put removes a key given null,
            // so the entry then lacks that key.
            item.put("O365_ACCOUNT_ID", row.getColumns().contains("O365_ACCOUNT_ID") ? row.get("O365_ACCOUNT_ID") : null);
            item.put("O365_SERVICE", row.getColumns().contains("O365_SERVICE") ? row.get("O365_SERVICE") : null);
            menu.put(item);
        }
        JSONObject delegatedActions = new JSONObject();
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        // The default admin gets an empty DELEGATED_ACTIONS. Any other user gets, per allowed
        // account, the ids from getDelegatedReports, which stay empty for a super admin of that
        // account.
        if (!authObject.isDefaultAdmin) {
            for (Long accountId : getScheduleBasicDetails(module, userId)) {
                delegatedActions.put(String.valueOf(accountId), new JSONArray(getDelegatedReports(module, userId, accountId)));
            }
        }
        JSONObject result = new JSONObject();
        result.put("SCH_MENU", menu);
        result.put("DELEGATED_ACTIONS", delegatedActions);
        // The tenant list comes from the user's auth object.
        result.put("ACTION_VTS", new JSONArray(authObject.allowedTenants));
        return result;
    }

    /**
     * Accounts the user may schedule for.
     */
    public static Set<Long> getScheduleBasicDetails(int module, Long userId) throws Exception {
        // Starts from every cached account, copied so that narrowing it does not touch the cache.
        Set<Long> accounts = new HashSet<>(Office365Handler.getAccountsCache().keySet());
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        if (!authObject.isDefaultAdmin) {
            HashSet allowed = authObject.allowedAccounts(userId);
            // A null allowed set leaves every account in place.
            if (allowed != null) {
                accounts.retainAll(allowed);
            }
        }
        return accounts;
    }

    public static JSONObject getLicenceStatus(ADSResourceBundle rb, int module, Long accountId) throws Exception {
        JSONObject status = new JSONObject();
        // IS_LICENSED and LICENSE_MESSAGE come from LicenseHandler.
        status.put("IS_LICENSED", LicenseHandler.isLicensePurchased());
        status.put("LICENSE_MESSAGE", LicenseHandler.getLicenseMessage(rb));
        status.put("MODULE", module);
        return status;
    }

    /**
     * Technicians (other users) the schedule can be shared with.
     */
    public static JSONObject getSchedulerTechnicians(Long userId, String navigation, int module) throws Exception {
        JSONArray technicians = new JSONArray();
        // Every login except the given user, sorted by name. Nothing is paged; NAVIGATION only
        // gets TOTAL_COUNT.
        DataObject dObj = persistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.NOT_EQUAL));
        dObj.sortRows("AaaLogin", new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        Iterator<Row> rows = dObj.getRows("AaaLogin");
        while (rows.hasNext()) {
            Row row = rows.next();
            technicians.put(new JSONObject().put("SERVER_VALUE", row.get("USER_ID")).put("CLIENT_VALUE", row.get("NAME")).put("DOMAIN_NAME", row.get("DOMAINNAME")));
        }
        JSONObject result = new JSONObject();
        result.put("TECHNICIANS", technicians);
        result.put("NAVIGATION", navigation != null ? new JSONObject(navigation).put("TOTAL_COUNT", technicians.length()) : new JSONObject().put("TOTAL_COUNT", technicians.length()));
        return result;
    }

    /**
     * User ids the schedule report is shared with.
     */
    private static Set<Long> getSharedUserIds(long scheduleReportId) throws Exception {
        Set<Long> users = new HashSet<>();
        Iterator<Row> rows = persistence().get(ScheduleConstants.SCHEDULE_SHARE_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_SHARE_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL)).getRows(ScheduleConstants.SCHEDULE_SHARE_TABLE);
        while (rows.hasNext()) {
            users.add((Long) rows.next().get(ScheduleConstants.SHARE_TO_USER));
        }
        return users;
    }

    /**
     * Schedule reports shared with the user; getSchedulers uses these for visibility and
     * IS_SHARED.
     */
    private static Set<Long> getSharedScheduleReportIds(long userId) throws Exception {
        Set<Long> ids = new HashSet<>();
        Iterator<Row> rows = persistence().get(ScheduleConstants.SCHEDULE_SHARE_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_SHARE_TABLE, ScheduleConstants.SHARE_TO_USER), userId, QueryConstants.EQUAL)).getRows(ScheduleConstants.SCHEDULE_SHARE_TABLE);
        while (rows.hasNext()) {
            ids.add((Long) rows.next().get("SCHEDULE_REPORT_ID"));
        }
        return ids;
    }

    public static JSONObject getSharedUsers(long scheduleId, int module) throws Exception {
        // An unknown schedule gives an empty SHARED_USERS list rather than an error.
        Row row = getScheduleReportRow(scheduleId);
        JSONArray users = new JSONArray();
        if (row != null) {
            for (Long user : getSharedUserIds((Long) row.get("SCHEDULE_REPORT_ID"))) {
                users.put(new JSONObject().put("SERVER_VALUE", user).put("CLIENT_VALUE", getUserName(user)));
            }
        }
        return new JSONObject().put("SHARED_USERS", users).put("SCHEDULE_ID", scheduleId);
    }

    /**
     * Replaces the users the schedule is shared with: shareCrit ALL shares it with every other
     * technician, NONE with nobody, otherwise with the user ids of shareIds (a JSON array).
     */
    public static void updateShareSchedule(long scheduleId, String shareCrit, String shareIds, ADSResourceBundle rb, int module) throws Exception {
        Row row = getScheduleReportRow(scheduleId);
        if (row == null) {
            throw new Exception(rb.getString("o365.admin.sch_rep.schedule_not_found"));
        }
        Long scheduleReportId = (Long) row.get("SCHEDULE_REPORT_ID");
        Set<Long> users = new HashSet<>();
        if ("ALL".equalsIgnoreCase(shareCrit)) {
            // ALL shares with every login except the schedule's owner, taken from the same list
            // the share form shows.
            JSONArray technicians = getSchedulerTechnicians((Long) row.get("USER_ID"), null, module).getJSONArray("TECHNICIANS");
            for (int i = 0; i < technicians.length(); i++) {
                users.add(technicians.getJSONObject(i).getLong("SERVER_VALUE"));
            }
        } else if (!"NONE".equalsIgnoreCase(shareCrit) && shareIds != null && !shareIds.isEmpty()) {
            // shareIds is a JSON array text such as "[4,9]", giving two share rows. The set drops
            // repeated ids.
            JSONArray ids = new JSONArray(shareIds);
            for (int i = 0; i < ids.length(); i++) {
                users.add(ids.getLong(i));
            }
        }
        // Old shares are deleted first, so the new set replaces them rather than adding to them.
        persistence().delete(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_SHARE_TABLE, "SCHEDULE_REPORT_ID"), scheduleReportId, QueryConstants.EQUAL));
        DataObject dObj = persistence().constructDataObject();
        for (Long user : users) {
            Row share = new Row(ScheduleConstants.SCHEDULE_SHARE_TABLE);
            share.set("SCHEDULE_REPORT_ID", scheduleReportId);
            share.set(ScheduleConstants.SHARE_TO_USER, user);
            dObj.addRow(share);
        }
        // Nothing is added when the schedule is shared with nobody.
        if (!dObj.isEmpty()) {
            persistence().add(dObj);
        }
    }

    // ---------------------------------------------------------------- report data for the executors

    /**
     * The reports with their siblings (same OBJECT_TYPE and OBJECT_TYPE_DETAILS, as O365bSCR) and
     * their child relations (O365ReportRelations), the children taken in the same way until no
     * new report turns up.
     */
    public static DataObject getPSCReportsDataObject(Object[] reportIds) throws Exception {
        DataObject result = persistence().constructDataObject();
        // done holds every id already queried, so no report is fetched twice and cycles end. For
        // example, with 1 parent of 5 and 5 parent of 1, round one queries {1}, round two {5}, and
        // then 1 is already done.
        Set<Object> done = new HashSet<>();
        Set<Object> pending = new HashSet<>();
        for (Object id : reportIds) {
            pending.add(id);
        }
        while (!pending.isEmpty()) {
            done.addAll(pending);
            Table base = Table.getTable("O365Reports");
            Table siblings = Table.getTable("O365Reports", "O365bSCR");
            Table relations = Table.getTable("O365ReportRelations");
            SelectQuery query = new SelectQueryImpl(base);
            // Inner join on OBJECT_TYPE and OBJECT_TYPE_DETAILS adds every report of the same type
            // as the queried ones, as alias O365bSCR.
            query.addJoin(new Join(base, siblings, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
            // Left join, so siblings without child relations are still returned; relations are
            // taken from the siblings' REPORT_ID.
            query.addJoin(new Join(siblings, relations, new String[]{"REPORT_ID"}, new String[]{"PARENT_REPORT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365Reports", "*"));
            query.addSelectColumn(Column.getColumn("O365bSCR", "*"));
            query.addSelectColumn(Column.getColumn("O365ReportRelations", "*"));
            query.setCriteria(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), pending.toArray(), QueryConstants.IN));
            DataObject dObj = persistence().get(query);
            // Each round's rows are merged into one DataObject.
            result.merge(dObj);
            pending = new HashSet<>();
            Iterator<Row> rels = dObj.getRows("O365ReportRelations");
            while (rels.hasNext()) {
                Object child = rels.next().get("CHILD_REPORT_ID");
                // Only children not yet queried feed the next round; the loop ends when a round
                // finds none.
                if (child != null && !done.contains(child)) {
                    pending.add(child);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- exported files

    private static Row getAuditRow(long auditId, long accountId) throws Exception {
        // A missing audit throws IOException, which the download methods pass on to their caller.
        Criteria c = new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL);
        DataObject dObj = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE, c);
        if (dObj.isEmpty()) {
            throw new IOException("No run with audit id " + auditId);
        }
        Iterator<Row> rows = dObj.getRows(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
        Row first = rows.next();
        // The account name is lower-cased before it is compared with ACCOUNT_NAME. An account
        // missing from the cache skips the match.
        String account = Office365Handler.getAccountsCache(accountId) != null ? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT").toLowerCase() : null;
        // Returns the first row whose ACCOUNT_NAME matches, or the first row of the audit when
        // none does.
        for (Row row = first; ; row = rows.next()) {
            if (account == null || account.equals(row.get("ACCOUNT_NAME"))) {
                return row;
            }
            if (!rows.hasNext()) {
                return first;
            }
        }
    }

    private static List<File> getExportedFiles(long auditId) throws Exception {
        List<File> files = new ArrayList<>();
        // Only report outcomes with STATUS SUCCESS are considered.
        Iterator<Row> rows = persistence().get(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "STATUS"), "SUCCESS", QueryConstants.EQUAL))).getRows(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
        while (rows.hasNext()) {
            String path = (String) rows.next().get("FILE_PATH");
            // Recorded paths that are empty or no longer a regular file are skipped without error.
            if (path != null && !path.isEmpty() && new File(path).isFile()) {
                files.add(new File(path));
            }
        }
        return files;
    }

    /**
     * Sends every file the run exported as one zip.
     */
    public static void getDownloadFileList(long auditId, HttpServletResponse response, String module, long accountId) throws Exception {
        Row audit = getAuditRow(auditId, accountId);
        List<File> files = getExportedFiles(auditId);
        String directory = (String) audit.get("DIRECTORY_PATH");
        // When no recorded file remains, every regular file directly in the run's DIRECTORY_PATH
        // is sent instead.
        if (files.isEmpty() && directory != null && new File(directory).isDirectory()) {
            File[] listed = new File(directory).listFiles(File::isFile);
            for (File file : listed != null ? listed : new File[0]) {
                files.add(file);
            }
        }
        // Fails before any header is set, so the caller can still answer with an error.
        if (files.isEmpty()) {
            throw new IOException("No exported file for the run " + auditId);
        }
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"schedule_" + auditId + ".zip\"");
        // Entries are named by file name only. Closing the zip also closes the response stream.
        try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Sends one exported file of the run: the given path when it belongs to the run, else the
     * run's only file (several files go as a zip).
     */
    public static void getDownloadFile(long auditId, HttpServletResponse response, String filePath, String module, long accountId) throws Exception {
        // Called only for its check, which throws for an unknown audit id.
        getAuditRow(auditId, accountId);
        List<File> files = getExportedFiles(auditId);
        File file = null;
        for (File exported : files) {
            // A given path must match a recorded file by absolute path. Without a path, a file is
            // chosen only when the run has exactly one.
            if (filePath == null ? files.size() == 1 : exported.getAbsolutePath().equals(new File(filePath).getAbsolutePath())) {
                file = exported;
            }
        }
        if (file == null) {
            // Without a path and with several files, the whole run goes as a zip. A path outside
            // the recorded files throws, so only files audited as successful are sent.
            if (filePath == null && files.size() > 1) {
                getDownloadFileList(auditId, response, module, accountId);
                return;
            }
            throw new IOException("No exported file for the run " + auditId);
        }
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        try (InputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
        }
    }

    /**
     * Moves the files the schedule's runs exported into the new storage folder and points their
     * audit rows there.
     */
    public static void moveDownloadFileList(long scheduleId, String newPath) throws Exception {
        // An unknown schedule does nothing.
        Row schedule = getScheduleReportRow(scheduleId);
        if (schedule == null) {
            return;
        }
        File target = new File(newPath);
        // The target folder is created first, together with any missing parents.
        FileUtils.forceMkdir(target);
        DataObject audits = persistence().get(ScheduleConstants.SCHEDULE_AUDIT_TABLE,
                new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_AUDIT_TABLE, "SCHEDULE_REPORT_ID"), schedule.get("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL));
        Iterator<Row> rows = audits.getRows(ScheduleConstants.SCHEDULE_AUDIT_TABLE);
        while (rows.hasNext()) {
            Row audit = rows.next();
            String directory = (String) audit.get("DIRECTORY_PATH");
            // Audits whose folder is missing are skipped and keep their path.
            if (directory == null || !new File(directory).isDirectory()) {
                continue;
            }
            File source = new File(directory);
            File moved = new File(target, source.getName());
            // A folder already at its target place is left alone, so running the move twice
            // changes nothing.
            if (source.getCanonicalPath().equals(moved.getCanonicalPath())) {
                continue;
            }
            // Each run folder keeps its name under the new folder; DIRECTORY_PATH is stored with a
            // trailing separator.
            FileUtils.moveDirectory(source, moved);
            audit.set("DIRECTORY_PATH", moved.getAbsolutePath() + File.separator);
            audits.updateRow(audit);
            DataObject reportAudit = persistence().get(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE,
                    new Criteria(Column.getColumn(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE, "AUDIT_ID"), audit.get("AUDIT_ID"), QueryConstants.EQUAL));
            Iterator<Row> reports = reportAudit.getRows(ScheduleConstants.SCHEDULE_REPORT_AUDIT_TABLE);
            while (reports.hasNext()) {
                Row report = reports.next();
                String path = (String) report.get("FILE_PATH");
                // The old folder prefix of each file path is replaced. For a folder S moved to M,
                // S/x.pdf becomes M/x.pdf. DIRECTORY_NAME becomes the new storage folder itself,
                // not the run folder.
                if (path != null && path.startsWith(source.getAbsolutePath())) {
                    report.set("FILE_PATH", moved.getAbsolutePath() + path.substring(source.getAbsolutePath().length()));
                    report.set("DIRECTORY_NAME", newPath);
                    reportAudit.updateRow(report);
                }
            }
            persistence().update(reportAudit);
        }
        // The audit rows of all moved runs are written in one update at the end; report rows are
        // written per run.
        persistence().update(audits);
    }
}
