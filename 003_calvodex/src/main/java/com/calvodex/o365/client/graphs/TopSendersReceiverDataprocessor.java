/*
 * Turns tabular report rows into chart series of top senders and receivers. Rows are grouped by
 * their text identifier, and the sent and received counts per identifier become two series beside
 * a title series. The identifiers are then ordered by their descending sent-plus-received total,
 * and only the ten largest are kept. The result is an array of three arrays, each starting with a
 * label, whose remaining elements line up by position.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopSendersReceiverDataprocessor {

	public JSONArray getProcessedData(JSONArray allRows, ADSResourceBundle rb) throws Exception {

		JSONArray fin = new JSONArray();
		if (allRows != null && allRows.length() > 0) {
			JSONObject rowData = null;

			JSONArray tmpCols, columns, HCCols;
			JSONObject row, column, obj;
			String id;
			Object nxt;

			// The column count is taken from the first row and applied to every row, so each row
			// is expected to have at least that many columns.
			tmpCols = allRows.getJSONObject(0).getJSONArray("COLUMNS");

			HCCols = new JSONArray();

			int innnerLen = tmpCols.length();

			HashMap<String, JSONObject> hm = new HashMap<String, JSONObject>();

			for (int i = 0; i < allRows.length(); i++) {
				rowData = null;
				id = "";
				for (int j = 0; j < innnerLen; j++) {
					row = allRows.getJSONObject(i);
					columns = row.getJSONArray("COLUMNS");
					column = columns.getJSONObject(j);
					// A string value other than "-" is the row's identifier; when several such
					// columns exist, the last one wins. Numbers and "-" placeholders are stored
					// under their display name instead.
					if (column.get("COLUMN_DATA").getClass().toString().contains("String") && !column.getString("COLUMN_DATA").equalsIgnoreCase("-")) {
						id = column.getString("COLUMN_DATA");
					} else {
						if (rowData == null) {
							rowData = new JSONObject();
						}
						rowData.put(column.getString("COLUMN_DISPLAY_NAME"), column.get("COLUMN_DATA"));
					}
				}
				// For a repeated identifier the earlier row's values are copied over this row's.
				// Per display name the first seen value wins, and names found only in later rows
				// are added.
				if (hm.containsKey(id)) {
					JSONObject old = hm.get(id);
					Iterator<String> oldIt = old.keys();
					while (oldIt.hasNext()) {
						nxt = oldIt.next();
						rowData.put((String) nxt, old.get((String) nxt));
					}
				}
				// id starts as "", so rows without a text column group under the empty identifier;
				// rows with no numeric or "-" column are not stored.
				if (id != null & rowData != null) {
					hm.put(id, rowData);
				}
			}
			JSONArray upns = new JSONArray(), sc = new JSONArray(), rc = new JSONArray();
			upns.put("Title");
			sc.put(rb.getString("o365.reports.col_name.sent_count"));
			rc.put(rb.getString("o365.reports.col_name.received_count"));

			Set<String> keys = hm.keySet();
			String key;
			Iterator<String> itr = keys.iterator();

			while (itr.hasNext()) {
				key = itr.next();
				upns.put(key);
				obj = hm.get(key);
				// Counts are looked up by display names equal to these resource keys; a missing or
				// "-" count becomes 0.
				sc.put((obj.has("o365.reports.col_name.sent_count") && !obj.get("o365.reports.col_name.sent_count").toString().equalsIgnoreCase("-")) ? obj.get("o365.reports.col_name.sent_count") : 0);
				rc.put((obj.has("o365.reports.col_name.received_count") && !obj.get("o365.reports.col_name.received_count").toString().equalsIgnoreCase("-")) ? obj.get("o365.reports.col_name.received_count") : 0);
			}
			HCCols.put(upns);
			HCCols.put(sc);
			HCCols.put(rc);
			if (HCCols.length() > 0) {
				int innlen = HCCols.getJSONArray(0).length();
				JSONArray sums = new JSONArray();
				long suma;
				// i runs over identifiers (column 0 holds the label) and j over the two count
				// series, so each sum is sent plus received for one identifier.
				for (int i = 1; i < innlen; i++) {
					suma = 0L;
					for (int j = 1; j < HCCols.length(); j++) {
						suma += HCCols.getJSONArray(j).getLong(i);
					}
					sums.put(suma);
				}

				// sums[n] belongs to column n + 1 of HCCols, since column 0 holds the titles
				long tmp = 0L;
				Object temp;
				// Bubble sort in descending order: each pass moves the smallest remaining sum to
				// position i, and every swap of sums j-1 and j swaps columns j and j+1 in all
				// three series. Equal sums are not swapped, so ties keep the HashMap's iteration
				// order. For counts (5,1), (2,9), (0,3) the sums [6,11,3] become [11,6,3], and the
				// second identifier moves to the front.
				for (int i = sums.length() - 1; i >= 0; i--) {
					for (int j = 1; j <= i; j++) {
						if (sums.getLong(j - 1) < sums.getLong(j)) {
							tmp = sums.getLong(j - 1);
							sums.put(j - 1, sums.getLong(j));
							sums.put(j, tmp);
							for (int k = 0; k < HCCols.length(); k++) {
								temp = HCCols.getJSONArray(k).get(j);
								HCCols.getJSONArray(k).put(j, HCCols.getJSONArray(k).get(j + 1));
								HCCols.getJSONArray(k).put(j + 1, temp);
							}
						}
					}
				}
			}

			JSONArray inte;
			for (int i = 0; i < HCCols.length(); i++) {
				inte = HCCols.getJSONArray(i);
				JSONArray trimmedColumn = new JSONArray();
				// Indexes 0 to 10 keep the label plus the top ten identifiers; shorter series are
				// copied whole.
				for (int j = 0; j <= 10; j++) {
					if (j < inte.length()) {
						trimmedColumn.put(j, inte.get(j));
					}
				}
				fin.put(i, trimmedColumn);
			}
		}
		return fin;
	}
}
