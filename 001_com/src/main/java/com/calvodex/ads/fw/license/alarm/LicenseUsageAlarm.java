/*
 * Sends a license usage mail when the usage handler has a message to report. It needs the
 * LICENSE_UTIL_IMPL product parameter, plus a parameter table from LicenseUsageHandler whose
 * status is not "stats" and whose template id is non-zero. It also needs an available attempt and
 * an enabled mailer row. Recipients come from the usage row, or else from the license and admin
 * addresses, and LICENSE_ADMIN_MAIL overrides both. The body is an HTML template, and the schedule
 * advances only after the mail is sent.
 */
package com.calvodex.ads.fw.license.alarm;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseUsageAlarm {

	static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Returns true only when the mail was sent and the schedule updated; every skip or failure
	 * gives false.
	 */
	public static Boolean constructMail() {
		Boolean isMailSent = false;
		try {
			if(CommonUtil.getProductParamValue("LICENSE_UTIL_IMPL") == null) return isMailSent;
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String PRODUCT_NAME = CommonUtil.getProductName();
			String paramMessage;
			String licenseUsageKey;
			String subject,toAddress=null;
			Long templateId = 0L;
			JSONObject paramJSON;
			JSONObject jsonLicenseUsage;
			JSONObject settings;
			JSONObject templateParams;
			
			
			paramJSON = LicenseUsageHandler.getLicenseParamMessage();
			if (paramJSON.has("PARAM_TABLE")) {
				paramMessage = paramJSON.getString("PARAM_TABLE");
				licenseUsageKey = paramJSON.getString("PROP_STATUS");
				templateId = paramJSON.getLong("TEMPLATE_ID");

				if (licenseUsageKey.equals("stats")
						|| paramMessage == null || templateId==0) {
					return isMailSent;
				}
				
				jsonLicenseUsage = LicenseUsageHandler.getLicenseUsageRow();
				Boolean isAttemptAvailable = LicenseUsageHandler.getAttemptStatus();
				// A usage row without IS_ENABLED counts as disabled.
				Boolean isMailerEnabled = jsonLicenseUsage.has("IS_ENABLED") ? jsonLicenseUsage.getBoolean("IS_ENABLED") : false;
				
				if (!isAttemptAvailable || !isMailerEnabled) {
					return isMailSent;
				}
				
				// The subject key ends with the status, so each status needs its own bundle entry.
				subject = MessageFormat.format(rb.getString("ads.mail.license_usage.subject."+licenseUsageKey),PRODUCT_NAME);
				out.log(Level.INFO,"Configuring Usage Mailer");

			} else {
				out.log(Level.INFO,"Param Table not constructed");
				return false;
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			// An address in the usage row wins. Otherwise the license address and the mail-server
			// admin address are joined with a comma, unless the two are equal.
			if (jsonLicenseUsage.has("ADMIN_MAIL_ID")) {
				toAddress = jsonLicenseUsage.getString("ADMIN_MAIL_ID");
			} else {
				toAddress = LicenseManager.getLicenseDetails().has(
						"LICENSE_MAIL_ID") ? LicenseManager.getLicenseDetails()
						.getString("LICENSE_MAIL_ID") : null;
				
				if (mailSettings.has("ADMIN_MAIL_ID")
						&& !mailSettings.getString("ADMIN_MAIL_ID").equals(
								toAddress)) {
					toAddress = toAddress == null ? mailSettings
							.getString("ADMIN_MAIL_ID")
							: toAddress + ","
									+ mailSettings.getString("ADMIN_MAIL_ID");
				}
			}
			
			String licenseAdmin = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");

			if (licenseAdmin != null) {
				toAddress = licenseAdmin;
			}
			templateParams = new JSONObject();
			settings = new JSONObject();
			JSONObject serverDetails = CommonUtil.getServerDetails();
			templateParams.put("PRODUCT", PRODUCT_NAME);
			templateParams.put("PARAM_MESSAGE", paramMessage);
			templateParams.put("PRODUCT_URL", serverDetails.optString("PRODUCT_URL"));
			String template = HtmlUtil.constructTemplate(templateParams, templateId);
			out.log(Level.FINE, "Mail Template:",template);
			settings.put("MESSAGE", template);
			settings.put("FROM_MAIL_ID",
					mailSettings.getString("FROM_MAIL_ID"));
			settings.put("TO_ADDRESSES", toAddress);
			settings.put("SUBJECT", subject);
			settings.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(settings);
			// The schedule moves on only after MailAction.sendMail returns, so a failed send
			// leaves it unchanged.
			LicenseUsageHandler.updateSchedule();
			isMailSent = true;

		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return isMailSent;
	}


}
