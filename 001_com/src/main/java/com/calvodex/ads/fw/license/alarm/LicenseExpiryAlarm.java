/*
 * Decides whether a license-expiry reminder mail is due and sends it. constructMail reads the
 * license details and notification intervals from LicenseManager, picks the interval with
 * getNotificationDay, resolves the recipients and calls sendMail for license type codes R, T or F.
 * sendMail fills the subject and body from an HTML template or from resource-bundle patterns,
 * sends the mail and records the interval with LicenseManager. At -1 days it also stores
 * IS_EXPIRED_MAIL_SENT, which blocks every send branch on later runs while the flag is set. The
 * static amsExpiryDays links the two methods: constructMail sets it before sendMail reads it for
 * AMS mails.
 */
package com.calvodex.ads.fw.license.alarm;

import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This {@link LicenseExpiryAlarm} class is an utility class for handling license expiry mail.
 * 
 */
public class LicenseExpiryAlarm {

	static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Days to expire saved by constructMail when the expiry date is "never" and AMS is enabled.
	 * sendMail uses it for AMS mails instead of rereading the license details, and it keeps its
	 * last value between calls.
	 */
	private static Long amsExpiryDays = null;
	
	/**
	 * Reads IS_AMS_ENABLED from the product parameters; the value is false when the parameter is
	 * absent or not "true".
	 */
	public static JSONObject constructMail() {
		JSONObject status = new JSONObject();
		try {		
			out.log(Level.INFO, "License Expiry Task");
			Boolean isAMSEnabled = false;
			
			if(CommonUtil.getProductParamValue("IS_AMS_ENABLED") != null) {
				isAMSEnabled = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_AMS_ENABLED"));
			}
			status = constructMail(isAMSEnabled);
		}  catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return status;
	}
	

	/**
	 * Returns IS_MAIL_SENT and DAYS_TO_EXPIRE. Without notification intervals it returns only
	 * IS_MAIL_SENT as false, and on an exception it returns the status built so far.
	 */
	public static JSONObject constructMail(Boolean isAMSEnabled) {
		boolean isMailSent = false;
		String licenseSubject = null;
		String licenseBody = null;
		JSONObject status = new JSONObject();
		try {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject notificationInterval = LicenseManager.getNotificationInterval();
			if(notificationInterval == null)
			{
				status.put("IS_MAIL_SENT", false);
				return status;
			}
			String licenseTypeCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
			Long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : null;
			String selfProductName = CommonUtil.getProductName();
			String toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
			String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
			boolean isExpiredMailSent = mailSent == null? false: Boolean.parseBoolean(mailSent);
			
			if("never".equalsIgnoreCase(expiryDate) && isAMSEnabled)
			{
				amsExpiryDays = daysToExpire;
			}
			// The interval key to notify for; null means no interval is due now.
			Long expiryDay = getNotificationDay(notificationInterval, daysToExpire);
			// For any type code other than F, a stored expired flag is removed, but this run still
			// holds the old value and so takes no send branch.
			if(!licenseTypeCode.equals("F") && isExpiredMailSent) {
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "IS_EXPIRED_MAIL_SENT");
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			JSONObject settings = new JSONObject();
			// The admin address is appended to the license address unless the two are equal, so
			// license address A and admin address B give "A,B". LICENSE_ADMIN_MAIL, when set,
			// replaces both.
			if (mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.getString("ADMIN_MAIL_ID").equals(toAddress))
			{
				toAddress = toAddress == null ? mailSettings.getString("ADMIN_MAIL_ID") : toAddress + "," + mailSettings.getString("ADMIN_MAIL_ID");
			}
			String licenseAdmin = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
	
			if (licenseAdmin != null) {
				toAddress = licenseAdmin;
			}
			
			settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
			settings.put("TO_ADDRESSES", toAddress);

			// For type R a mail needs a due interval. A "never" expiry is mailed only when AMS is
			// enabled, using the AMS subject, body and saved day count.
			if(licenseTypeCode.equals("R") && !isExpiredMailSent && expiryDay != null)
			{				
				if(!"never".equalsIgnoreCase(expiryDate))
				{
					isMailSent = sendMail(notificationInterval, settings, expiryDay);
				}
				else if("never".equalsIgnoreCase(expiryDate) && isAMSEnabled)
				{
					isMailSent = sendMail(notificationInterval, settings, expiryDay, true);
				}
				
			}
			else if(licenseTypeCode.equals("T") && !isExpiredMailSent && toAddress!=null)
			{
				// The trial length is read for the first listed user from
				// lib/AdventNetLicense.xml, one directory above the working directory. No mail is
				// sent when the due interval equals that length, so a 30-day trial with a 30-day
				// interval is skipped.
				String serverHome = System.getProperty("user.dir");
				String existingLicenseFile = serverHome + File.separator + ".."
						+ File.separator;
				InputFileParser parse = new InputFileParser(existingLicenseFile
						+ "lib" + File.separator + "AdventNetLicense.xml");
				DataClass parseData = parse.getDataClass();
				User user = parseData
						.getUserObject((parseData.getUserList().get(0))
								.toString());
				String trialExpiryDays = user.getNumberOfDays();
				if(expiryDay != null && !trialExpiryDays.equalsIgnoreCase(String.valueOf(expiryDay)))
				{
					isMailSent = sendMail(notificationInterval, settings, expiryDay);
				}
			}
			else if(licenseTypeCode.equals("F") && !isExpiredMailSent && toAddress!=null)
			{
				if(expiryDay != null)
				{
					isMailSent = sendMail(notificationInterval, settings, expiryDay);

				}
			}
			
			status.put("IS_MAIL_SENT", isMailSent);
			status.put("DAYS_TO_EXPIRE", daysToExpire);
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return status;
	}

	/**
	 * Sends one reminder for the interval keyed by days and returns true once MailAction.sendMail
	 * has returned. A failure before that point is logged, gives false and leaves the interval
	 * unrecorded.
	 */
	private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days, Boolean isAms)
	{
		boolean isMailSent = false;
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getProductLocale());
			String selfProductName = CommonUtil.getProductName();
			String hostName = InetAddress.getLocalHost().getHostName();
			JSONObject intervals = notificationInterval.getJSONObject(String.valueOf(days));

			String licenseSubject = isAms ? intervals.getString("SUBJECT_AMS") : intervals.getString("SUBJECT");
			String licenseBody = isAms ? intervals.getString("CONTENT_AMS"): intervals.getString("CONTENT");
			Long daysToExpire = isAms ? amsExpiryDays : LicenseManager.getLicenseDetails().getLong("DAYS_TO_EXPIRE");
			
			// With the template switch on, the body is an HTML template filled with PRODUCT, DAYS
			// and PRODUCT_URL. Otherwise the bundle pattern receives the product name, days,
			// product URL, host name and recipients as arguments 0 to 4, and the subject pattern
			// receives the first four.
			if (CommonUtil.getProductParamValue("IS_LIC_EXPIRY_TEMPLATE_ENABLED")!=null && CommonUtil.getProductParamValue("IS_LIC_EXPIRY_TEMPLATE_ENABLED").equals("true"))
			{
				Long templateId = isAms ? intervals.getLong("TEMPLATE_ID_AMS") : intervals.getLong("TEMPLATE_ID");
				JSONObject params = new JSONObject();
				JSONObject serverDetails = CommonUtil.getServerDetails();
				params.put("PRODUCT", CommonUtil.getProductName());
				params.put("DAYS", daysToExpire);
				params.put("PRODUCT_URL", serverDetails.optString("PRODUCT_URL"));
				licenseBody = HtmlUtil.constructTemplate(params, templateId);
				settings.put("MESSAGE", licenseBody);
			} 
			else {
				settings.put("MESSAGE", MessageFormat.format(rb.getString(licenseBody), selfProductName, daysToExpire, CommonUtil.getProductURL(selfProductName), hostName, settings.getString("TO_ADDRESSES")));
			 }
			out.log(Level.INFO, "Remaining days for license expiry: " + daysToExpire);
			settings.put("SUBJECT", MessageFormat.format(rb.getString(licenseSubject), selfProductName, daysToExpire, CommonUtil.getProductURL(selfProductName), hostName));
			
			settings.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(settings);
			isMailSent = true;
			LicenseManager.setSentExpiryMail(days);
			// The expired flag is stored only at exactly -1 days.
			if(daysToExpire == -1)
			{
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return isMailSent;
	}
	
	private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days)
	{
		return sendMail(notificationInterval, settings, days, false);
	}
	
	/**
	 * Returns daysToExpire itself when it is an interval key, without checking that interval's
	 * IS_MAIL_SENT flag. Otherwise it returns the smallest unsent interval above daysToExpire:
	 * with keys 30, 15 and 7 and 10 days left it gives 15, or 30 if 15 was already sent. Null
	 * means no interval qualifies. A failure, such as a non-numeric key or a missing flag, is
	 * logged and the day found so far is returned.
	 */
	private static Long getNotificationDay(JSONObject notificationInterval, Long daysToExpire)
	{
		Long notificationDay = null;
		try{
			if(notificationInterval.has(String.valueOf(daysToExpire)))
			{
				return daysToExpire;
			}
			Long minday = Long.MAX_VALUE;
			for (@SuppressWarnings("unchecked")
			Iterator<String> keys = notificationInterval.keys(); keys.hasNext();)
			{
				String key = keys.next();
				JSONObject notificationDetails = notificationInterval.getJSONObject(key);
				Long days = Long.parseLong(key, 10);
				if(notificationDetails.getBoolean("IS_MAIL_SENT")) continue;
				if(days > daysToExpire && days < minday)
				{
					minday = days;
					notificationDay = minday;
				}
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return notificationDay;
	}
	

}
