/*
 * Exports the data of a report profile, either as a download written to the HTTP response or as a
 * file sent by mail. The static exportReport fills the request JSON with the profile's name,
 * description and custom settings. It then builds a ReportExporter.ExportConfig with header, logo
 * and optional mail settings, hands it to a fresh instance and records an audit entry. Both
 * instance paths build the query through getExportQuery, which also stores the column lists back
 * into the same JSON. They then wrap the query in a time-bounded DBQuery and register the instance
 * as both data provider and value handler. onStart runs the query and streams formatted rows, and
 * handleValue turns single cells into text. The instance fields carry state between these calls,
 * so each instance serves exactly one export.
 */
package com.calvodex.o365.server.profiles.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-export state: the query, connection, result set and resource bundle are set by export
 * or exportAsFile and by onStart, then read by handleValue and onException.
 */
public class ProfileExportHandler implements ExportInterface.DataProvider,ExportInterface.DataHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Opened in onStart and released through DBUtil.safeClose, either after the rows are streamed
     * or in onException.
     */
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    DataSet dataSet = null;
    private SelectQuery exportQuery;
    /**
     * Set only in onStart, so handleValue depends on onStart having run first for the same
     * instance.
     */
    private ADSResourceBundle rb = null;
    /**
     * When non-null, onStart runs this time-bounded query's SQL instead of exportQuery.
     */
    private DBQuery dbQuery = null;

    /**
     * Looks up the custom settings row whose REPORT_PROFILE_ID matches and copies its description,
     * logo path and header flag into reportDetails. With org.json, putOpt skips a null
     * description, but put with a null value removes the key, so a null logo path makes
     * exportReport fall back to the default logo. Errors are printed and swallowed, which leaves
     * earlier values in place.
     */
    public static void getCustomExportSettings(JSONObject reportDetails){
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), 0);
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileCustomSettings", crit);
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow("O365ProfileCustomSettings");
                 reportDetails.putOpt("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
                 reportDetails.put("LOGO_PATH", row.get("CUSTOM_LOGO_PATH"));
                 reportDetails.put("ALL_HEADER", row.get("ALL_HEADER"));
            }

        }  catch(Exception e){
           e.printStackTrace();
       }
    }

    /**
     * If USER_ID is missing or not a long, the exception is printed and userId stays null, and
     * that null is passed on to both the bundle lookup and the main overload.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) {
        Long userId = null;
        try{
            userId=reportDetails.getLong("USER_ID");
        }catch (Exception e){
            e.printStackTrace();
        }
        exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }
    /**
     * Expects REPORT_PROFILE_ID, O365_SERVICE and O365_ACCOUNT_ID in reportDetails, and mutates
     * that object as it goes. Any exception is printed and the audit entry is skipped.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response,ADSResourceBundle rb,Long userId) {
        try{
            String desc = "No Description";
            JSONObject reportProfile = new JSONObject();
            reportProfile.put("REPORT_PROFILE_ID",reportDetails.get("REPORT_PROFILE_ID"));

            reportProfile.put("O365_SERVICE",reportDetails.get("O365_SERVICE"));
            ProfileHandler.getProfileDetails(reportProfile);
            reportDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
            // A null profile description makes org.json's put remove DESCRIPTION, so the check
            // below fails and "No Description" is used, unless the custom settings supply one.
            reportDetails.put("DESCRIPTION", reportProfile.get("DESCRIPTION"));
            getCustomExportSettings(reportDetails);

            if(reportDetails.has("DESCRIPTION")){
                desc = reportDetails.getString("DESCRIPTION");
            }
            String fileFormat = reportDetails.optString("FILE_FORMAT");

            String generationTime = TimeZoneHandler.getCurrentTime(userId);
            //Timestamp suffix avoids file name collisions
            String fileName  = reportDetails.optString("REPORT_PROFILE_NAME","test")+"_"+System.currentTimeMillis();
            String logoPath = null;
            // The profile name is used as a resource key for the report title, with "test" used
            // when the name is absent.
            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.optString("REPORT_PROFILE_NAME","test")),userId,reportDetails.getLong("O365_ACCOUNT_ID"));
            exportConfig
                    .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
            exportConfig
                    .setResourceBundle(rb);
            exportConfig
                    .addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("DESCRIPTION") ? rb.getString(reportDetails.getString("DESCRIPTION")) : rb.getString(desc))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .setExportType(fileFormat)
                    .setUserId(userId)
                    .setChartSVG(reportDetails.optString("SVG",null));
            // IS_PRINT defaults to false when it is absent.
            exportConfig.print = reportDetails.optBoolean("IS_PRINT");
            if(reportDetails.has("LOGO_PATH")){
                logoPath=reportDetails.getString("LOGO_PATH");
            }else{
                logoPath=JRDesignUtil.getLogoPath(userId);
            }
            // ALL_HEADER defaults to true, which means not excluding the logo. For example, a
            // custom setting of false excludes the logo from all headers except where the exporter
            // places it by default.
            if(logoPath!=null) {
                exportConfig.setLogoPath(logoPath)
                        .setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER",true));
            }
            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.getString("REPORT_PROFILE_NAME"));
            // The IS_ALERT flag picks the audit category, and the same flag later switches on the
            // alert-specific filters in getExportQuery.
            activity.put("CATEGORY_ID", reportDetails.optBoolean("IS_ALERT") ? HDTAuditHandler.ACTIVITY_ALERT : HDTAuditHandler.ACTIVITY_AUDIT);
            // The presence of MAIL_SETTINGS chooses the path. SUBJECT, DESCRIPTION and TO_MAIL are
            // required (getString throws when they are missing), and priority defaults to 1.
            // Without mail settings the file is written to the response instead.
            if (reportDetails.has("MAIL_SETTINGS")) {
                JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
                exportConfig
                        .setMailSettings(mailSettings.getString("SUBJECT"),
                                mailSettings.getString("DESCRIPTION"),
                                mailSettings.getString("TO_MAIL"),
                                mailSettings.optInt("MAIL_PRIORITY", 1))
                ;
                new ProfileExportHandler().exportAsFile(reportDetails, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            } else {
                new ProfileExportHandler().export(reportDetails, request, response, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
            }
            if (reportDetails.has("O365_ACCOUNT_NAME")) {
                activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
            }

            // This point is reached only when the export call returned without throwing, so each
            // audit entry recorded here is marked as a success.
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Uses the default resource bundle for the display names of the columns.
     */
    public static SelectQuery getExportQuery(JSONObject auditData) {
        return getExportQuery(auditData,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the profile's SelectQuery and, as side effects, writes PROFILE_ID, EXPORT_COLUMNS and
     * SELECT_COLUMNS into auditData. BASE_TABLE and SUMMARY_COLUMNS are read from auditData, so
     * they must be present either from the caller or after getUIComponents runs.
     */
    public static SelectQuery getExportQuery(JSONObject auditData,ADSResourceBundle rb) {
        SelectQuery dataQuery = null;
        try {
            Long profileId = auditData.has("PROFILE_ID") ? auditData.getLong("PROFILE_ID") : ProfileHandler.getProfileId(Long.valueOf(auditData.getLong("REPORT_PROFILE_ID"))).longValue();
            auditData.put("PROFILE_ID", profileId);
            if (!auditData.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(auditData);
            }
            dataQuery = ProfileQueryConstructor.getProfileQuery(auditData);

            Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(auditData);
            // The account filter is always ANDed in, falling back to the default account id when
            // O365_ACCOUNT_ID is absent.
            Criteria accountCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
            filterCriteria = (filterCriteria != null) ? filterCriteria.and(accountCrit) : accountCrit;
            if(auditData.optBoolean("IS_ALERT")){
                // The selected alert ids are collected into a plain list and added as a single
                // criterion on ALERT_UNIQUE_ID. An empty array adds nothing.
                if(auditData.has("SELECTED_ALERTS")){
                    JSONArray ids = auditData.getJSONArray("SELECTED_ALERTS");
                    ArrayList alertIds = new ArrayList();
                    for(int i=0;i<ids.length();i++){
                        alertIds.add(ids.get(i));
                    }
                    if(alertIds.size()>0){
                        Criteria idCrit = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), alertIds.toArray(),8);
                        filterCriteria = (filterCriteria != null) ? filterCriteria.and(idCrit) : idCrit;
                    }
                }
                // Resolves the ALL_ALERT profile id once and caches it in a static field shared by
                // all callers.
                if(AlertActionHandler.alertProfileId==null){
                    AlertActionHandler.alertProfileId=ProfileHandler.getProfileId("ALL_ALERT");
                }

                // The profile restriction is added only when the requested profile is not the
                // all-alerts profile, so exporting ALL_ALERT covers alerts from every profile.
                if(auditData.has("REPORT_PROFILE_ID")&&!AlertActionHandler.alertProfileId.equals(ProfileHandler.getProfileId(Long.valueOf(auditData.optLong("REPORT_PROFILE_ID"))))){
                    Criteria profCrit=new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), auditData.optLong("REPORT_PROFILE_ID"),0);
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(profCrit) : profCrit;
                }
                Criteria domainCrit=null;
                // The domain criteria are ORed together and then ANDed with the rest. For example,
                // ["a.com","b.com"] gives (CALLER a.com OR CALLER b.com) AND the earlier filters.
                if(auditData.has("DOMAIN_NAMES")){
                    JSONArray domains=auditData.getJSONArray("DOMAIN_NAMES");
                    for(int i=0;i<domains.length(); i++) {
                        if(domainCrit==null){
                            domainCrit=new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER"), domains.getString(i), 12);
                        } else {
                            domainCrit=domainCrit.or(new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER"), domains.getString(i), 12));
                        }
                    }
                }
                if(domainCrit!=null) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(domainCrit) : domainCrit;
                }
            }
            if(filterCriteria!=null)
                dataQuery.setCriteria(filterCriteria);

            SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(auditData);
            if(sortColumn!=null)
                dataQuery.addSortColumn(sortColumn);

            ArrayList<Column> selectColumns = new ArrayList<>();
            ArrayList<Properties> columnList=new ArrayList<>();

            // Column details are taken from SUMMARY_COLUMNS
            JSONArray onlyVisibleColumns = auditData.getJSONArray("SUMMARY_COLUMNS");
            // Builds two parallel lists in SUMMARY_COLUMNS order: properties for the exporter's
            // column headers, and Column objects for selection.
            for (int i = 0; i < onlyVisibleColumns.length(); i++) {
                JSONObject column = onlyVisibleColumns.getJSONObject(i);
                // ALERT_UNIQUE_ID is used only for filtering and never appears as an export
                // column.
                if(column.getString("COLUMN_NAME").equals("ALERT_UNIQUE_ID")){
                    continue;
                }
                Properties prop = new Properties();
                Long columnId =  column.optLong("COLUMN_ID");
                prop.put("COLUMN_ID",columnId.intValue());
                prop.put("COLUMN_NAME",column.optString("COLUMN_NAME"));
                // The alias defaults to the column name, and onStart later reads result values by
                // this alias.
                prop.put("COLUMN_ALIAS",column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
                prop.put("COLUMN_DISPLAY_NAME", rb.getString(column.optString("COLUMN_DISPLAY_NAME")));
                columnList.add(prop);
                selectColumns.add(Column.getColumn(column.getString("TABLE_NAME"), column.optString("COLUMN_NAME"), column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
            }
            // Stores Java lists inside the JSON object, and the export methods read them back with
            // unchecked casts.
            auditData.put("EXPORT_COLUMNS", columnList);
            auditData.put("SELECT_COLUMNS", selectColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataQuery;
    }


    /**
     * Mail path: prepares the same query and columns as export, but calls the config's export
     * without a response so the output goes to a file.
     */
    public void exportAsFile(JSONObject reportDetails,ReportExporter.ExportConfig exportConfig) throws Exception {
        exportQuery = getExportQuery(reportDetails, exportConfig.getResourceBundle());
        exportConfig.dataProvider= this;
        List<ReportExporter.ExportColumn> exportColumnList= new ArrayList<ReportExporter.ExportColumn>();
        ArrayList<Properties> exportColumns = (ArrayList<Properties>)reportDetails.get("EXPORT_COLUMNS");
        for(int i=0;i<exportColumns.size();i++)
        {
            Properties exportCol = exportColumns.get(i);
            // The position i fixes the column order, matching the order of values that onStart
            // builds. getExportQuery never sets O365_COLUMN_NAME, so its default of null is
            // passed.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"),exportCol.getProperty("COLUMN_DISPLAY_NAME"),i,null,exportCol.getProperty("O365_COLUMN_NAME",null));
            exportColumnList.add(exportColumn);
        }

        dbQuery = new DBQuery(exportQuery);
        // When no range is given, the default covers the last 30 days: 2592000000 ms is 30 ×
        // 86,400,000 ms, ending now.
        dbQuery.setMinMaxTime(reportDetails.optLong("START_TIME",System.currentTimeMillis()-2592000000L),reportDetails.optLong("END_TIME",System.currentTimeMillis()));

        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;
        logger.log(Level.FINE,"Report exportDetails {0}",exportConfig);
        exportConfig.export();

    }


    /**
     * Download path: identical preparation to exportAsFile, but the output is written to the
     * servlet response.
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response,ReportExporter.ExportConfig exportConfig) throws Exception {
        exportQuery = getExportQuery(reportDetails, exportConfig.getResourceBundle());
        exportConfig.dataProvider= this;
        List<ReportExporter.ExportColumn> exportColumnList= new ArrayList<ReportExporter.ExportColumn>();
        ArrayList<Properties> exportColumns = (ArrayList<Properties>)reportDetails.get("EXPORT_COLUMNS");
        for(int i=0;i<exportColumns.size();i++)
        {
            Properties exportCol = exportColumns.get(i);
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"),exportCol.getProperty("COLUMN_DISPLAY_NAME"),i,null,exportCol.getProperty("O365_COLUMN_NAME",null));
            exportColumnList.add(exportColumn);
        }

        dbQuery = new DBQuery(exportQuery);
        dbQuery.setMinMaxTime(reportDetails.optLong("START_TIME",System.currentTimeMillis()-2592000000L),reportDetails.optLong("END_TIME",System.currentTimeMillis()));

        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;
        logger.log(Level.FINE,"Report exportDetails {0}",exportConfig);
        exportConfig.export(response);
    }

    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
        if(!ReportExporter.isNull(value)) {
            if(columnName.equalsIgnoreCase("SEVERITY") || columnName.equalsIgnoreCase("O365AlertMessages/SEVERITY")) {
                Long severity = Long.parseLong(value.toString());
                if (severity.equals(1L)) {
                    return rb.getString("o365.admin.report_profiles.attention");
                } else if (severity.equals(2L)) {
                    return rb.getString("o365.admin.report_profiles.trouble");
                } else {
                    return rb.getString("o365.admin.report_profiles.critical");
                }
            } else {
                return value.toString();
            }
        } else {
            if(columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
                return rb.getString("o365.reports.inactive.never_logged_on");
            } else {
                return "-";
            }
        }
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        int rows =0;
        ReportExporter reportExporter = exportConfig.getReportExporter();
        relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        rb=exportConfig.getResourceBundle();
        if(dbQuery!=null) {
            dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
        } else {
            dataSet = relationalAPI.executeQuery(exportQuery, connection);
        }
        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
        while (dataSet.next()) {
            Object[] values = new Object[exportColumns.size()];
            for(int i=0;i<exportColumns.size();i++){
                ReportExporter.ExportColumn exportColumn = exportColumns.get(i);

                // The Timestamp check is done before formatting, so only actual timestamps are
                // formatted and a null value stays null for handleValue.
                if(dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp){
                    values[i]=exportConfig.getSdf().format((Timestamp)dataSet.getValue(exportColumn.columnName));
                }else{
                    values[i]=dataSet.getValue(exportColumn.columnName);
                }
            }
            rows++;
            reportExporter.onNext(values);
        }
        // The connection is closed before onComplete. If anything above throws, the method exits
        // early and onException closes the connection instead.
        DBUtil.safeClose(connection, dataSet);

        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        DBUtil.safeClose(connection, dataSet);
    }
}
