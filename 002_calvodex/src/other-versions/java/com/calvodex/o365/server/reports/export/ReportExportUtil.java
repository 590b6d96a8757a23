/*
 * Exports a generated report either to the HTTP response or to a file mailed through notification
 * templates, then records an audit entry for the action. exportReport resolves the user's resource
 * bundle when needed and gets an ExportConfig from getReportExportConfig, which reads the latest
 * generation, merges stored report metadata into reportDetails and sets file name, header
 * properties, export type, print flag, chart and logo. customizeDescription fills the count
 * placeholder of the description from the report's filters. The audit entry is written only after
 * the export call returns, so a thrown exception leaves no success record.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil extends ReportsExportHandler {

    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // USER_ID must be present in reportDetails; it selects the user's default resource bundle.
        Long userId = reportDetails.getLong("USER_ID");
        exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception {
        ReportExporter.ExportConfig exportConfig = getReportExportConfig(reportDetails, request, response, rb, userId);
        JSONObject activity = new JSONObject();
        activity.put("TARGET", reportDetails.get("DISPLAY_NAME"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
        // A MAIL_SETTINGS request parameter switches from a download to a mailed file; its value
        // must be JSON carrying a MAIL_TEMPLATES array.
        if (request.getParameter("MAIL_SETTINGS") != null) {
            JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
            // The same localised report name is bound to five macro names so templates written for
            // reports, report profiles, monitors, tasks or search profiles all resolve it.
            HashMap<String, Object> macroValueMap = new HashMap<>();
            String displayName = rb.getString(reportDetails.getString("DISPLAY_NAME"));
            macroValueMap.put("report_name", displayName);
            macroValueMap.put("report_profile_name", displayName);
            macroValueMap.put("monitor_profile_name", displayName);
            macroValueMap.put("task_name", displayName);
            macroValueMap.put("search_profile_name", displayName);
            List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
            List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
            exportConfig.setMailSettings(notificationTemplateList, macroValueMap);
            (new ReportsExportHandler()).exportAsFile(reportDetails, exportConfig);
            // The mail case stores the mail settings as extended properties, while a download
            // records only the EXPORT type.
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            activity.put("EXTENDED_PROPERTIES", mailSettings.toString());
        } else {
            (new ReportsExportHandler()).export(reportDetails, request, response, exportConfig);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
        }
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
        HDTAuditHandler.updateHDDAudit(activity, false);
    }


    public static ReportExporter.ExportConfig getReportExportConfig(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception {
        Long reportId = reportDetails.getLong("REPORT_ID");
        String fileFormat = reportDetails.getString("FILE_FORMAT");
        final String exportedTime = TimeZoneHandler.getCurrentTime(userId);
        Long accntId = reportDetails.getLong("O365_ACCOUNT_ID");
        String generationTime = "";
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null, false);
        Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
        Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
        // When no generated row is found, the generation-time header stays an empty string.
        if (genRow != null) {
            generationTime = TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId);
        }
        DataObject dObj = ReportHandler.getReportDetails(reportId);
        // The stored O365Reports row is copied into reportDetails before DISPLAY_NAME, DESCRIPTION
        // and OBJECT_TYPE are read below.
        if (!dObj.isEmpty()) {
            Row repRow = dObj.getRow("O365Reports");
            DBUtil.rowToJson(repRow, reportDetails);
        }
        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")), userId, reportDetails.getLong("O365_ACCOUNT_ID"), response != null);
        // The file name appends the current epoch milliseconds to the localised name, e.g.
        // 'Inactive Users_123456'; without DISPLAY_NAME the key REPORT_NAME is looked up instead.
        String fileName = rb.getString(reportDetails.optString("DISPLAY_NAME", "REPORT_NAME")) + "_" + System.currentTimeMillis();
        exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
        exportConfig.setResourceBundle(rb);
        // A CUSTOM_DESC in reportDetails is used verbatim; otherwise the localised DESCRIPTION
        // goes through customizeDescription.
        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.getString("CUSTOM_DESC") : customizeDescription(rb.getString(reportDetails.getString("DESCRIPTION")), reportDetails))
                .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                .addHeaderProperty(rb.getString("o365.common.text.exported_time"), exportedTime)
                .setUserId(userId);
        // CSV exports of objects whose OBJECT_TYPE contains USER or MAILBOX use the csvde type;
        // every other case keeps FILE_FORMAT, e.g. USER with pdf stays pdf.
        if ((reportDetails.getString("OBJECT_TYPE").contains("USER") || reportDetails.getString("OBJECT_TYPE").contains("MAILBOX")) && "csv".equals(fileFormat)) {
            exportConfig.setExportType("csvde");
        } else {
            exportConfig.setExportType(fileFormat);
        }
        if (request.getParameter("IS_PRINT") != null) {
            exportConfig.print = true;
        }
        exportConfig.setChartSVG(reportDetails.optString("SVG", null));
        String logoPath = null;
        if (reportDetails.has("LOGO_PATH")) {
            logoPath = reportDetails.getString("LOGO_PATH");
        }
        // A LOGO_PATH in reportDetails wins over the user's configured logo; ALL_HEADER is read
        // only when some logo path exists, and false keeps the logo out of all headers.
        if (logoPath == null) {
            logoPath = JRDesignUtil.getLogoPath(userId);
        }
        if (logoPath != null) {
            exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.getBoolean("ALL_HEADER"));
        }
        return exportConfig;
    }

    public static String customizeDescription(String description, JSONObject reportDetails) throws Exception {
        // Only the first COUNT filter counts: each quoted 'n' is replaced by its FILTER_VALUE, so
        // "Users inactive for 'n' days" with value 30 becomes "Users inactive for 30 days".
        // Without DB_FILTER_ARRAY or a COUNT filter the description is returned unchanged.
        if(reportDetails.has("DB_FILTER_ARRAY")) {
            JSONArray filterArray = reportDetails.getJSONArray("DB_FILTER_ARRAY");
            for (int itr = 0; itr < filterArray.length(); itr++) {
                JSONObject filter = filterArray.getJSONObject(itr);
                if (filter.getString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
                    String value = filter.getString("FILTER_VALUE");
                    if (value != null) {
                        description = description.replaceAll("'n'", value);
                        break;
                    }
                }
            }
        }
        return description;
    }
}
