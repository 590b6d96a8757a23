/*
 * Builds a chart options JSON object from a model of optional flags and then wraps such options in
 * a dashboard component descriptor. The option builder fills the chart type, axes, legend, tooltip
 * and data sections. It embeds JavaScript formatter functions as strings for the client to run,
 * and copies repData into data.columns. The wrapper inspects that data.columns array. It swaps the
 * chart for an HTML message while a report is still running or when there is nothing to plot.
 */
package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator
{

    /**
     * Used only to log exceptions caught in modifyGraphDetails, at INFO level.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Meets the ComponentGenerator contract by casting the bundle array to the other package's
     * bundle array type and delegating. The options builder never reads the bundles.
     */
    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
        return generate(dataModel, (com.calvodex.ads.fw.common.i18n.ADSResourceBundle[]) rb);
    }
      
    /**
     * Every model key is optional. Without gtype the chart is a column chart, and the mere
     * presence of fullScreen drops both the fixed 270 height and the compact legend.
     */
    public JSONObject generate(JSONObject dataModel, com.calvodex.ads.fw.common.i18n.ADSResourceBundle... rb)throws Exception
    {
        JSONObject graphOptions=new JSONObject();
        if (dataModel.has("IS_REPORT_RUNNING"))
        {
            graphOptions.put("IS_REPORT_RUNNING", dataModel.getBoolean("IS_REPORT_RUNNING"));
        }
        if (dataModel.has("MODEL_TYPE"))
        {
            graphOptions.put("MODEL_TYPE", dataModel.get("MODEL_TYPE"));
        }
        if (dataModel.has("status"))
        {
            graphOptions.put("status", dataModel.getJSONObject("status"));
        }
        JSONObject chart = new JSONObject();
        if (dataModel.has("gtype"))
        {
            chart.put("type", dataModel.get("gtype"));
            // Only pie charts get plotOptions: selectable slices whose labels show the name and
            // its share to two decimals.
            if (dataModel.getString("gtype").equalsIgnoreCase("pie"))
            {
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
                // This is JavaScript kept as a string. It inserts a space after each period in the
                // slice name, so "a.b.c" shows as "a. b. c".
                String formatter = "function(){\n"
                        + "                var tmp=this.point.name;\n"
                        + "                tmp=tmp.replace(/\\./gi,'. ');           \n"
                        + "                return tmp;\n"
                        + "                }";
                dL.put("formatter", formatter);
                dL.put("style", style);
                pie.put("dataLabels", dL);
                plotOptions.put("pie", pie);
                graphOptions.put("plotOptions",plotOptions);
            }
        }
        else
        {
            chart.put("type", "column");
        }
        if (!dataModel.has("fullScreen"))
        {
            chart.put("height", 270);
        }
        graphOptions.put("chart", chart);
        // isDateTime must be present and true to get a datetime x axis with horizontal zoom;
        // otherwise the x axis uses category names.
        if (dataModel.has("isDateTime") && dataModel.getBoolean("isDateTime"))
        {
            JSONObject xAxis = new JSONObject();
            xAxis.put("type", "datetime");
            graphOptions.put("xAxis", xAxis);
            chart.put("zoomType", "x");
        }
        else
        {
            JSONObject xAxis = new JSONObject();
            xAxis.put("type", "category");
            graphOptions.put("xAxis", xAxis);

        }
        JSONObject exporting = new JSONObject();
        exporting.put("enabled", false);
        graphOptions.put("exporting", exporting);
        JSONObject title = new JSONObject();
        title.put("text", "");
        graphOptions.put("title", title);
        JSONObject yAxis = new JSONObject();
        JSONObject titl = new JSONObject();
        if (dataModel.has("axis_title"))
        {
            titl.put("text", dataModel.getString("axis_title"));
        }
        else
        {
            titl.put("text", "");
        }
        titl.put("align", "middle");
        yAxis.put("title", titl);
        graphOptions.put("yAxis", yAxis);
        if (!dataModel.has("fullScreen"))
        {
            JSONObject legend = new JSONObject();
            legend.put("maxHeight", 40);
            // org.json accepts the single-quoted text, giving an object with fontSize 11px.
            legend.put("itemStyle",new JSONObject("{'fontSize':'11px'}"));
            graphOptions.put("legend", legend);
        }
        JSONObject credits = new JSONObject();
        credits.put("enabled", false);
        graphOptions.put("credits", credits);
        JSONObject data = new JSONObject();
        // When repData is absent, "columns" is left unset, which modifyGraphDetails treats as no
        // data.
        if (dataModel.has("repData"))
        {
            JSONArray columns = dataModel.getJSONArray("repData");
            data.put("columns", columns);
        }
        graphOptions.put("data", data);
        JSONObject tooltip = new JSONObject();
        tooltip.put("useHTML", true);
        tooltip.put("headerFormat", "<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");
        // Only the key's presence is checked, so even a false IS_PERCENTAGE switches the tooltip
        // to percentages with one decimal.
        if (dataModel.has("IS_PERCENTAGE"))
        {
            tooltip.put("pointFormat", "{series.name}: <b>{point.percentage:.1f}%</b>");
        }
        if (dataModel.has("isSize") && dataModel.getBoolean("isSize"))
        {
            // This client-side JavaScript divides by 1024 while the value exceeds 1024, at most up
            // to GB, and shows two decimals. Example: 5242880 becomes 5120 KB, then 5 MB, shown as
            // "5.00MB". Exactly 1024 stays "1024.00bytes".
            String pointFormatter = "function(){\n"
                    + "    var oPoint=this.y;\n"
                    + "    var unit=\"bytes\";\n"
                    + "    if(oPoint>1024)\n"
                    + "    {\n"
                    + "    oPoint=oPoint/1024;\n"
                    + "    unit=\"KB\"\n"
                    + "    }\n"
                    + "    if(oPoint>1024)\n"
                    + "    {\n"
                    + "    oPoint=oPoint/1024;\n"
                    + "    unit=\"MB\"\n"
                    + "    }\n"
                    + "    if(oPoint>1024)\n"
                    + "    {\n"
                    + "    oPoint=oPoint/1024;\n"
                    + "    unit=\"GB\"\n"
                    + "    }\n"
                    + "    oPoint=oPoint.toFixed(2);\n"
                    + "    var formattedPoint=oPoint+unit;\n"
                    + "    var format='<span style=\"color:'+this.color+'\">\\u25CF</span>'+this.series.name+': <b>'+formattedPoint+'</b><br/>';\n"
                    + "    return format;\n"
                    + "    }";
            tooltip.put("pointFormatter", pointFormatter);
        }
        graphOptions.put("tooltip", tooltip);
        return graphOptions;
    }

    /**
     * Starts with a chart-component descriptor wrapping graphData. A true IS_REPORT_RUNNING
     * replaces it with a fetching message. A missing or empty data.columns replaces it with a
     * no-data message. Any exception, for example from graphData lacking a data object, is logged,
     * and the descriptor as filled so far is returned.
     */
    public static JSONObject modifyGraphDetails(JSONObject graphData, com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb)
    {
        JSONObject componentDetails = new JSONObject();
        try
        {
            componentDetails.put("responseType", "JSON");
            componentDetails.put("NAME", "chart-component");
            componentDetails.put("DATA", graphData);
            if (graphData.has("IS_REPORT_RUNNING") && graphData.getBoolean("IS_REPORT_RUNNING"))
            {
             componentDetails.put("NAME", "html-component");
                componentDetails.put("DATA", "<p class='fwdash-no-data'>"+rb.getString("o365.charts.fetching_data")+"</p>");
                componentDetails.put("IS_REPORT_RUNNING", graphData.getBoolean("IS_REPORT_RUNNING"));
            }
            else if (!componentDetails.getJSONObject("DATA").getJSONObject("data").has("columns") || componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length()==0)
            {
                componentDetails.put("NAME", "html-component");
                componentDetails.put("DATA", "<p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("o365.charts.no_data_available") + "</span></p>");
            }
            else if (componentDetails.getJSONObject("DATA").getJSONObject("data").has("columns") && componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length() > 1 && componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").getJSONArray(0).length() <= 1)
            {
                componentDetails.put("NAME", "html-component");
                componentDetails.put("DATA", "<p class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("o365.charts.no_data_available") + "</span></p>");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return componentDetails;

    }

}
