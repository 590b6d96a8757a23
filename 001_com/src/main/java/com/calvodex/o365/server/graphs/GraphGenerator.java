package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the chart options object that the chart component renders, with sizing, axis, legend,
 * tooltip and data settings taken from the keys in dataModel.
 */
public class GraphGenerator implements ComponentGenerator {
	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		JSONObject oGraphOptions = new JSONObject();

		if (dataModel.has("IS_REPORT_RUNNING")) {
			oGraphOptions.put("IS_REPORT_RUNNING", dataModel.getBoolean("IS_REPORT_RUNNING"));
		}

		if (dataModel.has("status")) {
			oGraphOptions.put("status", dataModel.getJSONObject("status"));
		}

		JSONObject chart = new JSONObject();
		/**
		 * Chart type default it will be column
		 * 
		 */
		if (dataModel.has("gtype")) {
			chart.put("type", dataModel.get("gtype"));
			// The pie settings are applied only when gtype is "pie", in any letter case. getString
			// throws if gtype is present but is not a string.
			if (dataModel.getString("gtype").equalsIgnoreCase("pie")) {
				JSONObject plotOptions = new JSONObject();
				JSONObject pie = new JSONObject();
				pie.put("allowPointSelect", true);
				pie.put("cursor", "pointer");

				JSONObject dL = new JSONObject();
				dL.put("enabled", true);
				dL.put("format", "<b>{point.name}</b>: {point.percentage:.2f} %");

				JSONObject style = new JSONObject();
				style.put("color", "black");
				style.put("width", "100px");

				// This is JavaScript source sent as a string. It puts a space after every dot in
				// the point name, so "a.b" becomes "a. b". That lets long dotted names wrap inside
				// the 100px label width.
				String formatter = "function(){"
									+"\n                var tmp=this.point.name;"
									+"\n                tmp=tmp.replace(/\\./gi,'. ');           "
									+"\n                return tmp;"
									+"\n                }";
				dL.put("formatter", formatter);
				dL.put("style", style);

				pie.put("dataLabels", dL);

				plotOptions.put("pie", pie);

				oGraphOptions.put("plotOptions", plotOptions);

			}
		} else {
			chart.put("type", "column");
		}
		// Only the presence of fullScreen matters here, not its value. Any fullScreen key drops
		// the fixed 270 height and, further down, the compact legend.
		if (!dataModel.has("fullScreen")) {
			chart.put("height", 270);
		}
		oGraphOptions.put("chart", chart);

		if (dataModel.has("isDateTime") && dataModel.getBoolean("isDateTime")) {
			JSONObject xAxis = new JSONObject();
			xAxis.put("type", "datetime");
			oGraphOptions.put("xAxis", xAxis);
			// The chart object was already added to the options above. This change still shows up
			// because the same object is modified.
			chart.put("zoomType", "x");
		} else {
			JSONObject xAxis = new JSONObject();
			xAxis.put("type", "category");
			oGraphOptions.put("xAxis", xAxis);
		}
		/**
		 * "xAxis": { "type": "category" },
		 * 
		 */
		JSONObject exporting = new JSONObject();
		exporting.put("enabled", false);
		oGraphOptions.put("exporting", exporting);

		/**
		 * "exporting": { "enabled": false },
		 * 
		 */
		JSONObject title = new JSONObject();
		title.put("text", "");
		oGraphOptions.put("title", title);

		JSONObject yAxis = new JSONObject();

		/**
		 * yAxis.title.text is y axis title
		 * 
		 * 
		 */
		JSONObject titl = new JSONObject();
		if (dataModel.has("axis_title")) {
			titl.put("text", dataModel.getString("axis_title"));
		} else {
			titl.put("text", "");
		}
		titl.put("align", "middle");

		yAxis.put("title", titl);
		oGraphOptions.put("yAxis", yAxis);

		if (!dataModel.has("fullScreen")) {
			JSONObject legend = new JSONObject();
			legend.put("maxHeight", 40);
			// The org.json parser accepts single-quoted JSON, so this literal parses into a normal
			// object.
			legend.put("itemStyle", new JSONObject("{'fontSize':'11px'}"));
			oGraphOptions.put("legend", legend);
		}

		JSONObject credits = new JSONObject();
		credits.put("enabled", false);
		oGraphOptions.put("credits", credits);

		/**
		 * "credits": { "enabled": false }
		 * 
		 */

		JSONObject data = new JSONObject();
		// Without repData, data has no columns, which modifyGraphDetails treats as no data.
		if (dataModel.has("repData")) {
			JSONArray columns = dataModel.getJSONArray("repData");
			data.put("columns", columns);
		}
		oGraphOptions.put("data", data);

		// tooltip.useHTML
		JSONObject tooltip = new JSONObject();
		tooltip.put("useHTML",true);

		String tooltipformat = "<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">"
                                +"{point.key}"
                                +"</span><br>";
		tooltip.put("headerFormat", tooltipformat);
		
		// Only the presence of IS_PERCENTAGE matters, whatever its value.
		if(dataModel.has("IS_PERCENTAGE")) {
			String pointformat="{series.name}: <b>{point.percentage:.1f}%</b>";
			tooltip.put("pointFormat", pointformat);
		}
		
		if(dataModel.has("isSize") && dataModel.getBoolean("isSize")){
			// The size scales by 1024 at most three times, up to GB. For example, 1536 shows as
			// 1.50KB and 3145728 as 3.00MB. The test is strictly greater than, so exactly 1024
			// shows as 1024.00bytes.
			String format ="function(){"+
					"\n    var oPoint=this.y;"+
					"\n    var unit=\"bytes\";"+
					"\n    if(oPoint>1024)"+
					"\n    {"+
					"\n    oPoint=oPoint/1024;"+
					"\n    unit=\"KB\""+
					"\n    }"+
					"\n    if(oPoint>1024)"+
					"\n    {"+
					"\n    oPoint=oPoint/1024;"+
					"\n    unit=\"MB\""+
					"\n    }"+
					"\n    if(oPoint>1024)"+
					"\n    {"+
					"\n    oPoint=oPoint/1024;"+
					"\n    unit=\"GB\""+
					"\n    }"+
					"\n    oPoint=oPoint.toFixed(2);"+
					"\n    var formattedPoint=oPoint+unit;"+
					"\n    var format='<span style=\"color:'+this.color+'\">\\u25CF</span>'+this.series.name+': <b>'+formattedPoint+'</b><br/>';"+
					"\n    return format;"+
					"\n    }";
			tooltip.put("pointFormatter",format);
		}
		oGraphOptions.put("tooltip", tooltip);
		return oGraphOptions;
	}

	/**
	 * Wraps the graph options as a component. It swaps in an HTML message when the report is still
	 * running or there is nothing to plot.
	 */
	public static JSONObject modifyGraphDetails(JSONObject oGraphData, ADSResourceBundle rb) {
		JSONObject compDetails = new JSONObject();
		try {
			compDetails.put("responseType", "JSON");
			compDetails.put("NAME", "chart-component");
			compDetails.put("DATA", oGraphData);
			if (oGraphData.has("IS_REPORT_RUNNING") && oGraphData.getBoolean("IS_REPORT_RUNNING")) {
				compDetails.put("NAME", "html-component");
				compDetails.put("DATA", "<p class='fwdash-no-data'>"+rb.getString("o365.charts.fetching_data")+"</p>");
				compDetails.put("IS_REPORT_RUNNING", oGraphData.getBoolean("IS_REPORT_RUNNING"));
			} else if (!compDetails.getJSONObject("DATA").getJSONObject("data").has("columns")
					|| compDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length() == 0) {
				compDetails.put("NAME", "html-component");
				compDetails.put("DATA", "<p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("o365.charts.no_data_available")+"</span></p>");
			} else if (compDetails.getJSONObject("DATA").getJSONObject("data").has("columns")
					&& compDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length() > 1
					&& compDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").getJSONArray(0)
							.length() <= 1) {
				compDetails.put("NAME", "html-component");
				compDetails.put("DATA", "<p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("o365.charts.no_data_available")+"</span></p>");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return compDetails;

	}
}
