/*
 * Turns report-profile metadata stored in the database into persistence-layer select queries and
 * criteria, using one JSONObject per request as shared state. getProfileTables writes
 * TABLE_DETAILS and the base table, fillProfileColumnDetails or fillGraphColumnDetails writes
 * COLUMN_DETAILS and COLUMN_INDEX_MAP, and the query builders then read those keys to add joins,
 * select columns, grouping, sorting and criteria. Later steps look columns up through the index
 * map and table list written earlier, so those fill calls must run first. Many methods catch, log
 * and return null or a partly built result, while getFilterCriteria and getProfileCriteria
 * rethrow.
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
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and the logger; all request state travels in the JSONObject arguments,
 * which many methods read from and also write back into, so reusing one object across calls
 * carries earlier results forward.
 */
public class ProfileQueryConstructor {

    /**
     * Shared logger; exceptions caught in this class are logged here, mostly at INFO with the
     * stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Uses the default resource bundle from HDTAuthHandler, so COLUMN_DISPLAY_NAME values are
     * translated with it rather than with a caller-chosen bundle; the query builders below call
     * this overload.
     */
    public static void fillProfileColumnDetails(JSONObject props) throws Exception {
        fillProfileColumnDetails(props, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Loads the profile's columns and writes COLUMN_DETAILS (one JSON object per column, in output
     * order), COLUMN_LIST, VISIBLE_COLUMN_LIST, COLUMN_INDEX_MAP and VISIBLE_TABLES into props,
     * and may also set SORT_COLUMN, SORT_ASCENDING, DEFAULT_SORT and EVENT_DATE_COLUMN. It reads
     * PROFILE_ID, which must be present, plus the optional REPORT_PROFILE_ID, ALL_COLUMNS and
     * INCLUDE_HIDDEN_COLUMNS. Columns are emitted in two passes: first the rows of the ordering
     * table chosen below, then the O365ProfileVsColumns rows picked by an id criteria built from
     * the first pass, with COLUMN_INDEX continuing where the first pass stopped.
     */
    public static void fillProfileColumnDetails(JSONObject props, ADSResourceBundle rb) throws Exception {
        JSONArray allColumns = new JSONArray();
        // LOGIN_ID wins, then USER_ID, then the logged-in user, then the default admin. The
        // fallback argument is evaluated before optLong runs, so AuthUtil and RoleHandler are
        // consulted whenever LOGIN_ID is missing, even if USER_ID is present.
        Long userId = props.has("LOGIN_ID") ? props.getLong("LOGIN_ID") : props.optLong("USER_ID", (AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId()));

        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        // Joins each profile column row to its O365ProfileColumnDetails row on COLUMN_ID, so one
        // fetch brings back both the per-profile settings and the column definition.
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
        sq.addJoin(columnjoin);
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), props.get("PROFILE_ID"), 0);
        // Saved per-user layouts are joined only for a report profile and only when ALL_COLUMNS is
        // off; the join criteria pin those rows to this REPORT_PROFILE_ID and to the resolved
        // userId, so another user's layout for the same report profile is not picked up.
        if (!props.optBoolean("ALL_COLUMNS") && props.has("REPORT_PROFILE_ID")) {
            Criteria c1 = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), props.get("REPORT_PROFILE_ID"), 0);
            c1 = c1.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), 0));
            c1 = c1.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));
            Join profileColumn = new Join("O365ProfileColumnDetails", "O365ReportProfileCustomColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
            profileColumn.setCriteria(c1);
            sq.addJoin(profileColumn);
            sq.addSelectColumn(Column.getColumn("O365ReportProfileCustomColumns", "*"));
        }
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
        // Columns flagged IS_HIDDEN in their definition are left out of the fetch unless
        // INCLUDE_HIDDEN_COLUMNS is set.
        if (!props.optBoolean("INCLUDE_HIDDEN_COLUMNS")) {
            c = c.and( //  No I18N
                    new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), false, 0)  //  No I18N
            );
        }
        sq.setCriteria(c);
        DataObject profileInfo = CommonUtil.getPersistence().get(sq);
        String table = "O365ProfileVsColumns";  //  No I18N
        Boolean isCustomized = false;
        // When the size reported for the custom-columns table is not -1, the saved COLUMN_INDEX
        // order drives the first pass and isCustomized turns on sort handling from those rows;
        // otherwise the profile's own COLUMN_INDEX order is used.
        if (profileInfo.size("O365ReportProfileCustomColumns") != -1) {
            profileInfo.sortRows("O365ReportProfileCustomColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true)}); //  No I18N
            table = "O365ReportProfileCustomColumns";   //  No I18N
            isCustomized = true;
        } else {
            profileInfo.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true)}); //  No I18N
        }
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
            // In the profile-order case the row already carries the profile settings; in the
            // saved-layout case the matching O365ProfileVsColumns row is found by COLUMN_ID, so
            // IS_MANDATORY, DEFAULT_SORT and EVENT_DATE_COLUMN still come from the profile while
            // IS_VISIBLE and SORT_ASC come from the saved row.
            if (table.equalsIgnoreCase("O365ProfileVsColumns")) {  //  No I18N
                detailRow = visibleRow;
            } else {
                detailRow = profileInfo.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0)); //  No I18N

            }
            JSONObject columnObject = new JSONObject();
            // Copies each field of the profile row into the column object; the display name is
            // translated through rb, and a COLUMN_ALIAS field is replaced by TABLE_NAME and
            // COLUMN_NAME joined with a slash, so table A and column B give A/B.
            List keys = detailRow.getColumns();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String column = (String) iterator.next();
                if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {   //  No I18N
                    columnObject.put(column, rb.getString((String) detailRow.get(column)));
                } else if (column.equalsIgnoreCase("COLUMN_ALIAS")) {   //  No I18N
                    columnObject.put("COLUMN_ALIAS", detailRow.get("TABLE_NAME") + "/" + detailRow.get("COLUMN_NAME")); //  No I18N
                } else {
                    columnObject.put(column, detailRow.get(column));
                }
            }
            // A column counts as visible when ALL_COLUMNS is set, the chosen row marks it visible,
            // or the profile marks it mandatory; only such ids go into VISIBLE_COLUMN_LIST, which
            // addSelectColumns and getBaseQuery use as the column list outside summary and graph
            // views.
            if (props.optBoolean("ALL_COLUMNS") || ((Boolean) visibleRow.get("IS_VISIBLE")) || (Boolean) detailRow.get("IS_MANDATORY")) {    //  No I18N
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));   //  No I18N
                columnObject.put("IS_VISIBLE", true);   //  No I18N
            } else {
                // With INCLUDE_HIDDEN_COLUMNS a non-visible column still joins
                // VISIBLE_COLUMN_LIST, but its IS_VISIBLE keeps the stored value instead of being
                // forced to true.
                if (props.optBoolean("INCLUDE_HIDDEN_COLUMNS")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));   //  No I18N
                    columnObject.put("IS_VISIBLE", visibleRow.get("IS_VISIBLE"));   //  No I18N
                } else {
                    columnObject.put("IS_VISIBLE", false);   //  No I18N
                }
            }

            // Fields of the column definition are copied after the profile fields, so where both
            // rows share a field name the definition's value is the one left in the object.
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0)); //  No I18N
            for (Object column : col.getColumns()) {
                if (((String) column).equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {    //  No I18N
                    columnObject.put((String) column, rb.getString((String) col.get((String) column)));
                } else if (((String) column).equalsIgnoreCase("COLUMN_ALIAS")) {    //  No I18N
                    columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));  //  No I18N
                } else {
                    columnObject.put((String) column, col.get((String) column));
                }

            }
            // The slash-joined alias survives only when the definition stores a non-null
            // COLUMN_ALIAS; otherwise the alias falls back to the bare column name, so column B of
            // table A ends up as B rather than A/B.
            if (col.get("COLUMN_ALIAS") == null) {
                columnObject.put("COLUMN_ALIAS", col.get("COLUMN_NAME"));   //  No I18N
            }
            // VISIBLE_TABLES lists each table once, in first-seen order, and only for columns that
            // are shown, mandatory or forced by ALL_COLUMNS.
            if (!tables.contains((String) col.get("TABLE_NAME"))) {
                if ((Boolean) visibleRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY") || props.optBoolean("ALL_COLUMNS")) {
                    tables.add((String) col.get("TABLE_NAME"));
                }
            }
            // For a saved layout the first row in saved order with a non-null SORT_ASC sets the
            // sort, because writing SORT_COLUMN stops later rows from doing so; a SORT_COLUMN
            // already supplied by the caller keeps priority and no saved sort is applied.
            if (isCustomized) {
                if ((visibleRow.get("SORT_ASC")) != null && !props.has("SORT_COLUMN")) {  //  No I18N
                    props.put("SORT_ASCENDING", visibleRow.get("SORT_ASC"));
                    columnObject.put("SORT_TYPE", ((Boolean) visibleRow.get("SORT_ASC")) ? "asc" : "desc");  //  No I18N
                    props.put("SORT_COLUMN", columnObject.get("COLUMN_ID"));    //  No I18N
                    props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));   //  No I18N
                }
            } else {
                // Without a saved layout each profile row flagged DEFAULT_SORT overwrites
                // DEFAULT_SORT, so the last flagged column in order wins.
                if (detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT")) {    //  No I18N
                    props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));   //  No I18N
                }
            }
            // EVENT_DATE_COLUMN is set the same way, with the last flagged column winning.
            if (detailRow.get("EVENT_DATE_COLUMN") != null && (Boolean) detailRow.get("EVENT_DATE_COLUMN")) {    //  No I18N
                props.put("EVENT_DATE_COLUMN", columnObject.get("COLUMN_ID"));
            }
            // The query Column takes the alias computed above, so the select list and
            // COLUMN_DETAILS carry the same alias string.
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"),
                    columnObject.optString("COLUMN_ALIAS", columnObject.getString("COLUMN_NAME"))));
            // The first-pass ids feed the criteria that selects the second-pass rows below.
            ids.add(detailRow.get("COLUMN_ID"));    //  No I18N
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));    //  No I18N
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));  //  No I18N
            // COLUMN_INDEX_MAP maps the COLUMN_ID, as a string, to the column's position in
            // COLUMN_DETAILS; the third column emitted gets 2, and every later lookup by id goes
            // through this map, so the index must match the array position exactly.
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        // When the first pass emitted nothing the criteria is left null before the second pass
        // reads O365ProfileVsColumns; otherwise it is built over all collected ids with constant
        // 9.
        if (ids.size() > 0) {
            c = new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9); //  No I18N
        } else {
            c = null;
        }

        // Second-pass rows use profile settings only: visibility ignores ALL_COLUMNS and
        // INCLUDE_HIDDEN_COLUMNS, no saved sort is read, and the bare-name alias fallback is not
        // applied.
        Iterator<Row> leftColumns = profileInfo.getRows("O365ProfileVsColumns", c); //  No I18N
        while (leftColumns.hasNext()) {
            Row detailRow = leftColumns.next();
            JSONObject columnObject = new JSONObject();
            List keys = detailRow.getColumns();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String column = (String) iterator.next();
                if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {  //  No I18N
                    columnObject.put(column, rb.getString((String) detailRow.get(column)));
                } else {
                    columnObject.put(column, detailRow.get(column));
                }
            }
            // Visible here means the profile marks the column visible or mandatory, since no saved
            // layout row exists for it.
            if ((Boolean) detailRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) { //  No I18N
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));   //  No I18N
                columnObject.put("IS_VISIBLE", true);   //  No I18N
            } else {
                columnObject.put("IS_VISIBLE", false);  //  No I18N
            }
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0)); //  No I18N
            for (Object column : col.getColumns()) {
                if (((String) column).equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {    //  No I18N
                    columnObject.put((String) column, rb.getString((String) col.get((String) column)));
                } else if (((String) column).equalsIgnoreCase("COLUMN_ALIAS")) {    //  No I18N
                    columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));  //  No I18N
                } else {
                    columnObject.put((String) column, col.get((String) column));
                }
            }
            // Same rule as the first pass: a table is recorded once and only for a shown or
            // mandatory column.
            if (!tables.contains((String) col.get("TABLE_NAME"))) {
                if ((Boolean) detailRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) { //  No I18N
                    tables.add((String) col.get("TABLE_NAME"));
                }
            }
            // A column flagged here can replace a DEFAULT_SORT chosen in the first pass, since it
            // is written later.
            if (detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT")) { //  No I18N
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));   //  No I18N
            }
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"),
                    columnObject.optString("COLUMN_ALIAS", columnObject.getString("COLUMN_NAME"))));
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));    //  No I18N
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));  //  No I18N
            // Indexes keep counting from the first pass, so positions stay unique across both
            // passes and still match the array.
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        // All results are written only after both passes; an exception earlier leaves props
        // without these keys and reaches the caller.
        props.put("COLUMN_DETAILS", allColumns);    //  No I18N
        props.put("COLUMN_LIST", addColumns);   //  No I18N
        props.put("VISIBLE_COLUMN_LIST", visibleColumnIds); //  No I18N
        props.put("COLUMN_INDEX_MAP", columnIndexMap);  //  No I18N
        // The Object cast makes org.json store the ArrayList itself instead of converting it into
        // a JSONArray, which is what lets getBaseQuery cast VISIBLE_TABLES back to an ArrayList.
        props.put("VISIBLE_TABLES", (Object) tables);    //  No I18N
    }

    /**
     * Loads the profile's table chain ordered by PRIORITY into TABLE_DETAILS; the array order
     * matters because getFromClause and getBaseQuery treat entry 0 as the FROM table and join each
     * later entry to the one before it. With no rows nothing is written, and those builders then
     * fail on the missing key.
     */
    public static void getProfileTables(JSONObject profileDetails) throws Exception {
        DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables", new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0));    //  No I18N
        if (!tableObj.isEmpty()) {
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});   //  No I18N
            JSONArray tables = new JSONArray();
            Iterator<Row> it = tableObj.getRows("O365ProfileVsTables"); //  No I18N
            while (it.hasNext()) {
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                for (String column : r.getColumns()) {
                    columnDetails.put(column, r.get(column));
                    // BASE_TABLE and KEY_COLUMN come from the row flagged IS_BASE_TABLE, not
                    // necessarily the first row; if several rows carry the flag, the last one in
                    // priority order wins.
                    if (r.get("IS_BASE_TABLE") != null && (Boolean) r.get("IS_BASE_TABLE")) {  //  No I18N
                        profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));  //  No I18N
                        profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));  //  No I18N
                    }
                }
                tables.put(columnDetails);
            }
            profileDetails.put("TABLE_DETAILS", tables);    //  No I18N
        }
    }

    /**
     * Builds criteria from a list of filters. Returns null when the list is null, and logs and
     * throws if any filter fails.
     */
    public static Criteria getFilterCriteria(JSONArray filterContainer, JSONObject auditData) throws Exception {
        // Filters are folded left to right without grouping, so three filters joined by and and
        // then or produce (f0 and f1) or f2.
        Criteria c = null;

        try {
            if (filterContainer != null) {
                // COLUMN_DETAILS must be present even if no filter refers to a column id;
                // COLUMN_INDEX_MAP is optional here, but a filter carrying COLUMN_ID then fails on
                // the null map.
                JSONArray allColumns = auditData.getJSONArray("COLUMN_DETAILS");    //  No I18N
                JSONObject columnIndexMap = auditData.optJSONObject("COLUMN_INDEX_MAP");    //  No I18N
                for (int j = 0; j < filterContainer.length(); j++) {
                    JSONObject filter = filterContainer.getJSONObject(j);
                    // A filter that names a COLUMN_ID is completed from the column details,
                    // overwriting any TABLE_NAME, COLUMN_NAME and COLUMN_TYPE it carried, and the
                    // caller's filter object is modified in place. Filters without COLUMN_ID must
                    // supply the table and column names themselves.
                    if (filter.has("COLUMN_ID")) {  //  No I18N
                        JSONObject column = allColumns.getJSONObject(columnIndexMap.getInt(filter.get("COLUMN_ID").toString()));    //  No I18N
                        filter.put("TABLE_NAME", column.getString("TABLE_NAME"));   //  No I18N
                        filter.put("COLUMN_NAME", column.getString("COLUMN_NAME")); //  No I18N
                        filter.put("COLUMN_TYPE", column.get("COLUMN_TYPE")); //  No I18N
                    }
                    Column column = Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME"));
                    Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;    //  No I18N
                    int filterType = filter.getInt("QUERY_CONSTANT");   //  No I18N
                    // For types 8 and 9 the value is flattened from its JSON array text: an array
                    // of a and b loses its brackets and quotes to become a,b. A value that itself
                    // contains a comma is split along with the rest later.
                    if (filterValue != null && (filterType == 8 || filterType == 9)) {
                        filterValue = filterValue.toString().replace("[", "").replace("]", "").replace("\"", "");   //  No I18N
                    }
                    // The date branch is taken for a COLUMN_TYPE of 4000 or more or a DATETIME
                    // column; the range comes from a DATE_TIME object if present, else from
                    // top-level START_DATE and END_DATE, which read as 0 when missing.
                    if ((filter.has("COLUMN_TYPE") && filter.getLong("COLUMN_TYPE") >= 4000L) || "DATETIME".equalsIgnoreCase(column.getDataType())) { //  No I18N
                        JSONObject dateArray = filter.has("DATE_TIME") ? filter.getJSONObject("DATE_TIME") : new JSONObject().put("START_DATE", filter.optLong("START_DATE")).put("END_DATE", filter.optLong("END_DATE")); //  No I18N
                        // Types 7 and 5 compare against a single instant, the UTC date of
                        // START_DATE; END_DATE is not used.
                        if (filterType == 7 || filterType == 5) {
                            filterValue = TimeZoneHandler.getUTCDate(dateArray.optLong("START_DATE"));
                        } else if (filterType == 0 || filterType == 1) {
                            // Types 0 and 1 on a date column are switched to 14 and 15 with a
                            // start and end date pair. When start equals end, the end moves
                            // forward by 86400000 ms, one day: a start and end of 1000 become 1000
                            // and 86401000.
                            filterType = filterType == 0 ? 14 : 15;
                            if (Long.valueOf(dateArray.optLong("START_DATE")).equals(dateArray.optLong("END_DATE"))) {   //  No I18N
                                dateArray.put("END_DATE", dateArray.optLong("END_DATE") + 86400000L);    //  No I18N
                            }
                            filterValue = new Date[]{TimeZoneHandler.getUTCDate(dateArray.optLong("START_DATE")), TimeZoneHandler.getUTCDate(dateArray.optLong("END_DATE"))};  //  No I18N
                        } else {
                            // For other types the constant is kept, and START_DATE and END_DATE
                            // are read only after dateArray has gone through
                            // setRelativeTimePeriod.
                            com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateArray);
                            filterValue = new Date[]{TimeZoneHandler.getUTCDate(dateArray.optLong("START_DATE")), TimeZoneHandler.getUTCDate(dateArray.optLong("END_DATE"))};
                        }
                    } else if (filterValue != null && (filterType == 8 || filterType == 9)) {
                        // Reached only for non-date columns; the flattened text from above is
                        // split on commas into a String array, so a,b becomes the two values a and
                        // b.
                        String[] values = filterValue.toString().split(",");    //  No I18N
                        filterValue = values;
                    } else if (filterValue != null && (filterType == 2 || filterType == 3)) {
                        // Types 2 and 3 wrap the text in asterisks, so abc becomes *abc*, before
                        // it reaches Criteria.
                        filterValue = "*" + filterValue.toString() + "*";   //  No I18N
                    }else if(filterType == 16 || filterType == 17){
                        if(filter.has("COLUMN_TYPE") && filter.getLong("COLUMN_TYPE") >= 2000L && filter.getLong("COLUMN_TYPE") < 3000L) {   //  No I18N
                            filterValue = new String[]{"", "-", null};    //  No I18N
                            filterType = filterType == 16 ? 8 : 9;
                        }
                        else {
                            filterValue = null; 
                            filterType = filterType == 16 ? 0 : 1;   //  No I18N
                        }
                    }
                    // Only the first filter starts the chain, whatever its FILTER_CONDITION. Later
                    // filters join with and when FILTER_CONDITION equals the Integer 0 and with or
                    // for any other value; a missing FILTER_CONDITION makes opt return null, and
                    // the call on it throws, which is logged and rethrown below.
                    if (j == 0) {
                        c = new Criteria(column, filterValue, filterType, false);
                    } else {
                        if (filter.opt("FILTER_CONDITION").equals(0)) {  //  No I18N
                            c = c.and(new Criteria(column, filterValue, filterType, false));
                        } else {
                            c = c.or(new Criteria(column, filterValue, filterType, false));
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
        return c;
    }

    /**
     * Builds an and of one criteria per SEARCH_DATA entry, where each key is a COLUMN_ID string
     * resolved through COLUMN_INDEX_MAP. Plain columns use constant 12 with the raw value; date
     * columns expect START_DATE and END_DATE, turned into a UTC date pair with constant 14. A key
     * missing from the index map throws, and since the exception is only logged, the criteria
     * built from earlier keys is returned.
     */
    public static Criteria getSearchCriteria(JSONObject searchData, JSONObject profileDetails){
        Criteria c = null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
            Iterator<String> it = searchData.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(key));
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),
                        columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))); //  No I18N
                int queryConstant = 12;
                Object val =null;
                if(columnObj.getLong("COLUMN_TYPE") >= 4000L ||    //  No I18N
						"DATETIME".equalsIgnoreCase(column.getDataType())) {    //  No I18N
					// The value is parsed from its string form, so it may arrive as a JSON object
					// or as JSON text; a missing START_DATE or END_DATE reads as 0.
					JSONObject value = new JSONObject(searchData.get(key).toString());
                    val = new Date[]{TimeZoneHandler.getUTCDate(value.optLong("START_DATE")), TimeZoneHandler.getUTCDate(value.optLong("END_DATE"))};
                    queryConstant = 14;
				}
				else{
                    val = searchData.get(key);
                }
                if (c == null) {
                    c = new Criteria(column, val, queryConstant, false);
                } else {
                    c = c.and(new Criteria(column, val, queryConstant, false));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }

    /**
     * Combines one criteria per UI component with and. A BUSINESS_HOURS component contributes only
     * when BUSINESS_HOUR_ENABLED is set, and first copies its IS_BUSINESS_HOURS choice into
     * profileDetails, because getBusinessHoursCriteria reads that key from there. Any other
     * component builds a date range for date or timestamp columns, or a null-valued criteria with
     * constant 0 otherwise. On an exception the components combined so far are returned.
     */
    public static Criteria getUIComponentCriteria(JSONArray uiCOmponents, JSONObject profileDetails){
        Criteria compCrit = null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            for (int k = 0; k < uiCOmponents.length(); k++) {
                JSONObject component = uiCOmponents.getJSONObject(k);
                JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(component.get("COLUMN_ID").toString())); //  No I18N
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));  //  No I18N
                Object filVal = null;
                Criteria c = null;
                if (component.optBoolean("BUSINESS_HOURS")) {   //  No I18N
                    if (component.optBoolean("BUSINESS_HOUR_ENABLED")) {    //  No I18N
                        profileDetails.put("IS_BUSINESS_HOURS", component.optBoolean("IS_BUSINESS_HOURS"));
                        c = getBusinessHoursCriteria(profileDetails, column);
                    }
                } else {
                    int queryConstant = 0;
                    if (columnObj.getLong("COLUMN_TYPE") >= 4000L ||
                        "DATETIME".equalsIgnoreCase(column.getDataType()) || "TIMESTAMP".equalsIgnoreCase(column.getDataType())) {  //  No I18N
                        // defaults: from start of the day 30 days ago to one day ahead
                        Long st = profileDetails.optLong("START_TIME", (System.currentTimeMillis()/86400000L)*86400000L - 2592000000L);    //  No I18N
                        // The 30-day start above floors to an epoch day boundary, midnight UTC: a
                        // clock of 1700000123456 floors to 1699920000000, and subtracting
                        // 2592000000 gives 1697328000000. The end default is the current time plus
                        // one day.
                        Long et = profileDetails.optLong("END_TIME", System.currentTimeMillis() + 86400000L);  //  No I18N
                        // Times set on the component win over START_TIME and END_TIME on the
                        // profile, which win over the computed defaults.
                        Long sTime = component.optLong("START_TIME", st);   //  No I18N
                        Long eTime = component.optLong("END_TIME", et); //  No I18N
                        // These times go through getDBTime, while filter, search and rule criteria
                        // use getUTCDate.
                        filVal = new Date[]{TimeZoneHandler.getDBTime(sTime), TimeZoneHandler.getDBTime(eTime)};
                        queryConstant = 14;
                    }
                    c = new Criteria(column, filVal, queryConstant);
                }
                if (c != null) {
                    compCrit = compCrit != null ? compCrit.and(c) : c;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return compCrit;
    }

    /**
     * Matches targetColumn (constant 8) against the USER_PRINCIPAL_NAME values of the report
     * profile's USERS targets, or against the EMAIL_ADDRESS of members of the groups chosen as
     * GROUPS targets. With castColumn the selected names and emails pass through
     * DBUtil.getSubStringColumn with @, while targetColumn itself is left unchanged. An exception
     * is logged and yields null, or only the user part if it occurs after that part is built.
     */
    public static Criteria getTargetCriteria(JSONObject profileDetails, Column targetColumn, boolean castColumn) {
        Criteria c = null;
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget")); //  No I18N
            Criteria subQeuryCriteria = new Criteria(Column.getColumn("O365ReportProfileVsTarget", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0); //  No I18N
            subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_TYPE"), "USERS", 0)); //  No I18N
            subQuery.setCriteria(subQeuryCriteria);

            if (castColumn) {
                subQuery.addSelectColumn(DBUtil.getSubStringColumn(Column.getColumn("O365ReportProfileVsTarget", "USER_PRINCIPAL_NAME"), "@")); //  No I18N
            } else {
                subQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "USER_PRINCIPAL_NAME")); //  No I18N
            }
            DerivedColumn dc = new DerivedColumn("MAILBOX_OWNER_UPN", subQuery);    //  No I18N
            c = new Criteria(targetColumn, (Object) dc, 8);

            // The group part nests two subqueries: the selected group OBJECT_IDs feed a GROUP_ID
            // match on O365GroupMembers, whose member emails are then matched against
            // targetColumn.
            SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsTarget")); //  No I18N
            Criteria subQeuryCriteria2 = new Criteria(Column.getColumn("O365ReportProfileVsTarget", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0); //  No I18N
            subQeuryCriteria2 = subQeuryCriteria2.and(new Criteria(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_TYPE"), "GROUPS", 0)); //  No I18N
            memberQuery.setCriteria(subQeuryCriteria2);
            memberQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsTarget", "OBJECT_ID")); //  No I18N
            DerivedColumn dc3 = new DerivedColumn("SELECTED_MEMBERS", memberQuery); //  No I18N

            SelectQuery memberQueryFinal = new SelectQueryImpl(Table.getTable("O365GroupMembers"));  //  No I18N
            Criteria subQeuryCriteria3 = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), dc3, 8);    //  No I18N
            if (castColumn) {
                memberQueryFinal.addSelectColumn(DBUtil.getSubStringColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"), "@")); //  No I18N
            } else {
                memberQueryFinal.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));    //  No I18N
            }
            memberQueryFinal.setCriteria(subQeuryCriteria3);
            DerivedColumn dc4 = new DerivedColumn("MEMBERS", memberQueryFinal); //  No I18N

            c = c.or(new Criteria(targetColumn, (Object) dc4, 8)); //  No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }

    /**
     * Same shape as getTargetCriteria, but the user and group selections come from
     * O365ReportProfileVsCaller and are matched against callerColumn.
     */
    public static Criteria getCallerCriteria(JSONObject profileDetails, Column callerColumn, boolean castColumn) {
        Criteria c = null;
        try {
            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("O365ReportProfileVsCaller")); //  No I18N
            c = new Criteria(Column.getColumn("O365ReportProfileVsCaller", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0); //  No I18N
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_TYPE"), "USERS", 0)); //  No I18N
            // setCriteria runs before c is reassigned, so the subquery keeps the profile-and-USERS
            // criteria while c becomes the outer match on callerColumn.
            subQuery2.setCriteria(c);
            if (castColumn) {
                subQuery2.addSelectColumn(DBUtil.getSubStringColumn(Column.getColumn("O365ReportProfileVsCaller", "USER_PRINCIPAL_NAME"), "@")); //  No I18N

            } else {
                subQuery2.addSelectColumn(Column.getColumn("O365ReportProfileVsCaller", "USER_PRINCIPAL_NAME"));   //  No I18N              
            }
            DerivedColumn dc2 = new DerivedColumn("USER_ID", subQuery2);    //  No I18N
            c = new Criteria(callerColumn, (Object) dc2, 8);

            SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileVsCaller")); //  No I18N
            Criteria subQeuryCriteria2 = new Criteria(Column.getColumn("O365ReportProfileVsCaller", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0); //  No I18N
            subQeuryCriteria2 = subQeuryCriteria2.and(new Criteria(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_TYPE"), "GROUPS", 0)); //  No I18N
            memberQuery.setCriteria(subQeuryCriteria2);
            memberQuery.addSelectColumn(Column.getColumn("O365ReportProfileVsCaller", "OBJECT_ID")); //  No I18N
            DerivedColumn dc3 = new DerivedColumn("SELECTED_MEMBERS", memberQuery); //  No I18N

            SelectQuery memberQueryFinal = new SelectQueryImpl(Table.getTable("O365GroupMembers"));  //  No I18N
            Criteria subQeuryCriteria3 = new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), dc3, 8);    //  No I18N
            if (castColumn) {
                memberQueryFinal.addSelectColumn(DBUtil.getSubStringColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"), "@")); //  No I18N
            } else {
                memberQueryFinal.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));    //  No I18N
            }
            memberQueryFinal.setCriteria(subQeuryCriteria3);
            DerivedColumn dc4 = new DerivedColumn("MEMBERS", memberQueryFinal); //  No I18N

            c = c.or(new Criteria(callerColumn, (Object) dc4, 8)); //  No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }

    /**
     * Loads tables and columns, then builds a plain or grouped select through getBaseQuery; no
     * criteria or sort is applied, and any failure is logged and gives null.
     */
    public static SelectQuery getProfileQuery(JSONObject profileDetails) {
        SelectQuery sq = null;
        try {
            getProfileTables(profileDetails);
            fillProfileColumnDetails(profileDetails);
            sq = getBaseQuery(profileDetails);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sq;
    }

    /**
     * Builds only the join chain and adds the caller's SELECT_COLUMNS, which must be an ArrayList
     * of Column stored as a plain object; no criteria or sort is added. If SELECT_COLUMNS is
     * missing, the join-only query built so far is returned after the error is logged.
     */
    public static SelectQuery getScheduleProfileQuery(JSONObject profileDetails) {
        SelectQuery sq = null;
        try {
            getProfileTables(profileDetails);
            fillProfileColumnDetails(profileDetails);

            sq = getFromClause(profileDetails);
            sq.addSelectColumns((ArrayList<Column>) profileDetails.get("SELECT_COLUMNS"));

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sq;
    }
    /**
     * Runs the full pipeline for one view: ProfileHandler.getProfileDetails, getUIComponents when
     * UI_COMPONENTS is absent, ALL_COLUMNS forced off so the saved layout applies, tables,
     * columns, getViewDetails when VIEW_ID is present, joins, criteria, select or group-by
     * columns, and a sort. The DBQuery carries the SelectQuery, base table, group-by flag and
     * sort. Column display names use the default bundle; rb only labels the count column. Failures
     * are logged and the DBQuery built so far is returned, possibly without a query.
     */
    public static DBQuery getProfileQuery(JSONObject profileDetails, ADSResourceBundle rb) {
        DBQuery dbQuery = null;
        try {
            SelectQuery sq = null;
            ProfileHandler.getProfileDetails(profileDetails);
            if (!profileDetails.has("UI_COMPONENTS")) { //  No I18N
                ProfileHandler.getUIComponents(profileDetails);
            }
            profileDetails.put("ALL_COLUMNS", false);
            dbQuery = new DBQuery();
            getProfileTables(profileDetails);
            fillProfileColumnDetails(profileDetails);
            if (profileDetails.has("VIEW_ID")) {
                ProfileHandler.getViewDetails(profileDetails);
            }
            sq = getFromClause(profileDetails);

            Criteria filterCriteria = getProfileCriteria(profileDetails);
            // The account filter is always added on the base table's O365_ACCOUNT_ID, using the
            // default account when none is given, so the query is confined to one account.
            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
            filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
            if (filterCriteria != null) {
                sq.setCriteria(filterCriteria);
            }
            dbQuery.setBaseTable(profileDetails.getString("BASE_TABLE"));
            ArrayList<Column> columns;
            // For summary and graph views the group-by columns double as the select list;
            // addGroupByClause adds the count column's metadata, but no COUNT expression is added
            // to sq here.
            if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
                columns = addGroupByClause(profileDetails, rb);
                dbQuery.setGroupBy(true);
                dbQuery.setGroupByColumns(columns);
            } else {
                columns = addSelectColumns(profileDetails);
            }
            // A sort is set only when the DBQuery has none. If getSortColumn yields nothing, the
            // first select column is used with true as the sort flag; with no columns at all
            // get(0) throws and the DBQuery is returned without a query.
            if(dbQuery.getSortColumns().size()<=0){
                SortColumn sortColumn = getSortColumn(profileDetails);
                sortColumn = sortColumn == null ? new SortColumn(columns.get(0), true) : sortColumn;
                dbQuery.setSortColumn(sortColumn);
            }
            sq.addSelectColumns(columns);
            dbQuery.setQuery(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dbQuery;
    }

    /**
     * Variant of the pipeline above that loads columns with fillGraphColumnDetails when GRAPH_VIEW
     * is set and sets no sort column; the other steps run in the same order.
     */
    public static DBQuery getProfileGraphQuery1(JSONObject profileDetails, ADSResourceBundle rb) {
        DBQuery dbQuery = null;
        try {
            SelectQuery sq = null;
            ProfileHandler.getProfileDetails(profileDetails);
            if (!profileDetails.has("UI_COMPONENTS")) { //  No I18N
                ProfileHandler.getUIComponents(profileDetails);
            }
            profileDetails.put("ALL_COLUMNS", false);
            dbQuery = new DBQuery();
            getProfileTables(profileDetails);
            if (profileDetails.optBoolean("GRAPH_VIEW")) {
                fillGraphColumnDetails(profileDetails);
            } else {
                fillProfileColumnDetails(profileDetails);
            }
            if (profileDetails.has("VIEW_ID")) {
                ProfileHandler.getViewDetails(profileDetails);
            }
            sq = getFromClause(profileDetails);

            Criteria filterCriteria = getProfileCriteria(profileDetails);
            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
            filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;
            if (filterCriteria != null) {
                sq.setCriteria(filterCriteria);
            }

            dbQuery.setBaseTable(profileDetails.getString("BASE_TABLE"));
            ArrayList<Column> columns;
            if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
                columns = addGroupByClause(profileDetails, rb);
                dbQuery.setGroupBy(true);
                dbQuery.setGroupByColumns(columns);
            } else {
                columns = addSelectColumns(profileDetails);
            }
            sq.addSelectColumns(columns);

            dbQuery.setQuery(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dbQuery;
    }

    /**
     * Graph counterpart of getProfileQuery: graph column metadata followed by getBaseQuery, which
     * groups and counts when GRAPH_VIEW is set.
     */
    public static SelectQuery getGraphQuery(JSONObject profileDetails) {
        SelectQuery sq = null;
        try {
            getProfileTables(profileDetails);
            fillGraphColumnDetails(profileDetails);
            sq = getBaseQuery(profileDetails);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sq;
    }

    /**
     * Default-bundle overload; in the graph fill the bundle translates only the CLIENT_VALUE of
     * second-pass columns.
     */
    private static void fillGraphColumnDetails(JSONObject props) throws Exception {
        fillGraphColumnDetails(props, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Graph counterpart of fillProfileColumnDetails with a narrower rule set: hidden columns are
     * not filtered out, ALL_COLUMNS does not force visibility, first-pass display names stay
     * untranslated, and no sort or event-date settings are taken from a saved layout. It adds
     * GRAPH_COLUMNS, the ids of columns flagged DEFAULT_COUNT, and writes no VISIBLE_COLUMN_LIST.
     */
    private static void fillGraphColumnDetails(JSONObject props, ADSResourceBundle rb) throws Exception {
        JSONArray allColumns = new JSONArray();
        Long userId = props.has("LOGIN_ID") ? props.getLong("LOGIN_ID") : props.optLong("USER_ID", (AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId()));

        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1); //  No I18N
        sq.addJoin(columnjoin);
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), props.get("PROFILE_ID"), 0);  //  No I18N
        if (!props.optBoolean("ALL_COLUMNS") && props.has("REPORT_PROFILE_ID")) {
            Criteria c1 = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), props.get("REPORT_PROFILE_ID"), 0);  //  No I18N
            c1 = c1.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), 0));  //  No I18N
            c1 = c1.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));  //  No I18N
            Join profileColumn = new Join("O365ProfileColumnDetails", "O365ReportProfileCustomColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);    //  No I18N
            profileColumn.setCriteria(c1);
            sq.addJoin(profileColumn);
            sq.addSelectColumn(Column.getColumn("O365ReportProfileCustomColumns", "*"));
        }
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));  //  No I18N
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));  //  No I18N
        sq.setCriteria(c);
        DataObject profileInfo = CommonUtil.getPersistence().get(sq);
        String table = "O365ProfileVsColumns";  //  No I18N
        // Chooses the ordering table the same way as fillProfileColumnDetails: the saved layout
        // when its size is not -1, else the profile order.
        if (profileInfo.size("O365ReportProfileCustomColumns") != -1) {
            profileInfo.sortRows("O365ReportProfileCustomColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true)});    //  No I18N
            table = "O365ReportProfileCustomColumns"; //  No I18N
        } else {
            profileInfo.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true)});   //  No I18N
        }
        Iterator<Row> it = profileInfo.getRows(table);
        int indx = 0;
        JSONObject columnIndexMap = new JSONObject();
        ArrayList<String> tables = new ArrayList<>();
        ArrayList<Column> addColumns = new ArrayList<>();
        JSONArray visibleColumnIds = new JSONArray();
        JSONArray graphColumnIds = new JSONArray();
        ArrayList ids = new ArrayList();
        while (it.hasNext()) {
            Row visibleRow = it.next();
            Row detailRow = null;
            if (table.equalsIgnoreCase("O365ProfileVsColumns")) {  //  No I18N
                detailRow = visibleRow;
            } else {
                detailRow = profileInfo.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0)); //  No I18N

            }
            JSONObject columnObject = new JSONObject();
            List keys = detailRow.getColumns();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String column = (String) iterator.next();
                columnObject.put(column, detailRow.get(column));
            }
            // Columns flagged DEFAULT_COUNT become GRAPH_COLUMNS, which the select builders read
            // as the column list when GRAPH_VIEW is set.
            if (detailRow.get("DEFAULT_COUNT") != null && (Boolean) detailRow.get("DEFAULT_COUNT")) {
                graphColumnIds.put(detailRow.get("COLUMN_ID"));
            }
            if ((Boolean) visibleRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) {    //  No I18N
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));   //  No I18N
                columnObject.put("IS_VISIBLE", true);   //  No I18N
            } else {
                columnObject.put("IS_VISIBLE", false);  //  No I18N
            }
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0)); //  No I18N
            for (Object column : col.getColumns()) {
                columnObject.put((String) column, col.get((String) column));
            }
            if (!tables.contains((String) col.get("TABLE_NAME"))) { //  No I18N
                if ((Boolean) visibleRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) { //  No I18N
                    tables.add((String) col.get("TABLE_NAME")); //  No I18N
                }
            }
            if (detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT")) { //  No I18N
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));   //  No I18N
            }
            // The query Column takes the raw COLUMN_ALIAS or the bare name before COLUMN_ALIAS is
            // overwritten just below with TABLE_NAME/COLUMN_NAME, so COLUMN_LIST and
            // COLUMN_DETAILS can hold different aliases for the same column.
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"),
                    columnObject.optString("COLUMN_ALIAS", columnObject.getString("COLUMN_NAME"))));
            ids.add(detailRow.get("COLUMN_ID"));    //  No I18N
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));    //  No I18N
            columnObject.put("COLUMN_ALIAS", columnObject.getString("TABLE_NAME") + "/" + columnObject.getString("COLUMN_NAME"));    //  No I18N
            // CLIENT_VALUE here is the untranslated COLUMN_DISPLAY_NAME, unlike the second pass,
            // which translates it through rb.
            columnObject.put("CLIENT_VALUE", columnObject.get("COLUMN_DISPLAY_NAME"));  //  No I18N
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        if (ids.size() > 0) {
            c = new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9); //  No I18N
        } else {
            c = null;
        }

        // Second-pass rows use profile-level visibility only, as in fillProfileColumnDetails, and
        // indexes continue from the first pass.
        Iterator<Row> leftColumns = profileInfo.getRows("O365ProfileVsColumns", c); //  No I18N
        while (leftColumns.hasNext()) {
            Row detailRow = leftColumns.next();
            JSONObject columnObject = new JSONObject();
            List keys = detailRow.getColumns();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String column = (String) iterator.next();
                columnObject.put(column, detailRow.get(column));
            }
            if ((Boolean) detailRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) { //  No I18N
                visibleColumnIds.put(detailRow.get("COLUMN_ID"));   //  No I18N
                columnObject.put("IS_VISIBLE", true);   //  No I18N
            } else {
                columnObject.put("IS_VISIBLE", false);  //  No I18N
            }
            Row col = profileInfo.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0)); //  No I18N
            for (Object column : col.getColumns()) {
                columnObject.put((String) column, col.get((String) column));
            }
            if (!tables.contains((String) col.get("TABLE_NAME"))) { //  No I18N
                if ((Boolean) detailRow.get("IS_VISIBLE") || (Boolean) detailRow.get("IS_MANDATORY")) { //  No I18N
                    tables.add((String) col.get("TABLE_NAME")); //  No I18N
                }
            }
            if (detailRow.get("DEFAULT_SORT") != null && (Boolean) detailRow.get("DEFAULT_SORT")) { //  No I18N
                props.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));   //  No I18N

            }
            addColumns.add(Column.getColumn(columnObject.getString("TABLE_NAME"), columnObject.getString("COLUMN_NAME"),
                    columnObject.optString("COLUMN_ALIAS", columnObject.getString("COLUMN_NAME"))));
            columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));    //  No I18N
            columnObject.put("CLIENT_VALUE", rb.getString((String) columnObject.get("COLUMN_DISPLAY_NAME")));  //  No I18N
            columnObject.put("COLUMN_ALIAS", columnObject.getString("TABLE_NAME") + "/" + columnObject.getString("COLUMN_NAME"));    //  No I18N
            columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), indx);
            columnObject.put("COLUMN_INDEX", indx++);
            allColumns.put(columnObject);
        }
        props.put("COLUMN_DETAILS", allColumns);    //  No I18N
        props.put("COLUMN_LIST", addColumns);   //  No I18N
        props.put("GRAPH_COLUMNS", graphColumnIds); //  No I18N
        props.put("COLUMN_INDEX_MAP", columnIndexMap);  //  No I18N
        props.put("VISIBLE_TABLES", (Object) tables);    //  No I18N
        // The full props object is logged at FINE level.
        logger.log(Level.FINE, props.toString());
    }

    /**
     * Default-bundle overload; the bundle only labels the count column in grouped views.
     */
    public static SelectQuery getBaseQuery(JSONObject profileDetails) {
        return getBaseQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds only the FROM part: entry 0 of TABLE_DETAILS is the FROM table, and each later entry
     * is joined to the entry before it from the previous KEY_COLUMN to its own KEY_COLUMN with its
     * JOIN_TYPE. Tables A key X, B key Y and C key Z give A.X to B.Y and B.Y to C.Z. On an error
     * the query built so far, or null, is returned.
     */
    public static SelectQuery getFromClause(JSONObject profileDetails) {
        SelectQuery sq = null;
        try {
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            JSONObject baseTable = tables.getJSONObject(0);
            String prevTable = baseTable.getString("TABLE_NAME");
            Table table = Table.getTable(prevTable, prevTable);
            sq = new SelectQueryImpl(table);
            String prevColumn = baseTable.getString("KEY_COLUMN");
            for (int i = 1; i < tables.length(); i++) {
                JSONObject tableObj = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable), Table.getTable(tableObj.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{tableObj.getString("KEY_COLUMN")}, tableObj.getInt("JOIN_TYPE"));   //  No I18N
                sq.addJoin(join);
                prevTable = tableObj.getString("TABLE_NAME");
                prevColumn = tableObj.getString("KEY_COLUMN");  //  No I18N
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sq;
    }

    /**
     * Chooses the column list by view: VIEW_COLUMNS for summary, GRAPH_COLUMNS for graph,
     * VISIBLE_COLUMN_LIST otherwise. Entries are either ids resolved through COLUMN_INDEX_MAP or
     * objects with TABLE_NAME and COLUMN_NAME, matched by a linear scan of COLUMN_DETAILS; an
     * unmatched object leaves columnObj null and the call throws to the caller.
     */
    public static ArrayList<Column> addSelectColumns(JSONObject profileDetails) throws Exception {
        JSONArray newColumns = new JSONArray();
        ArrayList<String> visibleColumns = new ArrayList<>();
        JSONArray visibleIds;

        if (profileDetails.optBoolean("SUMMARY_VIEW")) {    //  No I18N
            visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");   //  No I18N
        } else if (profileDetails.optBoolean("GRAPH_VIEW")) {   //  No I18N
            visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");  //  No I18N
        } else {
            visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");    //  No I18N
        }
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
        ArrayList<Column> selectColumns = new ArrayList<>();
        for (int i = 0; i < visibleIds.length(); i++) {
            JSONObject columnObj = null;
            // Object entries appear once column objects have been stored back under GRAPH_COLUMNS,
            // which this method itself does at the end, so a second call in graph view takes this
            // path.
            if (visibleIds.optJSONObject(i) != null) {
                for (int k = 0; k < allColumns.length(); k++) {
                    JSONObject col = allColumns.getJSONObject(k);
                    if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME"))  //  No I18N
                            && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) { //  No I18N
                        columnObj = col;
                        break;
                    }
                }
            } else {
                columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
            }

            Long columnType = columnObj.getLong("COLUMN_TYPE");
            // Column types from 2300 up to 2399 are selected through a MAX_VARCHAR function typed
            // VARCHAR and given the column's alias, so the result keeps the name a plain column
            // would have.
            if (columnType >= 2300L && columnType < 2400L) {
                Function column = Column.createFunction("MAX_VARCHAR", Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")))); //  No I18N
                column.setType(Types.VARCHAR);
                column.setColumnAlias(columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))); //  No I18N
                selectColumns.add(column);
            } else {
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                        columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
                selectColumns.add(column);
            }

            newColumns.put(columnObj);
            visibleColumns.add(columnObj.getString("COLUMN_NAME")); //  No I18N
        }
        // The same JSONArray instance is stored under three keys, so a change made through one key
        // shows under the others; in graph view this replaces the id list in GRAPH_COLUMNS with
        // column objects.
        profileDetails.put("SUMMARY_COLUMNS", newColumns);  //  No I18N
        profileDetails.put("SELECTED_COLUMNS", newColumns); //  No I18N
        profileDetails.put("GRAPH_COLUMNS", newColumns);    //  No I18N
        profileDetails.put("VISIBLE_COLUMNS", visibleColumns);  //  No I18N
        return selectColumns;
    }

    /**
     * Picks columns like addSelectColumns and returns the expressions to group by, which callers
     * also use as the select list. Columns of type 4000 or more or DATETIME are grouped as a CAST
     * to DATE that keeps the column alias, so values from the same date fall into one group. It
     * then appends metadata for a count column and sets DEFAULT_SORT to -1.
     */
    public static ArrayList<Column> addGroupByClause(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
        JSONArray newColumns = new JSONArray();
        ArrayList<String> visibleColumns = new ArrayList<>();
        JSONArray visibleIds;

        if (profileDetails.optBoolean("SUMMARY_VIEW")) {    //  No I18N
            visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");   //  No I18N
        } else if (profileDetails.optBoolean("GRAPH_VIEW")) {   //  No I18N
            visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");  //  No I18N
        } else {
            visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");    //  No I18N
        }
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
        ArrayList<Column> selectColumns = new ArrayList<>();
        for (int i = 0; i < visibleIds.length(); i++) {
            JSONObject columnObj = null;
            if (visibleIds.optJSONObject(i) != null) {
                for (int k = 0; k < allColumns.length(); k++) {
                    JSONObject col = allColumns.getJSONObject(k);
                    if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME"))
                            && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
                        columnObj = col;
                        break;
                    }
                }
            } else {
                columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
            }

            Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                    columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
            newColumns.put(columnObj);
            selectColumns.add(column);
            visibleColumns.add(columnObj.getString("COLUMN_NAME")); //  No I18N
        }
        ArrayList<Column> groupBycolumns = new ArrayList<>();
        for (int i = 0; i < newColumns.length(); i++) {
            JSONObject columnObj = newColumns.getJSONObject(i);
            Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                    columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
            if (columnObj.getLong("COLUMN_TYPE") < 4000L && !"DATETIME".equalsIgnoreCase(column.getDataType())) {    //  No I18N
                groupBycolumns.add(column);
            } else {
                Function selCol = Column.createFunction("CAST", column, new Function.ReservedParameter("DATE")); //  No I18N
                selCol.setType(Types.DATE);
                selCol.setColumnAlias(column.getColumnAlias());

                groupBycolumns.add(selCol);

            }
        }

        // The count column has no real table: COLUMN_ID -1, TABLE_NAME COUNT_COLUMN, type 2000 and
        // index 99; it exists only in this metadata, and COLUMN_INDEX_MAP has no entry for it.
        JSONObject countColumnDetails = new JSONObject();
        countColumnDetails.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.count"));
        countColumnDetails.put("COLUMN_NAME", "COUNT_COLUMN");
        countColumnDetails.put("COLUMN_ALIAS", "COUNT_COLUMN");
        countColumnDetails.put("CLIENT_NAME", "COUNT_COLUMN");
        countColumnDetails.put("SERVER_NAME", "*");
        countColumnDetails.put("COLUMN_TYPE", 2000L);
        countColumnDetails.put("TABLE_NAME", "COUNT_COLUMN");
        countColumnDetails.put("IS_VISIBLE", true);
        countColumnDetails.put("COLUMN_INDEX", 99L);
        countColumnDetails.put("COLUMN_ID", -1L);
        newColumns.put(countColumnDetails);
        visibleColumns.add("COUNT_COLUMN");
        // DEFAULT_SORT -1 steers getSortColumn: in summary and graph views without a SORT_COLUMN
        // the sort is COUNT(*), and in other views -1 falls back to the first visible column.
        profileDetails.put("DEFAULT_SORT", -1L);
       
   
        profileDetails.put("SUMMARY_COLUMNS", newColumns);  //  No I18N
        profileDetails.put("SELECTED_COLUMNS", newColumns); //  No I18N
        profileDetails.put("GRAPH_COLUMNS", newColumns);    //  No I18N
        profileDetails.put("VISIBLE_COLUMNS", visibleColumns);  //  No I18N
        return groupBycolumns;
    }
    /**
     * One-step builder that combines the join chain of getFromClause with the column choice of
     * addSelectColumns. For summary and graph views it adds COUNT(*) aliased COUNT_COLUMN, selects
     * and groups by the chosen columns with date columns cast to DATE, stores the count column
     * under COUNT_SORT and appends its metadata; otherwise it selects the chosen columns, using
     * MAX_VARCHAR for types 2300 to 2399. Errors are logged and the partly built query is
     * returned.
     */
    public static SelectQuery getBaseQuery(JSONObject profileDetails, ADSResourceBundle rb) {
        SelectQuery sq = null;
        try {
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            JSONObject baseTable = tables.getJSONObject(0);
            String prevTable = baseTable.getString("TABLE_NAME");
            Table table = Table.getTable(prevTable, prevTable);
            sq = new SelectQueryImpl(table);
            String prevColumn = baseTable.getString("KEY_COLUMN");
            ArrayList<String> visibleTables = (ArrayList<String>) profileDetails.get("VISIBLE_TABLES");
            JSONArray newColumns = new JSONArray();
            ArrayList<String> visibleColumns = new ArrayList<>();
            // View details are loaded before the column list is chosen, so the summary and graph
            // flags and lists are read after that call.
            if(profileDetails.has("VIEW_ID")){
                ProfileHandler.getViewDetails(profileDetails);
            }
            JSONArray visibleIds;
            
            if (profileDetails.optBoolean("SUMMARY_VIEW")) {    //  No I18N
                visibleIds = profileDetails.getJSONArray("VIEW_COLUMNS");   //  No I18N
            } else if (profileDetails.optBoolean("GRAPH_VIEW")) {   //  No I18N
                visibleIds = profileDetails.getJSONArray("GRAPH_COLUMNS");  //  No I18N
            } else {
                visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");    //  No I18N
            }

            for (int i = 1; i < tables.length(); i++) {
                JSONObject tableObj = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable), Table.getTable(tableObj.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{tableObj.getString("KEY_COLUMN")}, tableObj.getInt("JOIN_TYPE")); //  No I18N
                sq.addJoin(join);
                prevTable = tableObj.getString("TABLE_NAME");
                prevColumn = tableObj.getString("KEY_COLUMN");  //  No I18N
            }
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
            ArrayList<Column> selectColumns = new ArrayList<>();
            for (int i = 0; i < visibleIds.length(); i++) {
                JSONObject columnObj = null;
                // Same id-or-object rule as addSelectColumns; an unmatched object makes the build
                // fail, which is logged here.
                if(visibleIds.optJSONObject(i) != null){
                    for(int k = 0; k < allColumns.length(); k++){
                        JSONObject col = allColumns.getJSONObject(k);
                        if(col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) //  No I18N
                                    && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))){ //  No I18N
                            columnObj = col;
                            break;
                        }
                    }
                }else{
                    columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                }
                
                Long columnType = columnObj.getLong("COLUMN_TYPE");
                if (columnType >= 2300L && columnType < 2400L) {
                    Function column = Column.createFunction("MAX_VARCHAR", Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")))); //  No I18N
                    column.setType(Types.VARCHAR);
                    column.setColumnAlias(columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))); //  No I18N
                    selectColumns.add(column);
                } else {
                    Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                            columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
                    selectColumns.add(column);
                }

                newColumns.put(columnObj);
                visibleColumns.add(columnObj.getString("COLUMN_NAME")); //  No I18N
            }
            
            // In grouped views the MAX_VARCHAR wrapping built above is not used; the group-by
            // expressions take the place of the plain select list.
            if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
                ArrayList<Column> groupBycolumns = new ArrayList<>();
                for (int i = 0; i < newColumns.length(); i++) {
                    JSONObject columnObj = newColumns.getJSONObject(i);
                    Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                            columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
                    if (columnObj.getLong("COLUMN_TYPE") < 4000L && !"DATETIME".equalsIgnoreCase(column.getDataType())) {    //  No I18N
                        groupBycolumns.add(column);
                    } else {
                        Function selCol = Column.createFunction("CAST", column, new Function.ReservedParameter("DATE")); //  No I18N
                        selCol.setType(Types.DATE);
                        selCol.setColumnAlias(column.getColumnAlias());

                        groupBycolumns.add(selCol);

                    }
                }
                // COUNT(*) is added before the group-by columns, so it comes first in the select
                // list.
                Column countColumn = Column.getColumn(null, "*").count();   //  No I18N
                countColumn.setColumnAlias("COUNT_COLUMN"); //  No I18N
                sq.addSelectColumn(countColumn);

                JSONObject countColumnDetails = new JSONObject();
                countColumnDetails.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.count"));
                countColumnDetails.put("COLUMN_NAME", "COUNT_COLUMN");
                countColumnDetails.put("COLUMN_ALIAS", "COUNT_COLUMN");
                countColumnDetails.put("CLIENT_NAME", "COUNT_COLUMN");
                countColumnDetails.put("SERVER_NAME", "*");
                countColumnDetails.put("COLUMN_TYPE", 2000L);
                countColumnDetails.put("TABLE_NAME", "COUNT_COLUMN");
                countColumnDetails.put("IS_VISIBLE", true);
                countColumnDetails.put("COLUMN_INDEX", 99L);
                countColumnDetails.put("COLUMN_ID", -1L);
                newColumns.put(countColumnDetails);
                visibleColumns.add("COUNT_COLUMN");
                profileDetails.put("DEFAULT_SORT", -1L);
                // COUNT_SORT stores the count Column object itself rather than an id.
                profileDetails.put("COUNT_SORT", countColumn);  //  No I18N
                sq.addSelectColumns(groupBycolumns);

                GroupByClause gr = new GroupByClause(groupBycolumns);
                sq.setGroupByClause(gr);

            } else { 
                sq.addSelectColumns(selectColumns); 
            }

            profileDetails.put("SUMMARY_COLUMNS", newColumns);  //  No I18N
            profileDetails.put("SELECTED_COLUMNS", newColumns); //  No I18N
            profileDetails.put("GRAPH_COLUMNS", newColumns);    //  No I18N
            profileDetails.put("VISIBLE_COLUMNS", visibleColumns);  //  No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sq;
    }

    /**
     * Limits column to the users visible to the caller. Without virtual tenants it compares column
     * (constant 9) with a subquery on the table named by ManageLicenseHandler, selecting
     * USER_PRINCIPAL_NAME for O365Users and MAILBOX_UPN otherwise, filtered by MANAGED false or a
     * delegated domain, and by account. With virtual tenants it needs DELEGATED_vTENANTS and
     * returns null without that key.
     */
    public static Criteria getManagedCriteria(Column column, JSONObject profileDetails){
        Criteria criteria = null;
        try {
            if(!VirtualTenantsHandler.isVirtualTenantSupported()){
                String tableName = ManageLicenseHandler.getTableName(); //  No I18N
                String columnName;
                if(tableName.equalsIgnoreCase("O365Users")){    //  No I18N
                    columnName = "USER_PRINCIPAL_NAME"; //  No I18N
                }
                else{
                    columnName = "MAILBOX_UPN"; //  No I18N
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, columnName));
                Criteria managedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);   //  No I18N
                Criteria domainCrit = null;
                // Domain ids are read as longs; an absent or empty DELEGATED_DOMAINS adds no
                // domain branch, leaving only the MANAGED false condition.
                if (profileDetails.has("DELEGATED_DOMAINS")) {
                    JSONArray domains = profileDetails.getJSONArray("DELEGATED_DOMAINS");
                    int length = domains.length();
                    if (length > 0) {
                        Long[] domain = new Long[length];
                        for(int i = 0; i < length; i++){
                            domain[i] = domains.getLong(i);
                        }
                        domainCrit = new Criteria(Column.getColumn(tableName, "O365_DOMAIN_ID"), domain, 9);  //  No I18N
                    }
                }
                if(domainCrit != null){
                    managedCrit = managedCrit.or(domainCrit);
                }
                managedCrit = managedCrit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), profileDetails.getString("O365_ACCOUNT_ID"), 0)); //  No I18N
                query.setCriteria(managedCrit);
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query); //  No I18N
                criteria = new Criteria(column, dc, 9, false);
                return criteria;
            }
            else if(profileDetails.has("DELEGATED_vTENANTS")){
                JSONArray domains = profileDetails.getJSONArray("DELEGATED_vTENANTS");
                List<Long> vTenant = new ArrayList<>();
                for (int i = 0; i < domains.length(); i++) {
                    vTenant.add(domains.getLong(i));
                }
                // A non-empty tenant list containing neither -1 nor the default tenant id
                // restricts column (constant 8) to users of those tenants in O365VTenantsUsers;
                // any other list, including an empty one, uses the unmanaged users of the account
                // with constant 9 instead.
                if(vTenant.size()>=1 && 
                            !vTenant.contains(-1L) && !vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId())){
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                    query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));   //  No I18N
                    query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), 8)); //  No I18N
                    DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query); //  No I18N
                    criteria = new Criteria(column, dc, 8, false);
                    return criteria;   
                }else{
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                    selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));  //  No I18N
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0)));    //  No I18N
                    DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);  //  No I18N
                    criteria = new Criteria(column, dc, 9, true);
                    return criteria;  
                }
                
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }
    /**
     * Reads the profile's rows in O365ProfileCriteriaMap whose CRITERIA_TYPE compares to 0 under
     * constant 1, then splits them: rows matched to types 2 to 5 with constant 8 set TARGET_COLUMN
     * for types 2 and 3, or CALLER_COLUMN plus a managed-user criteria otherwise; rows matched
     * with constant 9 are grouped by type for getParameterCriteria. The result joins the parameter
     * and managed criteria with and. Errors are logged and the criteria built so far is returned.
     */
    public static Criteria getDefaultCriteria(JSONObject profileDetails) {
        Criteria c = null;
        try {
            Criteria type = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0);
            type = type.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 0L, 1));
            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileCriteriaMap", type);    //  No I18N
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            
                if(!dObj.isEmpty()){
                    Criteria crit = null;
                    Iterator<Row> it = dObj.getRows("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), new Long[]{2L, 3L, 4L, 5L}, 8));
                    Criteria manageCriteria = null;
                    while (it.hasNext()) {
                        Row r = it.next();
                        // COLUMN_ID must be among the loaded columns; the stored alias,
                        // TABLE_NAME/COLUMN_NAME or the bare name, is what TARGET_COLUMN and
                        // CALLER_COLUMN receive.
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(r.get("COLUMN_ID").toString()));
                        Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"));
                                 
                        if (r.get("CRITERIA_TYPE").equals(2L) || r.get("CRITERIA_TYPE").equals(3L)) {
                            
                            profileDetails.put("TARGET_COLUMN", columnObj.getString("COLUMN_ALIAS")); //  No I18N
                        }
                        else {   
                            // When several rows reach this branch, the last one's managed criteria
                            // and CALLER_COLUMN remain.
                            manageCriteria = getManagedCriteria(column, profileDetails);
                            profileDetails.put("CALLER_COLUMN", columnObj.getString("COLUMN_ALIAS")); //  No I18N
                        }
                        if (crit != null) {
                            c = c != null ? c.and(crit) : crit;
                        }
                    }
                    Criteria parameterCriteria = null; 
                    // Keys are the raw CRITERIA_TYPE values of the rows, so getParameterCriteria's
                    // lookups by 1L and 6L match only Long keys; each set holds column and
                    // QUERY_CONSTANT pairs, and equal pairs collapse.
                    HashMap<Object, HashSet< Pair<Column, Object>>> columnsMap = new HashMap<>();
                    Iterator<Row> it1 = dObj.getRows("O365ProfileCriteriaMap", 
                        new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 
                        new Long[]{2L, 3L, 4L, 5L}, 9));
                    while(it1.hasNext()){
                        Row r = it1.next();
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(r.get("COLUMN_ID").toString()));
                        Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"));
                        if(columnsMap.containsKey(r.get("CRITERIA_TYPE"))){
                            columnsMap.get(r.get("CRITERIA_TYPE")).add(Pair.of(column, r.get("QUERY_CONSTANT")));
                        }
                        else{
                            HashSet< Pair<Column, Object>> columnPairs = new HashSet<>();
                            columnPairs.add(Pair.of(column, r.get("QUERY_CONSTANT")));
                            columnsMap.put(r.get("CRITERIA_TYPE"),columnPairs);
                        }
                    }

                    // getParameterCriteria runs even when columnsMap is empty; it still reads the
                    // action rows but then builds nothing from them.
                    parameterCriteria = getParameterCriteria(profileDetails, columnsMap);
                    if(parameterCriteria != null){
                        c = c != null ? c.and(parameterCriteria) : parameterCriteria;
                    }              
                    if (manageCriteria != null) {
                        c = c != null ? c.and(manageCriteria) : manageCriteria;
                    }
                }
            
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }
    
    /**
     * Reads the profile's parameter values of PARAMETER_TYPE 1 through one fetch across four
     * tables and joins one criteria per value against column with or: VALUE_TYPE 2 uses constant
     * 0, any other uses 12. With no rows the result is null; on an error the criteria built so far
     * is returned.
     */
    public static Criteria getProfileParameterCriteria(Long profileId, Column column){
        Criteria c = null;
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365ProfileDetails");
            tables.add("O365AuditVsActions");
            tables.add("O365Parameters");
            tables.add("O365ParameterValues");
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0));   //  No I18N
            DataObject dObj = CommonUtil.getPersistence().get(tables, criteria);
            if (!dObj.isEmpty()) {
				ArrayList<String> actions = new ArrayList<>();
				Iterator<Row> it = dObj.getRows("O365ParameterValues");
				while (it.hasNext()) {
					Row r = it.next();
					actions.add(r.get("PARAMETER_VALUE").toString());
					int queryConst = 12;
					if(r.get("VALUE_TYPE").equals(2L)){
						queryConst = 0;
					}
					if(c == null){
						c = new Criteria(column, r.get("PARAMETER_VALUE"), queryConst);
					}
					else{
						c =  c.or(new Criteria(column, r.get("PARAMETER_VALUE"), queryConst));
					}
				}
			}
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }

    /**
     * Builds an or over the report profile's action rows, each action adding the and of two parts:
     * its parameter value compared with each type 1 column, joined by or, and its CRITERIA_VALUE
     * compared with each type 6 column under that column's own QUERY_CONSTANT. For one action with
     * value X, type 1 columns C1 and C2 and type 6 column D, the part is (C1 with X or C2 with X)
     * and D with the criteria value.
     */
    public static Criteria getParameterCriteria(JSONObject profileDetails, HashMap<Object, HashSet< Pair<Column, Object>>> columnsMap){
        Criteria c = null;
        try {
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
            List<String> tables = new ArrayList<>();
            tables.add("O365ReportProfileVsParameters");    //  No I18N
            tables.add("O365AuditVsActions");
            tables.add("O365ParameterValues");  //  No I18N
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, 0);    //  No I18N
            Long userId = profileDetails.has("LOGIN_ID") ? profileDetails.getLong("LOGIN_ID") : profileDetails.optLong("USER_ID", (AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId()));
            Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // Users other than the default admin are limited to delegated parameter values, taken
            // from DELEGATED_vTENANTS when present, otherwise from the virtual tenants tied to
            // this account and report profile; tenants with null delegations are skipped.
            if (!authObject.isDefaultAdmin) {
                if(profileDetails.has("DELEGATED_vTENANTS")){
                    JSONArray delegatedVTs = profileDetails.getJSONArray("DELEGATED_vTENANTS");  //  No I18N
                    HashSet<Long> delegatedParams = new HashSet<>();
                    for (int i = 0; i < delegatedVTs.length(); i++) {
                        if(authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)) != null){
                            delegatedParams.addAll(authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)));
                        }
                    }
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), delegatedParams.toArray(), 8));
                }
                else{
                    HashSet<Long> vTenants = authObject.getAccountsVTsReportProfiles(accountId, reportProfileId);
                    HashSet<Long> delegatedParams = new HashSet<>();
                    for (Long vTenantId : vTenants) {
                        if (authObject.getDelegatedParams(accountId, vTenantId) != null) {
                            delegatedParams.addAll(authObject.getDelegatedParams(accountId, vTenantId));
                        }
                    }
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), delegatedParams.toArray(), 8));
                }
            }
            DataObject dObj = CommonUtil.getPersistence().get(tables, criteria);
			if (!dObj.isEmpty()) {
				Iterator<Row> it = dObj.getRows("O365AuditVsActions");
				
				while (it.hasNext()) {
					Row actionRow = it.next();
					Criteria parameterCriteria = null;
					if(columnsMap.containsKey(1L)){
						Row parameterRow =  dObj.getRow("O365ParameterValues", 
							new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), 
								actionRow.get("PARAMETER_VALUE_ID"), 
								0));
						// The value's own VALUE_TYPE picks the constant: 0 for type 2, 12
						// otherwise.
						int queryConst = parameterRow.get("VALUE_TYPE").equals(2L) ? 0 : 12;
						
						for(Pair<Column, Object> columnPair: columnsMap.get(1L)){
							if(parameterCriteria == null){
								parameterCriteria = new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst);
							}
							else{
								parameterCriteria =  parameterCriteria.or(new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst));
							}
						}
					}
					Criteria customCriteria = null;
					// Type 6 columns are used only when the action row has a CRITERIA_VALUE;
					// QUERY_CONSTANT is parsed from its string form, and a non-numeric one throws,
					// ending the loop with the criteria built so far.
					if(columnsMap.containsKey(6L) && actionRow.get("CRITERIA_VALUE") != null){
						for(Pair<Column, Object> columnPair: columnsMap.get(6L)){
							if(customCriteria == null){
								customCriteria = new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false);
							}
							else{
								customCriteria =  customCriteria.or(new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false));
							}
						}
					}
					// When only one part exists it stands alone; an action with neither part adds
					// nothing to the or.
					parameterCriteria = parameterCriteria == null ? customCriteria : customCriteria == null ? parameterCriteria : parameterCriteria.and(customCriteria);
					if(parameterCriteria != null){
						c = c == null ? parameterCriteria : c.or(parameterCriteria);
					}
				}
			}

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return c;
    }

    /**
     * Compares column, shifted into the business-hours time zone, with configured days and hours.
     * Hours come from a BUSINESS_HOURS JSON, object or text, with its TIME_ZONE, or else from the
     * stored hours of USER_ID, or of the logged-in user when USER_ID is absent, with that user's
     * time zone. IS_BUSINESS_HOURS must be present. Errors are logged at FINE without the stack
     * trace and yield null.
     */
    public static Criteria getBusinessHoursCriteria(JSONObject profileDetails, Column column) {
        Criteria queryCriteria = null;
        try {
            JSONObject businessHours;
            TimeZone tz;
            if (profileDetails.has("BUSINESS_HOURS")) { //  No I18N
                businessHours = new JSONObject(profileDetails.get("BUSINESS_HOURS").toString());  //  No I18N
                tz = TimeZone.getTimeZone(businessHours.getString("TIME_ZONE"));
            } else {
                Long userId = profileDetails.has("USER_ID") ? profileDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
                businessHours = BusinessHoursHandler.getBusinessHours(userId);
                tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
            }
            // DAYS holds 1-based indexes into TimeZoneHandler.days; a 0 leaves a null slot in the
            // array, which is still passed to the criteria.
            JSONArray daysArray = businessHours.getJSONArray("DAYS");
            String days[] = new String[daysArray.length()];
            for (int i = 0; i < daysArray.length(); i++) {
                if (daysArray.getInt(i) != 0) {
                    days[i] = TimeZoneHandler.days[daysArray.getInt(i) - 1];
                }
            }
            // The shift is the business zone's offset minus the server default zone's offset at
            // the current instant, in minutes. For a +05:30 zone on a UTC server, 19800000 ms
            // gives hour 5 and minute 30 + 300 = 330; for -03:30 Java's remainder keeps the sign
            // and gives -210. Offsets are taken for now, not for each row's date.
            TimeZone tt = TimeZone.getDefault();
            long now = System.currentTimeMillis();
            int rawOffset = tz.getOffset(now);
            int srawOffset = tt.getOffset(now);
            rawOffset = rawOffset - srawOffset;
            int hour = rawOffset / (3600 * 1000);
            int minute = ((rawOffset / (60 * 1000)) % 60) + hour * 60;
            Function time = Column.createFunction("DATEADD", column, new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute"));
            time.setType(Types.TIMESTAMP);
            // The shifted timestamp feeds both tests: its trimmed weekday name is compared with
            // the days array and its time of day, cast to TIME, with the hour range.
            Function nameOfDay = Column.createFunction("NAME_OF_DAY", time);
            Function trimedName = Column.createFunction("TRIM", nameOfDay);
            trimedName.setType(Types.VARCHAR);
            Time times[] = new Time[2];
            // FROM_TIME and TO_TIME are whole hours; TO_TIME 24 maps to 23:59:59 so the range end
            // stays within the same day.
            times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
            int toTime = businessHours.getInt("TO_TIME");
            if (toTime == 24) {
                times[1] = new Time(23, 59, 59);
            } else {
                times[1] = new Time(toTime, 0, 0);
            }
            Function castTime = Column.createFunction("CAST", time, new Function.ReservedParameter("TIME"));
            castTime.setType(Types.TIME);
            // When IS_BUSINESS_HOURS is true, the day test (constant 8) and the time range (14)
            // are joined with and; when false, the day test with 9 and the time range with 15 are
            // joined with or.
            if (profileDetails.getBoolean("IS_BUSINESS_HOURS")) {
                if (queryCriteria == null) {
                    queryCriteria = new Criteria(trimedName, days, 8, false);
                } else {
                    queryCriteria = queryCriteria.and(new Criteria(trimedName, days, 8, false));
                }
                queryCriteria = queryCriteria.and(new Criteria(castTime, times, 14, false));
            } else {
                Criteria dateCrit = new Criteria(trimedName, days, 9, false);
                dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
                if (queryCriteria != null) {
                    queryCriteria = queryCriteria.and(dateCrit);
                } else {
                    queryCriteria = dateCrit;
                }
            }
            
            
        } catch (Exception e) {
            logger.log(Level.FINE, "busiess criteria::" + queryCriteria + "\n Exception in busiess hours criteria :" + e.getMessage());
        }
        return queryCriteria;
    }
    /**
     * Joins with and, in this order: the view filter when FILTER_VIEW and VIEW_FILTER are set, UI
     * components, SEARCH_DATA, FILTER_ARRAY, rule criteria for alert and audit profile types,
     * business hours, and getDefaultCriteria; parts that yield null are skipped. Column details
     * must be filled first. Errors are logged and rethrown.
     */
    public static Criteria getProfileCriteria(JSONObject profileDetails) throws Exception {
        Criteria filterCriteria = null;
        try {
            // VIEW_FILTER is stored as text and parsed into a JSONArray here.
            if (profileDetails.optBoolean("FILTER_VIEW") && profileDetails.has("VIEW_FILTER")) { //  No I18N
                Criteria filter = getFilterCriteria(new JSONArray(profileDetails.getString("VIEW_FILTER")), profileDetails);  //  No I18N
                if (filter != null) {
                    filterCriteria = filterCriteria != null ? filterCriteria.and(filter) : filter;
                }
            }
            if (profileDetails.has("UI_COMPONENTS")) {  //  No I18N
                Criteria c = getUIComponentCriteria(profileDetails.getJSONArray("UI_COMPONENTS"), profileDetails);
                if (c != null) {
                    filterCriteria = filterCriteria != null ? filterCriteria.and(c) : c;
                }
            }
            if (profileDetails.has("SEARCH_DATA")) {
                Criteria c = getSearchCriteria(profileDetails.getJSONObject("SEARCH_DATA"), profileDetails);
                if (c != null) {
                    filterCriteria = filterCriteria != null ? filterCriteria.and(c) : c;
                }
            }
            if (profileDetails.has("FILTER_ARRAY")) {   //  No I18N
                Criteria filter = getFilterCriteria(profileDetails.optJSONArray("FILTER_ARRAY"), profileDetails);
                if (filter != null) {
                    filterCriteria = filterCriteria != null ? filterCriteria.and(filter) : filter;
                }
            }
            if (profileDetails.has("RULES") && (ProfileConstants.ALERT_PROFILE.equals(profileDetails.getLong("PROFILE_TYPE")) || ProfileConstants.AUDIT_PROFILE.equals(profileDetails.getLong("PROFILE_TYPE")))) {   //  No I18N
                Criteria filter = getRuleCriteria(profileDetails);
                if (filter != null) {
                    filterCriteria = filterCriteria != null ? filterCriteria.and(filter) : filter;
                }
            }
            // BUSINESS_HOUR_TYPE 1 adds nothing; 2 sets IS_BUSINESS_HOURS true and any other value
            // sets it false. A separate details object is passed, so IS_BUSINESS_HOURS and
            // USER_ID, taken from LOGIN_ID first, are not written into profileDetails. Without a
            // BUSINESS_HOURS UI component there is no column and nothing is added.
            if (profileDetails.has("BUSINESS_HOUR_TYPE")) { //  No I18N
                int timeRange = profileDetails.getInt("BUSINESS_HOUR_TYPE");
                if (timeRange != 1) {
                    JSONObject details = new JSONObject();
                    details.put("IS_BUSINESS_HOURS", (timeRange == 2));
                    details.putOpt("BUSINESS_HOURS", profileDetails.opt("BUSINESS_HOURS"));
                    details.putOpt("USER_ID", profileDetails.has("LOGIN_ID") ? profileDetails.opt("LOGIN_ID") : profileDetails.opt("USER_ID"));
                    Column businessHoursColumn = getBusinessHourColumn(profileDetails);
                    if (businessHoursColumn != null) {
                        Criteria filter = getBusinessHoursCriteria(details, businessHoursColumn);
                        if (filter != null) {
                            filterCriteria = filterCriteria != null ? filterCriteria.and(filter) : filter;
                        }
                    }
                }
            }
            Criteria action = getDefaultCriteria(profileDetails);
            if (action != null) {
                filterCriteria = filterCriteria != null ? filterCriteria.and(action) : action;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
        return filterCriteria;

    }

    /**
     * Picks the sort for a query. In list views with neither SORT_COLUMN nor DEFAULT_SORT it takes
     * the first SORT_ENABLED entry of SELECTED_COLUMNS, or else the first id in
     * VISIBLE_COLUMN_LIST; otherwise SORT_COLUMN, then DEFAULT_SORT, names the column, with -1
     * falling back to the first visible column. SORT_ASCENDING defaults to false. Errors are
     * logged and yield null.
     */
    public static SortColumn getSortColumn(JSONObject profileDetails) {
        SortColumn sortColumn = null;
        try {
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
            if (!profileDetails.optBoolean("SUMMARY_VIEW") && !profileDetails.optBoolean("GRAPH_VIEW")) {   //  No I18N
                if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {    //  No I18N
                    if (profileDetails.has("SELECTED_COLUMNS")) {   //  No I18N
                        JSONObject sortableColumn = JSONUtil.getJSONObject(profileDetails.getJSONArray("SELECTED_COLUMNS"), "SORT_ENABLED", true);
                        sortColumn = new SortColumn(Column.getColumn(sortableColumn.getString("TABLE_NAME"), sortableColumn.getString("COLUMN_NAME"),sortableColumn.optString("COLUMN_ALIAS", sortableColumn.getString("COLUMN_NAME"))), true);
                        
                    } else {
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));  //  No I18N
                        sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),
                                columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false)); //  No I18N
                    }
                } else {
                    String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();  //  No I18N
                    if(sortColumnId.equals("-1"))
                    {
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));  //  No I18N
                        sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),
                                columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false)); //  No I18N
                    }
                    else
                    {
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
                        sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"),
                                columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false)); //  No I18N

                    }
                }
            } else {
                // In summary and graph views a SORT_COLUMN other than the Integer -1 names the
                // column, cast to DATE for date columns so the sort matches the grouped
                // expression; with no SORT_COLUMN, or -1, the sort is COUNT(*) under the
                // COUNT_COLUMN alias.
                if ((profileDetails.has("SORT_COLUMN") && (!profileDetails.get("SORT_COLUMN").equals(-1))) || (!profileDetails.optBoolean("GRAPH_VIEW") && !profileDetails.optBoolean("SUMMARY_VIEW"))) {   //  No I18N
                    if (profileDetails.has("SORT_COLUMN") || profileDetails.has("DEFAULT_SORT")) {  //  No I18N
                        String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();   //  No I18N
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
                        Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                                columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
                        if (columnObj.getLong("COLUMN_TYPE") < 4000L && !"DATETIME".equalsIgnoreCase(column.getDataType())) {   //  No I18N
                            sortColumn = new SortColumn(column, profileDetails.optBoolean("SORT_ASCENDING", false));
                        } else {
                            Function selCol = Column.createFunction("CAST", column, new Function.ReservedParameter("DATE")); //  No I18N
                            selCol.setType(Types.DATE);
                            selCol.setColumnAlias(column.getColumnAlias());
                            sortColumn = new SortColumn(selCol, profileDetails.optBoolean("SORT_ASCENDING", false));
                        }                
                    }
                } else {
                    Column countColumn = Column.getColumn(null, "*").count();   //  No I18N
                    countColumn.setColumnAlias("COUNT_COLUMN"); //  No I18N
                    sortColumn = new SortColumn(countColumn, profileDetails.optBoolean("SORT_ASCENDING", false));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return sortColumn;
    }

    /**
     * Returns the column of the first UI component whose COMPONENT_NAME is BUSINESS_HOURS,
     * resolved through COLUMN_INDEX_MAP, or null when there is none; a component without
     * COMPONENT_NAME stops the scan with a logged error and null.
     */
    public static Column getBusinessHourColumn(JSONObject profileDetails) {
        try {
            if (profileDetails.has("UI_COMPONENTS")) {  //  No I18N
                JSONArray uiCOmponents = profileDetails.getJSONArray("UI_COMPONENTS");
                JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP"); //  No I18N
                JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");   //  No I18N
                for (int k = 0; k < uiCOmponents.length(); k++) {
                    JSONObject component = uiCOmponents.getJSONObject(k);
                    if (component.getString("COMPONENT_NAME").equals("BUSINESS_HOURS")) {   //  No I18N
                        JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(component.get("COLUMN_ID").toString()));   //  No I18N
                        return Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), //  No I18N
                                columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));   //  No I18N
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds criteria from the rule linked to REPORT_PROFILE_ID, using the first
     * O365ReportProfileRules row fetched. Each condition becomes one criteria chosen by data type
     * and operator, and conditions are chained left to right: the first seeds the chain, and each
     * later one joins with or when getFilterCondition is true and with and otherwise. Errors are
     * logged and the chain built so far is returned.
     */
    public static Criteria getRuleCriteria(JSONObject profileDetails) {
        Criteria ruleCriteria = null;
        try {
            ArrayList<String> tables = new ArrayList<>();
            tables.add("O365ReportProfiles");   //  No I18N
            tables.add("O365ReportProfileRules");   //  No I18N
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0)); //  No I18N
            if (!dObj.isEmpty()) {
                // Only the first rules row is used; a null rule adds nothing.
                Rule rule = RuleUtil.getRuleById((Long) dObj.getFirstRow("O365ReportProfileRules").get("RULE_ID"));  //  No I18N
                if (rule != null) {
                    for (Condition condition : rule.getConditions()) {
                        Criteria filterCriteria = null;
                        ColumnDataType dataType = condition.getDataType();
                        Operator operator = condition.getOperator();
                        // Target conditions with IN or NOT_IN are resolved through subqueries by
                        // getTargetObjectsCriteria.
                        if (dataType.equals(ColumnDataType.AUDIT_TARGETS) && (operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN))) {
                            filterCriteria = getTargetObjectsCriteria(condition, profileDetails);
                        } else if (dataType.getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType()) {
                            if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_THAN)) {
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), TimeZoneHandler.getUTCDate(Long.parseLong(String.valueOf(condition.getValue()))), operator.getOperator());
                            } else if (operator.equals(Operator.EQUAL) || operator.equals(Operator.NOT_EQUAL)) {
                                int queryConstant = operator.equals(Operator.EQUAL) ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator();
                                JSONObject values = new JSONObject(condition.getValue().toString());
                                // Equal start and end dates are widened by 86400000 ms, one day,
                                // as in getFilterCriteria.
                                if (Long.valueOf(values.getLong("START_DATE")).equals(values.getLong("END_DATE"))) {   //  No I18N
                                    values.put("END_DATE", values.getLong("END_DATE") + 86400000L);    //  No I18N
                                }
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[]{TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, queryConstant);  //  No I18N
                            } else {
                                JSONObject values = new JSONObject(condition.getValue().toString());
                                com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(values);
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[]{TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, operator.getOperator()); //  No I18N
                            }
                        } else if (operator.equals(Operator.IS_EMPTY) || operator.equals(Operator.IS_NOT_EMPTY)) {
                            // IS_EMPTY and IS_NOT_EMPTY compare with null using constants 0 and 1.
                            filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), null, operator.equals(Operator.IS_EMPTY) ? 0 : 1, false); //  No I18N
                        } else if (operator.equals(Operator.LIKE) || operator.equals(Operator.NOT_LIKE)) {
                            // LIKE values are wrapped in asterisks, IN values are split on commas,
                            // and the remaining operators pass a multi-value list as an array and
                            // a single value as it is.
                            filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), ("*" + condition.getValue() + "*"), operator.getOperator(), false); //  No I18N
                        } else if(operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN)){
                            filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.getValue().toString().split(","), operator.getOperator(), false); //  No I18N
                        } else {
                            filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), (condition.isMultiValue() ? ((ArrayList<String>) condition.getValue()).toArray() : condition.getValue()), operator.getOperator(), false); //  No I18N
                        }
                        if (ruleCriteria == null) {
                            ruleCriteria = filterCriteria;
                        } else {
                            ruleCriteria = condition.getFilterCondition() ? ruleCriteria.or(filterCriteria) : ruleCriteria.and(filterCriteria);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return ruleCriteria;
    }

    /**
     * Turns a target condition into subquery matches. If the profile maps the condition's column
     * with CRITERIA_TYPE 3, both sides go through DBUtil.toUpperCase and the selected values also
     * through getSubStringColumn with @. Each value is JSON text naming TABLE_NAME, COLUMN_NAME
     * and COLUMN_VALUE, and values are grouped per table and column. Each group becomes one match,
     * joined with or for IN and with and otherwise; no values yields null.
     */
    public static Criteria getTargetObjectsCriteria(Condition condition, JSONObject profileDetails) throws Exception {
        Criteria targetCriteria = null;
        Operator operator = condition.getOperator();
        Boolean castColumn = false;

        SelectQuery columnIdQuery = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails")); //  No I18N
        // The condition's column is found in O365ProfileColumnDetails by table and column name
        // through a subquery; when several criteria-map rows match, the first one's type decides.
        columnIdQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"), condition.getColumnName(), 0).and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), condition.getTableName(), 0))); //  No I18N
        columnIdQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"));   //  No I18N
        DerivedColumn columnId = new DerivedColumn("COLUMN_ID_1", columnIdQuery);   //  No I18N
        Criteria criteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), 0);   //  No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "COLUMN_ID"), columnId, 8));    //  No I18N
        DataObject obj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", criteria);   //  No I18N
        if (!obj.isEmpty()) {
            Long profileCriteriaType = (Long) obj.getFirstRow("O365ProfileCriteriaMap").get("CRITERIA_TYPE");   //  No I18N
            castColumn = profileCriteriaType.equals(3L);
        }
        ArrayList<Object> values = null;
        // A single value is wrapped in a list so both shapes share one loop; each element must be
        // a String of JSON, or the cast throws to the caller.
        if (condition.getValue() instanceof ArrayList) {
            values = (ArrayList<Object>) condition.getValue();

        } else {
            values = new ArrayList<>();
            values.add(condition.getValue());
        }

        Iterator iterator = values.iterator();
        // The Guava table is keyed by table name and column name, and each cell's set drops
        // duplicate values.
        HashBasedTable<String, String, HashSet<String>> valuesMap = HashBasedTable.create();

        while (iterator.hasNext()) {
            JSONObject value = new JSONObject((String) iterator.next());
          
            String tableName = value.getString("TABLE_NAME");   //  No I18N
            String columnName = value.getString("COLUMN_NAME"); //  No I18N
            String columnvalue = value.getString("COLUMN_VALUE");   //  No I18N
            if (valuesMap.contains(tableName, columnName)) {
                valuesMap.get(tableName, columnName).add(columnvalue);
            } else {
                valuesMap.put(tableName, columnName, new HashSet<>());
                valuesMap.get(tableName, columnName).add(columnvalue);
            }

        }
        for (com.google.common.collect.Table.Cell<String, String, HashSet<String>> cell : valuesMap.cellSet()) {
            String tableName = cell.getRowKey();
            String columnName = cell.getColumnKey();
            HashSet<String> columnValues = cell.getValue();
            Criteria c = null;
            // For tables other than O365Groups the subquery selects user names, MAILBOX_UPN for
            // O365Mailboxes and USER_PRINCIPAL_NAME otherwise, where the named column holds one of
            // the values; for O365Groups it selects member EMAIL_ADDRESS for the listed GROUP_IDs.
            if (!cell.getRowKey().equals("O365Groups")) {
                SelectQuery userQuery = new SelectQueryImpl(Table.getTable(tableName));
              
                userQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), columnValues.toArray(), Operator.IN.getOperator())); //  No I18N
                Column selectColumn = Column.getColumn(tableName, tableName.equals("O365Mailboxes") ? "MAILBOX_UPN" : "USER_PRINCIPAL_NAME");   //  No I18N
                userQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn); //  No I18N
                DerivedColumn dc = new DerivedColumn("COLUMN_1", userQuery);    //  No I18N
                Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
                c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);
            } else {
                SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));  //  No I18N
                memberQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), columnValues.toArray(), Operator.IN.getOperator()));    //  No I18N
                Column selectColumn = Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS");    //  No I18N
                memberQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn); //  No I18N
                DerivedColumn dc = new DerivedColumn("COLUMN_2", memberQuery);  //  No I18N
                Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
                c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);
            }
            // With values from two tables, IN gives match1 or match2, while NOT_IN gives match1
            // and match2, each match using the condition's own operator constant.
            targetCriteria = targetCriteria == null ? c : operator == Operator.IN ? targetCriteria.or(c) : targetCriteria.and(c);
        }

        return targetCriteria;
    }


    /**
     * Loads column details with the caller's bundle and flags, then relabels the columns mapped as
     * TARGET or CALLER in O365ProfileCriteriaMap: both labels become the translated targets or
     * callers text, and COLUMN_TYPE becomes the AUDIT_TARGETS code that getRuleCriteria routes to
     * getTargetObjectsCriteria. The objects are edited in place, so the COLUMN_DETAILS in
     * requestDetails shows the changes as well.
     */
    public static JSONArray getFilterColumnDetails(JSONObject requestDetails, ADSResourceBundle rb) throws Exception{
        fillProfileColumnDetails(requestDetails, rb);
        JSONArray allColumnDetails = requestDetails.getJSONArray("COLUMN_DETAILS"); //  No I18N
        
        Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "TARGET", 0);    //  No I18N
        c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "CALLER", 0)); //  No I18N
        c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), requestDetails.getLong("PROFILE_ID"), 0)); //  No I18N
        DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);   //  No I18N
        if(!profileCriteriaObj.isEmpty()){
            Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap");    //  No I18N
            while(itr.hasNext()){
                Row r = (Row) itr.next();
                // COLUMN_ID is read as a Long to match the ids copied into COLUMN_DETAILS.
                Long columnId = (Long)r.get("COLUMN_ID");   //  No I18N
                JSONObject column = JSONUtil.getJSONObject(allColumnDetails, "COLUMN_ID", columnId);
                column.put("CLIENT_VALUE",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));    //  No I18N
                column.put("COLUMN_DISPLAY_NAME",rb.getString(r.get("CRITERIA_NAME").equals("TARGET")?"o365.admin.report_profile.targets":"o365.admin.report_profile.callers"));    //  No I18N
                column.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
            }
            
        }
        
        return allColumnDetails;
    }
}
