/*
 * Turns a JSON export request into a ReportExporter.ExportConfig and runs the export. exportReport
 * fills in the title, description, generation time, columns, logo and print flag from the request
 * and from TableSetterHandler's export details for the table. It then calls export, which loads
 * the class named by CLASS_NAME, asks it for a data provider, and writes to the HTTP response.
 * When MAIL_SETTINGS is present, it writes to a file with mail properties attached instead.
 * Failures in export are rethrown and handled by exportReport, which logs them and sends a 500 if
 * the response is still uncommitted.
 */
package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HDTExportHandler {
    private static Logger out = Logger.getLogger("O365Logger");

    public static void exportReport(JSONObject exportInputJSON, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Resolves the resource bundle for USER_ID first. Any failure, including a missing
            // USER_ID, is only logged and nothing is written to the response.
            exportReport(exportInputJSON, request, response,HDTAuthHandler.getDefaultADSResourceBundle(exportInputJSON.getLong("USER_ID")));
        }catch(Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void exportReport(JSONObject exportInputJSON, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb) {
        try {
            Long userId = exportInputJSON.getLong("USER_ID");
            JSONObject exportDetails = TableSetterHandler.getExportDetails(exportInputJSON.getString("TABLE_NAME"));
            String desc;
            // CUSTOM_DESC takes precedence over DESCRIPTION; the chosen value is a resource key
            // that is looked up through rb below.
            if(exportDetails.has("CUSTOM_DESC")){
                desc = exportDetails.getString("CUSTOM_DESC");
            }else {
                desc = exportDetails.getString("DESCRIPTION");
            }
            String fileFormat = exportInputJSON.optString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);
            // Appending the current milliseconds keeps file names for the same report apart unless
            // two exports start in the same millisecond.
            String fileName = exportDetails.getString("TITLE") + "_" + System.currentTimeMillis();
            String logoPath = null;
            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(exportDetails.getString("TITLE"), userId)
                    .addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(desc))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .setExportType(fileFormat)
                    .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName)
                    .setResourceBundle(rb);
            exportConfig.setUserId(userId);
            // Only the parameter's presence matters; any value, even an empty one, turns on print
            // mode.
            if(request.getParameter("IS_PRINT") != null) {
                exportConfig.print = true;
            }

            // Export columns
            List<Properties> exportColumns = (List<Properties>) exportInputJSON.get("EXPORT_COLUMNS");
            List<ReportExporter.ExportColumn> exportCols = new ArrayList<>();
            for (int i = 0; i < exportColumns.size(); i++) {
                Properties exportColumn = exportColumns.get(i);
                ReportExporter.ExportColumn column = new ReportExporter.ExportColumn(exportColumn.getProperty("COLUMN_NAME"), exportColumn.getProperty("COLUMN_DISPLAY_NAME"), i);
                exportCols.add(column);
            }
            exportConfig.setExportColumns(exportCols);
            if(exportDetails.has("LOGO_PATH")){
                logoPath = exportDetails.getString("LOGO_PATH");
            }else {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }
            // ALL_HEADER defaults to true, so the logo is left out of the other headers only when
            // the request sets it to false explicitly.
            if(logoPath != null) {
                exportConfig.setLogoPath(logoPath);
                exportConfig.setExcludeLogoInAllHeaders(!exportInputJSON.optBoolean("ALL_HEADER", true));
            }
            if(exportInputJSON.has("MAIL_SETTINGS")) {
                // MAIL_SETTINGS is a string holding JSON, so it is parsed again before its
                // MAIL_TEMPLATES array is read.
                JSONObject mailSettings = new JSONObject(exportInputJSON.getString("MAIL_SETTINGS"));
                HashMap<String,String> macroValueMap = new HashMap<>();
                macroValueMap.put("report_name", exportDetails.getString("TITLE"));
                exportConfig.setMailSettings(NotificationTemplateHandler.getMailProperties(mailSettings.getJSONArray("MAIL_TEMPLATES"), userId, macroValueMap));
                new HDTExportHandler().exportAsFile(exportInputJSON, exportConfig);
            }else {
                new HDTExportHandler().export(exportInputJSON, exportConfig, request, response);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
            // sendError is only possible before anything has been committed; once an export has
            // started writing, the exception is only logged.
            if (response != null && !response.isCommitted()) {
                try {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {
                    out.log(Level.INFO, ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * Passing a null response makes export write through the no-argument export() instead of to an
     * HTTP stream.
     */
    public void exportAsFile(JSONObject inputJSON, ReportExporter.ExportConfig exportConfig){
        export(inputJSON, exportConfig, null, null);
    }

    public void export(JSONObject inputJSON, ReportExporter.ExportConfig exportConfig, HttpServletRequest request, HttpServletResponse response) {
        // The parameter types must match exactly, because getDeclaredMethod looks for
        // getExportDataProvider(JSONObject, ExportConfig) declared on the named class itself, not
        // one inherited. newInstance also needs an accessible no-argument constructor.
        Class[] params = new Class[2];
        params[0] = JSONObject.class;
        params[1] = ReportExporter.ExportConfig.class;
        try{
            ClassLoader classLoader = HDTExportHandler.class.getClassLoader();
            Class exportClass = classLoader.loadClass(inputJSON.getString("CLASS_NAME"));
            Object classObject = exportClass.newInstance();

            Method method = exportClass.getDeclaredMethod("getExportDataProvider", params);
            Object result = method.invoke(classObject,inputJSON, exportConfig);

            // The returned object must implement ExportInterface.DataProvider, or this cast throws
            // and is wrapped below.
            exportConfig.dataProvider = (ExportInterface.DataProvider) result;
            if(response != null){
                exportConfig.export(response);
            }else {
                exportConfig.export();
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
            throw new IllegalStateException("Export failed", e);
        }
    }
}
