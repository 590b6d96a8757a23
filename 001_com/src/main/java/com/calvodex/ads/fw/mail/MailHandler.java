package com.calvodex.ads.fw.mail;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and stores the SMTP settings of the product, one row of the ADSMailSettings table.
 * The settings are handed out as a JSONObject keyed by column name (SERVER_NAME, PORT,
 * USER_NAME, PASSWORD, CONNECTION_SECURITY_ID, FROM_MAIL_ID, ADMIN_MAIL_ID,
 * ENABLE_HTML_FORMAT), every value as a string, plus CONNECTION_SECURITY, the name of the
 * security id (SSL, TLS or None) that MailAction reads. Columns with no value are left out, so
 * an unconfigured product gives an empty object.
 */
public class MailHandler {
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String TABLE_NAME = "ADSMailSettings";

	/**
	 * Connection security ids and their names; 1 and 2 are the ids that CustomSMSProvider maps
	 * to SSL and TLS.
	 */
	private static final String[][] CONNECTION_SECURITIES = {
		{ "0", "None" },
		{ "1", "SSL" },
		{ "2", "TLS" }
	};

	public static JSONObject getMailSettings() throws Exception {
		JSONObject settings = new JSONObject();
		DataObject dataObject = DataAccess.get(TABLE_NAME, null);
		if (dataObject.isEmpty()) {
			return settings;
		}
		Row row = dataObject.getFirstRow(TABLE_NAME);
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			if (value != null) {
				settings.put(column.toUpperCase(), value.toString());
			}
		}
		String securityId = settings.optString("CONNECTION_SECURITY_ID", null);
		if (securityId != null) {
			String security = getConnectionSecurity().optString(securityId, null);
			if (security != null) {
				settings.put("CONNECTION_SECURITY", security);
			}
		}
		return settings;
	}

	/**
	 * Stores the given settings in the single settings row, creating it on first use. Keys that
	 * are no column of the table (such as CONNECTION_SECURITY) are skipped; a null value clears
	 * the column.
	 */
	public static void setMailSettings(JSONObject mailSettings) throws Exception {
		DataObject dataObject = DataAccess.get(TABLE_NAME, null);
		boolean isNew = dataObject.isEmpty();
		Row row = isNew ? new Row(TABLE_NAME) : dataObject.getFirstRow(TABLE_NAME);
		Iterator<String> keys = mailSettings.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (row.findColumn(key) < 0) {
				continue;
			}
			Object value = mailSettings.opt(key);
			row.set(key, (value == null || value == JSONObject.NULL) ? null : value.toString());
		}
		if (isNew) {
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} else {
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
		out.log(Level.INFO, "Mail settings saved, server " + mailSettings.optString("SERVER_NAME"));
	}

	/**
	 * The connection security choices, id to name.
	 */
	public static JSONObject getConnectionSecurity() throws Exception {
		JSONObject securities = new JSONObject();
		for (String[] security : CONNECTION_SECURITIES) {
			securities.put(security[0], security[1]);
		}
		return securities;
	}

	/**
	 * Mail counts as configured once a mail server is stored.
	 */
	public static boolean isMailConfigured() {
		try {
			return !"".equals(getMailSettings().optString("SERVER_NAME").trim());
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to read the mail settings", e);
			return false;
		}
	}
}
