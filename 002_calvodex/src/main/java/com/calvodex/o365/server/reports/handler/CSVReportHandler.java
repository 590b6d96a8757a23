/*
 * Imports a user's CSV file as a search filter for a report, stores it per report, account and
 * user, and serves it back. readCSVInputData reads the file and maps each header to a searchable
 * report column by attribute name. It checks every value against the mapped type, builds one
 * filter per column joined by AND, and hands everything to updateDBFilterForCSVReport. That method
 * saves the parent input row, its value rows and a generated rule through one persistence update.
 * getDBFilterForCSVReport rebuilds the same filter and column details from the saved rule and
 * headers, and getCSVInputFilterValues pages through the stored value rows with optional
 * per-column search.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.datasource.file.FileConfigImpl;
import com.calvodex.o365.server.datasource.file.FileSourceReader;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.RuleUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the logger is the only shared state, and callers pass request and
 * response JSON objects that the methods read and fill in place.
 */
public class CSVReportHandler
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Table and column names of the persistence schema, used verbatim in the criteria, joins and
     * row access below.
     */
    public static final String O365_REPORT_COLUMN_DETAILS = "O365ReportColumnDetails";
    public static final String O365_ATTRIBUTES = "O365AttributeDetails";
    public static final String O365_CSV_INPUT_FOR_REPORT = "O365CSVInputForReport";
    public static final String O365_CSV_INPUT_FOR_USER_REPORT = "O365CSVInputValuesForUserReport";
    public static final String O365_RULES = "O365Rules";
    public static final String O365_RULE_CONDITIONS = "O365RuleConditions";
    public static final String O365_CONDITIONS = "O365Conditions";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String COLUMN_DATA_TYPE = "COLUMN_DATA_TYPE";
    public static final String RESULT_COLUMN_NAME = "RESULT_COLUMN_NAME";
    public static final String COLUMN_INDEX = "COLUMN_INDEX";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String ATTRIB_NAME = "ATTRIB_NAME";
    public static final String RESULT_TABLE_NAME = "RESULT_TABLE_NAME";
    public static final String COLUMN_DISPLAY_NAME = "COLUMN_DISPLAY_NAME";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public static final String USER_ID = "USER_ID";

    /**
     * Reads the uploaded CSV, validates it and saves it as this user's filter for the report.
     * Exceptions are caught and reported as an eSTATUS message on responseObj; on success
     * responseObj is filled by updateDBFilterForCSVReport. reqDetails must carry REPORT_ID and
     * CSV_PATH, plus the account and user ids read later, and it gains a HEADERS entry.
     */
    public static void readCSVInputData(JSONObject reqDetails, JSONObject responseObj, ADSResourceBundle rb) throws Exception
    {
        FileSourceReader fileSourceReader = null;
        try
        {
            FileConfigImpl fileDataSource = new FileConfigImpl();
            Long reportId = reqDetails.getLong(REPORT_ID);
            Criteria columnDetailsCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, REPORT_ID), reportId, 0);
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_SEARCH_COLUMN"), true, 0);
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_HIDDEN"), false, 0);
            // The data-type part ORs one comparison against COLUMN_SIZE_UNLIMITED with a pair of
            // comparisons against BOOLEAN and DATETIME, so only those type ranges qualify as CSV
            // search columns.
            Criteria columnDataTypeCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType(), 7);
            columnDataTypeCrit = columnDataTypeCrit.or(new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.BOOLEAN.getColumnDataType(), 4).and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.DATETIME.getColumnDataType(), 7));
            columnDetailsCrit = columnDetailsCrit.and(columnDataTypeCrit);
            // Restricting RESULT_COLUMN_NAME to the columns of the per-user value table matters
            // because updateDBFilterForCSVReport copies each value into that table under the
            // column's name; a report column without a matching storage column could not be saved.
            List<String> columnNames = MetaDataUtil.getTableDefinitionByName(O365_CSV_INPUT_FOR_USER_REPORT).getColumnNames();
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, RESULT_COLUMN_NAME), columnNames.toArray(), 8);
            // Loads column details together with their attribute rows, so headers can be matched
            // by ATTRIB_NAME and then joined to a column by ATTRIB_ID in memory without further
            // queries.
            DataObject columnAttribDO = CommonUtil.getPersistenceLite().get(Arrays.asList(O365_REPORT_COLUMN_DETAILS, O365_ATTRIBUTES), columnDetailsCrit);
            JSONObject fileSourceDetails = new JSONObject();
            // The attribute names of the eligible columns are passed to the reader, comma
            // separated, as its optional headers.
            fileSourceDetails.put("OPTIONAL_HEADERS", StringUtils.join(DBUtil.getColumnValuesAsArray(O365_ATTRIBUTES, ATTRIB_NAME, columnAttribDO), ","));
            fileSourceDetails.put("FILE_URL", reqDetails.getString("CSV_PATH"));
            fileSourceReader = fileDataSource.readObjects(fileSourceDetails);
            Set<String> csvDataHeaderNames = fileSourceReader.getPermittedParams();
            // When the reader reports no headers, the import stops with the invalid-CSV message
            // before any row is read.
            if(csvDataHeaderNames.size() <= 0)
            {
                throw new IllegalStateException(rb.getString("o365.common.error_msg.csv_invalid"));
            }
            // Three structures are built per mapped header: columnDetails keyed by result column
            // name for the response, CSVHeaderVsColumn from header to column name for the row
            // pass, and filterArray with one filter per column for the rule.
            JSONObject CSVHeaderVsColumn = new JSONObject();
            JSONArray filterArray = new JSONArray();
            JSONObject columnDetails = new JSONObject();
            String pattern = "";
            // i counts mapped headers only, so filter positions and pattern numbers stay dense
            // when a header is skipped.
            int i = 0;
            for (String csvDataHeader : csvDataHeaderNames)
            {
                // The header is trimmed before the attribute lookup; a header with no matching
                // attribute or column row is skipped here and gets no filter.
                Long attribId = (Long) columnAttribDO.getValue(O365_ATTRIBUTES, "ATTRIB_ID", new Criteria(Column.getColumn(O365_ATTRIBUTES, ATTRIB_NAME), csvDataHeader.trim(), 0, false));
                Row colDetail = columnAttribDO.getRow(O365_REPORT_COLUMN_DETAILS, new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "ATTRIB_ID"), attribId, 0));
                if (attribId != null && colDetail != null)
                {
                    JSONObject columnDetail = new JSONObject();
                    columnDetail.put(COLUMN_INDEX, colDetail.get(COLUMN_INDEX));
                    columnDetail.put(COLUMN_ID, colDetail.get(COLUMN_ID));
                    Long columnDataType = (Long) colDetail.get(COLUMN_DATA_TYPE);
                    // queryConst is the comparison code stored as QUERY_CONSTANT in this column's
                    // filter; it stays 12 unless a type branch below changes it.
                    int queryConst = 12;
                    // Branches are tested top-down and the first threshold the raw type reaches
                    // wins, so their order defines the mapping. The DATETIME, HASH_ID and NCHAR
                    // bands become NCHAR, the BOOLEAN band becomes BOOLEAN with code 0, the
                    // COLUMN_SIZE_UNLIMITED band keeps that type with code 2, and anything below
                    // NCHAR becomes BIGINT. getDBFilterForCSVReport repeats this mapping and must
                    // stay in step.
                    if (columnDataType >= ColumnDataType.DATETIME.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.BOOLEAN.getColumnDataType())
                    {
                        queryConst = 0;
                        columnDataType = Long.valueOf(ColumnDataType.BOOLEAN.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.HASH_ID.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType())
                    {
                        queryConst = 2;
                        columnDataType = Long.valueOf(ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.NCHAR.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType < ColumnDataType.NCHAR.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.BIGINT.getColumnDataType());
                    }
                    columnDetail.put("COLUMN_TYPE", columnDataType);
                    columnDetail.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    String columnName = (String) colDetail.get(RESULT_COLUMN_NAME);
                    columnDetail.put("COLUMN_NAME", columnName);
                    columnDetail.put("VISIBLE", true);
                    // The stored display name is a resource key and is resolved through the
                    // bundle.
                    columnDetail.put(COLUMN_DISPLAY_NAME, rb.getString((String) colDetail.get(COLUMN_DISPLAY_NAME)));
                    columnDetails.put(columnName, columnDetail);
                    // Keyed by the header exactly as the reader returned it, since the row pass
                    // looks up values and mappings by that same string.
                    CSVHeaderVsColumn.put(csvDataHeader, columnName);
                    JSONObject filterQuery = new JSONObject();
                    filterQuery.put(COLUMN_ID, (Long) colDetail.get(COLUMN_ID));
                    filterQuery.put("FILTER_CONDITION", 0);
                    filterQuery.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    filterQuery.put("COLUMN_NAME", colDetail.get(RESULT_COLUMN_NAME));
                    filterQuery.put("QUERY_CONSTANT", queryConst);
                    filterQuery.put("COLUMN_TYPE",columnDataType.intValue());
                    filterArray.put(i, filterQuery);
                    // Builds a left-nested AND of filter numbers: one mapped header gives "1", two
                    // give "(1 AND 2)", three give "((1 AND 2) AND 3)". The numbers are 1-based
                    // positions in filterArray.
                    if (i > 0)
                    {
                        pattern = "(" + pattern + " AND " + (i + 1) + ")";
                    }
                    else
                    {
                        pattern += (i + 1);
                    }
                    i++;
                }
            }
            JSONArray importedValues = new JSONArray();
            // i is reused as a 1-based data-row counter for error messages.
            i = 1;
            while (fileSourceReader.hasNext())
            {
                Map<String, Object> csvRow = fileSourceReader.next();
                JSONObject importDataRow = new JSONObject();
                // Every header in the set is read here, so each one must have been mapped above;
                // for an unmapped header getString throws and the generic catch reports it. The
                // import fails on the first bad value, before anything is saved.
                for (String csvDataHeader : csvDataHeaderNames)
                {
					String columnVal = (String) csvRow.get(csvDataHeader);
					String columnName = CSVHeaderVsColumn.getString(csvDataHeader);
					Long columnType = columnDetails.getJSONObject(columnName).getLong("COLUMN_TYPE");
					// A boolean cell may be null or empty, or one of 0, 1, t, f, true or false in
					// any case; anything else stops the import with the header name and row
					// number.
					if(columnType.equals((long) ColumnDataType.BOOLEAN.getColumnDataType()) && ((columnVal != null && !columnVal.isEmpty()) && !(columnVal.equalsIgnoreCase("0") || columnVal.equalsIgnoreCase("1") || columnVal.equalsIgnoreCase("t") || columnVal.equalsIgnoreCase("f") || columnVal.equalsIgnoreCase("true") || columnVal.equalsIgnoreCase("false"))))
					{
						throw new IllegalStateException(rb.handleGetObject("o365.report.error.csv.invalid_type_column_value", new String[] { csvDataHeader, String.valueOf(i) }));
					}
					// A BIGINT cell may be null, but StringUtils.isNumeric accepts only digits and
					// returns false for an empty string, so an empty cell, a sign or a decimal
					// point is rejected.
					if(columnType.equals((long) ColumnDataType.BIGINT.getColumnDataType()) && columnVal != null && !StringUtils.isNumeric(columnVal))
					{
						throw new IllegalStateException(rb.handleGetObject("o365.report.error.csv.invalid_type_column_value", new String[] { csvDataHeader, String.valueOf(i) }));
					}
					// Values are kept as the raw strings from the file; nothing is converted to
					// the mapped type before storage.
					importDataRow.put(columnName, columnVal);
				}
                importedValues.put(importDataRow);
                i++;
            }
            JSONObject dbFilterCrits = new JSONObject();
            dbFilterCrits.put("FILTER_QUERY_ARRAY", filterArray);
            dbFilterCrits.put("CRITERIA_PATTERN", pattern);
            // The row operation is fixed at 1 for a fresh import and is saved on the parent row by
            // updateDBFilterForCSVReport.
            dbFilterCrits.put("SELECTED_CSV_ROW_OPERATION", 1);
            // HEADERS is saved with the parent row and later split on commas by
            // getDBFilterForCSVReport; it holds every header the reader returned.
            reqDetails.put("HEADERS", StringUtils.join(csvDataHeaderNames.toArray(), ","));
            updateDBFilterForCSVReport(reqDetails, responseObj, dbFilterCrits, columnDetails, importedValues);
        }
        catch (IllegalStateException ex)
        {
            responseObj.put("eSTATUS", rb.getString(ex.getMessage()));
        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", rb.getString(e.getMessage()));
            logger.log(Level.INFO, "exception in", e);
        }finally {
            // The reader is closed on every path, including validation failures.
            if(fileSourceReader != null){
                fileSourceReader.close();
            }
        }
    }

    /**
     * Rebuilds the saved CSV filter for one report, account and user. When nothing is saved,
     * responseObj gets no filter keys and no error; failures are logged and reported with a fixed
     * failure message.
     */
    public static void getDBFilterForCSVReport(JSONObject reqDetails, JSONObject responseObj, ADSResourceBundle rb) throws Exception
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, O365_ACCOUNT_ID), reqDetails.getLong(O365_ACCOUNT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, USER_ID), reqDetails.getLong(USER_ID), 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_REPORT));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULES, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULE_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn(O365_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn("O365ConditionValues", "*"));
            // The joins chain the input row to its rule, the rule's condition links, the
            // conditions and their values, so RuleUtil.convertRuleToFilter can read everything
            // from the one DataObject.
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_RULES, new String[]
                    { "RULE_ID" }, new String[]
                    { "RULE_ID" }, 1));
            query.addJoin(new Join(O365_RULES, O365_RULE_CONDITIONS, new String[]
                    { "RULE_ID" }, new String[]
                    { "RULE_ID" }, 1));
            query.addJoin(new Join(O365_RULE_CONDITIONS, O365_CONDITIONS, new String[]
                    { "CONDITION_ID" }, new String[]
                    { "CONDITION_ID" }, 1));
            query.addJoin(new Join(O365_CONDITIONS, "O365ConditionValues", new String[]
                    { "CONDITION_ID" }, new String[]
                    { "CONDITION_ID" }, 1));
            query.setCriteria(crit);
            DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get(query);
            if (O365CSVInputForReportDO.size(O365_CSV_INPUT_FOR_REPORT) > 0)
            {
                // Only the first saved row for the report, account and user is used.
                Row row = O365CSVInputForReportDO.getFirstRow(O365_CSV_INPUT_FOR_REPORT);
                JSONObject ruleFilter = RuleUtil.convertRuleToFilter(O365CSVInputForReportDO, null, rb);
                JSONArray filterArray = ruleFilter.getJSONArray("FILTERS");
                // updateDBFilterForCSVReport stores EXTENDED_PROPERTIES as JSON text holding the
                // column id. Here it is parsed back into an object and COLUMN_ID is lifted to the
                // top of each filter, restoring the shape readCSVInputData produced.
                for(int i=0;i<filterArray.length();i++)
                {
                    JSONObject filter = filterArray.getJSONObject(i);
                    JSONObject extendedProps = new JSONObject(filter.getString("EXTENDED_PROPERTIES"));
                    filter.put("COLUMN_ID", extendedProps.getLong("COLUMN_ID"));
                    filter.put("EXTENDED_PROPERTIES", extendedProps);
                    filterArray.put(i, filter);
                }
                // Mirrors what updateDBFilterForCSVReport returns after saving: filter array,
                // pattern and row operation under DB_FILTER_CRITERIA.
                responseObj.put("DB_FILTER_CRITERIA", new JSONObject().put("FILTER_QUERY_ARRAY", filterArray).put("CRITERIA_PATTERN", ruleFilter.getString("PATTERN")).put("SELECTED_CSV_ROW_OPERATION", (int) row.get("CSV_ROW_OPERATION")));
                responseObj.put("CSV_FILE_NAME", row.get("CSV_FILE_NAME"));
                
                JSONObject columnDetails = new JSONObject();
                Criteria columnDetailsCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_SEARCH_COLUMN"), true, 0);
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_HIDDEN"), false, 0);
                Criteria columnDataTypeCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType(), 7);
                columnDataTypeCrit = columnDataTypeCrit.or(new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.BOOLEAN.getColumnDataType(), 4).and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.DATETIME.getColumnDataType(), 7));
                columnDetailsCrit = columnDetailsCrit.and(columnDataTypeCrit);
                // Unlike the import, columns are chosen by matching the saved comma-separated
                // HEADERS against attribute names, with the same searchable, visible and type
                // conditions.
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_ATTRIBUTES, ATTRIB_NAME), ((String) row.get("HEADERS")).split(","), 8, false);
                DataObject columnAttribDO = CommonUtil.getPersistenceLite().get(Arrays.asList(O365_REPORT_COLUMN_DETAILS, O365_ATTRIBUTES), columnDetailsCrit);
                Iterator itr = columnAttribDO.getRows(O365_REPORT_COLUMN_DETAILS);
                while (itr.hasNext())
                {
                    Row colDetail = (Row) itr.next();
                    JSONObject columnDetail = new JSONObject();
                    Long columnDataType = (Long) colDetail.get(COLUMN_DATA_TYPE);
                    // Same top-down type mapping as readCSVInputData, without the query code,
                    // since the filters already come from the saved rule.
                    if (columnDataType >= ColumnDataType.DATETIME.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.BOOLEAN.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.BOOLEAN.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.HASH_ID.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType());
                    }
                    else if (columnDataType >= ColumnDataType.NCHAR.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.NCHAR.getColumnDataType());
                    }
                    else if (columnDataType < ColumnDataType.NCHAR.getColumnDataType())
                    {
                        columnDataType = Long.valueOf(ColumnDataType.BIGINT.getColumnDataType());
                    }
                    String columnName = (String) colDetail.get(RESULT_COLUMN_NAME);
                    columnDetail.put("COLUMN_NAME", columnName);
                    columnDetail.put("COLUMN_TYPE", columnDataType);
                    columnDetail.put(COLUMN_INDEX, colDetail.get(COLUMN_INDEX));
                    columnDetail.put(COLUMN_ID, colDetail.get(COLUMN_ID));
                    columnDetail.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    columnDetail.put("VISIBLE", true);
                    columnDetail.put(COLUMN_DISPLAY_NAME, rb.getString((String) colDetail.get(COLUMN_DISPLAY_NAME)));
                    columnDetails.put(columnName, columnDetail);
                }
                // CSV_INPUT_ID is the parent row's key, which getCSVInputFilterValues needs in
                // order to page the stored values.
                Long csvInputUniqueId = (Long) row.get("UNIQUE_ID");
                JSONObject dbFilterValues = new JSONObject();
                dbFilterValues.put("COLUMN_DETAILS", columnDetails);
                dbFilterValues.put("CSV_INPUT_ID", csvInputUniqueId);
                responseObj.put("DB_FILTER_COLUMN_DETAILS", columnDetails);
                responseObj.put("DB_FILTER_VALUES", dbFilterValues);
            }
        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", rb.getString("o365.reports.get_csv_filter.failed"));
            logger.log(Level.INFO, "Exception in ", e);
        }
    }

    /**
     * Saves or replaces the CSV filter for one report, account and user, and fills responseObj as
     * the read path does. A null importedValues keeps the stored value rows; a null columnDetails
     * leaves HEADERS unchanged and sends no column details. dbFilterCrits must hold
     * CRITERIA_PATTERN and FILTER_QUERY_ARRAY. Errors are logged and reported in eSTATUS as the
     * exception message; the only persistence update here comes after all edits.
     */
    public static void updateDBFilterForCSVReport(JSONObject reqDetails, JSONObject responseObj, JSONObject dbFilterCrits, JSONObject columnDetails, JSONArray importedValues)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, O365_ACCOUNT_ID), reqDetails.getLong(O365_ACCOUNT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, USER_ID), reqDetails.getLong(USER_ID), 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_REPORT));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULES, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULE_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn(O365_CONDITIONS, "*"));
            // The value table joins on the parent's UNIQUE_ID, so the DataObject holds this
            // input's stored values along with its rule and conditions, and every edit below goes
            // into that one object.
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_CSV_INPUT_FOR_USER_REPORT, new String[]
                    { "UNIQUE_ID" }, new String[]
                    { "CSV_INPUT_ID" }, 1));
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_RULES, new String[]
                    { "RULE_ID" }, new String[]
                    { "RULE_ID" }, 1));
            query.addJoin(new Join(O365_RULES, O365_RULE_CONDITIONS, new String[]
                    { "RULE_ID" }, new String[]
                    { "RULE_ID" }, 1));
            query.addJoin(new Join(O365_RULE_CONDITIONS, O365_CONDITIONS, new String[]
                    { "CONDITION_ID" }, new String[]
                    { "CONDITION_ID" }, 1));
            query.setCriteria(crit);
            DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get(query);
            Row csvInputRow;
            boolean isAddRow;
            // No saved row yet: a new parent is prepared here but added only at the end, after its
            // RULE_ID is set.
            if (O365CSVInputForReportDO.size(O365_CSV_INPUT_FOR_REPORT) <= 0)
            {
                csvInputRow = new Row(O365_CSV_INPUT_FOR_REPORT);
                csvInputRow.set(USER_ID, reqDetails.getLong(USER_ID));
                csvInputRow.set(REPORT_ID, reqDetails.getLong(REPORT_ID));
                csvInputRow.set(O365_ACCOUNT_ID, reqDetails.getLong(O365_ACCOUNT_ID));
                isAddRow = true;
            }
            else
            {
                csvInputRow = O365CSVInputForReportDO.getFirstRow(O365_CSV_INPUT_FOR_REPORT);
                isAddRow = false;
            }
            // Value rows point to the parent through its UNIQUE_ID as held in memory; for a new
            // parent the stored key is read again after the update.
            Object csvInputUniqueId = csvInputRow.get("UNIQUE_ID");
            if (importedValues != null)
            {
                // New values replace the old set. Every value row in the DataObject belongs to
                // this parent because of the join and criteria, and all of them are deleted before
                // the new ones are added.
                O365CSVInputForReportDO.deleteRows(O365_CSV_INPUT_FOR_USER_REPORT, (Criteria) null);
                for (int i = 0; i < importedValues.length(); i++)
                {
                    Row csvInputValuesRow = new Row(O365_CSV_INPUT_FOR_USER_REPORT);
                    csvInputValuesRow.set("CSV_INPUT_ID", csvInputUniqueId);
                    JSONObject importedValueRow = importedValues.getJSONObject(i);
                    Iterator keysItr = importedValueRow.keys();
                    while (keysItr.hasNext())
                    {
                        String key = (String) keysItr.next();
                        // Each JSON key is used as a column name of the value table, which
                        // readCSVInputData ensures by limiting columns to that table's names.
                        csvInputValuesRow.set(key, importedValueRow.get(key));
                    }
                    O365CSVInputForReportDO.addRow(csvInputValuesRow);
                }
            }
            else
            {
                // With no new values the stored rows stay untouched and are only read back into
                // importedValues.
                importedValues = new JSONArray();
                Criteria csvInputValuesCrit = new Criteria(new Column(O365_CSV_INPUT_FOR_USER_REPORT, "CSV_INPUT_ID"), csvInputUniqueId, 0);
                Iterator iterator = O365CSVInputForReportDO.getRows(O365_CSV_INPUT_FOR_USER_REPORT, csvInputValuesCrit);
                while (iterator.hasNext())
                {
                    Row csvInputValuesRow = (Row) iterator.next();
                    importedValues.put(DBUtil.rowToJson(csvInputValuesRow));
                }
            }
            if (columnDetails != null)
            {
                csvInputRow.set("HEADERS", reqDetails.getString("HEADERS"));
                responseObj.put("DB_FILTER_COLUMN_DETAILS", columnDetails);
            }
            if (reqDetails.has("CSV_FILE_NAME"))
            {
                csvInputRow.set("CSV_FILE_NAME", reqDetails.getString("CSV_FILE_NAME"));
            }
            else
            {
                reqDetails.put("CSV_FILE_NAME", csvInputRow.get("CSV_FILE_NAME"));
            }
            if (dbFilterCrits.has("SELECTED_CSV_ROW_OPERATION"))
            {
                csvInputRow.set("CSV_ROW_OPERATION", dbFilterCrits.getInt("SELECTED_CSV_ROW_OPERATION"));
            }
            JSONObject ruleConfigDetails = new JSONObject();
            // One rule per report, account and user, identified by this generated name. The same
            // name is used after RuleUtil has updated the DataObject to find the rule row and copy
            // its RULE_ID to the parent.
            ruleConfigDetails.put("RULE_NAME", "REPORT_FOR_CSV_RULE_" + reqDetails.getLong(REPORT_ID) + "_" + reqDetails.getLong(O365_ACCOUNT_ID) + "_" + reqDetails.getLong(USER_ID));
            ruleConfigDetails.put("CRITERIA_PATTERN", dbFilterCrits.getString("CRITERIA_PATTERN"));
            ruleConfigDetails.put("IS_DYNAMIC_CONDTION_VALUES", true);
            // The filters are parsed into a new array, so the EXTENDED_PROPERTIES text added here
            // goes to the rule only; the dbFilterCrits sent back keep their original filters.
            JSONArray filterArray = new JSONArray(dbFilterCrits.getString("FILTER_QUERY_ARRAY"));
            for(int i=0;i<filterArray.length();i++)
            {
                JSONObject filterQuery = filterArray.getJSONObject(i);
                // The column id is kept as JSON text, e.g. {"COLUMN_ID":42}, which
                // getDBFilterForCSVReport parses back.
                filterQuery.put("EXTENDED_PROPERTIES", "{\"COLUMN_ID\":"+filterQuery.getLong(COLUMN_ID)+"}");
                filterArray.put(i, filterQuery);
            }
            RuleUtil.updateFilterToRuleDO(ruleConfigDetails, filterArray, O365CSVInputForReportDO);
            csvInputRow.set("RULE_ID", O365CSVInputForReportDO.getRow(O365_RULES, new Criteria(new Column(O365_RULES, "RULE_NAME"), ruleConfigDetails.getString("RULE_NAME"), 0)).get("RULE_ID"));
            // The parent row is added or updated in memory, then the whole DataObject, holding
            // parent, value rows and rule, is written in one update call.
            if (isAddRow)
            {
                O365CSVInputForReportDO.addRow(csvInputRow);
            }
            else
            {
                O365CSVInputForReportDO.updateRow(csvInputRow);
            }
            CommonUtil.getPersistenceLite().update(O365CSVInputForReportDO);
            responseObj.put("DB_FILTER_CRITERIA", dbFilterCrits);
            JSONObject dbFilterValues = new JSONObject();
            // With a null columnDetails, org.json's put removes COLUMN_DETAILS rather than storing
            // null.
            dbFilterValues.put("COLUMN_DETAILS", columnDetails);
            if (isAddRow)
            {
                // For a new parent, the key assigned on save is read back with the same criteria,
                // so CSV_INPUT_ID in the response refers to the stored row.
                csvInputUniqueId = CommonUtil.getPersistenceLite().get(O365_CSV_INPUT_FOR_REPORT, crit).getValue(O365_CSV_INPUT_FOR_REPORT, "UNIQUE_ID", (Criteria) null);
            }
            dbFilterValues.put("CSV_INPUT_ID", csvInputUniqueId);
            responseObj.put("DB_FILTER_VALUES", dbFilterValues);
            responseObj.put("CSV_FILE_NAME", reqDetails.getString("CSV_FILE_NAME"));
        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", String.valueOf(e.getMessage()));
            logger.log(Level.INFO, "Exception in ", e);
        }
    }
    
    /**
     * Returns one page of stored CSV values for CSV_INPUT_ID as DATA, COLUMNS and NAVIGATION. Each
     * row's DATA follows the order of COLUMN_DETAILS, reading each value by its COLUMN_NAME, and
     * PK is the value row's UNIQUE_ID. Database errors are logged and rethrown.
     */
    public static JSONObject getCSVInputFilterValues(JSONObject details) throws Exception {

		JSONObject tableData = new JSONObject();
		JSONArray dataArray = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_USER_REPORT));
		JSONArray columnDetails = details.getJSONArray("COLUMN_DETAILS");
		Criteria criteria = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "CSV_INPUT_ID"),
				details.getLong("CSV_INPUT_ID"), 0);
		query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "*"));
		// Sorting by UNIQUE_ID gives a fixed order, so consecutive pages neither overlap nor skip
		// rows.
		query.addSortColumn(new SortColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "UNIQUE_ID"), true));
		JSONObject search = new JSONObject();
		if (details.has("SEARCH"))
		{
		    search = details.getJSONObject("SEARCH");
		}

		// SEARCH maps a column id, as a string, to a search value. Each matching column adds one
		// more criterion to the AND chain, using comparison code 12 on that column's name.
		for (int i = 0; i < columnDetails.length(); i++) {
            JSONObject col = columnDetails.getJSONObject(i);
            String colId = String.valueOf(col.getLong("COLUMN_ID"));
            if(search.has(colId))
            {
                criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, col.getString("COLUMN_NAME")), search.get(colId), 12, false));
            }
		}

		JSONObject navigation = details.has("NAVIGATION")?details.getJSONObject("NAVIGATION"):new JSONObject();
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		
		// Counted before the range is set, so totalCount covers every matching row, not only the
		// page.
		int totalCount = DBUtil.getUnmodifiedQueryCount(query);
		// Navigation values arrive as strings and are parsed, so a non-numeric value throws;
		// RECORDS_PER_PAGE must be non-zero because it is a divisor below.
		int recPerPage = navigation.has("RECORDS_PER_PAGE")?Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")):25;
		int pageNav = navigation.has("PAGE")?Integer.parseInt(navigation.getString("PAGE")):1;
		// Out-of-range pages are clamped to the last page. With 60 rows and 25 per page,
		// maxPageNav is 2, and page 5 or -1 becomes 3 because 60 % 25 is 10. Page 0 becomes 1, and
		// with 0 rows the page becomes 0.
		int maxPageNav = totalCount / recPerPage;
		if (pageNav == 0) {
			pageNav = 1;
		}
		if (pageNav < 0 || pageNav > maxPageNav) {
			if (totalCount % recPerPage == 0) {
				pageNav = maxPageNav;
			} else {
				pageNav = maxPageNav + 1;
			}
		}
		// 1-based start row: page 3 at 25 per page gives 1 + 75 - 25 = 51. For an empty result,
		// page 0 gives -24, which is why START and END are forced to 0 below.
		int startCount = ((1 + (recPerPage * pageNav)) - (recPerPage));

		// The fetch size is capped at totalCount, so a result smaller than a page fetches exactly
		// that many rows and 0 rows fetch none.
		Range r = new Range(startCount, (recPerPage < totalCount ? recPerPage : totalCount));
		query.setRange(r);
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet ds = null;

		try {
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, connection);
			while (ds.next())
            {
                JSONArray data = new JSONArray();
                for (int j = 0; j < columnDetails.length(); j++)
                {
                    Object columnValue = ds.getValue((columnDetails.getJSONObject(j).getString("COLUMN_NAME")));
                    // A null value or a blank string is sent as "-", so every row has one cell per
                    // column.
                    if (columnValue instanceof String && StringUtils.isBlank((String) columnValue) || columnValue == null)
                    {
                        data.put("-");
                    }
                    else
                    {
                        data.put(columnValue);
                    }
                }
                JSONObject d = new JSONObject().put("DATA", data).put("PK", ds.getValue("UNIQUE_ID"));
                dataArray.put(d);
			}
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			// END is the 1-based index of the last row on this page, e.g. 51 - 1 + 10 = 60 for a
			// last page of ten rows.
			navigation.put("END", totalCount == 0 ? 0 : startCount - 1 + dataArray.length());
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			tableData.put("DATA", dataArray);
			tableData.put("COLUMNS", columnDetails);
			tableData.put("NAVIGATION", navigation);

		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "", e);
			throw e;
		} finally {
			// The connection and data set are closed on success and on error.
			DBUtil.safeClose(connection, ds);
		}
		return tableData;
	}
	
}
