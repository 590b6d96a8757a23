/*
 * Struts dispatch actions for license management of Office 365 accounts. Each method reads request
 * parameters (JSON strings, plain values or an uploaded CSV), passes them to static handler
 * classes, and writes a JSON text response. Success text goes under sSTATUS and error text under
 * eSTATUS. getLicenseDetails and getScheduleDetails pick the report name by the same rule, so the
 * two must stay aligned. updateUserStatus and manageCSVUsers set the account's LICENSE_MANAGED
 * parameter before they change any user status.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.LicenseManagementTask;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.Set;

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

/**
 * DispatchAction chooses which method runs from a request parameter named in the mapping. The
 * class keeps no instance state, so every value comes from the request or the handlers.
 */
public class ManageLicense extends DispatchAction {

	/**
	 * Function to Get O365 Accounts
	 */
	public ActionForward getAccountsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject dataModel = ManageLicenseHandler.getAccountsDetails();
			// If the handler throws, the exception is only printed and nothing is written, so the
			// client gets an empty body.
			CommonUtil.setResponseText(response, dataModel.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// A null forward name yields no forward, so the text written above is the whole response.
		return mapping.findForward(null);
	}

	/**
	 * Function to handle getLicenseDetails
	 */
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject dataModel = ManageLicenseHandler.getLicenseDetails();
			String tableName = ManageLicenseHandler.getTableName();
			// Worked cases: table O365Users with 3 rows in O365Mailboxes gives CUSTOM_ALL_USERS;
			// the same table with 0 rows gives ALL_USERS; any other table gives O365_MAILBOXES.
			// getScheduleDetails repeats this rule.
			String reportName = (tableName.equalsIgnoreCase("O365Users")) ? ((DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) ? "CUSTOM_ALL_USERS" : "ALL_USERS") : "O365_MAILBOXES";
			dataModel.put("SCHEDULE_DETAILS", ManageLicenseHandler.getScheduleDetails(reportName));
			CommonUtil.setResponseText(response, dataModel.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to Get Users for an O365 Account
	 */
	public ActionForward getAccountUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			// REQUEST_DETAILS must be a JSON object with a numeric O365_ACCOUNT_ID. If it is
			// missing, getLong throws, the catch below prints it, and no response is written.
			JSONObject reqDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject userDetails = ManageLicenseHandler.getAccountUsers(reqDetails.getLong("O365_ACCOUNT_ID"), reqDetails);
			// The handler's result is still returned in full; the localized eSTATUS is only added
			// when it has no USERS key.
			if (!userDetails.has("USERS")){
				userDetails.put("eSTATUS", rb.getString("o365.admin.licensemgmt.o365.no_mailbox_found"));
			}
			CommonUtil.setResponseText(response, userDetails.toString());
		} catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to Update Managed User Status
	 */
	public ActionForward updateUserStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try{
			JSONObject params = new JSONObject(request.getParameter("PARAMS"));
			// A missing account id stays null. Null is passed on to setParam and the user
			// handlers, and it later selects the account-free success message.
			Long accountId = (params.has("O365_ACCOUNT_ID")) ? params.getLong("O365_ACCOUNT_ID") : null;
			// This is set before any user change, whatever the action. It is not undone if a later
			// step throws.
			ProductHandler.setParam("LICENSE_MANAGED", accountId, null, "true");
			String action = (params.has("ACTION")) ? params.getString("ACTION") : "";
			String statusMessage = "";
			// Unselected users are unmanaged first, then selected users are managed. When both
			// arrays are sent, the managed message wins because it is assigned last.
			if(params.has("UN_SELECTED_USERS")){
				JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
				ManageLicenseHandler.updateUsersStatus(accountId, unselectedUsers, params, false);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_selected_users";
			}

			if(params.has("SELECTED_USERS")){
				JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
				ManageLicenseHandler.updateUsersStatus(accountId, selectedUsers, params, true);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_selected_users";
			}
			else if(action.equals("MANAGE_ALL")){
				ManageLicenseHandler.manageAllUsers(accountId, params);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
			}
			else if(action.equals("UNMANAGE_ALL")){
				ManageLicenseHandler.unmanageAllUsers(accountId, params);
				statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_the_account";
			}
			if(accountId != null){
				// The account's display name fills the placeholder in the chosen message.
				String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
				status.put("sSTATUS", rb.handleGetObject(statusMessage, new String[] {accountName}));
			}
			else {
				status.put("sSTATUS", rb.getString("o365.admin.licensemgmt.o365.successfully_managed"));
			}
		}
		catch(Exception e){
			// The exception message is reported under eSTATUS and the response is still written
			// below.
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Function to Manage Users From CSV
	 */
	public ActionForward manageCSVUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject status = new JSONObject();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// The form must be a DynaActionForm with an UPLOADED_FILE property. Otherwise the cast
			// throws, the outer catch prints it, and nothing is written.
			FormFile browsedFile = ((FormFile)((DynaActionForm)form).get("UPLOADED_FILE"));
			// A missing or non-numeric CSV_ACCOUNT_ID makes parseLong throw, which the outer catch
			// handles without writing a response.
			Long accountId = Long.parseLong(request.getParameter("CSV_ACCOUNT_ID"));
			ProductHandler.setParam("LICENSE_MANAGED", accountId, null, "true");
			// The first row is the header, fields are trimmed, blank lines are skipped, a cell
			// with the text null reads as Java null, and header lookup ignores case.
			CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
			BufferedReader br = null;
			CSVParser parser = null;
			try {
				// A zero-byte upload is reported as csv_empty without being parsed.
				if(browsedFile.getFileSize() != 0){
					br = new BufferedReader(PersonalizeHandler.getInputStreamReader(browsedFile.getInputStream()));
					parser = new CSVParser (br, format);
					boolean hasUpn = false;
					String upnHeader = null;
					Set headers = parser.getHeaderMap().keySet();
					// Either header spelling is accepted in any case. The first match wins, and
					// its exact text is kept because rec.get looks columns up by that name.
					for(Object header : headers){
						if(((String) header).equalsIgnoreCase("UserPrincipalName") || ((String) header).equalsIgnoreCase("User Principal Name")){
							upnHeader = (String) header;
							hasUpn = true;
							break;
						}
					}
					if(hasUpn){
						Iterator<CSVRecord> it = parser.iterator();
						JSONArray upns = new JSONArray();
						while(it.hasNext()){
							CSVRecord rec = it.next();
							String upn = rec.get(upnHeader);
							if (!upn.isEmpty() && StrUtil.isValidEmailID(upn)){
								upns.put(upn.trim());
							}
						}
						int length = upns.length();
						if(length > 0){
							// Only a CSV_MANAGE value of true (any case) manages users. Any other
							// value, or a missing one, unmanages them.
							boolean manage = Boolean.parseBoolean(request.getParameter("CSV_MANAGE"));
							// An empty options object is passed here, whereas updateUserStatus
							// forwards its whole PARAMS object.
							ManageLicenseHandler.updateUsersStatus(accountId, upns, new JSONObject(), manage);
							if(manage){
								status.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_managed_csv_account", new String[] {request.getParameter("ACCOUNT_NAME")}));
							}
							else {
								status.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_unmanaged_csv_account", new String[] {request.getParameter("ACCOUNT_NAME")}));
							}
						}
						else {
							status.put("eSTATUS", rb.getString("o365.admin.manage_license.csv_no_valid_inputs"));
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
			catch (Exception e) {
				status.put("eSTATUS", e.getMessage());
			}
			finally {
				// Both are released whether or not parsing succeeded. The parser is closed only if
				// it is not already closed.
				if (br != null){
					br.close();
				}
				if (parser != null && !parser.isClosed()){
					parser.close();
				}
			}
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to Get Schedule Details
	 */
	public ActionForward getScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONObject scheduleDetails = new JSONObject();
			// TIME_PERIODS gives the client the schedule frequencies to choose from.
			scheduleDetails.put("TIME_PERIODS", ScheduleReportsHandler.getScheduleTimePeriods());
			String tableName = ManageLicenseHandler.getTableName();
			String reportName = "";
			if(tableName.equalsIgnoreCase("O365Users")){
				reportName = (DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) ? "CUSTOM_ALL_USERS" : "ALL_USERS";
			}
			else {
				reportName = "O365_MAILBOXES";
			}
			// These are the column settings of the chosen report for the signed-in user, so the
			// result can differ between users.
			JSONArray columnParams = ReportsActionHandler.getColumnParams(ReportHandler.getReportId(reportName), AuthUtil.getUserCredential().getUserId());
			if(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("CUSTOM_ALL_USERS")){
				// For the two user reports, the UPN column's COLUMN_TYPE is set to "6" in place.
				// Writing it back at the same index stores the same object.
				for(int i = 0; i < columnParams.length(); i ++){
					JSONObject column = columnParams.getJSONObject(i);
					if(column.getString("COLUMN_NAME").equalsIgnoreCase("USER_PRINCIPAL_NAME")){
						column.put("COLUMN_TYPE", "6");
						columnParams.put(i, column);
					}
				}
				// A Groups search column is appended that joins O365GroupMembers on GROUP_ID. It
				// reuses USER_PRINCIPAL_NAME as its column name and has COLUMN_TYPE "5".
				JSONObject groupMemberColumn = new JSONObject();
				groupMemberColumn.put("COLUMN_TYPE", "5");
				groupMemberColumn.put("MANDATORY", false);
				groupMemberColumn.put("COLUMN_NAME", "USER_PRINCIPAL_NAME");
				groupMemberColumn.put("IS_SEARCH_COLUMN", true);
				groupMemberColumn.put("COLUMN_DISPLAY_NAME", "Groups");
				groupMemberColumn.put("TABLE_NAME", "O365GroupMembers");
				groupMemberColumn.put("JOIN_TABLE", "O365GroupMembers");
				groupMemberColumn.put("JOIN_COLUMN", "GROUP_ID");
				groupMemberColumn.put("COLUMN_ID", -1);
				// INDEX is computed before the append. With 10 existing columns the new one gets
				// INDEX 11 and becomes the eleventh entry.
				groupMemberColumn.put("INDEX", (columnParams.length() + 1));
				columnParams.put(groupMemberColumn);
			}
			scheduleDetails.put("COLUMN_DETAILS", columnParams);
			// SCHEDULERS and REPORT_NAME use the same report name, so the client saves schedules
			// against the report whose columns it was shown.
			scheduleDetails.put("SCHEDULERS", ManageLicenseHandler.getScheduleDetails(reportName));
			scheduleDetails.put("REPORT_NAME", reportName);
			CommonUtil.setResponseText(response, scheduleDetails.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to Add New Schedule
	 */
	public ActionForward addScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject status = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject scheduleDetails = new JSONObject(request.getParameter("SCHEDULE_DETAILS"));
			try{
				ManageLicenseHandler.addSchedule(scheduleDetails);
				// SCHEDULE_ID is read back from the same object after addSchedule, so it is
				// returned only when IS_RUN is true. If the key is absent, get throws and the
				// failure message is sent.
				if(scheduleDetails.optBoolean("IS_RUN")){
					status.put("SCHEDULE_ID", scheduleDetails.get("SCHEDULE_ID"));
				}
				status.put("sSTATUS", rb.handleGetObject("o365.manage_license.schedule.added_success", new String[] {scheduleDetails.getString("ACCOUNT_NAME")}));
			}
			catch(Exception e){
				e.printStackTrace();
				// ACCOUNT_NAME is read again here. If it is absent, this line throws too, the
				// outer catch prints it, and no response is written.
				status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.added_failed", new String[] {scheduleDetails.getString("ACCOUNT_NAME")}));
			}
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to Delete Schedule
	 */
	public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject status = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject scheduleDetails = new JSONObject(request.getParameter("SCHEDULE_DETAILS"));
			try{
				// Without SCHEDULE_ID nothing is deleted, yet the deleted message is still
				// returned.
				if(scheduleDetails.has("SCHEDULE_ID")){
					ManageLicenseHandler.deleteSchedule(scheduleDetails.getLong("SCHEDULE_ID"), scheduleDetails.getString("ACCOUNT_NAME"));
				}
				status.put("sSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted", new String[] {scheduleDetails.getString("ACCOUNT_NAME")}));
			}
			catch(Exception e){
				e.printStackTrace();
				status.put("eSTATUS", rb.handleGetObject("o365.manage_license.schedule.deleted_failed", new String[] {scheduleDetails.getString("ACCOUNT_NAME")}));
			}
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Function to handle run now
	 */
	public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try{
			String scheduleId = request.getParameter("SCHEDULE_ID");
			// A missing SCHEDULE_ID skips the run but still reports success. A non-numeric one
			// makes parseLong throw, and its message is returned as eSTATUS.
			if (scheduleId != null){
				LicenseManagementTask.runNow(Long.parseLong(scheduleId));
			}
			status.put("sSTATUS", rb.getString("o365.admin.sch_rep.run_now.task.scheduled_and_sent_success"));
		}
		catch(Exception e){
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
