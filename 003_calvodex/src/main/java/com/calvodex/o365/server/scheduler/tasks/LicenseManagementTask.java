/*
 * Scheduled task that applies the license management configuration stored for a schedule. It reads
 * the config row, picks a report to build criteria from, then marks users matching the unmanaged
 * filter and users matching the managed filter for the account. Finally it flags the account as
 * license-managed. executeTask is the task-engine entry point, while runNow does the work and can
 * also be called directly. Failures reach the engine as TaskExecutionException, with a message
 * written to the audit.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *<p>
 * Scheduled task that applies the configured managed / unmanaged license filters.
 */

public class LicenseManagementTask implements Task{
    private static java.util.logging.Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            Long scheduleId=taskContext.getScheduleID();
            logger.log(Level.INFO, "ManageLicense Task - Starting.....");
            // The returned bundle is discarded here; the failure path fetches it again.
            HDTAuthHandler.getDefaultADSResourceBundle();
            runNow(scheduleId);
        }
        catch(Exception ex)
        {
            String exp=ex.getMessage();
            // An exception without a message would leave the audit empty, so a localized generic
            // failure text is used instead.
            if(exp==null)
            {
                ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
                taskContext.setAuditStatusMessage(rb.getString("o365.admin.license.taskScheduling.license_failed_text"));
            }
            else
                taskContext.setAuditStatusMessage(ex.getMessage());
            // Rethrowing marks the run as failed in the engine, and the ending log below is
            // skipped.
            throw new TaskExecutionException(ex.getMessage());
        }
        logger.log(Level.INFO, "ManageLicense Task - Ending.....");
    }

    public static void runNow(Long scheduleId) throws Exception{
        try
        {
            Criteria crit=new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dobj= CommonUtil.getPersistence().get("O365ManageLicenseConfig",crit);
            // If no config exists for the schedule, nothing happens, no error is raised and
            // LICENSE_MANAGED is not set.
            if (!dobj.isEmpty())
            {
                // Only the first matching config row is used.
                Row scheduleRow=dobj.getFirstRow("O365ManageLicenseConfig");
                Long accId=(Long)scheduleRow.get("O365_ACCOUNT_ID");
                // FILTER_PARAMS must hold a JSON object text; a null value or invalid JSON throws
                // here and is rewrapped below.
                String filterParams=scheduleRow.get("FILTER_PARAMS").toString();
                JSONObject params=new JSONObject(filterParams);
                String tableName=ManageLicenseHandler.getTableName();
                String reportName;
                // The report choice follows the users table. For the users table, the custom
                // all-users report is used if any mailbox rows exist, otherwise the plain
                // all-users report; any other table uses the mailboxes report.
                if(tableName.equalsIgnoreCase("O365Users"))
                {
                    if(DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0)
                        reportName = "CUSTOM_ALL_USERS";
                    else
                        reportName = "ALL_USERS";
                }
                else
                    reportName="O365_MAILBOXES";
                Long reportId=ReportHandler.getReportId(reportName);
                DataObject columns=ReportsActionHandler.getReportColumnsDO(reportId);
                Criteria manageCrit=null;
                // The unmanaged pass runs before the managed pass, and each pass runs only if its
                // container key is present.
                if(params.has("UML_CONTAINER"))
                {
                    // If a custom criterion string is stored, it is combined with the container
                    // filters; otherwise only the container filters are used.
                    if(params.has("UML_CUSTOM_CRIT"))
                        manageCrit=ReportsActionHandler.formCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns, params.getString("UML_CUSTOM_CRIT"));
                    else
                        manageCrit=ReportsActionHandler.getFilterCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns);
                    logger.log(Level.FINE, "ManageLicense Task - unmanege crit "+manageCrit);
                    ManageLicenseHandler.updateUsersStatus(accId, false, null, tableName, manageCrit);
                }
                if(params.has("ML_CONTAINER"))
                {
                    if(params.has("ML_CUSTOM_CRIT"))
                        manageCrit=ReportsActionHandler.formCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns, params.getString("ML_CUSTOM_CRIT"));
                    else
                        manageCrit=ReportsActionHandler.getFilterCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns);
                    logger.log(Level.FINE, "ManageLicense Task - manege crit "+manageCrit);
                    ManageLicenseHandler.updateUsersStatus(accId, true, null, tableName, manageCrit);
                }
                // The flag is set even when neither container key is present.
                ProductHandler.setParam("LICENSE_MANAGED", accId, null, "true");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
            // The original exception is replaced by a plain Exception that carries only its
            // message; the stack trace survives only in the log above.
            throw new Exception(ex.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
