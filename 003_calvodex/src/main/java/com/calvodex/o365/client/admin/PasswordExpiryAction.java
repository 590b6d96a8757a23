/*
 * Serves the password-expiry notification screens as a Struts dispatch action. Each public method
 * reads request parameters and, where needed, takes the logged-in user id from AuthUtil. It then
 * delegates to PasswordExpiryHandler, SchedulerUtil or PasswordExpiryTask, writes JSON with
 * CommonUtil.setResponseText and returns mapping.findForward(null). Write actions report a
 * localized "sSTATUS" on success or "eSTATUS" on failure, while read actions only log failures and
 * write nothing then. Attachments are stored in and deleted from a "PasswordExpiryNotification"
 * folder under the webapp directory, and runSchedule reads and resets the static
 * PasswordExpiryTask.scheduleRunning map shared with the task.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.tasks.PasswordExpiryTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordExpiryAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Lowercase extensions that isServerExecutable matches against the text after the last dot of
	 * each lowercased, colon-separated part.
	 */
	private static final List<String> SERVER_EXECUTABLE_EXTENSIONS = Arrays.asList("jsp", "jspx", "jspf", "jsw", "jsv", "jtml");

	/**
	 * Returns true when any colon-separated part, after trailing whitespace and dots are stripped,
	 * ends in a listed extension. For example, "Note.JSP. " becomes "note.jsp" and matches, and
	 * "a.jsp::$DATA" splits into "a.jsp", "" and "$data", so the first part matches. "report.pdf"
	 * returns false, and a null name throws NullPointerException.
	 */
	public static boolean isServerExecutable(String name) {
		// each part around a ':' counts, as Windows stores "a.jsp::$DATA" as a.jsp
		for (String part : name.toLowerCase(Locale.ROOT).split(":")) {
			// Trailing dots and spaces are removed because Windows drops them when it creates a
			// file, so "x.jsp." would land on disk as x.jsp.
			part = part.replaceAll("[\\s.]+$", "");
			int dot = part.lastIndexOf('.');
			// The dot >= 0 test means a part with no dot, such as a file named just "jsp", is not
			// read as an extension.
			if (dot >= 0 && SERVER_EXECUTABLE_EXTENSIONS.contains(part.substring(dot + 1).trim())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Gathers the page model into one object: the user's accounts, UI components, attributes with
	 * a null schedule id, mail settings and license status. An exception anywhere is only logged,
	 * so the client gets no response text.
	 */
	public ActionForward getSettings(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject returnObj = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject obj = PasswordExpiryHandler.getPasswordExpUIComponents();
			JSONArray o365Accounts = PasswordExpiryHandler.getAccountDetails(userId);
			returnObj.put("O365_ACCOUNTS",o365Accounts);
			returnObj.put("UI_COMPONENTS",obj);
			returnObj.put("ATTRIBUTES",PasswordExpiryHandler.getAttribute(null));
			returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
			returnObj.put("LICENSE_STATUS", PasswordExpiryHandler.getLicenseStatus());
			
            CommonUtil.setResponseText(response, returnObj.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * SCHEDULE_PROPS is parsed as JSON, and the name check runs before anything is saved, so a
	 * taken name yields only eSTATUS. The same createSchedule call serves insert and update. A
	 * "SCHEDULE_ID" key marks an update, and isUpdate is taken from the props as received, before
	 * createSchedule gets them.
	 */
	public ActionForward createPasswordSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {			
			JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			Boolean isNameAvailable = PasswordExpiryHandler.checkScheduleName(scheduleProps);
			if(isNameAvailable)
			{
				Boolean isUpdate = scheduleProps.has("SCHEDULE_ID");
				PasswordExpiryHandler.createSchedule(userId,scheduleProps);
				status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_added_success"));
				if(isUpdate)
				{
					// This overwrites the "added" message, so an update reports only the update
					// text.
					status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_update_success"));	
				}	
			}
			else
			{
				status.put("eSTATUS",rb.getString("o365.admin.pass_exp.o365.schedule_already_avail"));
			}
		}catch (Exception e) {
			// Unparsable JSON, a missing parameter and handler failures all end here with one
			// generic message.
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_to_add_sch"));
			logger.log(Level.INFO,e.getMessage(),e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Returns the current user's schedule list together with mail settings and license status.
	 */
	public ActionForward getScheduleDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject returnObj = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray arr = PasswordExpiryHandler.getScheduleDetails(userId);
			returnObj.put("SCHEDULE_DETAILS", arr);
			returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
			returnObj.put("LICENSE_STATUS", PasswordExpiryHandler.getLicenseStatus());
			CommonUtil.setResponseText(response, returnObj.toString());
			
		} catch (Exception e) {
			 logger.log(Level.INFO,e.getMessage(),e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Loads one schedule by SCHEDULE_ID and adds the account list from the no-argument
	 * getAccountDetails, plus that schedule's attributes and the UI components. A missing or
	 * non-numeric id throws NumberFormatException, which is only logged.
	 */
	public ActionForward getSchedulerDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			JSONObject obj = PasswordExpiryHandler.getSchedulerDetails(scheduleId);
			obj.put("O365_ACCOUNTS",PasswordExpiryHandler.getAccountDetails());
			obj.put("ATTRIBUTES",PasswordExpiryHandler.getAttribute(scheduleId));
			obj.put("UI_COMPONENTS",PasswordExpiryHandler.getPasswordExpUIComponents());
			obj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
	        CommonUtil.setResponseText(response, obj.toString());
		} catch (Exception e) {
			 logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Fetches report rows for a schedule from the "O365PasswordExpNotifyDetails" table with a null
	 * account id, paged or filtered by the NAVIGATION_DETAILS JSON.
	 */
	public ActionForward getReportDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			JSONObject obj = PasswordExpiryHandler.getPasswordExpReportDetails(scheduleId, null, userId, navigationDetails,"O365PasswordExpNotifyDetails");
			JSONArray o365Accounts = PasswordExpiryHandler.getAccountDetails();
			obj.put("O365_ACCOUNTS",o365Accounts);
			CommonUtil.setResponseText(response, obj.toString());
		} catch (Exception e) {
			 logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Makes the same handler call as getReportDetails, but narrowed to one account and using a
	 * caller-supplied table name.
	 */
	public ActionForward getGroupAndDomain(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			// String.valueOf turns a missing TABLE_NAME into the four-letter text "null" rather
			// than a null reference.
			String tableName = String.valueOf(request.getParameter("TABLE_NAME"));
			
			JSONObject obj = PasswordExpiryHandler.getPasswordExpReportDetails(scheduleId, accountId , userId, navigationDetails,tableName);
	        CommonUtil.setResponseText(response, obj.toString());
		} catch (Exception e) {
			 logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Deletes the schedule through SchedulerUtil directly, not through PasswordExpiryHandler.
	 */
	public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {			
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			SchedulerUtil.deleteScheduler(scheduleId);
			status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_del_success"));
					
		}catch (Exception e) {
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_del_sch"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * SCHEDULE_ID is parsed and the credential read outside the try, so a bad id leaves the method
	 * as an exception with no response written. Both "already running" and "started" are reported
	 * under sSTATUS.
	 */
	public ActionForward runSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		JSONObject returnObj = new JSONObject();
		Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
		Long userId = AuthUtil.getUserCredential().getUserId();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {			
			// A schedule counts as running only when its id string maps to true; an absent or
			// false entry lets a new run start.
			if((PasswordExpiryTask.scheduleRunning.has(scheduleId.toString()))
				&&(PasswordExpiryTask.scheduleRunning.optBoolean(scheduleId.toString())))
			{
				status.put("sSTATUS",rb.getString("o365.admin.pass_exp.run_now.task.already_running"));
			}
			else
			{
		        PasswordExpiryHandler.updateLastRunTime(scheduleId);
		        PasswordExpiryTask.runTask(scheduleId);
		        status.put("sSTATUS",rb.getString("o365.admin.pass_exp.run_now.task.scheduled_and_sent_success"));
			}
		}catch (Exception e) {
			// On failure the flag is forced to false, so a later request is not refused as already
			// running. eSTATUS then carries the raw exception message, not localized text.
			PasswordExpiryTask.scheduleRunning.put(scheduleId.toString(), false);
			status.put("eSTATUS",e.getMessage());
			logger.log(Level.INFO,e.getMessage(),e);
		}
		// The refreshed schedule list is built outside the try, so an exception here exits without
		// writing a response.
		returnObj.put("SCHEDULE_DETAILS",PasswordExpiryHandler.getScheduleDetails(userId));
		returnObj.put("STATUS",status);
		CommonUtil.setResponseText(response, returnObj.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * ADMIN_STATUS is handed to SchedulerUtil.changeStatus as received.
	 */
	public ActionForward changeScheduleStatus(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try { 
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			String adminStatus = request.getParameter("ADMIN_STATUS");
			SchedulerUtil.changeStatus(scheduleId, adminStatus);
			status.put("sSTATUS",rb.getString("o365.admin.pass_exp.success_changed_sch_status"));
		}catch (Exception e) {
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_to_change_status"));
			logger.log(Level.INFO,e.getMessage(),e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * The handler writes the exported file to the response itself; this method adds nothing, and
	 * errors are only logged.
	 */
	public ActionForward exportReport(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			String fileType = request.getParameter("FILE_TYPE");
			JSONObject filters = new JSONObject(request.getParameter("FILTERS"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			PasswordExpiryHandler.exportPasswordExpNotifyDetail(scheduleId, userId, fileType, filters, response);
		} catch (Exception e) {
			 logger.log(Level.INFO,e.getMessage(),e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * An upload of size 0 produces an empty JSON object with no status key. Otherwise the stored
	 * name is the current millis, an underscore and the bare client name, so an upload of
	 * "C:/docs/notice.pdf" at millis 123 becomes "123_notice.pdf". That FILE_NAME is the value
	 * removeFileAttachment later receives.
	 */
	public ActionForward fileAttachment(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject responseObj = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			//fetching the file from the input 
			FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");
			if(browsedFile.getFileSize() != 0)
			{
				String serverHome = ProductHandler.INSTALL_LOCATION;
				String directory = new String(serverHome + ProductHandler.getRelativeWebappDirectory() + "PasswordExpiryNotification");
				// Only the final path segment of the client-supplied name is kept.
				String originalName = new File(browsedFile.getFileName()).getName();
				if(isServerExecutable(originalName))
				{
					// Throwing here sends the rejection through the catch, which reports
					// attach_err like any other failure.
					throw new Exception("Unsupported attachment type");
				}
				String fileName = System.currentTimeMillis() + "_" + originalName;
				PersonalizeHandler.storeFile(browsedFile, directory, fileName);
				String fileURL = ProductHandler.getDefaultWebappContext() + "PasswordExpiryNotification" + "/" + fileName;
				responseObj.put("FILE_NAME",fileName);
				responseObj.put("FILE_URL",fileURL);
		        responseObj.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
			} 
	    }catch (Exception e) {
	    	responseObj.put("eSTATUS",rb.getString("o365.admin.pass_exp.attach_err"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, responseObj.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * REMOVE_FILE_NAME is a JSON array of stored names, and each is reduced to its bare name and
	 * deleted from the attachment folder. For example, ["123_notice.pdf"] deletes
	 * <folder>/123_notice.pdf. The result of delete is not checked, so a missing file still
	 * reports success.
	 */
	public ActionForward removeFileAttachment(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{
	   JSONObject status = new JSONObject();
	   ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	   try
	   {				
				JSONArray fileArr = new JSONArray(request.getParameter("REMOVE_FILE_NAME"));
				for(int i =0;i< fileArr.length() ;i++)
				{
					if(fileArr.get(i) != null){
						// keep only the bare name so deletion stays inside the attachment directory
						String fileName = new File(fileArr.getString(i)).getName(); 
						String serverHome = ProductHandler.INSTALL_LOCATION;
						String directory = new String(serverHome + ProductHandler.getRelativeWebappDirectory() + "PasswordExpiryNotification");
						File file = new File(directory + File.separator + fileName);
						file.delete();
					}
				}
		        status.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
			
		} catch (Exception e) {
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.remove_file_err"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
