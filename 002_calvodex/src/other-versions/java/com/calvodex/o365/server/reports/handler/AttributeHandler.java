/*
 * Reads report metadata from the O365ReportTableDetails, O365ReportColumnDetails,
 * O365AttributeDetails and O365ReportCustomColumns tables and turns it into maps, lists and JSON
 * that other report code uses to build queries and views. Every public method is static and
 * stateless apart from the shared logger. Each call builds a Criteria, runs it either through
 * RelationalAPI or through CommonUtil persistence, or filters a DataObject the caller passes in.
 * Database failures inside the try blocks are logged rather than thrown, so callers get whatever
 * was gathered before the failure, often an empty collection.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; nothing is cached between calls, so each method hits persistence again
 * unless the caller hands in a DataObject that was already loaded.
 */
public class AttributeHandler {

    /**
     * All handlers log to the same named logger; caught exceptions are written at INFO level with
     * their stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Uses ATTRIB_NAME as the preferred source column, so each result column maps to its plain
     * attribute name.
     */
    public static Hashtable getTableAttributes(Long reportId, String tableName) {
        return getTableAttributes(reportId, tableName, "ATTRIB_NAME");
    }
    
    /**
     * Maps each RESULT_COLUMN_NAME of the given report and result table to a name read from the
     * joined O365AttributeDetails row, preferring columnName and falling back to ATTRIB_NAME.
     */
    public static Hashtable getTableAttributes(Long reportId, String tableName, String columnName) {
        Hashtable attributes = new Hashtable();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Table table = Table.getTable("O365ReportColumnDetails");
            SelectQuery query = new SelectQueryImpl(table);
            // Joins column details to attribute details on ATTRIB_ID so that the attribute name
            // columns can be selected next to the result column name.
            Join join = new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
            query.addSelectColumn(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"));
            Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (Object)tableName, 0, false));
            // Either the preferred column or ATTRIB_NAME is tested against null, and the two tests
            // are ORed, so that a row qualifies when at least one candidate name may be usable.
            Criteria attribCrit = new Criteria(Column.getColumn("O365AttributeDetails", columnName), (Object)null, 1);
            attribCrit = attribCrit.or(new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"), (Object)null, 1));
            crit = crit.and(attribCrit);
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection and data set are held outside the try so that the finally block can
            // release both even if the query fails part way.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                String column = (String)dataSet.getValue("RESULT_COLUMN_NAME");
                // Fallback example: if columnName is MS_GRAPH_ATTRIB_NAME and that value is null
                // for a row, the row's ATTRIB_NAME is stored instead.
                String shellName = (String)((dataSet.getValue(columnName) != null) ? dataSet.getValue(columnName) : dataSet.getValue("ATTRIB_NAME"));
                // Hashtable rejects null keys and values, so a row with a null result column name,
                // or with both names null, throws here and the catch returns only the entries
                // added so far.
                attributes.put(column, shellName);
            }
        }
        catch (Exception e) {
            // The exception is swallowed, so an empty map can mean either no matching rows or a
            // failed query.
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            // Runs on both success and failure, closing the connection and data set that were
            // opened above.
            DBUtil.safeClose(connection, dataSet);
        }
        return attributes;
    }
    
    /**
     * Returns only the RESULT_TABLE_NAME values of the report tables that pass the filter built by
     * getReportTableUtil.
     */
    public static List<String> getReportTables(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME", getReportTableUtil(reportId, isUI, includeGatheringTables));
    }
    /**
     * Builds the shared table filter: the report id always applies, and the UI-only and
     * gathering-only flags are tested against false only when the caller asks to leave those
     * tables out. isUI and includeGatheringTables are unboxed here, so a null argument throws out
     * of the calling method.
     */
    private static Criteria getReportTableUtil(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
    	Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), (Object)reportId, 0);
        if (!isUI) {
            // Without the UI context, tables flagged as UI-only are dropped.
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), (Object)false, 0));
        }
        if (!includeGatheringTables) {
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), (Object)false, 0));
        }
        return crit;
    }
    public static List<String> getReportTablesForManagement(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        // Same table filter as getReportTables, further narrowed to tables whose JOIN_TABLE_NAME
        // is O365ObjectReportResult.
        return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME", (Criteria)getReportTableUtil(reportId, isUI, includeGatheringTables).and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), (Object)"O365ObjectReportResult", 0)));
    }
    
    public static JSONArray getTableDetails(Long reportId, Boolean isUI) {
        // Defaults to including gathering-only tables.
        return getTableDetails(reportId, isUI, true);
    }
    
    /**
     * Returns one JSON object per report table row, ordered by JOIN_ORDER, holding every non-null
     * column of that row. The filter mirrors getReportTableUtil; it is built before the try, so a
     * null flag throws to the caller instead of being logged.
     */
    public static JSONArray getTableDetails(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        JSONArray tables = new JSONArray();
        Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), (Object)reportId, 0);
        if (!isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), (Object)false, 0));
        }
        if (!includeGatheringTables) {
        	crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), (Object)false, 0));
        }
        try {
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("O365ReportTableDetails", crit);
            // Rows are sorted in the DataObject before iteration, so the JSON array follows the
            // JOIN_ORDER of the tables.
            obj.sortRows("O365ReportTableDetails", new SortColumn[] { new SortColumn("O365ReportTableDetails", "JOIN_ORDER", true) });
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365ReportTableDetails");
                while (iterator.hasNext()) {
                    JSONObject table = new JSONObject();
                    Row row = (Row)iterator.next();
                    List<String> columns = row.getColumns();
                    for (final String col : columns) {
                        // Null columns are skipped, so a key missing from a table object means the
                        // stored value was null.
                        if (row.get(col) != null) {
                            table.put(col, row.get(col));
                        }
                    }
                    tables.put((Object)table);
                }
            }
        }
        catch (final Exception e) {
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return tables;
    }
    
    /**
     * Returns name, data type and unique-id flag for the columns of one result table. With a
     * non-empty columnObject the rows are filtered in memory and no query runs; otherwise they are
     * loaded from persistence.
     */
    public static JSONArray getTableColumns(String tableName, Long reportId, Boolean isUI, DataObject columnObject) {
        JSONArray columnContents = new JSONArray();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (Object)tableName, 0, false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0));
        // For the UI only columns flagged as not hidden and visible are kept.
        if (isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)false, 0));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), (Object)true, 0));
        }
        else {
            // Outside the UI, non-hidden columns must have an ATTRIB_ID in the report's attribute
            // list, and the OR below adds back every hidden column of the same report and table
            // whatever its attribute. For example, an empty attribute list leaves only the hidden
            // columns.
            List<Long> attribList = CommandHandler.getAttributes(reportId, false);
            Long[] attribs = attribList.<Long>toArray(new Long[attribList.size()]);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), (Object)attribs, 8));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)false, 0));
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)true, 0);
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0));
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (Object)tableName, 0, false));
            crit = crit.or(crit1);
        }
        try {
            Iterator iterator = null;
            if (columnObject != null && !columnObject.isEmpty()) {
                iterator = columnObject.getRows("O365ReportColumnDetails", crit);
            }
            else {
                // The fetched DataObject is only assigned to the parameter, so the caller's
                // reference is not updated and a later call fetches again.
                columnObject = CommonUtil.getPersistence(new boolean[0]).get("O365ReportColumnDetails", crit);
                if (!columnObject.isEmpty()) {
                    iterator = columnObject.getRows("O365ReportColumnDetails");
                }
            }
            // The iterator stays null when the fetch came back empty, which yields an empty array.
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Row r = (Row)iterator.next();
                    String columnName = (String)r.get("RESULT_COLUMN_NAME");
                    Long cdatatpe = (Long)r.get("COLUMN_DATA_TYPE");
                    Boolean isUniqueIdAttrib = (Boolean)r.get("IS_UNIQUE_ID_ATTRIB");
                    JSONObject columnContent = new JSONObject();
                    columnContent.put("COLUMN_NAME", (Object)columnName);
                    columnContent.put("COLUMN_TYPE", (Object)cdatatpe);
                    columnContent.put("IS_UNIQUE_ID_ATTRIB", (Object)isUniqueIdAttrib);
                    columnContents.put((Object)columnContent);
                }
            }
        }
        catch (final Exception e) {
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return columnContents;
    }
    
    /**
     * Same criteria and source choice as the JSON variant above, but collects only the
     * RESULT_COLUMN_NAME values into a raw list.
     */
    public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI, DataObject columnObject) {
        ArrayList columns = new ArrayList();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (Object)tableName, 0, false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0));
        if (isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)false, 0));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), (Object)true, 0));
        }
        else {
            // Same split as the JSON variant: listed attributes among non-hidden columns, plus all
            // hidden columns of the report and table.
            List<Long> attribList = CommandHandler.getAttributes(reportId, false);
            Long[] attribs = attribList.<Long>toArray(new Long[attribList.size()]);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), (Object)attribs, 8));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)false, 0));
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)true, 0);
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0));
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), (Object)tableName, 0, false));
            crit = crit.or(crit1);
        }
        try {
            Iterator iterator = null;
            if (columnObject != null && !columnObject.isEmpty()) {
                iterator = columnObject.getRows("O365ReportColumnDetails", crit);
            }
            else {
                columnObject = CommonUtil.getPersistence(new boolean[0]).get("O365ReportColumnDetails", crit);
                if (!columnObject.isEmpty()) {
                    iterator = columnObject.getRows("O365ReportColumnDetails");
                }
            }
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Row r = (Row)iterator.next();
                    String columnName = (String)r.get("RESULT_COLUMN_NAME");
                    columns.add(columnName);
                }
            }
        }
        catch (Exception e) {
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return columns;
    }
    
    /**
     * Always reads from persistence because no preloaded DataObject is passed.
     */
    public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI) {
        return getTableColumns(reportId, tableName, isUI, null);
    }
    
    /**
     * Defaults to aliased select columns, visible columns only and no restriction on column ids.
     */
    public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumns) {
        return getColumnDetails(reportId, userId, defaultColumns, true, true, null);
    }
    
    /**
     * Keeps column aliases and lets the caller choose whether invisible columns are dropped.
     */
    public static JSONObject getColumnDetails(Long reportId, Long userId, boolean onlyVisibleColumns, DataObject defaultColumns) {
        return getColumnDetails(reportId, userId, defaultColumns, true, onlyVisibleColumns, null);
    }
    
    /**
     * Includes invisible and hidden columns and skips loading the user's custom column settings.
     */
    public static JSONObject getColumnDetails(final Long reportId, final Long userId, final DataObject defaultColumns, final boolean withColumnAlias) {
        return getColumnDetails(reportId, userId, defaultColumns, withColumnAlias, false, null);
    }
    
    public static JSONObject getColumnDetails(final Long reportId, final Long userId, final DataObject defaultColumns, final boolean withColumnAlias, final boolean onlyVisibleColumns) {
        return getColumnDetails(reportId, userId, defaultColumns, withColumnAlias, onlyVisibleColumns, null);
    }
    
    /**
     * Builds both the select list and the display column list for a report in one pass over its
     * column rows. A user's custom row, when found by COLUMN_ID, overrides visibility, index and
     * sort for that column, while name, table, type and extended properties always come from the
     * default row.
     */
    public static JSONObject getColumnDetails(final Long reportId, final Long userId, final DataObject defaultColumns, boolean withColumnAlias, final boolean onlyVisibleColumns, final Object[] columnIds) {
        DataObject defaultColumns2 = defaultColumns;
        DataObject customColumns = null;
        final JSONArray columns = new JSONArray();
        final ArrayList<Column> selectColumns = new ArrayList<Column>();
        final JSONObject columnDetails = new JSONObject();
        try {
            // The caller's rows are used only when non-empty; otherwise they are loaded either by
            // the given column ids, ignoring report id and hidden flag, or by report id with
            // IS_HIDDEN tested against true.
            if (defaultColumns == null || defaultColumns.isEmpty()) {
                Criteria critC = null;
                if (columnIds != null) {
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (Object)columnIds, 8);
                }
                else {
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0);
                    critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)true, 1));
                }
                defaultColumns2 = CommonUtil.getPersistence(new boolean[0]).get("O365ReportColumnDetails", critC);
            }
            // Custom columns are loaded only when visibility filtering is requested, so with
            // onlyVisibleColumns false no per-user override is applied.
            if (onlyVisibleColumns) {
                Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), (Object)reportId, 0);
                critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), (Object)userId, 0));
                customColumns = CommonUtil.getPersistence(new boolean[0]).get("O365ReportCustomColumns", critCus);
            }
            if (!defaultColumns2.isEmpty()) {
                Iterator iterator = defaultColumns2.getRows("O365ReportColumnDetails");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    Row indexRow = row;
                    // IS_HIDDEN and IS_VISIBLE are unboxed, so a null flag throws, and the catch
                    // returns whatever keys were already set, possibly without SELECT_COLUMNS or
                    // VISIBLE_COLUMNS.
                    boolean isHidden = (boolean)row.get("IS_HIDDEN");
                    Boolean isCustomColumns = false;
                    if (customColumns != null && !customColumns.isEmpty()) {
                        final Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), 0);
                        final Row r = customColumns.getRow("O365ReportCustomColumns", c);
                        if (r != null) {
                            indexRow = r;
                            isCustomColumns = true;
                        }
                    }
                    // Visibility is checked before the select column is built, so a column that is
                    // not visible is left out of both SELECT_COLUMNS and VISIBLE_COLUMNS.
                    if (!(boolean)indexRow.get("IS_VISIBLE") && onlyVisibleColumns) {
                        continue;
                    }
                    final JSONObject columnParams = new JSONObject();
                    final String columnName = (String)row.get("RESULT_COLUMN_NAME");
                    final String columnDispName = (String)row.get("COLUMN_DISPLAY_NAME");
                    final String tableName = (String)row.get("RESULT_TABLE_NAME");
                    // Example: table O365ObjectReportResult and column NAME give the alias
                    // O365ObjectReportResult/NAME.
                    final String columnAlias = tableName + "/" + columnName;
                    final Long columnDataType = (Long)row.get("COLUMN_DATA_TYPE");
                    final String extendedProp = (String)row.get("EXTENDED_PROPERTIES");
                    columnParams.put("COLUMN_NAME", (Object)columnName);
                    columnParams.put("COLUMN_ALIAS", (Object)columnAlias);
                    columnParams.put("COLUMN_DATA_TYPE", (Object)columnDataType);
                    columnParams.put("COLUMN_DISPLAY_NAME", (Object)columnDispName);
                    columnParams.put("TABLE_NAME", (Object)tableName);
                    columnParams.put("COLUMN_INDEX", (Object)indexRow.get("COLUMN_INDEX"));
                    columnParams.put("EXTENDED_PROPERTIES", (Object)extendedProp);
                    if (isCustomColumns && indexRow.get("SORT_ASC") != null) {
                        final JSONObject customSortColumn = new JSONObject();
                        customSortColumn.put("COLUMN_ID", indexRow.get("COLUMN_ID"));
                        customSortColumn.put("SORT_TYPE", (Object)(boolean)indexRow.get("SORT_ASC"));
                        // CUSTOM_SORT holds a single object and is overwritten per matching row,
                        // so when several custom rows carry a sort value the last one processed
                        // wins.
                        columnDetails.put("CUSTOM_SORT", (Object)customSortColumn);
                        columnParams.put("SORT_TYPE", (Object)(boolean)indexRow.get("SORT_ASC"));
                    }
                    Column selectColumn = null;
                    if (withColumnAlias) {
                        selectColumn = Column.getColumn(tableName, columnName, columnAlias);
                    }
                    else {
                        selectColumn = Column.getColumn(tableName, columnName);
                    }
                    final Long columnType = (Long)row.get("COLUMN_DATA_TYPE");
                    // Data types from 2300 up to 2399 are wrapped in a MAX_VARCHAR function. The
                    // function always receives the table/column alias, even when withColumnAlias
                    // is false.
                    if (columnType >= 2300L && columnType < 2400L) {
                        final Function column = Column.createFunction("MAX_VARCHAR", new Object[] { selectColumn });
                        column.setType(12);
                        column.setColumnAlias(columnAlias);
                        selectColumn = column;
                    }
                    // Relies on Column equality to keep one entry per select column when several
                    // rows resolve to the same column.
                    if (!selectColumns.contains(selectColumn)) {
                        selectColumns.add(selectColumn);
                    }
                    // Hidden columns still go into the select list but stay out of the visible
                    // list when visibility filtering is on.
                    if (isHidden && onlyVisibleColumns) {
                        continue;
                    }
                    columns.put((Object)columnParams);
                }
            }
            // The select list is stored as a plain ArrayList of Column objects for query-building
            // callers, next to the JSON array of display columns.
            columnDetails.put("SELECT_COLUMNS", (Object)selectColumns);
            columnDetails.put("VISIBLE_COLUMNS", (Object)columns);
        }
        catch (final Exception e) {
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return columnDetails;
    }
}
