/*
 * Exports a report's rows to a file or HTTP response in three steps: build the column list, build
 * the report query, then stream result rows to the exporter. getExportColumns reads the user's
 * custom column layout and the report's default columns, and stores header properties, select
 * columns and a sort in the report JSON. export turns those into exporter columns, calls
 * getExportQuery and registers itself on the exporter config as data provider. onStart then runs
 * the query, customizes each cell and pushes rows to the exporter, and onException closes the same
 * connection. Report id, user id, query and connection live in instance fields between these
 * calls, so one instance serves one export at a time.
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
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class ReportsExportHandler implements ExportInterface.DataProvider {

    private static Logger logger                          = Logger.getLogger("O365Logger");
    /**
     * Shared between onStart, which opens them, and onException, which closes them when the export
     * fails.
     */
    RelationalAPI                         relationalAPI   = null;
    Connection                            connection      = null;
    DataSet                               dataSet         = null;

    /**
     * Set by export from getExportQuery and null when the query could not be built; onStart runs
     * it directly only when dbQuery is null.
     */
    private SelectQuery     exportQuery;

    /**
     * Wraps exportQuery; when set, onStart executes its generated SQL instead of the query object.
     */
    private DBQuery dbQuery = null;

    private ADSResourceBundle rb = null;

    private String reportName;

    /**
     * reportId and userId are filled by getExportQuery and read by onStart for the data
     * customizer, so they hold values only after export has built the query.
     */
    private Long reportId;
    private Long userId;
    private static String extendedDataCustomizerClassname = null;

    /**
     * Read once at class load. If the parameter lookup fails, the exception is logged at INFO and
     * the name stays null, which turns off extended customization in onStart.
     */
    static
    {
        try {
            extendedDataCustomizerClassname = ProductHandler.getIntegrationParam("EXTENDED_REPORT_DATA_CUSTOMIZER" , null);
        } catch (Exception exp) {
            logger.log(Level.INFO, exp.getMessage(), exp);
        }
    }

    /**
     * Resolves the default resource bundle for the report's USER_ID and delegates. Any failure, a
     * missing USER_ID included, is logged and leaves reportDetails without EXPORT_COLUMNS, which
     * export then turns into an exception.
     */
    public static void getExportColumns(JSONObject reportDetails)
    {
        try
        {
            getExportColumns(reportDetails , HDTAuthHandler.getDefaultADSResourceBundle(reportDetails.getLong("USER_ID")));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "ExportColumns Error", e);
        }
    }

    /**
     * Writes three entries into reportDetails: EXPORT_COLUMNS, a list of Properties in output
     * order; SELECT_COLUMNS, distinct Column objects aliased table/column; and SORT_COLUMN, a
     * SortColumn. Custom columns come first in their COLUMN_INDEX order, then the remaining
     * visible default columns. Any exception is logged and stops the method before the two lists
     * are stored.
     */
    public static void getExportColumns(JSONObject reportDetails, ADSResourceBundle rb)
    {
        try
        {
            ArrayList<Properties> columnList = new ArrayList<Properties>();
            ArrayList<Column> selectColumns = new ArrayList<Column>();
            Long reportId = reportDetails.getLong("REPORT_ID");
            Long userId = reportDetails.getLong("USER_ID");


            //Fetching the columns chosen by the user (Custom Columns)
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // The custom layout is keyed by both user and report, so two users of the same report
            // can export different columns.
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));

            SortColumn sort1 = new SortColumn(Column.getColumn("O365ReportCustomColumns", "COLUMN_INDEX"), true);

            // Sorting the fetched rows makes later getRows calls return them in ascending
            // COLUMN_INDEX order, which becomes the export column order.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
            customColumns.sortRows("O365ReportCustomColumns", new SortColumn[]{sort1});

            //Default Columns
            SelectQuery defaultSelctQuery = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
            // The inner join drops any report column without a matching attribute row, so each
            // default column has an ATTRIB_NAME for the header choice below.
            defaultSelctQuery.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            defaultSelctQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
            defaultSelctQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // Custom column ids are looked up in this result, so each visible custom column must
            // refer to a column that is not hidden; otherwise the lookup yields no row and the
            // method ends in its catch block.
            critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            defaultSelctQuery.setCriteria(critC);

            DataObject defaultColumns = CommonUtil.getPersistence().get(defaultSelctQuery);
            SortColumn sort2 = new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true);
            defaultColumns.sortRows("O365ReportColumnDetails", new SortColumn[]{sort2});

            // With no default columns nothing is added, and both lists are stored empty, so the
            // export runs with no columns.
            if (!defaultColumns.isEmpty())
            {

                //Custom column ids list
                ArrayList<Long> columnIds = new ArrayList<Long>();
                // Each custom column id is collected, visible or not, so a column the user
                // switched off is also kept out of the default loop below.
                HashMap<String, Boolean> duplicateHeaderCheckMap = new HashMap<>();

                if (!customColumns.isEmpty())
                {
                    Iterator it = customColumns.getRows("O365ReportCustomColumns");
                    while (it.hasNext())
                    {
                        Row r = (Row) it.next();
                        Long columnId = (Long) r.get("COLUMN_ID");
                        columnIds.add(columnId);

                        // Only visible custom columns are exported; invisible ones still count as
                        // placed.
                        if ((boolean) r.get("IS_VISIBLE")) {
                            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                            Properties prop = new Properties();
                            Row row = defaultColumns.getRow("O365ReportColumnDetails", c);
                            Row row1 = defaultColumns.getRow("O365AttributeDetails", c);
                            String columnName = (String) row.get("RESULT_COLUMN_NAME");
                            // The alias joins table and column with a slash, so table T and column
                            // C give "T/C"; the sort column below is built the same way so
                            // equality checks match.
                            String columnAlias = row.get("RESULT_TABLE_NAME") + "/" + columnName;
                            Long columnDataType = (Long) row.get("COLUMN_DATA_TYPE");

                            prop.put("COLUMN_ID", columnId.intValue());
                            prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                            prop.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                            prop.put("COLUMN_NAME", columnName);
                            prop.put("COLUMN_DISPLAY_NAME_KEY", row.get("COLUMN_DISPLAY_NAME"));
                            prop.put("COLUMN_ALIAS", columnAlias);
                            prop.put("COLUMN_TYPE", columnDataType);
                            if(row.get("EXTENDED_PROPERTIES")!=null){
                                prop.put("EXTENDED_PROPERTIES", row.get("EXTENDED_PROPERTIES"));
                            }
                            // Days-since columns always take the translated display name as
                            // header. Other columns take the attribute name only on its first use
                            // in either loop; a later column with the same attribute name falls back
                            // to the display name, so two headers never share the attribute name.
                            if(!(columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC") || columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") ||
                                    columnName.equalsIgnoreCase("DAYS_SINCE_CREATED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") ||
                                    columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE") || columnName.equalsIgnoreCase("DAYS_SINCE_DELETED") ||
                                    columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME")) && !duplicateHeaderCheckMap.containsKey(row1.get("ATTRIB_NAME").toString())){
                                duplicateHeaderCheckMap.put(row1.get("ATTRIB_NAME").toString(),true);
                                prop.put("O365_COLUMN_NAME", row1.get("ATTRIB_NAME"));
                            }
                            else{
                                prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                            }

                            // A non-null SORT_ASC marks the user's chosen sort column; if several
                            // rows carry it, the last one in COLUMN_INDEX order wins because each
                            // overwrites the previous.
                            if (r.get("SORT_ASC") != null) {
                                reportDetails.put("IS_ASCENDING", r.get("SORT_ASC"));
                                reportDetails.put("SORT_COLUMN", columnId);
                            }
                            columnList.add(prop);
                            Column selectColumn = Column.getColumn((String) row.get("RESULT_TABLE_NAME"), columnName, columnAlias);
                            // Two column ids that map to the same table and column are selected
                            // once but keep separate export entries.
                            if (!selectColumns.contains(selectColumn))
                                selectColumns.add(selectColumn);

                        }
                    }//End of while- Custom column loop
                }

                // duplicateHeaderCheckMap is shared with the custom loop, so an attribute name
                // used there is not used again here as a header.
                // Default columns that are visible and that the user has not already placed are
                // appended after the custom ones. With no custom rows, columnIds is empty and
                // every visible default column is exported in COLUMN_INDEX order.
                critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
                Iterator it = defaultColumns.getRows("O365ReportColumnDetails", critC);

                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    Long columnId = (Long) r.get("COLUMN_ID");
                    // Attribute row for this column, used only for the header choice below.
                    Row r1 = defaultColumns.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
                    Properties prop = new Properties();
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    String columnAlias = r.get("RESULT_TABLE_NAME") + "/" + columnName;
                    Long columnDataType = (Long) r.get("COLUMN_DATA_TYPE");

                    prop.put("COLUMN_ID", columnId.intValue());
                    prop.put("COLUMN_DISPLAY_NAME_KEY", r.get("COLUMN_DISPLAY_NAME"));
                    prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                    prop.put("TABLE_NAME", r.get("RESULT_TABLE_NAME"));
                    prop.put("COLUMN_NAME", columnName);
                    prop.put("COLUMN_ALIAS", columnAlias);
                    // Stored as a String here but as a Long in the custom loop; export reads it
                    // through toString, so both forms parse.
                    prop.put("COLUMN_TYPE", columnDataType.toString());
                    if(r.get("EXTENDED_PROPERTIES")!=null){
                        prop.put("EXTENDED_PROPERTIES", r.get("EXTENDED_PROPERTIES"));
                    }
                    if(!(columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC") || columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") ||
                            columnName.equalsIgnoreCase("DAYS_SINCE_CREATED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") ||
                            columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE") || columnName.equalsIgnoreCase("DAYS_SINCE_DELETED") ||
                            columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME")) && !duplicateHeaderCheckMap.containsKey(r1.get("ATTRIB_NAME").toString())){
                        duplicateHeaderCheckMap.put(r1.get("ATTRIB_NAME").toString(),true);
                        prop.put("O365_COLUMN_NAME", r1.get("ATTRIB_NAME"));
                    }
                    else{
                        prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                    }
                    columnList.add(prop);
                    Column selectColumn = Column.getColumn((String) r.get("RESULT_TABLE_NAME"), columnName, columnAlias);
                    if (!selectColumns.contains(selectColumn))
                        selectColumns.add(selectColumn);
                }

                // optBoolean gives false when IS_ASCENDING is absent, so the sort is descending
                // unless the user chose otherwise.
                boolean isSortAsc = Boolean.parseBoolean(reportDetails.optBoolean("IS_ASCENDING") + "");
                // At this point SORT_COLUMN holds a column id, either set by the custom loop or
                // present in the incoming details, and it is parsed as a Long from its string
                // form.
                if (reportDetails.has("SORT_COLUMN")) {
                    Long sortColId = Long.parseLong(reportDetails.get("SORT_COLUMN").toString());
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);
                } else {
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL);
                }

                Row sortR = defaultColumns.getRow("O365ReportColumnDetails", critC);
                // If neither the chosen nor the default sort column is among the non-hidden
                // columns, the first mandatory column is used instead.
                sortR = sortR != null ? sortR : defaultColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, QueryConstants.EQUAL));
                if (critC != null) {
                    String sortColName = (String) sortR.get("RESULT_COLUMN_NAME");
                    String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                    // Only for a sort taken from IS_DEFAULT_SORT or the mandatory fallback: a data
                    // type of 4000 or more forces descending order, so type 4001 sorts descending
                    // even when IS_ASCENDING is true, while type 12 keeps the flag.
                    if (!reportDetails.has("SORT_COLUMN")) {
                        Long columnDataType = (Long) sortR.get("COLUMN_DATA_TYPE");
                        isSortAsc = columnDataType < 4000 ? isSortAsc : false;
                    }
                    // Uses the same table/column alias as the select columns, so contains below
                    // matches a column that is already exported.
                    Column sortCol = Column.getColumn(sortTable, sortColName, sortTable + "/" + sortColName);
                    SortColumn sortColumn = new SortColumn(sortCol, isSortAsc);

                    // Replaces the column id with a SortColumn object, which getExportQuery adds
                    // to the query.
                    reportDetails.put("SORT_COLUMN", sortColumn);
                    if (!selectColumns.contains(sortCol))
                        selectColumns.add(sortCol);
                }
            }

            // Both lists are stored even when empty; export only checks that EXPORT_COLUMNS
            // exists.
            reportDetails.put("EXPORT_COLUMNS", (Object) columnList);
            reportDetails.put("SELECT_COLUMNS", (Object) selectColumns);

        } catch(Exception e)
        {
            logger.log(Level.SEVERE, "ExportColumns Error", e);

        }

    }
    /**
     *
     * Used to export as file
     * @param reportDetails Json Object containing the report params
     * @param exportConfig domain information including the export columns
     * @throws Exception
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        // With no response, export takes the branch that calls exportConfig.export() with no
        // arguments.
        export(reportDetails, null, null, exportConfig);
    }

    /**
     *
     * Used to export to the response or as file when no response is given
     * @param reportDetails Json Object containing the report params
     * @param exportConfig domain information including the export columns
     * @throws Exception
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ReportExporter.ExportConfig exportConfig) throws Exception {
        // Columns are computed only when the caller has not supplied them, so a caller can pass
        // precomputed EXPORT_COLUMNS and SELECT_COLUMNS.
        if (!reportDetails.has("EXPORT_COLUMNS"))
            getExportColumns(reportDetails);
        if (!reportDetails.has("EXPORT_COLUMNS"))
            throw new Exception("Export columns could not be computed");

        // Registers this handler so the exporter can call back onStart and onException, which rely
        // on the fields set below.
        exportConfig.dataProvider = this;

        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
        // The loop index i is passed as each column's index, keeping the order from
        // getExportColumns.
        for(int i=0;i<exportColumns.size();i++){
            Properties exportCol = exportColumns.get(i);
            String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
            Long columnDataType = Long.valueOf(exportCol.get("COLUMN_TYPE").toString());
            // Data type 1001 gets an " (in Bytes)" suffix on its header for CSV, XLS and CSVDE
            // exports only; for example, a header Size becomes "Size (in Bytes)".
            if(columnDataType==1001L && (exportConfig.exportType== ReportExporter.ExportConstants.ExportType.CSV || exportConfig.exportType== ReportExporter.ExportConstants.ExportType.XLS || exportConfig.exportType== ReportExporter.ExportConstants.ExportType.CSVDE)){
                columnDisplayName=columnDisplayName + " (in Bytes)";
            }
            // Passes the table/column alias and the O365_COLUMN_NAME header from getExportColumns
            // along with the translated display name.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_NAME"), columnDisplayName, i, exportCol.getProperty("COLUMN_ALIAS"),exportCol.getProperty("O365_COLUMN_NAME"));
            exportColumn.columnDisplayNameKey = exportCol.getProperty("COLUMN_DISPLAY_NAME_KEY");
            exportColumn.tableName = exportCol.getProperty("TABLE_NAME");
            exportColumn.columnDataType =Integer.parseInt (exportCol.get("COLUMN_TYPE").toString());
            exportColumn.extendedProperties = exportCol.getProperty("EXTENDED_PROPERTIES");
            exportColumnList.add(exportColumn);
        }

        // Must run after the columns are known, because the query reads SELECT_COLUMNS and
        // SORT_COLUMN. A failure here leaves query null, so the export fails instead of running a
        // partly built query.
        exportQuery = getExportQuery(reportDetails);

        dbQuery = new DBQuery(exportQuery);

        exportConfig.setExportColumns(exportColumnList);

        logger.log(Level.FINE,"Report exportDetails {0}",exportConfig);

        // Writes to the HTTP response when one is given; otherwise the config's own export path is
        // used.
        if(response!=null) {
            exportConfig.export(response);
        }
        else {
            exportConfig.export();
        }
    }

    /**
     * Builds the report's base query, ANDs in the report criteria and lets the report interceptor
     * modify it. It then adds the select columns and sort from getExportColumns. It also sets
     * reportId, userId and reportName for onStart. Any exception is logged and null is returned.
     */
    public SelectQuery getExportQuery(JSONObject properties) {
        SelectQuery query = null;
        try {
            reportId = properties.getLong("REPORT_ID");
            Long accntId= properties.getLong("O365_ACCOUNT_ID");
            userId = properties.getLong("USER_ID");
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            String reportType = null;
            String baseTable = null;
            // Scheduled exports carry the report name, object type and base table in properties.
            // Otherwise they come from the first O365Reports row, and IS_SAVED_REPORT is copied
            // back into properties.
            if(properties.has("SCHEDULE_ID"))
            {
                reportName = properties.getString("REPORT_NAME");
                reportType = properties.getString("OBJECT_TYPE");
                baseTable = properties.getString("BASE_TABLE_NAME");
            }
            else {
                Row reportRow = reportDetails.getFirstRow("O365Reports");
                reportName = (String) reportRow.get("REPORT_NAME");
                reportType = (String) reportRow.get("OBJECT_TYPE");
                baseTable = (String) reportRow.get("BASE_TABLE_NAME");
                properties.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
            }

            // A generation id is used only when OBJECT_TYPE is non-null and not in
            // fetchAllReports. A non-null REPORT_GENERATION_ID from properties wins; otherwise one
            // is looked up for the report, user and account. Report types in fetchAllReports get
            // null.
            Long reportGenId =  (properties.get("OBJECT_TYPE") != null && !ReportsActionHandler.fetchAllReports.contains(properties.getString("OBJECT_TYPE")))
                                 ? properties.has("REPORT_GENERATION_ID") && (properties.get("REPORT_GENERATION_ID") != null) ? properties.getLong("REPORT_GENERATION_ID") : ReportsActionHandler.getReportGenId(reportId,userId,accntId,false,null,false)
                                 : null;
            ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
            JSONObject inputParams = new JSONObject();
            inputParams.put("REPORT_NAME", reportName);
            inputParams.put("QUERY_TYPE", "REPORT_EXPORT_QUERY");
            inputParams.put("BASE_TABLE_NAME",baseTable);

            // Managed criteria apply only when both the report and the account allow them; the
            // last argument tells the base query whether this is a scheduled export.
            Pair<SelectQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId, accntId, reportGenId,
                    ReportsActionHandler.isManagedCriteriaApplicableForReport(reportName, "REPORTS")&&ReportsActionHandler.isManagedCriteriaApplicable(accntId),properties.has("SCHEDULE_ID"));
            query = baseQuery.getLeft();
            // Report criteria are ANDed onto whatever criteria the base query already has.
            Criteria queryCriteria = DBUtil.andCriteria(query.getCriteria(), ReportsActionHandler.getReportCriteria(reportId,properties,null));

            query.setCriteria(queryCriteria);
            // The interceptor receives SELECT_COLUMNS in its parameters but works on a query that
            // does not yet contain them.
            inputParams.put("SELECT_COLUMNS", properties.get("SELECT_COLUMNS"));

            executor.modifyQuery(accntId, userId, reportType, inputParams, query);

            // Added after modifyQuery, so the interceptor cannot remove these columns.
            query.addSelectColumns((ArrayList<Column>) properties.get("SELECT_COLUMNS"));
            // SORT_COLUMN must hold the SortColumn stored by getExportColumns, because the cast
            // below requires that type.
            if(properties.has("SORT_COLUMN")){
                SortColumn sort1 = (SortColumn) properties.get("SORT_COLUMN");
                query.addSortColumn(sort1);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "ExportQuery Error", e);
            query = null;
        }

        return query;
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        // Runs the export query on a new connection and turns each result row into an array of
        // customized cell values in export column order. Each array goes to the exporter, then the
        // export is completed and the connection closed. The connection and data set sit in fields
        // so onException can close them if this method throws.
        ReportExporter reportExporter = exportConfig.getReportExporter();
        relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        // export always sets dbQuery; the SelectQuery branch is taken only when it is null.
        if(dbQuery!=null){
            dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
        }else{
            dataSet = relationalAPI.executeQuery(exportQuery, connection);
        }

        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;

        // Uses the reportId and userId set by getExportQuery, so export must have built the query
        // first.
        DataHandler.ExportDataCustomizer dataCustomizer = new DataHandler.ExportDataCustomizer(reportId, userId);
        dataCustomizer.exportConfig = exportConfig;

        String dateFormatSummary = exportConfig.getSdf().toPattern();
        // The summary format is the export date pattern cut just before the first 'h' or 'H',
        // dropping the separator too. For example "dd/MM/yyyy hh:mm" becomes "dd/MM/yyyy". A
        // pattern with no 'h', or one starting with it, is used whole.
        int hourIndex = dateFormatSummary.toLowerCase().indexOf('h');
        SimpleDateFormat userSummaryDateFormat = new SimpleDateFormat(hourIndex > 0 ? dateFormatSummary.substring(0,hourIndex-1) : dateFormatSummary);
        userSummaryDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        while (dataSet.next()) {
            // One array per result row, where values[i] belongs to the export column at position
            // i.
            Object[] values = new Object[exportColumns.size()];
            for (int i=0; i<exportColumns.size(); i++) {
                ReportExporter.ExportColumn exportColumn = exportColumns.get(i);

                // Extended properties are stored as a JSON string and parsed again for each cell;
                // a column without them gets an empty object.
                JSONObject extendedProperties = exportColumn.extendedProperties != null ? new JSONObject(exportColumn.extendedProperties) : new JSONObject();

                // The raw value is read by the column's select name, then customized according to
                // its data type.
                values[i] = dataCustomizer.getCustomizedData(dataSet.getValue(exportColumn.getSelectColumnName()), ColumnDataType.getColumnDataType(exportColumn.columnDataType.intValue()), extendedProperties);

                // When a customizer class name is configured, its static getCustomizedData is
                // called for every cell. It receives the already customized value, the raw value,
                // table, column, select name, display-name key, data type, extended properties and
                // resource bundle, and its return replaces the cell. A class or method that cannot
                // be found throws out of onStart.
                if (StringUtils.isNotBlank(extendedDataCustomizerClassname)) {
                    Class<?> extendedDataCustomizerClass = Class.forName(extendedDataCustomizerClassname);
                    Class<?>[] argTypes = new Class[]{Object.class, Object.class, String.class, String.class, String.class, String.class, ColumnDataType.class, JSONObject.class, ADSResourceBundle.class};
                    Method extendedDataCustomizerMethod = extendedDataCustomizerClass.getMethod("getCustomizedData", argTypes);
                    if (extendedDataCustomizerMethod != null) {
                        // The null receiver means the configured method must be static.
                        values[i] = extendedDataCustomizerMethod.invoke(null, values[i], dataSet.getValue(exportColumn.getSelectColumnName()), exportColumn.tableName, exportColumn.columnName, exportColumn.getSelectColumnName(), exportColumn.columnDisplayNameKey, ColumnDataType.getColumnDataType(exportColumn.columnDataType.intValue()), extendedProperties, exportConfig.getResourceBundle());
                    }
                }
            }
            reportExporter.onNext(values);
        }
        // Completion is signalled before closing; on success, this is the only place the
        // connection and data set are closed.
        reportExporter.onComplete();
        DBUtil.safeClose(connection, dataSet);
    }

    @Override
    public void onException(Exception e) {
        // Closes whatever onStart opened before logging, so a failed export does not keep the
        // connection.
        DBUtil.safeClose(connection, dataSet);
        logger.log(Level.SEVERE,"ReportExportHandler on exception",e);
    }

}
