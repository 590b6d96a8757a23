/*
 * Builds a top-users chart table from report rows. In each row, a string column other than "-"
 * becomes the user key, and the remaining columns are collected by display name; rows that share a
 * key are merged. The method then forms three parallel arrays, each headed by a label: user names,
 * sent counts and received counts. These are ordered by the combined count and cut to the label
 * plus ten entries.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopSendersReceiverDataprocessor {
	public JSONArray getProcessedData(JSONArray allRows) throws Exception {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONArray fin = new JSONArray();
		if (allRows != null && allRows.length() > 0) {
			JSONArray tmpCols;
			JSONObject rowData = null;
			tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");
			JSONArray HCCols = new JSONArray();
			int innnerLen = tmpCols.length();
			HashMap<String, JSONObject> hm = new HashMap<String, JSONObject>();
			// Within a row, the last qualifying string column wins as the id. Every other column,
			// including "-" strings and numbers, goes into rowData keyed by COLUMN_DISPLAY_NAME.
			// Every row is read using the column count of the first row.
			for (int i = 0; i < allRows.length(); i++) {
				rowData = null;
				String id = "";
				for (int j = 0; j < innnerLen; j++) {
					JSONObject row = allRows.getJSONObject(i);
					JSONArray columns = row.getJSONArray("COLUMNS");
					JSONObject column = columns.getJSONObject(j);
					if (column.get("COLUMN_DATA").getClass().toString().contains("String")
							&& !column.getString("COLUMN_DATA").equalsIgnoreCase("-")) {
						id = column.getString("COLUMN_DATA");
						continue;
					} else {
						if (rowData == null) {
							rowData = new JSONObject();
						}
						rowData.put(column.getString("COLUMN_DISPLAY_NAME"),
								column.get("COLUMN_DATA"));
					}

				}
				// For a repeated id, values from the earlier row overwrite same-named values in
				// this row, so the map holds one merged object per user.
				if (hm.containsKey(id)) {

					JSONObject old = hm.get(id);
					Iterator<String> oldIt = old.keys();
					while (oldIt.hasNext()) {
						String nxt = oldIt.next();
						rowData.put(nxt, old.get(nxt));
					}
				}
				if (id != null & rowData != null)
					hm.put(id, rowData);
			}
			JSONArray upns = new JSONArray();
			JSONArray sc = new JSONArray();
			JSONArray rc = new JSONArray();
			upns.put("Title");
			sc.put(rb.getString("o365.reports.col_name.sent_count"));
			rc.put(rb.getString("o365.reports.col_name.received_count"));
			Set<String> keys = hm.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				upns.put(key);
				JSONObject obj = hm.get(key);
				// A missing or "-" count becomes 0, so each user adds one value to both arrays and
				// all three arrays keep equal length. HashMap iteration order is not defined, so
				// users appear in no particular order before the sort.
				sc.put(obj.has("o365.reports.col_name.sent_count")
						&& !obj.get("o365.reports.col_name.sent_count").toString()
								.equalsIgnoreCase("-")
								? obj.get("o365.reports.col_name.sent_count") : 0);
				rc.put(obj.has("o365.reports.col_name.received_count")
						&& !obj.get("o365.reports.col_name.received_count").toString()
								.equalsIgnoreCase("-")
								? obj.get("o365.reports.col_name.received_count") : 0);
			}
			HCCols.put(upns);
			HCCols.put(sc);
			HCCols.put(rc);

			if (HCCols.length() > 0) {
				int innlen = HCCols.getJSONArray(0).length();
				JSONArray sums = new JSONArray();
				// sums[i-1] is the sent plus received total for the user at position i. For
				// example, 5 sent and 3 received give 8.
				for (int i = 1; i < innlen; i++) {
					long suma = 0;
					for (int j = 1; j < HCCols.length(); j++)

						suma += HCCols.getJSONArray(j).getLong(i);
					sums.put(suma);
				}
				// Bubble sort into descending order of the totals. Each swap of sums also moves
				// the matching entries of every array.
				for (int i = sums.length() - 1; i >= 0; i--) {
					for (int j = 1; j <= i; j++) {
						if (sums.getLong(j - 1) < sums.getLong(j)) {
							long tmp = sums.getLong(j - 1);
							sums.put(j - 1, sums.getLong(j));
							sums.put(j, tmp);
							for (int k = 0; k < HCCols.length(); k++) { // swap
																		// elements
																		// of
																		// each
																		// array
																		// according
																		// to
																		// sums
								Object temp = HCCols.getJSONArray(k).get(j);
								HCCols.getJSONArray(k).put(j,
										HCCols.getJSONArray(k).get(j + 1));
								HCCols.getJSONArray(k).put(j + 1, temp);
							}
						}
					}
				}
			}
			// Keeps indices 0 to 10, which is the label plus at most ten users.
			for (int i = 0; i < HCCols.length(); i++) {
				JSONArray inte = HCCols.getJSONArray(i);
				JSONArray tmp = new JSONArray();
				for (int j = 0; j <= 10; j++) {
					if (j < inte.length())
						tmp.put(j, inte.get(j));
				}
				fin.put(i, tmp);
			}
		}
		return fin;
	}
}
