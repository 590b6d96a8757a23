/*
 * A task-engine job that applies a saved license-management configuration. For the firing schedule
 * it loads the account and filter parameters, builds report filter criteria, marks matching users
 * unmanaged and then managed through ManageLicenseHandler, and flags the account as
 * license-managed. executeTask delegates to runNow, which can also be called directly. On failure,
 * executeTask records an audit message and throws TaskExecutionException, so the engine records a
 * failed run.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class LicenseManagementTask implements Task {


	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException{
        try {
			Long scheduleId = taskContext.getScheduleID();
            logger.log(Level.INFO, "ManageLicense Task - Starting.....");
            // The returned bundle is discarded here; the catch block fetches it again when it
            // needs it.
            HDTAuthHandler.getDefaultADSResourceBundle();
            runNow(scheduleId);
        }catch(Exception e)
        {
			String message = e.getMessage();
			// A null message falls back to a localized generic failure text for the audit status.
			if(message == null) {
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				taskContext.setAuditStatusMessage(rb.getString("o365.admin.license.taskScheduling.license_failed_text"));
			}
			else {
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			throw new TaskExecutionException(e.getMessage());
        }
        logger.log(Level.INFO, "ManageLicense Task - Ending.....");
	}


	public static void runNow(Long scheduleId) throws Exception {
	    try {
	        Criteria paramCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", paramCriteria);
			// With no configuration row for this schedule, nothing changes and LICENSE_MANAGED is
			// not set.
			if (!dataObject.isEmpty()) {
				Row scheduleRow = dataObject.getFirstRow("O365ManageLicenseConfig");
				Long accId = (Long) scheduleRow.get("O365_ACCOUNT_ID");
				String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
				JSONObject params = new JSONObject(filterParams);
				Criteria manageCrit = null;
				String tableName = ManageLicenseHandler.getTableName();
				String reportName;
				// The report that supplies columns and filters depends on the managed table:
				// O365Users uses CUSTOM_ALL_USERS when O365Mailboxes has any rows and ALL_USERS
				// otherwise; any other table uses O365_MAILBOXES.
				if(tableName.equalsIgnoreCase("O365Users")) {
					 if(DBUtil.getCount("O365Mailboxes", (Criteria) null)  > 0) {
					 	reportName = "CUSTOM_ALL_USERS";
					 }
					 else {
					 	reportName = "ALL_USERS";
					 }
				}
				else {
					reportName = "O365_MAILBOXES";
				}
				Long reportId  = ReportHandler.getReportId(reportName);
				DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);
				// The unmanage filter (UML_*) runs before the manage filter (ML_*), so a user
				// matched by both ends up managed. A custom criteria string is combined with the
				// container through formCriteria; otherwise getFilterCriteria builds the criteria
				// for the account.
				if (params.has("UML_CONTAINER")) {
					if(params.has("UML_CUSTOM_CRIT")) {
						manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns, params.getString("UML_CUSTOM_CRIT"));
					}
					else {
						manageCrit = ReportsActionHandler.getFilterCriteria(reportId, null ,accId, params.getJSONArray("UML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - unmanege crit "+manageCrit);
					ManageLicenseHandler.updateUsersStatus(accId, false, null, tableName, manageCrit);
				}
				if (params.has("ML_CONTAINER")) {
					if(params.has("ML_CUSTOM_CRIT")) {
						manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns, params.getString("ML_CUSTOM_CRIT"));
					}
					else {
						manageCrit = ReportsActionHandler.getFilterCriteria(reportId, null ,accId, params.getJSONArray("ML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - manege crit "+manageCrit);
					ManageLicenseHandler.updateUsersStatus(accId, true, null, tableName, manageCrit);
				}
				// This is set only after both updates succeed; an exception from either one skips
				// it.
				ProductHandler.setParam("LICENSE_MANAGED", accId, null, "true");
			}

        }
        catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
			// It is rethrown with only the message, which executeTask then writes into the audit
			// status.
			throw new Exception(e.getMessage());
		}
    }

	public void stopTask() throws TaskExecutionException {

	}
}
