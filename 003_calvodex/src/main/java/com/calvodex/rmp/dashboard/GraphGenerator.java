/*
 * Turns a flat chartData object into nested chart options: chart height and x-axis zoom, title,
 * both axes, a single data series and a tooltip. Each key read with get must be present, or
 * org.json throws a JSONException that reaches the caller; gtype is the one optional key.
 */
package com.calvodex.rmp.dashboard;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator {
	
	public static JSONObject generate(JSONObject chartData) throws Exception {
		JSONObject graphOptions = new JSONObject();
		JSONObject chart = new JSONObject();
		chart.put("height", chartData.get("height"));
		chart.put("zoomType", "x");
		JSONObject resetZoomButton = new JSONObject();
		JSONObject position = new JSONObject();
		position.put("verticalAlign", "top");
		position.put("y", "-10");
		resetZoomButton.put("position", position);
		chart.put("resetZoomButton", resetZoomButton);
		chart.put("marginTop",30); 		
		
		// gtype sets the chart type and defaults to column; the separate type key is used for the
		// y axis below.
		if(chartData.has("gtype"))
			chart.put("type", chartData.get("gtype"));
		else
			chart.put("type", "column");
		
		graphOptions.put("chart", chart);
		 JSONObject title = new JSONObject();
		 title.put("text", chartData.get("title"));
		 graphOptions.put("title", title); 
		 
		 JSONObject xAxis = new JSONObject();
		 xAxis.put("categories",chartData.get("categories"));
		 JSONObject xTitle = new JSONObject();
		 xTitle.put("text",chartData.get("xTitle"));
		 xAxis.put("title", xTitle);
		 graphOptions.put("xAxis", xAxis);
		 
		 JSONObject yAxis = new JSONObject();
		 JSONObject yTitle = new JSONObject();
		 yTitle.put("text",chartData.get("yTitle"));
		 yAxis.put("title", yTitle);
		 yAxis.put("lineWidth", 1);
		 yAxis.put("allowDecimals", false);
		 yAxis.put("type", chartData.get("type"));
		 // Ticks every 0.5 are set together with allowDecimals false on the y axis.
		 yAxis.put("tickInterval", 0.5);
		 JSONObject yLabel = new JSONObject();
		 yLabel.put("enabled", true);
		 
		 yAxis.put("labels", yLabel);
		 graphOptions.put("yAxis", yAxis);
		 
		 JSONObject credits = new JSONObject();
		 credits.put("enabled", false);
		 graphOptions.put("credits", credits);
		 
		 // Only one series is built, so color and data from chartData apply to every point, and
		 // its legend entry is hidden.
		 JSONArray series = new JSONArray();
		 JSONObject seriesData = new JSONObject();
		 seriesData.put("color", chartData.get("color"));
		 seriesData.put("showInLegend", false);
		 seriesData.put("maxPointWidth", 50);
		 seriesData.put("data", chartData.get("data"));
		 
		 graphOptions.put("series", series.put(seriesData));
		 
		 JSONObject tooltip = new JSONObject();
		 // The tooltip value is passed through unchanged as the point formatter, and hideDelay 0
		 // removes the tooltip at once.
		 tooltip.put("pointFormatter", chartData.get("tooltip"));
		 tooltip.put("hideDelay",0);
		 graphOptions.put("tooltip", tooltip);
		return graphOptions;
	}

}
