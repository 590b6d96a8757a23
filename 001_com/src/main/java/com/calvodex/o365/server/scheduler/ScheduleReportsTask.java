/*
 * Produces scheduled report exports for TaskEngine and for on-demand runs. Both paths load the
 * schedule through ScheduleReportsHandler.getReportDetails and take the first entry of
 * REPORTS_DETAILS as the report. They hand the whole schedule object to
 * ReportExportUtil.sendScheduledReport only when the tenant is managed and the user may see that
 * report. executeTask checks access for the user stored in the schedule and writes a failure audit
 * when it does not export. runNow checks the signed-in user and reports any failure to its caller
 * as an exception carrying a message string.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReportsTask implements Task
{
	private static Logger logger = Logger.getLogger("O365Logger");
	
    public ScheduleReportsTask() {
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}", System.currentTimeMillis());
        try {
            Long scheduleId = taskContext.getScheduleID();
            JSONObject scheduleDetails = ScheduleReportsHandler.getReportDetails(scheduleId);
            JSONArray reports = scheduleDetails.getJSONArray("REPORTS_DETAILS");
            // Only the first report of the schedule is used. An empty REPORTS_DETAILS array makes
            // getJSONObject throw, and the outer catch prints that.
            Long reportId = reports.getJSONObject(0).getLong("REPORT_ID");
            Long userId = scheduleDetails.getLong("USER_ID");
            scheduleDetails.put("REPORT_ID", reportId);
            Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");
            Row auditRow = taskContext.getAuditRow();
            // The audit ID of this TaskEngine run is added to the schedule object, which is what
            // both sendScheduledReport and addAudit receive.
            scheduleDetails.put("AUDIT_ID", (Long)auditRow.get("AUDIT_ID"));
            // The status is never changed below, so every audit this method writes records a
            // failure and only the message varies.
            String status = "FAILURE";
            String message = "o365.admin.sch_rep.task_failed_to_complete";
            try
            {
                if (!Office365Handler.isManagedTenant(accountId)) {
                    message = "o365.admin.sch_rep.task_failed_to_complete";
                } else if (RoleHandler.isDelegatedReport(scheduleDetails.getLong("USER_ID"), scheduleDetails.getLong("REPORT_ID"), scheduleDetails.getLong("O365_ACCOUNT_ID")) || ReportHandler.ifUserSpecifiedReport(reportId, userId)) {
                    ReportExportUtil.sendScheduledReport(scheduleDetails);
                    // A successful export returns here, which skips both the failure audit and the
                    // ending log line.
                    return;
                } else
                {
                    message = "o365.admin.sch_rep.not_enough_permission";
                }
            }
            catch (Exception e1) {
                // An exception in the checks or in the export falls through and is audited with
                // the default failure message.
                e1.printStackTrace();
            }
            scheduleDetails.put("STATUS", status);
            scheduleDetails.put("MESSAGE", message);
            // The audit's directory name comes from ABSOLUTE_FILE_PATH. If that key is missing,
            // getString throws and no audit is written.
            scheduleDetails.put("DIRECTORY_NAME", scheduleDetails.getString("ABSOLUTE_FILE_PATH"));
            ScheduleReportsHandler.addAudit(scheduleDetails);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Report Scheduler Task - Ending Time : {0}", System.currentTimeMillis());
    }

    /**
     * Unlike executeTask, this checks access for the signed-in user through the current
     * HDTAuthObject. Access holds for the default admin, a super admin of the tenant, a delegated
     * report, or a report that ifUserSpecifiedReport accepts.
     */
    public static void runNow(Long scheduleId) throws Exception {
        String message = "o365.admin.sch_rep.run_now.task.failed_to_complete";
        try {
            JSONObject scheduleDetails = ScheduleReportsHandler.getReportDetails(scheduleId);
            JSONArray reports = scheduleDetails.getJSONArray("REPORTS_DETAILS");
            Long reportId = reports.getJSONObject(0).getLong("REPORT_ID");
            Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");
            Long userId = AuthUtil.getUserCredential().getUserId();

            scheduleDetails.put("REPORT_ID", reportId);
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            if (!Office365Handler.isManagedTenant(accountId)) {
                message = "o365.admin.sch_rep.run_now.task.failed_to_complete";
                throw new Exception(message);
            } else if (authObject.isDefaultAdmin || authObject.isSuperAdmin(accountId) || authObject.getDelegatedReports().contains(reportId) ||
                ReportHandler.ifUserSpecifiedReport(reportId, userId)) {
                ReportExportUtil.sendScheduledReport(scheduleDetails);
                // STATUS is read from the schedule object after isReportGenerated. Any value other
                // than SUCCESS, or a missing STATUS key, ends in the failure message.
                ReportHandler.isReportGenerated(scheduleDetails);
                if (!(scheduleDetails.getString("STATUS")).equalsIgnoreCase("SUCCESS")) {
                    message = "o365.admin.sch_rep.run_now.task.failed_to_complete";
                    throw new Exception(message);
                }
                return;
            } else {
                message = "o365.restapi.error.api_not_allowed_for_user";
                throw new Exception(message);
            }
        }catch (Exception e) {
            e.printStackTrace();
            throw new Exception(message);
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }
}
