/*
 * Sends password expiry notifications for one schedule. runTask loads the schedule with its
 * domains, groups, mail settings, attributes and tenant accounts. For each managed tenant it
 * regenerates the password expiry reports, polls until they finish, and mails through
 * sendMailToUser and, when the schedule mails the administrator, sendMailToManager. After the last
 * account row it sends an administrator summary if a manager mail went out, then prunes old
 * notifications. The static scheduleRunning object flags the schedule as running between the start
 * and the end of runTask, and executeTask records the last run time before calling runTask.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class PasswordExpiryTask implements Task
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Keyed by the schedule ID string, this holds true while runTask is in progress for that
     * schedule and false once it ends. Both writes here lock the object because several schedules
     * can run on separate threads.
     */
    public static JSONObject scheduleRunning = new JSONObject();
	public PasswordExpiryTask() {}

	public static void runTask(Long scheduleId)
	{
		String[] reportsToGen = {"PASSWORD_EXPIRY_USERS", "PASSWORD_EXPIRY_GROUP_MEMBERS", "PASSWORD_EXPIRY_USERS_WITH_MANAGER"};
		try
		{
            synchronized (scheduleRunning) {
                scheduleRunning.put(scheduleId.toString(), true);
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
			// Domain and group rows are passed as optional, so a schedule that has none of them
			// still loads.
			DataObject dObj = CommonUtil.getPersistence().get(tableList, optionalTables, (Criteria)new Criteria(
					Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, 0));
			// All account configuration rows are loaded once here and filtered per tenant inside
			// the loop.
			DataObject accountObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria)null);
			Iterator accountIt = dObj.getRows("O365PasswordExpSchedAccount");
			Row notifyRow = dObj.getRow("O365PasswordExpScheduleDetails");
			Boolean isSendMailAdmin = (Boolean)notifyRow.get("IS_MAIL_TO_ADMIN");
			boolean adminMailPending = false;
			while (accountIt.hasNext()) {
				Row accountRow = (Row)accountIt.next();
				Long accountId = (Long)accountRow.get("O365_ACCOUNT_ID");
				// Accounts that are not managed tenants get no reports or user mails, but they
				// still reach the admin summary check below.
				if(Office365Handler.isManagedTenant(accountId)) {

					List<Long> generatedReports = new ArrayList<>();
					int index = 0;
					for (String aReportsToGen : reportsToGen) {
						Long reportId;
						// The manager report is built only when the schedule mails the
						// administrator.
						if (aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_USERS_WITH_MANAGER") && !isSendMailAdmin)
						{
							continue;
						}
						// Group member report is skipped when the schedule has no group rows.
						if (aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_GROUP_MEMBERS")
								&& !dObj.getRows("O365PasswordExpSchedGroups").hasNext())
						{
							continue;
						}
							reportId = ReportHandler.getReportId(aReportsToGen);
						int mStatus = ReportHandler.getreportStatus(reportId, accountId);
						// Status 0 leaves the report untouched, though it is still added to the
						// wait list. Status 1 stops the current run before a new one starts, and
						// any other value just starts a new run.
						if (mStatus != 0)
						{
							if (mStatus == 1) {
								ReportHandler.stopReport(reportId, accountId);
							}
							JSONObject props = new JSONObject();
							props.put("REPORT_ID", reportId);
							props.put("O365_ACCOUNT_ID", accountId);
							props.put("USER_ID", notifyRow.get("USER_ID"));
							ReportHandler.executeReport(props);
							index++;
							logger.log(Level.INFO, "Report generated for Password Expiry Notification - " + reportId);
						}
						generatedReports.add(reportId);
					}
					int mStatus =0;
					// Wait until every generated report has finished
					for (Long generatedReport : generatedReports)
					{
                        // Polls once a second and leaves only when the status is something other
                        // than 0, 1 or 2. The loop has no time limit.
                        do {
                            Thread.sleep(1000);
                            mStatus = ReportHandler.getreportStatus(generatedReport, accountId);
                        } while(mStatus == 0 || mStatus == 2 || mStatus == 1 );
                    }
					Row accountDetailRow = accountObj.getRow("O365AccountConfiguration", (Criteria)new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
					String accountName = (String)accountDetailRow.get("O365_ACCOUNT");
					Date currentTime = new Date();
					PasswordExpiryHandler.sendMailToUser(dObj, notifyRow, accountId, scheduleId, accountName);
					if (isSendMailAdmin)
					{
						// The administrator's summary goes out once, after the last account row.
						PasswordExpiryHandler.sendMailToManager(dObj, notifyRow, accountId, scheduleId, currentTime);
						adminMailPending = true;
					}
				}
				// This check sits outside the managed-tenant branch. If earlier accounts set the
				// flag and the last account row is not a managed tenant, the summary is still
				// sent. It receives scheduleStartTime, taken before any account was processed,
				// rather than the per-account time.
				if (adminMailPending && !accountIt.hasNext())
				{
					PasswordExpiryHandler.sendMailToAdmin(dObj, notifyRow, scheduleId, scheduleStartTime);
				}
			}
			// Reached only when no exception stopped the account loop.
			PasswordExpiryHandler.deleteOldNotifications();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        finally {
		    // The running flag is cleared even when the run failed, and a failure while clearing
		    // it is only printed.
		    try
            {
                synchronized (scheduleRunning) {
                    scheduleRunning.put(scheduleId.toString(), false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        logger.log(Level.INFO, "Password Expiry Notification Triggered by Task Engine - Starting Time : {0}", Long.valueOf(System.currentTimeMillis()));
        Long scheduleId = taskContext.getScheduleID();
        // The last run time is recorded before the run starts, so it is updated even when runTask
        // fails. Calling runTask directly skips this update.
        PasswordExpiryHandler.updateLastRunTime(scheduleId);
        runTask(scheduleId);
    }

	@Override
	public void stopTask() throws TaskExecutionException
    {
	}
}
