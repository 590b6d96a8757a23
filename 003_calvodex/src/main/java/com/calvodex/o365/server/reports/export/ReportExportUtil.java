/*
 * Builds the export settings for a stored report, then either exports it through the HTTP response
 * or sends it by mail as a file, and writes an audit entry. The shorter exportReport finds the
 * user's default resource bundle and hands off to the longer one. The longer one gets its settings
 * from getReportExportConfig. That method passes the stored report row and reportDetails to
 * DBUtil.rowToJson before it reads DISPLAY_NAME, DESCRIPTION and OBJECT_TYPE. customizeDescription
 * fills a COUNT filter value into the description text.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil extends ReportsExportHandler
{

    /**
     * USER_ID must be present in reportDetails, because getLong throws when the key is absent.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Long userId = reportDetails.getLong("USER_ID");
        exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception
    {
        ReportExporter.ExportConfig exportConfig = getReportExportConfig(reportDetails, request, response, rb, userId);
        JSONObject activity = new JSONObject();
        activity.put("TARGET", reportDetails.get("DISPLAY_NAME"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);

        // Only the presence of MAIL_SETTINGS is checked. If it is there, the report goes through
        // exportAsFile with mail properties and is audited as SEND_MAIL with the raw settings
        // JSON. Otherwise it is written to the response and audited as EXPORT.
        if (request.getParameter("MAIL_SETTINGS") != null)
        {
            JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
            HashMap<String, String> macroValueMap = new HashMap<>();
            // Mail templates can use the report_name macro, which takes the localized display name
            // as its value.
            macroValueMap.put("report_name", rb.getString(reportDetails.getString("DISPLAY_NAME")));
            exportConfig.setMailSettings(NotificationTemplateHandler.getMailProperties(mailSettings.getJSONArray("MAIL_TEMPLATES"), userId, macroValueMap));
            new ReportsExportHandler().exportAsFile(reportDetails, exportConfig);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            activity.put("EXTENDED_PROPERTIES", mailSettings.toString());
        }
        else
        {
            new ReportsExportHandler().export(reportDetails, request, response, exportConfig);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
        }

        // The success status is reached only when the export above returns. If the export throws,
        // no audit entry is written.
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
        HDTAuditHandler.updateHDDAudit(activity, false);
    }

    public static ReportExporter.ExportConfig getReportExportConfig(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception
    {

        Long reportId = reportDetails.getLong("REPORT_ID");
        String fileFormat= reportDetails.getString("FILE_FORMAT");
        String exportedTime = TimeZoneHandler.getCurrentTime(userId);
        Long accntId = reportDetails.getLong("O365_ACCOUNT_ID");
        String generationTime = "";
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null, false);
        // When the generation details have no REPORT_GENERATION_ID, null is passed on. If no row
        // comes back, the generation-time header stays an empty string.
        Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? Long.valueOf(repGenDetails.getLong("REPORT_GENERATION_ID")) : null;
        Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
        if (genRow != null)
        {
            generationTime = TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId);
        }

        DataObject dObj = ReportHandler.getReportDetails(reportId);

        if (!dObj.isEmpty())
        {
            Row repRow = dObj.getRow("O365Reports");
            DBUtil.rowToJson(repRow, reportDetails);
        }

        // The last argument is true only when a response object was supplied.
        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")), userId, accntId, response != null);
        // The file name is the localized display name, an underscore and the current epoch
        // milliseconds. For example, a name of Mailbox Size at 123456 ms gives Mailbox
        // Size_123456.
        String fileName = rb.getString(reportDetails.optString("DISPLAY_NAME", "REPORT_NAME")) + "_" + System.currentTimeMillis();
        // The file is placed in the ExportConfig default storage location.
        exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
        exportConfig.setResourceBundle(rb);
        // A CUSTOM_DESC in reportDetails is used as the description unchanged. Without it, the
        // localized DESCRIPTION is passed through customizeDescription.
        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), (reportDetails.has("CUSTOM_DESC")) ? reportDetails.getString("CUSTOM_DESC") : customizeDescription(rb.getString(reportDetails.getString("DESCRIPTION")), reportDetails))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .addHeaderProperty(rb.getString("o365.common.text.exported_time"), exportedTime)
                    .setUserId(userId);

        // OBJECT_TYPE is checked with a case-sensitive substring match. A csv request for a type
        // containing USER or MAILBOX becomes the csvde export type; for example, MAILBOX with csv
        // gives csvde. Any other type keeps the requested format as given.
        if (reportDetails.getString("OBJECT_TYPE").contains("USER") || reportDetails.getString("OBJECT_TYPE").contains("MAILBOX"))
        {
            if ("csv".equals(fileFormat))
            {
                exportConfig.setExportType("csvde");
            }
            else
            {
                exportConfig.setExportType(fileFormat);
            }
        }
        else
        {
            exportConfig.setExportType(fileFormat);
        }

        // Implementation for print
        if (request.getParameter("IS_PRINT") != null)
        {
            exportConfig.print = true;
        }

        // A missing SVG key leaves the chart SVG null.
        exportConfig.setChartSVG(reportDetails.optString("SVG", null));

        // company logo
        String logoPath = null;
        // A LOGO_PATH in reportDetails takes precedence over the logo stored for the user. If
        // neither exists, no logo is set.
        if (reportDetails.has("LOGO_PATH"))
        {
            logoPath = reportDetails.getString("LOGO_PATH");
        }
        if (logoPath == null)
        {
            logoPath = JRDesignUtil.getLogoPath(userId);
        }
        if (logoPath != null)
        {
            // ALL_HEADER defaults to true (a report whose export settings were never saved has
            // none); false keeps the logo out of all but the first header.
            exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
        }

        return exportConfig;
    }

    /**
     * Goes through DB_FILTER_ARRAY in order and stops at the first filter whose COMPONENT_TYPE
     * equals COUNT, ignoring case. Every quoted 'n' in the description is replaced with that
     * filter's FILTER_VALUE. For example, Users inactive for 'n' days with value 30 becomes Users
     * inactive for 30 days. Without such a filter, the description is returned unchanged.
     */
    public static String customizeDescription(String description, JSONObject reportDetails)
            throws Exception
    {
        if (reportDetails.has("DB_FILTER_ARRAY"))
        {
            JSONArray filterArray = reportDetails.getJSONArray("DB_FILTER_ARRAY");
            for (int itr = 0; itr < filterArray.length(); itr++)
            {
                JSONObject filter = filterArray.getJSONObject(itr);
                if ((filter.getString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")))
                {
                    String value = filter.getString("FILTER_VALUE");
                    if (value != null)
                    {
                        description = description.replaceAll("\'n\'", value);
                        return description;
                    }
                }
            }
        }
        return description;
    }

}
