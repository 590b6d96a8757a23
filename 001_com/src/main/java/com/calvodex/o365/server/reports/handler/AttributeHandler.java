/*
 * Reads report metadata from the O365ReportTableDetails, O365ReportColumnDetails,
 * O365ReportCustomColumns and O365AttributeDetails tables and turns it into maps, lists and JSON
 * for building reports. Every method is static, and the only shared state is the logger. The query
 * methods build a Criteria, load matching rows through RelationalAPI or CommonUtil's persistence,
 * and copy selected fields out. Several methods accept an already loaded DataObject and read from
 * the database only when it is null or empty. Methods that query directly catch their own errors,
 * so callers get an empty or partly filled result instead of an exception.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeHandler {
    /**
     * Only the widest getColumnDetails overload writes to this logger; the other methods print
     * stack traces instead.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Maps each result column name of one report table to the attribute name joined in from
     * O365AttributeDetails. If two rows share a RESULT_COLUMN_NAME, the later row overwrites the
     * earlier entry. On any failure the map holds whatever was put before the error.
     */
    public static Hashtable getTableAttributes(Long reportId, String tableName) {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            Table table = Table.getTable("O365ReportColumnDetails");
            SelectQuery query = new SelectQueryImpl(table);
            // Joins the column details to the attribute details on matching ATTRIB_ID values so
            // that ATTRIB_NAME can be selected next to each result column.
            Join join = (new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

            Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            // Hashtable rejects null keys and values, so a row with a null column or attribute
            // name throws inside this loop. The catch below absorbs it and the loop stops, leaving
            // the earlier rows in the map.
            while (dataSet.next()) {
                String column = (String) dataSet.getValue("RESULT_COLUMN_NAME");
                String attributeName = (String) dataSet.getValue("ATTRIB_NAME");
                attributes.put(column, attributeName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the data set before the connection it was read through. Each close has its
            // own catch, so a failure on the first still lets the second run.
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }

        }

        return attributes;
    }


    /**
     * Returns the RESULT_TABLE_NAME values of a report's tables, with UI-only and gathering-only
     * tables filtered out as getReportTableUtil decides.
     */
    public static List<String> getReportTables(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME", getReportTableUtil(reportId, isUI, includeGatheringTables));

    }

    /**
     * Builds the table filter for one report. UI-only tables are dropped unless isUI is true, and
     * gathering-only tables are dropped unless includeGatheringTables is true. Both flags are
     * unboxed, so passing null throws a NullPointerException. For example, isUI=false and
     * includeGatheringTables=true give REPORT_ID = id AND IS_UI_ONLY = false.
     */
    private static Criteria getReportTableUtil(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        if(!isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
        }
        if(!includeGatheringTables) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));
        }
        return crit;
    }

    /**
     * Uses the same filter as getReportTables, narrowed further to tables whose JOIN_TABLE_NAME is
     * O365ObjectReportResult.
     */
    public static List<String> getReportTablesForManagement(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME", getReportTableUtil(reportId, isUI, includeGatheringTables).and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", QueryConstants.EQUAL)));
    }

    /**
     * Convenience overload that keeps gathering-only tables in the result.
     */
    public static JSONArray getTableDetails(Long reportId, Boolean isUI) {
        return getTableDetails(reportId, isUI, true);
    }

    /**
     * Returns one JSON object per matching O365ReportTableDetails row, using the same filter rules
     * as getReportTableUtil. Every non-null column is copied under its own column name;
     * null-valued columns are left out of the object rather than stored as JSON null. If the
     * lookup fails, the empty array is returned.
     */
    public static JSONArray getTableDetails(Long reportId, Boolean isUI, Boolean includeGatheringTables) {
        JSONArray tables = new JSONArray();
        Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        if(!isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
        }
        if(!includeGatheringTables) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));
        }
        try {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportTableDetails", crit);
            // Rows are sorted by JOIN_ORDER before iteration, so the JSON array follows that
            // order.
            obj.sortRows("O365ReportTableDetails", new SortColumn[]{new SortColumn("O365ReportTableDetails", "JOIN_ORDER", true)});
            if (!obj.isEmpty()) {
                JSONObject table = null;
                Iterator iterator = obj.getRows("O365ReportTableDetails");

                while (iterator.hasNext()) {
                    table = new JSONObject();
                    Row row = (Row) iterator.next();
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        if (row.get(col) != null) {
                            table.put(col, row.get(col));
                        }
                    }
                    tables.put(table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * Returns the names and data types of one report table's columns as two parallel lists under
     * COLUMN_NAMES and COLUMN_TYPES, so entry i of one list matches entry i of the other. If
     * columnObject already holds rows, they are filtered in memory with the same criteria;
     * otherwise the rows are read from the database. Reassigning columnObject below affects only
     * this call, not the caller's reference.
     */
    public static JSONObject getTableColumns(String tableName, Long reportId, Boolean isUI, DataObject columnObject) {
        JSONObject columnContents = new JSONObject();
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<Long> columnsDataType = new ArrayList<Long>();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        // UI mode keeps only columns that are not hidden and are marked visible.
        if (isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
        } else {
            // Outside UI mode, a non-hidden column must belong to one of the attribute IDs that
            // CommandHandler.getAttributes returns for the report.
            List<Long> attribList = CommandHandler.getAttributes(reportId, false);
            Long[] attribs = attribList.toArray(new Long[attribList.size()]);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attribs, QueryConstants.IN));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            // Hidden columns of the same report and table are ORed back in whatever their
            // attribute. The full filter is (table AND report AND attribute in list AND not
            // hidden) OR (hidden AND report AND table).
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.EQUAL);
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
            crit = crit.or(crit1);
        }

        try {
            Iterator iterator = null;
            // A supplied, non-empty DataObject is searched with the criteria. An empty one is
            // treated like null and triggers a fresh read.
            if (columnObject != null && !columnObject.isEmpty()) {
                iterator = columnObject.getRows("O365ReportColumnDetails", crit);
            } else {
                columnObject = CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);
                if (!columnObject.isEmpty()) {
                    iterator = columnObject.getRows("O365ReportColumnDetails");
                }
            }
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    Long cdatatpe = (Long) r.get("COLUMN_DATA_TYPE");
                    columns.add(columnName);
                    columnsDataType.add(cdatatpe);
                }
            }
            // If an exception is thrown before these puts, the returned object lacks both keys.
            columnContents.put("COLUMN_NAMES", (Object) columns);
            columnContents.put("COLUMN_TYPES", (Object) columnsDataType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return columnContents;
    }

    /**
     * Selects rows the same way as the JSON variant of getTableColumns, but returns only the
     * RESULT_COLUMN_NAME values in iteration order, with no data types. On failure the list holds
     * the names gathered so far.
     */
    public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI, DataObject columnObject) {
        ArrayList columns = new ArrayList();
        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        if (isUI) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
        } else {
            List<Long> attribList = CommandHandler.getAttributes(reportId, false);
            Long[] attribs = attribList.toArray(new Long[attribList.size()]);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attribs, QueryConstants.IN));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.EQUAL);
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
            crit = crit.or(crit1);
        }

        try {
            Iterator iterator = null;
            if (columnObject != null && !columnObject.isEmpty()) {
                iterator = columnObject.getRows("O365ReportColumnDetails", crit);
            } else {
                columnObject = CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);
                if (!columnObject.isEmpty()) {
                    iterator = columnObject.getRows("O365ReportColumnDetails");
                }
            }
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    columns.add(columnName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }


    /**
     * Overload that always reads the column rows from the database.
     */
    public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI) {
        return getTableColumns(reportId, tableName, isUI, null);
    }


    /**
     * Builds the select columns and the visible column list for a report as one user sees it,
     * merging the user's O365ReportCustomColumns rows over the default column rows. A custom row,
     * matched by COLUMN_ID, supplies IS_VISIBLE, COLUMN_INDEX and SORT_ASC. Names, table and data
     * type always come from the default row. Although the method declares Exception, failures
     * inside are caught and printed, and the partly built object is returned.
     */
    public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumns) throws Exception {
        JSONArray columns = new JSONArray();
        ArrayList<Column> selectColumns = new ArrayList<Column>();
        JSONObject columnDetails = new JSONObject();
        try {
            // When no default rows are supplied, only the report's rows whose IS_HIDDEN is not
            // true are read. A supplied DataObject may still contain hidden rows, which are
            // handled further down.
            if (defaultColumns == null || defaultColumns.isEmpty()) {
                Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL));
                defaultColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
            }
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);

            if (!defaultColumns.isEmpty()) {
                JSONObject columnParams = null;
                Iterator iterator = defaultColumns.getRows("O365ReportColumnDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Row indexRow = row;
                    // IS_HIDDEN and IS_VISIBLE are unboxed, so a null in either column throws and
                    // ends the loop through the catch below.
                    boolean isHidden = (Boolean) row.get("IS_HIDDEN");
                    Boolean isCustomColumns = false;
                    if (!customColumns.isEmpty()) {
                        Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL);
                        Row r = customColumns.getRow("O365ReportCustomColumns", c);
                        if (r != null) {
                            indexRow = r;
                            isCustomColumns = true;
                        }
                    }
                    // Visibility comes from the custom row when one exists, so a user's setting
                    // decides whether a default column shows. Rows that end up invisible add
                    // nothing.
                    if ((Boolean) indexRow.get("IS_VISIBLE")) {
                        columnParams = new JSONObject();
                        String columnName = (String) row.get("RESULT_COLUMN_NAME");
                        String columnDispName = (String) row.get("COLUMN_DISPLAY_NAME");
                        String tableName = (String) row.get("RESULT_TABLE_NAME");
                        // The alias joins table and column with a slash, so table Users and column
                        // NAME give Users/NAME. The same alias names both the select column and
                        // the JSON entry.
                        String columnAlias = tableName + "/" + columnName;
                        columnParams.put("COLUMN_NAME", columnName);
                        columnParams.put("COLUMN_ALIAS", columnAlias);
                        columnParams.put("COLUMN_DISPLAY_NAME", columnDispName);
                        columnParams.put("TABLE_NAME", tableName);
                        columnParams.put("COLUMN_INDEX", (Long) indexRow.get("COLUMN_INDEX"));
                        // Each custom row with a non-null SORT_ASC replaces CUSTOM_SORT, so when
                        // several custom rows carry a sort direction, the last one iterated wins.
                        if (isCustomColumns && indexRow.get("SORT_ASC") != null) {
                            JSONObject customSortColumn = new JSONObject();
                            customSortColumn.put("COLUMN_ID", indexRow.get("COLUMN_ID"));
                            customSortColumn.put("SORT_TYPE", (Boolean) indexRow.get("SORT_ASC"));
                            columnDetails.put("CUSTOM_SORT", customSortColumn);
                            columnParams.put("SORT_TYPE", (Boolean) indexRow.get("SORT_ASC"));
                        }
                        Column selectColumn = Column.getColumn(tableName, columnName, columnAlias);
                        // columns of data type 4 are selected through the MAX_VARCHAR function
                        if (Objects.equals(Long.valueOf(4L), row.get("COLUMN_DATA_TYPE"))) {
                            Function column = Column.createFunction("MAX_VARCHAR", new Object[]{selectColumn});
                            column.setType(12);
                            column.setColumnAlias(columnAlias);
                            selectColumn = column;
                        }
                        // Duplicates are skipped using the list's equality check, so a column that
                        // appears twice is selected once.
                        if (!selectColumns.contains(selectColumn)) {
                            selectColumns.add(selectColumn);
                        }
                        // Hidden but visible rows still reach SELECT_COLUMNS above, so their data
                        // is queried, but they are kept out of VISIBLE_COLUMNS.
                        if (!isHidden) {
                            columns.put(columnParams);
                        }
                    }
                }
            }

            // If no exception occurs, both keys are present even when their lists are empty.
            columnDetails.put("SELECT_COLUMNS", (Object) selectColumns);
            columnDetails.put("VISIBLE_COLUMNS", columns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnDetails;
    }

    /**
     * Overload that selects columns under their table/column alias and does not restrict the rows
     * by column IDs.
     */
    public static JSONObject getColumnDetails(Long reportId, Long userId, boolean onlyVisibleColumns, DataObject defaultColumns) {
        return getColumnDetails(reportId, userId, defaultColumns, true, onlyVisibleColumns, null);
    }
    
    
    /**
     * Widest form of getColumnDetails, which also adds COLUMN_DATA_TYPE and EXTENDED_PROPERTIES to
     * each entry and logs failures instead of printing them. If no rows are supplied and columnIds
     * is set, it loads rows by COLUMN_ID against those IDs; otherwise it loads by REPORT_ID
     * together with an IS_HIDDEN condition. When onlyVisibleColumns is false, the user's custom
     * rows are never read, so each row keeps its default values and invisible and hidden rows are
     * all included.
     */
    public static JSONObject getColumnDetails(final Long reportId, final Long userId, final DataObject defaultColumns, boolean withColumnAlias, final boolean onlyVisibleColumns, final Object[] columnIds) {
        // The parameter is final, so this separate variable carries either the supplied rows or
        // the freshly read ones.
        DataObject defaultColumns2 = defaultColumns;
        DataObject customColumns = null;
        final JSONArray columns = new JSONArray();
        final ArrayList<Column> selectColumns = new ArrayList<Column>();
        final JSONObject columnDetails = new JSONObject();
        try {
            if (defaultColumns == null || defaultColumns.isEmpty()) {
                Criteria critC = null;
                // With column IDs, the report ID is not part of the query, so the loaded rows are
                // not limited to reportId.
                if (columnIds != null) {
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (Object)columnIds, 8);
                }
                else {
                    critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), (Object)reportId, 0);
                    critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), (Object)true, 1));
                }
                defaultColumns2 = CommonUtil.getPersistence(new boolean[0]).get("O365ReportColumnDetails", critC);
            }
            // User-specific custom rows are read only for the visible view; without
            // onlyVisibleColumns the defaults are used unchanged.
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
                    // Invisibility excludes a row only when onlyVisibleColumns is set. An excluded
                    // row contributes neither a select column nor a JSON entry.
                    if (!(boolean)indexRow.get("IS_VISIBLE") && onlyVisibleColumns) {
                        continue;
                    }
                    final JSONObject columnParams = new JSONObject();
                    final String columnName = (String)row.get("RESULT_COLUMN_NAME");
                    final String columnDispName = (String)row.get("COLUMN_DISPLAY_NAME");
                    final String tableName = (String)row.get("RESULT_TABLE_NAME");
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
                        columnDetails.put("CUSTOM_SORT", (Object)customSortColumn);
                        columnParams.put("SORT_TYPE", (Object)(boolean)indexRow.get("SORT_ASC"));
                    }
                    Column selectColumn = null;
                    // Without the alias, the select column is referenced by table and column name
                    // alone, though the MAX_VARCHAR wrapper below still sets the alias.
                    if (withColumnAlias) {
                        selectColumn = Column.getColumn(tableName, columnName, columnAlias);
                    }
                    else {
                        selectColumn = Column.getColumn(tableName, columnName);
                    }
                    final Long columnType = (Long)row.get("COLUMN_DATA_TYPE");
                    // Data types from 2300 up to 2399 are wrapped in MAX_VARCHAR; for example,
                    // 2350 is wrapped while 2400 is not. The type is unboxed, so a null
                    // COLUMN_DATA_TYPE throws and stops the loop through the catch.
                    if (columnType >= 2300L && columnType < 2400L) {
                        final Function column = Column.createFunction("MAX_VARCHAR", new Object[] { selectColumn });
                        column.setType(12);
                        column.setColumnAlias(columnAlias);
                        selectColumn = column;
                    }
                    if (!selectColumns.contains(selectColumn)) {
                        selectColumns.add(selectColumn);
                    }
                    // A hidden row still adds its select column; it is left out of VISIBLE_COLUMNS
                    // only when onlyVisibleColumns is set.
                    if (isHidden && onlyVisibleColumns) {
                        continue;
                    }
                    columns.put((Object)columnParams);
                }
            }
            columnDetails.put("SELECT_COLUMNS", (Object)selectColumns);
            columnDetails.put("VISIBLE_COLUMNS", (Object)columns);
        }
        catch (final Exception e) {
            // The exception is logged at INFO and the partly filled result is returned.
            AttributeHandler.logger.log(Level.INFO, e.getMessage(), e);
        }
        return columnDetails;
    }
}
