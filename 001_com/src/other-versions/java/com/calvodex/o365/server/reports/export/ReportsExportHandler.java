/*
 * Exports a report's rows to an HTTP response or a file. getExportColumns reads the user's saved
 * column layout and the report's non-hidden default columns, and writes into the report JSON the
 * header Properties (EXPORT_COLUMNS), the aliased query columns (SELECT_COLUMNS) and the sort
 * (SORT_COLUMN). export turns those headers into ExportColumn objects, builds the query through
 * getExportQuery, and registers this object as the config's data provider. Its onStart callback
 * runs that query, customizes each cell and streams rows to the ReportExporter. generateAndExport
 * attaches a lifecycle listener so that the file export and status auditing happen when report
 * execution finishes. Instance fields carry one export's query, ids and open connection from
 * export to onStart, so each instance holds the state of a single export.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsExportHandler implements ExportInterface.DataProvider {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Opened in onStart and closed at the end of onStart or in onException.
     */
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    DataSet dataSet = null;
    /**
     * Assigned by export; onStart executes it directly only when dbQuery is null.
     */
    private SelectQuery exportQuery;
    /**
     * Wraps exportQuery; onStart prefers its generated SQL over the query object.
     */
    private DBQuery dbQuery = null;

    private ADSResourceBundle rb = null;

    private String reportName;
    /**
     * reportId and userId are set by getExportQuery and read by onStart to build the data
     * customizer.
     */
    private Long reportId;
    private Long userId;

    /**
     * Uses the default resource bundle of USER_ID. Any failure is printed and swallowed, leaving
     * reportDetails without EXPORT_COLUMNS, which export then treats as an error.
     */
    public static void getExportColumns(JSONObject reportDetails) {
        try {
            getExportColumns(reportDetails, HDTAuthHandler.getDefaultADSResourceBundle(reportDetails.getLong("USER_ID")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires REPORT_ID and USER_ID in reportDetails. Visible custom columns come first, in the
     * user's COLUMN_INDEX order, followed by visible default columns that the user has not
     * customized. When the report has no non-hidden default columns, both output lists are still
     * stored, but empty. Exceptions are printed and swallowed.
     */
    public static void getExportColumns(JSONObject reportDetails, ADSResourceBundle rb) {
        try {
            ArrayList<Properties> columnList = new ArrayList<>();
            ArrayList<Column> selectColumns = new ArrayList<>();

            Long reportId = reportDetails.getLong("REPORT_ID");
            Long userId = reportDetails.getLong("USER_ID");

            // The saved layout is specific to this report and this user.
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));

            SortColumn sort1 = new SortColumn(Column.getColumn("O365ReportCustomColumns", "COLUMN_INDEX"), true);

            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
            customColumns.sortRows("O365ReportCustomColumns", new SortColumn[]{sort1});


            SelectQuery defaultSelctQuery = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
            defaultSelctQuery.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            defaultSelctQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
            defaultSelctQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));

            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // Hidden default columns are excluded from both passes and from sort selection,
            // because every later lookup searches this DataObject.
            critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));

            defaultSelctQuery.setCriteria(critC);


            DataObject defaultColumns = CommonUtil.getPersistence().get(defaultSelctQuery);

            // Sorting keeps the default-column pass in the report's defined column order.
            SortColumn sort2 = new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true);
            defaultColumns.sortRows("O365ReportColumnDetails", new SortColumn[]{sort2});

            if (!defaultColumns.isEmpty()) {
                // Every custom column id is collected, including invisible ones, so the later
                // NOT_IN filter also keeps a column the user turned off out of the default pass.
                ArrayList<Long> columnIds = new ArrayList<>();
                // The first column that maps to a given ATTRIB_NAME uses that attribute name as
                // O365_COLUMN_NAME, and later columns fall back to the localized display name. For
                // example, if two columns both map to attribute "mail", the first gets "mail" and
                // the second gets its display name.
                Map<String, Boolean> duplicateHeaderCheckMap = new HashMap<String, Boolean>();

                if (!customColumns.isEmpty()) {

                    // Custom rows were sorted by COLUMN_INDEX above, so export order follows the
                    // user's column order. A custom column id that is not among the non-hidden
                    // default columns gives a null row and a NullPointerException, and the catch
                    // below swallows it, so export() finds no EXPORT_COLUMNS and throws.
                    for (Iterator<Row> it = customColumns.getRows("O365ReportCustomColumns"); it.hasNext(); ) {
                        Row r = it.next();
                        Long columnId = (Long) r.get("COLUMN_ID");
                        columnIds.add(columnId);
                        // Invisible custom columns still count in columnIds but produce no header
                        // or select column.
                        if ((boolean) r.get("IS_VISIBLE")) {
                            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (Object) columnId, QueryConstants.EQUAL);
                            Properties prop = new Properties();
                            Row row = defaultColumns.getRow("O365ReportColumnDetails", c);
                            Row row1 = defaultColumns.getRow("O365AttributeDetails", c);

                            String columnName = (String) row.get("RESULT_COLUMN_NAME");
                            // A table "Users" with column "NAME" gives the alias "Users/NAME". The
                            // alias ties the header to the aliased select column in the query.
                            String columnAlias = row.get("RESULT_TABLE_NAME") + "/" + columnName;

                            prop.put("COLUMN_ID", columnId.intValue());
                            // The stored key is translated with the given bundle for the header,
                            // and the raw key is kept separately under COLUMN_DISPLAY_NAME_KEY for
                            // the data customizer.
                            prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                            prop.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                            prop.put("COLUMN_NAME", columnName);
                            prop.put("COLUMN_DISPLAY_NAME_KEY", row.get("COLUMN_DISPLAY_NAME"));
                            prop.put("COLUMN_ALIAS", columnAlias);

                            // DAYS_SINCE_* columns always use the display name and never claim an
                            // attribute name in the map, so the underlying attribute column can
                            // still take it.
                            if (!columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_CREATED") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_DELETED") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED") &&
                                    !columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME") &&
                                    !duplicateHeaderCheckMap.containsKey(row1.get("ATTRIB_NAME").toString())) {
                                duplicateHeaderCheckMap.put(row1.get("ATTRIB_NAME").toString(), true);
                                prop.put("O365_COLUMN_NAME", row1.get("ATTRIB_NAME"));
                            } else {
                                prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                            }

                            // SORT_ASC is checked only on visible custom rows. When several of
                            // them carry it, the last one in COLUMN_INDEX order sets the sort.
                            if (r.get("SORT_ASC") != null) {
                                reportDetails.put("IS_ASCENDING", r.get("SORT_ASC"));
                                reportDetails.put("SORT_COLUMN", columnId);
                            }

                            columnList.add(prop);

                            Column selectColumn = Column.getColumn((String) row.get("RESULT_TABLE_NAME"), columnName, columnAlias);
                            // This check relies on Column equality to keep each select column
                            // once.
                            if (!selectColumns.contains(selectColumn)) {
                                selectColumns.add(selectColumn);
                            }
                        }
                    }
                }


                // The same map is shared, so the default-column pass sees attribute names already
                // used by the custom columns and does not repeat their headers.

                critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
                // Only default columns flagged visible are added when the user has not laid them
                // out.
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));

                for (Iterator<Row> it = defaultColumns.getRows("O365ReportColumnDetails", critC); it.hasNext(); ) {
                    Row r = it.next();
                    Long columnId = (Long) r.get("COLUMN_ID");

                    Row r1 = defaultColumns.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (Object) columnId, QueryConstants.EQUAL));

                    Properties prop = new Properties();
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    String columnAlias = r.get("RESULT_TABLE_NAME") + "/" + columnName;

                    prop.put("COLUMN_ID", columnId.intValue());
                    prop.put("COLUMN_DISPLAY_NAME_KEY", r.get("COLUMN_DISPLAY_NAME"));
                    prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                    prop.put("TABLE_NAME", r.get("RESULT_TABLE_NAME"));
                    prop.put("COLUMN_NAME", columnName);
                    prop.put("COLUMN_ALIAS", columnAlias);


                    // The header naming rules match the custom pass, and both passes share the
                    // same map.
                    if (!columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_CREATED") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_DELETED") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED") &&
                            !columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME")) {

                        if (!duplicateHeaderCheckMap.containsKey(r1.get("ATTRIB_NAME").toString())) {
                            duplicateHeaderCheckMap.put(r1.get("ATTRIB_NAME").toString(), true);
                            prop.put("O365_COLUMN_NAME", r1.get("ATTRIB_NAME"));
                        } else {
                            prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                        }

                    } else {
                        prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                    }

                    columnList.add(prop);

                    Column selectColumn = Column.getColumn((String) r.get("RESULT_TABLE_NAME"), columnName, columnAlias);
                    if (!selectColumns.contains(selectColumn)) {
                        selectColumns.add(selectColumn);
                    }
                }

                // optBoolean gives false when IS_ASCENDING is absent, meaning descending unless
                // SORT_ASC or the caller set it.
                boolean isSortAsc = reportDetails.optBoolean("IS_ASCENDING");

                Criteria sortC;

                // SORT_COLUMN here is a column id, either from the custom layout above or supplied
                // by the caller.
                if (reportDetails.has("SORT_COLUMN")) {
                    Long sortColId = (Long) Long.parseLong(reportDetails.getString("SORT_COLUMN"));
                    sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);
                } else {
                    sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL);
                }

                // The sort row is chosen in this order: the requested column, then the report's
                // default sort column, then a mandatory column. Each lookup searches only the
                // non-hidden default columns. If none matches, no SORT_COLUMN object is produced.
                Row sortR = defaultColumns.getRow("O365ReportColumnDetails", sortC);
                sortR = sortR != null ? sortR : defaultColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, QueryConstants.EQUAL));

                if (sortR != null) {
                    String sortColName = (String) sortR.get("RESULT_COLUMN_NAME");
                    String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                    // The data-type rule applies only when no explicit sort column was given. A
                    // row whose COLUMN_DATA_TYPE equals 3 is sorted descending.
                    if (!reportDetails.has("SORT_COLUMN")) {
                        if (sortR.get("COLUMN_DATA_TYPE").equals(3L)) {
                            isSortAsc = false;
                        }
                    }

                    // The alias uses the same table/column form as the select columns, so the
                    // contains check below recognizes the column when it is already selected.
                    Column sortCol = Column.getColumn(sortTable, sortColName, sortTable + "/" + sortColName);

                    SortColumn sortColumn = new SortColumn(sortCol, isSortAsc);
                    // This replaces the id with a SortColumn object, which getExportQuery casts
                    // back to SortColumn.
                    reportDetails.put("SORT_COLUMN", sortColumn);
                    // The sort column is selected even when it is not exported, so the query can
                    // order by its alias.
                    if (!selectColumns.contains(sortCol)) {
                        selectColumns.add(sortCol);
                    }
                }
            }

            // These keys are stored even when both lists are empty, so export can proceed with
            // zero columns.
            reportDetails.put("EXPORT_COLUMNS", columnList);
            reportDetails.put("SELECT_COLUMNS", selectColumns);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Generates and Exports the Report
     *
     * @param reportDetails
     * @param exportConfig
     * @throws Exception
     */
    public void generateAndExport(JSONObject reportDetails, final ReportExporter.ExportConfig exportConfig) throws Exception {
        // The listener captures reportDetails and exportConfig. The file export happens in
        // onFinish, after report execution, rather than in this method.
        reportDetails.put("REPORT_LIFE_CYCLE_LISTENER", new AbstractListener.ReportLifeCycleListener() {
            @Override
            public void onFailed(Long reportId, Long reportGenerationId, Long accountId, Long userId) {
                // On failure, the status is set to FAILURE with a message key, and DIRECTORY_NAME
                // is set from ABSOLUTE_FILE_PATH. An audit entry is added only when AUDIT_ID is
                // present. If ABSOLUTE_FILE_PATH is missing, getString throws and the
                // JSONException is swallowed before any audit is written.
                try {
                    reportDetails.put("STATUS", "FAILURE");
                    reportDetails.put("MESSAGE", "o365.admin.sch_rep.run_now.task.failed_to_complete");
                    reportDetails.put("DIRECTORY_NAME", reportDetails.getString("ABSOLUTE_FILE_PATH"));
                    if (reportDetails.has("AUDIT_ID")) {
                        ScheduleReportsHandler.addAudit(reportDetails);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFinish(Long reportId, Long reportGenerationId, Long accountId, Long userId) {
                try {
                    // SUCCESS is written before the export runs. If exportAsFile or the audit
                    // throws, onFailed overwrites it with FAILURE.
                    reportDetails.put("STATUS", "SUCCESS");
                    reportDetails.put("MESSAGE", "o365.admin.sch_rep.run_now.task.scheduled_and_sent_success");
                    reportDetails.put("DIRECTORY_NAME", reportDetails.getString("ABSOLUTE_FILE_PATH"));
                    exportAsFile(reportDetails, exportConfig);
                    if (exportConfig.exportJob != null) {
                        exportConfig.exportJob.setSchedule(true);
                    }
                    // opt() returns null when JOB is absent, so a missing JOB is simply skipped.
                    if(reportDetails.opt("JOB") != null){
                        // The job gets exportConfig.path only when JOB holds a ReportsJob; other
                        // Job types are left untouched.
                        Job reportsJob = (Job) reportDetails.opt("JOB");
                        if(reportsJob instanceof ReportsJob){
                            ((ReportsJob) reportsJob).setScheduleExportFile(exportConfig.path);
                        }
                    }
                    if (reportDetails.has("AUDIT_ID")) {
                        ScheduleReportsHandler.addAudit(reportDetails);
                    }
                } catch (Exception e) {
                    onFailed(reportId, reportGenerationId, accountId, userId);
                }
            }
        });
        // Runs the report with the listener attached, so the export follows the report's outcome.
        ReportHandler.executeReport(reportDetails);
    }

    /**
     * Exports the report to a file
     *
     * @param reportDetails
     * @param exportConfig
     * @throws Exception
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        // Passing a null response makes export write through exportConfig.export() instead of an
        // HTTP response.
        export(reportDetails, null, null, exportConfig);
    }

    /**
     * For Exporting report
     *
     * @param reportDetails
     * @param request
     * @param response
     * @param exportConfig
     * @throws Exception
     */

    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ReportExporter.ExportConfig exportConfig) throws Exception {

        // Columns are recomputed on every export using the user's default bundle, which overwrites
        // any earlier EXPORT_COLUMNS and SELECT_COLUMNS.
        getExportColumns(reportDetails);
        if (!reportDetails.has("EXPORT_COLUMNS")) {
            throw new Exception("Export columns could not be computed");
        }
        // Registers this object so that its onStart and onException act as the data provider.
        // Those callbacks depend on the fields set below.
        exportConfig.dataProvider = this;


        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
            // In CSV, XLS and CSVDE output, size columns get a unit suffix. For example, a header
            // "Size" becomes "Size (in Bytes)".
            if (DataHandler.isSizeColumn(exportCol.getProperty("COLUMN_NAME")) && (exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSV || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.XLS || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSVDE)) {
                columnDisplayName = columnDisplayName + " (in Bytes)";
            }
            // The index i is the column's position in EXPORT_COLUMNS, and onStart fills each row
            // in this same order.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_NAME"), columnDisplayName, i, exportCol.getProperty("COLUMN_ALIAS"), exportCol.getProperty("O365_COLUMN_NAME"));
            exportColumn.columnDisplayNameKey = exportCol.getProperty("COLUMN_DISPLAY_NAME_KEY");
            exportColumn.tableName = exportCol.getProperty("TABLE_NAME");
            exportColumnList.add(exportColumn);
        }


        // The query must be built here, before the export starts, because getExportQuery also sets
        // the reportId and userId that onStart reads.
        exportQuery = getExportQuery(reportDetails);
        dbQuery = new DBQuery(exportQuery);
        exportConfig.setExportColumns(exportColumnList);
        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
        if (response != null) {
            exportConfig.export(response);
        } else {
            exportConfig.export();
        }
    }


    /**
     * This also sets the reportId, userId and reportName fields used by onStart. On any error it
     * prints the stack trace and returns null, never a partly built query.
     */
    public SelectQuery getExportQuery(JSONObject properties) {
        // Builds the query in four steps: the report's base query, the base criteria ANDed with
        // the report criteria derived from properties, interceptor changes, and then the select
        // and sort columns from getExportColumns.
        SelectQuery query = null;
        try {
            // These casts need Long values. Any other type throws, which is caught and makes the
            // method return null.
            reportId = (Long) properties.get("REPORT_ID");
            Long accntId = (Long) properties.get("O365_ACCOUNT_ID");
            userId = (Long) properties.get("USER_ID");


            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");
            reportName = (String) reportRow.get("REPORT_NAME");
            String reportType = (String) reportRow.get("OBJECT_TYPE");
            String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
            // IS_SAVED_REPORT is written back into properties before getReportCriteria receives
            // properties below.
            properties.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));

            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, userId, accntId, false, null, false);

            ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);

            JSONObject inputParams = new JSONObject();
            inputParams.put("REPORT_NAME", reportName);
            inputParams.put("QUERY_TYPE", "REPORT_EXPORT_QUERY");
            inputParams.put("BASE_TABLE_NAME", baseTable);

            // Only the query half of the returned pair is used.
            Pair<SelectQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId, accntId, reportGenId, ReportsActionHandler.isManagedCriteriaApplicable(reportName, accntId));
            query = baseQuery.getLeft();
            Criteria queryCriteria = DBUtil.andCriteria(query.getCriteria(), ReportsActionHandler.getReportCriteria(reportId, properties, null));
            query.setCriteria(queryCriteria);

            // The interceptor sees the intended select columns in inputParams before they are
            // added to the query.
            inputParams.put("SELECT_COLUMNS", properties.get("SELECT_COLUMNS"));
            executor.modifyQuery(accntId, userId, reportType, inputParams, query);
            // The columns are added after modifyQuery, so the export columns and sort are present
            // even if the interceptor reshapes the query.
            query.addSelectColumns((ArrayList<Column>) properties.get("SELECT_COLUMNS"));

            if (properties.has("SORT_COLUMN")) {
                SortColumn sort1 = (SortColumn) properties.get("SORT_COLUMN");
                query.addSortColumn(sort1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            query = null;
        }

        return query;
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        ReportExporter reportExporter = exportConfig.getReportExporter();

        relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();

        if (dbQuery != null) {
            dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
        } else {
            dataSet = relationalAPI.executeQuery(exportQuery, connection);
        }

        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
        DataHandler.ExportDataCustomizer dataCustomizer = new DataHandler.ExportDataCustomizer(reportId, userId);
        dataCustomizer.exportConfig = exportConfig;
        int rows = 0;
        // Derives a date-only pattern by cutting the format before its first hour letter and the
        // separator in front of it. For example, "dd/MM/yyyy HH:mm" has its first 'h' at index 11,
        // so substring(0, 10) gives "dd/MM/yyyy". The derivation requires the pattern to contain
        // an hour field.
        String dateFormatSummary = exportConfig.getSdf().toPattern();
        SimpleDateFormat userSummaryDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h') - 1));
        userSummaryDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Each result row becomes one values array, ordered like exportColumns.
        while (dataSet.next()) {
            Object[] values = new Object[exportColumns.size()];

            for (int i = 0; i < exportColumns.size(); i++) {
                ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                // Each cell is produced by the customizer from the row, using the column's table,
                // select column name, column name and display key.
                values[i] = dataCustomizer.getCustomizedData(dataSet, exportColumn.tableName, exportColumn.getSelectColumnName(), exportColumn.columnName, exportColumn.columnDisplayNameKey);
            }
            rows += 1;
            reportExporter.onNext(values);
        }

        // The connection and data set are closed before onComplete. If an exception escapes the
        // loop, they stay open here, and onException closes them instead.
        DBUtil.safeClose(connection, dataSet);
        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        DBUtil.safeClose(connection, dataSet);
    }

}
