package com.calvodex.ads.fw.dbsync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log of published sync rows of this run, each under an increasing event index. The
 * indexes start from the time of the start (in milliseconds), so indexes of a later run are
 * higher than those of an earlier one.
 */
public class DBSyncLogHandler {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static final List<JSONObject> events = new ArrayList<JSONObject>();
	private static long latestIndex = System.currentTimeMillis();

	/** Adds a row (MODULE_NAME, OPERATION, COLUMNS) to the log and returns its index. */
	public static synchronized long addEvent(JSONObject row) {
		latestIndex++;
		JSONObject event = new JSONObject(row.toString());
		event.put("EVENT_INDEX", latestIndex);
		events.add(event);
		out.log(Level.FINE, "DBSync event " + latestIndex + " : " + row.optString("MODULE_NAME"));
		return latestIndex;
	}

	/** The index of the latest event (the start index when nothing was published yet). */
	public static synchronized Long getLatestIndex() {
		return latestIndex;
	}

	/** The events after the given index, oldest first. */
	public static synchronized JSONArray getEvents(long afterIndex) {
		JSONArray result = new JSONArray();
		for (JSONObject event : events) {
			if (event.getLong("EVENT_INDEX") > afterIndex) {
				result.put(event);
			}
		}
		return result;
	}
}
