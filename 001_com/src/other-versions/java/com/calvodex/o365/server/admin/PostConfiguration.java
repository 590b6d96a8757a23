/*
 * Prepares a newly added Office 365 account and loads its data in the background. The constructor
 * fills in the current user id and the stored account id, updates the account's domains and then
 * starts the thread. run then executes eleven fixed reports for the account and may refresh the
 * dashboard.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PostConfiguration extends Thread
{
	private static Logger logger = Logger.getLogger("PostConfiguration");
	
	
	/**
	 * Assigned before start(), so the new thread sees the completed object when run calls initDB.
	 */
	JSONObject account =null;
	
	public PostConfiguration(JSONObject accountDetails) throws Exception
	{
		// This changes the caller's JSON object, adding USER_ID and, when the account name is
		// found, O365_ACCOUNT_ID.
		Long userId    = AuthUtil.getUserCredential().getUserId();
		Long accntId   = getAccountId(accountDetails);
		
		accountDetails.put("USER_ID",userId);
		if(accntId != null)
		{
			accountDetails.put("O365_ACCOUNT_ID",accntId);
		}
		
		account = accountDetails;
		
		Office365Handler.updateDomains(accountDetails);
		
		start();
	}
	
	
	public static void initDB(JSONObject accountDetails)
	{
		String reportNames[] = {

				"O365_MAILBOXES","LICENSE_DETAILS","MOBILE_DEVICES","ALL_USERS","ALL_GROUPS","DYNAMIC_DISTRIBUTION_GROUPS",
				"EXCHANGE_USERS","EX_RECIPIENTS","DISTRIBUTION_GROUP","O365_GROUPS","MAILBOX_RETENTION_POLICY_DETAILS"
		};

		try {
			
			// getLong throws if O365_ACCOUNT_ID was never added, and the catch below then ends the
			// run with no report executed.
			Long userId    = accountDetails.getLong("USER_ID");
			Long accntId   = accountDetails.getLong("O365_ACCOUNT_ID");

			// The reports run one after another. A failing report skips the rest and the dashboard
			// update.
			for(int i=0;i<reportNames.length;i++)     {
				
				JSONObject props  = new JSONObject();

				Long reportId = ReportHandler.getReportId(reportNames[i]);
				
				props.put("REPORT_ID",reportId);
				props.put("USER_ID",userId);
				props.put("O365_ACCOUNT_ID",accntId);
				props.put("IS_GRAPH",false);
				
				ReportHandler.executeReport(props);
			}
			
			// The dashboard is updated unless IS_REFRESH_ACCOUNT is present and true.
			if(!accountDetails.has("IS_REFRESH_ACCOUNT") || (accountDetails.has("IS_REFRESH_ACCOUNT") && !accountDetails.getBoolean("IS_REFRESH_ACCOUNT")))
			{
				DashboardHandler.updateDashboard(userId,accntId);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static Long getAccountId(JSONObject accountDetails)
	{
		// Returns null when no account has that name or the lookup fails. With duplicate names,
		// the first row's id is used.
		Long accountId = null;
		try
		{
			Criteria crit= new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), accountDetails.get("ACCOUNT_NAME"),QueryConstants.EQUAL);
			DataObject obj =CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("O365AccountConfiguration");
				accountId=(Long)r.get("O365_ACCOUNT_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return accountId;
	}
	@Override
	public void run()
	{
		initDB(account);
	}
}
