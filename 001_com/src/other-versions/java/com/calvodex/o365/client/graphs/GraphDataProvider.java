/*
 * Builds the chart model for a layout component. The incoming data model is wrapped under
 * DATA_MODEL and passed to GraphHandler.getGraphData. The returned object then gets a chart type
 * name and a localized axis title, both taken from its GRAPH_DATA_MODEL entry. Failures reach the
 * client as an eSTATUS message instead of being thrown.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider {
	private boolean isDataAvailable = false;

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request,
			JSONObject dataModel) {
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			boolean isSize = false;
			boolean isDateTime = false;
			boolean isRealtime = false;
			boolean isReportRunning = false;
			boolean for_report = false;

			JSONObject requestDetails = new JSONObject();
			requestDetails.put("DATA_MODEL", dataModel);
			JSONObject model = new JSONObject();
			try {
				// The handler's result replaces the caller's model, so what is returned is
				// whatever getGraphData produced. If the call throws, dataModel still refers to
				// the caller's object, and that object receives eSTATUS.
				dataModel = GraphHandler.getGraphData(requestDetails);
				if (dataModel.has("GRAPH_DATA_MODEL")) {
					model = dataModel.getJSONObject("GRAPH_DATA_MODEL");

				} else {
					dataModel
							.put("eSTATUS", rb.getString("o365.charts.no_data_available"));
				}

			} catch (Exception e) {
				dataModel.put("eSTATUS", e.getMessage());
			}
			// model stays an empty object when GRAPH_DATA_MODEL is absent or the call failed, so
			// nothing is added in those cases. Types 1 and 2 both map to column, and any other
			// number leaves gtype unset.
			if (model.has("type")) {
				// Map the numeric graph type to the chart type name
				if (model.getLong("type") == 0) {
					dataModel.put("gtype", "bar");
				}
				if (model.getLong("type") == 1) {
					dataModel.put("gtype", "column");
				}
				if (model.getLong("type") == 2) {
					dataModel.put("gtype", "column");
				}
				if (model.getLong("type") == 3) {
					dataModel.put("gtype", "pie");
				}
				if (model.getLong("type") == 4) {
					dataModel.put("gtype", "line");
				}
			}
			if (model.has("axis_title")) {
				// axis_title arrives as a resource key and is replaced here by its localized text.
				dataModel.put("axis_title", rb.getString(model.getString("axis_title")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}
}
