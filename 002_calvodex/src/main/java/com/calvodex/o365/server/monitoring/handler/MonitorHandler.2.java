package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.rules.Operator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

    private static Logger logger = Logger.getLogger(MonitorHandler.class.getName());




    /**
     * Builds one Criteria from a JSON array of filter objects. Returns null when no filter
     * contributes anything, including when the array is empty.
     */
    public static Criteria getCriteria(JSONArray filterArray, Long userId) throws Exception {
        Criteria filterCrit = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        for(int i =0;i<filterArray.length();i++){
            JSONObject filter = filterArray.getJSONObject(i);
            Criteria crit=null;
            // A filter with a blank FILTER_VALUE and no DATE_TIME adds nothing. So the empty-value
            // branch below is reached only for the literal value "-".
            if((filter.has("FILTER_VALUE") && StringUtils.isNotBlank(filter.optString("FILTER_VALUE"))) || filter.has("DATE_TIME")) {

                if (filter.has("DATE_TIME")) {
                    JSONObject dateObj = filter.getJSONObject("DATE_TIME");
                    // When QUERY_CONSTANT is absent, the date comparator defaults to 14.
                    crit = QueryUtil.getDateCriteria(Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), dateObj.getLong("START_DATE"), dateObj.getLong("END_DATE"), Operator.getOperator(filter.optInt("QUERY_CONSTANT",14)), false, userId, false);
                } else {
                    List<Object> vals = new ArrayList<>();
                    if (!StringUtils.isBlank(filter.optString("FILTER_VALUE")) && !filter.optString("FILTER_VALUE").equals("-")) {
                        if(filter.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")){
                            // Two patterns are matched besides the raw value. In each, the text
                            // before the first "." or the first "-" is replaced by %domain%.
                            // "abc.xyz" yields "%domain%.xyz", and because it has no "-", the
                            // second pattern is just "%domain%".
                            String[] param = filter.optString("FILTER_VALUE").split("\\.");
                            vals.add(filter.optString("FILTER_VALUE").replace(param[0],"%domain%"));
                            param = filter.optString("FILTER_VALUE").split("-");
                            vals.add(filter.optString("FILTER_VALUE").replace(param[0],"%domain%"));
                        }else if (filter.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && filter.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents")) {
                            // If the typed text appears inside the localized healthy label, rows
                            // with a null or empty status also match.
                            if (rb.getString("o365.monitoring.view.service_healthy").contains(filter.optString("FILTER_VALUE"))) {
                                vals.add(null);
                                vals.add("");
                            }
                        }
                        vals.add(filter.optString("FILTER_VALUE"));
                    } else {
                        if(filter.getLong("COLUMN_TYPE") != 1101 && filter.getLong("COLUMN_TYPE") >= 1000 && filter.getLong("COLUMN_TYPE") < 2000){
                            vals.add(null);
                        }
                        // an empty value on a 1101 column adds no criteria for this filter
                        if (filter.getLong("COLUMN_TYPE") ==1101) {
                            continue;
                        }
                        vals.add(null);
                        vals.add("-");
                        vals.add("");
                    }
                    // The comparator comes from FILTER_CRITERIA, then QUERY_CONSTANT. If neither
                    // is set, it is 0 for a 1101 column and 12 for any other column.
                    int originalCriteriaType = filter.optInt("FILTER_CRITERIA",filter.optInt("QUERY_CONSTANT",filter.getLong("COLUMN_TYPE") ==1101?0:12));
                    int modifiedCriteriaType = originalCriteriaType;
                    // negative comparators are evaluated as their positive form and negated afterwards
                    switch (originalCriteriaType){
                        case 1: {
                            modifiedCriteriaType = 0;
                            break;
                        }
                        case 3: {
                            modifiedCriteriaType = 2;
                            break;
                        }
                        case 9: {
                            modifiedCriteriaType = 8;
                            break;
                        }
                        case 13: {
                            modifiedCriteriaType = 12;
                            break;
                        }
                    }
                    Criteria modifiedValuesCriteria = null;
                    // Each value becomes its own criterion, and the criteria are ORed together.
                    // For a negated comparator the OR is negated as a whole, so no row may match
                    // any of the values.
                    for(Object val: vals) {
                        switch (modifiedCriteriaType){
                            case 2:{
                                // The value is wrapped as *value* for a contains match. A null
                                // value becomes "**".
                                val = "*" + MoreObjects.firstNonNull(val, "") + "*";
                                break;
                            }
                            case 8:{
                                val = MoreObjects.firstNonNull(val,"");
                                String value = val.toString();
                                // A value that starts with "[" is parsed as a JSON array. Any
                                // other value is split on commas, so "a,b" becomes {"a","b"}.
                                val =value.startsWith("[")?CollectionUtil.toArray(new JSONArray(value)):value.split(",");
                                break;
                            }
                        }

                        modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, new Criteria(Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), val, modifiedCriteriaType,false));
                    }
                    // This is null only when vals is empty. That happens for a STATUS filter whose
                    // text is not in the healthy label.
                    if(modifiedValuesCriteria!=null) {
                        switch (originalCriteriaType){
                            case 1:
                            case 3:
                            case 9:
                            case 13:{
                                crit = modifiedValuesCriteria.negate();
                                break;
                            }
                            default:{
                                crit = modifiedValuesCriteria;
                            }
                        }
                    }
                }
                // Filters are combined left to right with no grouping. Filters a, b, c with c
                // marked FILTER_CONDITION give ((a AND b) OR c). The first filter is always ANDed
                // onto null.
                if (filter.optInt("FILTER_CONDITION", 0) != 0 && filterCrit != null) {
                    filterCrit = DBUtil.orCriteria(filterCrit, crit);
                } else {
                    filterCrit = DBUtil.andCriteria(filterCrit, crit);
                }
            }
        }
        return filterCrit;
    }

    /**
     * Adds TABLE_DETAILS, the profile's table rows ordered by PRIORITY, to the details object. The
     * join chain in the base queries follows this order, so the order matters. If the profile has
     * no rows, nothing is added, and the later getJSONArray("TABLE_DETAILS") throws.
     */
    public static void getProfileTables(JSONObject profilaDetails) throws Exception {
        DataObject tableObj = CommonUtil.getPersistence(new boolean[0]).get("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables","MONITOR_PROFILE_ID"),profilaDetails.get("PROFILE_ID"),0));
        if(!tableObj.isEmpty()){
            tableObj.sortRows("O365MonitorProfileVsTables",new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileVsTables","PRIORITY" ),true)});
            JSONArray tables = new JSONArray();
            for(Iterator<Row> it = tableObj.getRows("O365MonitorProfileVsTables");it.hasNext();){
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                for(String column:r.getColumns()){
                    columnDetails.put(column,r.get(column));
                    // If several rows are flagged as base table, the last one read sets BASE_TABLE
                    // and KEY_COLUMN.
                    if(r.get("IS_BASE_TABLE")!=null && (boolean)r.get("IS_BASE_TABLE")){
                        profilaDetails.put("BASE_TABLE",r.get("TABLE_NAME"));
                        profilaDetails.put("KEY_COLUMN",r.get("KEY_COLUMN"));
                    }
                }
                tables.put(columnDetails);
            }
            profilaDetails.put("TABLE_DETAILS",tables);
        }
    }

    public static SelectQuery getBaseQuery(JSONObject profilaDetails){
        return getBaseQuery(profilaDetails,HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Any exception is logged at INFO and swallowed. The caller then gets null, or a query whose
     * joins may be only partly added. SELECT_COLUMN_LISTS, SELECTED_COLUMNS and VISIBLE_COLUMNS
     * are written only when every visible column resolves.
     */
    public static SelectQuery getBaseQuery(JSONObject profilaDetails,ADSResourceBundle rb){
        SelectQuery sq = null;
        try{
            JSONArray tables = profilaDetails.getJSONArray("TABLE_DETAILS");
            sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            String prevTable = "O365MonitorGenerationDetails",prevColumn ="GENERATION_ID";
            JSONArray newColumns = new JSONArray();
            ArrayList<String> visibleColumns = new ArrayList<>();
            JSONArray visibleIds = profilaDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            // The tables form a chain that starts at GENERATION_ID. Each table joins its
            // JOIN_COLUMN to the KEY_COLUMN of the table before it.
            for(int i=0;i<tables.length();i++){
                JSONObject table = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable),Table.getTable(table.getString("TABLE_NAME")),new String[]{prevColumn},new String[]{table.getString("JOIN_COLUMN")},table.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = table.getString("TABLE_NAME");
                prevColumn = table.getString("KEY_COLUMN");
            }
            // Endpoint profiles join parameters. Other profiles except HEALTH_OVERVIEW join
            // parameters and incidents. HEALTH_OVERVIEW gets no extra joins. The first table in
            // TABLE_DETAILS must carry PARAMETER_ID, and INCIDENT_ID as well where incidents are
            // joined.
            if(profilaDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE){
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                // The join criteria limit the parameter rows to those linked to this
                // REPORT_PROFILE_ID.
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},1));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
            }
            else if(!(profilaDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW)){
                Join join = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1);
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
                sq.addJoin(join);

            }
            JSONArray allColumns = profilaDetails.getJSONArray("COLUMN_DETAILS");
            JSONObject indexMap = profilaDetails.getJSONObject("COLUMN_INDEX_MAP");
            ArrayList<Column> selectColumns = new ArrayList<>();
            for(int i=0;i<visibleIds.length();i++){
                JSONObject columnObj = null;
                // A visible entry can be an object, matched on TABLE_NAME and COLUMN_NAME. It can
                // also be an id, looked up through COLUMN_INDEX_MAP as a position in
                // COLUMN_DETAILS.
                if(visibleIds.optJSONObject(i) != null){
                    for(int k=0; k<allColumns.length(); k++){
                        JSONObject col = allColumns.getJSONObject(k);
                        if(col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))){
                            columnObj = col;
                            break;
                        }
                    }
                }else{
                    columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                }
                // This overwrites the entry inside COLUMN_DETAILS itself. A second call on the
                // same details would then look up the already localized text as a key.
                columnObj.put("CLIENT_VALUE",rb.getString(columnObj.optString("CLIENT_VALUE","")));
                columnObj.put("COLUMN_DISPLAY_NAME",rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME","")));
                // The alias has the form TABLE_NAME/COLUMN_NAME, for example
                // O365ServiceIncidents/STATUS. Readers of the result rows use this alias.
                String columnAlias = columnObj.getString("TABLE_NAME") + "/" + columnObj.getString("COLUMN_NAME");
                Column column= Column.getColumn(columnObj.getString("TABLE_NAME"),columnObj.getString("COLUMN_NAME"),columnAlias);
                columnObj.put("COLUMN_ALIAS",columnAlias);
                newColumns.put(columnObj);
                selectColumns.add(column);
                visibleColumns.add(columnObj.getString("COLUMN_NAME"));
            }
            profilaDetails.put("SELECT_COLUMN_LISTS",selectColumns);
            profilaDetails.put("SELECTED_COLUMNS",newColumns);
            profilaDetails.put("VISIBLE_COLUMNS",visibleColumns);

        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return sq;
    }

    /**
     * This matches getBaseQuery in its joins and its error handling. Column data is built only
     * when SELECT_COLUMNS is absent, so a details object that is reused keeps its first column
     * set.
     */
    public static SelectQuery getSchBaseQuery(JSONObject profilaDetails,ADSResourceBundle rb){
        SelectQuery sq = null;
        try{
            JSONArray tables = profilaDetails.getJSONArray("TABLE_DETAILS");
            sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            String prevTable = "O365MonitorGenerationDetails",prevColumn ="GENERATION_ID";
            for(int i=0;i<tables.length();i++){
                JSONObject table = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable),Table.getTable(table.getString("TABLE_NAME")),new String[]{prevColumn},new String[]{table.getString("JOIN_COLUMN")},table.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = table.getString("TABLE_NAME");
                prevColumn = table.getString("KEY_COLUMN");
            }
            if(profilaDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE){
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},1));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
            }
            else if(!(profilaDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW)){
                Join join = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1);
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
                sq.addJoin(join);

            }
            if(!profilaDetails.has("SELECT_COLUMNS")){
                // This must run before the reads below, which expect VISIBLE_COLUMN_LIST,
                // COLUMN_DETAILS and COLUMN_INDEX_MAP to be present.
                getProfileColumnDetails(profilaDetails,rb);
                JSONArray visibleIds = profilaDetails.getJSONArray("VISIBLE_COLUMN_LIST");
                JSONArray allColumns = profilaDetails.getJSONArray("COLUMN_DETAILS");
                JSONObject indexMap = profilaDetails.getJSONObject("COLUMN_INDEX_MAP");
                ArrayList<Column> selectColumns = new ArrayList<>();
                ArrayList<Properties> exportColumns = new ArrayList<>();
                for(int i=0;i<visibleIds.length();i++){
                    JSONObject columnObj = null;
                    if(visibleIds.optJSONObject(i) != null){
                        for(int k=0; k<allColumns.length(); k++){
                            JSONObject col = allColumns.getJSONObject(k);
                            if(col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))){
                                columnObj = col;
                                break;
                            }
                        }
                    }else{
                        columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                    }
                    Properties properties = new Properties();
                    properties.put("COLUMN_ID",columnObj.get("COLUMN_ID"));
                    properties.put("COLUMN_DISPLAY_NAME",rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME","")));
                    // The raw resource key is kept beside the localized name, so exports can
                    // localize it again.
                    properties.put("COLUMN_DISPLAY_NAME_KEY",columnObj.optString("COLUMN_DISPLAY_NAME",""));
                    properties.put("TABLE_NAME",columnObj.get("TABLE_NAME"));
                    properties.put("COLUMN_NAME",columnObj.get("COLUMN_NAME"));
                    // The column type is stored as a String, unlike the other values put here.
                    properties.put("COLUMN_TYPE",columnObj.get("COLUMN_TYPE").toString());
                    String columnAlias = columnObj.getString("TABLE_NAME") + "/" + columnObj.getString("COLUMN_NAME");
                    properties.put("COLUMN_ALIAS",columnAlias);
                    exportColumns.add(properties);
                    Column column= Column.getColumn(columnObj.getString("TABLE_NAME"),columnObj.getString("COLUMN_NAME"),columnAlias);
                    selectColumns.add(column);
                }

                profilaDetails.put("SELECT_COLUMNS",selectColumns);
                profilaDetails.put("EXPORT_COLUMNS",exportColumns);
            }

        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return sq;
    }

    /**
     * These are compared with REPORT_PROFILE_TYPE through unboxing, so the == compares values.
     */
    public static final Integer ENDPOINT_PROFILE = 1;
    public static final Integer HEALTH_OVERVIEW = 2;

    public static void getProfileColumnDetails(JSONObject columnProps) {
        getProfileColumnDetails(columnProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }
}
