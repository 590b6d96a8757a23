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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The business hours of a user (ADSBusinessHours row), which reports use to keep to events of
 * working time.
 */
public class BusinessHoursHandler {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * DAYS (the working days, 1 = Sunday .. 7 = Saturday), FROM_TIME and TO_TIME (hours 0..24)
	 * and TIME_ZONE. A user with no row of their own has the row of user 0 (the product's), and
	 * without that Monday to Friday, 9 to 18, in the server's zone.
	 */
	public static JSONObject getBusinessHours(Long userId) {
		JSONObject hours = read(userId);
		if (hours == null) {
			hours = read(0L);
		}
		if (hours == null) {
			hours = new JSONObject();
			hours.put("DAYS", new JSONArray(new int[] {2, 3, 4, 5, 6}));
			hours.put("FROM_TIME", 9);
			hours.put("TO_TIME", 18);
			hours.put("TIME_ZONE", TimeZone.getDefault().getID());
		}
		return hours;
	}

	private static JSONObject read(Long userId) {
		try {
			DataObject dobj = DataAccess.get("ADSBusinessHours",
					new Criteria(Column.getColumn("ADSBusinessHours", "USER_ID"), userId, QueryConstants.EQUAL));
			Row row = dobj.getFirstRow("ADSBusinessHours");
			if (row == null) {
				return null;
			}
			JSONObject hours = new JSONObject();
			Object days = row.get("DAYS");
			hours.put("DAYS", days == null ? new JSONArray() : new JSONArray(days.toString()));
			hours.put("FROM_TIME", ((Number) row.get("FROM_TIME")).intValue());
			hours.put("TO_TIME", ((Number) row.get("TO_TIME")).intValue());
			hours.put("TIME_ZONE", row.get("TIME_ZONE") == null ? TimeZone.getDefault().getID() : row.get("TIME_ZONE"));
			return hours;
		} catch (Exception e) {
			out.log(Level.INFO, "BusinessHoursHandler: cannot read the business hours of " + userId, e);
			return null;
		}
	}
}
