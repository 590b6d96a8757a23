/*
 * Refreshes directory-synced attribute data for an account through the Microsoft Graph handler.
 * executeTask picks the object class. run assembles the account details and the report's column
 * names, registers the queue, and hands both to MSRestAPIHandler.refreshImmutableIds along with
 * this listener. updateData turns one JSON record into a table of report columns before passing it
 * to the inherited updateData. Unlike the session-based listeners, run releases no session; its
 * finally only clears the running-report entry.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphAPIDeltaSyncListener extends AbstractListener
{
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Filled in run before the refresh starts; until then updateData matches no columns.
	 */
	private ArrayList<String> attribNames = new ArrayList<String>();
	private String objectClass = "User";

	@Override
	public void executeTask(JSONObject prop)
	{
		try
		{
			// OBJECT_CLASS is read before the inherited executeTask; without it the class stays
			// User.
			if(prop.has("OBJECT_CLASS"))
			{
				objectClass = prop.getString("OBJECT_CLASS");
			}
			super.executeTask(prop);
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		
	}
	
	@Override
	public Thread.State getReportStatus()
	{
		return this.getState();
	}

	@Override
	public void run()
	{
		try
		{
			Hashtable tableProps = getQueueProps();
			JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
			accountDetails.put("USER_NAME", accountDetails.getString("ACCOUNT_NAME"));
			Long adminUserId = RoleHandler.getDefaultAdminUserId();
			accountDetails.put("USER_ID", adminUserId);
			accountDetails.put("OBJECT_CLASS", objectClass);
			accountDetails.put("REPORT_ID", reportId);
			
			attribNames = getAttributeNames();
			queue.registerForUpdation(baseTableName, generationId, tableProps);
			MSRestAPIHandler.refreshImmutableIds(accountDetails, attribNames,this);
			updateQueue();
			completeReport();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			removeRunningReportForUser(loginId,accountId,reportId, isGraph);
		}
	}
	
	@Override
	public void updateData(Object data)
	{
		try
		{
			// User records are keyed on onPremisesImmutableId and any other class on
			// onPremisesSecurityIdentifier, matching the class case-insensitively. Records without
			// that key or marked @removed are dropped.
			String dirSyncAttribute = objectClass.equalsIgnoreCase("User")? "onPremisesImmutableId" : "onPremisesSecurityIdentifier";
			JSONObject userData = (JSONObject) data;
			if (!userData.has(dirSyncAttribute))
			{
				return;
			}
			if (userData.has("@removed"))
			{
				return;
			}
			Iterator attributes = userData.keys();
			Hashtable toBeUpdatedData = new Hashtable();
			while (attributes.hasNext())
			{
				String attrib = (String) attributes.next();
				for (String attr : attribNames)
				{
					// Keys match columns ignoring case and are stored under the column's spelling;
					// the text null in any case becomes an empty string.
					if (attr.equalsIgnoreCase(attrib))
					{
						String value = userData.getString(attrib);
						if (value.equalsIgnoreCase("null"))
						{
							value = "";
						}
						toBeUpdatedData.put(attr, value);
					}
				}
			}

			super.updateData(toBeUpdatedData);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}
	
	private ArrayList<String> getAttributeNames()
	{
		ArrayList<String> attributeNames = new ArrayList<String>();
		String[] attribNames = CommandHandler.getColumns(reportId);
		for (int j = 0; j < attribNames.length; j++)
		{
			attributeNames.add(attribNames[j]);
		}
		return attributeNames;
	}
}
