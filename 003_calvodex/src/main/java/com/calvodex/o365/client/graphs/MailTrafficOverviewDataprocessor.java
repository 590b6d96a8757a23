/*
 * Turns column-oriented mail traffic data into chart series: one row of unique dates, plus four
 * rows of per-date totals for good and spam mail, inbound and outbound. Each inner array of
 * mergedData is a column whose element 0 is its header. Columns are found by matching headers
 * against localized names, but dates are always read from the first column. All result rows share
 * one index space: position 0 holds the header or series name, and position j holds the value for
 * date j.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONArray;

public class MailTrafficOverviewDataprocessor {

	public JSONArray getProcessedData(JSONArray mergedData, ADSResourceBundle rb) throws Exception {
		int domainIndex = -1;
		int countIndex = -1;
		int eventIndex = -1;
		int directionIndex = -1;
		int dateIndex = -1;
		// If several columns match a header, the last one wins. The direction, event type, message
		// count and domain headers must all be present, or getJSONArray(-1) below throws.
		for (int i = 0; i < mergedData.length(); i++) {
			if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase("o365.reports.col_name.date")) {
				dateIndex = i;
			}
			if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.direction"))) {
				directionIndex = i;
			}
			if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.event_type"))) {
				eventIndex = i;
			}
			if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.message_count"))) {
				countIndex = i;
			}
			if (mergedData.getJSONArray(i).getString(0).equalsIgnoreCase(rb.getString("o365.reports.col_name.domain"))) {
				domainIndex = i;
			}
		}
		JSONArray tS = new JSONArray();
		if (mergedData.length() > 0) {
		    JSONArray dates = mergedData.getJSONArray(0);
		    JSONArray uDates = new JSONArray();
		    // Removes duplicates case-insensitively in first-seen order. The header at index 0 is
		    // kept too, so it lines up with the series names; a date column [H, d1, d1, d2] gives
		    // [H, d1, d2].
		    for (int i = 0; i < dates.length(); i++) {
		        boolean pre = false;
                for (int j = 0; j < uDates.length(); j++) {
                    if (dates.getString(i).equalsIgnoreCase(uDates.getString(j))) {
                        pre = true;
                        break;
                    }
                }
                if (pre == false) {
                    uDates.put(dates.get(i));
                }
            }
		    tS.put(uDates);
		    //			Series names
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.good_in")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.good_out")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.spam_in")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.spam_out")));

			// Series rows start with only their name, so isNull is true for every later index, and
			// they are padded with zeros to the date row's length. The date row has no nulls and
			// stays unchanged.
			for (int l = 0; l < tS.length(); l++) {
				JSONArray inn = tS.getJSONArray(l);
				for (int j = 0; j < tS.getJSONArray(0).length(); j++) {
					if (inn.isNull(j)) {
						inn.put(j, 0);
					}
				}
			}
			// Starts at 1 to skip the headers. Rows whose domain is "-" are not counted in any
			// series.
			for (int i = 1; i < mergedData.getJSONArray(0).length(); i++) {
				for (int j = 0; j < tS.getJSONArray(0).length(); j++) {
					if (tS.getJSONArray(0).getString(j).equalsIgnoreCase(mergedData.getJSONArray(0).get(i).toString()) && !mergedData.getJSONArray(domainIndex).get(i).toString().equalsIgnoreCase("-")) {
						if (mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("inbound") && mergedData.getJSONArray(eventIndex).get(i).toString().equalsIgnoreCase("goodmail")) {
							// For example, a d1 row with direction inbound, event goodmail and
							// count 5 adds 5 to tS[1] at d1's index.
							tS.getJSONArray(1).put(j, tS.getJSONArray(1).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						} else if (mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("outbound") && mergedData.getJSONArray(eventIndex).get(i).toString().equalsIgnoreCase("goodmail")) {
							tS.getJSONArray(2).put(j, tS.getJSONArray(2).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						} else if (mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("inbound") && mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 4).equalsIgnoreCase("spam") && !mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 5).equalsIgnoreCase("spam_")) {
							tS.getJSONArray(3).put(j, tS.getJSONArray(3).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						} else if (mergedData.getJSONArray(directionIndex).get(i).toString().equalsIgnoreCase("outbound") && mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 4).equalsIgnoreCase("spam") && !mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 5).equalsIgnoreCase("spam_")) {
							tS.getJSONArray(4).put(j, tS.getJSONArray(4).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						}
					}
				}
			}

		}
		return tS;
	}
}
