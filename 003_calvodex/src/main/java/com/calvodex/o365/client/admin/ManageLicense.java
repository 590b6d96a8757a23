/*
 * Handles the license-management requests of the web client through Struts dispatch methods, each
 * of which reads request parameters (mostly JSON strings), calls ManageLicenseHandler and related
 * server handlers, and writes a JSON object back as the response text before returning
 * `mapping.findForward(null)`. Results are reported under sSTATUS and failures under eSTATUS,
 * usually as localized text from the default resource bundle. Exceptions are mostly logged at INFO
 * and not rethrown, so a failure before the response is written leaves the response body empty.
 * The only state shared across methods is the static logger.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.tasks.LicenseManagementTask;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageLicense extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Lets the caller through only if they are the default admin or have MANAGE_LICENSES in their
	 * menu-to-accounts map. Otherwise the response carries an ERROR_MSG resource key rather than
	 * translated text.
	 */
	public ActionForward getAccountsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {

		try {
			String menuName = req.getParameter("MENU_NAME");
			HashSet<Long> delegatedAccountIds = null;
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			JSONObject dataModel = new JSONObject();
			HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
			if (menuVsAccounts.containsKey("MANAGE_LICENSES") || authObject.isDefaultAdmin) {
				// The delegated-account set stays null for the default admin or when no MENU_NAME
				// is sent. Only a non-default admin with a menu name gets a set passed to the
				// handler.
				if (!authObject.isDefaultAdmin && menuName != null) {
					// A menu with no entry yields an empty set rather than null, so the handler
					// gets a restriction that differs from the null sent for default admins.
					delegatedAccountIds = menuVsAccounts.containsKey(menuName) ? menuVsAccounts.get(menuName) : new HashSet<Long>();
				}
				dataModel= ManageLicenseHandler.getAccountsDetails(delegatedAccountIds);
				
			} else {
				dataModel.put("ERROR_MSG", "o365.search.menu_not_delegated");
			}
			CommonUtil.setResponseText(res, dataModel.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}

	/**
	 * Returns the current user's license details plus the schedules for one report. The report is
	 * chosen as CUSTOM_ALL_USERS when the table is O365Users and O365Mailboxes has any rows,
	 * ALL_USERS when it is O365Users and O365Mailboxes is empty, and O365_MAILBOXES for any other
	 * table. getScheduleDetails repeats the same choice, so the two must stay in step.
	 */
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {

		try {

			Long userId    =  AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = ManageLicenseHandler.getLicenseDetails(userId);
			String tableName = ManageLicenseHandler.getTableName();
			String reportName;
			if(tableName.equalsIgnoreCase("O365Users")) {
				if(DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
					reportName = "CUSTOM_ALL_USERS";
				}
				else {
					reportName = "ALL_USERS";
				}
			}
			else {
				reportName = "O365_MAILBOXES";
			}
			dataModel.put("SCHEDULE_DETAILS", ManageLicenseHandler.getScheduleDetails(reportName));
			CommonUtil.setResponseText(res, dataModel.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}

	/**
	 * REQUEST_DETAILS must be JSON with O365_ACCOUNT_ID. If it is missing, getLong throws, the
	 * error is only logged and nothing is written. When the result has no USERS key, a localized
	 * "no mailbox found" eSTATUS is added to it.
	 */
	public ActionForward getAccountUsers(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		try {
			JSONObject reqDetails = new JSONObject(req.getParameter("REQUEST_DETAILS"));
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			
			JSONObject userDetails = ManageLicenseHandler.getAccountUsers(reqDetails.getLong("O365_ACCOUNT_ID"),reqDetails);
			if(!userDetails.has("USERS"))
			{
				userDetails.put("eSTATUS",rb.getString("o365.admin.licensemgmt.o365.no_mailbox_found"));
			}
			CommonUtil.setResponseText(res, userDetails.toString());

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return mapping.findForward(null);
	}

	public ActionForward updateUserStatus(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject params = new JSONObject(req.getParameter("PARAMS"));
			Long accountId = params.has("O365_ACCOUNT_ID") ?params.getLong("O365_ACCOUNT_ID"):null;
			// Marks the account as license-managed before any user changes, so the flag is set
			// even if a later step fails.
			ProductHandler.setParam("LICENSE_MANAGED",accountId, null,"true");
			String action=params.has("ACTION") ? params.getString("ACTION"):"";
			String statusMessage = "";
			// Unselected users are unmanaged first and selected users managed second. When both
			// lists are non-empty, the selected-users message overwrites the first one.
			if (params.has("UN_SELECTED_USERS")) {
				JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
				if (unselectedUsers.length() > 0) {
					ManageLicenseHandler.updateUsersStatus(accountId,unselectedUsers, params, false);
					statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_selected_users";
				}
			}
			if (params.has("SELECTED_USERS")) {
				JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
				if (selectedUsers.length() > 0) {
					ManageLicenseHandler.updateUsersStatus(accountId,selectedUsers, params, true);
					statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_selected_users";
				}
			} else if (action.equals("MANAGE_ALL")) { // No I18N
				ManageLicenseHandler.manageAllUsers(accountId, params);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
			} else if (action.equals("UNMANAGE_ALL")) { // No I18N
				ManageLicenseHandler.unmanageAllUsers(accountId, params);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_the_account";
			}
			// With an account id, the message is filled with that account's O365_ACCOUNT name.
			// Without one, a generic success text is used.
			if (accountId != null)
			{
				String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
				status.put("sSTATUS",rb.handleGetObject(statusMessage,new String[] {  accountName }));
			
			} else {
				status.put("sSTATUS",
						rb.getString("o365.admin.licensemgmt.o365.successfully_managed"));
			}
		} 
		catch (IllegalStateException e)
		{
		   // IllegalStateException messages are sent to the client unchanged, while every other
		   // exception is replaced by the generic failed_manage text.
		   status.put("eSTATUS", e.getMessage());
		   logger.log(Level.INFO, e.getMessage(), e);
		}
		catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.licensemgmt.o365.failed_manage"));
			logger.log(Level.INFO, e.getMessage(), e);
		}

		CommonUtil.setResponseText(res, status.toString());
		return mapping.findForward(null);
	}
	/**
	 * Manages or unmanages the users listed in an uploaded CSV for CSV_ACCOUNT_ID. The file needs
	 * a header row with a UserPrincipalName or User Principal Name column, matched
	 * case-insensitively. CSV_MANAGE selects the direction, and ACCOUNT_NAME is taken straight
	 * from the request for the message.
	 */
	public ActionForward manageCSVUsers(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject status = new JSONObject();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");
			Long accountId = Long.parseLong(req.getParameter("CSV_ACCOUNT_ID"));
			ProductHandler.setParam("LICENSE_MANAGED",accountId, null,"true");
			// Uses the first row as headers, trims values, skips blank lines, turns the literal
			// cell text "null" into a Java null, and ignores header case when looking up columns.
			CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines()
					.withNullString("null")
					.withIgnoreHeaderCase(true);
			BufferedReader br = null;
			CSVParser parser = null;
			try {
				// A zero-byte upload is reported as csv_empty without opening a reader.
				if (browsedFile.getFileSize() != 0) {
					br = new BufferedReader(PersonalizeHandler.getInputStreamReader(browsedFile.getInputStream()));
					parser = new CSVParser(br, format);
					boolean hasUpn = false;
					String upnHeader = null;
					Set<String> headers = parser.getHeaderMap().keySet();
					for (String header : headers) {
						// Stops at the first matching header, so if both spellings are present
						// only the earlier one is read.
						if (header.equalsIgnoreCase("UserPrincipalName") || header.equalsIgnoreCase("User Principal Name")) {
							upnHeader = header;
							hasUpn = true;
							break;
						}
					}
					if(hasUpn) {
						Iterator<CSVRecord> it =  parser.iterator();
						JSONArray upns = new JSONArray();
						while(it.hasNext()) {
							CSVRecord rec = it.next();
							String upn = rec.get(upnHeader);
							// Rows whose UPN is empty or fails the email check are skipped
							// silently. Only the rows that pass are trimmed and collected.
							if(!upn.isEmpty() && StrUtil.isValidEmailID(upn)) {
								upns.put(upn.trim());
							}
						}
						int length = upns.length();
						if(length > 0) {
							// parseBoolean gives true only for "true" in any letter case. A
							// missing or other value therefore unmanages.
							boolean manage = Boolean.parseBoolean(req.getParameter("CSV_MANAGE"));
							// An empty JSONObject stands in for the extra params that
							// updateUserStatus passes from its request.
							ManageLicenseHandler.updateUsersStatus(accountId, upns, new JSONObject(), manage);
							if(manage) {
								status.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_managed_csv_account",new String[] { req.getParameter("ACCOUNT_NAME") }));
							}
							else {
								status.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_unmanaged_csv_account",new String[] { req.getParameter("ACCOUNT_NAME") }));
							}
						}
						else {
							status.put("eSTATUS",rb.getString("o365.admin.manage_license.csv_no_valid_inputs"));
						}
					}					
					else {
						status.put("eSTATUS", rb.getString("o365.admin.manage_license.csv_upn_error"));
					}
				}
				else {
					status.put("eSTATUS", rb.getString("o365.admin.manage_license.csv_empty"));
				}
			}
			catch(Exception e) {
				status.put("eSTATUS", e.getMessage());
			}
			finally {
				if(br != null) {
					br.close();
				}
				if(parser != null && !parser.isClosed()) {
					parser.close();
				}
			}
			CommonUtil.setResponseText(res, status.toString());
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	/**
	 * Builds the scheduling screen data: time periods, the report's column list for the current
	 * user, existing schedulers, and the report name. The report is chosen by the same rule as
	 * getLicenseDetails.
	 */
	public ActionForward getScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject scheduleDetails = new JSONObject();
			scheduleDetails.put("TIME_PERIODS", SchedulerUtil.getScheduleTimePeriods());
			String tableName = ManageLicenseHandler.getTableName();
			String reportName;
			if(tableName.equalsIgnoreCase("O365Users")) {
				if(DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
					reportName = "CUSTOM_ALL_USERS";
				}
				else {
					reportName = "ALL_USERS";
				}
			}
			else {
				reportName = "O365_MAILBOXES";
			}
			JSONArray columnParams = ReportsActionHandler.getColumnParams(ReportHandler.getReportId(reportName), AuthUtil.getUserCredential().getUserId());
			// For the two user reports, the USER_PRINCIPAL_NAME column's type is changed to 2503,
			// and a searchable "Groups" column of type 2502 is appended. That column joins
			// O365GroupMembers on GROUP_ID.
			if(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("CUSTOM_ALL_USERS")) {
				for(int i=0 ; i<columnParams.length() ; i++) {
					JSONObject column = columnParams.getJSONObject(i);
					if(column.getString("COLUMN_NAME").equalsIgnoreCase("USER_PRINCIPAL_NAME")) {
						column.put("COLUMN_TYPE" , "2503");
						columnParams.put(i, column);
					}
				}
				JSONObject groupMemberColumn = new JSONObject();
				groupMemberColumn.put("COLUMN_TYPE"        , "2502");
				groupMemberColumn.put("MANDATORY"          , false);
				groupMemberColumn.put("COLUMN_NAME"        , "USER_PRINCIPAL_NAME");
				groupMemberColumn.put("IS_SEARCH_COLUMN"   , true);
				groupMemberColumn.put("COLUMN_DISPLAY_NAME", "Groups");
				groupMemberColumn.put("TABLE_NAME"         , "O365GroupMembers");
				groupMemberColumn.put("JOIN_TABLE"         , "O365GroupMembers");
				groupMemberColumn.put("JOIN_COLUMN"        , "GROUP_ID");
				groupMemberColumn.put("COLUMN_ID"          , -1);
				// INDEX is one past the current count. For example, with 10 columns the appended
				// entry gets INDEX 11.
				groupMemberColumn.put("INDEX"              , columnParams.length()+1);
				columnParams.put(groupMemberColumn);
			}
			scheduleDetails.put("COLUMN_DETAILS", columnParams);
			scheduleDetails.put("SCHEDULERS", ManageLicenseHandler.getScheduleDetails(reportName));
			scheduleDetails.put("REPORT_NAME", reportName);
			CommonUtil.setResponseText(res, scheduleDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward addScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		JSONObject status = new JSONObject();
		try {
			
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject scheduleDetails = new JSONObject(req.getParameter("SCHEDULE_DETAILS"));
			// The inner try turns an addSchedule failure into an eSTATUS naming the account. A bad
			// SCHEDULE_DETAILS string fails in the outer try and only gets logged.
			try {
			ManageLicenseHandler.addSchedule(scheduleDetails);
			// When IS_RUN is true, SCHEDULE_ID is read back from the same object that was passed
			// to addSchedule.
			if(scheduleDetails.optBoolean("IS_RUN")) {
				status.put("SCHEDULE_ID", scheduleDetails.get("SCHEDULE_ID"));
			}
			status.put("sSTATUS", rb.handleGetObject("o365.manage_license.schedule.added_success", new String[] { scheduleDetails.getString("ACCOUNT_NAME") }));
			}
			catch(Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.added_failed", new String[] { scheduleDetails.getString("ACCOUNT_NAME") }));
			}
			CommonUtil.setResponseText(res, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		JSONObject status = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject scheduleDetails = new JSONObject(req.getParameter("SCHEDULE_DETAILS"));
			try {
				// Without SCHEDULE_ID nothing is deleted, yet the deleted message is still
				// returned.
				if(scheduleDetails.has("SCHEDULE_ID")) {
					ManageLicenseHandler.deleteSchedule(scheduleDetails.getLong("SCHEDULE_ID"),scheduleDetails.getString("ACCOUNT_NAME"));
				}
				status.put("sSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted",new String[] { scheduleDetails.getString("ACCOUNT_NAME") }));
			}
			catch(Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted_failed",new String[] { scheduleDetails.getString("ACCOUNT_NAME") }));
			}
			CommonUtil.setResponseText(res, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception
	{
	    JSONObject status = new JSONObject();
	    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	    try
	    {
	      String scheduleId = req.getParameter("SCHEDULE_ID");
	      // A missing SCHEDULE_ID still reports success. A non-numeric one throws
	      // NumberFormatException, whose message is returned as eSTATUS.
	      if (scheduleId != null) {
	        LicenseManagementTask.runNow(Long.parseLong(scheduleId));
	      }
	      status.put("sSTATUS", rb.getString("o365.admin.sch_rep.run_now.task.scheduled_and_sent_success"));
	    }
	    catch (Exception e)
	    {
	      status.put("eSTATUS", e.getMessage());
	      logger.log(Level.INFO, e.getMessage(), e);
	    }
	    CommonUtil.setResponseText(res, status.toString());
	    return mapping.findForward(null);
	}
}
