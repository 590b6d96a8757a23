/*
 * Struts dispatch handlers for the password-expiry notification screens: loading settings, saving,
 * listing, running, deleting and enabling schedules, reading and exporting reports, and managing
 * mail attachments. Each method reads request parameters and delegates to static calls on
 * PasswordExpiryHandler, ServerHandler, SchedulerUtil or PasswordExpiryTask. The result goes to
 * the client as a JSON string through CommonUtil.setResponseText, and each method returns
 * mapping.findForward(null) rather than a named page. Status replies use sSTATUS for success and
 * eSTATUS for failure, with text from the default resource bundle. runSchedule reads and resets
 * the shared PasswordExpiryTask.scheduleRunning map, and the two attachment handlers work on the
 * same PasswordExpiryNotification folder.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.PasswordExpiryTask;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;

/**
 * DispatchAction picks which public method runs from a request parameter named in the Struts
 * mapping, so each method here is one client operation with the standard execute signature.
 */
public class PasswordExpiryAction extends DispatchAction
{

	public PasswordExpiryAction()
	{
	}

	/**
	 * Gathers everything the new-schedule form needs into one object. Attributes are fetched with
	 * a null schedule id, unlike getSchedulerDetails, which passes a real one. On any exception
	 * only a stack trace is printed and nothing is written, so the client gets an empty body.
	 */
	public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject returnObj = new org.json.JSONObject();
		try
		{
			org.json.JSONObject obj = com.calvodex.o365.server.admin.PasswordExpiryHandler.getPasswordExpUIComponents();
			org.json.JSONArray o365Accounts = com.calvodex.o365.server.admin.PasswordExpiryHandler.getAccountDetails();

			returnObj.put("O365_ACCOUNTS", o365Accounts);
			returnObj.put("UI_COMPONENTS", obj);
			returnObj.put("ATTRIBUTES", com.calvodex.o365.server.admin.PasswordExpiryHandler.getAttribute(null));
			returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
			returnObj.put("LICENSE_STATUS", PasswordExpiryHandler.getLicenseStatus());

			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, returnObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * SCHEDULE_PROPS must be a JSON object string; a parse failure lands in the catch and yields
	 * the generic failed-to-add message.
	 */
	public ActionForward createPasswordSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject status = new org.json.JSONObject();
		
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		
		try
		{
			org.json.JSONObject scheduleProps = new org.json.JSONObject(request.getParameter("SCHEDULE_PROPS"));
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
			
			// Unboxed in the if below, so a null from checkScheduleName would throw there and be
			// reported as a failed add.
			Boolean isNameAvailable = PasswordExpiryHandler.checkScheduleName(scheduleProps);

			if (isNameAvailable)
			{
				// The same createSchedule call serves both adding and editing; only the reply text
				// depends on whether SCHEDULE_ID is present.
				PasswordExpiryHandler.createSchedule(userId, scheduleProps);
				status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_added_success"));

				if(scheduleProps.has("SCHEDULE_ID"))
				{
					// put replaces the sSTATUS set just above, so an edit reports the update
					// message instead of the added message.
					status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_update_success"));
				}
			}
			else
			{
				status.put("eSTATUS",rb.getString("o365.admin.pass_exp.o365.schedule_already_avail"));
			}
		}
		catch (Exception e)
		{
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_to_add_sch"));
			e.printStackTrace();
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Lists the schedules for the logged-in user's id, plus mail settings and license status for
	 * the list page.
	 */
	public ActionForward getScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject returnObj = new org.json.JSONObject();
		try
		{
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();

			org.json.JSONArray arr = com.calvodex.o365.server.admin.PasswordExpiryHandler.getScheduleDetails(userId);

			returnObj.put("SCHEDULE_DETAILS", arr);
			
			returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
			returnObj.put("LICENSE_STATUS", PasswordExpiryHandler.getLicenseStatus());
			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, returnObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Loads one schedule for editing. A missing SCHEDULE_ID makes Long.parseLong throw
	 * NumberFormatException, which is caught and leaves the response empty. The handler's object
	 * is enriched with the same keys getSettings sends, but attributes are scoped to this schedule
	 * and license status is not added.
	 */
	public ActionForward getSchedulerDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));

			org.json.JSONObject obj = PasswordExpiryHandler.getSchedulerDetails(scheduleId);

			obj.put("O365_ACCOUNTS", PasswordExpiryHandler.getAccountDetails());
			obj.put("ATTRIBUTES", PasswordExpiryHandler.getAttribute(scheduleId));
			obj.put("UI_COMPONENTS", PasswordExpiryHandler.getPasswordExpUIComponents());
			obj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
			
			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, obj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Report view for a whole schedule: the account id is passed as null and the table is fixed to
	 * O365PasswordExpNotifyDetails. NAVIGATION_DETAILS must be a JSON object string.
	 */
	public ActionForward getReportDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
			org.json.JSONObject navigationDetails = new org.json.JSONObject(request.getParameter("NAVIGATION_DETAILS"));

			org.json.JSONObject obj = PasswordExpiryHandler.getPasswordExpReportDetails(scheduleId, null, userId, navigationDetails, "O365PasswordExpNotifyDetails");
			org.json.JSONArray o365Accounts = PasswordExpiryHandler.getAccountDetails();

			obj.put("O365_ACCOUNTS", o365Accounts);
			
			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, obj.toString());
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Same report call as getReportDetails, but narrowed to one ACCOUNT_ID and reading whichever
	 * table the client names.
	 */
	public ActionForward getGroupAndDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
			org.json.JSONObject navigationDetails = new org.json.JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			// String.valueOf on a missing parameter gives the four-letter text "null", not a null
			// reference, and that text is what reaches the handler.
			String tableName = String.valueOf(request.getParameter("TABLE_NAME"));

			org.json.JSONObject obj = PasswordExpiryHandler.getPasswordExpReportDetails(scheduleId, accountId, userId, navigationDetails, tableName);
			com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, obj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * The schedule is removed through the scheduler utility only; any failure, including a bad
	 * SCHEDULE_ID, becomes the failed-delete message.
	 */
	public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject status = new org.json.JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			SchedulerUtil.deleteScheduler(scheduleId);
			status.put("sSTATUS",rb.getString("o365.admin.pass_exp.sch_del_success"));
		}
		catch(Exception e)
		{
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_del_sch"));
			e.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Starts a schedule at once unless it is already marked running, then always answers with the
	 * refreshed schedule list and a status object.
	 */
	public ActionForward runSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject status = new org.json.JSONObject();
		org.json.JSONObject returnObj = new org.json.JSONObject();
		// Parsed outside the try, so a missing or non-numeric SCHEDULE_ID escapes the method as an
		// exception instead of a JSON error.
		Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
		Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			// The running flag is keyed by the id as text, for example "42"; a missing key or a
			// false value both let the run proceed.
			if((PasswordExpiryTask.scheduleRunning.has(scheduleId.toString())) && (PasswordExpiryTask.scheduleRunning.optBoolean(scheduleId.toString())))
			{
				status.put("sSTATUS",rb.getString("o365.admin.pass_exp.run_now.task.already_running"));
			}
			else
			{
				// The last-run time is recorded before the task is started.
				PasswordExpiryHandler.updateLastRunTime(scheduleId);
				PasswordExpiryTask.runTask(scheduleId);
				status.put("sSTATUS",rb.getString("o365.admin.pass_exp.run_now.task.scheduled_and_sent_success"));
			}
		}
		catch(Exception e)
		{
			// A failed start clears the flag so the schedule is not reported as already running on
			// the next request. Unlike the other handlers, the error text is the raw exception
			// message rather than bundle text.
			PasswordExpiryTask.scheduleRunning.put(scheduleId.toString(),false);
			status.put("eSTATUS",e.getMessage());
			e.printStackTrace();
		}

		// Outside the try, so a failure while reloading the list escapes the method and no reply
		// is written.
		returnObj.put("SCHEDULE_DETAILS",com.calvodex.o365.server.admin.PasswordExpiryHandler.getScheduleDetails(userId));
		returnObj.put("STATUS", status);
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, returnObj.toString());
		return mapping.findForward(null);
	}

	/**
	 * ADMIN_STATUS is passed unchanged to SchedulerUtil.changeStatus; a missing value is not
	 * checked here.
	 */
	public ActionForward changeScheduleStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject status = new org.json.JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			String adminStatus = request.getParameter("ADMIN_STATUS");

			SchedulerUtil.changeStatus(scheduleId, adminStatus);
			status.put("sSTATUS",rb.getString("o365.admin.pass_exp.success_changed_sch_status"));
		}
		catch(Exception e)
		{
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.failed_to_change_status"));
			e.printStackTrace();
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * The handler writes the export straight into the response, so no JSON status is added; on
	 * failure only a stack trace is printed. FILTERS must be a JSON object string.
	 */
	public ActionForward exportReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			String fileType = request.getParameter("FILE_TYPE");
			org.json.JSONObject filters = new org.json.JSONObject(request.getParameter("FILTERS"));
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
			PasswordExpiryHandler.exportPasswordExpNotifyDetail(scheduleId, userId, fileType, filters, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Stores an uploaded attachment for notification mails. The form must be a DynaActionForm with
	 * an UPLOADED_FILE entry; a cast failure becomes the attach error. A zero-size upload is not
	 * an error and returns an empty JSON object.
	 */
	public ActionForward fileAttachment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject responseObj = new org.json.JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{	
			FormFile browsedFile = (FormFile)((org.apache.struts.action.DynaActionForm) form).get("UPLOADED_FILE");
			if(browsedFile.getFileSize() != 0)
			{
				String serverHome = System.getProperty("user.dir");
				String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "webclient" + File.separator + "PasswordExpiryNotification");
				// The millisecond clock prefix keeps repeated uploads of one name apart. For
				// example, notice.pdf uploaded when the clock reads 1234 is stored as
				// 1234_notice.pdf. Taking getName() drops any directory part the client sent.
				String fileName = System.currentTimeMillis() + "_" + new File(browsedFile.getFileName()).getName();

				PersonalizeHandler.storeFile(browsedFile, directory, fileName);

				// Built with File.separator, so on Windows the returned URL contains a backslash.
				String fileURL = "PasswordExpiryNotification" + File.separator + fileName;

				responseObj.put("FILE_NAME", fileName);
				responseObj.put("FILE_URL", fileURL);
				responseObj.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
			}
		}
		catch(Exception e)
		{
			responseObj.put("eSTATUS",rb.getString("o365.admin.pass_exp.attach_err"));
			e.printStackTrace();
		}

		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObj.toString());
		return mapping.findForward(null);
	}

	/**
	 * REMOVE_FILE_NAME must be a JSON array of names as returned in FILE_NAME by fileAttachment.
	 */
	public ActionForward removeFileAttachment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		org.json.JSONObject status = new org.json.JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			org.json.JSONArray fileArr =new org.json.JSONArray(request.getParameter("REMOVE_FILE_NAME"));

			for (int i = 0; i < fileArr.length(); i++)
			{
				if(fileArr.get(i) != null)
				{
					// keep only the base name so the delete stays inside the attachment folder
					String fileName = new File(fileArr.getString(i)).getName();
					String serverHome = System.getProperty("user.dir");
					String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "webclient" + File.separator + "PasswordExpiryNotification");
					File file = new File(directory + File.separator + fileName);
					// The boolean from delete is not checked, so a name that matches no file still
					// counts toward success.
					file.delete();
				}
			}
			// Success is reported once after the loop; any exception while parsing or deleting
			// stops the loop and reports remove_file_err instead.
			status.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
		}
		catch(Exception e)
		{
			status.put("eSTATUS",rb.getString("o365.admin.pass_exp.remove_file_err"));
			e.printStackTrace();
		}

		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
