/*
 * Exports Office 365 monitoring reports through ReportExporter, either as a scheduled file or on
 * demand. The scheduled path is exportSchAsFile, which uses a query from getSchExportQuery. The
 * on-demand path is exportMonitor: it fills the incoming JSON with report data and profile
 * details, builds the export columns and header properties, then writes a file or streams to the
 * HTTP response. The class is also the exporter's data handler, so handleValue formats each cell
 * with the bundle held in the rb field. Each export entry point assigns rb before exporting.
 * exportMonitor writes its outcome to the audit log whether the export succeeds or fails.
 */
package com.calvodex.o365.server.monitoring.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringExportHandler implements ExportInterface.DataHandler
{
    /**
     * Computed once when the class loads; exportMonitor writes its files under this Monitoring
     * folder of the webapp directory.
     */
    public static final String DEFAULT_FILE_STORAGE_LOCATION    = ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory() + "Monitoring";

    /**
     * Set per export on this handler, so concurrent exports keep their own bundle.
     */
    private ADSResourceBundle                rb      = null;

    /**
     * Only exportSchAsFile assigns this, keeping the last query it built.
     */
    private SelectQuery exportQuery;

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Copies the custom description of the given monitor report profile
     * into reportDetails as DESCRIPTION.
     *
     * @param reportDetails
     * - JSONObject
     * @throws Exception
     */
    public static void getCustomExportSettings(JSONObject reportDetails) throws Exception
    {
        // reportDetails must hold MONITOR_REPORT_PROFILE_ID, or getLong throws a JSONException.
        Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportDetails.getLong("MONITOR_REPORT_PROFILE_ID"), 0);
        DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);
        // With no matching profile row or a null CUSTOM_DESCRIPTION, reportDetails is left as it
        // was, so a DESCRIPTION passed in by the caller survives.
        if (!dataObject.isEmpty())
        {
            Row row = dataObject.getFirstRow("O365MonitorReportProfiles");
            if (row.get("CUSTOM_DESCRIPTION") != null)
            {
                reportDetails.put("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
            }
        }
    }

    public void exportSchAsFile(JSONObject reportDetails , ReportExporter.ExportConfig exportConfig , ADSResourceBundle rb) throws Exception
    {
        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        // Must be set before export, because handleValue reads this handler's bundle.
        this.rb = rb;
        exportConfig.dataHandler = this;

        // Unchecked cast: EXPORT_COLUMNS must be an ArrayList of Properties stored directly in the
        // JSON object, not a JSONArray; anything else fails with ClassCastException.
        ArrayList<Properties> exportColumns = (ArrayList<Properties>)reportDetails.get("EXPORT_COLUMNS");

        for(int i = 0; i < exportColumns.size(); i++)
        {
            Properties exportCol = exportColumns.get(i);
            // The loop counter becomes the column index, so the order of EXPORT_COLUMNS fixes the
            // output order; O365_COLUMN_NAME is null when the property is absent.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"), exportCol.getProperty("COLUMN_DISPLAY_NAME"), i, null, exportCol.getProperty("O365_COLUMN_NAME" , null ));
            exportColumnList.add(exportColumn);
        }

        // The query is both kept in the field and handed to the data provider; export then runs on
        // the caller's ExportConfig in place.
        exportQuery = getSchExportQuery(reportDetails , rb);
        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(exportQuery);
        exportConfig.export();
    }

    /**
     * On any failure this logs and rethrows the failure as an unchecked exception.
     */
    public static SelectQuery getSchExportQuery(JSONObject profileDetails , ADSResourceBundle rb)
    {
        SelectQuery dataQuery = null;

        try
        {
            // The query starts from MonitorHandler's base query for this profile and gains the
            // profile's select columns, an optional sort and an optional criteria.
            dataQuery = MonitorHandler.getSchBaseQuery(profileDetails , rb);
            Criteria crit = MonitorHandler.constructCriteria(profileDetails);
            // SELECT_COLUMNS must be an ArrayList of Column objects stored directly in the JSON,
            // not a JSONArray.
            dataQuery.addSelectColumns( (ArrayList<Column>)profileDetails.get("SELECT_COLUMNS"));

            // SORT_COLUMN is optional, but when present it must hold a SortColumn object.
            if (profileDetails.has("SORT_COLUMN"))
            {
                SortColumn sort1 = (SortColumn) profileDetails.get("SORT_COLUMN");
                dataQuery.addSortColumn(sort1);
            }

            // A null criteria skips setCriteria, so the base query's own criteria stays untouched.
            if (crit != null)
            {
                dataQuery.setCriteria(crit);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return dataQuery;
    }

    /**
     * This method will export Monitoring report as a file
     * based on the file format in reportProfileDetails.
     * @param reportDetails
     * - JSONObject containing following values
     * O365_ACCOUNT_ID
     * MONITOR_REPORT_PROFILE_ID
     * USER_ID
     * SELECT_QUERY (optional)
     * FILE_FORMAT
     * REPORT_PROFILE_NAME
     * DESCRIPTION (optional)
     * MAIL_SETTINGS (optional)
     * @param request
     * @param response
     * @throws Exception
     */
    public void exportMonitor(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Collects the audit entry; the finally block writes it on both success and failure.
        JSONObject activity = new JSONObject();

        try
        {
            // rb must be assigned before the labels below are read and before handleValue runs
            // during export.
            rb = I18N.getInstance().getBundle();
            // Copies the profile's custom description into DESCRIPTION before the header is built.
            getCustomExportSettings(reportDetails);
            ReportExporter.ExportConfig exportConfig;
            Long userId = reportDetails.getLong("USER_ID");
            reportDetails.optString("FILE_FORMAT");
            // For a profile named Weekly at millisecond time 1234, this gives Weekly_1234; without
            // REPORT_PROFILE_NAME the prefix is REPORT_PROFILE.
            String fileName = reportDetails.optString("REPORT_PROFILE_NAME", "REPORT_PROFILE") + "_" + System.currentTimeMillis();
            String logoPath = null;

            JSONArray allServiceColumn = new JSONArray("[{\"COLUMN_NAME\":\"SERVICE_NAME\",\"COLUMN_DISPLAY_NAME\":\""
                                                        + rb.getString("o365.monitoring.col_name.service_name")
                                                        + "\"},{\"COLUMN_NAME\":\"HEALTH_STATUS\",\"COLUMN_DISPLAY_NAME\":\""
                                                        + rb.getString("o365.monitoring.col_name.health_status") + "\"}]");

            // Put into reportDetails before the MonitorHandler data calls below, which receive the
            // same object.
            reportDetails.put("IS_EXPORT", true);

            JSONArray dataArray = new JSONArray();
            JSONObject obj;

            // The report type chooses the data source. Overview and the other monitor types are
            // loaded into reportDetails by MonitorHandler. ALL_SERVICE_HEALTH rows are built here
            // from EXPORT_DATA, which the caller must supply.
            if(reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorHandler.HEALTH_OVERVIEW.intValue())
            {
             MonitorHandler.getOverviewData(reportDetails);
            }
            else  if(reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorHandler.ALL_SERVICE_HEALTH.intValue())
            {
                reportDetails.put("SELECTED_COLUMNS", allServiceColumn);
                JSONObject incidents ;
                JSONArray overviewArray = reportDetails.getJSONArray("EXPORT_DATA");

                for(int i = 0; i< overviewArray.length() ; i++)
                {
                    obj =   new JSONObject();
                    incidents = overviewArray.getJSONObject(i);
                    obj.put("SERVICE_NAME" , incidents.getString("SERVICE_NAME"));

                    // Example: INCIDENT 2 and ADVISORY 1 give the incident label, then " - 2 | ",
                    // then the advisory label and " - 1". INCIDENT 0 and ADVISORY 3 give the
                    // advisory label and " - 3". Both zero give the healthy label. Negative counts
                    // match no branch and leave an empty status.
                    String healthStatus = "";

                    if(incidents.getLong("INCIDENT") > 0)
                    {
                        healthStatus += rb.getString("o365.monitoring.health.incident")+" - "+incidents.getLong("INCIDENT");
                    }
                    if(incidents.getLong("ADVISORY") > 0)
                    {
                        if(incidents.getLong("INCIDENT") > 0)
                        {
                            healthStatus += " | ";
                        }
                            healthStatus += rb.getString("o365.monitoring.health.advisory")+ " - "+incidents.getLong("ADVISORY");
                    }

                    if(incidents.getLong("ADVISORY") == 0 && incidents.getLong("INCIDENT") == 0)
                    {
                        healthStatus += rb.getString("o365.monitoring.health.healthy");
                    }

                    obj.put("HEALTH_STATUS" , healthStatus );
                    dataArray.put(obj);
                }
            }
            else
            {
                MonitorHandler.getMonitorData(reportDetails);
            }

            MonitorHandler.getMonitorProfileDetails(reportDetails);

            // SELECTED_COLUMNS must exist by now; for ALL_SERVICE_HEALTH it is the fixed service
            // name and health status pair set above.
            JSONArray columnDetails = reportDetails.getJSONArray("SELECTED_COLUMNS");

            List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();

            // GENERATION_ID columns are skipped, but i still counts them, so indexes keep their
            // positions. Skipping entry 1 leaves indexes 0 and 2. COLUMN_ALIAS falls back to
            // COLUMN_NAME, and COLUMN_DISPLAY_NAME is looked up as a resource key.
            for(int i = 0;i < columnDetails.length();i++)
            {
                JSONObject column = columnDetails.getJSONObject(i);
                if(!column.getString("COLUMN_NAME").equalsIgnoreCase("GENERATION_ID"))
                {
                    ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")), rb.getString(column.getString("COLUMN_DISPLAY_NAME")), Integer.valueOf(i));
                    exportColumnList.add(exportColumn);
                }
            }

            activity.put("TARGET", reportDetails.getString("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            // O365_ACCOUNT_ID is required; getLong throws without it and the audit records a
            // failure.
            activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(Long.valueOf(reportDetails.getLong("O365_ACCOUNT_ID"))).get("O365_ACCOUNT"));

            // The last argument is true only when a response is given, that is, when the file is
            // streamed back instead of stored.
            exportConfig = new ReportExporter.ExportConfig(reportDetails.getString("REPORT_PROFILE_NAME"), userId, Long.valueOf(reportDetails.getLong("O365_ACCOUNT_ID")), Boolean.valueOf(response != null));
            // CUSTOM_DESCRIPTION wins over DESCRIPTION, and an empty string is used when neither
            // is present.
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.optString("CUSTOM_DESCRIPTION", reportDetails.optString("DESCRIPTION", "")));

            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);

            // Non-ALL_SERVICE_HEALTH types read rows from SELECT_QUERY. A CUSTOM_PERIOD adds a
            // "start - end" header, with both dates formatted in the user's time zone.
            if(reportDetails.getInt("MONITOR_REPORT_TYPE") != MonitorHandler.ALL_SERVICE_HEALTH.intValue())
            {
            exportConfig.dataProvider = new ReportExporter.DefaultDataProvider((SelectQuery) reportDetails.get("SELECT_QUERY"));

            if(reportDetails.has("CUSTOM_PERIOD"))
            {
                String timePeriod = sdf.format(TimeZoneHandler.getUTCDate(reportDetails.getJSONObject("CUSTOM_PERIOD").getLong("START_DATE"))) + " - " + sdf.format(TimeZoneHandler.getUTCDate(reportDetails.getJSONObject("CUSTOM_PERIOD").getLong("END_DATE")));
                exportConfig.addHeaderProperty(rb.getString("o365.monitoring.export.report_period"), timePeriod);
            }
            }
            else
            {
                exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(dataArray);
                // ALL_SERVICE_HEALTH reads rows from the in-memory array, and reportDetails must
                // carry LAST_UPDATED_TIME.
                exportConfig.addHeaderProperty(rb.getString("o365.monitoring.view.last_update_on"), sdf.format(Long.valueOf(reportDetails.getLong("LAST_UPDATED_TIME"))));
            }

            exportConfig.setExportColumns(exportColumnList);
            exportConfig.setFilePath(DEFAULT_FILE_STORAGE_LOCATION, fileName);

            exportConfig.setExportType(reportDetails.getString("FILE_FORMAT"));
            exportConfig.print = reportDetails.optBoolean("IS_PRINT");
            exportConfig.setUserId(userId);
            exportConfig.setChartSVG(reportDetails.optString("SVG", null));
            // When SVG_WIDTH or SVG_HEIGHT is absent, the config's current chart size is kept.
            exportConfig.setChartWidth(reportDetails.optInt("SVG_WIDTH", exportConfig.getChartWidth()));
            exportConfig.setChartHeight(reportDetails.optInt("SVG_HEIGHT", exportConfig.getChartHeight()));

            exportConfig.dataHandler = this;
            // The audit type starts as EXPORT and becomes SEND_MAIL when MAIL_SETTINGS is present.
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);

            if (reportDetails.has("MAIL_SETTINGS"))
            {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
                HashMap<String, String> macroValueMap = new HashMap<>();
                // Mail templates can use a report_name macro, filled with the profile name.
                macroValueMap.put("report_name", reportDetails.getString("REPORT_PROFILE_NAME"));

                JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
                exportConfig.setMailSettings(NotificationTemplateHandler.getMailProperties(mailSettings.getJSONArray("MAIL_TEMPLATES"), userId, macroValueMap));
            }

            // An explicit LOGO_PATH takes precedence over the user's logo. If the result is null,
            // no logo is set. ALL_HEADER defaults to true, which keeps the logo in every header.
            if (reportDetails.has("LOGO_PATH"))
            {
                logoPath = reportDetails.getString("LOGO_PATH");
            }
            else
            {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }
            if(logoPath != null)
            {
                exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
            }

            // Export runs only when SELECT_QUERY returns rows or dataArray holds any. Otherwise
            // nothing is written, yet the status is still recorded as success.
            if ((reportDetails.has("SELECT_QUERY") && DBUtil.getQueryResultCount((SelectQuery) reportDetails.get("SELECT_QUERY")) > 0) || dataArray.length() > 0)
            {
                if(response == null)
                {
                    exportConfig.export();
                }
                else
                {
                    exportConfig.export(response);
                }
            }
            activity.put("STATUS", "o365.common.text.success");
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and not rethrown, so callers see no exception; only the
            // audit entry shows the failure.
            activity.put("STATUS", "o365.common.text.failure");
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
    }

    /**
     * The exporter calls this for each cell. Values that ReportExporter.isNull treats as null
     * become "-", and other values become their string form.
     */
    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig)
    {
        if (!ReportExporter.isNull(value))
        {
            // Any column whose name contains SEVERITY is parsed as a number, so a non-numeric
            // value throws NumberFormatException. Codes other than ADVISORY and INCIDENT show the
            // healthy label.
            if(columnName.contains("SEVERITY"))
            {
                Long severity = Long.parseLong(value.toString());
                if(severity.equals(MonitorHandler.ADVISORY))
                    return rb.getString("o365.monitoring.health.advisory");
                else if(severity.equals(MonitorHandler.INCIDENT))
                    return rb.getString("o365.monitoring.health.incident");
                else
                    return rb.getString("o365.monitoring.health.healthy");
            }
            return value.toString();
        }
        return "-";
    }
}
