/*
 * Runs a password-expiry notification schedule. It regenerates the password-expiry reports for
 * each managed tenant on the schedule and waits for them to finish. It then mails users,
 * optionally their managers, and sends one admin summary. runTask does the work and is called by
 * executeTask when the task engine fires. While a run is in progress, the shared scheduleRunning
 * map holds true for that schedule id. Any exception ends the run early, but the flag is always
 * reset to false.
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordExpiryTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Shared map from schedule id (as a string) to a boolean running flag. Writes here are
     * synchronized on the map itself, so any reader should lock the same object.
     */
    public static JSONObject scheduleRunning = new JSONObject();

    /**
     * Runs one schedule synchronously on the calling thread: for each account it generates
     * reports, waits for them, then sends mails; afterwards it clears old notifications. Nothing
     * is returned or thrown, so callers cannot tell whether the run succeeded.
     */
    public static void runTask(Long scheduleId){
        String[] reportsToGen = {"PASSWORD_EXPIRY_USERS","PASSWORD_EXPIRY_GROUP_MEMBERS","PASSWORD_EXPIRY_USERS_WITH_MANAGER"};
        try {
            synchronized (scheduleRunning) {
                scheduleRunning.put(scheduleId.toString(),true);
            }
            Date scheduleStartTime = new Date();
            List<String> tableList = new ArrayList<>();
            tableList.add("O365PasswordExpScheduleDetails");
            tableList.add("O365PasswordExpSchedDomains");
            tableList.add("O365PasswordExpSchedGroups");
            tableList.add("O365PasswordExpMailDetails");
            tableList.add("O365PasswordExpSchedAttributes");
            tableList.add("O365PasswordExpSchedAccount");

            List<String> optionalTables = new ArrayList<>();
            optionalTables.add("O365PasswordExpSchedDomains");
            optionalTables.add("O365PasswordExpSchedGroups");

            // Loads the schedule and its related rows for this id. Domains and groups are optional
            // tables, so a schedule with no domain or group rows still loads.
            DataObject dObj = CommonUtil.getPersistence().get(tableList, optionalTables, new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            // All account configuration rows are read once up front. Each managed account's
            // display name is then looked up from them in memory.
            DataObject accountObj = CommonUtil.getPersistence().get("O365AccountConfiguration",(Criteria)null);
            Iterator accountIt = dObj.getRows("O365PasswordExpSchedAccount");
            Row notifyRow = dObj.getRow("O365PasswordExpScheduleDetails");
            Boolean isSendMailAdmin =( Boolean)notifyRow.get("IS_MAIL_TO_ADMIN");
            Boolean isSendMailManager =( Boolean)notifyRow.get("IS_MAIL_TO_MANAGER");
            boolean adminMailPending = false;
            while(accountIt.hasNext()){
                Row accountRow = (Row)accountIt.next();
                Long accountId = (Long)accountRow.get("O365_ACCOUNT_ID");
                // Accounts that are not managed tenants get no reports or mails. They still pass
                // through the admin-summary check below.
                if(Office365Handler.isManagedTenant(accountId)){
                    int mstatus = 0;
                    int index =0;
                    ArrayList<Long> generatedReports = new ArrayList<>();
                    for(String aReportsToGen : reportsToGen){
                        // The with-manager report is only regenerated when the admin mail is
                        // enabled.
                        if(aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_USERS_WITH_MANAGER") && !isSendMailAdmin) {
                            continue;
                        }
                        // Group-member report is skipped when the schedule has no group rows.
                        if(aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_GROUP_MEMBERS") && !dObj.getRows("O365PasswordExpSchedGroups").hasNext()){
                            continue;
                        }
                        Long reportId = ReportHandler.getReportId(aReportsToGen);
                        mstatus = ReportHandler.getreportStatus(reportId,accountId);
                        // A report whose status is 0 is not re-executed but is still added to the
                        // wait list. Status 1 is stopped before the report is executed again.
                        if(mstatus!=0) {
                            if (mstatus == 1) {
                                ReportHandler.stopReport(reportId,accountId);
                            }
                            JSONObject props = new JSONObject();
                            props.put("REPORT_ID", reportId);
                            props.put("O365_ACCOUNT_ID",accountId);
                            props.put("USER_ID",notifyRow.get("USER_ID"));
                            ReportHandler.executeReport(props);
                            index++;
                            logger.log(Level.INFO, "Report generated for Password Expiry Notification - "+reportId);
                        }
                        generatedReports.add(reportId);
                    }
                    mstatus = 0;
                    // wait until every generated report has left the running states
                    for(Long generatedReport : generatedReports){
                        // Polls once a second with no timeout or cancel check. If a report stays
                        // in status 0, 1 or 2, this thread blocks indefinitely.
                        do{
                            Thread.sleep(1000);
                            mstatus= ReportHandler.getreportStatus(generatedReport,accountId);
                        }while(mstatus==0 || mstatus==2 || mstatus==1);
                    }

                    Row accountDetailRow = accountObj.getRow("O365AccountConfiguration",new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"),accountId, QueryConstants.EQUAL));
                    String accountName = (String)accountDetailRow.get("O365_ACCOUNT");
                    Date currentTime = new Date();
                    // Mail to users is sent for every managed account, while manager mail depends
                    // on the schedule flag.
                    PasswordExpiryHandler.sendMailToUser(dObj,notifyRow,accountId,scheduleId,accountName);
                    if(isSendMailManager){
                        PasswordExpiryHandler.sendMailToManager(dObj,notifyRow,accountId,scheduleId,currentTime);
                    }
                    if(isSendMailAdmin) {
                        adminMailPending = true;
                    }
                }
                // The admin summary is sent once, after the last account row.
                if(adminMailPending && !accountIt.hasNext()) {
                    // This check sits outside the managed-tenant branch. So if an earlier account
                    // set the flag, the summary still fires on the last row even when that row is
                    // unmanaged.
                    PasswordExpiryHandler.sendMailToAdmin(dObj, notifyRow, scheduleId, scheduleStartTime);
                }
            }
            // Runs once after all accounts, and is skipped if any earlier step threw.
            PasswordExpiryHandler.deleteOldNotifications();
        }catch (Exception ex){
            // Failures are only logged at INFO and not rethrown, so the task engine sees a normal
            // completion.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        finally {
            try {
                synchronized (scheduleRunning) {
                    // Resetting in finally keeps the flag from staying true after a failed run.
                    scheduleRunning.put(scheduleId.toString(), false);
                }
            }catch(Exception ex){
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            }
        }

    @Override
    public void executeTask(TaskContext arg0) throws TaskExecutionException {
        logger.log(Level.INFO, "Password Expiry Notification Triggered by Task Engine - Starting Time : {0}",System.currentTimeMillis());
        Long scheduleId = arg0.getScheduleID();
        // The last run time is recorded before the run starts, so it is updated even when runTask
        // fails part way.
        PasswordExpiryHandler.updateLastRunTime(scheduleId);
        PasswordExpiryTask.runTask(scheduleId);
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
