/*
 * Runs one scheduled export of monitoring report profiles for a user and account. exportSchedule
 * reads the profile ids from REPORT_DETAILS and loads their rows in a single persistence query. It
 * then checks the user's monitoring access. With access, each enabled and permitted profile is
 * copied into a JSON snapshot and handed to MonitoringExportHandler; without it, every profile is
 * recorded as a no-delegation failure. Per-profile problems go through updateStatusReports and the
 * loop moves on, so one bad profile does not stop the rest.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.export.MonitoringExportHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MonitorProfilesSchedulerExecutor extends ScheduleExecutorImpl implements Runnable {

    /**
     * Schedule inputs such as USER_ID, O365_ACCOUNT_ID, FILE_FORMAT, GENERATION_TIME and
     * REPORT_DETAILS; exportSchedule also writes flags and each profile's row columns into this
     * same object, so one profile's values remain until the next overwrites them.
     */
    JSONObject scheduleDetails;
    ADSResourceBundle rb;

    private static Logger logger = Logger.getLogger("O365Logger");

    MonitorProfilesSchedulerExecutor(JSONObject scheduleDetails, ADSResourceBundle rb) {
        this.scheduleDetails = scheduleDetails;
        this.rb = rb;
    }

    /**
     * run only calls exportSchedule, so executing the instance as a Runnable and calling
     * exportSchedule directly behave the same.
     */
    @Override
    public void run() {
        exportSchedule();
    }

    @Override
    public void exportSchedule() {
        try {
            logger.log(Level.INFO, "Started Monitor Schedule Initialized for Schedule- " + scheduleDetails.get("SCHEDULE_NAME"));
            // REPORT_DETAILS maps each monitor report profile id to a value later passed to
            // schRepExportConfigFile. It is copied into a new map; if it is not a Map, the cast
            // fails and only the outer catch logs it.
            Map<Long, String> monitorElem = new HashMap((Map) scheduleDetails.get("REPORT_DETAILS"));

            // These are set before any per-profile snapshot is made, so every snapshot carries
            // IS_SCHEDULE and LOGO_PATH.
            scheduleDetails.put("IS_SCHEDULE", true);
            Long userId = scheduleDetails.getLong("USER_ID");
            String logoPath = JRDesignUtil.getLogoPath(userId);
            scheduleDetails.put("LOGO_PATH", logoPath);
            String fileFormat = scheduleDetails.getString("FILE_FORMAT");

            List<String> tableList = new ArrayList<String>();
            tableList.add("O365MonitorReportProfiles");
            tableList.add("O365MonitorProfileDetails");

            String baseColumn = "MONITOR_REPORT_PROFILE_ID";
            String joinColumn = "MONITOR_PROFILE_ID";
            Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");

            // One query fetches the rows for all scheduled ids, or-ed with rows created by this
            // user. The per-profile lookups below read this in-memory DataObject and do not query
            // again. An empty REPORT_DETAILS gives empty loops and no status records.
            Criteria crit = (new Criteria(Column.getColumn(tableList.get(0), baseColumn), monitorElem.keySet().toArray(), 8)).or(new Criteria(Column.getColumn(tableList.get(0), "CREATED_BY"), userId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, crit);

            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // Passes for a super admin of the account, or for a user whose MONITORING tab list
            // holds the account id or -1L.
            if(authObject.isSuperAdmin(accountId) || (authObject.accountVsTabs.size()>0 && authObject.accountVsTabs.containsKey("MONITORING") && (authObject.accountVsTabs.get("MONITORING").contains(accountId) || authObject.accountVsTabs.get("MONITORING").contains(-1L)))) {
                for (Map.Entry<Long, String> entry : monitorElem.entrySet()) {
                    Long monitorId = entry.getKey();
                    try {
                        // Reads the profile row joined with its profile details. Every column
                        // found is copied into scheduleDetails, and REPORT_PROFILE_NAME is also
                        // stored as DISPLAY_NAME.
                        Row repRow = dataObj.getRow(tableList.get(0), new Criteria(Column.getColumn(tableList.get(0), baseColumn), monitorId, 0), new Join(tableList.get(0), tableList.get(1), new String[]{joinColumn}, new String[]{joinColumn}, 1));
                        List<String> columns = repRow.getColumns();
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
                                scheduleDetails.put("DISPLAY_NAME", repRow.get(column));
                            }
                            scheduleDetails.put(column, repRow.get(column));
                        }
                        // Repeats the outer access test without super admin, so it holds only for
                        // tab-level users. They may export a profile only if they created it or it
                        // is among their delegated monitors; CREATED_BY is read from the row just
                        // copied.
                        if (!authObject.isSuperAdmin(accountId) && (authObject.accountVsTabs.size() > 0 && authObject.accountVsTabs.containsKey("MONITORING") && (authObject.accountVsTabs.get("MONITORING").contains(accountId) || (authObject.accountVsTabs.get("MONITORING").contains(-1L))))) {
                            if (userId.longValue() != scheduleDetails.getLong("CREATED_BY") && !authObject.getDelegatedMonitors().contains(monitorId)) {
                                logger.log(Level.FINE, "Non delegated Audit Schedule ReportProfileId- " + monitorId);
                                updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_monitor", monitorId, scheduleDetails, null);
                                continue;
                            }
                        }
                        // Assumes ENABLED is never null; if it is null the unboxing throws and the
                        // catch records a failure and skips this profile.
                        if (!(Boolean) repRow.get("ENABLED")) {
                            logger.log(Level.FINE, "Monitor Schedule ReportProfileId- " + monitorId + " is disabled");
                            updateStatusReports("FAILURE", "o365.admin.sch_rep.skipped_disabled_monitor", monitorId, scheduleDetails, null);
                            continue;
                        }
                    } catch (Exception e) {
                        // Failing to load details records a failure status and skips the profile.
                        logger.log(Level.SEVERE, "Error setting monitor details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name") + " for audit" + monitorId, e);
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_monitor", monitorId, scheduleDetails, null);
                        continue;
                    }
                    try {
                        logger.log(Level.FINE, "Started Monitor Schedule Export Initialization for MonitorReportProfileId- " + monitorId);
                        // Runs on the shared scheduleDetails before the snapshot is taken, so
                        // whatever it adds reaches passScheduleDetails.
                        MonitoringExportHandler.getCustomExportSettings(scheduleDetails);
                        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(scheduleDetails.getString("REPORT_PROFILE_NAME"), userId, Boolean.valueOf(true), Boolean.valueOf(true));
                        // The description header uses CUSTOM_DESCRIPTION when present, else
                        // DESCRIPTION, which optString turns into an empty string when absent. A
                        // missing GENERATION_TIME throws into the catch below.
                        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), scheduleDetails.has("CUSTOM_DESCRIPTION") ? scheduleDetails.getString("CUSTOM_DESCRIPTION") : scheduleDetails.optString("DESCRIPTION")).addHeaderProperty(rb.getString("o365.common.text.generation_time"), TimeZoneHandler.getDateTime(Long.valueOf(scheduleDetails.getLong("GENERATION_TIME")), userId)).setExportType(fileFormat).setUserId(userId);
                        exportConfig.setResourceBundle(rb);
                        // The string round trip yields a separate JSONObject. The key copies and
                        // filter settings added below therefore stay with this profile and do not
                        // leak into scheduleDetails for the next one.
                        JSONObject passScheduleDetails = new JSONObject(scheduleDetails.toString());
                        schRepExportConfigFile(passScheduleDetails, rb, exportConfig, entry.getValue());
                        schRepExportConfig(passScheduleDetails, exportConfig);
                        getExportColumns(passScheduleDetails, rb);
                        // Monitor columns are copied under the generic REPORT_PROFILE_ID,
                        // PROFILE_ID and REPORT_PROFILE_TYPE keys before getProfileTables, the
                        // filter setup and the export read the snapshot.
                        passScheduleDetails.put("REPORT_PROFILE_ID", passScheduleDetails.get("MONITOR_REPORT_PROFILE_ID"));
                        passScheduleDetails.put("PROFILE_ID", passScheduleDetails.get("MONITOR_PROFILE_ID"));
                        passScheduleDetails.put("REPORT_PROFILE_TYPE", passScheduleDetails.get("MONITOR_REPORT_TYPE"));
                        MonitorHandler.getProfileTables(passScheduleDetails);
                        setFilterProperties(passScheduleDetails, monitorId, "MONITORING");
                        exportConfig.setScheduleExportDetails(passScheduleDetails, monitorId);
                        new MonitoringExportHandler().exportSchAsFile(passScheduleDetails, exportConfig, rb);
                        logger.log(Level.FINE, "Completed Monitor Schedule Export Initialization for MonitorReportProfileId- " + monitorId);
                    } catch (Exception exception) {
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_monitor", monitorId, scheduleDetails, null);
                        logger.log(Level.SEVERE, "Error exporting monitor for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name") + " for audit" + monitorId, exception);
                    }
                }
            } else {
                // Without access, each profile row is still loaded so its columns fill
                // scheduleDetails for the status record, and every profile is marked as not
                // delegated. A profile whose row cannot be read is marked as failed to export
                // instead.
                for (Long monitorId : monitorElem.keySet()) {
                    try {
                        Row repRow = dataObj.getRow(tableList.get(0), new Criteria(Column.getColumn(tableList.get(0), baseColumn), monitorId, 0), new Join(tableList.get(0), tableList.get(1), new String[]{joinColumn}, new String[]{joinColumn}, 1));
                        List<String> columns = repRow.getColumns();
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
                                scheduleDetails.put("DISPLAY_NAME", repRow.get(column));
                            }
                            scheduleDetails.put(column, repRow.get(column));
                        }
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_monitor", monitorId, scheduleDetails, null);
                    } catch (Exception e) {
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_monitor", monitorId, scheduleDetails, null);
                        logger.log(Level.SEVERE, "Error setting account monitor details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name") + " for audit" +monitorId, e);
                    }
                }
            }
        } catch (Exception e) {
            // Failures before the loops, such as a missing USER_ID or a failed query, are only
            // logged here; no per-profile status is written.
            logger.log(Level.SEVERE, "Error setting monitor details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name"), e);
        }
    }
}
