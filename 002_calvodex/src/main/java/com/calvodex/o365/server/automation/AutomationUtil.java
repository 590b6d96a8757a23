/*
 * Stores automations and serves them to the UI. An automation is a scheduled run of either one
 * management task (AUTOMATION_TYPE 1) or one flow-based policy (AUTOMATION_TYPE 2). The list
 * methods all follow one pattern. Each loads the user's column layout from TableSetterHandler,
 * turns SEARCH entries into criteria, counts the matches, clamps the requested page from
 * NAVIGATION, runs the paged query and returns DATA rows with a PK, plus COLUMNS and NAVIGATION.
 * The create and update methods first call verifyAutomation. They then collect the automation row,
 * its task or policy link, schedule rows, data source link and notification template rows in one
 * DataObject and write it with a single update. The task and policy option lists share one array
 * with a running INDEX.
 */
package com.calvodex.o365.server.automation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.flow.FlowObjectType;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.templates.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here is static and no fields are declared in this class, so callers share no
 * per-instance state.
 */
public class AutomationUtil extends CommonConstants {

	/**
	 * Builds the per-row action descriptor for the automation grid: ACTION true plus an ACTIONS
	 * array in fixed order (toggle, edit, delete). getAutomationTasks relies on the toggle being
	 * at index 0 and rewrites it per row from ENABLED. A fresh object is built on every call, so
	 * that per-row rewrite cannot leak into other rows. Tooltips are localized from rb here.
	 */
	public static JSONObject getActions(ADSResourceBundle rb) throws Exception {
            JSONObject action = new JSONObject();
            action.put("ACTION", true);
            JSONArray actions = new JSONArray();
            JSONObject childAction = null;

	    childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.automation.disable_automation"));
            childAction.put("ACTION", "disableAutomation");
            childAction.put("CLASS", "o365-icon icn-ok");
            actions.put(childAction);
            		    
            childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.automation.edit_task"));
            childAction.put("ACTION", "editAutomation");
            childAction.put("CLASS", "o365-icon icn-edit");
            actions.put(childAction);

                     	    
            childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.automation.delete_task"));
            childAction.put("ACTION", "deleteAutomation");
            childAction.put("CLASS", "o365-icon icn-trash");
            actions.put(childAction);

            action.put("ACTIONS", actions);
        
           return action;
	}
    
        /**
         * Policy-grid counterpart of getActions, with two entries in fixed order: toggle first,
         * then delete. getAutomationPolicies rewrites entry 0 per row to enable or disable, so the
         * toggle must stay first.
         */
        public static JSONObject getPolicyActions(ADSResourceBundle rb) throws Exception {
            JSONObject action = new JSONObject();
            action.put("ACTION", true);
            JSONArray actions = new JSONArray();
            JSONObject childAction = null;
        
 	    childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.automation.disable_policy"));
            childAction.put("ACTION", "disablePolicy");
            childAction.put("CLASS", "o365-icon icn-ok");
            actions.put(childAction);
	    
	    childAction = new JSONObject();
            childAction.put("TOOLTIP", rb.getString("o365.automation.delete_policy"));
            childAction.put("ACTION", "deletePolicy");
            childAction.put("CLASS", "o365-icon icn-trash");
            actions.put(childAction);
	    
	    action.put("ACTIONS", actions);
            return action;
        }

    /**
     * Turns a NAVIGATION object into a query Range, with the same clamping the list methods below
     * repeat inline. A null navigation is treated as empty, giving 25 records per page and page 1.
     * RECORDS_PER_PAGE and PAGE are read as strings and parsed as ints. Example: 60 rows, 25 per
     * page, PAGE "5" gives maxPageNav 2; 5 is past it and 60 % 25 is 10, so the page becomes 3 and
     * the Range starts at 51.
     */
    public static Range getRange(JSONObject navigation, int totalCount) throws JSONException {
        if (navigation == null) {
            navigation = new JSONObject();
        }

        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;

        int pageNav = 1;
        if (navigation.has("PAGE")) {
            pageNav = Integer.parseInt(navigation.getString("PAGE"));
        }

        // Integer division counts only full pages, e.g. 60 / 25 = 2; a trailing partial page is
        // added back below when the remainder is non-zero.
        int maxPageNav = totalCount / recPerPage;

        // Page 0 is read as the first page instead of being clamped to the last.
        if (pageNav == 0) {
            pageNav = 1;
        }

        // Negative pages and pages past the end both go to the last page. That is maxPageNav when
        // the count divides evenly (50 rows at 25 gives page 2), else maxPageNav + 1 for the
        // partial page (51 rows gives page 3).
        if ((pageNav < 0) || (pageNav > maxPageNav)) {
            if ((totalCount % recPerPage) == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = maxPageNav + 1;
            }
        }

        // One-based first row of the page: page 3 at 25 per page gives 1 + 75 - 25 = 51.
        int startCount = 1 + (recPerPage * pageNav) - recPerPage;
        // The second argument is the page size, capped at the total count, so 10 matching rows
        // with 25 per page yields a Range of 10 rows from row 1.
        return new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);
    }

    /**
     * Builds an AND of search criteria from a SEARCH object whose keys are column ids as strings.
     * For each key, the column type is found in COLUMN_ARRAY by COLUMN_ID and the column name in
     * COLUMN_ID_MAP. DATETIME columns search on a START_DATE/END_DATE pair of millisecond Longs
     * and use a different comparison constant from all other columns. Returns null when
     * searchObject has no keys.
     */
    private static Criteria getSearchCriteria(String tableName, JSONObject searchObject, JSONObject columnObject) throws Exception {
        Criteria searchCriteria = null;
        Iterator keys = searchObject.keys();
        // COLUMN_ID_MAP is cast to a LinkedHashMap keyed by Long, which is why each JSON key is
        // parsed to a Long before lookup; string-keyed maps would return null names.
        LinkedHashMap<Long, String> columnIdMap = ((LinkedHashMap<Long, String>) columnObject.get("COLUMN_ID_MAP"));
        JSONArray columnArray = columnObject.getJSONArray("COLUMN_ARRAY");
        while (keys.hasNext()) {
            Long key = Long.parseLong(keys.next().toString());
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(JSONUtil.getJSONObject(columnArray, "COLUMN_ID", key).getInt("COLUMN_TYPE"));
            // For DATETIME columns the search entry must be an object with both START_DATE and
            // END_DATE, or getLong throws; other types pass the raw search value through.
            Object searchValue = columnDataType == ColumnDataType.DATETIME ? new Long[]{searchObject.getJSONObject(key.toString()).getLong("START_DATE"), searchObject.getJSONObject(key.toString()).getLong("END_DATE")} : searchObject.get(key.toString());
            int queryConstants = columnDataType == ColumnDataType.DATETIME ? 14 : 12;
            if (searchCriteria == null) {
                searchCriteria = new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), searchValue, queryConstants, false);
            }
            searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), searchValue, queryConstants, false));
        }
        return searchCriteria;
    }
    
    
        /**
         * Returns one page of run history for a single automation. The visible columns come from
         * the user's AUTOMATION_HISTORY layout, and SEARCH can narrow the rows by column id. Rows
         * are ordered by START_TIME. Each row's PK is its AUTOMATION_EXECUTION_ID, which
         * getAutomationHistoryDetails and getAutomationHistoryRow take as input.
         */
        public static JSONObject getAutomationHistory(Long automationId, Long userId, JSONObject details) throws Exception {
        JSONObject tableData = new JSONObject();
        JSONArray dataArray = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365AutomationHistory"));
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_HISTORY");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);

        // The base filter pins the history to this automation; any search criteria are ANDed onto
        // it, so c is never null when the query is built.
        Criteria c = new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_ID"), automationId, 0);

        if (details.has("SEARCH")) {
            JSONObject search = details.getJSONObject("SEARCH");

            // Search keys are matched against the user's layout column ids, so keys for columns
            // not in the layout are ignored.
            for (int i = 0; i < columnsJ.length(); i++) {
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if (search.has(colId)) {
                    ColumnDataType columnDataType = ColumnDataType.getColumnDataType(col.getInt("COLUMN_TYPE"));
                    // Unlike getSearchCriteria, the date range here is converted to Timestamps.
                    // For example, START_DATE 0 and END_DATE 86400000 become a one-day window
                    // starting at the epoch.
                    Object searchValue = columnDataType == ColumnDataType.DATETIME ? new Timestamp[]{new Timestamp(search.getJSONObject(colId).getLong("START_DATE")), new Timestamp(search.getJSONObject(colId).getLong("END_DATE"))} : search.get(colId);
                    int queryConstants = columnDataType == ColumnDataType.DATETIME ? 14 : 12;
                    Criteria s = new Criteria(Column.getColumn(col.getString("TABLE_NAME"), col.getString("COLUMN_NAME")), searchValue, queryConstants, false);
                    c = c != null ? c.and(s) : s;
                }
            }
        }
        // Every layout column is selected so it can be searched or read, but only non-hidden,
        // visible ones go into selectedColumns. That list sets both COLUMNS and the order of cells
        // in each DATA row.
        JSONArray selectedColumns = new JSONArray();
        for (int j = 0; j < columnsJ.length(); j++) {
            JSONObject colmn = columnsJ.getJSONObject(j);
            // Columns are selected by SERVER_VALUE while search criteria use COLUMN_NAME; cell
            // values are later read back by SERVER_VALUE.
            query.addSelectColumn(Column.getColumn(colmn.getString("TABLE_NAME"), colmn.getString("SERVER_VALUE")));
            if (!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }

        }

        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        if (c != null) {
            query.setCriteria(c);
        }
        // Counted after the criteria are set but before a range is applied, so TOTAL covers every
        // match, not just this page.
        int totalCount = DBUtil.getUnmodifiedQueryCount(query);

        // Same page clamping as getRange, repeated inline so pageNav and startCount stay available
        // for the NAVIGATION echo below.
        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;

        int pageNav = 1;
        if (navigation.has("PAGE")) {
            pageNav = Integer.parseInt(navigation.getString("PAGE"));
        }

        int maxPageNav = totalCount / recPerPage;

        if (pageNav == 0) {
            pageNav = 1;
        }

        if ((pageNav < 0) || (pageNav > maxPageNav)) {
            if ((totalCount % recPerPage) == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = maxPageNav + 1;
            }
        }

        int startCount = 1 + (recPerPage * pageNav) - recPerPage;
        Range r = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);

        query.setRange(r);

        // Ascending START_TIME, so the oldest run in the page comes first.
        query.addSortColumn(new SortColumn(Column.getColumn("O365AutomationHistory", "START_TIME"), true));

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        // The connection and dataset are closed in finally whether the query succeeds or fails.
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONArray data = new JSONArray();
                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.getString("SERVER_VALUE");
                    Object columnValue = ds.getValue(columnName);
                    // Null values and blank strings show as "-". The && binds tighter than ||, so
                    // the test reads as a blank String or null.
                    if (columnValue instanceof String && StringUtils.isBlank((String) columnValue) || columnValue == null) {
                        data.put("-");
                    } else {
                        // Cells are formatted by SERVER_VALUE; any column without a case is copied
                        // as stored.
                        switch (columnName) {
                            case "START_TIME":
                            case "END_TIME":
                                SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                                data.put(dateFormat.format(columnValue));
                                break;

                            case "STATUS":
                                // STATUS holds a code such as COMPLETED; getDisplayValue maps it
                                // to a resource key, which rb then localizes. Unknown codes pass
                                // through and are used as the key themselves.
                                data.put(rb.getString(getDisplayValue((String) columnValue)));
                                break;

                            case "TASK_PERFORMED":
                                data.put(rb.getString((String) columnValue));
                                break;

                            // EXTENDED_PROPERTIES holds JSON text that is parsed into a nested
                            // object; text that is not valid JSON raises JSONException, which the
                            // catch below logs.
                            case "EXTENDED_PROPERTIES":
                                // Stored properties are parsed into an object; a null value
                                // would be shown as an empty object.
                                if (columnValue == null) {
                                    data.put((new JSONObject()));
                                } else {
                                    data.put(new JSONObject((String) columnValue));
                                }
                                break;

                            default:
                                data.put(columnValue);
                        }
                    }
                }
                // PK carries AUTOMATION_EXECUTION_ID even when that column is not among the
                // visible columns, because it was selected along with the rest of the layout.
                JSONObject d = new JSONObject().put("DATA", data).put("PK", ds.getValue("AUTOMATION_EXECUTION_ID"));
                dataArray.put(d);
            }

            // START and END are 1-based positions of this page. END counts the rows actually read:
            // start 51 with 10 rows gives END 60. Both are 0 when nothing matches.
            navigation.put("START", totalCount == 0 ? 0 : startCount);
            navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + dataArray.length()));
            navigation.put("TOTAL", totalCount);
            navigation.put("PAGE", pageNav);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            tableData.put("DATA", dataArray);
            tableData.put("COLUMNS", selectedColumns);
            tableData.put("NAVIGATION", navigation);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return tableData;
    }
    
        
    /**
     * Returns one page of the automation grid. Non-default admins see only automations they
     * created. Delegation can further limit rows to certain accounts, and SEARCH and SORT_COLUMNS
     * are honored. Each DATA row starts with an action descriptor cell, followed by the visible
     * column cells. The outer catch prints and swallows any exception, so callers receive an empty
     * or partial object instead of an error.
     */
    public static JSONObject getAutomationTasks(Long userId, boolean isDefaultAdmin, HashSet<Long> delegatedAccounts, JSONObject details) throws Exception {

        JSONObject tableData = new JSONObject();
        try { 
        JSONArray dataArray = new JSONArray();
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_TASKS");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);

        Criteria c = null;
        // Ownership filter: a non-default admin is limited to rows whose CREATED_BY is their own
        // user id; default admins start with no filter.
        if (!isDefaultAdmin) {
            c = new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), userId, 0);
        }

        if (details.has("SEARCH")) {
            JSONObject search = details.getJSONObject("SEARCH");

            for (int i = 0; i < columnsJ.length(); i++) {
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if (search.has(colId)) {
                    // Unlike the history search, every column here uses the same comparison
                    // constant, so there is no date-range handling in this grid.
                    Criteria s = new Criteria(Column.getColumn(col.getString("TABLE_NAME"), col.getString("COLUMN_NAME")), search.get(colId), 12, false);
                    c = c != null ? c.and(s) : s;
                }
            }
        }

        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();

        SelectQuery query = new SelectQueryImpl(Table.getTable("O365Automations"));
        // Both the policy chain (link, policy, flow) and the task chain (link, task) are joined.
        // This lets a row supply FLOW_NAME or TASK_TITLE, whichever matches its AUTOMATION_TYPE.
        query.addJoin(new Join("O365Automations", "O365AutomationVsPolicy", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addJoin(new Join("O365AutomationVsPolicy", "O365AutomationPolicies", new String[]{"AUTOMATION_POLICY_ID"}, new String[]{"AUTOMATION_POLICY_ID"}, 1));
        query.addJoin(new Join("O365AutomationPolicies", "ADSFlowDetails", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, 1));
        query.addJoin(new Join("O365Automations", "O365AutomationVsTasks", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addJoin(new Join("O365AutomationVsTasks", "O365MgmtTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));

        JSONArray selectedColumns = new JSONArray();
        List<SortColumn> sortColumns = new ArrayList<>();
        // Each SORT_COLUMNS entry names TABLE_NAME and COLUMN_NAME, with SORT_ASC defaulting to
        // true when absent.
        if (details.has("SORT_COLUMNS")) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                SortColumn sortColumn = new SortColumn(Column.getColumn(sort.getString("TABLE_NAME"), sort.getString("COLUMN_NAME")),
                        sort.optBoolean("SORT_ASC", true));
                sortColumns.add(sortColumn);
            }
        }
        // With no requested sort, rows are ordered by automation name ascending.
        if (sortColumns.size() < 1) {
            sortColumns.add(new SortColumn(Column.getColumn("O365Automations", "AUTOMATION_NAME"), true));
        }
        // Only the first sort column marks a header. Columns whose COLUMN_NAME matches it get its
        // direction in SORT_TYPE and SORT_ASC, and all others get explicit nulls, so one header at
        // most shows a sort arrow.
        SortColumn sortColumn = sortColumns.get(0);
        for (int j = 0; j < columnsJ.length(); j++) {
            JSONObject colmn = columnsJ.getJSONObject(j);
            query.addSelectColumn(Column.getColumn(colmn.getString("TABLE_NAME"), colmn.getString("SERVER_VALUE")));
            if (colmn.getString("COLUMN_NAME").equals(sortColumn.getColumnName())) {
                colmn.put("SORT_TYPE", sortColumn.isAscending());
                colmn.put("SORT_ASC", sortColumn.isAscending());
            } else {
                colmn.put("SORT_ASC", (Object) null);
                colmn.put("SORT_TYPE", (Object) null);
            }
            if (!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }
        }


        // Account delegation: the query is limited to the delegated account ids unless the set is
        // empty or contains -1, in which case no account filter is added. The set must not be
        // null.
        if (delegatedAccounts.size() > 0 && !delegatedAccounts.contains(-1L)) {
            Criteria s = new Criteria(Column.getColumn("O365Automations", "O365_ACCOUNT_ID"), delegatedAccounts.toArray(), 8);
            c = (c != null ? c.and(s) : s);
        }
        
        if (c != null) {
            query.setCriteria(c);
        }
        int totalCount = DBUtil.getUnmodifiedQueryCount(query);

        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;

        int pageNav = 1;
        if (navigation.has("PAGE")) {
            pageNav = Integer.parseInt(navigation.getString("PAGE"));
        }

        int maxPageNav = totalCount / recPerPage;

        if (pageNav == 0) {
            pageNav = 1;
        }

        if ((pageNav < 0) || (pageNav > maxPageNav)) {
            if ((totalCount % recPerPage) == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = maxPageNav + 1;
            }
        }

        int startCount = 1 + (recPerPage * pageNav) - recPerPage;
        Range r = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);

        query.setRange(r);
        query.addSortColumns(sortColumns);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONArray data = new JSONArray();
                // A fresh action descriptor per row, so rewriting its toggle does not affect other
                // rows. The toggle's tooltip is stored as a resource key here rather than
                // localized text.
                JSONObject action = AutomationUtil.getActions(rb);
                data.put(action);
                // The action object is cell 0 of DATA, so column cells start at index 1 and follow
                // selectedColumns order.
                JSONObject actionObj = data.getJSONObject(0);
                JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);
                if(ds.getAsBoolean("ENABLED")) {
                    childAction.put("ACTION", "disableAutomation");
                    childAction.put("CLASS","o365-icon icn-ok");
                    childAction.put("TOOLTIP", "o365.automation.click_to_disable");
                } else {
                    childAction.put("ACTION", "enableAutomation");
                    childAction.put("CLASS","o365-icon icn-cancel");
                    childAction.put("TOOLTIP", "o365.automation.click_to_enable");
                }

                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.getString("SERVER_VALUE");
                    Object columnValue = ds.getValue(columnName);
                    // TASK_TITLE is exempt from the blank check because a policy automation has no
                    // task row; its cell is filled from FLOW_NAME instead of showing "-".
                    if (!columnName.equalsIgnoreCase("TASK_TITLE") && ((columnValue instanceof String && StringUtils.isBlank((String) columnValue)) || columnValue == null)) {
                        data.put("-");
                    } else {
                        switch (columnName) {
                            case "CREATED_BY":
                            case "MODIFIED_BY":
                                // CREATED_BY and MODIFIED_BY hold user ids, which are replaced by
                                // UserHandler's cached user entry.
                                data.put(UserHandler.getUserCache((Long) columnValue));
                                break;
                            case "CREATION_ON":
                            case "CREATED_ON":
                            case "MODIFIED_ON":
                                //TIME DETAILS
                                SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                                data.put(dateFormat.format(columnValue));
                                break;
                            case "TASK_TITLE":
                                // AUTOMATION_TYPE 2 marks a policy automation, whose title is its
                                // flow name; type 1 uses the task title. Both values are resource
                                // keys localized through rb.
                                if(2 == (Integer)ds.getValue("AUTOMATION_TYPE")) {
                                    data.put(rb.getString(ds.getAsString("FLOW_NAME")));
                                }
                                else {
                                    data.put(rb.getString(ds.getAsString("TASK_TITLE")));
                                }
                                break;
                            case "O365_ACCOUNT_ID":
                                if (columnValue != null) {
                                    // The stored account id is shown as the O365_ACCOUNT name from
                                    // Office365Handler's accounts cache.
                                    JSONObject account = Office365Handler.getAccountsCache((Long)columnValue);
                                    data.put(account.get("O365_ACCOUNT"));
                                } else {
                                    data.put("-");
                                }
                                break;
                            // The numeric type becomes a localized label: 2 gives the policy
                            // label, any other value the task label.
                            case "AUTOMATION_TYPE":
                                if(2 == (Integer)columnValue) {
                                    data.put(rb.getString("o365.automation.type.policy"));
                                }
                                else {
                                    data.put(rb.getString("o365.automation.type.task"));
                                }
                                break;


                            default:
                                data.put(columnValue);
                        }
                    }
                }
                // PK is the automation id, which the toggle, edit and delete actions act on.
                JSONObject d = new JSONObject().put("DATA", data).put("PK", ds.getValue("AUTOMATION_ID"));
                dataArray.put(d);
            }

            navigation.put("START", totalCount == 0 ? 0 : startCount);
            navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + dataArray.length()));
            navigation.put("TOTAL", totalCount);
            navigation.put("PAGE", pageNav);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            tableData.put("DATA", dataArray);
            TableSetterHandler.modifyColumnProperties(selectedColumns, false);
            tableData.put("COLUMNS", selectedColumns);
            tableData.put("NAVIGATION", navigation);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        } catch (Exception e) {e.printStackTrace();}
        return tableData;
    }
    
        
    /**
     * Looks up by AUTOMATION_ID; see getAutomationTask for the shape of the result.
     */
    public static JSONObject getAutomationTaskById(Long id) throws DataAccessException, JSONException {
        return getAutomationTask(id, false);
    }
    
    /**
     * Looks up by the SCHEDULE_ID that createAutomation stores on the automation row, so code
     * holding only a schedule can reach its automation.
     */
    public static JSONObject getAutomationTaskByScheduleId(Long id) throws DataAccessException, JSONException {
        return getAutomationTask(id, true);
    }
    
    
    /**
     * Uses the first history row with this flow execution id to find the automation, then returns
     * the same JSON as getAutomationTaskById.
     */
    public static JSONObject getAutomationTaskByFlowExecutionId(Long executionId) throws DataAccessException, JSONException {
        Criteria c = new Criteria(Column.getColumn("O365AutomationHistory", "FLOW_EXECUTION_ID"), executionId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AutomationHistory",c);
        Row r = dataObject.getFirstRow("O365AutomationHistory");
        return getAutomationTaskById((Long)r.get("AUTOMATION_ID"));
    }
        
    
    /**
     * Returns the automation row as JSON, enriched only when the automation is enabled. For a task
     * automation (type 1) the task link and task row are merged in. For a policy automation, the
     * policy link and the flow's FLOW_TYPE, FLOW_ID and FLOW_NAME are merged in, with the flow's
     * ENABLED added as POLICY_ENABLED. The data source link is merged last in both enabled cases.
     */
    public static JSONObject getAutomationTask(Long id, boolean isSchedule) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsTasks");
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("O365MgmtTasks");
        tables.add("O365AutomationVsDatasource");
        
        List<String> optionals = new ArrayList<>();
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365AutomationVsTasks");
        optionals.add("O365AutomationPolicies");
        optionals.add("ADSFlowDetails");
        optionals.add("O365MgmtTasks");
        // isSchedule picks which key of O365Automations the id is matched against: SCHEDULE_ID
        // when true, AUTOMATION_ID otherwise.
        Criteria c;
        if (isSchedule) {
            c = new Criteria(Column.getColumn("O365Automations", "SCHEDULE_ID"), id, 0);
        } else {
            c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), id, 0);
        }
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals,c);

        JSONObject automation = DBUtil.rowToJson(dObj.getFirstRow("O365Automations"));
        // A disabled automation returns just its own row, without task, policy or data source
        // details.
        if (!automation.optBoolean("ENABLED")) {
            return automation;
        } 
        if (1 == automation.getInt("AUTOMATION_TYPE")) {
            DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsTasks"), automation);
            DBUtil.rowToJson(dObj.getFirstRow("O365MgmtTasks"), automation);
        } else {
            DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsPolicy"), automation);
            ArrayList<String> columns = new ArrayList<>();
            columns.add("FLOW_TYPE");
            columns.add("FLOW_ID");
            columns.add("FLOW_NAME");
            Row policy = dObj.getFirstRow("ADSFlowDetails");
            // The flow's enabled flag goes under POLICY_ENABLED, and only the three listed flow
            // columns are merged, so the automation's own ENABLED key keeps the automation's
            // value.
            automation.put("POLICY_ENABLED", policy.get("ENABLED"));
            DBUtil.rowToJson(policy,automation, columns);
        }
        DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsDatasource"), automation);
        return automation;
    }
    
    /**
     * Creates a policy as a flow plus its policy and task-map rows, and persists them with one
     * add. FlowUtil.createFlow first fills the DataObject with the flow rows. The FLOW_OBJECTS
     * JSON entries are then paired by position with the created ADSFlowObjects rows. Each action
     * object gets a row linking it to its TASK_ID and, when a template is given, to the template
     * and saved field values. The new FLOW_ID is written back into policyDetails for the caller.
     */
    public static void createAutomationPolicy(JSONObject policyDetails) throws Exception {
        WritableDataObject dataObject = new WritableDataObject();
        FlowUtil.createFlow(policyDetails, dataObject);
        Row flow = dataObject.getFirstRow("ADSFlowDetails");
        
        Row r = new Row("O365AutomationPolicies");
        r.set("FLOW_ID", flow.get("FLOW_ID"));
        // O365_ACCOUNT_ID is parsed from its string form; a non-numeric value throws
        // NumberFormatException before anything is persisted.
        Long accountId = Long.parseLong(policyDetails.getString("O365_ACCOUNT_ID"));
        r.set("O365_ACCOUNT_ID", accountId);
        dataObject.addRow(r);

        JSONArray flowObjects = policyDetails.getJSONObject("FLOW").getJSONArray("FLOW_OBJECTS");
        java.util.Iterator<Row> objects = dataObject.getRows("ADSFlowObjects");
        int i = 0;
        // Flow object rows and JSON entries are matched by index i, so the i-th ADSFlowObjects row
        // is treated as the i-th FLOW_OBJECTS entry; the two must be in the same order and count.
        while (objects.hasNext()) {
            JSONObject flowObject = flowObjects.getJSONObject(i);
            Row fObj = objects.next();
            if (FlowObjectType.FLOW_ACTION.getFlowObjectType() == flowObject.getInt("FLOW_OBJECT_TYPE")) {
                Row taskFO = new Row("O365FlowObjectTaskMap");
                taskFO.set("UNIQUE_FLOW_OBJECT_ID", fObj.get("UNIQUE_FLOW_OBJECT_ID"));
                taskFO.set("TASK_ID", flowObject.get("TASK_ID"));
                // A TEMPLATE_ID with LAYOUT_DATA stores the field values and links the resulting
                // value id. A TEMPLATE_ID without LAYOUT_DATA links only the template.
                if (flowObject.has("TEMPLATE_ID")) {
                    if (flowObject.has("LAYOUT_DATA")) {
                        JSONArray fieldvalues = flowObject.getJSONObject("LAYOUT_DATA").getJSONArray("FIELD_VALUES");
                        Long valueId = Template.addFieldValues(flowObject.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                        taskFO.set("TASK_VALUE_ID", valueId);
                    }
                    taskFO.set("TEMPLATE_ID", flowObject.getLong("TEMPLATE_ID"));
                }
                dataObject.addRow(taskFO);
            }
            i++;
        }
        CommonUtil.getPersistenceLite().add(dataObject);
        policyDetails.put("FLOW_ID",r.get("FLOW_ID"));
    }

    /**
     * Loads an automation with every row that updateAutomation may change: its task or policy
     * link, data source link and configuration, file or report source, filter rules, notification
     * templates, and the schedule tables. Every listed table except O365Automations and Schedule
     * is in the optional list, so an automation lacking, for example, notification templates still
     * loads.
     */
    public static DataObject getAutomationDO(Long automationId) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsTasks");
	tables.add("O365AutomationVsDatasource");
	tables.add("O365DataSourceConfig");
	tables.add("O365FileDataSource");
        tables.add("O365ReportDataSource");
        tables.add("O365DataSourceDefinition");
        tables.add("O365ReportDataSourceVsFilterRule");
        tables.add("O365AutomationVsNotificationTemplates");
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        tables.add("Task_Input");
        tables.add("Scheduled_Task");
        List<String> optionals = new ArrayList<>();
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365AutomationVsTasks");
	optionals.add("O365AutomationVsDatasource");
	optionals.add("O365DataSourceConfig");
	optionals.add("O365FileDataSource");
	optionals.add("O365ReportDataSource");
        optionals.add("O365DataSourceDefinition");
        optionals.add("O365ReportDataSourceVsFilterRule");
        optionals.add("O365AutomationVsNotificationTemplates");
        optionals.add("Periodic");
        optionals.add("Calendar");
        optionals.add("Task_Input");
        optionals.add("Scheduled_Task");
        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0, false);
        return CommonUtil.getPersistenceLite().get(tables, optionals, c);
    }

    /**
     * Checks an automation before create or update and throws with a resource key as the message.
     * Unless HAS_CREATE_TASK is true, a CSV data source must point at an existing FILE_URL whose
     * headers satisfy the chosen task or every task of the chosen policy. The automation name must
     * also not belong to another automation.
     */
    public static void verifyAutomation(JSONObject automation, Long automationId) throws Exception {
        if(!automation.optBoolean("HAS_CREATE_TASK") && DataSourceConstants.DataSourceType.CSV.getDataSourceType() == automation.getInt("DATA_SOURCE_TYPE")) {
            //check if csv contains mandatory column and has been uploaded
            File f = new File(automation.getString("FILE_URL"));
            boolean exists = f.exists();
            if(!exists) {
                throw new FileNotFoundException("o365.exception.file_not_found");
            }
            // For a task automation TASK_POLICY is the task id itself. For a policy automation
            // (type 2) it is an AUTOMATION_POLICY_ID, resolved below to the policy's FLOW_ID and
            // then to the task ids mapped to that flow's objects.
            if (automation.getInt("AUTOMATION_TYPE") == 1) {
                Long taskId = automation.getLong("TASK_POLICY");
                ArrayList tasks = new ArrayList();
                tasks.add(taskId);
                if(!TaskUtils.validateCSVHeadersForTask(tasks, automation.getString("FILE_URL"))) {
                    throw new IllegalStateException("o365.automation.error.csv_mandatory_missing");
                }
            } else if(automation.getInt("AUTOMATION_TYPE") == 2) {
                Row policyRow = CommonUtil.getPersistenceLite().get("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), automation.getLong("TASK_POLICY"), 0)).getFirstRow("O365AutomationPolicies");
                // The policy's FLOW_ID is what getTaskIds is given, despite its parameter name.
                if(!TaskUtils.validateCSVHeadersForTask(getTaskIds((Long) policyRow.get("FLOW_ID")), automation.getString("FILE_URL"))) {
                    throw new IllegalStateException("o365.automation.error.csv_mandatory_missing");
                }
            }
        }
        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_NAME"), automation.get("AUTOMATION_NAME"), 0, false);
        DataObject nameDo = CommonUtil.getPersistenceLite().get("O365Automations", c);
        // A name clash is allowed only when it is the automation being edited. With AUTOMATION_ID
        // in the JSON, that id must match the existing row. Otherwise automationId must, and
        // createAutomation passes null, so any existing row with the name rejects a new
        // automation. Example: editing automation 7 named Nightly finds row 7 and passes; creating
        // another Nightly throws name_exists.
        if (!nameDo.isEmpty()) {
            Row old =nameDo.getRow("O365Automations");
            if (automation.has("AUTOMATION_ID")) {
                if (!((Long)old.get("AUTOMATION_ID")).equals(automation.getLong("AUTOMATION_ID"))) {
                    throw new Exception("o365.automation.error.name_exists");
                }
            }
            else if(automationId == null || !automationId.equals(old.get("AUTOMATION_ID"))){
                throw new Exception("o365.automation.error.name_exists");
            }
        }
    }
        
    /**
     * Applies an edited automation in one persistence update. It verifies the automation, loads
     * the current rows, refreshes the schedule and rewrites the automation row. It then updates or
     * swaps the task/policy link, decides whether the CSV data must be reset, re-saves the data
     * source, and syncs notification template rows. CREATED_BY in the JSON must hold the editing
     * user, because setAutomationRow copies it to MODIFIED_BY.
     */
    public static void updateAutomation(JSONObject automation) throws Exception {
        verifyAutomation(automation, automation.getLong("AUTOMATION_ID"));
        DataObject prevDO = getAutomationDO(automation.getLong("AUTOMATION_ID"));

        JSONObject sch =automation.getJSONObject("SCHEDULE_DETAILS");
        // The schedule gets a fresh name from the current time on each update, while the existing
        // SCHEDULE_ID is passed along with the new details.
        sch.put("SCHEDULE_NAME", String.valueOf(System.currentTimeMillis()));
        sch.put("TASK_NAME", "O365AutomationTask");
        sch.put("SCHEDULE_ID", automation.get("SCHEDULE_ID"));

        SchedulerUtil.populateScheduleTables(sch,prevDO);

        Row r = prevDO.getFirstRow("O365Automations");
        // The old type and account are read before setAutomationRow overwrites the row, since
        // RESET_CSV below compares them with the new values.
        int oldType=(Integer)r.get("AUTOMATION_TYPE");
        int newTYpe=automation.getInt("AUTOMATION_TYPE");
        // Compared as primitive longs, so equal ids in distinct Long objects still count as
        // unchanged.
        boolean accountChanged = (automation.getLong("O365_ACCOUNT_ID") != ((Long)r.get("O365_ACCOUNT_ID")).longValue());
	setAutomationRow(automation,prevDO, r);
        Long accountId = automation.getLong("O365_ACCOUNT_ID");
        r.set("O365_ACCOUNT_ID", accountId);
        prevDO.updateRow(r);
        automation.put("RULE_NAME", automation.get("AUTOMATION_NAME"));
        boolean isTaskModified = false;
        boolean isPolicyModified = false;
        if (1 == automation.getInt("AUTOMATION_TYPE")) {
            Row task = prevDO.getRow("O365AutomationVsTasks");
            boolean isAdd = false;
            // No task link means the automation was a policy automation until now. A new link row
            // is built and added below, and the old policy link is deleted.
            if (task == null) {
                task = new Row("O365AutomationVsTasks");
                isAdd = true;
            }
            if(!isAdd && automation.getLong("TASK_POLICY") != ((Long)task.get("TASK_ID")).longValue()){
                isTaskModified = true;
                }
            // modified is cleared only when the existing link already points at the same task. In
            // that case the saved field values are updated under the existing TASK_VALUE_ID.
            // Otherwise a new value set is created: task 12 kept as 12 updates in place, task 12
            // changed to 15 adds new values.
            boolean modified =true;
            if (automation.has("TEMPLATE_ID")) {
                if(task.get("TASK_ID")!= null && ((Long)task.get("TASK_ID")).equals(automation.getLong("TASK_POLICY")))
                    modified =false;
                Long templateId = automation.getLong("TEMPLATE_ID");
                
                if(automation.has("FIELD_VALUES")) {
                    JSONArray fieldvalues =automation.getJSONArray("FIELD_VALUES");
                    if(modified){
                        Long valueId = Template.addFieldValues(automation.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                        task.set("TASK_VALUE_ID", valueId);
                    } else {
                        Template.updateFieldValues(templateId, (Long)task.get("TASK_VALUE_ID"), fieldvalues);
                    }
                }
                task.set("TEMPLATE_ID", automation.getLong("TEMPLATE_ID"));
            } else {
                // Without TEMPLATE_ID in the request, the link's saved field value reference is
                // cleared.
                task.set("TASK_VALUE_ID", null);
            }
            task.set("TASK_ID", automation.get("TASK_POLICY"));
            task.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
            if (isAdd) {
                prevDO.addRow(task);
                prevDO.deleteRow(prevDO.getFirstRow("O365AutomationVsPolicy"));
                } else {
                    prevDO.updateRow(task);
                }
        } else {
            // Mirror of the task branch: a missing policy link means a switch from task to policy,
            // so a new link is added and the task link deleted; otherwise the existing link is
            // repointed.
            Row policy = prevDO.getRow("O365AutomationVsPolicy");
            boolean isNew = false;
            if (policy == null) {
                policy = new Row("O365AutomationVsPolicy");
                isNew = true;
            }
            if(!isNew && (automation.getLong("TASK_POLICY") != ((Long)policy.get("AUTOMATION_POLICY_ID")).longValue())){
                isPolicyModified = true;
                }
            policy.set("AUTOMATION_POLICY_ID", automation.get("TASK_POLICY"));
            policy.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
            if(isNew){
                prevDO.addRow(policy);
                prevDO.deleteRow(prevDO.getFirstRow("O365AutomationVsTasks"));
            }
            else {
                prevDO.updateRow(policy);
            }
        }
        // The CSV must be reset when the automation type, the chosen task or policy, or the
        // account changed. For example, keeping task 12 but moving from account 3 to 4 sets
        // RESET_CSV true. saveDataSource reads this flag from the automation JSON.
        boolean isResetCSV = (oldType != newTYpe) || (isPolicyModified || isTaskModified || accountChanged);
        automation.put("RESET_CSV", isResetCSV);
        Row ds1 = DataSourceUtil.saveDataSource(automation, prevDO);
        // The existing data source link row is repointed at the config row returned by
        // saveDataSource.
        Row autoDsConfig = prevDO.getFirstRow("O365AutomationVsDatasource");
        autoDsConfig.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
        autoDsConfig.set("DATA_SOURCE_CONFIG_ID", ds1.get("DATA_SOURCE_CONFIG_ID"));
        prevDO.updateRow(autoDsConfig);

        // Syncs notification templates by reusing existing rows in order. Once they run out, isNew
        // stays true, so every further template becomes an added row. Old rows left over are
        // removed. Example: 3 stored rows and 2 templates update 2 rows and remove 1; 1 stored row
        // and 3 templates update 1 and add 2.
        if(automation.optBoolean("ADMIN_NOTIFICATION")) {
            java.util.Iterator rows = prevDO.getRows("O365AutomationVsNotificationTemplates");
            JSONArray adminmails =automation.getJSONArray("ADMIN_MAIL_TEMPLATES");
            boolean isNew=false;

            for(int i=0; i < adminmails.length(); i++) {
                JSONObject t = adminmails.getJSONObject(i);
                Row mail;
                if(rows.hasNext()) {
                    mail = (Row)rows.next();
                }
                else {
                    mail = new Row("O365AutomationVsNotificationTemplates");
                    isNew = true;
                }
                mail.set("TEMPLATE_ID", t.get("TEMPLATE_ID"));
                mail.set("NOTIFICATION_TYPE", 1);
                mail.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
                if(isNew){
                    prevDO.addRow(mail);
                }
                else {
                    prevDO.updateRow(mail);
                }
            }

            // Rows beyond the requested template count are removed from the DataObject through the
            // iterator, so the update below drops them.
            while(rows.hasNext()) {
                rows.next();
                rows.remove();
            }
        }
        else {
            java.util.Iterator rows = prevDO.getRows("O365AutomationVsNotificationTemplates");

            while(rows.hasNext()) {
                rows.next();
                rows.remove();
            }
        }

        // All changes gathered in prevDO (schedule, automation row, links, data source, templates)
        // are written by this one update.
        CommonUtil.getPersistence(new boolean[0]).update(prevDO);
    }

    /**
     * Fills the columns shared by create and update, creating a new O365Automations row when r is
     * null. MODIFIED_BY comes from CREATED_BY in the JSON, and MODIFIED_ON is the current time.
     * START_TIME_IN_MILLIS is SCHEDULE_DETAILS.START_DATE, or 0 when absent. ENABLED defaults to
     * true when the JSON omits it.
     */
    public static Row setAutomationRow(JSONObject automation, DataObject dataObject, Row r) throws Exception{
        if(r == null){
            r = new Row("O365Automations");
        }
        r.set("AUTOMATION_NAME", automation.get("AUTOMATION_NAME"));
        r.set("DESCRIPTION", automation.opt("DESCRIPTION"));
        r.set("O365_ACCOUNT_ID", automation.get("O365_ACCOUNT_ID"));
        r.set("MODIFIED_BY", automation.get("CREATED_BY"));
        r.set("MODIFIED_ON", new Timestamp(System.currentTimeMillis()));
        r.set("START_TIME_IN_MILLIS",automation.getJSONObject("SCHEDULE_DETAILS").optLong("START_DATE"));
        r.set("SCHEDULE_SUMMARY", automation.opt("SCHEDULE_SUMMARY"));
        r.set("ENABLED",automation.optBoolean("ENABLED", true));
        r.set("AUTOMATION_TYPE",automation.getInt("AUTOMATION_TYPE"));
        return r;
    }
    
    /**
     * Creates an automation with its schedule, task or policy link, data source link and
     * notification templates, writing them all with one update. verifyAutomation is called with a
     * null id, so any automation already using the name rejects the new one.
     */
    public static void createAutomation(JSONObject automation) throws Exception {
        verifyAutomation(automation,null);
        DataObject dataObject = new WritableDataObject();
        Row r = setAutomationRow(automation, dataObject, null);
        r.set("CREATED_BY", automation.get("CREATED_BY"));
        r.set("CREATED_ON", new Timestamp(System.currentTimeMillis()));
        JSONObject sch = automation.getJSONObject("SCHEDULE_DETAILS");
        // The schedule name is the trimmed automation name plus the current millis: " Weekly "
        // becomes Weekly_ followed by the time, which keeps names distinct when automation names
        // repeat.
        sch.put("SCHEDULE_NAME", automation.getString("AUTOMATION_NAME").trim()+"_"+System.currentTimeMillis());
        sch.put("TASK_NAME", "O365AutomationTask");
        Long accountId = automation.getLong("O365_ACCOUNT_ID");
        r.set("O365_ACCOUNT_ID", accountId);

        // The schedule rows are built before the automation row is added, because that row needs
        // the SCHEDULE_ID they produce.
        Row schedule = SchedulerUtil.populateScheduleTables(sch,dataObject);

        r.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        
        dataObject.addRow(r);
        // Type 1 links a task, with optional template and saved field values; any other type links
        // the policy given in TASK_POLICY. The child rows take AUTOMATION_ID from the new
        // automation row r.
        if (1 == automation.getInt("AUTOMATION_TYPE")) {
            Row task = new Row("O365AutomationVsTasks");
            if (automation.has("TEMPLATE_ID")) {
                Long templateId = automation.getLong("TEMPLATE_ID");
                task.set("TEMPLATE_ID", templateId);
                if(automation.has("FIELD_VALUES")) {
                    JSONArray fieldvalues =automation.getJSONArray("FIELD_VALUES");
                        Long valueId = Template.addFieldValues(automation.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                        task.set("TASK_VALUE_ID", valueId);
                }
            }
            task.set("TASK_ID", automation.get("TASK_POLICY"));
            task.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
            dataObject.addRow(task);
        } else {
            Row policy = new Row("O365AutomationVsPolicy");
            policy.set("AUTOMATION_POLICY_ID", automation.get("TASK_POLICY"));
            policy.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
            dataObject.addRow(policy);
        }
        // RULE_NAME is set to the automation name before the data source is saved, as
        // updateAutomation also does.
        automation.put("RULE_NAME", automation.get("AUTOMATION_NAME"));
        // datasource
        Row ds1 = DataSourceUtil.saveDataSource(automation, dataObject);
        Row autoDsConfig = new Row("O365AutomationVsDatasource");
        autoDsConfig.set("AUTOMATION_ID", r.get("AUTOMATION_ID"));
        autoDsConfig.set("DATA_SOURCE_CONFIG_ID", ds1.get("DATA_SOURCE_CONFIG_ID"));
        dataObject.addRow(autoDsConfig);
        // Each requested admin mail template becomes its own notification row with
        // NOTIFICATION_TYPE 1.
        if(automation.optBoolean("ADMIN_NOTIFICATION")) {
            JSONArray adminmails =automation.getJSONArray("ADMIN_MAIL_TEMPLATES");
            
            for(int i=0; i < adminmails.length(); i++) {
                JSONObject t = adminmails.getJSONObject(i);
                Row mail = new Row("O365AutomationVsNotificationTemplates");
                mail.set("TEMPLATE_ID", t.get("TEMPLATE_ID"));
                mail.set("NOTIFICATION_TYPE", 1);
                mail.set("AUTOMATION_ID", r.get("AUTOMATION_ID")); 
                dataObject.addRow(mail);
            }
        }
        CommonUtil.getPersistence(new boolean[0]).update(dataObject);
    }

    /**
     * Delegates with a null userId, so the resource bundle and schedule details are resolved for
     * no specific user.
     */
    public static JSONObject getAutomationDetails(Long id) throws Exception {
        return getAutomationDetails(id, null);
    }

    /**
     * Builds the edit-form JSON for one automation and throws with the o365.automation.not_found
     * key when no row exists. It merges the automation row and data source config, adds
     * SCHEDULE_DETAILS and the notification templates, and sets TASK_POLICY to the task or policy
     * id, the same key create and update read. It also adds either the report as a selected object
     * or the file data source columns.
     */
    public static JSONObject getAutomationDetails(Long id, Long userId) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONObject automation = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365Automations");
        tables.add("O365AutomationVsTasks");
        tables.add("O365AutomationVsPolicy");
        tables.add("O365AutomationVsDatasource");
        tables.add("O365DataSourceConfig");
        tables.add("O365ReportDataSource");
        tables.add("O365Reports");
        tables.add("O365FileDataSource");
        tables.add("O365MgmtTasks");
        tables.add("O365MgmtTaskVsTemplates");
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("O365AutomationVsNotificationTemplates");
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        List<String> optionals = new ArrayList<>();
        optionals.add("O365AutomationVsTasks");
        optionals.add("O365AutomationVsPolicy");
        optionals.add("O365ReportDataSource");
        optionals.add("O365Reports");
        optionals.add("O365FileDataSource");
        optionals.add("O365MgmtTasks");
        optionals.add("O365AutomationPolicies");
        optionals.add("ADSFlowDetails");
        optionals.add("Calendar");
        optionals.add("Periodic");
        optionals.add("O365AutomationVsNotificationTemplates");
        optionals.add("O365MgmtTaskVsTemplates");

        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), id, 0);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365Automations");
            automation = DBUtil.rowToJson(r);
            DBUtil.rowToJson(dObj.getFirstRow("O365DataSourceConfig"), automation);
            // The stored START_TIME_IN_MILLIS, or 0 when absent, is handed to the scheduler helper
            // together with the loaded schedule rows.
            JSONObject sch =SchedulerUtil.toScheduleDetails(dObj, userId, automation.optLong("START_TIME_IN_MILLIS"));
            automation.put("SCHEDULE_DETAILS",sch);
            // ADMIN_NOTIFICATION is true when notification template rows exist.
            JSONArray adminMails = DBUtil.rowsToArrayOfObjects(dObj.getRows("O365AutomationVsNotificationTemplates"));
            automation.put("ADMIN_MAIL_TEMPLATES", adminMails);
            automation.put("ADMIN_NOTIFICATION", adminMails.length() > 0);
            // TASK_POLICY is set to TASK_ID for task automations and to AUTOMATION_POLICY_ID for
            // policy automations, so the form round-trips into createAutomation or
            // updateAutomation.
            if (1 == automation.getInt("AUTOMATION_TYPE")) {
                DBUtil.rowToJson(dObj.getFirstRow("O365AutomationVsTasks"), automation);
                DBUtil.rowToJson(dObj.getFirstRow("O365MgmtTasks"), automation);
                automation.put("TASK_POLICY", automation.get("TASK_ID"));
                // Saved template values are loaded only when the task link has a TASK_VALUE_ID.
                if (automation.has("TASK_VALUE_ID") && automation.get("TASK_VALUE_ID")!=null) {
                    automation.put("FIELD_VALUES", Template.getFieldValues(automation.getLong("TASK_VALUE_ID")));
                }
            } else {
                DBUtil.rowToJson(dObj.getFirstRow("O365AutomationPolicies"), automation);
                automation.put("TASK_POLICY", automation.get("AUTOMATION_POLICY_ID"));
            }
            
            // For a REPORT source the report row becomes a selection object: PK is REPORT_ID and
            // UNIQUE_DISPLAY_VALUE is the localized DISPLAY_NAME. That same object is stored as
            // both SINGLE_SELECTED_OBJECT and DATA_SOURCE_DETAILS. Any other source type merges
            // the file data source columns instead.
            if(DataSourceConstants.DataSourceType.REPORT.getDataSourceType()==automation.getInt("DATA_SOURCE_TYPE")) {
                DBUtil.rowToJson(dObj.getFirstRow("O365ReportDataSource"), automation);
                JSONObject report = new JSONObject();
                DBUtil.rowToJson(dObj.getFirstRow("O365Reports"),report);
                report.put("PK", report.getLong("REPORT_ID"));
                report.put("UNIQUE_DISPLAY_VALUE", rb.getString(report.getString("DISPLAY_NAME")));
                automation.put("SINGLE_SELECTED_OBJECT", report);
                automation.put("DATA_SOURCE_DETAILS", report);
            } else {
                DBUtil.rowToJson(dObj.getFirstRow("O365FileDataSource"), automation);
            }
           
        } else {
            throw new Exception("o365.automation.not_found");
        }
        return automation;
    }

    /**
     * Reads the automation's SCHEDULE_ID and issues a delete by criteria on the Schedule table. No
     * direct delete of the O365Automations row is made here.
     */
    public static void deleteAutomation(Long automationId) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Automations", c);
        Row r = dataObject.getFirstRow("O365Automations");
        c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), 0);
        CommonUtil.getPersistenceLite().delete(c);
    }


    /**
     * Sets the automation's ENABLED flag and its scheduled task's ADMIN_STATUS together in one
     * update: 3 when enabling, 4 when disabling. isEnable is unboxed, so it must not be null.
     */
    public static void enableDisableAutomation(Long automationId, Boolean isEnable) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Automations");
        tables.add("Schedule");
        tables.add("Scheduled_Task");

        Criteria c = new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
        Row r = dataObject.getFirstRow("O365Automations");
        r.set("ENABLED", isEnable);
        dataObject.updateRow(r);
        Row s = dataObject.getFirstRow("Scheduled_Task");
        s.set("ADMIN_STATUS", Integer.valueOf(isEnable.booleanValue() ? 3 : 4));
        dataObject.updateRow(s);
        CommonUtil.getPersistenceLite().update(dataObject);
    }


    /**
     * Returns one page of the per-object results for a single run. automationId is matched against
     * AUTOMATION_EXECUTION_ID, the PK of getAutomationHistory rows. The run's TASK_INPUT_ID
     * selects its input object rows, which are ordered by OBJECT_GENERATION_ID. An empty object is
     * returned when no history row matches.
     */
    public static JSONObject getAutomationHistoryDetails(Long automationId, Long userId, JSONObject details, ADSResourceBundle adsrb) throws Exception {
        List<String> tables = new ArrayList<>();

        JSONObject tableData = new JSONObject();

        tables.add("O365AutomationHistory");
        tables.add("O365TaskExecutionDetails");
        tables.add("ADSFlowExecutionDetails");
        List<String> optionals = new ArrayList();
        optionals.add("O365TaskExecutionDetails");
        optionals.add("ADSFlowExecutionDetails");
        Criteria c = new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationId, 0);

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        if (dataObject.isEmpty()) {
            return tableData;
        }

        // The task execution row is preferred as the source of TASK_INPUT_ID and
        // TASK_EXECUTION_ID; the history row is used when no task execution row is present.
        Row r = dataObject.getRow("O365TaskExecutionDetails");
        if(r == null)
        {
            r = dataObject.getRow("O365AutomationHistory");
        }
        Long taskInputId = (Long)r.get("TASK_INPUT_ID");
			
        DataObject inputDo = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
   
        inputDo.getRow("O365MgmtInputDetails");

        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_HISTORY_DETAILS");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));

        // Rows are limited to the run's task input, and any search criteria are ANDed onto that
        // filter.
        c = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0);
        if (details.has("SEARCH")) {
            JSONObject search = details.getJSONObject("SEARCH");
            for (int i = 0; i < columnsJ.length(); i++) {
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if (search.has(colId)) {
                    Criteria s = new Criteria(Column.getColumn(col.getString("TABLE_NAME"), col.getString("COLUMN_NAME")), search.get(colId), 12, false);
                    c = c != null ? c.and(s) : s;
                }
            }
        }

        JSONArray selectedColumns = new JSONArray();
        for (int j = 0; j < columnsJ.length(); j++) {
            JSONObject colmn = columnsJ.getJSONObject(j);
            selectQuery.addSelectColumn(Column.getColumn(colmn.getString("TABLE_NAME"), colmn.getString("SERVER_VALUE")));
            if (!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }

        }

        // The caller's details object is written to: the current credential's USER_ID, this run's
        // TASK_EXECUTION_ID and TASK_INPUT_ID, and HAS_INPUT_PREVIEW false.
        details.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        details.put("TASK_EXECUTION_ID", r.get("TASK_EXECUTION_ID"));
        details.put("TASK_INPUT_ID", r.get("TASK_INPUT_ID"));
            details.put("HAS_INPUT_PREVIEW", false);
         selectQuery.setCriteria(c);
        // Ordered by OBJECT_GENERATION_ID ascending, which is also each row's PK.
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));

        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();

        int totalCount = DBUtil.getQueryResultCount(selectQuery);

        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;

        int page = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;

        int maxPageNav = totalCount / recPerPage;
        if (page == 0) {
            page = 1;
        }
        if ((page < 0) || (page > maxPageNav)) {
            if ((totalCount % recPerPage) == 0) {
                page = maxPageNav;
            } else {
                page = maxPageNav + 1;
            }
        }
        int startCount = 1 + (recPerPage * page) - recPerPage;
        Range range = new Range(startCount,(recPerPage < totalCount) ? recPerPage : totalCount);

        selectQuery.setRange(range);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;

        JSONArray data = new JSONArray();
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, connection);

            while (ds.next()) {
                JSONArray dataArray = new JSONArray();
                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.getString("SERVER_VALUE");
                    Object columnValue = ds.getValue(columnName);
                    if (columnValue instanceof String && StringUtils.isBlank((String) columnValue) || columnValue == null) {
                        dataArray.put("-");
                    } else {
                        switch (columnName) {
                        case "START_TIME":
                        case "END_TIME":
                            SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                            dataArray.put(dateFormat.format(columnValue));
                            break;
                        case "STATUS_CODE":        
                            // STATUS_CODE is an integer turned into a message key by TaskStatus,
                            // then localized.
                            dataArray.put(rb.getString(TaskStatus.getMessage((Integer)columnValue)));
                            break;               
                        case "EXTENDED_PROPERTIES":
                            if (columnValue == null) {
                                dataArray.put("-");
                            } else {
                                dataArray.put(new JSONObject((String)columnValue));
                            }
                            break;
                        case "IS_PROCESSED":        
                            // IS_PROCESSED shows as a localized true or false label instead of the
                            // raw boolean.
                            dataArray.put(rb.getString((Boolean)columnValue?"o365.mgmt.input.common.true":"o365.mgmt.input.common.false"));
                            break;               
                    
                        default:
                            dataArray.put(columnValue);
                        }
                    }
                
                }
                JSONObject d = new JSONObject().put("DATA", dataArray).put("PK", ds.getValue("OBJECT_GENERATION_ID"));
                data.put(d);
            }
        } finally {
            DBUtil.safeClose(connection, ds);
        }

        navigation.put("START", totalCount == 0 ? 0 : startCount);
        navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + data.length()));
        navigation.put("TOTAL", totalCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);
        tableData.put("DATA", data);
        tableData.put("COLUMNS", selectedColumns);
        tableData.put("NAVIGATION", navigation);
            
        return tableData;
    }

    /**
     * Returns one page of the policy grid from ADSFlowDetails joined to O365AutomationPolicies.
     * Non-default admins see only flows they created, and delegated accounts limit rows by the
     * policy's account. Each DATA row starts with a policy action cell. Its PK is
     * AUTOMATION_POLICY_ID, and its FLOW_ID is returned alongside, matching the two ids
     * deleteAutomationPolicy takes.
     */
    public static JSONObject getAutomationPolicies(Long userId, JSONObject details, HashSet<Long> delegatedAccounts) throws Exception {

        JSONObject tableData = new JSONObject();
        Long id = TableSetterHandler.getTableIDFromName("AUTOMATION_POLICIES");
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray columnsJ = TableSetterHandler.getUserColumnDetailsForTableId(id, userId, false, false, rb);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFlowDetails"));
        selectQuery.addJoin(new Join("ADSFlowDetails", "O365AutomationPolicies", new String[]{"FLOW_ID"}, new String[]{"FLOW_ID"}, 1));

        Criteria c = null;
        if (!RoleHandler.isDefaultAdmin(userId)) {
            c = new Criteria(Column.getColumn("ADSFlowDetails", "CREATED_BY"), userId, 0);
        }

        if (details.has("SEARCH")) {
            JSONObject search = details.getJSONObject("SEARCH");
            for (int i = 0; i < columnsJ.length(); i++) {
                JSONObject col = columnsJ.getJSONObject(i);
                String colId = String.valueOf(col.getLong("COLUMN_ID"));
                if (search.has(colId)) {
                    Criteria s = new Criteria(Column.getColumn(col.getString("TABLE_NAME"), col.getString("COLUMN_NAME")), search.get(colId), 12, false);
                    c = c != null ? c.and(s) : s;
                }
            }
        }

        List<SortColumn> sortColumns = new ArrayList<>();
        if (details.has("SORT_COLUMNS")) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                SortColumn sortColumn = new SortColumn(Column.getColumn(sort.getString("TABLE_NAME"), sort.getString("COLUMN_NAME")),
                        sort.optBoolean("SORT_ASC", true));
                sortColumns.add(sortColumn);
            }
        }

        if (sortColumns.size() < 1) {
            sortColumns.add(new SortColumn(Column.getColumn("ADSFlowDetails", "FLOW_NAME"), true));
        }
        SortColumn sortColumn = sortColumns.get(0);
        JSONArray selectedColumns = new JSONArray();
        for (int j = 0; j < columnsJ.length(); j++) {
            JSONObject colmn = columnsJ.getJSONObject(j);
            selectQuery.addSelectColumn(Column.getColumn(colmn.getString("TABLE_NAME"), colmn.getString("SERVER_VALUE")));
            if (colmn.getString("COLUMN_NAME").equals(sortColumn.getColumnName())) {
                colmn.put("SORT_TYPE", sortColumn.isAscending());
                colmn.put("SORT_ASC", sortColumn.isAscending());
            } else {
                colmn.put("SORT_ASC", (Object) null);
                colmn.put("SORT_TYPE", (Object) null);
            }
            if (!colmn.optBoolean("IS_HIDDEN") && colmn.optBoolean("IS_VISIBLE")) {
                selectedColumns.put(colmn);
            }
        }

        // The same delegation rule as the automation grid: no account filter when the set is empty
        // or contains -1.
        if (delegatedAccounts.size() > 0 && !delegatedAccounts.contains(-1L)) {
            Criteria s = new Criteria(Column.getColumn("O365AutomationPolicies", "O365_ACCOUNT_ID"), delegatedAccounts.toArray(), 8);
            c = (c != null ? c.and(s) : s);
        }
        selectQuery.setCriteria(c);
        selectQuery.addSortColumns(sortColumns);
        // FLOW_NAME ascending is appended after any requested sorts as a tie-breaker.
        selectQuery.addSortColumn(new SortColumn("ADSFlowDetails", "FLOW_NAME", true));

        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();

        int totalCount = DBUtil.getQueryResultCount(selectQuery);

        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;

        int page = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;

        int maxPageNav = totalCount / recPerPage;
        if (page == 0) {
            page = 1;
        }
        if ((page < 0) || (page > maxPageNav)) {
            if ((totalCount % recPerPage) == 0) {
                page = maxPageNav;
            } else {
                page = maxPageNav + 1;
            }
        }
        int startCount = 1 + (recPerPage * page) - recPerPage;
        Range range = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);

        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSFlowDetails", "FLOW_NAME"), true));
        selectQuery.setRange(range);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;

        // The user's date format is built once per call and reused for every date cell.
        SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);

        JSONArray data = new JSONArray();
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, connection);
            while (ds.next()) {
                JSONArray dataArray = new JSONArray();
                // The toggle entry at index 0 switches between disable and enable from the flow's
                // ENABLED value, with a localized tooltip.
                JSONObject action = AutomationUtil.getPolicyActions(rb);
                dataArray.put(action);
                JSONObject actionObj = dataArray.getJSONObject(0);
                JSONObject childAction = actionObj.getJSONArray("ACTIONS").getJSONObject(0);
                if(ds.getAsBoolean("ENABLED")) {
                    childAction.put("ACTION", "disablePolicy");
                    childAction.put("CLASS", "o365-icon icn-ok");
                    childAction.put("TOOLTIP", rb.getString("o365.automation.policy.click_to_disable"));
                } else {
                    childAction.put("ACTION", "enablePolicy");
                    childAction.put("CLASS", "o365-icon icn-cancel");
                    childAction.put("TOOLTIP", rb.getString("o365.automation.policy.click_to_enable"));
                }

                for (int j = 0; j < selectedColumns.length(); j++) {
                    JSONObject column = selectedColumns.getJSONObject(j);
                    String columnName = column.getString("SERVER_VALUE");
                    Object columnValue = ds.getValue(columnName);
                    if (columnValue instanceof String && StringUtils.isBlank((String) columnValue) || columnValue == null) {
                        dataArray.put("-");
                    } else {
                        switch (columnName) {
                            case "START_TIME":
                            case "END_TIME":
                                dataArray.put(dateFormat.format(columnValue));
                                break;
                            case "STATUS":
                                dataArray.put(rb.getString((String) columnValue));
                                break;
                            case "CREATED_BY":
                            case "MODIFIED_BY":
                                dataArray.put(UserHandler.getUserCache((Long) columnValue));
                                break;
                            case "CREATION_ON":
                            case "CREATED_ON":
                            case "MODIFIED_ON":
                                dataArray.put(dateFormat.format(columnValue));
                                break;
                            case "O365_ACCOUNT_ID":
                                if (columnValue != null) {
                                    JSONObject account = Office365Handler.getAccountsCache((Long)columnValue);
                                    dataArray.put(account.get("O365_ACCOUNT"));
                                } else {
                                    dataArray.put("-");
                                }
                                break;
                            case "EXTENDED_PROPERTIES":
                                if (columnValue == null) {
                                    dataArray.put("-");
                                } else {
                                    dataArray.put(new JSONObject((String)columnValue));
                                }
                            break;    
                            default:
                                dataArray.put(columnValue);
                        }
                    }
                }
                JSONObject d = new JSONObject();
                d.put("DATA", dataArray);
                // PK and FLOW_ID are read from the dataset, not from the visible cells.
                d.put("PK", ds.getValue("AUTOMATION_POLICY_ID"));
                d.put("FLOW_ID",ds.getValue("FLOW_ID"));
                data.put(d);
            }
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        navigation.put("START", totalCount == 0 ? 0 : startCount);
        navigation.put("END", totalCount == 0 ? 0 : ((startCount - 1) + data.length()));
        navigation.put("TOTAL", totalCount);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);
        tableData.put("DATA", data);
        TableSetterHandler.modifyColumnProperties(selectedColumns, false);
        tableData.put("COLUMNS", selectedColumns);
        tableData.put("NAVIGATION", navigation);

        return tableData;
    }

    /**
     * Loads a policy's flow graph as JSON through FlowUtil.getFlowDetails, then adds task details
     * to each object of type 1. Those objects get TASK_ID and TASK_CATEGORY (the task's
     * OBJECT_TYPE). Their input source is TASK_VALUE_ID if values were saved, else TEMPLATE_ID,
     * else NO_INPUT true. The resource bundle comes from the current credential's user.
     */
    public static JSONObject getAutomationPolicy(Long userId, Long policyId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        tables.add("O365MgmtTasks");
        tables.add("O365FlowObjectTaskMap");
        List<String> optionals = new ArrayList<>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        optionals.add("O365MgmtTasks");
        optionals.add("O365FlowObjectTaskMap");
            
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, 0);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);

        Row r = dObj.getFirstRow("O365AutomationPolicies");

        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());

        JSONObject details = FlowUtil.getFlowDetails((Long)r.get("FLOW_ID"), dObj, rb);

        JSONArray objects = details.getJSONArray("FLOW_OBJECTS");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            Long id = object.getLong("UNIQUE_FLOW_OBJECT_ID");
            if (object.getInt("FLOW_OBJECT_TYPE") == 1) {
                Row objRow = dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), id, 0));
                object.put("TASK_ID", objRow.get("TASK_ID"));
                JSONObject data = object.getJSONObject("DATA");
                data.put("TASK_ID", objRow.get("TASK_ID"));
                if (objRow.get("TASK_VALUE_ID") != null) {
                    data.put("TASK_VALUE_ID", objRow.get("TASK_VALUE_ID"));
                } else if (objRow.get("TEMPLATE_ID") != null) {
                    data.put("TEMPLATE_ID", objRow.get("TEMPLATE_ID"));
                } else {
                    data.put("NO_INPUT", true);
                }
                Row task = dObj.getRow("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), objRow.get("TASK_ID"), 0));
                data.put("TASK_CATEGORY", task.get("OBJECT_TYPE"));
            }
        }
        // Adds the policy id and its account so the result can be sent back to
        // updateAutomationPolicy.
        details.put("AUTOMATION_POLICY_ID", policyId);
        details.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
        return details;
    }

    /**
     * Returns the TASK_IDs mapped to action objects of flow aLong. It returns an empty list when
     * the flow has no objects, and lookup errors propagate.
     */
    public static ArrayList getTasks(long aLong) throws DataAccessException {
        ArrayList tasks = new ArrayList();
        List<String> tables = new ArrayList();
        tables.add("ADSFlowObjects");
        tables.add("O365FlowObjectTaskMap");

        DataObject dataObject = CommonUtil.getPersistenceLite().get( tables,
                                                                    new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), aLong, 0));
        if (!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("O365FlowObjectTaskMap");
            while(iterator.hasNext()) {
                Row r =iterator.next();
                tasks.add(r.get("TASK_ID"));
            }
        }
        return tasks;
    }
    
    /**
     * Saves an edited policy. FlowUtil.updateFlow rewrites the flow rows, and the policy row takes
     * the flow id and the account. All task-map rows are then deleted and that deletion is written
     * before the map is rebuilt. The rebuild pairs the FLOW_OBJECTS JSON with ADSFlowObjects rows
     * by index, as createAutomationPolicy does. A final update writes the new map rows.
     */
    public static void updateAutomationPolicy(JSONObject policy) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("O365AutomationPolicies");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("ADSFlowObjectConnections");
        tables.add("ADSFlowObjectTypes");
        tables.add("ADSFlowObjectData");
        tables.add("O365MgmtTasks");
        tables.add("O365FlowObjectTaskMap");
        List<String> optionals = new ArrayList<>();
        optionals.add("ADSFlowObjectConnections");
        optionals.add("ADSFlowObjectData");
        optionals.add("O365MgmtTasks");
        optionals.add("O365FlowObjectTaskMap");
            
        Long policyId = policy.getLong("AUTOMATION_POLICY_ID");
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, 0);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        
        if (!dObj.isEmpty()) {
            FlowUtil.updateFlow(policy, dObj);
            Row flow = dObj.getFirstRow("ADSFlowDetails");
            Row r = dObj.getFirstRow("O365AutomationPolicies");
            r.set("FLOW_ID", flow.get("FLOW_ID"));
            Long accountId = Long.parseLong(policy.getString("O365_ACCOUNT_ID"));
            r.set("O365_ACCOUNT_ID", accountId);
            r.set("AUTOMATION_POLICY_ID", policy.getLong("AUTOMATION_POLICY_ID"));
            dObj.updateRow(r);
            
            // Every existing task-map row is deleted and persisted first, so rows rebuilt for the
            // same UNIQUE_FLOW_OBJECT_ID are added after the old ones are gone.
            dObj.deleteRows("O365FlowObjectTaskMap", (Criteria) null);
            CommonUtil.getPersistenceLite().update(dObj);
            
            JSONArray flowObjects = policy.getJSONObject("FLOW").getJSONArray("FLOW_OBJECTS");
            java.util.Iterator<Row> objects = dObj.getRows("ADSFlowObjects");
            int i = 0;
            while (objects.hasNext()) {
                JSONObject flowObject = flowObjects.getJSONObject(i);
                Row fObj = objects.next();
                if (FlowObjectType.FLOW_ACTION.getFlowObjectType() == flowObject.getInt("FLOW_OBJECT_TYPE")) {
                    Row taskFO = new Row("O365FlowObjectTaskMap");
                    taskFO.set("UNIQUE_FLOW_OBJECT_ID", fObj.get("UNIQUE_FLOW_OBJECT_ID"));
                    taskFO.set("TASK_ID", flowObject.get("TASK_ID"));

                    // A TEMPLATE_ID with LAYOUT_DATA.FIELD_VALUES stores a new value set on every
                    // save, and a TEMPLATE_ID alone links just the template. Without a
                    // TEMPLATE_ID, an existing TASK_VALUE_ID from the JSON is kept.
                    if (flowObject.has("TEMPLATE_ID")) {
                        JSONObject flowObj = flowObject.optJSONObject("LAYOUT_DATA");
                        if (flowObj != null && flowObj.has("FIELD_VALUES")) {
                            JSONArray fieldvalues = flowObj.getJSONArray("FIELD_VALUES");
                            Long valueId = Template.addFieldValues(flowObject.getLong("TEMPLATE_ID"), fieldvalues, accountId);
                            taskFO.set("TASK_VALUE_ID", valueId);
                        }
                        taskFO.set("TEMPLATE_ID", flowObject.getLong("TEMPLATE_ID"));
                    } else if (flowObject.has("TASK_VALUE_ID")) {
                        taskFO.set("TASK_VALUE_ID", flowObject.get("TASK_VALUE_ID"));
                    }
                    dObj.addRow(taskFO);
                }
                i++;
            }
        }
        CommonUtil.getPersistenceLite().update(dObj);    
    }
    
        /**
         * Appends the account's policies to list as selection options, continuing its INDEX.
         * Non-super-admins see only flows they created. Only enabled flows are included, plus the
         * one already linked to automationId, so an edit form still shows its current policy. Each
         * option has HAS_CREATE_TASK, which is true when any action's task has TASK_TYPE 1. It
         * also has the first action's TASK_ID and the data source types that first task allows.
         */
        public static JSONArray getAutomationPolicyList(Long userId, Long accountId, ADSResourceBundle rb, JSONArray list, Long automationId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365AutomationPolicies");
        tables.add("O365AutomationVsPolicy");
        tables.add("ADSFlowDetails");
        tables.add("ADSFlowObjects");
        tables.add("O365FlowObjectTaskMap");
        tables.add("O365MgmtTasks");
        tables.add("O365MgmtTaskVsDataSource");
        List<String> optionals = new ArrayList<>();
        optionals.add("O365FlowObjectTaskMap");
        optionals.add("O365MgmtTasks");
        optionals.add("O365MgmtTaskVsDataSource");
        optionals.add("O365AutomationVsPolicy");
            
        Criteria c = new Criteria(Column.getColumn("O365AutomationPolicies", "O365_ACCOUNT_ID"), accountId, 0);
        if (!RoleHandler.isSuperAdmin(userId)) {
            c = c.and(new Criteria(Column.getColumn("ADSFlowDetails", "CREATED_BY"), userId, 0));
        }
        
        Criteria enabled = new Criteria(Column.getColumn("ADSFlowDetails", "ENABLED"), true, 0);
        // OR-ing in the automation's own link keeps a disabled policy listed for the automation
        // that already uses it.
        enabled = enabled.or(new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), automationId, 0));
        c = c.and(enabled);
        
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        SortColumn sortColumn = new SortColumn(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_ID"), true);
        // Flow objects are sorted by FLOW_OBJECT_ID, so the first task is the action object with
        // the lowest id.
        dObj.sortRows("ADSFlowObjects", new SortColumn[] {sortColumn});

        if (list == null) {
            list = new JSONArray();
        }
        // INDEX starts at list.length(), so the first policy follows the last task's index.
        int i = list.length();
        if (!dObj.isEmpty()) {
            java.util.Iterator<Row> rowIterator = dObj.getRows("O365AutomationPolicies");
            while (rowIterator.hasNext()) {
                Row r = rowIterator.next();
                JSONObject o = new JSONObject();
                o.put("SERVER_VALUE", "POLICY_"+r.get("AUTOMATION_POLICY_ID"));
                o.put("AUTOMATION_POLICY_ID", r.get("AUTOMATION_POLICY_ID"));
                Row f = dObj.getRow("ADSFlowDetails", (new Criteria(Column.getColumn("ADSFlowDetails", "FLOW_ID"), r.get("FLOW_ID"), 0)));
                // FLOW_NAME is treated as a resource key and localized for CLIENT_VALUE,
                // TASK_POLICY_NAME, UNIQUE_DISPLAY_VALUE and the DATA cells.
                o.put("CLIENT_VALUE",rb.getString((String)f.get("FLOW_NAME")));
                o.put("TASK_POLICY_NAME",rb.getString((String)f.get("FLOW_NAME")));
                
                Criteria t = new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), r.get("FLOW_ID"), 0);
                t = t.and(new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_OBJECT_TYPE"), FlowObjectType.FLOW_ACTION.getFlowObjectType(), 0));                //action objects of the policy's flow
                java.util.Iterator<Row> objects = dObj.getRows("ADSFlowObjects", t);
                boolean hasCreateTask = false;
                Row firstTask = null;
                while(objects.hasNext()) {
                    Row row = objects.next();
                    Row taskmap = dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), row.get("UNIQUE_FLOW_OBJECT_ID"), 0));
                    Row m =dObj.getRow("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskmap.get("TASK_ID"), 0));
                    if(firstTask==null)
                        firstTask=m;
                    // The scan stops at the first task with TASK_TYPE 1; firstTask is already set
                    // by then, because it records the first action seen.
                    if((Integer)m.get("TASK_TYPE") == 1) {
                        hasCreateTask = true;
                        break;
                    }
                }
                o.put("HAS_CREATE_TASK", hasCreateTask);
                o.put("TASK_ID", firstTask.get("TASK_ID"));
                o.put("IS_POLICY",true);
                o.put("AUTOMATION_TYPE", 2);
                o.put("TYPE", rb.getString("o365.automation.policy_type"));
                // Policies continue the numbering after the tasks already in list: 4 tasks indexed
                // 0 to 3 put the first policy at 4.
                o.put("INDEX", i++);
                Iterator<Row> ds =dObj.getRows("O365MgmtTaskVsDataSource",
                                               new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), firstTask.get("TASK_ID"), 0));
                JSONObject allowedDS = new JSONObject();
                while(ds.hasNext()) {
                    Row d =ds.next();
                    JSONObject dsProps = new JSONObject();
                    dsProps.put("DATA_SOURCE_TYPE", d.get("DATA_SOURCE_TYPE"));
                    // Allowed sources are keyed by the data source type's enum name, each holding
                    // its DATA_SOURCE_TYPE number.
                    allowedDS.put(DataSourceConstants.DataSourceType.getDataSource((Integer)d.get("DATA_SOURCE_TYPE")).name(), dsProps);
                }
                o.put("DATA_SOURCES", allowedDS);
                o.put("PK","POLICY_"+r.get("AUTOMATION_POLICY_ID"));
                o.put("UNIQUE_DISPLAY_VALUE",rb.getString((String)f.get("FLOW_NAME")));
                // DATA holds two cells for the picker grid, the localized policy name and the
                // localized policy type label.
                o.put("DATA", new JSONArray().put(rb.getString((String)f.get("FLOW_NAME"))).put(rb.getString("o365.automation.policy_type")));
                list.put(o);
            }
        }
        return list;
    }
    /**
     * Refuses to delete a policy that any automation still links to, throwing with a resource key.
     * Otherwise it deletes the flow identified by id through FlowUtil.
     */
    public static void deleteAutomationPolicy(Long automationPolicyId, Long id) throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365AutomationVsPolicy",new Criteria(
                                                                    Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_POLICY_ID"), automationPolicyId, 0));
        if(dObj.size("O365AutomationVsPolicy") > 0) {
            throw new IllegalStateException("o365.automation_policy.associated_to_task");
        }
        FlowUtil.deleteFlow(id);
    }

    /**
     * Returns the automation row as JSON with its account name added as O365_ACCOUNT. Errors are
     * logged: a failed row lookup returns null, and a failed account lookup returns the row
     * without the name.
     */
    public static JSONObject getAutomation(Long automationId) {
        JSONObject automation = null;
        try {
            automation = JSONUtil.getTableFirstRowASJSON("O365Automations", new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, 0));
            automation.put("O365_ACCOUNT", Office365Handler.getAccountsCache(automation.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return automation;
    }

    /**
     * Disables every automation in two separate updates. First, scheduled tasks joined to
     * automations by SCHEDULE_ID get the disabled admin status. Then, with no criteria, every
     * O365Automations row is set ENABLED false. An error is logged and stops the remaining step,
     * so a failure in the second update leaves the first applied.
     */
    public static void disableAutomations() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
            updateQuery.addJoin(new Join("Scheduled_Task", "O365Automations", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            updateQuery.setUpdateColumn("ADMIN_STATUS", com.calvodex.ads.fw.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
            CommonUtil.getPersistenceLite().update(updateQuery);

            UpdateQuery automationUpdate = new UpdateQueryImpl("O365Automations");
            automationUpdate.setUpdateColumn("ENABLED", false);
            CommonUtil.getPersistenceLite().update(automationUpdate);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Maps a history status code to its resource key and returns any other value unchanged, so
     * callers can pass the result straight to rb.getString. value must not be null, since
     * switching on a null String throws NullPointerException.
     */
    public static String getDisplayValue(String value) {
        switch(value) {
            case "COMPLETED_ERROR":
                return "o365.automation.status.completed_error";
            case "COMPLETED":
                return "o365.automation.status.completed";
            case "WAITING":
                return "o365.automation.status.waiting";
            case "FUTURE":
                return "o365.automation.status.future";
            case "POLICY_DISABLED":
                return "o365.automation.status.policy_disabled";
            case "FILE_NOT_FOUND":
                return "o365.automation.status.file_not_found";
            case "ERROR":
                return "o365.automation.status.error";
            case "MANDATORY_MISSING":
                return "o365.mgmt.error_msg.error.csv_mandatory_attib_missing";
            default:
                return value;
        }
        }

    /**
     * Builds the task and policy picker data. The task options are fetched first, then the same
     * array is passed to getAutomationPolicyList, which appends the policies. VALUES therefore
     * holds tasks followed by policies with one continuous INDEX. NAVIGATION is a fixed literal,
     * not computed from the list.
     */
    public static JSONObject getTasksAndPolicies(Long accountId, Long automationId, Long userId) throws JSONException, DataAccessException {
        JSONObject status = new JSONObject();
        JSONArray taskPolicies = new JSONArray();
        ADSResourceBundle  rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        
        JSONObject task = new JSONObject();
        task.put("CLIENT_VALUE","o365.automation.select_task");
        task.put("SERVER_VALUE",1);
        
        
        JSONArray tasks =getTasksAndCategories(userId,accountId);
        task.put("OPTIONS", tasks);
        taskPolicies.put(tasks);
        JSONArray policies = AutomationUtil.getAutomationPolicyList(userId, accountId, rb, tasks, automationId);
        JSONObject policy = new JSONObject();
        policy.put("CLIENT_VALUE","o365.automation.select_policy");
        policy.put("SERVER_VALUE",2);
        policy.put("OPTIONS", policies);
        taskPolicies.put(policy);
        status.put("VALUES",tasks);
        status.put("NAVIGATION", new JSONObject("{START_COUNT: 1, RECORDS_PER_PAGE: 25, TOTAL_COUNT: 18, END_COUNT: 18, PAGE_NAVIGATION: 1}"));
        return status;
    }
    
    /**
     * Lists the management tasks the user may automate on an account, as picker options. Each
     * carries its type flags, an INDEX starting at 0, and the data source types its configs allow.
     * Non-default admins are limited to the tasks delegated to them for the account. The loaded
     * tasks are then filtered on TASK_NAME against GRP_BASED_LICENSE_MODIFICATION. Any exception
     * is rethrown wrapped in IllegalStateException.
     */
    public static JSONArray getTasksAndCategories(Long userId, Long accountId) {
        JSONArray tasks = new JSONArray();
        try {
        Persistence persistence = CommonUtil.getPersistenceLite();
        List<String> tables = new ArrayList();
        tables.add("O365MgmtTasks");
        tables.add("O365MgmtTaskVsDataSourceConfig");
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        List<String> options = new ArrayList();
        options.add("O365FileDataSource");
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HashSet<Long> t = authObject.getDelegatedTasks(accountId);
        Criteria c = null;
        if(!authObject.isDefaultAdmin) {
            c = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), t.toArray(), 8);
        }
        
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            DataObject tasksDO = persistence.get(tables, options, c);
            c = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), "GRP_BASED_LICENSE_MODIFICATION", 1);
            java.util.Iterator<Row> rows = tasksDO.getRows("O365MgmtTasks",c);
            
            int i = 0;
            while(rows.hasNext()) {
                Row r = rows.next();
                JSONObject task = new JSONObject();
                task.put("SERVER_VALUE", "TASK_"+r.get("TASK_ID"));
                task.put("TASK_POLICY_NAME", rb.getString((String)r.get("TASK_TITLE")));
                task.put("CLIENT_VALUE",rb.getString((String)r.get("TASK_TITLE")));
                task.put("TASK_TYPE", r.get("TASK_TYPE"));
                task.put("TASK_ID",r.get("TASK_ID"));
                task.put("IS_TEMPLATE_TASK", r.get("IS_TEMPLATE_TASK"));
                task.put("IS_POLICY",false);
                task.put("AUTOMATION_TYPE",1);
                task.put("TYPE",rb.getString("o365.automation.task_type"));
                task.put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
                // Tasks take indexes 0 to n-1, which getAutomationPolicyList continues for the
                // policies.
                task.put("INDEX", i++);
                
                // Each task's allowed data sources come from its config link rows, resolved to
                // O365DataSourceConfig rows already loaded in tasksDO without another query.
                Criteria dsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), (Object) r.get("TASK_ID"), 0);
                java.util.Iterator<Row> ds =tasksDO.getRows("O365MgmtTaskVsDataSourceConfig", dsCrit);
                JSONObject allowedDS = new JSONObject();
                while(ds.hasNext()) {
                    Row s =ds.next();
                    dsCrit = new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), (Object)s.get("DATA_SOURCE_CONFIG_ID"), 0);
                    Row dsRow = tasksDO.getRow("O365DataSourceConfig", dsCrit);
                    JSONObject dsProps = new JSONObject();
                    dsProps.put("DATA_SOURCE_TYPE", dsRow.get("DATA_SOURCE_TYPE"));
                    // CSV sources also provide the sample file and help document; the sample file
                    // comes from a matching file data source row, when one exists.
                    if(((Integer) dsRow.get("DATA_SOURCE_TYPE")).intValue() == DataSourceConstants.DataSourceType.CSV.getDataSourceType()) {
                        dsCrit = new Criteria(Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), (Object) dsRow.get("DATA_SOURCE_CONFIG_ID"), 0);
                        Row fileSource = tasksDO.getRow("O365FileDataSource", dsCrit);
                        dsProps.put("SAMPLE_FILE_URL",fileSource != null ? fileSource.get("SAMPLE_FILE_URL") : null);
                        dsProps.put("HELP_DOC", r.get("HELP_DOC"));
                    } 
                    allowedDS.put(DataSourceConstants.DataSourceType.getDataSource((Integer) dsRow.get("DATA_SOURCE_TYPE")).name(), dsProps);
                }
                task.put("DATA_SOURCES", allowedDS);
                task.put("PK","TASK_"+r.get("TASK_ID"));
                task.put("UNIQUE_DISPLAY_VALUE", rb.getString((String) r.get("TASK_TITLE")));
                
                task.put("DATA", new JSONArray().put(rb.getString((String)r.get("TASK_TITLE"))).put(rb.getString("o365.automation.task_type")));
                tasks.put(task);
            }
        } catch (Exception e) {throw new IllegalStateException(e);}
        return tasks;
    }
    
    /**
     * Returns one history row as JSON for an execution id. Errors are logged at SEVERE and yield
     * an empty object rather than an exception.
     */
    public static JSONObject getAutomationHistoryRow(Long automationExecutionId) {
        JSONObject historyRow = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365AutomationHistory", new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecutionId, 0));
            DBUtil.rowToJson(dO.getFirstRow("O365AutomationHistory"), historyRow);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting automation history row using automation execution id", e);
        }
        return historyRow;
    }

    /**
     * Collects the TASK_IDs mapped to action objects of the given flow. verifyAutomation passes a
     * FLOW_ID here. A DataAccessException is logged and whatever was collected so far, possibly an
     * empty list, is returned.
     */
    public static ArrayList getTaskIds(Long policyId) {
        ArrayList taskIds = new ArrayList();
        List<String> tables = new ArrayList();
        tables.add("ADSFlowObjects");
        tables.add("O365FlowObjectTaskMap");
        try {
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), policyId, 0));
        java.util.Iterator<Row> rows = dO.getRows("O365FlowObjectTaskMap");
        while(rows.hasNext()) {
            taskIds.add((Long) rows.next().get("TASK_ID"));
        }
        } catch (DataAccessException dE) {
            logger.log(Level.INFO, "Error while getting task ids from flow id", dE);
        }
        return taskIds;
    }
}
