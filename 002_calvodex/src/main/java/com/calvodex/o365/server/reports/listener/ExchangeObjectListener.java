/*
 * Runs a mailbox quota-usage report. It pages through the account's mailboxes in the database and
 * builds one Exchange statistics command per mailbox, filling in its UPN and stored maximum size.
 * Each command runs through the shared PowerShell session, and each result is stored with
 * updateData. Commands that fail are retried once at the end of their page. getSelectQuery
 * supplies the base query that run narrows and pages, and the finally block releases the session
 * and clears the running-report entry.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeObjectListener extends AbstractListener
{

	private static Logger logger = Logger.getLogger("ExchangeObjectListener");

	@Override
	public Thread.State getReportStatus()
	{
		return getState();
	}

	@Override
	public void run()
	{
		try
		{
			String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
			logger.log(Level.INFO, "ExchangeObjectListener - Executing report..");
			Criteria modCrit = null;
			// The built command is only inspected here for its recipient-type filter, because it
			// is replaced below. These are substring checks, so when both names appear the
			// UserMailBox branch wins.
			if (command.contains("-RecipientTypeDetails") && command.contains("UserMailBox"))
			{
				modCrit = new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), "UserMailBox", 0, false);
			}
			else if (command.contains("-RecipientTypeDetails") && command.contains("SharedMailbox"))
			{
				modCrit = new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), "SharedMailBox", 0, false);
			}
			SelectQuery selectQuery = this.getSelectQuery();

			if (modCrit != null)
			{
				// getSelectQuery always sets a criteria, so the extra filter is ANDed onto the
				// account filter rather than replacing it.
				modCrit = selectQuery.getCriteria().and(modCrit);
				selectQuery.setCriteria(modCrit);
			}
			// The percentage is totalsize*100/quota, so 250 bytes used against a 1000-byte quota
			// gives 25. The %MAILBOX_UPN% and %MAX_ITEM_SIZE% placeholders are filled per mailbox
			// below.
			command = "Get-MailBoxStatistics -Identity \"%MAILBOX_UPN%\"|%{$ProhibitSendRecieveQuota=%MAX_ITEM_SIZE%;if($ProhibitSendRecieveQuota -gt 0){$totalsize = $_.TotalItemSize -replace '^.+\\((.+\\))','$1' -replace '\\D' -as [long];$maxsize = [long] $ProhibitSendRecieveQuota;$percentageUsed = ($totalsize * 100)/$maxsize;}else{$percentageUsed = -1};$_ | Add-Member NoteProperty ('PercentageQuotaUsed') $percentageUsed;$_}";
			String[] columns = CommandHandler.getColumns(reportId);
			command = CommandHandler.selectColumns(command, columns);
			Map<String, String> paramMap = new HashMap<String, String>();
			Map<String, String> propertiesParamMap = new HashMap<String, String>();
			// Each key is a placeholder name and each value is the column read from the row. Both
			// maps use the same string for the two.
			paramMap.put("MAILBOX_UPN", "MAILBOX_UPN");
			propertiesParamMap.put("MAX_ITEM_SIZE", "MAX_ITEM_SIZE");
			Hashtable tableProps = getQueueProps();
			queue.registerForUpdation(baseTableName, generationId, tableProps);
			int totalCount = DBUtil.getQueryResultCount(selectQuery);
			int recPerBatch = 500;
			int batchNav = 1;
			// This is ceiling division. With 1201 rows, 1201/500 is 2 plus a remainder, giving 3
			// pages. 1000 rows give exactly 2 pages, and 0 rows give 0, so the loop never runs.
			int maxPage = (totalCount != 0 && totalCount % recPerBatch != 0) ? ((totalCount / recPerBatch) + 1) : (totalCount / recPerBatch);

			while (batchNav <= maxPage)
			{
				// Page 2 starts at 1 + 1000 - 500 = 501, so ranges start at 1 and each covers 500
				// rows.
				int startCount = (totalCount != 0) ? (1 + (recPerBatch * batchNav - recPerBatch)) : 0;
				startCount = startCount < 0 ? 0 : startCount;
				selectQuery.setRange(new Range(startCount, recPerBatch));
				DataObject dataSrc = CommonUtil.getPersistence().get(selectQuery);
				batchNav++;
				Iterator<Row> iterator = dataSrc.getRows("O365MailBoxes");
				ArrayList<String> list = new ArrayList<String>();

				while (iterator.hasNext())
				{
					Row r = iterator.next();
					NativeException ne = new NativeException();
					String modCommand = command;
					Row dataRow = r;
					// The properties row comes from the same fetched DataObject, matched by
					// OBJECT_ID. Because of the left join, it is null for mailboxes with no stored
					// properties.
					Row propertiesRow = dataSrc.getRow("O365MailboxProperties", new Criteria(Column.getColumn("O365MailboxProperties", "OBJECT_ID"), r.get("OBJECT_ID"), 0));

					for (Map.Entry<String, String> entry : paramMap.entrySet())
					{
						modCommand = modCommand.replace("%" + entry.getKey() + "%", (String) dataRow.get(entry.getValue()));
					}
					for (Map.Entry<String, String> entry : propertiesParamMap.entrySet())
					{
						// Without a properties value the quota is set to $null, so the usage is -1.
						if (propertiesRow != null && propertiesRow.get(entry.getValue()) != null)
						{
							modCommand = modCommand.replace("%" + entry.getKey() + "%", propertiesRow.get(entry.getValue()).toString());
						}
						else
						{
							modCommand = modCommand.replace("%" + entry.getKey() + "%", "$null");
						}
					}

					logger.log(Level.FINE, "Modified Command : " + modCommand);

						// When the session is invalid or a stop was requested, this mailbox is
						// skipped without being recorded. Later rows and pages are still fetched.
						if(sessionInfo.isValid() && !isStopInvoked)
						{
							Object data1 = PSNativeHandler.executeExchangeCommandSyncHashTable(modCommand, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, PSNativeHandler.proxyConfigured);
							// Success is judged only by the NativeException having no errors.
							// Failed commands are queued so they are retried after the whole page
							// has been processed.
							if (ne.getErrors() == null)
							{
								this.updateData(data1);
							}
							else
							{
								logger.log(Level.INFO, modCommand);
								logger.log(Level.INFO, ne.getErrorMessage().toString());
								list.add(modCommand);
							}
						}
				}

				// Each failed command gets one retry per page. A second failure is only logged and
				// the command is dropped.
				for (String comnd : list)
				{
					if(sessionInfo.isValid() && !isStopInvoked)
					{
						NativeException ne = new NativeException();
						Object data1 = PSNativeHandler.executeExchangeCommandSyncHashTable(comnd, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, PSNativeHandler.proxyConfigured);
						if (ne.getErrors() == null)
						{
							this.updateData(data1);
						}
						else
						{
							logger.log(Level.INFO, "Retry failed for{0}", comnd);
							logger.log(Level.INFO, ne.getErrorMessage().toString());
						}
					}
				}
			}
			logger.log(Level.FINE, "calling exchange setErrorMessage called");
			// Reached only when every page finished without an exception; a thrown exception is
			// recorded as the report's error below before cleanup.
			setErrorMessage(generationId, null);
			// The error is cleared first, then the queue is updated, and then the report is marked
			// complete.
			updateQueue();
			completeReport();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			try
			{
				// If the exception carries no message, a fixed message key is stored instead, so
				// the report still records an error.
				setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.native.exception.unknown_error"));
				completeReport();
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		finally
		{
			// This runs on success and on failure, so the session and the running-report entry are
			// released even when completeReport throws.
			sessionInfo.releaseSession();
			removeRunningReportForUser(loginId,accountId,reportId, isGraph);
		}
	}

	/**
	 * Builds the account's mailbox query, left-joined to the properties table. If the
	 * managed-criteria lookup throws, the flag stays true and the managed-recipient filter is
	 * still applied. Sorting by UPN keeps row order fixed, so consecutive Range pages neither
	 * overlap nor skip rows.
	 */
	public SelectQuery getSelectQuery()
	{
		Boolean isManagedCriteriaApplicable = true;
		try
		{
			isManagedCriteriaApplicable = ReportsActionHandler.isManagedCriteriaApplicable(accountId);
		}
		catch (DataAccessException dx)
		{
			logger.log(Level.INFO, dx.getMessage(), dx);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailBoxes"));
		Join join = new Join("O365MailBoxes", "O365MailboxProperties", new String[]
		{
			 "OBJECT_ID"
		}, new String[]
		{
			 "OBJECT_ID"
		}, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "MAILBOX_DN"));
		selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "MAILBOX_UPN"));
		selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "OBJECT_ID"));
		// The alias keeps the properties OBJECT_ID apart from the mailbox OBJECT_ID in the result.
		selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "OBJECT_ID", "MBX_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "MAX_ITEM_SIZE"));
		Criteria criteria = new Criteria(Column.getColumn("O365MailBoxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		if (isManagedCriteriaApplicable)
		{
			criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365MailBoxes"));
		}
		SortColumn sortColumn = new SortColumn(Column.getColumn("O365MailBoxes", "MAILBOX_UPN"), true);
		selectQuery.addSortColumn(sortColumn);
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}
}
