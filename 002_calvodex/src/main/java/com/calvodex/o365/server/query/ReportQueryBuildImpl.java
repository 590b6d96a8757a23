package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the report types built on ReportQuery: the request flags read from the details,
 * the column lists the subclass fills in getColumns (allColumns, columnIdMap, groupByColumns,
 * pkColumn), the default choice of selected and sort columns, and the navigation and column
 * details returned with the data.
 */
public abstract class ReportQueryBuildImpl implements ReportQueryBuilder {

    private static Logger logger = Logger.getLogger("O365Logger");

    protected ADSResourceBundle rb = null;
    protected Long userId = null;
    protected ReportQuery reportQuery = null;

    protected List<DBColumn> allColumns = null;
    protected List<DBColumn> selectedColumns = null;
    protected List<DBColumn> groupByColumns = null;
    protected List<DBColumn> sortColumns = null;
    protected List<DBColumn> groupSortColumns = null;
    protected Map<Long, DBColumn> columnIdMap = new HashMap<>();
    protected DBColumn pkColumn = null;

    protected boolean isGraph = false;
    protected boolean isExport = false;
    protected boolean isCustomSort = false;
    protected boolean isCustomGroupSort = false;
    protected boolean includeHiddenColumns = false;

    /**
     * USER_ID falls back to the default admin. The bundle is the RBUNDLE of the details when one
     * is given, else the user's default bundle. SORT_COLUMNS / GROUP_SORT_COLUMNS sent by the
     * caller replace the profile's default sorts.
     */
    protected ReportQueryBuildImpl(JSONObject details) {
        try {
            this.userId = details.has("USER_ID") ? details.getLong("USER_ID") : RoleHandler.getDefaultAdminUserId();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        Object bundle = details.opt("RBUNDLE");
        this.rb = bundle instanceof ADSResourceBundle ? (ADSResourceBundle) bundle : HDTAuthHandler.getDefaultADSResourceBundle(this.userId);
        this.isGraph = details.optBoolean("IS_GRAPH");
        this.isExport = details.optBoolean("IS_EXPORT");
        JSONArray sorts = details.optJSONArray("SORT_COLUMNS");
        this.isCustomSort = sorts != null && sorts.length() > 0;
        JSONArray groupSorts = details.optJSONArray("GROUP_SORT_COLUMNS");
        this.isCustomGroupSort = groupSorts != null && groupSorts.length() > 0;
    }

    public void setIncludeHiddenColumns(boolean value) {
        this.includeHiddenColumns = value;
    }

    public List<DBColumn> getSelectedColumns() {
        return this.selectedColumns;
    }

    /**
     * The selected columns as the client sees them, with IS_HIDDEN beside HIDDEN.
     */
    public JSONArray getSelectedColumnDetails() {
        JSONArray columns = new JSONArray();
        if (this.selectedColumns != null) {
            for (DBColumn column : this.selectedColumns) {
                JSONObject obj = column.toJSON(this.rb);
                obj.put("IS_HIDDEN", column.isHidden());
                columns.put(obj);
            }
        }
        return columns;
    }

    /**
     * Group sorts and sorts come from the caller's GROUP_SORT_COLUMNS / SORT_COLUMNS (COLUMN_ID
     * with GROUP_SORT_ASC / SORT_ASC) when given, else from the columns' profile defaults. Visible
     * selected columns and mandatory ones are selected; hidden columns too when
     * includeHiddenColumns is set, and every column for ROW_DETAILS.
     */
    @Override
    public void processColumns(JSONObject details) throws JSONException {
        this.selectedColumns = new ArrayList<>();
        this.sortColumns = new ArrayList<>();
        this.groupSortColumns = new ArrayList<>();
        if (this.allColumns == null) {
            return;
        }

        if (this.isCustomGroupSort) {
            JSONArray groupSorts = details.getJSONArray("GROUP_SORT_COLUMNS");
            for (int i = 0; i < groupSorts.length(); i++) {
                JSONObject obj = groupSorts.getJSONObject(i);
                DBColumn column = this.columnIdMap.get(obj.getLong("COLUMN_ID"));
                if (column != null) {
                    column.setGroupSortBy(true);
                    column.setGroupSortAsc(obj.optBoolean("GROUP_SORT_ASC"));
                    this.groupSortColumns.add(column);
                }
            }
        }

        if (this.isCustomSort) {
            JSONArray sorts = details.getJSONArray("SORT_COLUMNS");
            for (int i = 0; i < sorts.length(); i++) {
                JSONObject obj = sorts.getJSONObject(i);
                DBColumn column = this.columnIdMap.get(obj.getLong("COLUMN_ID"));
                if (column != null) {
                    column.setSortBy(true);
                    column.setSortAsc(obj.optBoolean("SORT_ASC"));
                    this.sortColumns.add(column);
                }
            }
        }

        boolean rowDetails = details.optBoolean("ROW_DETAILS");
        for (DBColumn column : this.allColumns) {
            if (!this.isCustomGroupSort && column.isGroupSortBy()) {
                this.groupSortColumns.add(column);
            }
            if (!this.isCustomSort && column.isDefaultSort()) {
                column.setSortBy(true);
                this.sortColumns.add(column);
            }
            if ((column.isSelected() && !column.isHidden()) || column.isMandatory() || rowDetails || (this.includeHiddenColumns && column.isHidden())) {
                this.selectedColumns.add(column);
            }
        }
    }

    /**
     * The base adds no criteria of its own; subclasses AND theirs to this (null pieces are
     * skipped by DBUtil.andCriteria).
     */
    @Override
    public Criteria getCriteria(JSONObject details, DataObject reportDetails) {
        return null;
    }

    /**
     * The page shown: START and END row numbers (1-based, 0 when empty), PAGE, RECORDS_PER_PAGE
     * and TOTAL. BATCH_COUNT, the rows read for this page, is put in the details by
     * resultToJSONArray. An unknown total (-1) is counted, unless this page came back short and
     * so gives it.
     */
    protected JSONObject getNavigationDetails(JSONObject details, ReportQuery reportQuery) throws Exception {
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        int recPerPage = reportQuery.recordsPerPage > 0 ? reportQuery.recordsPerPage : navigation.optInt("RECORDS_PER_PAGE", 25);
        int page = reportQuery.page > 0 ? reportQuery.page : 1;
        int startCount = ((page - 1) * recPerPage) + 1;
        int batchCount = details.optInt("BATCH_COUNT", 0);
        int end = batchCount <= 0 ? 0 : startCount + batchCount - 1;
        long totalCount = navigation.optLong("TOTAL", -1);

        if (totalCount == -1) {
            if (end < recPerPage * page) {
                totalCount = end;
            } else {
                totalCount = reportQuery.getResultSize();
            }
        }

        navigation.put("START", end == 0 ? 0 : startCount);
        navigation.put("END", end);
        navigation.put("PAGE", page);
        navigation.put("RECORDS_PER_PAGE", recPerPage);
        navigation.put("TOTAL", end == 0 ? 0 : totalCount);
        return navigation;
    }

    /**
     * COLUMNS: every column of the report as the client sees it; GROUP_SORT_COLUMNS: the group
     * sorts in use.
     */
    protected void updateResultColumns(JSONObject details, JSONObject result) throws Exception {
        JSONArray cols = new JSONArray();
        if (this.allColumns != null) {
            for (DBColumn column : this.allColumns) {
                cols.put(column.toJSON(this.rb));
            }
        }
        JSONArray groupSorts = new JSONArray();
        if (this.groupSortColumns != null) {
            for (DBColumn column : this.groupSortColumns) {
                groupSorts.put(column.toJSON(this.rb));
            }
        }
        result.put("COLUMNS", cols);
        result.put("GROUP_SORT_COLUMNS", groupSorts);
    }
}
