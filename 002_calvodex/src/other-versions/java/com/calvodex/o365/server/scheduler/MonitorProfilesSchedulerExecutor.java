/*
 * Runs a schedule whose reports are monitor report profiles. executeSchedule runs the inherited
 * setup, loads each profile's names and monitor settings into the MonitorReportProfile objects
 * kept per profile and account, checks prerequisites, then processes the permitted reports. Export
 * builds an export configuration and a JSON description of the profile. It attaches a
 * ScheduleNotifier so the export job's outcome returns to this executor, and hands both to the
 * monitoring export handler. convertToFilter translates saved schedule parameters into that
 * handler's filter keys.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.export.MonitoringExportHandler;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class MonitorProfilesSchedulerExecutor extends ScheduleExecutorImpl {
    @Override
    public void executeSchedule() {
        try {
            super.executeSchedule();
            this.setReportDetails();
            this.checkPreRequisites();
            // Processing is skipped when no permitted set was produced.
            if (this.permittedReports != null) {
                this.processPermittedReports();
            }
        }
        catch (final Exception e) {
            // Any failure in these steps, including the inherited setup, goes to onException
            // instead of propagating.
            this.onException(e);
        }
    }
    
    @Override
    public MonitorReportProfile scheduleReport(final Long reportId, final Long accountId) {
        return new MonitorReportProfile(reportId, accountId);
    }
    
    @Override
    public void setReportDetails() throws DataAccessException {
        // A single query fetches every profile row whose id is among the schedule's report ids.
        final DataObject obj = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), (Object)this.getReportIds().toArray(), 8));
        if (!obj.isEmpty()) {
            final Iterator rows = obj.getRows("O365MonitorReportProfiles");
            while (rows.hasNext()) {
                final Row row = (Row) rows.next();
                final Long monitorReportProfileId = (Long) row.get("MONITOR_REPORT_PROFILE_ID");
                // A profile can be scheduled for several accounts. Each pair found in
                // reportAccountsMap gets its own object filled from the same row, and pairs absent
                // from the map are skipped.
                for (final Long accountId : this.getAccountIds()) {
                    if (this.reportAccountsMap.contains(monitorReportProfileId, accountId)) {
                        final MonitorReportProfile monitorReportProfile = (MonitorReportProfile) this.reportAccountsMap.get(monitorReportProfileId, accountId);
                        monitorReportProfile.setDetails(row);
                    }
                }
            }
        }
    }
    
    @Override
    public void exportReport(final Long monitorReportProfileId, final Long accountId, final Long generationId) {
        final MonitorReportProfile monitorReportProfile = (MonitorReportProfile)this.reportAccountsMap.get(monitorReportProfileId, accountId);
        try {
            this.log(Level.FINE, "Export Initiated");
            // A start time with COMPLETED set to false marks the export as in progress before the
            // audit is updated to RUNNING.
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, monitorReportProfile);
            // The profile's display name and description are looked up in rb as keys rather than
            // used directly as text.
            final ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(this.rb.getString(monitorReportProfile.getDisplayName()), this.userId, true, true);
            exportConfig.addHeaderProperty(this.rb.getString("o365.common.text.description"), this.rb.getString(monitorReportProfile.description));
            exportConfig.addHeaderProperty(this.rb.getString("o365.common.text.generation_time"), this.sdf.format(new Timestamp(System.currentTimeMillis())));
            exportConfig.setExportType(this.fileFormat);
            exportConfig.setUserId(this.userId);
            exportConfig.setSdf(this.sdf);
            exportConfig.setResourceBundle(this.rb);
            exportConfig.setFilePath(this.storagePath, this.getExportName(monitorReportProfile));
            final ExportJob exportJob = exportConfig.getExportJob();
            exportJob.setAccountId(accountId);
            // The notifier carries the profile id back to onExportSuccess or onExportFailed when
            // the job ends.
            exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, monitorReportProfileId));
            final JSONObject exportDetails = new JSONObject();
            exportDetails.put("REPORT_PROFILE_ID", monitorReportProfileId);
            exportDetails.put("O365_ACCOUNT_ID", accountId);
            exportDetails.put("USER_ID", this.userId);
            exportDetails.put("REPORT_NAME", monitorReportProfile.getName());
            exportDetails.put("PROFILE_ID", monitorReportProfile.getMonitorProfileId());
            exportDetails.put("REPORT_PROFILE_TYPE", monitorReportProfile.getReportProfileType());
            // These add column and filter keys to exportDetails before the handler reads it.
            this.setExportColumns(exportDetails, monitorReportProfileId);
            this.setExportFilter(exportDetails, monitorReportProfileId);
            final MonitoringExportHandler exportHandler = new MonitoringExportHandler();
            exportHandler.exportAsFile(exportDetails, exportConfig);
        }
        catch (final Exception e) {
            // On any failure the export stage is closed out. Times, an error message key and
            // COMPLETED set to true are recorded, the audit becomes FAILURE, and the report
            // completes with its error flag set.
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, monitorReportProfile);
            this.completeReport(monitorReportProfile, true);
            this.log(Level.SEVERE, e, monitorReportProfile);
        }
    }
    
    @Override
    public void convertToFilter(final JSONObject exportDetails, final DataObject obj, final String paramTableName) throws Exception {
        // Each recognized parameter becomes a handler key; parameters that are absent leave
        // exportDetails unchanged.
        final JSONObject paramDetails = ScheduleHandler.getParamDetails(obj, paramTableName);
        if (paramDetails.has("DB_TIME_PERIOD")) {
            exportDetails.put("CUSTOM_PERIOD", ScheduleHandler.getDateObject(paramDetails.get("DB_TIME_PERIOD"), 0L));
        }
        if (paramDetails.has("COMP_BUSINESS_HOURS")) {
            // Business-hours filtering is switched on whenever the parameter exists, and
            // IS_BUSINESS_HOURS carries its stored true or false value.
            exportDetails.put("BUSINESS_HOUR_ENABLED", true).put("IS_BUSINESS_HOURS", paramDetails.getBoolean("COMP_BUSINESS_HOURS"));
        }
        if (paramDetails.has("FILTER_ARRAY")) {
            exportDetails.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
            // IS_FILTER marks that FILTER_ARRAY is present.
            exportDetails.put("IS_FILTER", true);
        }
    }
}
