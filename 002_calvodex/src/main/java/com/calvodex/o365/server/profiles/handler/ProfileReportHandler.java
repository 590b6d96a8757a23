/*
 * Builds and runs report queries for a configured report profile, returning either a paged table
 * payload or a chart payload. getQuery drives the sequence: getReportDetails loads the profile
 * rows and copies profile fields into details, getTables orders the joined tables and
 * setTableDetails chains them, getColumns builds the column objects, processColumns picks the
 * selected, grouped and sorted columns, and getCriteria combines the filters. The column lists,
 * columnIdMap and eventDateColumn are filled during these steps and read by later ones, so
 * getColumns must run before processColumns and getCriteria. Graph and summary modes group by the
 * chosen columns and add a COUNT(*) column.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.ReportQueryBuildImpl;
import com.calvodex.o365.server.graphs.GraphGenerator;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileReportHandler extends ReportQueryBuildImpl {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Set by getColumns to the last column whose profile row has EVENT_DATE_COLUMN true; null
	 * until such a column is seen.
	 */
	protected DBColumn eventDateColumn = null;
	protected boolean ignoreUIComponents = false;
	/**
	 * When true, processColumns groups by summaryViewColumns and getQuery adds the count column.
	 */
	protected boolean isSummaryView = false;
	/**
	 * Column ids to group by in summary view; must be non-null whenever isSummaryView is true,
	 * since processColumns calls contains on it.
	 */
	protected List<Long> summaryViewColumns = null;

	protected ProfileReportHandler(JSONObject details) {
		super(details);
	}

	public void setIgnoreUIComponents(boolean value) {
		this.ignoreUIComponents = value;
	}

	public DBColumn getEventDateColumn() {
		return this.eventDateColumn;
	}

	/**
	 * Always 0 here; getDataCount puts the real total into details as TOTAL_COUNT.
	 */
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public JSONObject getData(JSONObject details) throws Exception {
		// Building the query also fills selectedColumns, which the graph branch below reads.
		ReportQuery reportQuery = this.getQuery(details);
		QueryResult result = reportQuery.execute();

		if (this.isGraph) {
			return this.resultToJSONObject(result, this.selectedColumns);
		}

		JSONObject data = new JSONObject();
		data.put("DATA", this.resultToJSONArray(details, result, reportQuery));
		data.put("NAVIGATION", super.getNavigationDetails(details, reportQuery));
		this.updateResultColumns(details, data);
		// details must hold a UI_COMPONENTS array, or getJSONArray throws a JSONException.
		data.put("UI_COMPONENTS", details.getJSONArray("UI_COMPONENTS"));

		return data;
	}

	@Override
	public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsTables", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));

		// The join condition itself restricts customisation rows to this report profile and to the
		// requesting user, or to the default admin user when USER_ID is absent, so other users'
		// layouts never join in.
		sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileCustomColumns", new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), details.getLong("REPORT_PROFILE_ID"), 0)
				.and(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), details.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), 0), 1));

		// Selects every column of every joined table so getColumns and getTables can read them
		// from the one DataObject.
		sq.addSelectColumn(Column.getColumn(null, "*"));

		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), 0);

		// Without the search backend, column detail rows are also restricted by COLUMN_TYPE
		// against a fixed set of type codes.
		if (!ProductHandler.isESEnabled) {
			c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[] { 1300, 1301, 2601, 2602 }, 9));
		}

		sq.setCriteria(c);

		DataObject profileDO = CommonUtil.getPersistenceLite().get(sq);

		// O365_ACCOUNT_ID is left out when copying the profile row into details.
		List<String> exclude = new ArrayList<>();
		exclude.add("O365_ACCOUNT_ID");

		DBUtil.rowToJson(profileDO.getFirstRow("O365ProfileDetails"), details);
		DBUtil.rowToJsonExceptColumn(profileDO.getFirstRow("O365ReportProfiles"), details, exclude);

		return profileDO;
	}

	@Override
	public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException {
		String table = "O365ProfileVsColumns";

		// A size of -1 counts as no customisation rows, and then only the profile's default column
		// order is used.
		if (dO.size("O365ReportProfileCustomColumns") != -1) {
			dO.sortRows("O365ReportProfileCustomColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true) });
			table = "O365ReportProfileCustomColumns";
		} else {
			dO.sortRows("O365ProfileVsColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true) });
		}

		this.allColumns = new ArrayList<>();
		this.groupByColumns = new ArrayList<>();
		this.columnIdMap = new HashMap<>();
		// Holds the id of every custom row, even one whose detail or profile row is missing, so
		// the second pass never adds it again.
		HashSet<Long> columnIds = new HashSet<>();

		if (table.equalsIgnoreCase("O365ReportProfileCustomColumns")) {
			Iterator<Row> rows = dO.getRows(table);
			while (rows.hasNext()) {
				Row customRow = rows.next();
				Row columnDetail = dO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));
				Row profileColumn = dO.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));

				// A custom row with no matching detail or profile-column row produces no column.
				if (profileColumn != null && columnDetail != null) {
					DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"), (String) columnDetail.get("COLUMN_NAME"), columnDetail.get("TABLE_NAME") + "/" + columnDetail.get("COLUMN_NAME"));
					dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
					dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
					dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
					dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
					// Position and visibility come from the user's row; mandatory, group-sort,
					// event-date and count flags come from the profile row.
					dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
					dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
					dbColumn.setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
					dbColumn.setMandatory((Boolean) profileColumn.get("IS_MANDATORY"));

					if (profileColumn.get("DEFAULT_GROUP_SORT") != null) {
						dbColumn.setGroupSortBy(true);
						dbColumn.setGroupSortAsc((Boolean) profileColumn.get("DEFAULT_GROUP_SORT"));
					}

					if (profileColumn.get("EVENT_DATE_COLUMN") != null && ((Boolean) profileColumn.get("EVENT_DATE_COLUMN"))) {
						this.eventDateColumn = dbColumn;
					}

					if (profileColumn.get("DEFAULT_COUNT") != null && ((Boolean) profileColumn.get("DEFAULT_COUNT"))) {
						this.groupByColumns.add(dbColumn);
					}

					// A null SORT_ASC leaves the column out of the default sort.
					if (customRow.get("SORT_ASC") != null) {
						dbColumn.setDefaultSort(true);
						dbColumn.setSortAsc((Boolean) customRow.get("SORT_ASC"));
					}

					dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));

					// IS_KEY_COLUMN must be non-null, since the cast is unboxed.
					if ((Boolean) columnDetail.get("IS_KEY_COLUMN")) {
						this.pkColumn = dbColumn;
					}

					this.allColumns.add(dbColumn);
					this.columnIdMap.put(dbColumn.getColumnId(), dbColumn);
				}

				columnIds.add((Long) customRow.get("COLUMN_ID"));

			}

		}

		// Profile columns are walked in DataObject order; they were sorted by COLUMN_INDEX only
		// when no customisation rows exist.
		Iterator<Row> rows = dO.getRows("O365ProfileVsColumns");
		while (rows.hasNext()) {
			Row customRow = rows.next();
			Row columnDetail = dO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));

			if (!columnIds.contains(columnDetail.get("COLUMN_ID"))) {
				DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"), (String) columnDetail.get("COLUMN_NAME"), columnDetail.get("TABLE_NAME") + "/" + columnDetail.get("COLUMN_NAME"));
				dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
				dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
				dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
				dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
				dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
				dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
				dbColumn.setMandatory((Boolean) customRow.get("IS_MANDATORY"));
				dbColumn.setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
				dbColumn.setDefaultSort((Boolean) customRow.get("DEFAULT_SORT"));
				// Non-date columns sort ascending and date columns descending, so the newest
				// events come first.
				dbColumn.setSortAsc(!dbColumn.getColumnDataType().isDateColumn());

				if (customRow.get("DEFAULT_GROUP_SORT") != null) {
					dbColumn.setGroupSortBy(true);
					dbColumn.setGroupSortAsc((Boolean) customRow.get("DEFAULT_GROUP_SORT"));
				}

				// A later flagged column replaces an earlier one as the event date column.
				if (customRow.get("EVENT_DATE_COLUMN") != null && ((Boolean) customRow.get("EVENT_DATE_COLUMN"))) {
					this.eventDateColumn = dbColumn;
				}

				if (customRow.get("DEFAULT_COUNT") != null && ((Boolean) customRow.get("DEFAULT_COUNT"))) {
					this.groupByColumns.add(dbColumn);
				}

				if ((Boolean) columnDetail.get("IS_KEY_COLUMN")) {
					this.pkColumn = dbColumn;
				}

				this.allColumns.add(dbColumn);
				this.columnIdMap.put(dbColumn.getColumnId(), dbColumn);
			}
		}

		return this.allColumns;
	}

	@Override
	public void processColumns(JSONObject details) throws JSONException {
		if (this.isSummaryView || this.isGraph) {
			if (this.isSummaryView) {
				this.sortColumns = new ArrayList<>();
				this.groupByColumns = new ArrayList<>();

				for (DBColumn column : this.allColumns) {
					if (this.summaryViewColumns.contains(column.getColumnId())) {
						if (column.getColumnDataType().isDateColumn()) {
							column.setZoneForDateAggregation(TimeZoneHandler.getTimeZone(this.userId));
						}
						column.setHidden(false);
						column.setSelected(true);
						this.groupByColumns.add(column);
					}

					if (!isCustomSort) {
						if (column.isDefaultSort()) {
							column.setSortBy(true);
							this.sortColumns.add(column);
						}
					}
				}

				if (!isCustomSort) {
					// Without a custom sort, the list built in the loop is replaced, and the first
					// group-by column becomes the only sort column, ascending unless it is a date.
					this.sortColumns = new ArrayList<>();
					// Needs at least one summary column matched, or get(0) throws
					// IndexOutOfBoundsException.
					DBColumn sortCol = this.groupByColumns.get(0);
					sortCol.setSortBy(true);
					sortCol.setSortAsc(!sortCol.getColumnDataType().isDateColumn());
					this.sortColumns.add(sortCol);
				}

				// Requested sort columns are appended after any default-sort columns collected in
				// the loop; each COLUMN_ID must be in columnIdMap, or dbColumn is null.
				if (isCustomSort) {
					JSONArray sortCols = details.getJSONArray("SORT_COLUMNS");
					for (int i = 0; i < sortCols.length(); i++) {
						JSONObject obj = sortCols.getJSONObject(i);
						Long col = obj.getLong("COLUMN_ID");
						DBColumn dbColumn = this.columnIdMap.get(col);
						dbColumn.setSortBy(true);
						// SORT_ASC defaults to false, so an entry without it sorts descending.
						dbColumn.setSortAsc(obj.optBoolean("SORT_ASC"));
						this.sortColumns.add(dbColumn);
					}
				}
			}

			// A copy, so the count column that getQuery later adds to selectedColumns is not
			// grouped by.
			this.selectedColumns = new ArrayList<>(this.groupByColumns);

		} else {
			super.processColumns(details);
		}
	}

	@Override
	public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException {
		JSONArray tables = null;
		if (!dO.isEmpty()) {
			dO.sortRows("O365ProfileVsTables", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true) });
			tables = new JSONArray();
			Iterator<Row> it = dO.getRows("O365ProfileVsTables");

			while (it.hasNext()) {
				Row r = it.next();
				JSONObject columnDetails = new JSONObject();
				for (String column : r.getColumns()) {
					columnDetails.put(column, r.get(column));

					// Checked for each column of the base row, so BASE_TABLE and KEY_COLUMN are
					// written several times with the same values.
					if (r.get("IS_BASE_TABLE") != null && (Boolean) r.get("IS_BASE_TABLE")) {
						profileDetails.put("BASE_TABLE", ProductHandler.isESEnabled ? r.get("TABLE_INDEX_NAME") : r.get("TABLE_NAME"));
						profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
					}

					// With the search backend, TABLE_NAME is overwritten with the index name, so
					// joins use index names.
					if (ProductHandler.isESEnabled && column.equalsIgnoreCase("TABLE_NAME")) {
						columnDetails.put(column, r.get("TABLE_INDEX_NAME"));
					}
				}

				tables.put(columnDetails);
			}
		}

		return tables;
	}

	@Override
	public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException {
		return null;
	}

	@Override
	public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns) {
		JSONObject data = new JSONObject();
		try {
			String alc = null;
			JSONObject bpr = new JSONObject();
			for (DBColumn column : columns) {
				if (!column.getColumnAlias().equalsIgnoreCase("COUNT_COLUMN")) {
					alc = column.getColumnName();
				} else {
					bpr.put("axis_title", column.getDisplayKey());
				}
			}

			JSONArray dataRow = new JSONArray();

			// Date strings from the store are read as GMT in this pattern; kk is hour-of-day 1 to
			// 24.
			SimpleDateFormat dsdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			dsdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Output dates use a per-user formatter, a different one for summary view than for
			// graphs.
			SimpleDateFormat sdf = this.isSummaryView ? TimeZoneHandler.getDateFormat(this.userId) : TimeZoneHandler.getSimpleDateFormat(this.userId);
			while (result.next()) {
				JSONArray rowObj = new JSONArray();

				int index = 0;
				for (DBColumn column : columns) {
					JSONObject colData = new JSONObject();
					Object value = result.getValue(column.getColumnAlias());

					colData.put("COLUMN_NAME", column.getColumnName());
					colData.put("COLUMN_DISPLAY_NAME", column.getDisplayKey());
					colData.put("COLUMN_INDEX", index++);

					if (column.getColumnDataType().isDateColumn()) {
						colData.put("isDateTime", true);
						bpr.put("isDateTime", true);
						// A date value can come back as a Date or as a string, and only strings
						// are parsed.
						java.util.Date date = value instanceof java.util.Date ? (java.util.Date) value : dsdf.parse((String) value);
						colData.put("COLUMN_DATA", sdf.format(date));
						colData.put("UNFORMATED_COLUMN_DATA", date);
					} else if (value == null || value.toString().isEmpty()) {
						colData.put("COLUMN_DATA", "-");
					} else {
						colData.put("COLUMN_DATA", result.getValue(column.getColumnAlias()));
					}
					rowObj.put(colData);
				}
				dataRow.put(new JSONObject().put("COLUMNS", rowObj));
			}
			JSONArray HCCols = GraphHandler.parseToHighchartsColumnsFormat(dataRow, alc, false);

			bpr.put("repData", HCCols);
			data = new GraphGenerator().generate(bpr, new ADSResourceBundle[0]);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return data;
	}

	@Override
	public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {
		Criteria criteria = null;

		try {
			criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));

			if (profileDetails.optBoolean("FILTER_VIEW") && profileDetails.has("VIEW_FILTER")) {
				criteria = DBUtil.andCriteria(criteria, QueryUtil.getFilterCriteria(profileDetails.getJSONArray("VIEW_FILTER"), this.columnIdMap, this.userId));
			}

			if (profileDetails.has("UI_COMPONENTS")) {
				criteria = DBUtil.andCriteria(criteria, QueryUtil.getComponentsCriteria(profileDetails.getJSONArray("UI_COMPONENTS"), this.columnIdMap, this.userId));
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return criteria;
	}

	@Override
	public ReportQuery getQuery(JSONObject details) throws Exception {
		this.reportQuery = QueryUtil.getReportQuery();

		// Also copies the profile fields into details before START_TIME and END_TIME are read.
		DataObject dO = this.getReportDetails(details);

		// Defaults: from the start of today minus 30 days, to one day from now
		this.reportQuery.setMinMaxTime(details.optLong("START_TIME", (System.currentTimeMillis() / 86400000L) * 86400000L - 2592000000L), details.optLong("END_TIME", System.currentTimeMillis() + 86400000L));

		JSONArray tables = this.getTables(details, dO);
		// Must precede getColumns, since it sets the base table and joins the column references
		// rely on.
		this.setTableDetails(tables, details);

		this.getColumns(details, dO);
		this.processColumns(details);

		this.reportQuery.addSelectColumns(this.selectedColumns);

		// Group-sort columns are added before ordinary sort columns, so they take precedence in
		// ORDER BY.
		if (this.groupSortColumns != null) {
			this.reportQuery.addSortColumns(this.groupSortColumns);
		}

		if (this.sortColumns != null) {
			this.reportQuery.addSortColumns(this.sortColumns);
		}

		if (this.groupByColumns != null && (this.isGraph || this.isSummaryView)) {
			this.reportQuery.setGroupByColumns(this.groupByColumns);
		}

		// Runs after processColumns because the filters look up columns in columnIdMap.
		this.reportQuery.setCriteria(this.getCriteria(details, dO));

		if (this.isGraph || this.isSummaryView) {
			// The COUNT_COLUMN alias is what resultToJSONObject recognises for the axis title. It
			// joins selectedColumns after the group-by list is set, so it is never grouped.
			DBColumn countColumn = new DBColumn(null, "*", "COUNT_COLUMN");
			countColumn.setColumnId(-1l);
			countColumn.setDisplayKey(rb.getString("o365.reports.col_name.count"));
			countColumn.setHidden(false);
			countColumn.setSortBy(false);
			countColumn.setSortable(false);
			countColumn.setIndex((long) 99);
			countColumn.setSelected(true);
			countColumn.setDataType(ColumnDataType.getColumnDataType(2000));
			countColumn.setMandatory(true);
			countColumn.getColumn();
			countColumn.setAggFunction(Operator.COUNT);
			this.selectedColumns.add(countColumn);
		}
		// Navigation Object
		JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();

		// A missing NAVIGATION becomes an empty object here, so later readers always find one.
		details.put("NAVIGATION", navigation);
		details.put("REPORT_TABLES", tables);

		// Graph queries get a range of (0, 0), exports get no range, and all other requests page
		// by the navigation object.
		if (this.isGraph) {
			this.reportQuery.setRange(0, 0);
		} else if (!this.isExport) {
			QueryUtil.setRange(navigation, this.reportQuery);
		}
		return this.reportQuery;
	}

	/**
	 * Builds the full query and stores its result size in details as TOTAL_COUNT, returning the
	 * same details object.
	 */
	public JSONObject getDataCount(JSONObject details) throws Exception {
		ReportQuery reportQuery = this.getQuery(details);

		details.put("TOTAL_COUNT", reportQuery.getResultSize());
		return details;
	}

	/**
	 * Chains the joins, each linking the previous table's KEY_COLUMN to the next table's
	 * KEY_COLUMN. Example: A(key a), B(key b), C(key c) gives A.a = B.b, then B.b = C.c. An empty
	 * array throws on index 0; the base's key is optional, but later tables need KEY_COLUMN and
	 * JOIN_TYPE.
	 */
	protected void setTableDetails(JSONArray tables, JSONObject details) throws Exception {

		JSONObject baseTableObj = tables.getJSONObject(0);
		String baseTableName = baseTableObj.getString("TABLE_NAME");
		this.reportQuery.setBaseTable(baseTableName);
		String prevTable = baseTableObj.getString("TABLE_NAME");
		String prevColumn = baseTableObj.optString("KEY_COLUMN");

		details.put("PK_COLUMN_TABLE", prevTable);
		details.put("PK_COLUMN_NAME", prevColumn);

		for (int i = 1; i < tables.length(); i++) {
			JSONObject tableObj = tables.getJSONObject(i);
			this.reportQuery.addJoin(new Join(prevTable, tableObj.getString("TABLE_NAME"), new String[] { prevColumn }, new String[] { tableObj.getString("KEY_COLUMN") }, tableObj.getInt("JOIN_TYPE")));
			prevTable = tableObj.getString("TABLE_NAME");
			prevColumn = tableObj.getString("KEY_COLUMN");

		}
	}

	@Override
	protected void updateResultColumns(JSONObject details, JSONObject result) throws Exception {
		if (isSummaryView || isGraph) {
			JSONArray cols = new JSONArray();
			for (DBColumn column : selectedColumns) {
				column.setMandatory(true);
				cols.put(column.toJSON(this.rb));
			}

			result.put("COLUMNS", cols);
		} else {
			super.updateResultColumns(details, result);
		}
	}
}
