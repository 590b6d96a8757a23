/*
 * Turns column-oriented mail traffic data into four per-date series for a chart. mergedData is a
 * list of columns, and each column begins with its header text. The headers locate the direction,
 * event type, message count and domain columns, and the first column supplies the dates. In the
 * result, the first array holds the distinct dates and the next four hold the good inbound, good
 * outbound, spam inbound and spam outbound totals; each of those four starts with its localized
 * series name.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import org.json.JSONArray;

public class MailTrafficOverviewDataprocessor {
	public JSONArray getProcessedData(JSONArray mergedData) throws Exception {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		int domainIndex = -1;
		int countIndex = -1;
		int eventIndex = -1;
		int directionIndex = -1;
		int dateIndex = -1;

		// Element 0 of each column is its header, compared case-insensitively with the localized
		// names. A later column with the same header overwrites the index found earlier.
		for (int i = 0; i < mergedData.length(); i++) {
			if (mergedData.getJSONArray(i).getString(0)
					.equalsIgnoreCase("o365.reports.col_name.date"))
				dateIndex = i;
			if (mergedData.getJSONArray(i).getString(0)
					.equalsIgnoreCase(rb.getString("o365.reports.col_name.direction")))
				directionIndex = i;
			if (mergedData.getJSONArray(i).getString(0)
					.equalsIgnoreCase(rb.getString("o365.reports.col_name.event_type")))
				eventIndex = i;
			if (mergedData.getJSONArray(i).getString(0)
					.equalsIgnoreCase(rb.getString("o365.reports.col_name.message_count")))
				countIndex = i;
			if (mergedData.getJSONArray(i).getString(0)
					.equalsIgnoreCase(rb.getString("o365.reports.col_name.domain")))
				domainIndex = i;
		}
		JSONArray tS = new JSONArray();
		// With no columns the method returns an empty array.
		if (mergedData.length() > 0) {
			JSONArray dates = mergedData.getJSONArray(0);
			JSONArray uDates = new JSONArray();
			// collect the distinct dates
			for (int i = 0; i < dates.length(); i++) {
				boolean pre = false;
				for (int j = 0; j < uDates.length(); j++) {
					if (dates.getString(i).equalsIgnoreCase(uDates.getString(j))) {
						pre = true;
						break;
					}
				}
				if (!pre)
					uDates.put(dates.get(i));
			}
			tS.put(uDates);
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.good_in")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.good_out")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.spam_in")));
			tS.put(new JSONArray().put(rb.getString("o365.charts.series_name.spam_out")));
			// Pads every series with zeros up to the length of the dates array, so getLong can
			// read any date position. For example, a header plus 3 dates gives length 4, and each
			// series becomes [name, 0, 0, 0].
			for (int l = 0; l < tS.length(); l++) {
				JSONArray inn = tS.getJSONArray(l);
				for (int j = 0; j < tS.getJSONArray(0).length(); j++)
					if (inn.isNull(j))
						inn.put(j, 0);
			}

			// Element 0 of each column is the header, so data rows start at 1.
			for (int i = 1; i < mergedData.getJSONArray(0).length(); i++) // skip
																			// the
																			// first
																			// date
																			// index
			// as the date should be same for every series
			{
				for (int j = 0; j < tS.getJSONArray(0).length(); j++) {
					// Rows whose domain is "-" are skipped. A matching row adds its count to the
					// series slot at the date's position j.
					if (tS.getJSONArray(0).getString(j)
							.equalsIgnoreCase(mergedData.getJSONArray(0).get(i).toString())
							&& !mergedData.getJSONArray(domainIndex).get(i).toString()
									.equalsIgnoreCase("-")) {
						if (mergedData.getJSONArray(directionIndex).get(i).toString()
								.equalsIgnoreCase("inbound")
								&& mergedData.getJSONArray(eventIndex).get(i).toString()
										.equalsIgnoreCase("goodmail")) {
							tS.getJSONArray(1).put(j,
									tS.getJSONArray(1).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						} else if (mergedData.getJSONArray(directionIndex).get(i).toString()
								.equalsIgnoreCase("outbound")
								&& mergedData.getJSONArray(eventIndex).get(i).toString()
										.equalsIgnoreCase("goodmail")) {
							tS.getJSONArray(2).put(j,
									tS.getJSONArray(2).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						} else if (mergedData.getJSONArray(directionIndex).get(i).toString()
								.equalsIgnoreCase("inbound")
								&& mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 4)
										.equalsIgnoreCase("spam")
								&& !mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 5)
										.equalsIgnoreCase("spam_")) {
							tS.getJSONArray(3).put(j,
									tS.getJSONArray(3).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						}
						// outgoing
						else if (mergedData.getJSONArray(directionIndex).get(i).toString()
								.equalsIgnoreCase("outbound")
								&& mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 4)
										.equalsIgnoreCase("spam")
								&& !mergedData.getJSONArray(eventIndex).get(i).toString().substring(0, 5)
										.equalsIgnoreCase("spam_")) {
							tS.getJSONArray(4).put(j,
									tS.getJSONArray(4).getLong(j) + mergedData.getJSONArray(countIndex).getLong(i));
						}
					}

				}
			}
		}
		return tS;
	}
}
