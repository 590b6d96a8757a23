/*
 * Scheduled task that applies a saved license-management configuration. runNow finds the config
 * row for the schedule, reads its JSON filter parameters and picks a report whose columns are used
 * to build the filters. Rows matched by the unmanage filter are marked unmanaged, then rows
 * matched by the manage filter are marked managed, and finally the account's LICENSE_MANAGED
 * parameter is set to true. executeTask wraps runNow and turns any failure into an audit status
 * message and a TaskExecutionException.
 */
package com.calvodex.o365.server.scheduler;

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
    private static Logger logger=Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException{
        try {
            // The schedule ID is the only link between this run and its O365ManageLicenseConfig
            // row.
            Long scheduleId = taskContext.getScheduleID();
            logger.log(Level.INFO,"ManageLicense Task - Starting.....");
            HDTAuthHandler.getDefaultADSResourceBundle();
            runNow(scheduleId);
        } catch (Exception e) {
            // runNow rethrows with only the message, so a failure that had no message arrives here
            // with a null one, and the localized generic failure text is recorded instead.
            String message = e.getMessage();
            if(message == null) {
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                taskContext.setAuditStatusMessage(rb.getString("o365.admin.license.taskScheduling.license_failed_text"));
            }else{
                taskContext.setAuditStatusMessage(e.getMessage());
            }
            // Rethrown so that executeTask ends with an exception; the ending log line below is
            // then skipped.
            throw new TaskExecutionException(e.getMessage());
        }
        logger.log(Level.INFO,"ManageLicense Task - Ending.....");
    }

    public static void runNow(Long scheduleId) throws Exception {
        try {
            Criteria paramCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", paramCriteria);
            // With no config row for this schedule, nothing is changed and LICENSE_MANAGED is left
            // untouched.
            if (!dataObject.isEmpty()) {
                Row scheduleRow = dataObject.getFirstRow("O365ManageLicenseConfig");
                Long accId = (Long) scheduleRow.get("O365_ACCOUNT_ID");
                String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                JSONObject params = new JSONObject(filterParams);
                Criteria manageCrit;
                String tableName = ManageLicenseHandler.getTableName();
                String reportName;
                // The report is chosen as follows: table O365Users with at least one O365Mailboxes
                // row gives CUSTOM_ALL_USERS, O365Users with none gives ALL_USERS, and any other
                // table gives O365_MAILBOXES.
                if (tableName.equalsIgnoreCase("O365Users")) {
                    if(DBUtil.getCount("O365Mailboxes", null) >0) {
                        //report name for Custom action.
                        reportName = "CUSTOM_ALL_USERS";
                    }else{
                        reportName = "ALL_USERS";
                    }
                } else {
                    reportName = "O365_MAILBOXES";
                }
                Long reportId = ReportHandler.getReportId(reportName);
                DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);

                // UML_CONTAINER and ML_CONTAINER are optional JSON arrays, and a matching
                // UML_CUSTOM_CRIT or ML_CUSTOM_CRIT string switches from getFilterCriteria to
                // formCriteria. The unmanage pass runs first, so where both filters match the same
                // rows the manage pass is applied last.
                if (params.has("UML_CONTAINER")) {
                    if (params.has("UML_CUSTOM_CRIT")) {
                        manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns,params.getString("UML_CUSTOM_CRIT"));
                    } else {
                        manageCrit = ReportsActionHandler.getFilterCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns);
                    }
                    logger.log(Level.FINE, "ManageLicense Task - unmanege crit "+ manageCrit);
                    ManageLicenseHandler.updateUsersStatus(accId, false, null, tableName, manageCrit);
                }

                if (params.has("ML_CONTAINER")) {
                    if (params.has("ML_CUSTOM_CRIT")) {
                        manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns,params.getString("ML_CUSTOM_CRIT"));
                    } else {
                        manageCrit = ReportsActionHandler.getFilterCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns);
                    }
                    logger.log(Level.FINE, "ManageLicense Task - manege crit "+ manageCrit);
                    ManageLicenseHandler.updateUsersStatus(accId, true, null, tableName, manageCrit);
                }
                // Set after both passes, even when neither container key is present.
                ProductHandler.setParam("LICENSE_MANAGED",accId,null,"true");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept, and the original exception type and cause are dropped; the
            // stack trace is printed first.
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }


}
