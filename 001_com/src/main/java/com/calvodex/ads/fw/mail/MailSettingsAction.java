/*
 * Serves the mail-server settings page through Struts dispatch handlers that write JSON straight
 * into the response. One handler returns the stored settings without the password. Another builds
 * server properties from request parameters and sends a message through MailAction. The third
 * stores those parameters through MailHandler and then runs a database synchronization. The send
 * and save handlers both call isSameServer to decide when a password left out of the request may
 * be taken from the stored settings, and they report the outcome as an sSTATUS or eSTATUS entry.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class MailSettingsAction extends DispatchAction 
{
	/**
	 * Answers with an object holding the stored settings under MAIL_SETTINGS. On any failure it
	 * answers with status 500 and writes nothing into the body.
	 */
	public ActionForward getMailSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception 
	{
		JSONObject mailSettings = new JSONObject();
		try 
		{
			JSONObject settings = MailHandler.getMailSettings();
			// Keeps the password out of the reply. This is why the form can send no PASSWORD when
			// the user leaves it unchanged.
			settings.remove("PASSWORD");
			mailSettings.put("MAIL_SETTINGS", settings);
			response.getWriter().write(mailSettings.toString());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Returning null tells Struts the response is already written, so no forward is followed.
		return null;
	}
	/**
	 * Sends one message using the settings typed into the form rather than the stored ones. The
	 * form's settings can therefore be tried before they are saved.
	 */
	public ActionForward sendTestMail(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mailSettings = new JSONObject();
		JSONObject serverProps = new JSONObject();
		JSONObject mailStatus = new JSONObject();
		try 
		{
			serverProps.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			serverProps.put("PORT", request.getParameter("PORT"));
			serverProps.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
			JSONObject currentMailSettings = MailHandler.getMailSettings();
			String userName = request.getParameter("USER_NAME");
			String password = request.getParameter("PASSWORD");
			// The form leaves the password out when it is unchanged. The stored password is reused
			// only if the user name matches exactly and the server name matches ignoring case;
			// otherwise it stays null, as it does when nothing is stored yet.
			if (password == null && userName != null && userName.toString().equals(currentMailSettings.optString("USER_NAME", null)) && isSameServer(request, currentMailSettings)) {
				password = currentMailSettings.optString("PASSWORD", null);
			}
			serverProps.put("USER_NAME", userName);
			serverProps.put("PASSWORD", password);
			serverProps.put("CONNECTION_SECURITY_ID", request.getParameter("CONNECTION_SECURITY_ID"));
			if(request.getParameter("CONNECTION_SECURITY")!= null)
			{
				serverProps.put("CONNECTION_SECURITY", request.getParameter("CONNECTION_SECURITY"));
			}
			serverProps.put("ENABLE_HTML_FORMAT", request.getParameter("ENABLE_HTML_FORMAT"));
			// The recipient is the admin address taken from the form.
			mailSettings.put("TO_ADDRESSES", request.getParameter("ADMIN_MAIL_ID"));
			// A missing IS_TEST_MAIL counts as a test mail. Any value other than "true", ignoring
			// case, selects the regular subject and message. For example, "TRUE" gives the test
			// text and "yes" gives the regular text.
			boolean isTestMail = request.getParameter("IS_TEST_MAIL") != null ? "true".equalsIgnoreCase(request.getParameter("IS_TEST_MAIL")) : true;
			mailSettings.put("SUBJECT", isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_subject") : rb.getString("ads.admin.server_settings.mail_settings.subject"));
			mailSettings.put("MESSAGE", isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message") : rb.getString("ads.admin.server_settings.mail_settings.message"));
			MailAction.sendMail(mailSettings, serverProps);
			mailStatus.put("sSTATUS",rb.getString("ads.admin.server_settings.mail_settings.sent_success"));
		} 
		catch (Exception e) 
		{
			// The exception message follows the localized failure text, so the page can show the
			// reason.
			mailStatus.put("eSTATUS",rb.getString("ads.admin.server_settings.mail_settings.send_fail")+ " " + e.getMessage());
			e.printStackTrace();
		}
		response.getWriter().write(mailStatus.toString());
		return mapping.findForward(null);
	}
	/**
	 * Stores the submitted settings and then synchronizes the database.
	 */
	public ActionForward saveMailSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mailStatus = new JSONObject();
		JSONObject mailsetting = new JSONObject();
		try 
		{
			mailsetting.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			mailsetting.put("PORT", request.getParameter("PORT"));
			JSONObject currentMailSettings = MailHandler.getMailSettings();
			String userName = request.getParameter("USER_NAME");
			String password = request.getParameter("PASSWORD");
			// This uses the same password-reuse rule as sendTestMail.
			if (password == null && userName != null && userName.toString().equals(currentMailSettings.optString("USER_NAME", null)) && isSameServer(request, currentMailSettings)) {
				password = currentMailSettings.optString("PASSWORD", null);
			}
			mailsetting.put("USER_NAME", userName);
			mailsetting.put("PASSWORD", password);
			mailsetting.put("CONNECTION_SECURITY_ID", request.getParameter("CONNECTION_SECURITY_ID"));
			mailsetting.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
			mailsetting.put("ADMIN_MAIL_ID", request.getParameter("ADMIN_MAIL_ID"));
			mailsetting.put("ENABLE_HTML_FORMAT", request.getParameter("ENABLE_HTML_FORMAT"));
			MailHandler.setMailSettings(mailsetting);
			// The success message is set before synchronizing. If synchronize throws, the reply
			// carries both sSTATUS and eSTATUS.
			mailStatus.put("sSTATUS",rb.getString("ads.admin.server_settings.mail_settings.success"));
			DBSynchronizer dbSyncronizer = new DBSynchronizer();
			dbSyncronizer.synchronize(true);
			
		} catch (Exception e)
		{
			mailStatus.put("eSTATUS",rb.getString("ads.admin.server_settings.mail_settings.fail") + e.getMessage());
			e.printStackTrace();
		}
		response.getWriter().write(mailStatus.toString());
		return mapping.findForward(null);
	}

	/**
	 * A missing SERVER_NAME parameter never matches. Otherwise the names are compared ignoring
	 * case, so "Smtp.Host" matches a stored "smtp.host".
	 */
	private static boolean isSameServer(HttpServletRequest request, JSONObject currentMailSettings)
	{
		String serverName = request.getParameter("SERVER_NAME");
		return serverName != null && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME"));
	}

}
