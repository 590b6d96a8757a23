/*
 * Builds database select queries and filter criteria for report profiles whose tables, columns and
 * conditions are stored in profile tables. A caller-supplied JSONObject of profile details carries
 * state between the steps. getProfileTables stores the ordered TABLE_DETAILS and the base table.
 * fillProfileColumnDetails or fillGraphColumnDetails store COLUMN_DETAILS together with a
 * COLUMN_INDEX_MAP from column id to array position, and later steps look columns up through that
 * map. Query assembly then chains joins from TABLE_DETAILS, selects or groups the chosen columns,
 * and ANDs together criteria from view filters, UI components, search data, filter containers, the
 * profile's default criteria and the account id, so the table and column steps must run first.
 */
package com.calvodex.o365.server.profiles;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; the caller's JSON object is the only thing carried from one call to the
 * next.
 */
public class ProfileQueryConstructor {
    
    /**
     * Written to only by fillGraphColumnDetails and getBusinessHoursCriteria, both at FINE.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Delegates with the default resource bundle, so display-name keys are translated through that
     * bundle.
     */
    public static void fillProfileColumnDetails(JSONObject props) throws Exception {
        fillProfileColumnDetails(props, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Loads the profile's column rows joined to their column details, and optionally to the report
     * profile's custom column rows, then writes COLUMN_DETAILS (one JSON object per column),
     * COLUMN_INDEX_MAP (column id string to position in that array), COLUMN_LIST,
     * VISIBLE_COLUMN_LIST and VISIBLE_TABLES into props. Columns from the ordering table come
     * first in COLUMN_INDEX order, and the profile's remaining columns follow with positions
     * continuing from there. It may also set DEFAULT_SORT, SORT_COLUMN, SORT_ASCENDING and
     * EVENT_DATE_COLUMN.
     */
    public static void fillProfileColumnDetails(JSONObject props, ADSResourceBundle rb) throws Exception {

        JSONArray allColumns = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1);
        sq.addJoin(columnjoin);
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), props.get("PROFILE_ID"), 0);
        // The custom-column join is skipped when ALL_COLUMNS is true, so the profile's own
        // ordering and visibility then apply; the join criteria limit custom rows to this report
        // profile and to the matching column id.
        if (! props.optBoolean("ALL_COLUMNS") && props.has("REPORT_PROFILE_ID") ) {
            Criteria c1 = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), props.get("REPORT_PROFILE_ID"), 0);
            c1 = c1.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), 0 ));
            Join profileColumn = new Join("O365ProfileColumnDetails", "O365ReportProfileCustomColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1);
            profileColumn.setCriteria(c1);
            sq.addJoin(profileColumn);
            sq.addSelectColumn(Column.getColumn("O365ReportProfileCustomColumns", "*"));
        }
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
        
        // Unless INCLUDE_HIDDEN_COLUMNS is true, a further condition comparing COLUMN_TYPE with -1
        // under constant 1 is ANDed onto the whole query rather than onto a join.
        if (! props.optBoolean("INCLUDE_HIDDEN_COLUMNS") ) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), -1L, 1));
        }
        sq.setCriteria(c);
        DataObject profileInfo = CommonUtil.getPersistence().get(sq);

        String table = "O365ProfileVsColumns";
        Boolean isCustomized = false;
        // A size other than -1 is taken to mean the custom-column table came back in the result;
        // its rows then drive order and visibility, and isCustomized enables the per-report sort
        // settings further down.
        if( profileInfo.size("O365ReportProfileCustomColumns") != -1 ) {
            profileInfo.sortRows("O365ReportProfileCustomColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true) });
            table = "O365ReportProfileCustomColumns";
            isCustomized = true;
        }
        else {
            profileInfo.sortRows("O365ProfileVsColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true) });
        }
        
        // When iterating custom rows, visibleRow is the custom row and detailRow is the
        // profile-column row with the same COLUMN_ID; otherwise both names refer to the same
        // profile-column row.
        Iterator<Row> it = profileInfo.getRows(table);
        int indx = 0;
        JSONObject columnIndexMap = new JSONObject();
        ArrayList<String> tables = new ArrayList<String>();
        ArrayList<Column> addColumns = new ArrayList<Column>();
        JSONArray visibleColumnIds = new JSONArray();
        ArrayList ids = new ArrayList();
        while (it.hasNext()) {
            Row visibleRow = it.next();
            Row detailRow = null;
            if( table.equalsIgnoreCase("O365ProfileVsColumns") ) {
                detailRow = visibleRow;
            }
            else {
                detailRow = profileInfo.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0 ));
            }
            JSONObject columnObject = new JSONObject();
            List<String> keys = detailRow.getColumns();
            // Profile-column values are copied first. COLUMN_DISPLAY_NAME holds a resource key
            // that rb translates, and a COLUMN_ALIAS key is replaced with TABLE_NAME/COLUMN_NAME
            // read from the same row. JSONObject.put drops null values, so null columns leave no
            // key.
            for (String column : keys) {
                if( column.equalsIgnoreCase("COLUMN_DISPLAY_NAME") ) {
                    columnObject.put(column, rb.getString((String) detailRow.get(column)));
                }
                else if( column.equalsIgnoreCase( "COLUMN_ALIAS") ) {
                    columnObject.put("COLUMN_ALIAS", detailRow.get("TABLE_NAME")+"/"+detailRow.get("COLUMN_NAME"));
                }
                else {
                    columnObject.put(column, detailRow.get(column));
                }
            }
            // ALL_COLUMNS, a visible flag on the ordering row or a mandatory flag on the profile
            // row makes the column visible and lists its id. With INCLUDE_HIDDEN_COLUMNS the id is
            // listed anyway but IS_VISIBLE keeps the stored flag. When ALL_COLUMNS is false,
            // IS_VISIBLE and IS_MANDATORY are unboxed directly and must be non-null.
            if( props.optBoolean("ALL_COLUMNS") || (Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY") ) {
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                columnObject.put("IS_VISIBLE", true);
            }
            else if( props.optBoolean("INCLUDE_HIDDEN_COLUMNS") ) {
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                columnObject.put("IS_VISIBLE", visibleRow.get("IS_VISIBLE"));
            }
            else {
                columnObject.put("IS_VISIBLE", false);
            }
            
            // Column-detail values are copied after the profile-column ones, so for any key
            // present in both, the detail row's value wins. TABLE_NAME and COLUMN_NAME used below
            // come from this row.
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"),
            detailRow.get("COLUMN_ID"), 0));
            for (String column : col.getColumns()) {
                if( column.equalsIgnoreCase("COLUMN_DISPLAY_NAME") ) {
                    columnObject.put(column, rb.getString((String) col.get(column)));
                }
                else if( column.equalsIgnoreCase( "COLUMN_ALIAS") ) {
                    // Example: TABLE_NAME O365Users with COLUMN_NAME LOGIN_TIME gives the alias
                    // O365Users/LOGIN_TIME.
                    columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME")+"/"+col.get("COLUMN_NAME"));
                }
                else {
                    columnObject.put(column, col.get(column));
                }
            }
            
            // When the detail row's COLUMN_ALIAS is null, the alias becomes the bare COLUMN_NAME,
            // replacing the slash form written in the loop.
            if( col.get("COLUMN_ALIAS") == null ){
                columnObject.put("COLUMN_ALIAS", col.get("COLUMN_NAME"));
            }
            // VISIBLE_TABLES gathers each distinct table holding a visible or mandatory column, or
            // any column under ALL_COLUMNS. The contains check keeps duplicates out. Here
            // IS_VISIBLE is unboxed before ALL_COLUMNS is tested.
            if (!tables.contains(col.get("TABLE_NAME")) && ((Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY") || props.optBoolean("ALL_COLUMNS")) ){
                tables.add((String) col.get("TABLE_NAME"));
            }

            // Per-report sort: the first custom row in COLUMN_INDEX order with a non-null SORT_ASC
            // sets SORT_COLUMN, DEFAULT_SORT and SORT_ASCENDING. Because SORT_COLUMN then exists,
            // later rows are skipped, and a SORT_COLUMN already supplied by the caller blocks the
            // step entirely. Without custom rows, the last column flagged DEFAULT_SORT wins.
            if( isCustomized ) {
                if (visibleRow.get("SORT_ASC") != null && !props.has("SORT_COLUMN")) {
                    props.put("SORT_ASCENDING", visibleRow.get("SORT_ASC"));
                    // SORT_TYPE, asc or desc, is stored on this column's object only.
                    columnObject.put("SORT_TYPE", ((Boolean)visibleRow.get("SORT_ASC"))?"asc":"desc");
                    props.put("SORT_COLUMN", columnObject.get("COLUMN_ID"));
                    props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
            }
            else {
                if( detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT") ) {
                    props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
            }
            // When several columns are flagged, the last one processed becomes EVENT_DATE_COLUMN.
            if( detailRow.get("EVENT_DATE_COLUMN") != null && (Boolean) detailRow.get("EVENT_DATE_COLUMN") ) {
                props.put("EVENT_DATE_COLUMN", columnObject.get("COLUMN_ID"));
            }
            // The Column carries the alias computed above, or COLUMN_NAME when no alias is stored.
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"), columnObject.optString("COLUMN_ALIAS",columnObject.getString("COLUMN_NAME"))));
            ids.add(detailRow.get("COLUMN_ID"));
            // SERVER_VALUE and CLIENT_VALUE pair the id with the translated display name.
            // COLUMN_INDEX repeats the array position held in COLUMN_INDEX_MAP; for example, the
            // third column processed gets index 2 and the map entry for its id string maps to 2.
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }

       // The second pass reads the profile's columns whose ids were not handled above, comparing
       // COLUMN_ID with the collected list under constant 9. When the list is empty, a null
       // criteria is passed and no id filter applies.
       if( ids.size() > 0 ) {
            c = new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9);
        }
        else {
            c = null;
        }
        Iterator<Row> leftColumns = profileInfo.getRows("O365ProfileVsColumns", c);
        while( leftColumns.hasNext() ) {
            Row detailRow = leftColumns.next();
            JSONObject columnObject = new JSONObject();
            List<String> keys = detailRow.getColumns();
            // Leftover columns use neither the ALL_COLUMNS nor the INCLUDE_HIDDEN_COLUMNS rule,
            // and no alias rewriting, so COLUMN_ALIAS here is whatever the rows store.
            for (String column : keys) {
                if( column.equalsIgnoreCase("COLUMN_DISPLAY_NAME") ) {
                    columnObject.put(column, rb.getString((String) detailRow.get(column)));
                }
                else {
                    columnObject.put(column, detailRow.get(column));
                }
            }
            // Here both flags come from the profile-column row itself, and both must be non-null.
            if( (Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY") ) {
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                columnObject.put("IS_VISIBLE", true);
            }
            else {
                columnObject.put("IS_VISIBLE", false);
            }
            
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID") , 0));
            // Detail values are copied untranslated, so a COLUMN_DISPLAY_NAME in the detail row
            // replaces the translated value set above, and CLIENT_VALUE follows it.
            for (String column : col.getColumns()) {
                columnObject.put(column, col.get(column));
            }
            if( !tables.contains(col.get("TABLE_NAME")) && ((Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")) ){
                tables.add((String) col.get("TABLE_NAME"));
            }
            // A leftover column flagged DEFAULT_SORT overwrites any DEFAULT_SORT from the first
            // pass, including one taken from a custom row's SORT_ASC; SORT_COLUMN is left
            // unchanged.
            if( detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT") ) {
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
            }
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"), columnObject.optString("COLUMN_ALIAS",columnObject.getString("COLUMN_NAME"))));
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        // Every call overwrites all five keys.
        props.put("COLUMN_DETAILS", allColumns);
        props.put("COLUMN_LIST", addColumns);
        props.put("VISIBLE_COLUMN_LIST", visibleColumnIds);
        props.put("COLUMN_INDEX_MAP", columnIndexMap);
        props.put("VISIBLE_TABLES", tables);
    }

    /**
     * Reads the profile's table rows ordered by PRIORITY ascending and stores them as
     * TABLE_DETAILS, the order in which getFromClause and getBaseQuery chain joins, so the first
     * entry becomes the query's root table. A row flagged IS_BASE_TABLE also sets BASE_TABLE and
     * KEY_COLUMN; with several flagged rows, the last in priority order wins. With no rows nothing
     * is written, and later getJSONArray reads of TABLE_DETAILS throw.
     */
    public static void getProfileTables(JSONObject profileDetails) throws Exception {

        DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables", new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0));
        if (!tableObj.isEmpty()) {
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true) });
            JSONArray tables = new JSONArray();
            Iterator<Row> it = tableObj.getRows("O365ProfileVsTables");
            while (it.hasNext()) {
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                for (String column : r.getColumns()) {
                    columnDetails.put(column, r.get(column));
                    // The base-table check sits inside the per-column loop, so it runs once per
                    // column of the row and writes the same values each time.
                    if( r.get("IS_BASE_TABLE") != null && (Boolean) r.get("IS_BASE_TABLE") ) {
                        profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));
                        profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
                    }
                }
                tables.put(columnDetails);
            }
            profileDetails.put("TABLE_DETAILS", tables);
        }
    }
    
    /**
     * Turns an array of filter objects into one criteria chain. Each filter names its column
     * either by COLUMN_ID, resolved through COLUMN_INDEX_MAP into COLUMN_DETAILS, or directly by
     * TABLE_NAME and COLUMN_NAME. It gives its comparison constant in QUERY_CONSTANT. Filter
     * objects are updated in place with the resolved table, column and type, and a null container
     * yields null.
     */
    public static Criteria getFilterCriteria(JSONArray filterContainer, JSONObject auditData){
        Criteria c = null;
        try {
            if( filterContainer != null ) {
                // COLUMN_DETAILS is fetched in string form and parsed into a separate array, so
                // these column objects are copies.
                JSONArray allColumns = new JSONArray(auditData.getString("COLUMN_DETAILS"));
                JSONObject columnIndexMap = auditData.optJSONObject("COLUMN_INDEX_MAP");
                for(int j=0;j < filterContainer.length();j++){
                    JSONObject filter = filterContainer.getJSONObject(j);
                    if( filter.has("COLUMN_ID") ) {
                        // An id missing from COLUMN_INDEX_MAP makes getInt throw.
                        JSONObject column = allColumns.getJSONObject(columnIndexMap.getInt(filter.get("COLUMN_ID").toString()));
                        filter.put("TABLE_NAME", column.getString("TABLE_NAME"));
                        filter.put("COLUMN_NAME", column.getString("COLUMN_NAME"));
                        filter.put("COLUMN_TYPE", column.getString("COLUMN_TYPE"));
                    }
                    Column column = Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME"));
                    Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;
                    int filterType = filter.getInt("QUERY_CONSTANT");
                    // Since && binds tighter than ||, the value becomes a date range when the
                    // filter's COLUMN_TYPE is 3 or the column's data type is DATETIME. It is a
                    // start/end Date pair from TimeZoneHandler, with a missing bound read as 0.
                    // MIN_TIME and MAX_TIME on auditData keep the raw bounds, and the last date
                    // filter processed wins.
                    if( filter.has("COLUMN_TYPE") && filter.getLong("COLUMN_TYPE") == 3 || "DATETIME".equalsIgnoreCase(column.getDataType()) ) {
                        filterValue = new Date[]{ TimeZoneHandler.getUTCDate(filter.optLong("START_DATE")), TimeZoneHandler.getUTCDate(filter.optLong("END_DATE")) };
                        auditData.put("MIN_TIME",filter.optLong("START_DATE"));
                        auditData.put("MAX_TIME",filter.optLong("END_DATE"));
                    }
                    else if( filterValue != null && (filterType == 8 || filterType == 9) ) {
                        String[] values = filterValue.toString().split(",");
                        filterValue = values;
                    }
                    else if( filterValue != null && (filterType == 2 || filterType == 3) ) {
                        filterValue = "*"+filterValue.toString()+"*";
                    }
                    // Filters combine strictly left to right: the first starts the chain, and each
                    // later one is ANDed when FILTER_CONDITION equals Integer 0, otherwise ORed.
                    // So f0, f1 with 0 and f2 with 1 give (f0 AND f1) OR f2. A missing
                    // FILTER_CONDITION makes equals fail on null, and a Long 0 selects OR.
                    if(j==0) {
                        c = new Criteria(column, filterValue, filterType, false);
                    }
                    else {
                        if(filter.opt("FILTER_CONDITION").equals(0)){
                            c = c.and(new Criteria(column, filterValue, filterType, false));
                        }
                        else {
                            c = c.or(new Criteria(column, filterValue, filterType, false));
                        }
                    }
                }
            }
        }
        catch(Exception e) {
           // An exception stops the loop and throws IllegalStateException instead of returning
           // partial criteria.
           e.printStackTrace();
           throw new IllegalStateException(e);
        }
        return c;
    }

    /**
     * Builds an AND of one condition per key of searchData, each key being a column id string
     * resolved through COLUMN_INDEX_MAP. Date columns (COLUMN_TYPE 3 or DATETIME data type) take a
     * JSON value holding START_DATE and END_DATE and use constant 14 over the converted pair.
     * Other columns use the raw value with constant 12. On an exception, the conditions built
     * before it are returned, or null.
     */
    public static Criteria getSearchCriteria(JSONObject searchData, JSONObject profileDetails) {
        Criteria c = null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            Iterator<String> it = searchData.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(key));
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));
                int queryConstant = 12;
                Object val;
                if( columnObj.getLong("COLUMN_TYPE") == 3 || "DATETIME".equalsIgnoreCase(column.getDataType()) ) {
                    // The date value may be a JSON object or its string form; going through
                    // toString accepts both, and a missing bound reads as 0.
                    JSONObject value = new JSONObject(searchData.get(key).toString());
                    val = new Date[]{ TimeZoneHandler.getUTCDate(value.optLong("START_DATE")), TimeZoneHandler.getUTCDate(value.optLong("END_DATE")) };
                    queryConstant = 14;
                }
                else {
                    val = searchData.get(key);
                }
                if( c == null ) {
                    c  = new Criteria(column, val, queryConstant, false);
                }
                else {
                    c = c.and(new Criteria(column, val, queryConstant, false));
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }       
        return c;
    }

    /**
     * ANDs one condition per UI component, each naming its column by COLUMN_ID. A business-hours
     * component contributes only when BUSINESS_HOUR_ENABLED is true, and first copies its
     * IS_BUSINESS_HOURS flag into profileDetails, where getBusinessHoursCriteria reads it. On an
     * exception, the chain built so far is returned.
     */
    public static Criteria getUIComponentCriteria(JSONArray uiCOmponents, JSONObject profileDetails){
        Criteria compCrit= null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            for(int k=0;k < uiCOmponents.length();k++){
                JSONObject component = uiCOmponents.getJSONObject(k);
                JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(component.get("COLUMN_ID").toString()));
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));
                Object filVal = null;
                Criteria c= null;
                if( component.optBoolean("COMP_BUSINESS_HOURS") ) {
                    if(component.optBoolean("BUSINESS_HOUR_ENABLED") ) {
                        profileDetails.put("IS_BUSINESS_HOURS", component.optBoolean("IS_BUSINESS_HOURS"));
                        c = getBusinessHoursCriteria(profileDetails, column);
                    }
                }
                else  {
                    int queryConstant=0;
                    // This date test also accepts the TIMESTAMP data type. The range is taken from
                    // the component's START_TIME/END_TIME, else from the profile's, else the last
                    // 30 days up to now.
                    if( columnObj.getLong("COLUMN_TYPE") == 3 || "DATETIME".equalsIgnoreCase(column.getDataType()) || "TIMESTAMP".equalsIgnoreCase(column.getDataType())) {
                        // 30L keeps the product long: 30*24*60*60*1000 is 2,592,000,000 ms, above
                        // the int maximum of 2,147,483,647, so int arithmetic would overflow.
                        Long st = profileDetails.optLong("START_TIME", System.currentTimeMillis()-30L*24*60*60*1000); // Default 30 days
                        Long et = profileDetails.optLong("END_TIME", System.currentTimeMillis());
                        Long sTime = component.optLong("START_TIME", st);
                        Long eTime = component.optLong("END_TIME", et);
                        filVal = new Date[]{ TimeZoneHandler.getUTCDate(sTime), TimeZoneHandler.getUTCDate(eTime)};
                        queryConstant = 14;
                    }
                    
                    // For other column types, filVal stays null and queryConstant stays 0, so the
                    // column is compared with null under constant 0.
                    c = new Criteria(column, filVal, queryConstant);
                }
                if( c != null) {
                    compCrit = ((compCrit != null) ? compCrit.and(c) : c );
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return compCrit;
    }

    public static Column getSubStringColumn(Column orgColumn){
        Function chatIndex = Column.createFunction("CHARINDEX", new Object[] { "@",orgColumn });
        chatIndex.setType(-15);
        Column substringColumn = Column.createFunction("SUBSTRING", new Object[] { orgColumn,0 ,chatIndex });
        substringColumn.setType(-15);
        return substringColumn;
    }

    /**
     * Matches targetColumn under constant 8 against the UPNs the report profile lists as USERS
     * targets, ORed with the same match against EMAIL_ADDRESS of members of groups whose ids it
     * lists as GROUPS targets. castColumn applies getSubStringColumn to the subquery values only;
     * targetColumn itself is unchanged. On an exception, whatever existed is returned: null or
     * only the user part.
     */
    public static Criteria getTargetCriteria(JSONObject profileDetails, Column targetColumn, boolean castColumn) {
        Criteria c = null ;
        try {

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget"));
            Criteria subQeuryCriteria = new Criteria(Column.getColumn("O365ReportProfileVsTarget", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
            subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_TYPE"), "USERS", 0));
            subQuery.setCriteria(subQeuryCriteria);
            if( castColumn ) {
                subQuery.addSelectColumn(getSubStringColumn(Column.getColumn("O365ReportProfileVsTarget", "USER_PRINCIPAL_NAME")));
            }
            else {
                subQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "USER_PRINCIPAL_NAME"));
            }
            // The DerivedColumn names label the subqueries; nothing in this class reads them as
            // columns.
            DerivedColumn dc = new DerivedColumn("MAILBOX_OWNER_UPN", subQuery);
            c= new Criteria(targetColumn, dc, 8);
                
            SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget"));
            Criteria subQeuryCriteria2 = new Criteria( Column.getColumn("O365ReportProfileVsTarget", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
            subQeuryCriteria2 = subQeuryCriteria2.and(new Criteria(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_TYPE"), "GROUPS", 0));
            memberQuery.setCriteria(subQeuryCriteria2);
            memberQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_ID"));
            DerivedColumn dc3 = new DerivedColumn("SELECTED_MEMBERS", memberQuery);

            // Two levels of subquery: the inner one lists the selected group ids, and this outer
            // one lists the member email addresses of those groups.
            SelectQuery memberQueryFinal = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            Criteria subQeuryCriteria3 = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), dc3, 8);
            if( castColumn ) {
                memberQueryFinal.addSelectColumn(getSubStringColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS")));
            }
            else {
                memberQueryFinal.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
            }
            memberQueryFinal.setCriteria(subQeuryCriteria3);
            DerivedColumn dc4 = new DerivedColumn("MEMBERS", memberQueryFinal);
            c=c.or(new Criteria(targetColumn, dc4, 8));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Mirrors getTargetCriteria against the caller table. callerColumn is matched under constant 8
     * against the profile's USERS caller UPNs, ORed with member email addresses of its GROUPS
     * callers. When castColumn is true, getSubStringColumn is applied to the subquery values.
     */
    public static Criteria getCallerCriteria(JSONObject profileDetails, Column callerColumn, boolean castColumn) {
        Criteria c = null ;
        try{
            
            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("O365ReportProfileVsCaller"));
            c = new Criteria(Column.getColumn("O365ReportProfileVsCaller", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_TYPE"), "USERS", 0));
            if( profileDetails.has("DELEGATED_DOMAINS") ){
                Criteria domainCriteria = null;
                profileDetails.getJSONArray("DELEGATED_DOMAINS");
                c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_TYPE"), "USERS", 0));
            }
            subQuery2.setCriteria(c);
            if( castColumn ) {
                subQuery2.addSelectColumn(getSubStringColumn(Column.getColumn("O365ReportProfileVsCaller", "USER_PRINCIPAL_NAME")));
            }
            else {
                subQuery2.addSelectColumn(Column.getColumn("O365ReportProfileVsCaller", "USER_PRINCIPAL_NAME"));
            }
            
            DerivedColumn dc2 = new DerivedColumn("USER_ID", subQuery2);
            // c is reused: once the subquery criteria is stored on subQuery2, c is replaced by the
            // outer comparison.
            c = new Criteria(callerColumn, dc2, 8);
          
            SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsCaller"));
            Criteria subQeuryCriteria2 = new Criteria( Column.getColumn("O365ReportProfileVsCaller", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
            subQeuryCriteria2 = subQeuryCriteria2.and(new Criteria(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_TYPE"), "GROUPS", 0));
            memberQuery.setCriteria(subQeuryCriteria2);
            memberQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_ID"));
            DerivedColumn dc3 = new DerivedColumn("SELECTED_MEMBERS", memberQuery);
            
            SelectQuery memberQueryFinal = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            Criteria subQeuryCriteria3 = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), dc3, 8);
            if( castColumn ) {
                memberQueryFinal.addSelectColumn(getSubStringColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS")));
            }
            else {
                memberQueryFinal.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
            }
            memberQueryFinal.setCriteria(subQeuryCriteria3);
            DerivedColumn dc4 = new DerivedColumn("MEMBERS", memberQueryFinal);
            c=c.or(new Criteria(callerColumn, dc4, 8));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Runs the steps in dependency order: tables, column details with the default bundle, then the
     * base query. An early failure yields null; a failure inside getBaseQuery yields the query it
     * had built so far.
     */
    public static SelectQuery getProfileQuery(JSONObject profileDetails){
        SelectQuery sq = null;
        try {
            getProfileTables(profileDetails);
            fillProfileColumnDetails(profileDetails);
            sq = getBaseQuery(profileDetails);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * Builds a DBQuery for a profile. It loads profile details, and UI components when absent,
     * through ProfileHandler, then forces ALL_COLUMNS false so report-level custom columns can
     * apply. It then fills tables and columns, loads view details when VIEW_ID is set, builds
     * joins and criteria, and picks grouped or plain columns. Display names use the default
     * bundle, and rb only labels the count column. Exceptions, including IllegalStateException
     * from getProfileCriteria, leave a partly filled DBQuery or null.
     */
    public static DBQuery getProfileQuery(JSONObject profileDetails, ADSResourceBundle rb) {
        DBQuery dbQuery = null;
        try {
            SelectQuery sq = null;
            ProfileHandler.getProfileDetails(profileDetails);
            if( !profileDetails.has("UI_COMPONENTS") ) {
                ProfileHandler.getUIComponents(profileDetails);
            }
            profileDetails.put("ALL_COLUMNS", false);
            dbQuery = new DBQuery();
            getProfileTables(profileDetails);
            fillProfileColumnDetails(profileDetails);
            if( profileDetails.has("VIEW_ID") ) {
                ProfileHandler.getViewDetails(profileDetails);
            }
            sq = getFromClause(profileDetails);
            Criteria filterCriteria = getProfileCriteria(profileDetails);

            // The account condition is always added, using O365_ACCOUNT_ID from the profile or the
            // default account id, so from here the criteria set on the query is never null.
            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID",Office365Handler.getDefaultAccountId()), 0);
            filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
            if( filterCriteria != null ) {
                sq.setCriteria(filterCriteria);
            }
            dbQuery.setBaseTable(profileDetails.getString("BASE_TABLE"));
            ArrayList<Column> columns = null;
            // In summary or graph view, the returned grouping expressions go to DBQuery as
            // group-by columns and are also added as select columns; the count column exists here
            // only as a metadata descriptor.
            if( profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW") ) {
                columns = addGroupByClause(profileDetails, rb);
                dbQuery.setGroupBy(true);
                dbQuery.setGroupByColumns(columns);
            }
            else {
                columns = addSelectColumns(profileDetails);
            }
            sq.addSelectColumns(columns);
            dbQuery.setQuery(sq);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return dbQuery;
    }

    /**
     * Follows the same flow as getProfileQuery(JSONObject, ADSResourceBundle), except that
     * GRAPH_VIEW selects fillGraphColumnDetails. That method records the DEFAULT_COUNT columns as
     * GRAPH_COLUMNS for addGroupByClause to read.
     */
    public static DBQuery getProfileGraphQuery1(JSONObject profileDetails, ADSResourceBundle rb) {
        DBQuery dbQuery = null;
        try {
            SelectQuery sq = null;
            ProfileHandler.getProfileDetails(profileDetails);
            if( !profileDetails.has("UI_COMPONENTS") ) {
                ProfileHandler.getUIComponents(profileDetails);
            }
            profileDetails.put("ALL_COLUMNS", false);
            dbQuery = new DBQuery();
            getProfileTables(profileDetails);
            if( profileDetails.optBoolean("GRAPH_VIEW") ) {
                fillGraphColumnDetails(profileDetails);
            }
            else {
                fillProfileColumnDetails(profileDetails);
            }
            
            if( profileDetails.has("VIEW_ID") ) {
                ProfileHandler.getViewDetails(profileDetails);
            }
            sq = getFromClause(profileDetails);
            Criteria filterCriteria = getProfileCriteria(profileDetails);

            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID",Office365Handler.getDefaultAccountId()), 0);
            filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
            if( filterCriteria != null ) {
                sq.setCriteria(filterCriteria);
            }
            dbQuery.setBaseTable(profileDetails.getString("BASE_TABLE"));
            ArrayList<Column> columns = null;
            if( profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW") ) {
                columns = addGroupByClause(profileDetails, rb);
                dbQuery.setGroupBy(true);
                dbQuery.setGroupByColumns(columns);
            }
            else {
                columns = addSelectColumns(profileDetails);
            }
            sq.addSelectColumns(columns);
            dbQuery.setQuery(sq);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return dbQuery;
    }


    /**
     * Graph counterpart of getProfileQuery(JSONObject): tables, then graph column details, then
     * getBaseQuery, which reads GRAPH_COLUMNS when GRAPH_VIEW is set.
     */
    public static SelectQuery getGraphQuery(JSONObject profileDetails){
        SelectQuery sq = null;
        try{
            getProfileTables(profileDetails);
            fillGraphColumnDetails(profileDetails);
            sq = getBaseQuery(profileDetails);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq;
    }

    private static void fillGraphColumnDetails(JSONObject props) throws Exception {
        fillGraphColumnDetails(props, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Graph variant of fillProfileColumnDetails. It applies no hidden-column condition, no
     * ALL_COLUMNS or INCLUDE_HIDDEN_COLUMNS visibility rules and no custom sort settings. It also
     * stores the ids of ordered columns flagged DEFAULT_COUNT as GRAPH_COLUMNS. In both passes,
     * COLUMN_ALIAS on the JSON object is rewritten to TABLE_NAME/COLUMN_NAME after the Column
     * object is built.
     */
    private static void fillGraphColumnDetails(JSONObject props, ADSResourceBundle rb) throws Exception {

        JSONArray allColumns = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1);
        sq.addJoin(columnjoin);
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), props.get("PROFILE_ID"), 0);
        if (! props.optBoolean("ALL_COLUMNS") && props.has("REPORT_PROFILE_ID") ) {
            Criteria c1 = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), props.get("REPORT_PROFILE_ID"), 0);
            c1 = c1.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), 0 ));
            Join profileColumn = new Join("O365ProfileColumnDetails", "O365ReportProfileCustomColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1);
            profileColumn.setCriteria(c1);
            sq.addJoin(profileColumn);
            sq.addSelectColumn(Column.getColumn("O365ReportProfileCustomColumns", "*"));
        }
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
        sq.setCriteria(c);
        DataObject profileInfo = CommonUtil.getPersistence().get(sq);

        String table = "O365ProfileVsColumns";
        if( profileInfo.size("O365ReportProfileCustomColumns") != -1 ) {
            profileInfo.sortRows("O365ReportProfileCustomColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true) });
            table = "O365ReportProfileCustomColumns";
        }
        else {
            profileInfo.sortRows("O365ProfileVsColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true) });
        }
        
        Iterator<Row> it = profileInfo.getRows(table);
        int indx = 0;
        JSONObject columnIndexMap = new JSONObject();
        ArrayList<String> tables = new ArrayList<String>();
        ArrayList<Column> addColumns = new ArrayList<Column>();
        JSONArray visibleColumnIds = new JSONArray();
        JSONArray graphColumnIds = new JSONArray();
        ArrayList ids = new ArrayList();
        while (it.hasNext()) {
            Row visibleRow = it.next();
            Row detailRow = null;
            if( table.equalsIgnoreCase("O365ProfileVsColumns") ) {
                detailRow = visibleRow;
            }
            else {
                detailRow = profileInfo.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0 ));
            }
            JSONObject columnObject = new JSONObject();
            List<String> keys = detailRow.getColumns();
            for (String column : keys) {
                columnObject.put(column, detailRow.get(column));
            }
            // DEFAULT_COUNT is checked only in this ordered pass, so leftover columns never enter
            // GRAPH_COLUMNS.
            if( detailRow.get("DEFAULT_COUNT") != null && (Boolean) detailRow.get("DEFAULT_COUNT") ) {
                graphColumnIds.put(detailRow.get("COLUMN_ID"));
            }
            // Both flags are unboxed directly and must be non-null.
            if( (Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY") ) {
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                columnObject.put("IS_VISIBLE", true);
            }
            else {
                columnObject.put("IS_VISIBLE", false);
            }
            
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"),
            detailRow.get("COLUMN_ID"), 0));
            for (String column : col.getColumns()) {
                columnObject.put(column, col.get(column));
            }
            if (!tables.contains(col.get("TABLE_NAME")) && ((Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")) ){
                tables.add((String) col.get("TABLE_NAME"));
            }

            if( detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT") ) {
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
            }
        
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"), columnObject.optString("COLUMN_ALIAS",columnObject.getString("COLUMN_NAME"))));
            ids.add(detailRow.get("COLUMN_ID"));
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
            // The rewrite follows the Column built above, so that Column keeps the stored alias or
            // COLUMN_NAME while the JSON carries the slash form.
            columnObject.put("COLUMN_ALIAS", columnObject.getString("TABLE_NAME")+"/"+columnObject.getString("COLUMN_NAME"));
            // In this pass, CLIENT_VALUE is the untranslated COLUMN_DISPLAY_NAME key; the leftover
            // pass below translates it through rb.
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }

       if( ids.size() > 0 ) {
            c = new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9);
        }
        else {
            c = null;
        }
        Iterator<Row> leftColumns = profileInfo.getRows("O365ProfileVsColumns", c);
        while( leftColumns.hasNext() ) {
            Row detailRow = leftColumns.next();
            JSONObject columnObject = new JSONObject();
            List<String> keys = detailRow.getColumns();
            for (String column : keys) {
                columnObject.put(column, detailRow.get(column));
            }
            if( (Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY") ) {
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                columnObject.put("IS_VISIBLE", true);
            }
            else {
                columnObject.put("IS_VISIBLE", false);
            }
            
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID") , 0));
            for (String column : col.getColumns()) {
                columnObject.put(column, col.get(column));
            }
            if( !tables.contains(col.get("TABLE_NAME")) && ((Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")) ){
                tables.add((String) col.get("TABLE_NAME"));
            }

            if( detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT") ) {
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
            }

            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"), columnObject.optString("COLUMN_ALIAS",columnObject.getString("COLUMN_NAME"))));
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
            columnObject.put("CLIENT_VALUE", rb.getString((String) columnObject.get("COLUMN_DISPLAY_NAME")));
            columnObject.put("COLUMN_ALIAS", columnObject.getString("TABLE_NAME")+"/"+columnObject.getString("COLUMN_NAME"));
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        props.put("COLUMN_DETAILS", allColumns);
        props.put("COLUMN_LIST", addColumns);
        props.put("GRAPH_COLUMNS", graphColumnIds);
        props.put("COLUMN_INDEX_MAP", columnIndexMap);
        props.put("VISIBLE_TABLES", tables);
        // Logs the whole props object at FINE.
        logger.log(Level.FINE,props.toString());
    }

    /**
     * The default resource bundle supplies the count column's display name.
     */
    public static SelectQuery getBaseQuery(JSONObject profileDetails){
        return getBaseQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    } 

    /**
     * Builds only the FROM part. The first TABLE_DETAILS entry is the root, aliased by its own
     * name, and each later entry joins the one before it where the previous KEY_COLUMN equals its
     * own KEY_COLUMN, using its JOIN_TYPE. Example: A(key X), B(key Y), C(key Z) give A.X = B.Y
     * and B.Y = C.Z, so C joins through B. On an exception, the query so far or null is returned.
     */
    public static SelectQuery getFromClause(JSONObject profileDetails) {
        SelectQuery sq = null;
        try{
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            JSONObject baseTable = tables.getJSONObject(0);
            String prevTable = baseTable.getString("TABLE_NAME");
            Table table = Table.getTable(prevTable, prevTable);
            sq = new SelectQueryImpl(table);
            String prevColumn = baseTable.getString("KEY_COLUMN");
            for (int i = 1; i < tables.length(); i++) {
                JSONObject tableObj = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable), Table.getTable(tableObj.getString("TABLE_NAME")), new String[] { prevColumn }, new String[] { tableObj.getString("KEY_COLUMN") }, tableObj.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = tableObj.getString("TABLE_NAME");
                prevColumn = tableObj.getString("KEY_COLUMN");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * Resolves the columns to select: VIEW_COLUMNS in summary view, GRAPH_COLUMNS in graph view,
     * otherwise VISIBLE_COLUMN_LIST. Each entry is either a column id looked up through
     * COLUMN_INDEX_MAP, or a JSON object matched against COLUMN_DETAILS by TABLE_NAME and
     * COLUMN_NAME. An object with no match leaves columnObj null, and the method then throws.
     */
    public static ArrayList<Column> addSelectColumns(JSONObject profileDetails) throws Exception {
        JSONArray newColumns = new JSONArray();
        ArrayList<String> visibleColumns = new ArrayList<String>();
        JSONArray visibleIds;
        if( profileDetails.optBoolean("SUMMARY_VIEW") ) {
            visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");
        }
        else if( profileDetails.optBoolean("GRAPH_VIEW") ) {
            visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");
        }
        else {
            visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
        }
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        ArrayList<Column> selectColumns = new ArrayList<Column>();
        for (int i = 0; i < visibleIds.length(); i++) { 
            JSONObject columnObj = null;
            // Object entries arise, for example, on a second call in graph view, because this
            // method stores full column objects back under GRAPH_COLUMNS.
            if( visibleIds.optJSONObject(i) != null ) {
                for( int k = 0;k < allColumns.length() ; k++ ) {
                    JSONObject col = allColumns.getJSONObject(k);
                    if( col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME")) ) {
                        columnObj = col;
                        break;
                    }
                }
                
            }
            else {
                columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
            }
            // Columns of COLUMN_TYPE 4 are selected through MAX_VARCHAR, typed 12 and given the
            // column's alias, so the result keeps the name a plain select would have.
            if( Objects.equals(4L, columnObj.getLong("COLUMN_TYPE")) ){
                Function column = Column.createFunction("MAX_VARCHAR", new Object[] {Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME"))) });
                column.setType(12);
                column.setColumnAlias(columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                selectColumns.add(column);
            }
            else {
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                selectColumns.add(column);
            }
            newColumns.put(columnObj);
            visibleColumns.add(columnObj.getString("COLUMN_NAME"));
        }
        // One array is stored under three keys, so GRAPH_COLUMNS' id list is replaced by full
        // column objects; VISIBLE_COLUMNS gets the bare column names in select order.
        profileDetails.put("SUMMARY_COLUMNS", newColumns);
        profileDetails.put("SELECTED_COLUMNS", newColumns);
        profileDetails.put("GRAPH_COLUMNS", newColumns);
        profileDetails.put("VISIBLE_COLUMNS", visibleColumns);
        return selectColumns;
    }

    /**
     * Resolves the view's column list as addSelectColumns does, then returns grouping expressions:
     * plain columns as they are, and date columns (COLUMN_TYPE 3 or DATETIME) cast to DATE. It
     * also appends a count-column descriptor to the metadata, adds COUNT_COLUMN to VISIBLE_COLUMNS
     * and sets DEFAULT_SORT to -1, the descriptor's COLUMN_ID.
     */
    public static ArrayList<Column> addGroupByClause(JSONObject profileDetails,ADSResourceBundle rb) throws Exception {
        JSONArray newColumns = new JSONArray();
        ArrayList<String> visibleColumns = new ArrayList<String>();
        JSONArray visibleIds;
        if( profileDetails.optBoolean("SUMMARY_VIEW") ) {
            visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");
        }
        else if( profileDetails.optBoolean("GRAPH_VIEW") ) {
            visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");
        }
        else {
            visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
        }
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        ArrayList<Column> selectColumns = new ArrayList<Column>();
        for (int i = 0; i < visibleIds.length(); i++) { 
            JSONObject columnObj = null;
            if( visibleIds.optJSONObject(i) != null ) {
                for( int k = 0;k < allColumns.length() ; k++ ) {
                    JSONObject col = allColumns.getJSONObject(k);
                    if( col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME")) ) {
                        columnObj = col;
                        break;
                    }
                }
                
            }
            else {
                columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
            }   
            Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
            newColumns.put(columnObj);
            selectColumns.add(column);
            visibleColumns.add(columnObj.getString("COLUMN_NAME"));
        }
        ArrayList<Column> groupBycolumns = new ArrayList<Column>();
        for(int i=0;i< newColumns.length();i++){
            JSONObject columnObj = newColumns.getJSONObject(i);
            Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
            if( columnObj.getLong("COLUMN_TYPE") != 3  && !"DATETIME".equalsIgnoreCase(column.getDataType())){
                groupBycolumns.add(column);
            } 
            else { 
                // The cast keeps the column's alias so the grouped value is reported under the
                // same name; two events at 09:00 and 17:00 on one day fall into a single group.
                Function selCol = Column.createFunction("CAST", new Object[] { column, new Function.ReservedParameter("DATE") });
                selCol.setType(91);
                selCol.setColumnAlias(column.getColumnAlias()); 
                groupBycolumns.add(selCol);
            }
        }
        JSONObject countColumnDetails = new JSONObject();
        // Only the display name is translated through rb; the other descriptor fields are fixed
        // values.
        countColumnDetails.put("COLUMN_DISPLAY_NAME",rb.getString("o365.reports.col_name.count"));
        countColumnDetails.put("COLUMN_NAME","COUNT_COLUMN");
        countColumnDetails.put("COLUMN_ALIAS","COUNT_COLUMN");
        countColumnDetails.put("CLIENT_NAME","COUNT_COLUMN");
        countColumnDetails.put("SERVER_NAME","*");
        countColumnDetails.put("COLUMN_TYPE", 1);
        countColumnDetails.put("TABLE_NAME","COUNT_COLUMN");
        countColumnDetails.put("IS_VISIBLE", true);
        countColumnDetails.put("COLUMN_INDEX", 99L);
        countColumnDetails.put("COLUMN_ID",-1L);
        newColumns.put(countColumnDetails);
        visibleColumns.add("COUNT_COLUMN");
        profileDetails.put("DEFAULT_SORT",-1L);
        profileDetails.put("SUMMARY_COLUMNS", newColumns);
        profileDetails.put("SELECTED_COLUMNS", newColumns);
        profileDetails.put("GRAPH_COLUMNS", newColumns);
        profileDetails.put("VISIBLE_COLUMNS", visibleColumns);
        return groupBycolumns;
    }

    /**
     * Builds the full query in one pass: joins as in getFromClause, then either the chosen columns
     * as a plain select list or, in summary or graph view, the grouping expressions plus COUNT(*)
     * aliased COUNT_COLUMN under a GROUP BY. It writes the same column keys as addSelectColumns
     * and addGroupByClause, plus COUNT_SORT in grouped mode. On an exception, the query so far or
     * null is returned.
     */
    public static SelectQuery getBaseQuery(JSONObject profileDetails, ADSResourceBundle rb){
        SelectQuery sq = null;
        try{
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            JSONObject baseTable = tables.getJSONObject(0);
            String prevTable = baseTable.getString("TABLE_NAME");
            Table table = Table.getTable(prevTable, prevTable);
            sq = new SelectQueryImpl(table);
            String prevColumn = baseTable.getString("KEY_COLUMN");
            ArrayList<String> visibleTables = (ArrayList<String>) profileDetails.get("VISIBLE_TABLES");
            JSONArray newColumns = new JSONArray();
            ArrayList<String> visibleColumns = new ArrayList<String>();
            // View details are loaded before the view flags and column lists below are read.
            if( profileDetails.has("VIEW_ID") ) {
                ProfileHandler.getViewDetails(profileDetails);
            }
            JSONArray visibleIds;
            if( profileDetails.optBoolean("SUMMARY_VIEW") ) {
                visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");
            }
            else if( profileDetails.optBoolean("GRAPH_VIEW") ) {
                visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");
            }
            else {
                visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            }
            for (int i = 1; i < tables.length(); i++) {
                JSONObject tableObj = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable), Table.getTable(tableObj.getString("TABLE_NAME")), new String[] { prevColumn }, new String[] { tableObj.getString("KEY_COLUMN") }, tableObj.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = tableObj.getString("TABLE_NAME");
                prevColumn = tableObj.getString("KEY_COLUMN");
            }
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            ArrayList<Column> selectColumns = new ArrayList<Column>();
            for (int i = 0; i < visibleIds.length(); i++) { 
                JSONObject columnObj = null;
                if( visibleIds.optJSONObject(i) != null ) {
                    for( int k = 0;k < allColumns.length() ; k++ ) {
                        JSONObject col = allColumns.getJSONObject(k);
                        if( col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME")) ) {
                            columnObj = col;
                            break;
                        }
                    }
                    
                }
                else {
                    columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                }
                // Same MAX_VARCHAR wrapping as in addSelectColumns.
                if( Objects.equals(4L, columnObj.getLong("COLUMN_TYPE")) ){
                    Function column = Column.createFunction("MAX_VARCHAR", new Object[] {Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME"))) });
                    column.setType(12);
                    column.setColumnAlias(columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                    selectColumns.add(column);
                }
                else {
                    Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                    selectColumns.add(column);
                }
                newColumns.put(columnObj);
                visibleColumns.add(columnObj.getString("COLUMN_NAME"));
            }
            // Only one list reaches the query: the plain columns in detail view, or the grouping
            // expressions in grouped view.
            if( !profileDetails.optBoolean("SUMMARY_VIEW") && !profileDetails.optBoolean("GRAPH_VIEW") ){
                sq.addSelectColumns(selectColumns);
            }
            else {
                ArrayList<Column> groupBycolumns = new ArrayList<Column>();
                for(int i=0;i< newColumns.length();i++){
                    JSONObject columnObj = newColumns.getJSONObject(i);
                    Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                    if( columnObj.getLong("COLUMN_TYPE") != 3  && !"DATETIME".equalsIgnoreCase(column.getDataType())){
                        groupBycolumns.add(column);
                    } 
                    else 
                    { 
                        Function selCol = Column.createFunction("CAST", new Object[] { column, new Function.ReservedParameter("DATE") });
                        selCol.setType(91);
                        selCol.setColumnAlias(column.getColumnAlias()); 
                        groupBycolumns.add(selCol);
                    }
                }
                // COUNT(*) per group; the same Column object is stored as COUNT_SORT.
                Column countColumn = Column.getColumn(null, "*").count();
                countColumn.setColumnAlias("COUNT_COLUMN");
                sq.addSelectColumn(countColumn);
                JSONObject countColumnDetails = new JSONObject();
                countColumnDetails.put("COLUMN_DISPLAY_NAME",rb.getString("o365.reports.col_name.count"));
                countColumnDetails.put("COLUMN_NAME","COUNT_COLUMN");
                countColumnDetails.put("COLUMN_ALIAS","COUNT_COLUMN");
                countColumnDetails.put("CLIENT_NAME","COUNT_COLUMN");
                countColumnDetails.put("SERVER_NAME","*");
                countColumnDetails.put("COLUMN_TYPE", 1);
                countColumnDetails.put("TABLE_NAME","COUNT_COLUMN");
                countColumnDetails.put("IS_VISIBLE", true);
                countColumnDetails.put("COLUMN_INDEX", 99L);
                countColumnDetails.put("COLUMN_ID",-1L);
                newColumns.put(countColumnDetails);
                visibleColumns.add("COUNT_COLUMN");
                profileDetails.put("DEFAULT_SORT",-1L);
                profileDetails.put("COUNT_SORT", countColumn);
                sq.addSelectColumns(groupBycolumns);
                // The same expressions are both selected and grouped on, so each non-aggregate
                // select entry has a matching GROUP BY entry.
                GroupByClause gr = new GroupByClause(groupBycolumns);
                sq.setGroupByClause(gr);
            }
            profileDetails.put("SUMMARY_COLUMNS", newColumns);
            profileDetails.put("SELECTED_COLUMNS", newColumns);
            profileDetails.put("GRAPH_COLUMNS", newColumns);
            profileDetails.put("VISIBLE_COLUMNS", visibleColumns);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * Compares column under constant 9 with a subquery of user names from the table
     * ManageLicenseHandler returns: USER_PRINCIPAL_NAME for O365Users, MAILBOX_UPN for any other
     * table. The subquery keeps rows where MANAGED equals false or, with non-empty
     * DELEGATED_DOMAINS, O365_DOMAIN_ID is among them under constant 9. The OR is built first,
     * giving (MANAGED false OR domain) AND account. Exceptions give null.
     */
    public static Criteria getManagedCriteria(Column column, JSONObject profileDetails){
        Criteria criteria = null;
        try {
            String tableName = ManageLicenseHandler.getTableName();
            String columnName;
            if( tableName.equalsIgnoreCase("O365Users") ) {
                columnName = "USER_PRINCIPAL_NAME";
            }
            else {
                columnName = "MAILBOX_UPN";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, columnName));
            Criteria managedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
            Criteria domainCrit = null;
            if( profileDetails.has("DELEGATED_DOMAINS") ) {
                JSONArray domains = profileDetails.getJSONArray("DELEGATED_DOMAINS");
                int length = domains.length();
                if( length > 0 ) {
                    // Domain ids are copied into a Long array; each entry must read as a long, or
                    // getLong throws.
                    Long[] domain = new Long[length];
                    for(int i=0;i<length;i++){
                        domain[i] = domains.getLong(i);
                    }
                    domainCrit = new Criteria(Column.getColumn(tableName, "O365_DOMAIN_ID"), domain, 9);
                }
            }
            if( domainCrit != null ) {
                managedCrit = managedCrit.or(domainCrit);
            }
            managedCrit = managedCrit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), profileDetails.getString("O365_ACCOUNT_ID"), 0));
            query.setCriteria(managedCrit);
            DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
            criteria = new Criteria(column, dc, 9, false);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Builds the profile's fixed conditions from O365ProfileCriteriaMap rows whose CRITERIA_TYPE
     * is compared with 0 under constant 1. Types 2 and 3 give a target condition, 4 and 5 a caller
     * condition (3 and 5 go through getSubStringColumn), and any other type a parameter condition.
     * Parameter conditions are ANDed; target and caller are joined by AND under
     * TARGET_CALLER_MATCH, else by OR. Example: P, T, C without the flag give P AND (T OR C).
     */
    public static Criteria getDefaultCriteria(JSONObject profileDetails){
        Criteria c = null;
        try {
            Criteria type = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0);
            type = type.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 0L,1));            
            
            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileCriteriaMap", type);
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            if (!dObj.isEmpty()) {
                Criteria target = null,caller=null;
                Iterator<Row> it = dObj.getRows("O365ProfileCriteriaMap");
                while (it.hasNext()) {
                    Row r = it.next();
                    Criteria crit = null;
                    // Every criteria column must be present in COLUMN_INDEX_MAP, or the method
                    // throws IllegalStateException instead of returning partial criteria.
                    JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(r.get("COLUMN_ID").toString()));
                    Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"));
                    if( r.get("CRITERIA_TYPE").equals(2L) ) {
                        // A target condition is built only when ALL_TARGET is present and false,
                        // while TARGET_COLUMN records the column's alias either way; a later
                        // target row replaces an earlier one.
                        if( profileDetails.has("ALL_TARGET") && !profileDetails.optBoolean("ALL_TARGET") ){
                            target = ProfileQueryConstructor.getTargetCriteria(profileDetails, column, false);
                        }
                        profileDetails.put("TARGET_COLUMN", columnObj.getString("COLUMN_ALIAS"));
                    }
                    else if( r.get("CRITERIA_TYPE").equals(3L) ) {
                        if( profileDetails.has("ALL_TARGET") && !profileDetails.optBoolean("ALL_TARGET") ){
                            target = ProfileQueryConstructor.getTargetCriteria(profileDetails, column, true);
                        }
                        profileDetails.put("TARGET_COLUMN", columnObj.getString("COLUMN_ALIAS"));
                    }
                    else if(r.get("CRITERIA_TYPE").equals(4L)) {
                        // Caller rows always produce a condition: the profile's own callers when
                        // ALL_CALLER is present and false, otherwise the managed-user subquery
                        // from getManagedCriteria.
                        if( profileDetails.has("ALL_CALLER") && !profileDetails.optBoolean("ALL_CALLER") ){
                            caller = ProfileQueryConstructor.getCallerCriteria(profileDetails, column, false);
                        }
                        else {
                            caller = getManagedCriteria(column, profileDetails);
                        }
                        profileDetails.put("CALLER_COLUMN", columnObj.getString("COLUMN_ALIAS"));
                    }
                    else if(r.get("CRITERIA_TYPE").equals(5L)) {
                        if( profileDetails.has("ALL_CALLER") && !profileDetails.optBoolean("ALL_CALLER") ){
                            caller = ProfileQueryConstructor.getCallerCriteria(profileDetails, column, true);
                        }
                        else {
                            caller = getManagedCriteria(column, profileDetails);
                        }
                        profileDetails.put("CALLER_COLUMN", columnObj.getString("COLUMN_ALIAS"));
                    }
                    else {
                        // The parameter condition uses this row's column with all of the report
                        // profile's parameter values; each such row ANDs its own condition.
                        crit = getParameterCriteria(profileDetails, column);
                    }
                    if( crit != null ) {
                        c = (c != null) ? c.and(crit) : crit;
                    }
                }
                // A row type may appear more than once, but only the last target and the last
                // caller survive to this combination step.
                if( target != null || caller != null ) {
                    Criteria matchCrit;
                    if(profileDetails.optBoolean("TARGET_CALLER_MATCH") ) {
                        matchCrit =  (target != null && caller != null ) ? target.and(caller) : ((target != null) ? target : caller);
                    } 
                    else {
                        matchCrit = (target != null && caller != null) ? target.or(caller) : ((target != null) ? target : caller);
                    }
                    if( matchCrit != null ) {
                        c = (c != null) ? c.and(matchCrit) : matchCrit;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return c;
    }

    /**
     * ORs one condition per parameter value linked to the profile through O365ProfileDetails,
     * O365AuditVsActions, O365Parameters and O365ParameterValues, restricted to PARAMETER_TYPE 1.
     * Values with VALUE_TYPE 2 use constant 0, others constant 12. Example: values A and B give
     * (column vs A) OR (column vs B). Returns null when no row matches or on error.
     */
    public static Criteria getProfileParameterCriteria(Long profileId, Column column) {
        Criteria c = null;
        try {
            List<String> tables = new ArrayList<String>();
            tables.add("O365ProfileDetails");
            tables.add("O365AuditVsActions");
            tables.add("O365Parameters");
            tables.add("O365ParameterValues");
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0));
            DataObject dObj = CommonUtil.getPersistence().get(tables, criteria);
            if( !dObj.isEmpty() ) {
                ArrayList<String> actions = new ArrayList<String>();
                Iterator<Row> it = dObj.getRows("O365ParameterValues");
                while (it.hasNext()) {
                    Row r = it.next();
                    actions.add(r.get("PARAMETER_VALUE").toString());  
                    int queryConst = 12;
                    if( r.get("VALUE_TYPE").equals(2L) ) {
                        queryConst = 0;
                    }
                    if( c == null ) {
                        c = new Criteria(column, r.get("PARAMETER_VALUE"), queryConst);
                    }
                    else {
                        c = c.or(new Criteria(column, r.get("PARAMETER_VALUE"), queryConst));
                    }
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same OR of parameter values as getProfileParameterCriteria, but selected by report profile
     * id and without the PARAMETER_TYPE restriction. REPORT_PROFILE_ID must be present, or getLong
     * throws and null is returned.
     */
    public static Criteria getParameterCriteria(JSONObject profileDetails, Column column) {
        Criteria c = null;
        try {
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
            List<String> tables = new ArrayList<String>();
            tables.add("O365ReportProfileVsParameters");
            tables.add("O365AuditVsActions");
            tables.add("O365ParameterValues");
            DataObject dObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, 0));
            if( !dObj.isEmpty() ) {
                ArrayList<String> actions = new ArrayList<String>();
                Iterator<Row> it = dObj.getRows("O365ParameterValues");
                while (it.hasNext()) {
                    Row r = it.next();
                    actions.add(r.get("PARAMETER_VALUE").toString());  
                    int queryConst = 12;
                    if( r.get("VALUE_TYPE").equals(2L) ) {
                        queryConst = 0;
                    }
                    if( c == null ) {
                        c = new Criteria(column, r.get("PARAMETER_VALUE"), queryConst);
                    }
                    else {
                        c = c.or(new Criteria(column, r.get("PARAMETER_VALUE"), queryConst));
                    }
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Builds a test of whether column's timestamps fall inside business hours (IS_BUSINESS_HOURS
     * true) or outside them (false). Hours come from BUSINESS_HOURS on the profile with its
     * TIME_ZONE, or else from the stored settings of USER_ID or the logged-in user, with that
     * user's zone. The column is shifted by the zone difference before its day name and time are
     * compared. Errors are logged at FINE and give null.
     */
    public static Criteria getBusinessHoursCriteria (JSONObject profileDetails, Column column) {
        
        Criteria queryCriteria = null;
        try {
            JSONObject businessHours ;
            java.util.TimeZone tz;
            if(profileDetails.has("BUSINESS_HOURS")){
                // BUSINESS_HOURS may be a JSON object or its string form; going through toString
                // accepts both.
                businessHours = new JSONObject(profileDetails.get("BUSINESS_HOURS").toString());
                tz = java.util.TimeZone.getTimeZone(businessHours.getString("TIME_ZONE"));
            }
            else{
                Long userId = profileDetails.has("USER_ID") ? profileDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
                businessHours = BusinessHoursHandler.getBusinessHours(userId);
                tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
            }
            JSONArray daysArray = businessHours.getJSONArray("DAYS");
            String[] days = new String[daysArray.length()];
            // DAYS entries from 1 upward map to TimeZoneHandler.days[n-1]; an entry of 0 leaves
            // that slot null in the array passed to the day test.
            for(int i =0; i< daysArray.length();i++){
                if(daysArray.getInt(i) != 0)
                    days[i] = TimeZoneHandler.days[daysArray.getInt(i)-1];
            }

            // Offset of the business-hours zone from the server zone, in minutes
            TimeZone tt = TimeZone.getDefault();
            int rawOffset = tz.getRawOffset(); 
            int srawOffset = tt.getRawOffset(); 
            // Raw offsets leave out daylight saving. Example: a +05:30 business zone (19,800,000
            // ms) against a UTC JVM default gives hour 5 and minute 30, so minute becomes 330. A
            // -03:30 difference gives -3 and -30, because integer division truncates toward zero,
            // so the total is -210.
            rawOffset -= srawOffset;
            int hour = rawOffset / (60 * 60 * 1000); 
            int minute = (rawOffset / (60 * 1000)) % 60; 
            int hourInMinutes = hour * 60; 
            minute = hourInMinutes + minute;
            // DATEADD moves each stored timestamp by that many minutes, so the day name and time
            // below are read in the business-hours zone.
            Function time = Column.createFunction("DATEADD", new Object[] { column, new Function.ReservedParameter(""+minute), new Function.ReservedParameter("minute") });
            time.setType(93);

            Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[] { time });
            Function trimedName = Column.createFunction("TRIM", new Object[] { nameOfDay });
            trimedName.setType(12);

            Time[] times = new Time[2];
            times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
            int toTime = businessHours.getInt("TO_TIME");
            // A TO_TIME of 24 maps to 23:59:59, since the hour of a time value runs 0 to 23.
            // Example: FROM_TIME 9 and TO_TIME 18 give 09:00:00 to 18:00:00.
            if(toTime == 24)
                times[1] = new Time(23, 59, 59);
            else
                times[1] = new Time(toTime, 0, 0);
            Function castTime = Column.createFunction("CAST", new Object[] { time, new Function.ReservedParameter("TIME") });
            castTime.setType(92);
            
            // Inside hours: the day name must match DAYS under constant 8, AND the time must lie
            // in the range under constant 14. Outside hours: the day test under 9 OR the time test
            // under 15. queryCriteria is still null here, so each branch starts a new chain.
            // IS_BUSINESS_HOURS must be present, or getBoolean throws.
            if(profileDetails.getBoolean("IS_BUSINESS_HOURS")) {
                if(queryCriteria == null ){
                    queryCriteria = new Criteria(trimedName, days, 8, false);
                }
                else {
                    queryCriteria = queryCriteria.and(new Criteria(trimedName, days, 8, false));
                }
                queryCriteria = queryCriteria.and(new Criteria(castTime, times, 14, false));
            }
            else {
                Criteria dateCrit = new Criteria(trimedName, days, 9, false);
                dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
                if(queryCriteria != null ){
                    queryCriteria = queryCriteria.and(dateCrit);
                }
                else {
                    queryCriteria = dateCrit;
                }
            }
            
        } catch (Exception e) {
                logger.log(Level.FINE,"busiess criteria::"+queryCriteria+"\n Exception in busiess hours criteria :" + e.getMessage());
        }
        return queryCriteria;
    }

    /**
     * ANDs all conditions in a fixed order: the saved view filter (when FILTER_VIEW is true and
     * VIEW_FILTER is set, parsed from its string form), UI components, search data, the filter
     * container, then getDefaultCriteria. IllegalStateException from getFilterCriteria or
     * getDefaultCriteria is rethrown. Any other exception is printed, and the conditions gathered
     * so far are returned.
     */
    public static Criteria getProfileCriteria(JSONObject profileDetails) {
        Criteria filterCriteria = null;
        try {
            if( profileDetails.optBoolean("FILTER_VIEW") && profileDetails.has("VIEW_FILTER") ) {
                Criteria filter = getFilterCriteria(new JSONArray(profileDetails.getString("VIEW_FILTER")), profileDetails);
                if( filter != null ) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(filter) : filter;
                }
            }
            if( profileDetails.has("UI_COMPONENTS") ) {
                Criteria c = getUIComponentCriteria(profileDetails.getJSONArray("UI_COMPONENTS"), profileDetails);
                if( c != null ) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(c) : c;
                }
            }
            if( profileDetails.has("SEARCH_DATA") ) {
                Criteria c = getSearchCriteria(profileDetails.getJSONObject("SEARCH_DATA"), profileDetails);
                if( c != null ) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(c) : c;
                }
            }
            if( profileDetails.has("FILTER_CONTAINER") ) {
                // optJSONArray gives null when FILTER_CONTAINER is not an array; getFilterCriteria
                // then returns null, and nothing is added.
                Criteria filter = getFilterCriteria(profileDetails.optJSONArray("FILTER_CONTAINER"),profileDetails);
                if( filter != null) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(filter) : filter;
                }
            }

            Criteria action = getDefaultCriteria(profileDetails);
            if( action != null ) {
                filterCriteria = (filterCriteria != null) ? filterCriteria.and(action) : action;
            }
        }
        catch(IllegalStateException e){
            throw e;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return filterCriteria;
    }

    /**
     * Chooses the ORDER BY column. In detail view it uses SORT_COLUMN, else DEFAULT_SORT, else the
     * first id in VISIBLE_COLUMN_LIST, each resolved through COLUMN_INDEX_MAP. Sorting is
     * descending unless SORT_ASCENDING is true. On an exception, null is returned.
     */
    public static SortColumn getSortColumn(JSONObject profileDetails) {
        SortColumn sortColumn =null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            if( !profileDetails.optBoolean("SUMMARY_VIEW") && !profileDetails.optBoolean("GRAPH_VIEW") ) {
                if (profileDetails.has("SORT_COLUMN") || profileDetails.has("DEFAULT_SORT")) {
                    String sortColumnId = (profileDetails.has("SORT_COLUMN")) ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
                    JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
                    sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
                }
                else {
                    JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
                    sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));

                }
            }
            else {
                // In this branch the view is summary or graph, so the test comes down to
                // SORT_COLUMN being present and not equal to Integer -1; otherwise, even when only
                // DEFAULT_SORT is set, rows are sorted by count.
                if ( (profileDetails.has("SORT_COLUMN") && !profileDetails.get("SORT_COLUMN").equals(-1)) || (!profileDetails.optBoolean("GRAPH_VIEW") && !profileDetails.optBoolean("SUMMARY_VIEW") )) {
                     if (profileDetails.has("SORT_COLUMN") || profileDetails.has("DEFAULT_SORT")) {
                        String sortColumnId = (profileDetails.has("SORT_COLUMN")) ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
                        Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS",columnObj.getString("COLUMN_NAME")));
                        // Date columns are sorted through the same CAST to DATE used for grouping,
                        // so the sort refers to a grouped expression.
                        if (columnObj.getLong("COLUMN_TYPE") != 3 && !"DATETIME".equalsIgnoreCase(column.getDataType())) {
                            sortColumn = new SortColumn(column, profileDetails.optBoolean("SORT_ASCENDING", false));
                        } 
                        else {
                            Function selCol = Column.createFunction("CAST", new Object[] { column, new Function.ReservedParameter("DATE") });
                            selCol.setType(91);
                            selCol.setColumnAlias(column.getColumnAlias());
                            sortColumn = new SortColumn(selCol, profileDetails.optBoolean("SORT_ASCENDING", false));
                        }
                    }
                }
                else {
                    // Grouped default: COUNT(*) aliased COUNT_COLUMN, matching the count column
                    // that getBaseQuery selects.
                    Column countColumn = Column.getColumn(null, "*").count();
                    countColumn.setColumnAlias("COUNT_COLUMN");
                    sortColumn = new SortColumn(countColumn, profileDetails.optBoolean("SORT_ASCENDING", false));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return sortColumn;
    }
}
