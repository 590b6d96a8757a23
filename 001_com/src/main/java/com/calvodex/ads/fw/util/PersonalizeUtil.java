package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reads the personal settings of the product's users (ADSPersonalizeSettings, ADMPUsersPersonal)
 * and its defaults (ADSSystemDefaults).
 */
public class PersonalizeUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	private static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";
	private static final String DEFAULT_TIME_FORMAT = "hh:mm a";

	/**
	 * The user's ADSPersonalizeSettings row (columns that hold a value), or an empty object.
	 */
	public static JSONObject getPersonalizeSettings(Long userId) {
		return firstRow("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/**
	 * The product-wide defaults (the ADSSystemDefaults row, columns that hold a value).
	 */
	public static JSONObject getDefaultSettings() {
		return firstRow("ADSSystemDefaults", null);
	}

	/**
	 * DATE_FORMAT, TIME_FORMAT and TIME_ZONE of the login (its ADMPUsersPersonal row); what it
	 * does not set reads as MMM dd, yyyy, hh:mm a and the zone of the personalize settings (else
	 * the server's).
	 */
	public static JSONObject getDateTimeFormat(Long loginId, HttpServletRequest request) {
		JSONObject personal = firstRow("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		JSONObject format = new JSONObject();
		format.put("DATE_FORMAT", personal.optString("DATE_FORMAT", DEFAULT_DATE_FORMAT));
		format.put("TIME_FORMAT", personal.optString("TIME_FORMAT", DEFAULT_TIME_FORMAT));
		String zone = personal.optString("TIME_ZONE", null);
		if (zone == null) {
			JSONObject settings = getDefaultSettings();
			zone = settings.optString("TIME_ZONE", TimeZone.getDefault().getID());
		}
		format.put("TIME_ZONE", zone);
		return format;
	}

	private static JSONObject firstRow(String table, Criteria criteria) {
		try {
			DataObject dobj = DataAccess.get(table, criteria);
			Row row = dobj.getFirstRow(table);
			if (row != null) {
				return JSONUtil.getRowAsJSON(row);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "PersonalizeUtil: cannot read " + table, e);
		}
		return new JSONObject();
	}
}
