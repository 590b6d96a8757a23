/*
 * Runs one scheduled export of audit or alert report profiles, chosen by isAlert, for a user and
 * account. exportSchedule loads every scheduled profile row in one persistence query and checks
 * the user's ALERT or AUDIT tab access. For each enabled, permitted profile it builds a JSON
 * snapshot and an ExportConfig for ProfileExportHandler; without access, every profile is recorded
 * as not delegated. Each profile's failure is recorded through updateStatusReports and the loop
 * continues. Row columns go into the shared scheduleDetails, so values from one profile remain
 * until the next overwrites them.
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
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportProfilesSchedulerExecutor extends ScheduleExecutorImpl implements Runnable {

    JSONObject scheduleDetails;
    ADSResourceBundle rb;
    /**
     * Picks the ALERT or AUDIT tab in the access checks and the alert_profile or audit_profile
     * suffix of failure keys. It is unboxed inside the outer try, so a null value ends the run
     * with only a log entry.
     */
    Boolean isAlert;

    private static Logger logger = Logger.getLogger("O365Logger");

    ReportProfilesSchedulerExecutor(JSONObject scheduleDetails, ADSResourceBundle rb, Boolean isAlert) {
        this.scheduleDetails = scheduleDetails;
        this.rb = rb;
        this.isAlert = isAlert;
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
            logger.log(Level.INFO, "Started Audit Schedule Initialized for Schedule- " + scheduleDetails.get("SCHEDULE_NAME"));
            // Keys are the report profile ids to export; each value is passed on to
            // schRepExportConfigFile for that profile. A value that is not a Map fails the cast
            // and is only logged by the outer catch.
            Map<Long, String> auditElem = new HashMap((Map) scheduleDetails.get("REPORT_DETAILS"));

            scheduleDetails.put("IS_SCHEDULE", true);
            Long userId = scheduleDetails.getLong("USER_ID");
            String logoPath = JRDesignUtil.getLogoPath(userId);
            scheduleDetails.put("LOGO_PATH", logoPath);

            List<String> tableList = new ArrayList<String>();
            tableList.add("O365ReportProfiles");
            tableList.add("O365ProfileDetails");

            String baseColumn = "REPORT_PROFILE_ID";
            String joinColumn = "PROFILE_ID";
            Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");

            // One query loads rows for the scheduled ids, or-ed with rows created by this user.
            // Lookups in both loops read this DataObject and do not query again.
            Criteria crit = (new Criteria(Column.getColumn(tableList.get(0), baseColumn), auditElem.keySet().toArray(), 8)).or(new Criteria(Column.getColumn(tableList.get(0), "CREATED_BY"), userId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, crit);

            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // Passes for a super admin of the account, or for a user whose ALERT or AUDIT tab
            // list, as isAlert picks, holds the account id or -1L.
            if (authObject.isSuperAdmin(accountId) || (authObject.accountVsTabs.size() > 0 && authObject.accountVsTabs.containsKey(isAlert ? "ALERT" : "AUDIT") && (authObject.accountVsTabs.get(isAlert ? "ALERT" : "AUDIT").contains(accountId) || authObject.accountVsTabs.get(isAlert ? "ALERT" : "AUDIT").contains(-1L)))) {
                // Looked up once before the loop and used only when isAlert is set.
                Long allAlertProfId = ProfileHandler.getProfileId("ALL_ALERT");
                for (Map.Entry<Long, String> entry : auditElem.entrySet()) {
                    Long auditId = entry.getKey();
                    try {
                        Row repRow = dataObj.getRow(tableList.get(0), new Criteria(Column.getColumn(tableList.get(0), baseColumn), auditId, 0), new Join(tableList.get(0), tableList.get(1), new String[]{joinColumn}, new String[]{joinColumn}, 1));
                        List<String> columns = repRow.getColumns();
                        // SCHEDULE_ID from the row is skipped, so the schedule's own SCHEDULE_ID
                        // in scheduleDetails is not replaced. REPORT_PROFILE_NAME is also kept as
                        // DISPLAY_NAME.
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
                                scheduleDetails.put("DISPLAY_NAME", repRow.get(column));
                                scheduleDetails.put(column, repRow.get(column));
                            } else if (!column.equalsIgnoreCase("SCHEDULE_ID")) {
                                scheduleDetails.put(column, repRow.get(column));
                            }
                        }
                        // Holds only for non-super-admin users with tab access. They may export a
                        // profile they created (CREATED_BY comes from the row just copied) or one
                        // in their delegated report profiles, for alert schedules too.
                        if (!authObject.isSuperAdmin(accountId) && (authObject.accountVsTabs.size() > 0 && authObject.accountVsTabs.containsKey(isAlert ? "ALERT" : "AUDIT") && (authObject.accountVsTabs.get(isAlert ? "ALERT" : "AUDIT").contains(accountId) || (authObject.accountVsTabs.get(isAlert ? "ALERT" : "AUDIT").contains(-1L))))) {
                            if (userId.longValue() != scheduleDetails.getLong("CREATED_BY") && !authObject.getDelegatedReportProfile().contains(auditId)) {
                                logger.log(Level.FINE, "Non delegated Audit Schedule ReportProfileId- " + auditId);
                                updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_audit", auditId, scheduleDetails, null);
                                continue;
                            }
                        }
                        // Assumes ENABLED is non-null; a null value throws, and the catch below
                        // records a failure and skips the profile.
                        if (!(Boolean) repRow.get("ENABLED")) {
                            logger.log(Level.FINE, "Audit Schedule ReportProfileId- " + auditId + " is disabled");
                            updateStatusReports("FAILURE", "o365.admin.sch_rep.skipped_disabled_audit", auditId, scheduleDetails, null);
                            continue;
                        }
                    } catch (Exception e) {
                        // The profile is skipped because its details could not be loaded.
                        logger.log(Level.SEVERE, "Error setting audit details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for audit" + auditId, e);
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_" + (isAlert ? "alert_profile" : "audit_profile"), auditId, scheduleDetails, null);
                        continue;
                    }
                    // Set after the row columns are copied, so the ALL_ALERT id replaces any
                    // PROFILE_ID the row supplied, and IS_ALERT marks the details for the export.
                    if (isAlert) {
                        scheduleDetails.put("ALL_ALERT_PROFILE_ID", allAlertProfId);
                        scheduleDetails.put("PROFILE_ID", allAlertProfId);
                        scheduleDetails.put("IS_ALERT", true);
                    }
                    try {
                        logger.log(Level.FINE, "Started Audit Schedule Export Initialization for ReportProfileId- " + auditId);
                        // Both calls work on scheduleDetails before the snapshot, so whatever they
                        // add is included in passScheduleDetails.
                        ProfileExportHandler.getCustomExportSettings(scheduleDetails);
                        ProfileHandler.setConfiguredRules(scheduleDetails, rb);
                        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(scheduleDetails.getString("REPORT_PROFILE_NAME"), userId, Boolean.valueOf(true), Boolean.valueOf(true));
                        // The description header uses CUSTOM_DESCRIPTION when present, else
                        // DESCRIPTION or an empty string via optString. A missing GENERATION_TIME
                        // or FILE_FORMAT throws into the catch below and records a failure for
                        // this profile only.
                        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), scheduleDetails.has("CUSTOM_DESCRIPTION") ? scheduleDetails.getString("CUSTOM_DESCRIPTION") : scheduleDetails.optString("DESCRIPTION")).addHeaderProperty(rb.getString("o365.common.text.generation_time"), TimeZoneHandler.getDateTime(Long.valueOf(scheduleDetails.getLong("GENERATION_TIME")), userId)).setExportType(scheduleDetails.getString("FILE_FORMAT")).setUserId(userId);
                        exportConfig.setResourceBundle(rb);
                        // Copying through a string keeps the filter settings and export details
                        // added for this profile out of scheduleDetails and the next profile.
                        JSONObject passScheduleDetails = new JSONObject(scheduleDetails.toString());
                        schRepExportConfigFile(passScheduleDetails, rb, exportConfig, entry.getValue());
                        schRepExportConfig(passScheduleDetails, exportConfig);
                        getExportColumns(passScheduleDetails, rb);
                        // Filter properties are set under AUDIT for alert schedules as well.
                        setFilterProperties(passScheduleDetails, auditId, "AUDIT");
                        exportConfig.setScheduleExportDetails(passScheduleDetails, auditId);
                        new ProfileExportHandler().exportAsFile(passScheduleDetails, exportConfig, rb, true);
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, "Error exporting audit for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for audit" + auditId, exception);
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_" + (isAlert ? "alert_profile" : "audit_profile"), auditId, scheduleDetails, null);
                    }
                    // This sits outside the try, so it is logged after a failed export too.
                    logger.log(Level.FINE, "Completed Audit Schedule Export Initialization for ReportProfileId- " + auditId);
                }
            } else {
                // Without access, rows are still read so their columns fill scheduleDetails for
                // the status record. Every profile is marked not delegated, or failed to export if
                // its row cannot be read.
                for (Long auditId : auditElem.keySet()) {
                    try {
                        Row repRow = dataObj.getRow(tableList.get(0), new Criteria(Column.getColumn(tableList.get(0), baseColumn), auditId, 0), new Join(tableList.get(0), tableList.get(1), new String[]{joinColumn}, new String[]{joinColumn}, 1));
                        List<String> columns = repRow.getColumns();
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("REPORT_PROFILE_NAME")) {
                                scheduleDetails.put("DISPLAY_NAME", repRow.get(column));
                                scheduleDetails.put(column, repRow.get(column));
                            } else if (!column.equalsIgnoreCase("SCHEDULE_ID")) {
                                scheduleDetails.put(column, repRow.get(column));
                            }
                        }
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_audit", auditId, scheduleDetails, null);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error setting audit account disabled details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for audit" + auditId, e);
                        updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_" + (isAlert ? "alert_profile" : "audit_profile"), auditId, scheduleDetails, null);
                    }
                }
            }
        } catch (Exception e) {
            // Errors before the loops, such as a missing USER_ID or O365_ACCOUNT_ID or a failed
            // query or authorization lookup, are only logged; no per-profile status is written.
            logger.log(Level.SEVERE, "Error setting audit details for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name"), e);
        }
    }
}
