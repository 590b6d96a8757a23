package com.calvodex.ads.fw.notificationsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mail addresses that receive a notification (for example LicenseExpiryNotification), kept
 * comma separated in ADSProductParams under NOTIFICATION_MAIL_IDS_ followed by the notification
 * name.
 */
public class NotificationSettingsHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String TABLE_NAME = "ADSProductParams";
	private static final String PARAM_PREFIX = "NOTIFICATION_MAIL_IDS_";

	/**
	 * The addresses of the notification, comma separated (null when none); with
	 * includeAdminMail the admin address of the mail settings is added.
	 */
	public static String getMailIdForNotification(String notificationName, boolean includeAdminMail) throws Exception {
		Set<String> mailIds = split(getStored(notificationName));
		if (includeAdminMail) {
			String adminMailId = MailHandler.getMailSettings().optString("ADMIN_MAIL_ID", "").trim();
			if (!adminMailId.equals("")) {
				mailIds.add(adminMailId);
			}
		}
		return mailIds.isEmpty() ? null : String.join(",", mailIds);
	}

	/**
	 * Stores the addresses of the notification. With includeAdminMail the admin address is left
	 * out of the stored list (it is added when read). With replace the list replaces the stored
	 * one, otherwise the new addresses are added to it.
	 */
	public static void setMailIdForNotification(String notificationName, String mailIds, boolean includeAdminMail, boolean replace) throws Exception {
		Set<String> result = replace ? new LinkedHashSet<String>() : split(getStored(notificationName));
		result.addAll(split(mailIds));
		if (includeAdminMail) {
			result.remove(MailHandler.getMailSettings().optString("ADMIN_MAIL_ID", "").trim());
		}
		String value = String.join(",", result);
		DataObject dataObject = DataAccess.get(TABLE_NAME, criteria(notificationName));
		if (dataObject.isEmpty()) {
			Row row = new Row(TABLE_NAME);
			row.set("PARAM_NAME", PARAM_PREFIX + notificationName);
			row.set("PARAM_VALUE", value);
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} else {
			Row row = dataObject.getFirstRow(TABLE_NAME);
			row.set("PARAM_VALUE", value);
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
		logger.log(Level.INFO, "Mail ids saved for the notification " + notificationName);
	}

	private static String getStored(String notificationName) throws Exception {
		DataObject dataObject = DataAccess.get(TABLE_NAME, criteria(notificationName));
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(TABLE_NAME, "PARAM_VALUE");
	}

	private static Criteria criteria(String notificationName) {
		return new Criteria(Column.getColumn(TABLE_NAME, "PARAM_NAME"), PARAM_PREFIX + notificationName, QueryConstants.EQUAL);
	}

	private static Set<String> split(String mailIds) {
		Set<String> result = new LinkedHashSet<String>();
		if (mailIds != null) {
			for (String mailId : mailIds.split(",")) {
				if (!mailId.trim().equals("")) {
					result.add(mailId.trim());
				}
			}
		}
		return result;
	}
}
