/*
 * Writes a report as one standalone UTF-8 HTML page, driven by the ReportExporter callbacks
 * onStart, onNext and onComplete in that order. onStart writes the head with inline CSS, an
 * embedded logo, the title, the header properties, an optional inline SVG chart, and then opens
 * the first table with its header row. Each onNext call appends one escaped row, and every 25 rows
 * the table is closed and followed by a page label. The next row then reopens a table with a fresh
 * header. onComplete closes any open table, labels it, and ends the document.
 */
package com.calvodex.o365.server.export;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

public class HTMLExporter extends ReportExporter {

    /**
     * Both writers are opened in onStart, and every later write goes through bw, so no other
     * method may be called before onStart.
     */
    private FileWriter fw;
    private BufferedWriter bw;

    /**
     * Set by openTable and cleared by closeTable, so onNext knows whether to start a new table and
     * onComplete knows whether one still needs closing.
     */
    private boolean isTableOpen = false;

    /**
     * Counts the data rows written so far, and its multiples of 25 mark the page breaks.
     */
    private int rowItr = 0;

    /**
     * Counts the page labels written so far, and it stays 0 while the first table is open, which
     * stops openTable from repeating the logo on the first page.
     */
    private int pageNumber = 0;

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        fw = new FileWriter(resultfile.getAbsoluteFile(), StandardCharsets.UTF_8);
        bw = new BufferedWriter(fw);
        openHtml();
        writeTitle();
        writeProperties();
        drawChart();
        openTable();
        writeHeader();
    }

    private void drawChart() throws Exception {
        String chartSVG = this.exporter.getChartSVG();
        if(chartSVG != null) {
            // Swaps two background colours for none, renames clip-path attributes to
            // clip-path-dummy so the SVG's clipping is not applied, replaces one character
            // sequence with "..." and deletes another.
            chartSVG = chartSVG.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080","");
            bw.write("<div style=\"width:auto;height: 300px;margin:0 auto;text-align:center ;float:none\" align=\"middle\" class=\"chart\">"+ chartSVG +"</div>");
        }
    }

    private void writeProperties() throws IOException {
        if(this.exporter.headerProperties != null && !this.exporter.headerProperties.isEmpty()) {
            bw.write("<div>");
            bw.write("<dl>");
            for (Map.Entry<String, String> stringStringEntry : this.exporter.headerProperties.entrySet()) {
                // Keys and values are HTML-escaped, and they appear in the map's iteration order.
                bw.write("<dt>" + StringEscapeUtils.escapeHtml4(stringStringEntry.getKey()) + " :</dt>");
                bw.write("<dd>" + StringEscapeUtils.escapeHtml4(stringStringEntry.getValue()) + "</dd>");
            }
            bw.write("</dl>");
            bw.write("</div>");
        }
    }
    private void writeTitle() throws IOException

    {
        bw.write("<p class=\"title\">" + StringEscapeUtils.escapeHtml4(exporter.title) + "</p><br>");
    }
    private void writeHeader() throws IOException {
        bw.write("<tr>");
        for(ExportColumn exportColumn : exportColumns)
        {
            bw.write(getWrappedContent("th", StringEscapeUtils.escapeHtml4(exportColumn.columnDisplayName)));
        }
        bw.write("</tr>");
    }

    private void openHtml() throws IOException, DataAccessException, JSONException {
        StringBuilder style = new StringBuilder();
        if(this.exporter.getLogoPath() != null) {
            // The logo file is read from server.home/webapps/o365/<logo path> and embedded as a
            // base64 data URI in the .logo class, so every logo div shows the image without an
            // external file.
            String logoContent = JRDesignUtil.getBase64Image(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "o365" + File.separator + this.exporter.getLogoPath());
            style.append(".logo{background:url(").append("data:image/bmp;base64," + logoContent).append(")}\n");// No I18n
        }

        style.append(" body {font-family: \"Verdana\", Helvetica Neue, Helvetica, Arial, sans-serif; line-height: 1.42857143; color: #000; " +
                "font-size: 12px; background-color: #fff; width: 100%; } " +
                "table{display: table; border-collapse: separate; border-spacing: 2px; border-color: grey; border-collapse: collapse; " +
                "border-spacing: 0; width: 96%; margin:2%; max-width: 96%; margin-bottom: 18px; } " +
                "th{background: #4d5c64; color: #fff; font-weight: 400; border-width: 0!important; " +
                "text-align: left; padding:5.5px 10px; line-height: 1.6; vertical-align: top; } " +
                "td {padding:5.5px 10px; line-height: 1.6; border-bottom: 1px solid #ddd; } " +
                ".page{text-align: center; } .title{text-align: center; font-weight:bold; font-size: 15px; } " +
                "dt, dd {font-size: 13px; margin-left: 3%; margin-bottom: 10px; } " +		//No I18N
                "dt { float: left; clear: left; font-weight: bold; width: 15%;} " +		//No I18N
                "dd { float: left; } .logo{clear: both; float: left; display: block; position: relative; margin:1% 1% 1% 2%;width:200px} " +
                ".chart{clear: both;float: left;display: block;position: relative; margin: 1% 1% 1% 2%; width: 200px;}");
        bw.write("<!DOCTYPE html> <html lang=\"en\">" +
                "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"> " +
                "<title>O365 Manager Plus</title> " +
                "<style>"+ style +"</style> " +
                "</head> " +
                "<body>");
        // This first logo div is written whenever a logo path exists, even when logos are excluded
        // from the later page headers.
        if(this.exporter.getLogoPath() != null)
        {
            bw.write("<div class=\"logo\" style=\"float:none;width:250px;height:50px;background-repeat: no-repeat;background-size: contain;\"></div>");
        }
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        // After a page break the table is closed, so the first row of the next page reopens a
        // table and repeats the column header.
        if(!isTableOpen) {
            openTable();
            writeHeader();
        }
        String[] customValues = handleData(values);
        bw.write("<tr>");
        for(int i=0;i<exportColumns.size();i++)
        {
            // customValues is indexed by column position, so handleData must return at least one
            // value per export column.
            bw.write(getWrappedContent("td", StringEscapeUtils.escapeHtml4(customValues[i])));
        }
        bw.write("</tr>");
        rowItr++;
        // each page holds 25 rows
        if(rowItr % 25 == 0) {
            closeTable();
            setPageNumber();
        }
    }
    private void openTable() throws IOException, DataAccessException, JSONException
    {
        // From the second table onward, the logo is repeated above each table unless it is
        // excluded from all headers.
        if(!this.exporter.isLogoExcludedInAllHeader() && this.exporter.getLogoPath() != null && pageNumber != 0) {
            bw.write("<div class=\"logo\" style=\"float:none;width:250px;height:50px;background-repeat: no-repeat;background-size: contain;\"></div>");
        }
        bw.write("<table>");
        isTableOpen = true;
    }
    private void closeTable() throws IOException
    {
        bw.write("</table>");
        isTableOpen = false;
    }
    @Override
    public void onComplete() throws Exception {
        super.onComplete();
        // When the row count is an exact multiple of 25, the last table is already closed, so no
        // empty extra page is written. With zero rows, the table opened in onStart is closed here
        // and labelled page 1.
        if(isTableOpen) {
            closeTable();
            setPageNumber();
        }
        closeHtml();
        safeClose(bw);
    }

    private void setPageNumber() throws IOException {
        setPageNumber(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    private void setPageNumber(ADSResourceBundle rb) throws IOException {
        // pageNumber is incremented before it is used, so the first label reads as the localized
        // page text followed directly by 1.
        bw.write(getWrappedContent("p", rb.getString("o365.common.text.page")+Integer.toString(++pageNumber), new HashMap<String, String>(){{
            this.put("class", "page");
        }}));
    }



    public String getWrappedContent(String tag, String content)
    {
        return "<"+tag+">" + content + "</"+ tag + ">";
    }

    /**
     * With a null or empty map this falls back to the plain tag. Otherwise each entry becomes
     * key="value" in the map's iteration order, written without escaping.
     */
    public String getWrappedContent(String tag, String content, Map<String, String> properties)
    {
        StringBuilder sb = new StringBuilder();
        if(properties == null || properties.isEmpty())
        {
            return getWrappedContent(tag, content);
        }
        sb.append("<").append(tag);
        for(Map.Entry<String, String> stringStringEntry : properties.entrySet())
        {
            sb.append(" ");
            sb.append(stringStringEntry.getKey()).append("=\"");
            sb.append(stringStringEntry.getValue()).append("\"");
        }
        sb.append(">");
        sb.append(content);
        sb.append("</").append(tag).append(">");
        return sb.toString();
    }

    private void closeHtml() throws IOException {
        bw.write("</body></html>");
    }
}
