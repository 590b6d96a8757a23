/*
 * Reads and writes the settings of data sources. A data source is a row in O365DataSourceConfig,
 * keyed by DATA_SOURCE_CONFIG_ID, that is linked to either a CSV file row or a report row with
 * optional filter-rule and parameter rows. The save path branches on DATA_SOURCE_TYPE to the file
 * or the report writer. These writers only add, update or delete rows in the writable DataObject
 * they are given. The read paths load the linked tables in one query and either hand them to a
 * handler class picked by name or flatten them into JSON. A separate counter method tracks how far
 * a CSV file has been read.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.RuleUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceUtil extends DataSourceConstants {

    /**
     * Loads the config row with its type row and the optional report, file and third-party rows,
     * then hands them to the handler class named by the config or its type. The class needs a
     * public constructor taking an ADSResourceBundle and must implement DataSourceConfig. If any
     * step fails, the error is logged and the returned object holds at most HANDLER_CLASS, or
     * nothing if the lookup failed earlier.
     */
    public static JSONObject getConfiguration(Long dataSourceConfigId, Long userId) {
        JSONObject configuration = new JSONObject();
        List<String> configTables = new ArrayList<>();
        List<String> optionalConfigTables = new ArrayList<>();
        configTables.add("O365DataSourceTypes");
        configTables.add("O365DataSourceConfig");
        configTables.add("O365ReportDataSource");
        configTables.add("O365ReportDataSourceColumn");
        configTables.add("O365ReportDataSourceVsFilterRule");
        configTables.add("O365FileDataSource");
        configTables.add("O365ThirdPartyDataSource");
        // The type and config tables are left out here, so a data source must have both rows while
        // the rest may be missing.
        optionalConfigTables.add("O365ReportDataSource");
        optionalConfigTables.add("O365ReportDataSourceColumn");
        optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
        optionalConfigTables.add("O365FileDataSource");
        optionalConfigTables.add("O365ThirdPartyDataSource");
        
        try {
            DataObject dataSourceDo = CommonUtil.getPersistenceLite().get(configTables, optionalConfigTables, new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dataSourceConfigId, QueryConstants.EQUAL));
            Row dataSourceTypeRow = dataSourceDo.getFirstRow("O365DataSourceTypes");
            Row dataSourceRow = dataSourceDo.getFirstRow("O365DataSourceConfig");
            // A handler configured on the data source overrides the one of its type
            String implClassName = (String) (dataSourceRow.get("HANDLER_CLASS") != null ? dataSourceRow.get("HANDLER_CLASS") : dataSourceTypeRow.get("HANDLER_CLASS"));
            configuration.put("HANDLER_CLASS", implClassName);
           
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            Class c = Class.forName(implClassName);
            Constructor cons =  c.getConstructor(ADSResourceBundle.class);
            // The bundle comes from the given user, so handler output can follow that user's
            // locale.
            DataSourceConfig implClass = (DataSourceConfig)cons.newInstance(rb);
            
           JSONObject config = implClass.getConfiguration(dataSourceDo.getDataObject(configTables, dataSourceRow));
           config.put("HANDLER_CLASS", implClassName);
           return config;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DataSourceUtil -> getConfiguration",e);
        }
        return configuration;
    }
    
    /**
     * Fills details in place: first the config row's columns, then the columns of either the file
     * row or the report row. A column name found in both rows takes the second row's value.
     */
    public static void getDataSourceById(Long id, JSONObject details) throws DataAccessException,JSONException {
        Criteria c = new Criteria(Column.getColumn("O365DataSourceConfig","DATA_SOURCE_CONFIG_ID"),id,QueryConstants.EQUAL);
        List<String> tables = new ArrayList<>();
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        tables.add("O365ReportDataSource");
        List<String> options = new ArrayList<>();
        options.add("O365FileDataSource");
        options.add("O365ReportDataSource");
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, options, c);
        Row r = dataObject.getFirstRow("O365DataSourceConfig");
        DBUtil.rowToJson(r, details);
        // The type is read back from details after the first merge, so the config row must carry
        // DATA_SOURCE_TYPE. Every non-CSV type falls to the report table.
        if(DataSourceConstants.DataSourceType.CSV.getDataSourceType() == details.getInt("DATA_SOURCE_TYPE")) {
            r = dataObject.getFirstRow("O365FileDataSource");
        }
        else {
            r = dataObject.getFirstRow("O365ReportDataSource");
        }
        DBUtil.rowToJson(r, details);
    }
    
    /**
     * Returns the staged config row, or null when DATA_SOURCE_TYPE is neither REPORT nor CSV, in
     * which case nothing is touched.
     */
    public static Row saveDataSource(JSONObject datasource,DataObject writableDataObject) throws JSONException,DataAccessException {
        if(DataSourceConstants.DataSourceType.REPORT.getDataSourceType() == datasource.getInt("DATA_SOURCE_TYPE")) {
            return addOrUpdateReportDataSource(datasource, writableDataObject);
        }
        else if(DataSourceConstants.DataSourceType.CSV.getDataSourceType() == datasource.getInt("DATA_SOURCE_TYPE")) {
            return createFileDataSource(datasource, writableDataObject);
        }
        return null;
    }
    
    /**
     * Creates or updates the config row and its O365FileDataSource row, always forcing the type to
     * CSV. If CONFIG_NAME is absent, the current time in milliseconds becomes the name.
     */
    public static Row createFileDataSource(JSONObject datasource, DataObject writableDataObject) throws JSONException,DataAccessException {
        Long dsId = null;
        if(datasource.has("DATA_SOURCE_CONFIG_ID")) {
            dsId = datasource.getLong("DATA_SOURCE_CONFIG_ID");
        }
        Row r;
        if(dsId == null) {
            r = new Row("O365DataSourceConfig");
        }
        else {
            r = writableDataObject.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig","DATA_SOURCE_CONFIG_ID"),dsId,QueryConstants.EQUAL));
            if(r == null) {
                r = new Row("O365DataSourceConfig");
                dsId = null;
            }
        }
        r.set("CONFIG_NAME", datasource.optString("CONFIG_NAME", String.valueOf(System.currentTimeMillis())));
        r.set("DATA_SOURCE_TYPE", DataSourceConstants.DataSourceType.CSV.getDataSourceType());
        r.set("CREATED_BY", datasource.get("CREATED_BY"));
        // When an id is given but no row matches, the id is dropped and the fresh row is added.
        if(dsId == null) {
            writableDataObject.addRow(r);
        } else {
            writableDataObject.updateRow(r);
        }
        Row file = writableDataObject.getRow("O365FileDataSource",new Criteria(Column.getColumn("O365FileDataSource","FILE_CONFIG_ID"),dsId,QueryConstants.EQUAL));
        boolean isNew = false;
        if(file == null) {
            isNew = true;
            file = new Row("O365FileDataSource");
        }
        // The file row is tied to the config row by copying its id. For a new config row, this is
        // whatever id the row holds after being added to the data object.
        file.set("FILE_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
        if(!isNew) {
            // Restart reading from the top when the file changes or a reset is requested
            String path = datasource.getString("FILE_URL");
            String old = (String)file.get("FILE_URL");
            // The comparison ignores case, so "Data.csv" and "data.csv" count as the same file and
            // keep the read position. A new file row has no position to clear.
            boolean pathChanged = !(path.equalsIgnoreCase(old));
            boolean resetCSV = datasource.optBoolean("RESET_CSV", false);
            if(pathChanged || resetCSV) {
                file.set("LAST_READ_LINES", null);
            }
        }
        file.set("FILE_URL", datasource.getString("FILE_URL"));
        file.set("FILE_TYPE", "CSV");
        // A missing flag is stored as false, which makes updateCSVLastReadLinesCount overwrite the
        // count instead of adding to it.
        file.set("NEW_DATA_ONLY", datasource.optBoolean("NEW_DATA_ONLY"));
        if(isNew) {
            writableDataObject.addRow(file);
        } else {
            writableDataObject.updateRow(file);
        }
        return r;
    }
    
    /**
     * Creates or updates a report data source: the config row, the report link, the optional
     * filter-rule link and the parameter rows. DATA_SOURCE_DETAILS is required, and SERVER_VALUE
     * in it becomes REPORT_ID.
     */
    public static Row addOrUpdateReportDataSource(JSONObject datasource,DataObject writableDataObject) throws JSONException,DataAccessException {
        JSONObject details = datasource.getJSONObject("DATA_SOURCE_DETAILS");
        Long dsId = null;
        if(datasource.has("DATA_SOURCE_CONFIG_ID")) {
            dsId = datasource.getLong("DATA_SOURCE_CONFIG_ID");
        }
        Row r;
        if(dsId == null) {
            r = new Row("O365DataSourceConfig");
        }
        else {
            r = writableDataObject.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig","DATA_SOURCE_CONFIG_ID"),dsId,QueryConstants.EQUAL));
            if(r == null) {
                r = new Row("O365DataSourceConfig");
                dsId = null;
            }
        }
        // The name falls back from CONFIG_NAME to the report's REPORT_NAME to the current time in
        // milliseconds.
        r.set("CONFIG_NAME", datasource.optString("CONFIG_NAME", details.optString("REPORT_NAME", String.valueOf(System.currentTimeMillis()))));
        r.set("DATA_SOURCE_TYPE", DataSourceConstants.DataSourceType.REPORT.getDataSourceType());
        r.set("CREATED_BY", datasource.get("CREATED_BY"));
        if(dsId == null) {
            writableDataObject.addRow(r);
        } else {
            writableDataObject.updateRow(r);
        }
        Row report = writableDataObject.getRow("O365ReportDataSource",new Criteria(Column.getColumn("O365ReportDataSource","REPORT_CONFIG_ID"),dsId,QueryConstants.EQUAL));
        boolean first = false;
        if(report == null) {
            first = true;
            report = new Row("O365ReportDataSource");
        }
        report.set("REPORT_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
        report.set("REPORT_ID", details.get("SERVER_VALUE"));
        if(first) {
            writableDataObject.addRow(report);
        } else {
            writableDataObject.updateRow(report);
        }
        // Looked up before REPORT_PARAMS is checked. When REPORT_PARAMS is absent, the existing
        // filter link is left as it is.
        Row ruleFilterRow = writableDataObject.getRow("O365ReportDataSourceVsFilterRule",new Criteria(Column.getColumn("O365ReportDataSourceVsFilterRule","REPORT_CONFIG_ID"),dsId,QueryConstants.EQUAL));
        
        if(datasource.has("REPORT_PARAMS")) {
            JSONArray params = datasource.getJSONObject("REPORT_PARAMS").getJSONArray("UI_COMP");
            JSONArray filters = datasource.getJSONObject("REPORT_PARAMS").getJSONArray("FILTER_ARRAY");
            // A non-empty FILTER_ARRAY is turned into a rule through RuleUtil and its RULE_ID is
            // linked. An empty array removes any existing link, but the rule is not touched here.
            if(filters.length() > 0) {
                DataObject ruleDO = RuleUtil.updateFilterToRuleDO(datasource, filters, writableDataObject);
                Row rule = ruleDO.getRow("O365Rules");
                first = false;
                if(ruleFilterRow == null) {
                    first = true;
                    ruleFilterRow = new Row("O365ReportDataSourceVsFilterRule");
                }
                ruleFilterRow.set("REPORT_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
                ruleFilterRow.set("RULE_ID", rule.get("RULE_ID"));
                if(first) {
                    writableDataObject.addRow(ruleFilterRow);
                } else {
                    writableDataObject.updateRow(ruleFilterRow);
                }
            } else {
                if(ruleFilterRow != null) {
                    writableDataObject.deleteRow(ruleFilterRow);
                }
            }
            // Reuse existing definition rows, add new ones as needed and drop the leftovers
            Iterator<Row> p = writableDataObject.getRows("O365DataSourceDefinition");
            for(int k =0 ;k < params.length();k++) {
                JSONObject param = params.getJSONObject(k);
                if(param.has("DEFAULT_VALUE")) {
                    boolean isNew = false;
                    Row prm;
                    if(p.hasNext()) {
                        prm = p.next();
                    }
                    else{
                        prm = new Row("O365DataSourceDefinition");
                        isNew = true;
                    }
                    prm.set("DATA_SOURCE_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
                    prm.set("PARAM_NAME", param.get("COMPONENT_NAME"));
                    prm.set("PARAM_VALUE", param.get("DEFAULT_VALUE"));
                    if(isNew) {
                        writableDataObject.addRow(prm);
                    }
                    else {
                        writableDataObject.updateRow(prm);
                    }
                }
            }
            // Removing through the iterator deletes the rows not reused above from the data
            // object.
            while(p.hasNext()){
                p.next();
                p.remove();
            }
        }
        else {
            // With no REPORT_PARAMS sent, every stored parameter row is cleared.
            Iterator<Row> p = writableDataObject.getRows("O365DataSourceDefinition");
            while(p.hasNext()){
                p.next();
                p.remove();
            }
        }
        return r;
    }
    
    /**
     * Adds the stored filters and parameters of a data source to status and returns the same
     * object. An unknown id leaves status unchanged.
     */
    public static JSONObject getDataSourceConstraints(long dsId, JSONObject status, ADSResourceBundle rb) throws DataAccessException,JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365DataSourceConfig");
        tables.add("O365DataSourceDefinition");
        tables.add("O365ReportDataSource");
        tables.add("O365ReportDataSourceVsFilterRule");
        
        List<String> ops = new ArrayList<>();
        ops.add("O365DataSourceDefinition");
        ops.add("O365ReportDataSource");
        ops.add("O365ReportDataSourceVsFilterRule");
        
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, ops, new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dsId, QueryConstants.EQUAL));
        if(!dObj.isEmpty()) {
            if(dObj.containsTable("O365ReportDataSourceVsFilterRule")) {
                Row config = dObj.getFirstRow("O365ReportDataSourceVsFilterRule");
                // A linked rule is converted back into the UI filter form and sets IS_FILTER.
                if(config != null && config.get("RULE_ID") != null) {
                    JSONObject rule = ReportConfigImpl.convertRuleToFilter((Long)config.get("RULE_ID"), rb);
                    status.put("FILTER_ARRAY", rule.getJSONArray("FILTERS"));
                    status.put("IS_FILTER", true);
                }
            }
            Iterator<Row> rows = dObj.getRows("O365DataSourceDefinition");
            while(rows.hasNext()) {
                Row r = rows.next();
                // The raw string is stored first and may be replaced below by a parsed value under
                // the same key.
                status.put((String)r.get("PARAM_NAME"),r.get("PARAM_VALUE"));
                String paramName = (String)r.get("PARAM_NAME");
                String paramVal = (String)r.get("PARAM_VALUE");
                if(paramName.equalsIgnoreCase("FILTER_ARRAY")) {
                    // A stored FILTER_ARRAY parameter also sets IS_FILTER and, when it comes
                    // later, replaces the rule-derived array.
                    status.put(paramName,new JSONArray(paramVal));
                    status.put("IS_FILTER", true);
                }
                else if(!(paramName.equalsIgnoreCase("EMPTY") || paramName.equalsIgnoreCase("DUPLICATE") || paramName.equalsIgnoreCase("LICENSES") || paramName.equalsIgnoreCase("STALE_LICENSES") || paramName.startsWith("UPN_FILTER") || paramName.equalsIgnoreCase("VT_UPN_FILTER"))) {
                    try {
                        status.put(paramName, Long.parseLong(paramVal));
                    }
                    catch(NumberFormatException e) {
                        status.put(paramName, paramVal);
                    }
                }
                else {
                    if(paramName.startsWith("UPN_FILTER")) {
                        // Each name starting with UPN_FILTER is folded into the single key
                        // UPN_FILTERS, so with several such rows the last one read wins.
                        paramName = "UPN_FILTERS";
                    }
                    // These values must hold JSON object text, or a JSONException is thrown.
                    status.put(paramName, new JSONObject(paramVal));
                }
            }
        }
        return status;
    }
    
    /**
     * Saves the CSV read position right away through the persistence layer, unlike the save
     * methods above. An unknown id is ignored.
     */
    public static void updateCSVLastReadLinesCount(Long id,int count) throws DataAccessException {
        DataObject dO = CommonUtil.getPersistenceLite().get("O365FileDataSource", new Criteria(Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"),id,QueryConstants.EQUAL));
        if(!dO.isEmpty()) {
            Row r = dO.getFirstRow("O365FileDataSource");
            // A missing or false NEW_DATA_ONLY stores count as the total. Otherwise count is
            // added, so 120 stored lines plus 30 gives 150, and a cleared (null) value restarts at
            // 30.
            if(r.get("NEW_DATA_ONLY") == null || !((Boolean)r.get("NEW_DATA_ONLY"))) {
                r.set("LAST_READ_LINES", count);
            }
            else {
                Integer lines = (Integer)r.get("LAST_READ_LINES");
                r.set("LAST_READ_LINES",lines != null ? lines+count : count);
            }
            dO.updateRow(r);
            CommonUtil.getPersistenceLite().update(dO);
        }
    }
}
