/*
 * Builds and runs the queries behind tenant reports. It turns a JSON request into
 * persistence-layer Criteria, assembles a joined SelectQuery over the report's tables, then sorts
 * and pages it and converts each result row into JSON for the client. getReport drives the flow:
 * it picks the stored generation to read through getReportGenDetails and getReportGenId, then ANDs
 * in getReportCriteria, which gathers business-hours, filter, search, tenant-scope, DB-filter and
 * hidden criteria from the helper methods. Column metadata from O365ReportColumnDetails is passed
 * around as a DataObject, so each helper maps column ids to result table and column names without
 * a new query. Besides the logger, the only static state is the fetchAllReports set and the
 * customizer class name, both set when the class loads.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.templates.components.ComponentUtils;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static, so callers use the class directly and no instance state is kept.
 */
public class ReportsActionHandler extends Thread {

	/**
	 * Report object types, matched against O365Reports.OBJECT_TYPE in getReport, whose data is
	 * read even when no report generation id is found for the user.
	 */
	public static HashSet<String> fetchAllReports = new HashSet<>();

	private static Logger logger = Logger.getLogger("O365Logger");

	// Class whose getCustomizedData is invoked to further change the report data, if configured
	private static String extendedDataCustomizerClassname = null;

	static {
		fetchAllReports.add("UNIFIED_AUDIT_LOG");
		fetchAllReports.add("CONTACT_AUDIT_LOG");
		fetchAllReports.add("GROUP_AUDIT_LOG");
		fetchAllReports.add("ADMIN_AUDIT_LOG");
		fetchAllReports.add("MAIL_ACTIVITY");
		// If the integration parameter cannot be read, the failure is only logged. The class name
		// then stays null and getReport skips the extra customizer step.
		try {
			extendedDataCustomizerClassname = ProductHandler.getIntegrationParam("EXTENDED_REPORT_DATA_CUSTOMIZER", null);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Uses the user's default resource bundle and no column list, so only the report's visible
	 * columns are returned, with the user's saved layout applied.
	 */
	public static JSONArray getColumnParams(Long reportId, Long userId) {
		return getColumnParams(reportId, userId, null, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	public static JSONArray getColumnParams(Long reportId, Long userId, List<Long> columnIds) {
		return getColumnParams(reportId, userId, columnIds, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	/**
	 * Walks every result table of the report from AttributeHandler.getReportTables and emits one
	 * JSON object per column row. With columnIds null it selects the report's columns by
	 * REPORT_ID, drops hidden ones and overlays the user's O365ReportCustomColumns rows. With an
	 * id list it selects those ids, keeps hidden columns and ignores saved customization. Any
	 * exception is logged, and the columns gathered up to that point are returned.
	 */
	public static JSONArray getColumnParams(Long reportId, Long userId, List<Long> columnIds, ADSResourceBundle rb) {
		DataObject customColumns = null;
		JSONArray cols = new JSONArray();
		boolean onlyVisibleColumns = columnIds == null;
		boolean includeCustomColumnConfig = onlyVisibleColumns;
		List<String> tableList = AttributeHandler.getReportTables(reportId, true, true);
		try {
			// The custom layout is loaded once, before the table loop, and each column is then
			// looked up in it with getRow.
			if (includeCustomColumnConfig) {
				Criteria reportCustomColumnsCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0);
				reportCustomColumnsCriteria = reportCustomColumnsCriteria
						.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0));
				customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", reportCustomColumnsCriteria);
			}
			for (int i = 0; i < tableList.size(); i++) {
				// The table name is matched on each iteration, so a column id list only yields ids
				// whose result table is one of this report's tables.
				Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.get(i),
						0, false);
				if (!onlyVisibleColumns) {
					reportColumnsCriteria = reportColumnsCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"),
							columnIds.toArray(), 8));
				} else {
					reportColumnsCriteria = reportColumnsCriteria
							.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0));
				}
				DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
				if (!columns.isEmpty()) {
					Iterator iterator = columns.getRows("O365ReportColumnDetails");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						JSONObject columnParams = new JSONObject();
						if ((boolean) row.get("IS_HIDDEN") && onlyVisibleColumns) {
							continue;
						}
						columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
						columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
						columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
						// COLUMN_DISPLAY_NAME holds a resource key, which is resolved through the
						// given bundle.
						columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
						columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
						columnParams.put("MANDATORY", row.get("IS_MANDATORY"));

						Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"),
								0);
						// customColumns is null when an id list was given, so the stored defaults
						// in the else branch are used.
						Row r = customColumns == null ? null : customColumns.getRow("O365ReportCustomColumns", c);
						if (r != null) {
							// A null SORT_ASC means the user saved no sort for this column, so
							// SORT_TYPE is left out.
							if (r.get("SORT_ASC") != null) {
								columnParams.put("SORT_TYPE", (boolean) r.get("SORT_ASC") ? "asc" : "desc");
							}
							columnParams.put("VISIBLE", r.get("IS_VISIBLE"));
							columnParams.put("INDEX", r.get("COLUMN_INDEX"));
						} else {
							columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
							columnParams.put("INDEX", row.get("COLUMN_INDEX"));
						}
						columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
						// The numeric data type is sent to the client as a string.
						columnParams.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE").toString());
						cols.put(columnParams);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		logger.log(Level.FINE, "get Col paramns return...:{0}", cols);
		return cols;
	}

	/**
	 * Removes every saved column setting of this user for the report, so getColumnParams falls
	 * back to the column defaults.
	 */
	public static void restCustomizeColumn(Long reportId, Long userId) {
		Criteria criteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
		DBUtil.deleteRows(criteria);
	}

	/**
	 * Upserts one O365ReportCustomColumns row per entry in the json COLUMNS array; each entry
	 * needs COLUMN_ID, VISIBLE and INDEX. All changes are written by the one persistence update
	 * after the loop. A missing key or a database error is logged and returned as false, and the
	 * update call at the end is then not reached.
	 */
	public static boolean customizeColumns(Long reportId, Long userId, JSONObject json) {
		try {
			JSONArray columns = json.getJSONArray("COLUMNS");
			Criteria customColumnCriteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
			customColumnCriteria = customColumnCriteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
			// The user's existing rows for the report are loaded first, so that
			// DBUtil.addOrUpdateRow works against the current settings.
			DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", customColumnCriteria);
			int i = 0;
			while (i < columns.length()) {
				JSONObject column = columns.getJSONObject(i);
				Long columnId = column.getLong("COLUMN_ID");
				Boolean visible = column.getBoolean("VISIBLE");
				Long columnIndex = column.getLong("INDEX");
				Row columnToCustomize = new Row("O365ReportCustomColumns");
				columnToCustomize.set("COLUMN_ID", columnId);
				columnToCustomize.set("REPORT_ID", reportId);
				columnToCustomize.set("USER_ID", userId);
				columnToCustomize.set("IS_VISIBLE", visible);
				columnToCustomize.set("COLUMN_INDEX", columnIndex);
				// A missing SORT_TYPE, or one of JSON null, clears the sort direction.
				if (!column.isNull("SORT_TYPE")) {
					columnToCustomize.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
				} else {
					columnToCustomize.set("SORT_ASC", null);
				}
				DBUtil.addOrUpdateRow(customColumns, columnToCustomize);
				++i;
			}
			CommonUtil.getPersistence().update(customColumns);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Loads the candidate O365ReportGenerationDetails rows for the account: any row of this
	 * report, plus SUCCESS rows of its parent and sibling reports from
	 * ReportHandler.getParentAndSiblingReports. For reports with a TIME_PERIOD input, rows must
	 * also match the graph flag and, for graphs, the graph id. For other reports, any SUCCESS row
	 * passes even if its IS_GRAPH differs.
	 */
	private static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean isGraph, Long graphId) throws DataAccessException {
		DataObject genDetailsObj = null;

		Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0);
		Long[] parentAndSCR = ReportHandler.getParentAndSiblingReports(reportId);
		Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), parentAndSCR, 8);
		enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
		// The chain builds (REPORT_ID among parents and siblings AND SUCCESS) OR REPORT_ID equal
		// to this report. That whole group is then ANDed with the account condition.
		enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, 0));
		criteria = criteria.and(enhCrit);
		if (ReportsActionHandler.hasUserDependentInput(reportId)) {
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, 0));
			if (isGraph) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, 0));
			}
		} else {
			Criteria graphCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, 0);
			if (isGraph) {
				graphCrit = graphCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, 0));
			}
			graphCrit = graphCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
			criteria = criteria.and(graphCrit);
		}
		// SortColumn with false sorts descending. The sort is applied to the fetched DataObject,
		// not to the query, so the highest generation id comes first for the getRow lookups in
		// getReportGenId.
		SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
		genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
		genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[] { sort });
		return genDetailsObj;
	}

	/**
	 * Passes getPrevReport as both flags, so a previous-report request is also treated as an
	 * availability check, and an availability check never writes ERROR_SHOWN.
	 */
	public static Long getReportGenId(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport) throws DataAccessException {
		return getReportGenId(reportId, userId, getPrevReport, getReportGenDataObject(reportId, accntId, isGraph, graphId), getPrevReport);
	}

	/**
	 * Returns REPORT_GENERATION_ID and PREV_REPORT_AVAILABLE, or an empty object when no candidate
	 * row exists. The flag is true when the id picked for this request differs from the id a
	 * previous-report lookup would pick. Only JSON errors are caught here; DataAccessException
	 * reaches the caller.
	 */
	public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport)
			throws DataAccessException {
		JSONObject repGenDetails = new JSONObject();
		try {
			DataObject genDetailsObj = getReportGenDataObject(reportId, accntId, isGraph, graphId);
			if (!genDetailsObj.isEmpty()) {
				Long repGenId = getReportGenId(reportId, userId, getPrevReport, genDetailsObj, false);
				repGenDetails.put("REPORT_GENERATION_ID", repGenId);
				// The second lookup passes true for both flags, which takes the SUCCESS path and
				// leaves ERROR_SHOWN unchanged.
				repGenDetails.putOpt("PREV_REPORT_AVAILABLE", repGenId != null && !repGenId.equals(getReportGenId(reportId, userId, true, genDetailsObj, true)));
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
		}
		return repGenDetails;
	}

	/**
	 * Chooses a generation id from genDetailsObj. It first looks for a row of this user; for
	 * reports without a TIME_PERIOD component, any SUCCESS row also qualifies. Failing that, and
	 * only for a normal lookup by a user other than the default admin, it falls back to the
	 * default admin's row. If the chosen row's error was already shown, or this is a
	 * previous-report request, the result is the first SUCCESS row, or the row itself when no row
	 * succeeded.
	 */
	public static Long getReportGenId(Long reportId, Long userId, boolean getPrevReport, DataObject genDetailsObj, boolean checkPrevAvailReport)
			throws DataAccessException {
		Long reportGenId = null;
		Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
		crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", 0, false));
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
		query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));

		DataObject dObj = CommonUtil.getPersistence().get(query);
		Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, 0);

		if (dObj.isEmpty()) {
			criteria = criteria.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false));
		}
		Row repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
		Long defaultUserId = null;
		// && binds tighter than ||, so the fallback runs only when no row matched, the user is not
		// the default admin and neither previous-report flag is set. Because || short-circuits,
		// defaultUserId is assigned only when repGenRow is null; otherwise it stays null, which is
		// why it is fetched again further down.
		if (repGenRow != null || !Objects.equals(defaultUserId = RoleHandler.getDefaultAdminUserId(), userId) && !getPrevReport && !checkPrevAvailReport) {
			// Reuses the matched row, or else searches for the default admin's row using the id
			// read just above.
			if (repGenRow != null || (repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", new Criteria(
					Column.getColumn("O365ReportGenerationDetails", "USER_ID"), defaultUserId, 0))) != null) {
				// A generation whose error has not been shown is returned as it is. Example: a
				// user row with id 42, ERROR_SHOWN false and getPrevReport false returns 42.
				if (!getPrevReport && !(boolean) repGenRow.get("ERROR_SHOWN")) {
					reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
				} else {
					criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2, false);
					Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
					// With no SUCCESS row, the row's own id is returned, so the caller still
					// receives that generation and its status.
					reportGenId = successRow != null ? (Long) successRow.get("REPORT_GENERATION_ID") : (Long) repGenRow.get("REPORT_GENERATION_ID");
					// Compares the user ids by value. ERROR_SHOWN
					// is then saved, so the error shows only once.
					if (!Objects.equals(userId, defaultUserId != null ? defaultUserId : RoleHandler.getDefaultAdminUserId())
							&& !(boolean) repGenRow.get("ERROR_SHOWN") && !checkPrevAvailReport) {
						// The default admin and availability checks never set this flag. For them,
						// a failed row keeps being returned by the first branch.
						repGenRow.set("ERROR_SHOWN", true);
						genDetailsObj.updateRow(repGenRow);
						CommonUtil.getPersistence().update(genDetailsObj);
					}
				}
			}
		}
		return reportGenId;
	}

	/**
	 * Returns all column metadata rows of the report. Callers pass this DataObject to the criteria
	 * builders to map column ids to table and column names.
	 */
	public static DataObject getReportColumnsDO(Long reportId) throws DataAccessException {
		Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
		return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
	}

	/**
	 * Loads column rows by id, whichever report they belong to. getReport uses this for
	 * DISPLAY_COLUMNS requests.
	 */
	public static DataObject getReportColumnsDO(List columnIds) throws DataAccessException {
		Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), 8);
		return CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
	}

	/**
	 * Adds a day-of-week and time-of-day condition on the column named by FILTER_COLUMN_ID. The
	 * hours come from BUSINESS_HOURS in the request, with its own TIME_ZONE, or else from the
	 * user's saved business hours and time zone. IS_BUSINESS_HOURS true keeps rows on a listed day
	 * and within the hours; false keeps rows on other days or outside the hours. On any error the
	 * incoming criteria is returned unchanged.
	 */
	public static Criteria getBusinessHoursCriteria(Criteria queryCriteria, JSONObject requestDetails, DataObject columns) {
		try {
			String colId = (String) requestDetails.get("FILTER_COLUMN_ID");
			JSONObject businessHours;
			TimeZone tz;
			if (requestDetails.has("BUSINESS_HOURS")) {
				businessHours = new JSONObject(requestDetails.get("BUSINESS_HOURS").toString());
				tz = TimeZone.getTimeZone(businessHours.getString("TIME_ZONE"));
			} else {
				Long userId = requestDetails.getLong("USER_ID");
				businessHours = BusinessHoursHandler.getBusinessHours(userId);
				tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
			}
			JSONArray daysArray = businessHours.getJSONArray("DAYS");

			// DAYS holds 1-based day numbers that index TimeZoneHandler.days. A 0 entry leaves a
			// null in the array. Example: DAYS [2,0] gives {TimeZoneHandler.days[1], null}.
			String[] days = new String[daysArray.length()];
			for (int i = 0; i < daysArray.length(); i++) {
				if (daysArray.getInt(i) != 0) {
					days[i] = TimeZoneHandler.days[daysArray.getInt(i) - 1];
				}
			}

			// If several rows match, the last one wins. If none matches, both names stay null.
			String filtTable = null, filtCol = null;
			Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
			Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
			while (iterator.hasNext()) {
				Row filR = (Row) iterator.next();
				filtTable = (String) filR.get("RESULT_TABLE_NAME");
				filtCol = (String) filR.get("RESULT_COLUMN_NAME");
			}
			// Shift the column to the business hours time zone before taking the day name and time
			TimeZone tt = TimeZone.getDefault();
			long now = System.currentTimeMillis();
			// getOffset(now) includes today's daylight saving in both zones, unlike
			// getDateCriteria, which uses raw offsets.
			int rawOffset = tz.getOffset(now);
			int srawOffset = tt.getOffset(now);
			rawOffset -= srawOffset;
			// The minute offset is whole hours times 60 plus the leftover minutes. A zone 5:30
			// ahead of the server gives 330. The offsets in effect now are used, so daylight
			// saving is applied as it stands today.
			int hour = rawOffset / (1000 * 60 * 60);
			// Java's % keeps the sign. Example: a zone 3:30 behind the server gives hour -3, and
			// minute = -30 + -180 = -210.
			int minute = ((rawOffset / (1000 * 60)) % 60 + hour * 60);
			// DATEADD shifts the stored timestamp by that many minutes before NAME_OF_DAY and the
			// TIME cast read it, so the day and hour are judged in the business-hours zone.
			Function time = Column.createFunction("DATEADD", new Object[] { Column.getColumn(filtTable, filtCol),
					new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute") });
			time.setType(Types.TIMESTAMP);

			Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[] { time });
			Function trimedName = Column.createFunction("TRIM", new Object[] { nameOfDay });
			trimedName.setType(Types.VARCHAR);
			Time[] times = new Time[2];
			// FROM_TIME and TO_TIME are whole hours; minutes and seconds are 0 except in the 24
			// case.
			times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
			// A TO_TIME of 24 is taken as the end of the day
			int toTime = businessHours.getInt("TO_TIME");
			if (toTime == 24) {
				times[1] = new Time(23, 59, 59);
			} else {
				times[1] = new Time(toTime, 0, 0);
			}

			Function castTime = Column.createFunction("CAST", new Object[] { time, new Function.ReservedParameter("TIME") });
			castTime.setType(Types.TIME);

			if (requestDetails.getBoolean("IS_BUSINESS_HOURS")) {
				// Inside business hours: the day is in the listed days AND the time is in the
				// FROM_TIME to TO_TIME range. Both conditions are ANDed onto the incoming
				// criteria.
				queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(trimedName, days, 8, false),
						new Criteria(castTime, times, 14, false));
			} else {
				// Outside business hours: a day not in the list OR a time outside the range.
				Criteria dateCrit = new Criteria(trimedName, days, 9, false);
				dateCrit = dateCrit.or(new Criteria(castTime, times, 15, false));
				queryCriteria = DBUtil.andCriteria(queryCriteria, dateCrit);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			logger.log(Level.FINE, "busiess criteria::" + queryCriteria + "\n Exception in busiess hours criteria :" + e.getMessage());
		}
		return queryCriteria;
	}

	/**
	 * Matches O365Users.OBJECT_ID against a subquery of OBJECT_ID values in O365GroupMembers for
	 * the SERVER_VALUE group ids. queryConst is passed through from the filter, which is 8 or 9 in
	 * getFilterCriteria. Returns null, after logging, if the selection cannot be read.
	 */
	private static Criteria getMemberOfCriteria(JSONArray groupIds, int queryConst) {
		Criteria criteria = null;
		try {
			ArrayList arrayList = new ArrayList();
			for (int i = 0; i < groupIds.length(); i++) {
				arrayList.add(groupIds.getJSONObject(i).getString("SERVER_VALUE"));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
			query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
			query.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), arrayList.toArray(), 8, false));
			DerivedColumn dc = new DerivedColumn("OBJECT_ID", query);
			criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), dc, queryConst, false);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return criteria;
	}

	/**
	 * Matches O365Users.OBJECT_ID directly against the selected SERVER_VALUE ids.
	 */
	private static Criteria getInCriteria(JSONArray objectIds, int queryConst) throws JSONException {
		ArrayList arrayList = new ArrayList();
		for (int i = 0; i < objectIds.length(); i++) {
			arrayList.add(objectIds.getJSONObject(i).getString("SERVER_VALUE"));
		}
		return new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), arrayList.toArray(), queryConst, false);
	}

	/**
	 * Builds the domain match on tableName.O365_DOMAIN_ID, after confirming that column exists on
	 * the table, because tableName comes from the request.
	 */
	private static Criteria getDomainCriteria(String tableName, JSONArray objectIds, int queryConst) throws JSONException {
		checkTableColumn(tableName, "O365_DOMAIN_ID");
		ArrayList arrayList = new ArrayList();
		for (int i = 0; i < objectIds.length(); i++) {
			arrayList.add(objectIds.getJSONObject(i).getString("SERVER_VALUE"));
		}
		return new Criteria(Column.getColumn(tableName, "O365_DOMAIN_ID"), arrayList.toArray(), queryConst, false);
	}

	/**
	 * Reads the table's defined columns through an empty Row. It throws IllegalArgumentException
	 * for a null table or column, or for a column the table does not define, so request-supplied
	 * names pass only if they are in the schema.
	 */
	private static void checkTableColumn(String tableName, String columnName) {
		List<String> tableColumns = tableName == null ? null : new Row(tableName).getColumns();
		if (columnName == null || tableColumns == null || !tableColumns.contains(columnName)) {
			throw new IllegalArgumentException("Unknown column " + tableName + "." + columnName);
		}
	}

	public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns)
			throws JSONException, DataAccessException, ParseException {
		return getFilterCriteria(reportId, null, filterArray, columns);
	}

	/**
	 * Turns the client's filter array into one Criteria, in array order. Each entry becomes one of
	 * three kinds: a date criteria (FILTER_DATE or DATE_TIME), an object-picker criteria for
	 * domain, group or user columns, or a value criteria on a report column or a table column
	 * named in the request. Entries are edited in place: FILTER_COLUMN_ID and FILTER_CRITERIA are
	 * filled from COLUMN_ID and QUERY_CONSTANT when missing.
	 */
	public static Criteria getFilterCriteria(Long reportId, Long userId, JSONArray filterArray, DataObject columns)
			throws JSONException, DataAccessException, ParseException {
		Criteria filterCrit = null;
		for (int i = 0; i < filterArray.length(); i++) {
			Criteria reverseFilter = null;
			boolean applyNegate = false;
			JSONObject filter = filterArray.getJSONObject(i);
			Long colId = null;
			if (filter.has("FILTER_COLUMN_ID")) {
				colId = filter.getLong("FILTER_COLUMN_ID");
			} else if (filter.has("COLUMN_ID")) {
				colId = filter.getLong("COLUMN_ID");
				filter.put("FILTER_COLUMN_ID", colId);
			}
			// With neither FILTER_CRITERIA nor QUERY_CONSTANT, getLong throws JSONException and
			// the whole call fails.
			if (!filter.has("FILTER_CRITERIA")) {
				filter.put("FILTER_CRITERIA", filter.getLong("QUERY_CONSTANT"));
			}
			if (!filter.has("FILTER_DATE") && !filter.has("DATE_TIME")) {
				// Object pickers apply only with constant 8 or 9. Other constants on these column
				// types go to the generic value path.
				if (filter.has("SELECTED_OBJECTS") && (filter.getString("COLUMN_TYPE").equalsIgnoreCase("2501") // Domain
						|| filter.getString("COLUMN_TYPE").equalsIgnoreCase("2502") // Group
						|| filter.getString("COLUMN_TYPE").equalsIgnoreCase("2503")) // Users
						&& (filter.getInt("FILTER_CRITERIA") == 8 || filter.getInt("FILTER_CRITERIA") == 9)) {
					if (filter.getString("COLUMN_TYPE").equalsIgnoreCase("2502")) {
						reverseFilter = getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filter.getInt("FILTER_CRITERIA"));
					} else if (filter.getString("COLUMN_TYPE").equalsIgnoreCase("2503")) {
						reverseFilter = getInCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filter.getInt("FILTER_CRITERIA"));
					} else if (filter.getString("COLUMN_TYPE").equalsIgnoreCase("2501")) {
						reverseFilter = getDomainCriteria(filter.getString("TABLE_NAME"), filter.getJSONArray("SELECTED_OBJECTS"),
								filter.getInt("FILTER_CRITERIA"));
					}
				} else {

					String filterTable = null, filterCol = null;
					Long dataType = 2000L; // default to varchar, used when the column is not in the column details table
					JSONObject extendedProperties = null;
					// A column id is resolved through the columns DataObject, which also supplies
					// the data type and EXTENDED_PROPERTIES. If the id has no row, the table and
					// column stay null.
					if (colId != null) {
						Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);

						Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
						while (iterator.hasNext()) {
							Row filR = (Row) iterator.next();
							filterTable = (String) filR.get("RESULT_TABLE_NAME");
							filterCol = (String) filR.get("RESULT_COLUMN_NAME");
							dataType = (Long) filR.get("COLUMN_DATA_TYPE");
							extendedProperties = filR.get("EXTENDED_PROPERTIES") != null ? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
						}
					} else {
						// Without a column id, the table and column come from the request and are
						// checked against the schema before use.
						filterTable = filter.getString("TABLE_NAME");
						filterCol = filter.getString("COLUMN_NAME");
						checkTableColumn(filterTable, filterCol);
						dataType = filter.getLong("COLUMN_TYPE");
					}

					Object filterValue;
					// A filter with no FILTER_VALUE is treated as having an empty string.
					if (filter.has("FILTER_VALUE")) {
						filterValue = filter.get("FILTER_VALUE");
					} else {
						filterValue = "";
					}

					int originalCriteriaType = filter.getInt("FILTER_CRITERIA");
					// 16 and 17 become 0 and 1 against a marker value: "-" for data types 2000 to
					// 2999, null for other types. Example: type 2001 with 16 becomes constant 0
					// with value "-".
					if (originalCriteriaType == 16) {
						originalCriteriaType = 0;

						if (dataType >= 2000 && dataType < 3000) {
							filterValue = "-";
						} else {
							filterValue = null;
						}
					} else if (originalCriteriaType == 17) {
						originalCriteriaType = 1;
						if (dataType >= 2000 && dataType < 3000) {
							filterValue = "-";
						} else {
							filterValue = null;
						}
					} else if (originalCriteriaType == 19) {
						// 19 is built as 10, and the result is negated after the value loop.
						originalCriteriaType = 10;
						applyNegate = true;
					} else if (filterValue != null && (originalCriteriaType == 8 || originalCriteriaType == 9)) {
						// For 8 and 9 the JSON array text is flattened to a comma list: ["a","b"]
						// becomes a,b, which the loop below splits again.
						filterValue = filterValue.toString().replace("[", "").replace("]", "").replace("\"", "");
					}

					// Constants 1, 3, 9 and 13 are built from their partners 0, 2, 8 and 12. The
					// combined criteria is negated further down.
					int modifiedCriteriaType = originalCriteriaType;
					switch (originalCriteriaType) {
						case 1:
							modifiedCriteriaType = 0;
							break;
						case 3:
							modifiedCriteriaType = 2;
							break;
						case 9:
							modifiedCriteriaType = 8;
							break;
						case 13:
							modifiedCriteriaType = 12;
							break;
					}

					Criteria modifiedValuesCriteria = null;
					// getReverseCustomData maps the shown value back to one or more stored values
					// for this data type. Each returned value adds its own criteria, and they are
					// joined by OR.
					Object[] filVal = DataHandler.getReverseCustomData(dataType, filterValue, extendedProperties, modifiedCriteriaType);

					for (int j = 0; j < filVal.length; j++) {
						int tempCriteria = modifiedCriteriaType;
						// With 2, 12 or 10, an empty value is compared with constant 0 instead, so
						// it is matched for equality rather than wrapped in wildcards.
						if ((modifiedCriteriaType == 2 || modifiedCriteriaType == 12
								|| modifiedCriteriaType == 10) && "".equalsIgnoreCase(filVal[j] + "")) {
							tempCriteria = 0;
						}
						switch (tempCriteria) {
							case 2:
								// Constant 2 wraps the value in * wildcards, so abc becomes *abc*.
								filVal[j] = "*" + MoreObjects.firstNonNull(filVal[j], "") + "*";
								break;
							case 8:
								// Constant 8 needs an array, so a,b becomes {a, b}.
								filVal[j] = MoreObjects.firstNonNull(filVal[j], "");
								filVal[j] = filVal[j].toString().split(",");
								break;
						}
						modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria,
								new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], tempCriteria, false));
					}

					if (modifiedValuesCriteria != null) {
						// For 1, 3, 9 and 13, the OR of all positive criteria is negated. Example:
						// 9 with values x and y gives NOT(col 8 x OR col 8 y).
						switch (originalCriteriaType) {
							case 1:
							case 3:
							case 9:
							case 13:
								reverseFilter = modifiedValuesCriteria.negate();
								break;
							default:
								reverseFilter = modifiedValuesCriteria;
								break;
						}
					}

					// 19 was built as 10, which the switch above assigns unchanged, so it is
					// negated here instead.
					if (applyNegate) {
						reverseFilter = modifiedValuesCriteria.negate();
					}
				}
			} else {
				// The date object receives the filter constant as CONSTANT and is normalized for
				// relative periods in UTC. It is then passed to getDateCriteria with the caller's
				// user id, which supplies the time zone.
				JSONObject dateArray = filter.has("FILTER_DATE") ? filter.getJSONObject("FILTER_DATE") : filter.getJSONObject("DATE_TIME");
				dateArray.put("CONSTANT", filter.get("FILTER_CRITERIA"));
				com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateArray, TimeZone.getTimeZone("UTC"));
				reverseFilter = getDateCriteria(columns, dateArray, colId, userId);
			}
			// The first entry always starts the chain. A later entry whose FILTER_CONDITION is
			// missing, or is neither 0 nor 1, matches neither branch and is not added.
			if ((filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0) || filterCrit == null) { // 0 is AND, 1 is OR
				filterCrit = DBUtil.andCriteria(filterCrit, reverseFilter);
			} else if (filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 1) {
				filterCrit = DBUtil.orCriteria(filterCrit, reverseFilter);
			}
		}
		return filterCrit;
	}

	/**
	 * Takes the user id from the current credential, or null when there is no credential.
	 */
	public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId) throws DataAccessException, JSONException, ParseException {
		if (AuthUtil.getUserCredential() != null) {
			return getDateCriteria(columns, dateObj, colId, AuthUtil.getUserCredential().getUserId());
		} else {
			return getDateCriteria(columns, dateObj, colId, null);
		}
	}

	/**
	 * Builds a date condition on the column with id colId, after shifting it from server time into
	 * the user's time zone. With END_DATE and a range-type request it compares against
	 * [START_DATE, END_DATE]. Otherwise it casts the shifted value to a date and compares it with
	 * START_DATE alone. CONSTANT defaults to 14.
	 */
	public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId, Long userId)
			throws DataAccessException, JSONException, ParseException {
		Criteria dateCrit = null;
		Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
		String searchTable = "", searchCol = "";
		Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
		while (iterator.hasNext()) {
			Row filR = (Row) iterator.next();
			searchTable = (String) filR.get("RESULT_TABLE_NAME");
			searchCol = (String) filR.get("RESULT_COLUMN_NAME");
		}

		int constant = 14;
		if (dateObj.has("CONSTANT")) {
			constant = Integer.parseInt(dateObj.get("CONSTANT").toString());
		}

		TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
		TimeZone tt = TimeZone.getDefault();
		// Raw offsets leave out daylight saving in both zones. Example: a user zone of +2:00
		// against a UTC server gives +120 minutes.
		int rawOffset = tz.getRawOffset();
		int srawOffset = tt.getRawOffset();
		rawOffset -= srawOffset;
		int hour = rawOffset / (1000 * 60 * 60);
		int minute = ((rawOffset / (1000 * 60)) % 60 + hour * 60);

		Function dateInTZ = Column.createFunction("DATEADD",
				new Object[] { Column.getColumn(searchTable, searchCol), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute") });
		dateInTZ.setType(Types.TIMESTAMP);

		Date startDate = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"));
		// 0 or 1 with different start and end values become a range; with equal values they stay
		// single-day comparisons. Example: CONSTANT 0 with START_DATE and END_DATE on different
		// days gives constant 14 over both dates.
		if (dateObj.has("END_DATE")
				&& (constant == 14 || constant == 15 || (constant == 0 || constant == 1)
						&& !dateObj.get("START_DATE").equals(dateObj.get("END_DATE")))) {
			// equal implies within the range, not equal implies not within
			if (constant == 0) {
				constant = 14;
			} else if (constant == 1) {
				constant = 15;
			}
			Date endDate = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"));
			dateCrit = new Criteria(dateInTZ, new Date[] { startDate, endDate }, constant);

		} else {
			// Without a range, the range constants fall back to 0, compared against the cast date.
			if (constant == 14 || constant == 15) {
				constant = 0;
			}

			Function castAsDate = Column.createFunction("CAST", new Object[] { dateInTZ, new Function.ReservedParameter("DATE") });
			castAsDate.setType(Types.DATE);
			dateCrit = new Criteria(castAsDate, startDate, constant);

		}
		return dateCrit;
	}

	/**
	 * Builds criteria from the report's UI filter components. EMPTY, DUPLICATE, STALE_LICENSES and
	 * LICENSES components build an attribute criteria that is kept separate. Other components
	 * build value criteria chained by FILTER_CONDITION. The two parts are ANDed at the end, and
	 * column ids are resolved through the columns DataObject.
	 */
	public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns)
			throws JSONException, DataAccessException, ParseException {
		Criteria filterCrit = null;
		Criteria attrSelCriteria = null;

		// The time zone is read once with a null user and reused for every DB_TIME_PERIOD entry.
		TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();
		TimeZone tt = TimeZone.getDefault();

		for (int i = 0; i < filterArray.length(); i++) {
			JSONObject filter = filterArray.getJSONObject(i);
			String filterTable = "";
			String filterCol = "";
			int filterColType = 2000;

			if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")) {
				// COLUMN_ID holds JSON array text such as [12, 15]; whitespace is stripped before
				// it is parsed.
				if (filter.has("COLUMN_ID")) {
					String colidList = filter.get("COLUMN_ID").toString();
					colidList = colidList.replaceAll("\\s", "");
					JSONArray colids = new JSONArray(colidList);
					for (int k = 0; k < colids.length(); k++) {
						Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), Long.valueOf(colids.getLong(k)),
								0);
						Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
						while (iterator.hasNext()) {
							Row filR = (Row) iterator.next();
							filterTable = (String) filR.get("RESULT_TABLE_NAME");
							filterCol = (String) filR.get("RESULT_COLUMN_NAME");

							// Each column must be null or the empty string. COMPONENT_CHOICE OR
							// joins the columns with OR; any other choice joins them with AND. The
							// first column seeds the chain.
							Criteria nullChecker = new Criteria(Column.getColumn(filterTable, filterCol), null, 0);
							nullChecker = nullChecker.or(new Criteria(Column.getColumn(filterTable, filterCol), "", 0));
							if (attrSelCriteria == null) {
								attrSelCriteria = nullChecker;
							} else if (filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("OR")) {
								attrSelCriteria = attrSelCriteria.or(nullChecker);
							} else {
								attrSelCriteria = attrSelCriteria.and(nullChecker);
							}

						}
					}
				}
			} else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {
				// Selects rows whose value is among those returned by a grouped subquery. The
				// subquery covers non-null, non-empty values of this account's non-deleted rows,
				// grouped by value and filtered by the count condition (constant 5 against 1).
				// Assigning attrSelCriteria replaces anything an earlier component built.
				if (filter.has("COLUMN_ID")) {
					Long colId = filter.getLong("COLUMN_ID");
					Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
					Row filR = columns.getRow("O365ReportColumnDetails", cf);
					filterTable = (String) filR.get("RESULT_TABLE_NAME");
					filterCol = (String) filR.get("RESULT_COLUMN_NAME");

					Criteria notNull = new Criteria(Column.getColumn(filterTable, filterCol), null, 1);
					notNull = notNull.and(new Criteria(Column.getColumn(filterTable, filterCol), "", 1));

					SelectQuery subQuery = new SelectQueryImpl(Table.getTable(filterTable));
					subQuery.addSelectColumn(Column.getColumn(filterTable, filterCol));
					Criteria subQueryCriteria = new Criteria(Column.getColumn(filterTable, filterCol), null, 1);
					subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, filterCol), "", 1));
					subQueryCriteria = subQueryCriteria.and(
							new Criteria(Column.getColumn(filterTable, "O365_ACCOUNT_ID"), Long.valueOf(filter.getLong("O365_ACCOUNT_ID")), 0));
					subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn(filterTable, "IS_DELETED"), false, 0));
					subQuery.setCriteria(subQueryCriteria);

					Column col = (new Column(filterTable, filterCol)).count();
					List groupList = new ArrayList();
					groupList.add(new Column(filterTable, filterCol));
					GroupByClause gr = new GroupByClause(groupList, new Criteria(col, Integer.valueOf(1), 5));
					subQuery.setGroupByClause(gr);

					Column dc = new DerivedColumn("ColList", subQuery);
					attrSelCriteria = new Criteria(new Column(filterTable, filterCol), dc, 8, false);

					attrSelCriteria = attrSelCriteria.and(notNull);

				}
			} else if (filter.has("COMPONENT_TYPE") && filter.optString("COMPONENT_TYPE").equalsIgnoreCase("STALE_LICENSES")) {
				// FILTER_VALUE is a day count, and the cutoff is that many days before now.
				// Example: 30 gives a timestamp 30 days back.
				Long inactiveForDays = filter.getLong("FILTER_VALUE");
				Timestamp lastActivityDate = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(inactiveForDays));
				filterTable = "O365OfficeUserLastActivity";
				boolean isColSelected = false;
				boolean excludeUnlicensed = filter.optBoolean("EXCLUDE_UNLICENSED_USERS", true);
				boolean matchAll = filter.optBoolean("MATCH_ALL", false);
				JSONObject serviceLicenseSelection = ReportHandler.getServiceSelection();
				JSONArray filterColumns;
				// Columns chosen by the client are checked against O365OfficeUserLastActivity.
				// Without them, the default FILTER_COLUMNS_SELECTION from
				// ReportHandler.getServiceSelection is used, read from SERVER_VALUE.
				if (filter.has("FILTER_COLUMNS") && filter.getJSONArray("FILTER_COLUMNS").length() > 0) {
					filterColumns = filter.getJSONArray("FILTER_COLUMNS");
					isColSelected = true;
				} else {
					filterColumns = serviceLicenseSelection.getJSONArray("FILTER_COLUMNS_SELECTION");
				}
				JSONObject filterColsVsHasCols = serviceLicenseSelection.getJSONObject("FILTER_COLUMN_VS_HAS_COLUMN");

				for (int index = 0; index < filterColumns.length(); index++) {
					String filterColumn;
					if (isColSelected) {
						filterColumn = filterColumns.getString(index);
						checkTableColumn(filterTable, filterColumn);
					} else {
						filterColumn = filterColumns.getJSONObject(index).getString("SERVER_VALUE");
					}
					// A column passes when its last activity compares with constant 6 to the
					// cutoff, or is null. With EXCLUDE_UNLICENSED_USERS, which defaults to true,
					// the matching has-license column from FILTER_COLUMN_VS_HAS_COLUMN must also
					// be true.
					Criteria crit = new Criteria(Column.getColumn(filterTable, filterColumn), lastActivityDate, 6);
					crit = crit.or(Column.getColumn(filterTable, filterColumn), null, 0);
					if (excludeUnlicensed) {
						crit = crit.and(Column.getColumn(filterTable, filterColsVsHasCols.getString(filterColumn)), true, 0);
					}
					// MATCH_ALL true requires every service column to pass. False, the default,
					// needs any one of them.
					if (matchAll) {
						attrSelCriteria = DBUtil.andCriteria(attrSelCriteria, crit);
					} else {
						attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, crit);
					}

				}
			} else {
				Long colId = filter.getLong("COLUMN_ID");
				Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
				Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
				while (iterator.hasNext()) {
					Row filR = (Row) iterator.next();
					filterTable = (String) filR.get("RESULT_TABLE_NAME");
					filterCol = (String) filR.get("RESULT_COLUMN_NAME");
					filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();
				}

				// LICENSES: an All choice is sent as Enabled. Enabled with no SERVICES adds no
				// criteria. Otherwise each service adds a constant 12 match on the stored license
				// text, and these are ORed together.
				if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES")) {
					if (filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("All")) {
						filter.put("COMPONENT_CHOICE", "Enabled");// If ALL selected for licenses send Enabled
					}
					if (!(filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("Enabled")
							&& (!filter.has("SERVICES") || new JSONArray(filter.getString("SERVICES")).length() <= 0))) {

						JSONArray services = new JSONArray();
						if (filter.has("SERVICES") && new JSONArray(filter.getString("SERVICES")).length() > 0) {
							String serviceList = filter.get("SERVICES").toString();
							serviceList = serviceList.replaceAll("\\s", "");
							services = new JSONArray(serviceList);
						} else {
							// With no services chosen, all licenses for the report are fetched. An
							// eSTATUS reply leaves the list empty, so no criteria is added.
							String navDetails = "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}";
							JSONObject servList = ReportHandler.getSelectLicenses(reportId, null, navDetails);
							if (!servList.has("eSTATUS")) {
								JSONArray sList = new JSONArray(servList.getString("COLUMNS"));
								JSONArray serviceLicense = new JSONArray();
								for (int k = 0; k < sList.length(); k++) {
									serviceLicense.put(sList.getJSONObject(k).getString("ID"));
								}
								services = serviceLicense;
							}
						}
						for (int k = 0; k < services.length(); k++) {
							// Each entry has the form plan;license. Example: PLAN_A;LIC_B with
							// choice Disabled matches
							// "CapabilityStatus":"Disabled","LicenseName":"LIC_B","ServicePlanName":"PLAN_A".
							String[] licenseName = services.getString(k).split(";");
							attrSelCriteria = DBUtil.orCriteria(attrSelCriteria, new Criteria(Column.getColumn(filterTable, filterCol), "\"CapabilityStatus\":\""
									+ filter.getString("COMPONENT_CHOICE") + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\""
									+ licenseName[0] + "\"", 12));
						}
					}
				} else {

					// used for DB_FILTER
					int filCriteria = filter.optInt("FILTER_CRITERIA", 0);
					// A JSON null value is treated as no value. A missing FILTER_VALUE also yields
					// null through opt.
					Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");
					// DB_TIME_PERIOD reads START_DATE and END_DATE from the FILTER_VALUE text,
					// defaulting to the last 30 days, and compares against that pair with constant
					// 14.
					if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
						JSONObject dateObject = new JSONObject(filter.optString("FILTER_VALUE", "{}"));
						Date startDate = TimeZoneHandler.getUTCDate(dateObject.optLong("START_DATE", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000));
						Date endDate = TimeZoneHandler.getUTCDate(dateObject.optLong("END_DATE", System.currentTimeMillis()));
						filVal = new Date[] { startDate, endDate };
						filCriteria = 14;
					} else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
						// For column types 4000 and up, a COUNT value is a day count that becomes
						// a date that many days ago. Example: 7 becomes now minus 7 days. WITHIN
						// and LESS_THAN use constant 6; other names use 4.
						if (filterColType >= 4000 && filVal != null) {
							filVal = new Date(System.currentTimeMillis() - Long.valueOf(filVal.toString()) * 24 * 60 * 60 * 1000);
						}
						if (filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")
								|| filter.optString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN")) {
							filCriteria = 6;
						} else {
							filCriteria = 4;
						}
					}
					// A null value forces constant 0, which compares the column with null.
					if (filVal == null) {
						filCriteria = 0;
					}
					boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
					// Only FILTER_CONDITION 0 joins with AND. A missing condition or a
					// hidden-filter component always joins with OR.
					Boolean isAnd = (filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0) && !ishiddenFilter;
					Column filCol;
					if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
						// Applies the same raw-offset minute shift as getDateCriteria, so the
						// stored timestamp is compared in that zone.
						int rawOffset = tz.getRawOffset();
						int srawOffset = tt.getRawOffset();
						rawOffset -= srawOffset;
						int hour = rawOffset / (1000 * 60 * 60);
						int minute = ((rawOffset / (1000 * 60)) % 60 + hour * 60);

						filCol = Column.createFunction("DATEADD", new Object[] { Column.getColumn(filterTable, filterCol),
								new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute") });
						filCol.setType(Types.TIMESTAMP);
					} else {
						filCol = Column.getColumn(filterTable, filterCol);
					}
					filterCrit = DBUtil.combineCriteria(isAnd ? " AND " : " OR ", filterCrit, new Criteria(filCol, filVal, filCriteria, false));
					logger.log(Level.FINE, "filter criteria:: {0}", filterCrit);
				}
			}
		}
		logger.log(Level.FINE, "full filter criteria :: {0}", filterCrit);
		// The value criteria and the attribute criteria are ANDed; either one may be null when no
		// component built it.
		return DBUtil.andCriteria(filterCrit, attrSelCriteria);
	}

	private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO, Boolean isDomain)
			throws DataAccessException, JSONException {
		Criteria hiddenCrit = null;
		for (int i = 0; i < columns.length(); i++) {
			Long columnId = columns.getLong(i);
			Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
			Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
			if (filR != null) {
				String filterTable = (String) filR.get("RESULT_TABLE_NAME");
				String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
				Column filCol = Column.getColumn(filterTable, filterCol);
				Criteria tempCrit = null;
				for (int iter = 0; domains != null && iter < domains.length(); iter++) {
					String domainName = domains.getString(iter);
					int constant = 0;
					if (!isDomain) {
						domainName = "@" + domainName;
						constant = 12;
					}
					Criteria criteria = new Criteria(filCol, domainName, constant, false);
					tempCrit = DBUtil.orCriteria(tempCrit, criteria);
				}
				hiddenCrit = DBUtil.orCriteria(hiddenCrit, tempCrit);
			}
		}

		return hiddenCrit;
	}

	/**
	 * Restricts the given columns to UPNs of users in the listed virtual tenants, through a
	 * subquery on O365VTenantsUsers, ORed across columns. Returns null when the set holds the
	 * default tenant and virtual tenants are supported, or when no column id has a row.
	 */
	private static Criteria getVTenantCriteria(HashSet vTenants, JSONArray columns, DataObject reportColumnDetailsDO, Boolean isDomain)
			throws DataAccessException, JSONException {
		Criteria hiddenCrit = null;

		// no criteria for the default virtual tenant
		if (vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId()) && VirtualTenantsHandler.isVirtualTenantSupported()) {
			return hiddenCrit;
		}
		for (int i = 0; i < columns.length(); i++) {
			Long columnId = columns.getLong(i);
			Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
			Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
			if (filR != null) {
				String filterTable = (String) filR.get("RESULT_TABLE_NAME");
				String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
				String selectColumn = "USER_PRINCIPAL_NAME";// USER_PRINCIPAL_NAME is the select column
				Column filCol = Column.getColumn(filterTable, filterCol);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
				selectQuery.addSelectColumn(Column.getColumn("O365VTenantsUsers", selectColumn));
				// The tenant set is passed as an array. The column value must be among the
				// subquery's USER_PRINCIPAL_NAME values, using constant 8.
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenants.toArray(), 8));
				DerivedColumn dc = new DerivedColumn(selectColumn, selectQuery);
				Criteria criteria = new Criteria(filCol, dc, 8, false);

				hiddenCrit = DBUtil.orCriteria(hiddenCrit, criteria);
			}
		}

		return hiddenCrit;
	}

	/**
	 * Leaves the per-column group condition to VirtualTenantsHandler.getVTGroupCriteria and ORs
	 * the results. Returns null for the default tenant, for tenants without group scope, or when
	 * virtual tenants are unsupported.
	 */
	private static Criteria getVTenantGroupCriteria(HashSet vTenants, JSONArray columns, DataObject reportColumnDetailsDO, Boolean isDomain)
			throws DataAccessException, JSONException {
		Criteria hiddenCrit = null;

		if (vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId()) || !VirtualTenantsHandler.isGroupVTenant(vTenants)
				|| !VirtualTenantsHandler.isVirtualTenantSupported()) {
			return hiddenCrit;
		}
		// group filter criteria

		for (int i = 0; i < columns.length(); i++) {
			Long columnId = columns.getLong(i);
			Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0);
			Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
			if (filR != null) {
				String filterTable = (String) filR.get("RESULT_TABLE_NAME");
				String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
				Column filCol = Column.getColumn(filterTable, filterCol);
				hiddenCrit = DBUtil.orCriteria(hiddenCrit, VirtualTenantsHandler.getVTGroupCriteria(vTenants, filCol));

			}
		}

		return hiddenCrit;
	}

	/**
	 * Loads the report's O365ReportHiddenFilters rows in ORDER_ID order and turns each into a
	 * criteria on its column. Rows flagged HIDDEN_FILTER_OR are ORed into one group. The others
	 * are ORed in runs: a row flagged HIDDEN_FILTER_AND closes the run before it and starts a new
	 * one, and the runs are ANDed. Example: rows A, B, C(AND), D give (A OR B) AND (C OR D), which
	 * is then ANDed with the OR group. Returns null when there are no hidden filters.
	 */
	public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO) throws DataAccessException, JSONException {
		JSONArray components = null;

		Criteria hiddenCrit = null;
		Criteria hiddenCritOr = null;
		Criteria tempCrit = null;

		Criteria hiddenFilterCriteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, 0);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
		query.setCriteria(hiddenFilterCriteria);
		query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
		query.addSortColumn(new SortColumn("O365ReportHiddenFilters", "ORDER_ID", true));

		DataObject dObj = CommonUtil.getPersistence().get(query);

		if (!dObj.isEmpty()) {
			components = new JSONArray();
			Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
			while (iterator.hasNext()) {
				JSONObject componentDataModel = new JSONObject();
				Row comRow = (Row) iterator.next();
				List<String> columns = comRow.getColumns();
				// Every column is copied, and the COMPONENT_TYPE value is also stored as its own
				// key with value true, so the type can be tested with optBoolean.
				for (String column : columns) {
					componentDataModel.put(column, comRow.get(column));
					if (column.equals("COMPONENT_TYPE")) {
						componentDataModel.put((String) comRow.get(column), true);
					}
				}
				components.put(componentDataModel);
			}

		}

		if (components != null) {
			for (int i = 0; i < components.length(); i++) {
				JSONObject filter = components.getJSONObject(i);
				Long colId = (Long) filter.get("COLUMN_ID");
				Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
				Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
				// Each hidden filter's COLUMN_ID must have a row in reportColumnDetailsDO.
				String filterTable = (String) filR.get("RESULT_TABLE_NAME");
				String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
				Long filterColType = (Long) filR.get("COLUMN_DATA_TYPE");

				int filCriteria = filter.optInt("COMPARATOR", 0);
				Object filVal = filter.opt("VALUE");

				// 16 and 17 become 0 and 1 against an empty string here, unlike getFilterCriteria,
				// which uses "-" or null. 8 and 9 split VALUE on commas.
				if (filCriteria == 16) {
					filCriteria = 0;
					filVal = "";
				} else if (filCriteria == 17) {
					filCriteria = 1;
					filVal = "";
				} else if (filCriteria == 8 || filCriteria == 9) {
					filVal = filVal.toString().split(",");
				}
				Column filCol = Column.getColumn(filterTable, filterCol);
				// Column types 2300 to 2399 are compared through a MAX_VARCHAR function typed
				// VARCHAR instead of the raw column.
				if (filterColType >= 2300L && filterColType < 2400L) {
					Function column = Column.createFunction("MAX_VARCHAR", new Object[] { filCol });
					column.setType(Types.VARCHAR);
					filCol = column;
				}
				if (filter.optBoolean("HIDDEN_FILTER_OR", false)) {
					hiddenCritOr = hiddenCritOr == null ? new Criteria(filCol, filVal, filCriteria, false)
							: hiddenCritOr.or(new Criteria(filCol, filVal, filCriteria, false));
				} else {
					if (tempCrit == null) {
						tempCrit = new Criteria(filCol, filVal, filCriteria, false);
					} else {
						if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
							if (hiddenCrit != null) {
								hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
							} else {
								hiddenCrit = (Criteria) tempCrit.clone();
							}
							tempCrit = new Criteria(filCol, filVal, filCriteria, false);
						} else {
							tempCrit = tempCrit.or(new Criteria(filCol, filVal, filCriteria, false));
						}
					}
				}
			}
			// The parts are merged in this order: the ANDed runs, then the open run, then the OR
			// group.
			if (hiddenCrit != null && tempCrit != null) {
				hiddenCrit = hiddenCrit.and(tempCrit);
			} else if (tempCrit != null) {
				hiddenCrit = tempCrit;
			}
			if (hiddenCrit != null && hiddenCritOr != null) {
				hiddenCrit = hiddenCrit.and(hiddenCritOr);
			} else if (hiddenCritOr != null) {
				hiddenCrit = hiddenCritOr;
			}
		}
		return hiddenCrit;
	}

	/**
	 * Builds a criteria from the client's search entries and ANDs them. A DATE_ARRAY entry adds
	 * one getDateCriteria per date object, using the current credential's time zone. Other entries
	 * map SEARCH_VALUE through getReverseCustomData with constant 12 and OR the resulting values
	 * on the column.
	 */
	public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray, DataObject columns) throws JSONException, ParseException, DataAccessException {
		Criteria searchCrit = null;
		for (int i = 0; i < searchArray.length(); i++) {
			JSONObject search = searchArray.getJSONObject(i);
			if (search.has("DATE_ARRAY")) {
				JSONArray dateArray = search.getJSONArray("DATE_ARRAY");
				for (int j = 0; j < dateArray.length(); j++) {
					JSONObject dateObj = dateArray.getJSONObject(j);
					Long colId = Long.parseLong(dateObj.get("COLUMN_ID").toString());
					searchCrit = DBUtil.andCriteria(searchCrit, getDateCriteria(columns, dateObj, colId));
				}
			} else {
				Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
				Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, 0);
				String searchTable = "", searchCol = "";
				// Type 2000 is kept when the column id has no row; the table and column then stay
				// empty strings.
				Long dataType = 2000L;
				JSONObject extendedProperties = null;
				Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
				while (iterator.hasNext()) {
					Row filR = (Row) iterator.next();
					searchTable = (String) filR.get("RESULT_TABLE_NAME");
					searchCol = (String) filR.get("RESULT_COLUMN_NAME");
					dataType = (Long) filR.get("COLUMN_DATA_TYPE");
					extendedProperties = filR.get("EXTENDED_PROPERTIES") != null ? new JSONObject((String) filR.get("EXTENDED_PROPERTIES")) : null;
				}
				int queryCond = 12;
				Object[] val = DataHandler.getReverseCustomData(dataType, search.get("SEARCH_VALUE"), extendedProperties, queryCond);
				Criteria reverseCriteria = null;
				for (Object element : val) {
					int elementCond = queryCond;
					// An empty value is matched with equals; other values keep like.
					if (element != null && (element == "" || element.toString().isEmpty())) {
						elementCond = 0;
					}
					reverseCriteria = DBUtil.orCriteria(reverseCriteria, new Criteria(Column.getColumn(searchTable, searchCol), element, elementCond, false));
				}
				searchCrit = DBUtil.andCriteria(searchCrit, reverseCriteria);
			}
		}
		return searchCrit;
	}

	public static JSONObject getReport(JSONObject requestDetails) throws JSONException {
		// USER_ID is cast directly, so it must be stored in the request as a Long.
		Long userId = (Long) requestDetails.get("USER_ID");
		return getReport(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Returns one page of a report as JSON. It checks whether data is being generated, picks the
	 * generation through getReportGenDetails, checks the license and reads the generation status.
	 * It then builds the base query, adds report criteria and lets ReportInterceptor.Executor
	 * adjust the query, and applies row selection, sorting and paging before reading rows. Rows
	 * are read only when the license allows it and either a generation id exists or the report
	 * type is in fetchAllReports. Errors are logged, and whatever is already in data is returned.
	 */
	public static JSONObject getReport(JSONObject requestDetails, ADSResourceBundle rb, Long userId) {
		JSONObject data = new JSONObject();
		JSONArray allRows = new JSONArray();
		JSONObject navigation = new JSONObject();
		Long reportId = null;
		try {

			reportId = (Long) requestDetails.get("REPORT_ID");
			Long reportGenId;
			Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");
			JSONObject rtm_init_info = requestDetails.optJSONObject("RTM_INIT_INFO");
			Boolean rtmInitCall = requestDetails.optBoolean("RTM_INIT_CALL");

			boolean isForPreview = requestDetails.optBoolean("IS_FOR_PREVIEW");

			String module = requestDetails.optString("MODULE", "REPORTS");
			JSONObject selectCritInfo = null;
			Boolean isReportRunning = false;
			String errorString;
			boolean dataBeingGenerated = false;
			String dbgReportName = "";
			String dbgTechName = "";
			String dbgMessage = "";
			List<String> distinctTables = null;
			// IS_DISTINCT lists O365GroupMembers, so getReportBaseQuery makes the query distinct
			// when that is the data table.
			if (requestDetails.optBoolean("IS_DISTINCT", false)) {
				distinctTables = new ArrayList<>();
				distinctTables.add("O365GroupMembers");
			}

			Long identityCol = requestDetails.has("IDENTITY_COLUMN") ? requestDetails.getLong("IDENTITY_COLUMN") : null; // Id column, available only for select all/ids call

			Long displayCol = requestDetails.has("DISPLAY_COLUMN") ? requestDetails.optLong("DISPLAY_COLUMN") : null; // Column whose value is shown on the screen for a selected id
			// A real-time request starts generation immediately, with one exception. If the report
			// has no TIME_PERIOD input and some user is already generating it or a parent or
			// sibling report, only a data-being-generated message is returned.
			if (requestDetails.optBoolean("IS_REAL_TIME")) {
				Long[] parentSameClassReps = ReportHandler.getParentAndSiblingReports(reportId);
				if (!hasUserDependentInput(reportId)) {
					dataBeingGenerated = AbstractListener.isReportsRunningForAnyUser(accntId, Arrays.asList(parentSameClassReps), "_REPORT");
				}
				if (dataBeingGenerated) {
					dbgMessage = "o365.reports.data_being_generated";
					data.put("sSTATUS", rb.getString(dbgMessage));
					// Both message parameters are empty strings here.
					JSONArray sStatusParams = new JSONArray();
					sStatusParams.put(dbgReportName);
					sStatusParams.put(dbgTechName);
					data.put("sSTATUS_PARAMS", sStatusParams);
				} else {
					ReportHandler.executeReport(requestDetails);
					isReportRunning = true;
				}
			} else {
				// Otherwise only this user's running state for the report is checked.
				isReportRunning = AbstractListener.isReportRunningForUser(userId, accntId, reportId, "_REPORT");
			}
			JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null,
					requestDetails.has("GET_PREV_REPORT") && requestDetails.getBoolean("GET_PREV_REPORT"));
			reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
			data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE", false));
			JSONObject generatedStatus = new JSONObject();
			DataObject reportDetails = ReportHandler.getReportDetails(reportId);
			Row reportRow = reportDetails.getFirstRow("O365Reports");
			LicenseManager.getInstance();
			// An unsupported service sets lSTATUS, which skips the data block below; the status
			// fields are still returned.
			if (!LicenseManager.supportedModuleService("REPORTS", reportRow.get("O365_SERVICE").toString())) {
				data.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[] { LicenseManager.licenseName }));
				data.put("PRODUCT_NAME", LicenseManager.licenseName);
			}
			String baseTable;
			String reportName;
			boolean countOnly;
			String reportType = (String) reportRow.get("OBJECT_TYPE");

			boolean fetchAllData = ReportsActionHandler.fetchAllReports.contains(reportType);
			if (!data.has("lSTATUS") && (reportGenId != null || fetchAllData)) {
				reportName = (String) reportRow.get("REPORT_NAME");
				baseTable = (String) reportRow.get("BASE_TABLE_NAME");
				// The generation status is read only when nothing is running, so a running report
				// returns an empty REPORT_STATUS.
				if (!isReportRunning) {
					Row genRow;
					try {
						genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
						if (genRow != null) {
							// LAST_GENERATED_TIME uses GENERATION_END_TIME and falls back to
							// GENERATION_TIME.
							Long lastGenTime = genRow.get("GENERATION_END_TIME") != null ? (Long) genRow.get("GENERATION_END_TIME") : (Long) genRow.get("GENERATION_TIME");
							if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
								// A generation left at STARTED while nothing is running is shown
								// as interrupted. Other failures use their STATUS as a resource
								// key.
								if (genRow.get("STATUS").toString().equalsIgnoreCase("STARTED")) {
									generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
								} else {
									generatedStatus.put("eSTATUS", rb.getString(genRow.get("STATUS").toString()));
								}
								generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
								generatedStatus.put("ERROR_STATUS", true);
								generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
							} else {
								generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
								generatedStatus.put("ERROR_STATUS", false);
								generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
					}
				}
				if (generatedStatus.has("eSTATUS")) {
					// The message goes through the bundle, and then the troubleshooting markup is
					// pulled out of it.
					errorString = rb.getString(generatedStatus.getString("eSTATUS"));

					// The first anchor's href becomes TROUBLESHOOT_LINK, and the anchor is removed
					// from the text.
					String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
					Pattern pat = Pattern.compile(matchString);
					Matcher m = pat.matcher(errorString);
					if (m.find()) {
						generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
						errorString = errorString.replace(m.group(), "");
					}
					// An action tag carries quoted arguments and inner text. Example: {{action
					// 'open' 'p1' 'x'}}Fix{{/action}} gives TROUBLESHOOT_ACTION open and
					// TROUBLESHOOT_ACTION_PARAMETER p1. Because there are three arguments it also
					// gives TROUBLESHOOT_TEXT Fix. The tag is then removed from the text.
					matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
					pat = Pattern.compile(matchString);
					m = pat.matcher(errorString);
					if (m.find()) {
						Pattern quotedArgPattern = Pattern.compile("'(.*?)'");
						Matcher matcher = quotedArgPattern.matcher(m.group(1));
						JSONArray actionParams = new JSONArray();
						while (matcher.find()) {
							actionParams.put(matcher.group(1));
						}
						generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.getString(0));
						if (actionParams.length() >= 2) {
							generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.getString(1));
							if (actionParams.length() >= 3) {
								generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
							}

						}
						errorString = errorString.replace(m.group(), "");
					}
					generatedStatus.put("eSTATUS", errorString);
				}
				DataSet dataSet = null;
				Connection connection = null;
				ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
				// OU_FILTER_OBJECT from the request is reused and extended, so the interceptor
				// sees the report name, base table, id, select columns and real-time flag.
				JSONObject ouFilterDetails = requestDetails.has("OU_FILTER_OBJECT") ? (JSONObject) requestDetails.get("OU_FILTER_OBJECT") : new JSONObject();
				ouFilterDetails.put("REPORT_NAME", reportName);
				ouFilterDetails.put("QUERY_TYPE", "REPORT_QUERY");
				ouFilterDetails.put("BASE_TABLE_NAME", baseTable);
				ouFilterDetails.put("REPORT_ID", reportId);

				List<Long> displayColumnIds = null;
				DataObject columnsObject = null;

				// DISPLAY_COLUMNS restricts the loaded columns to those ids, and the base query
				// then also includes gathering tables.
				if (requestDetails.has("DISPLAY_COLUMNS")) {
					displayColumnIds = (List) requestDetails.get("DISPLAY_COLUMNS");//Used to get list of DISPLAY_COLUMNS for only id/selectall function
					columnsObject = ReportsActionHandler.getReportColumnsDO(displayColumnIds);
				} else {
					columnsObject = ReportsActionHandler.getReportColumnsDO((Long) requestDetails.get("REPORT_ID"));
				}

				JSONObject columnDetails = AttributeHandler.getColumnDetails(reportId, userId, displayColumnIds == null,
						columnsObject); // gets details of selected columns
				String tasksVsObjectsTable = "O365MgmtTaskVsObjectType";
				ArrayList<Column> selectCols = (ArrayList) columnDetails.get("SELECT_COLUMNS");
				JSONArray idCols = new JSONArray();
				// The identity columns for the report's object type come from
				// O365MgmtTaskVsObjectType. Each is added to the select list once, aliased
				// table/column, which is the name the row loop reads it by.
				Criteria idCrit = new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE"), reportRow.get("OBJECT_TYPE"), 0);
				idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE_DETAILS"), reportRow.get("OBJECT_TYPE_DETAILS"), 0));
				DataObject mgmtTaskVsObjectTypeDO = CommonUtil.getPersistence().get(tasksVsObjectsTable, idCrit);
				Iterator<Row> idInfoRows = mgmtTaskVsObjectTypeDO.getRows(tasksVsObjectsTable);
				while (idInfoRows.hasNext()) {
					Row idInfoRow = idInfoRows.next();
					idCols.put(idInfoRow.getAsJSON());
					Column idCol = Column.getColumn((String) idInfoRow.get("ID_TABLE_NAME"), (String) idInfoRow.get("ID_COLUMN_NAME"),
							idInfoRow.get("ID_TABLE_NAME") + "/" + idInfoRow.get("ID_COLUMN_NAME"));
					if (!selectCols.contains(idCol)) {
						selectCols.add(idCol);
					}
				}
				columnDetails.put("SELECT_COLUMNS", (Object) selectCols);
				columnDetails.put("IDENTITY_COLUMNS", idCols);
				requestDetails.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));

				// Only-managed filtering applies when the report and module allow it and
				// isManagedCriteriaApplicable holds for the account. The right value of the pair
				// records whether a MANAGED column was selected.
				Pair<SelectQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId, accntId, reportGenId,
						ReportsActionHandler.isManagedCriteriaApplicableForReport(reportName, module) && ReportsActionHandler.isManagedCriteriaApplicable(accntId),
						distinctTables, displayColumnIds != null);
				SelectQuery query = baseQuery.getLeft();
				Criteria queryCriteria = query.getCriteria();
				// SEARCH_STRING adds a match over the columns chosen by getSearchQueryForColumns.
				if (requestDetails.has("SEARCH_STRING")) {
					queryCriteria = DBUtil.andCriteria(queryCriteria,
							getSearchQueryForColumns(reportId, columnsObject, requestDetails.getString("SEARCH_STRING")));
				}
				// Report criteria always use all of the report's columns, even when
				// DISPLAY_COLUMNS narrowed columnsObject.
				Criteria reportCriteria = ReportsActionHandler.getReportCriteria(reportId, requestDetails, ReportsActionHandler.getReportColumnsDO(reportId));
				query.setCriteria(DBUtil.andCriteria(queryCriteria, reportCriteria));
				query.addSelectColumns((ArrayList) columnDetails.get("SELECT_COLUMNS"));
				ouFilterDetails.put("SELECT_COLUMNS", columnDetails.get("SELECT_COLUMNS"));
				ouFilterDetails.put("IS_REAL_TIME", requestDetails.optBoolean("IS_REAL_TIME"));
				// The interceptor runs after the criteria and select columns are set, and may
				// change the query in place.
				executor.modifyQuery(accntId, userId, reportType, ouFilterDetails, query);
				countOnly = requestDetails.has("FOR_COUNT_ONLY");
				try {

					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					Integer rtmSelectedCount = null;
					int selectedCount = 0;
					boolean isSelectedColumnAvailable = false;
					if (!countOnly) {
						// RTM_INIT_INFO maps each table to columns and each column to an id list.
						// Every entry replaces SELECT_CRITERIA_INFO with a single SELECT action on
						// those ids against IDENTITY_COLUMN, so with several entries the last one
						// wins. rtmSelectedCount holds that entry's id count.
						if (rtm_init_info != null) {
							Iterator<String> rtmInitInfoKeys = rtm_init_info.keys();
							while (rtmInitInfoKeys.hasNext()) {
								String tableName = rtmInitInfoKeys.next();
								JSONObject tableRtmInitInfo = rtm_init_info.getJSONObject(tableName);
								Iterator<String> tableRtmInitInfoKeys = tableRtmInitInfo.keys();
								while (tableRtmInitInfoKeys.hasNext()) {
									String columnName = tableRtmInitInfoKeys.next();
									JSONArray ids = tableRtmInitInfo.getJSONArray(columnName);
									String[] idsArr = new String[ids.length()];
									for (int j = 0; j < ids.length(); j++) {
										idsArr[j] = ids.getString(j);
									}
									rtmSelectedCount = ids.length();

									JSONObject selectQueryBuilder = new JSONObject();
									selectQueryBuilder.put("IDENTITY_COLUMN_ID", identityCol);
									selectQueryBuilder.put("IDENTITY_COLUMN_VALUES", new JSONArray(Arrays.asList(idsArr)));
									selectQueryBuilder.put("ACTION", "SELECT");

									JSONObject selectCriteriaInfo = new JSONObject();

									selectCriteriaInfo.put("SELECT_CRITERIA", new JSONArray().put(selectQueryBuilder));
									requestDetails.put("SELECT_CRITERIA_INFO", selectCriteriaInfo);

								}

							}

						}
						// processSelectCriteria folds the client's select and deselect actions
						// into one criteria, or into a select-all or deselect-all flag.
						if (requestDetails.has("SELECT_CRITERIA_INFO")) {
							selectCritInfo = requestDetails.getJSONObject("SELECT_CRITERIA_INFO");
							JSONObject processedSelectCritInfo = ReportsActionHandler.processSelectCriteria(reportId, identityCol,
									selectCritInfo.getJSONArray("SELECT_CRITERIA"));
							JSONArray selectCritArray = processedSelectCritInfo.getJSONArray("SELECT_CRITERIA");
							selectCritInfo.put("SELECT_CRITERIA", selectCritArray);
							selectCritInfo.remove("RTM_EXCLUDED_COUNT");
							Column isSelectedCol = null;
							// The criteria are rebuilt from a copy of the request without
							// IS_SEARCH, so the search array does not narrow the selected count.
							// SEARCH_STRING still applies through queryCriteria.
							JSONObject req = new JSONObject(requestDetails.toString());
							req.remove("IS_SEARCH");
							Criteria criteriaWithoutSearchArray = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getReportCriteria(reportId, req,
									ReportsActionHandler.getReportColumnsDO(reportId)));
							if (!processedSelectCritInfo.optBoolean("SELECT_ALL") && !processedSelectCritInfo.optBoolean("DESELECT_ALL")
									&& processedSelectCritInfo.has("SELECT_QUERY_CRITERIA_OBJECT")) {
								// For explicit selections, IS_SELECTED is 1 where the selection
								// criteria holds and 0 elsewhere. The selected count runs on a
								// range-free clone of the query.
								isSelectedCol = new CaseExpression(null, "IS_SELECTED");
								((CaseExpression) isSelectedCol).addWhen((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"), 1);
								((CaseExpression) isSelectedCol).elseVal(0);
								DataSet cdataSet = null;
								try {
									SelectQuery sq = (SelectQuery) query.clone();
									sq.setRange(null);
									Criteria c = DBUtil.andCriteria(criteriaWithoutSearchArray, (Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));

									sq.setCriteria(c);
									logger.fine("Process Select Query" + relationalAPI.getSelectSQL(sq));

									DBQuery query1 = new DBQuery(sq);
									selectedCount = query1.getCount();

								} finally {
									DBUtil.safeClose(cdataSet);
								}
								// In preview mode the page shows only the selected rows.
								if (isForPreview) {
									query.setCriteria(DBUtil.andCriteria(criteriaWithoutSearchArray,
											(Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT")));
								}
							} else {
								// Select-all or deselect-all gives a constant IS_SELECTED of 1 or
								// 0. The count is the whole unsearched result for select-all, and
								// 0 otherwise.
								isSelectedCol = Column.createFunction("DUMMY_COL",
										new Object[] { processedSelectCritInfo.optBoolean("SELECT_ALL") ? 1 : 0 });
								isSelectedCol.setColumnAlias("IS_SELECTED");
								selectedCount = 0;
								if (processedSelectCritInfo.optBoolean("SELECT_ALL")) {
									SelectQuery sQ = (SelectQuery) query.clone();
									sQ.setRange(null);
									sQ.setCriteria(criteriaWithoutSearchArray);
									DBQuery dbquery = new DBQuery(sQ);
									selectedCount = dbquery.getCount();
								}

							}

							isSelectedCol.setType(Types.INTEGER);

							selectCritInfo.put("SELECT_CRITERIA_COUNT", selectedCount);
							if (rtmSelectedCount != null) {

								// Example: 10 ids from RTM_INIT_INFO with 7 still matching gives
								// RTM_EXCLUDED_COUNT 3.
								selectCritInfo.put("RTM_EXCLUDED_COUNT", rtmSelectedCount - selectedCount);
							}
							query.addSelectColumn(isSelectedCol);
							isSelectedColumnAvailable = true;
						}
						// The sort column is chosen in this order: SORT_COLUMN from the request,
						// then the user's CUSTOM_SORT, then the IS_DEFAULT_SORT column. If the
						// chosen id has no row, a mandatory column is used.
						if (!columnsObject.isEmpty()) {

							boolean isSortAsc = requestDetails.optBoolean("IS_ASCENDING");

							Criteria sortC;
							if (requestDetails.has("SORT_COLUMN") && StringUtils.isNotBlank((String) requestDetails.get("SORT_COLUMN"))) {
								// Requested sort column
								Long sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
								sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);
							} else if (columnDetails.has("CUSTOM_SORT")) {
								// Custom sort column
								JSONObject customSortColumn = columnDetails.getJSONObject("CUSTOM_SORT");
								isSortAsc = customSortColumn.optBoolean("SORT_TYPE");
								Long sortColId = customSortColumn.getLong("COLUMN_ID");
								sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, 0);
							} else {
								// Fallback order
								sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, 0);
							}

							Row sortR = columnsObject.getRow("O365ReportColumnDetails", sortC);
							sortR = sortR != null ? sortR
									: columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, 0));
							if (sortR != null) {
								String sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
								String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
								Long sortColId = (Long) sortR.get("COLUMN_ID");
								// Columns whose data type starts with 4 sort descending unless the
								// request names SORT_COLUMN. This overrides both IS_ASCENDING and
								// CUSTOM_SORT.
								if (!requestDetails.has("SORT_COLUMN") && sortR.get("COLUMN_DATA_TYPE").toString().startsWith("4")) {
									isSortAsc = false;
								}
								Column sortColumn = Column.getColumn(sortTable, sortCol, sortTable + "/" + sortCol);
								SortColumn sort = new SortColumn(sortColumn, isSortAsc);
								query.addSortColumn(sort);
								navigation.put("SORT_TYPE", isSortAsc ? "asc" : "desc");
								navigation.put("SORT_COLUMN_ID", sortColId);
								// The sort column, aliased table/column, is also selected when it
								// is not already in the select list.
								if (!((ArrayList) columnDetails.get("SELECT_COLUMNS")).contains(sortColumn)) {
									query.addSelectColumn(sortColumn);
								}
							}
						}
					}
					DBQuery dbQuery = new DBQuery(query);
					// Only the first DB_FILTER_ARRAY entry whose COMPONENT_NAME is DB_TIME_PERIOD
					// passes its start and end to DBQuery.setMinMaxTime.
					if (requestDetails.has("DB_FILTER_ARRAY")) {
						JSONArray dbFilterArray = requestDetails.getJSONArray("DB_FILTER_ARRAY");
						for (int size = 0; size < dbFilterArray.length(); size++) {
							JSONObject filter = dbFilterArray.getJSONObject(size);
							if (filter.getString("COMPONENT_NAME").equalsIgnoreCase("DB_TIME_PERIOD")) {
								JSONObject filterValue = filter.getJSONObject("FILTER_VALUE");
								dbQuery.setMinMaxTime(filterValue.getLong("START_DATE"), filterValue.getLong("END_DATE"));
								break;
							}
						}
					}
					// In preview mode only the selected rows are counted. count also serves as the
					// page size until ROW_COUNT replaces it.
					int count = isForPreview ? selectedCount : dbQuery.getCount();
					int size = count;
					if (requestDetails.has("ROW_COUNT")) {
						count = (Integer) requestDetails.get("ROW_COUNT");
					}
					int page = (Integer) requestDetails.get("PAGE");
					// A page of -1, or one past the end, moves to the last page. Example: 45 rows
					// with ROW_COUNT 20 give maxPage 2 and remainder 5, so page 3 with START_COUNT
					// 41. With 40 rows the remainder is 0 and page 2 is used. A zero divisor is
					// replaced by 1.
					int maxPage = size / (count == 0 ? 1 : count);
					if (page == -1 || page > maxPage) {
						if (size % (count == 0 ? 1 : count) == 0) {
							page = Math.max(maxPage, 1);
						} else {
							page = maxPage + 1;
						}
					}
					navigation.put("PAGE", page);
					navigation.put("START_COUNT", size != 0 ? 1 + (count * page) - count : 0);
					navigation.put("TOTAL_COUNT", size);
					// A count-only request returns here with NAVIGATION alone; the finally block
					// still closes the connection.
					if (countOnly) {
						data.put("NAVIGATION", navigation);

						return data;
					}
					// The range start is 1-based: page 3 with size 20 starts at row 41.
					Range r = new Range(1 + (count * page) - count, count);
					dbQuery.setRange(r);
					query.setRange(r);
					logger.fine("Report query:" + relationalAPI.getSelectSQL(query));

					// Rows are read with the SQL from dbQuery, which carries the range and any
					// min/max time set above.
					dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
					String identityColName = null, displayColName = null;
					// The identity and display columns must have rows in columnsObject. Their
					// table/column names are the aliases used to read the values.
					if (identityCol != null) {
						Row col = columnsObject.getRow("O365ReportColumnDetails",
								new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), identityCol, 0));
						identityColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
					}
					if (displayCol != null) {
						Row col = columnsObject.getRow("O365ReportColumnDetails",
								new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), displayCol, 0));
						displayColName = col.get("RESULT_TABLE_NAME") + "/" + col.get("RESULT_COLUMN_NAME");
					}
					int k = 0;
					JSONArray visibleColumns = columnDetails.getJSONArray("VISIBLE_COLUMNS");
					JSONArray identityColumns = columnDetails.optJSONArray("IDENTITY_COLUMNS");
					DataHandler.ReportDataCustomizer dataCustomizer = new DataHandler.ReportDataCustomizer(reportId, userId);
					while (dataSet.next()) {

						JSONObject rowDetails = new JSONObject();
						JSONArray row = new JSONArray();
						JSONObject colNameVsValue = new JSONObject();
						JSONArray idInfo = null;

						for (int q = 0; q < visibleColumns.length(); q++) {

							JSONObject column = visibleColumns.getJSONObject(q);
							String columAlias = column.getString("COLUMN_ALIAS");

							Long columnDataType = column.getLong("COLUMN_DATA_TYPE");
							String extendedPropertiesString = column.optString("EXTENDED_PROPERTIES", null);
							JSONObject extendedProperties = extendedPropertiesString != null ? new JSONObject(extendedPropertiesString) : new JSONObject();
							// ReportDataCustomizer formats each visible column's raw value
							// according to its data type and extended properties.
							JSONObject columnData = (JSONObject) dataCustomizer.getCustomizedData(dataSet.getValue(columAlias),
									ColumnDataType.getColumnDataType(columnDataType.intValue()), extendedProperties);
							// When a customizer class is configured, its static getCustomizedData
							// is looked up by reflection for each cell, and its result replaces
							// COLUMN_DATA. It receives the formatted value, the raw value, the
							// column names, the data type, the properties and the bundle.
							if (StringUtils.isNotBlank(ReportsActionHandler.extendedDataCustomizerClassname)) {// invoke getCustomizedData of the configured class, if any
								Class extendedDataCustomizerClass = Class.forName(extendedDataCustomizerClassname);
								Class[] argTypes = new Class[] { Object.class, Object.class, String.class, String.class, String.class, String.class, ColumnDataType.class, JSONObject.class, ADSResourceBundle.class };
								Method extendedDataCustomizerMethod = extendedDataCustomizerClass.getMethod("getCustomizedData", argTypes);
								if (extendedDataCustomizerMethod != null) {
									columnData.put("COLUMN_DATA", extendedDataCustomizerMethod.invoke(null, columnData.get("COLUMN_DATA"), dataSet.getValue(columAlias), column.getString("TABLE_NAME"), column.getString("COLUMN_NAME"), column.getString("COLUMN_ALIAS"), column.getString("COLUMN_DISPLAY_NAME"), ColumnDataType.getColumnDataType(columnDataType.intValue()), extendedProperties, rb));
								}
							}

							columnData.put("COLUMN_INDEX", visibleColumns.getJSONObject(q).get("COLUMN_INDEX"));
							row.put(columnData);

							// VALUES keeps the raw values keyed by column name, alongside the
							// formatted COLUMNS.
							colNameVsValue.put(column.getString("COLUMN_NAME"), dataSet.getValue(columAlias));
						}
						try {
							if (identityColumns != null) {

								// idInfo is built per row, and an identity value already listed
								// with the same table and column is not added twice. Errors here
								// are logged, and the row is still returned.
								if (idInfo == null) {
									idInfo = new JSONArray();
								}
								for (int i = 0; i < identityColumns.length(); i++) {
									JSONObject idColumn = new JSONObject();
									idColumn.put("ID_TABLE_NAME", identityColumns.getJSONObject(i).get("id_table_name"));
									idColumn.put("ID_COLUMN_NAME", identityColumns.getJSONObject(i).get("id_column_name"));
									idColumn.put("ID_VALUE", dataSet.getValue(idColumn.getString("ID_TABLE_NAME") + "/" + idColumn.getString("ID_COLUMN_NAME")));
									boolean alreadyPresent = false;
									for (int j = 0; j < idInfo.length(); j++) {
										JSONObject apIdColumn = idInfo.getJSONObject(j);
										if (apIdColumn.getString("ID_TABLE_NAME").equalsIgnoreCase(idColumn.getString("ID_TABLE_NAME"))
												&& apIdColumn.getString("ID_COLUMN_NAME").equalsIgnoreCase(idColumn.getString("ID_COLUMN_NAME"))
												&& apIdColumn.get("ID_VALUE").equals(idColumn.get("ID_VALUE"))) {
											alreadyPresent = true;
											break;
										}
									}
									if (!alreadyPresent) {
										idInfo.put(idColumn);
									}
								}
								rowDetails.putOpt("ID_INFO", idInfo);
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
						}
						rowDetails.put("COLUMNS", row);
						if (isSelectedColumnAvailable) {
							// IS_SELECTED is true only where the computed column's value equals 1.
							rowDetails.put("IS_SELECTED", dataSet.getValue("IS_SELECTED").equals(1));
						}
						if (displayCol != null) {
							rowDetails.put("CLIENT_VALUE", dataSet.getAsString(displayColName));
						}
						if (identityCol != null) {
							rowDetails.put("SERVER_VALUE", dataSet.getAsString(identityColName));
						}
						rowDetails.put("VALUES", colNameVsValue);
						
						// A row counts as managed when no MANAGED column was selected, when its
						// MANAGED value is true, or when the report is DELETED_USERS or
						// GUEST_USERS.
						rowDetails.put("IS_MANAGED", !baseQuery.getValue() || dataSet.getAsBoolean("MANAGED") || reportName.equalsIgnoreCase("DELETED_USERS")|| reportName.equalsIgnoreCase("GUEST_USERS"));
						allRows.put(rowDetails);
						k++;
					}

					// END_COUNT is the start offset plus the rows read: 40 + 5 = 45 on the last
					// page of the earlier example.
					navigation.put("END_COUNT", size != 0 ? (count * page) - count + k : 0);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
				} finally {
					// Closes the connection and data set whether the page was read or an error
					// occurred.
					DBUtil.safeClose(connection, dataSet);
				}
			}
			// These response fields are filled even when no rows were read, for example without a
			// generation or with lSTATUS set.
			data.put("SELECTED_ACCOUNT", accntId);
			data.put("ROWS", allRows);
			data.put("RTM_INIT_CALL", rtmInitCall);
			data.put("NAVIGATION", navigation);
			data.put("IS_REPORT_RUNNING", isReportRunning);
			data.put("REPORT_STATUS", generatedStatus);
			data.put("DISPLAY_NAME", rb.getString((String) reportRow.get("DISPLAY_NAME")));
			data.put("SELECT_CRITERIA_INFO", selectCritInfo);
			logger.log(Level.FINE, "is reportid::" + reportId + " Running::" + isReportRunning);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
		}

		return data;
	}

	/**
	 * True when the report has at least one TIME_PERIOD UI component. getReportGenDataObject and
	 * getReport use this to decide how generations are matched and whether a real-time run waits
	 * on others.
	 */
	public static boolean hasUserDependentInput(Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
		Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
		crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", 0, false));
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
		query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
		DataObject dObj = CommonUtil.getPersistence().get(query);
		return !dObj.isEmpty();
	}

	/**
	 * ANDs every request-driven condition in a fixed order: business hours, filters, search,
	 * DISABLED_USER, NEVER_LOGGED_ON, UPN scope, virtual tenant user and group scope, DB filters
	 * or the report's default DB filters, hidden filters, and a saved report's stored filter. A
	 * null columns argument is loaded from the request's REPORT_ID. An empty column set returns
	 * null.
	 */
	public static Criteria getReportCriteria(Long reportId, JSONObject requestDetails, DataObject columns) throws Exception {
		Criteria queryCriteria = null;
		if (columns == null) {
			columns = ReportsActionHandler.getReportColumnsDO(requestDetails.getLong("REPORT_ID"));
		}
		if (!columns.isEmpty()) { // to avoid errors for getREportParams call

			if (requestDetails.has("IS_BUSINESS_HOURS")) {
				JSONObject businessHours = BusinessHoursHandler.getBusinessHours(requestDetails.getLong("USER_ID"));
				// Business hours apply only when the user has them and IS_BUSINESS_HOURS is not
				// ALL.
				if (businessHours != null && !requestDetails.get("IS_BUSINESS_HOURS").toString().equalsIgnoreCase("ALL")) {
					queryCriteria = ReportsActionHandler.getBusinessHoursCriteria(queryCriteria, requestDetails, columns);
				}
			}

			if (requestDetails.has("IS_FILTER") && requestDetails.getBoolean("IS_FILTER")) {
				JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
				Criteria filterCrit = ReportsActionHandler.getFilterCriteria(reportId, requestDetails.getLong("USER_ID"), filterArray, columns);
				queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
			}
			if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH")) {
				Criteria filterCrit = ReportsActionHandler.getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"), columns);
				queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
			}
			if (requestDetails.has("DISABLED_USER")) {
				Column column = new Column("O365Users", "BLOCK_CREDENTIAL", "O365Users/BLOCK_CREDENTIAL");
				Criteria filterCrit = new Criteria(column, true, 1);
				queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
			}
			if (requestDetails.has("NEVER_LOGGED_ON")) {
				Column column = new Column("O365MailboxSize", "LAST_LOGON_TIME", "O365MailboxSize/LAST_LOGON_TIME");
				Criteria filterCrit = new Criteria(column, null, 1);
				queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
			}
			if (requestDetails.has("UPN_FILTER")) {
				JSONObject upnFilter = new JSONObject(requestDetails.getString("UPN_FILTER"));
				if (upnFilter.has("COLUMN_IDS")) {
					JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
					JSONArray delegatedDomains = null;
					if (upnFilter.has("DELEGATED_DOMAINS")) {
						delegatedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
					}
					Criteria upnCrit = ReportsActionHandler.getUPNFilter(delegatedDomains, columnIds, columns, upnFilter.optBoolean("IS_DOMAIN"));
					queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);
				}
			}
			if (requestDetails.has("VT_UPN_FILTER")) {
				JSONObject vtupnFilter = new JSONObject(requestDetails.getString("VT_UPN_FILTER"));
				if (vtupnFilter.has("COLUMN_IDS")) {
					JSONArray columnIds = vtupnFilter.getJSONArray("COLUMN_IDS");
					HashSet<Long> delegatedDomains = null;
					// SELECTED_VTENANT takes priority over DELEGATED_vTENANTS; with neither key,
					// no tenant filter is added.
					if (vtupnFilter.has("SELECTED_VTENANT")) {
						delegatedDomains = new HashSet<>();
						delegatedDomains.add(vtupnFilter.getLong("SELECTED_VTENANT"));
					} else if (vtupnFilter.has("DELEGATED_vTENANTS")) {
						delegatedDomains = new HashSet<>();
						JSONArray array = vtupnFilter.getJSONArray("DELEGATED_vTENANTS");
						for (int i = 0; i < array.length(); i++) {
							delegatedDomains.add(array.getLong(i));
						}
					}
					if (delegatedDomains != null && !delegatedDomains.contains(VirtualTenantsHandler.getDefaultVTenantId())) {// add filter only if tenants are specified and the default tenant is not among them
						Criteria upnCrit = ReportsActionHandler.getVTenantCriteria(delegatedDomains, columnIds, columns, false);
						queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);
					}

				}
			}
			if (requestDetails.has("VT_GROUP_FILTER")) {
				JSONObject vtupnFilter = new JSONObject(requestDetails.getString("VT_GROUP_FILTER"));
				if (vtupnFilter.has("COLUMN_IDS")) {
					JSONArray columnIds = vtupnFilter.getJSONArray("COLUMN_IDS");
					HashSet delegatedDomains = null;
					if (vtupnFilter.has("SELECTED_VTENANT")) {
						delegatedDomains = new HashSet<>();
						delegatedDomains.add(vtupnFilter.getLong("SELECTED_VTENANT"));
					} else if (vtupnFilter.has("DELEGATED_vTENANTS")) {
						delegatedDomains = new HashSet<>();
						JSONArray array = vtupnFilter.getJSONArray("DELEGATED_vTENANTS");
						for (int i = 0; i < array.length(); i++) {
							delegatedDomains.add(array.getLong(i));
						}
					}
					if (delegatedDomains != null && !delegatedDomains.contains(VirtualTenantsHandler.getDefaultVTenantId())) {// add filter only if tenants are specified and the default tenant is not among them
						Criteria upnCrit = ReportsActionHandler.getVTenantGroupCriteria(delegatedDomains, columnIds, columns, false);
						queryCriteria = DBUtil.andCriteria(queryCriteria, upnCrit);
					}

				}
			}

			// An explicit DB filter array replaces the report's default DB filters, and an empty
			// array adds nothing.
			if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER")) {
				JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");
				if (dbFilterCriteria.length() > 0) {
					Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria, columns);
					queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
				}
			} else {
				Criteria filterCrit = checkDefaultDBCriteria(reportId, columns);
				queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
			}

			Criteria hiddenCriteria = getHiddenCriteria(reportId, columns);
			queryCriteria = DBUtil.andCriteria(queryCriteria, hiddenCriteria);
			logger.fine("Hidden Crit=" + hiddenCriteria);
			// Saved reports add the first stored non-null DB_FILTER_VALUE, parsed as a filter
			// array.
			if (requestDetails.optBoolean("IS_SAVED_REPORT", false)) {
				Criteria fil = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
				fil = fil.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, 1));
				DataObject customReport = CommonUtil.getPersistence().get("O365ReportCustomParams", fil);
				if (!customReport.isEmpty()) {
					Row r = customReport.getFirstRow("O365ReportCustomParams");
					String filterText = (String) r.get("DB_FILTER_VALUE");
					JSONArray filterArray = new JSONArray(filterText);
					Criteria filterCrit = ReportsActionHandler.getFilterCriteria(reportId, filterArray, columns);
					queryCriteria = DBUtil.andCriteria(queryCriteria, filterCrit);
				}

			}

		}
		return queryCriteria;
	}

	/**
	 * Turns the report's UI components into a DB filter array holding their default values, then
	 * builds it with getDBFilterCriteria. Returns null when the report has no UI components.
	 */
	public static Criteria checkDefaultDBCriteria(Long reportId, DataObject columns) throws JSONException, ParseException, DataAccessException {
		JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);
		Criteria c = null;
		if (uiComponents != null) {
			JSONArray filterArray = new JSONArray();
			for (int i = 0; i < uiComponents.length(); i++) {
				JSONObject componentModel = uiComponents.getJSONObject(i);
				JSONObject filter = new JSONObject();
				JSONObject filter1 = new JSONObject();
				filter.put("COLUMN_ID", String.valueOf(componentModel.optLong("COLUMN_ID")));
				filter.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
				filter.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
				// COUNT adds two entries: the default value joined with AND, then a null value
				// joined with OR. getDBFilterCriteria compares the null value using constant 0, so
				// rows without a value also pass. The first entry is a copy because the same
				// object is changed and added again.
				if (componentModel.has("COUNT") && componentModel.getBoolean("COUNT")) { // greater than or less than
					filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
					filter.put("FILTER_CONDITION", 0);// and
					filterArray.put(new JSONObject(filter.toString()));
					filter.put("FILTER_VALUE", JSONObject.NULL);
					filter.put("FILTER_CONDITION", 1);// or
					filterArray.put(filter);
				} else if (componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")) { // last DEFAULT_VALUE days
					JSONObject dateObject = new JSONObject();
					// Example: DEFAULT_VALUE 7 gives a START_DATE seven days before now. The dates
					// are passed as JSON text, which is the form getDBFilterCriteria parses.
					dateObject.put("START_DATE", System.currentTimeMillis() - (componentModel.getLong("DEFAULT_VALUE") * 24 * 60 * 60 * 1000));
					dateObject.put("END_DATE", System.currentTimeMillis());
					filter.put("FILTER_VALUE", dateObject.toString());
					filter.put("FILTER_CONDITION", 0);// and
					filterArray.put(filter);

				} else if (componentModel.optBoolean("HIDDEN_FILTER") || componentModel.optBoolean("HIDDEN_FILTER_AND")) { // Pass filter value if it is present
					// A non-empty DEFAULT_VALUE is passed on. Otherwise FILTER_VALUE is absent,
					// and the filter compares the column with null.
					if (!(componentModel.optString("DEFAULT_VALUE") == null) && !componentModel.optString("DEFAULT_VALUE").isEmpty()
							&& !(componentModel.optString("DEFAULT_VALUE") == "")) {
						filter.put("FILTER_VALUE", componentModel.optString("DEFAULT_VALUE"));
					} else {
						filter.remove("FILTER_VALUE");// Remove any FILTER_VALUE already present
					}
					filter.put("FILTER_CONDITION", 1);// OR
					filterArray.put(filter);
				} else if (componentModel.optBoolean("DUPLICATE")) {
					JSONObject uicomp = getLastSelectedAttributes(reportId);
					JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
					if (colSelect.length() > 0) {
						String colId = colSelect.toString();
						// The brackets are stripped from the selected ids' array text, so [12]
						// becomes 12, which getDBFilterCriteria reads back with getLong.
						filter1.put("COLUMN_ID", colId.substring(1, colId.length() - 1));
						filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
						filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
						filterArray.put(filter1);
					}
				} else if (componentModel.optBoolean("EMPTY")) {
					JSONObject uicomp = getLastSelectedAttributes(reportId);
					JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
					if (colSelect.length() > 0) {
						// EMPTY keeps the bracketed text, which getDBFilterCriteria parses as an
						// array, and joins the columns with AND.
						filter1.put("COLUMN_ID", colSelect.toString());
						filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
						filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
						filter1.put("COMPONENT_CHOICE", "AND");
						filterArray.put(filter1);
					}

				}
			}
			c = getDBFilterCriteria(reportId, filterArray, columns);
		}
		return c;
	}

	/**
	 * Stores the user's picked date range as CMDLET_PARAM_VALUE for this report and account. Each
	 * existing row is rewritten and saved; if there are none, a new row is added. Nothing is
	 * written when json has no DATE_PICKED.
	 */
	public static void setCustomParams(Long reportId, Long userId, Long accountId, JSONObject json) throws DataAccessException, JSONException {
		Criteria crit = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0);
		crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, 0));
		crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, 0));
		DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", crit);
		if (!obj.isEmpty()) {
			Iterator iterator = obj.getRows("O365ReportCustomParams");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				if (json.has("DATE_PICKED")) {
					r.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"), userId));
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				}
			}

		} else {
			Row row = new Row("O365ReportCustomParams");
			if (json.has("DATE_PICKED")) {
				row.set("USER_ID", userId);
				row.set("REPORT_ID", reportId);
				row.set("O365_ACCOUNT_ID", accountId);
				row.set("CMDLET_PARAM_VALUE", updateDatePick(json.getJSONObject("DATE_PICKED"), userId));
				obj.addRow(row);
				CommonUtil.getPersistence().add(obj);
			}
		}
	}

	public static JSONObject getGraphModelForReport(Long repId) {
		// Takes the user from the current credential, read directly without a null check.
		Long userId = AuthUtil.getUserCredential().getUserId();
		return getGraphModelForReport(repId, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Returns the first graph model linked to the report, with its localized name, whether the
	 * user may still add it to the dashboard, and whether it takes a time-period input. Integrated
	 * products and reports without a graph return an empty object. An error returns whatever was
	 * filled in before it.
	 */
	public static JSONObject getGraphModelForReport(Long repId, ADSResourceBundle rb, Long userId) {
		JSONObject model = new JSONObject();
		Long modelId = -1L;
		Connection connection = null;
		DataSet dataset = null;
		try {
			if (ProductHandler.isIntegratedProduct) {
				return model;
			}
			Table table = Table.getTable("O365ReportGraphs");
			SelectQuery query = new SelectQueryImpl(table);
			Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModelsVsReports"), new String[] { "GRAPH_MODEL_ID" },
					new String[] { "GRAPH_MODEL_ID" }, 2);
			Join modelJoin = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"), new String[] { "GRAPH_MODEL_ID" },
					new String[] { "GRAPH_MODEL_ID" }, 2);
			query.addJoin(join);
			query.addJoin(modelJoin);
			Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, 0);
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("O365ReportGraphs", "NAME"));
			query.addSelectColumn(Column.getColumn("O365GraphModels", "MODEL_TYPE"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataset = relationalAPI.executeQuery(query, connection);
			if (dataset.next()) {
				modelId = (Long) dataset.getValue("GRAPH_MODEL_ID");
				model.put("model_id", modelId);
				model.put("display_name", rb.getString(dataset.getValue("NAME").toString()));
				Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, 0);
				crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), modelId, 0));
				DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", crit);
				// ALLOW_ADD is false once the user already has this graph model on a dashboard.
				if (!cols.isEmpty()) {
					model.put("ALLOW_ADD", false);
				} else {
					model.put("ALLOW_ADD", true);
				}
				model.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput(modelId));
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
			return model;
		} finally {
			DBUtil.safeClose(connection, dataset);
		}
		return model;
	}

	public static JSONObject getLastSelectedAttributes(Long reportId) {
		Long userId = null;
		// Without a credential the user id stays null, and the overload returns an empty object.
		if (AuthUtil.getUserCredential() != null)//Attributes can be selected only in UI
		{
			userId = AuthUtil.getUserCredential().getUserId();
		}
		return getLastSelectedAttributes(reportId, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Lists the columns this user marked as selected attributes for the report. COLUMNS_SELECTED
	 * holds the ids, and NAMES_SELECTED holds their localized names joined by commas, for example
	 * Name,Mail. A null user gives an empty object; on an error, whatever was gathered is
	 * returned.
	 */
	public static JSONObject getLastSelectedAttributes(Long reportId, ADSResourceBundle rb, Long userId) {
		JSONObject dataModel = new JSONObject();
		if (userId != null) {
			JSONArray colIds = null;
			String colNames = "";
			DataSet dataSet = null;
			Connection connection = null;
			try {
				Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, 0);
				crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, 0));
				crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "IS_ATTRIB_SELECTED"), true, 0));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportCustomColumns"));
				String[] columnList = new String[] { "COLUMN_ID" };
				String[] columnList1 = new String[] { "COLUMN_DISPLAY_NAME" };
				query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportCustomColumns", columnList));
				query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList1));
				query.setCriteria(crit);
				Join joinTables = new Join("O365ReportCustomColumns", "O365ReportColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1);
				query.addJoin(joinTables);
				dataModel = new JSONObject();
				dataSet = relationalAPI.executeQuery(query, connection);
				colIds = new JSONArray();
				while (dataSet.next()) {
					colIds.put(dataSet.getLong("COLUMN_ID"));
					if (colNames.isEmpty()) {
						colNames = rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
					} else {
						colNames = colNames + "," + rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
					}
				}
				dataModel.put("COLUMNS_SELECTED", colIds);
				dataModel.put("NAMES_SELECTED", colNames);
			} catch (Exception e) {
				logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
				return dataModel;
			} finally {
				DBUtil.safeClose(connection, dataSet);

			}
		}
		return dataModel;
	}

	/**
	 * Lists the reports that skip the managed-users condition in each module; any other module
	 * always applies it.
	 */
	public static boolean isManagedCriteriaApplicableForReport(String reportName, String module) {
		switch (module) {
			case "REPORTS":
				return !reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES")
						&& !reportName.equalsIgnoreCase("USER_WITH_PHOTO") && !reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS")
						&& !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER")
						&& !reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE")&& !reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE") &&  !reportName.equalsIgnoreCase("GUEST_USERS")
						&& !reportName.equalsIgnoreCase("GROUP_MEMBERS");
			case "MANAGEMENT":
				return !reportName.equalsIgnoreCase("DELETED_USERS");
			default:
				return true;
		}
	}

	public static boolean isManagedCriteriaApplicable(Long accntId) throws DataAccessException {

		// Applies when the user license count is not -1, or when the account's LICENSE_MANAGED
		// parameter is anything other than false.
		return LicenseHandler.getUserLicenseCount().longValue() != -1L || !ProductHandler.getParam("LICENSE_MANAGED", accntId, null, "false").equals("false");
	}

	public static Pair<SelectQuery, Boolean> getReportBaseQuery(Long reportId, Long accntId, Long reportGenId, boolean onlyManagedUsers) throws JSONException {
		return getReportBaseQuery(reportId, accntId, reportGenId, onlyManagedUsers, false);
	}

	public static Pair<SelectQuery, Boolean> getReportBaseQuery(Long reportId, Long accntId, Long reportGenId, boolean onlyManagedUsers, boolean managedColumnAlias) throws JSONException {
		return getReportBaseQuery(reportId, accntId, reportGenId, onlyManagedUsers, managedColumnAlias, null, false);
	}

	public static Pair<SelectQuery, Boolean> getReportBaseQuery(Long reportId, Long accntId, Long reportGenId, boolean onlyManagedUsers, List<String> distinctTables,
			boolean includeGatheringTables) throws JSONException {
		return getReportBaseQuery(reportId, accntId, reportGenId, onlyManagedUsers, false, distinctTables, includeGatheringTables);
	}

	/**
	 * Builds the joined SELECT for a report from AttributeHandler.getTableDetails, whose first
	 * entry is the base. The account filter always targets the base entry's result table, and
	 * O365ObjectReportResult is also filtered by the generation id. Returns the query paired with
	 * whether a MANAGED column was selected.
	 */
	public static Pair<SelectQuery, Boolean> getReportBaseQuery(Long reportId, Long accntId, Long reportGenId, boolean onlyManagedUsers, boolean managedColumnAlias,
			List<String> distinctTables, boolean includeGatheringTables) throws JSONException {
		JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true, includeGatheringTables);
		JSONObject baseTableObj = tablesArray.getJSONObject(0);
		Long baseType = baseTableObj.getLong("JOIN_TYPE");
		String queryBaseTable, dataBaseTable;
		boolean isManagedColumnAdded = false;
		// Join types 2, 4 and -1 start the query from the result table. Other types start from the
		// join table, while the data filter stays on the result table.
		if (baseType.equals(Long.valueOf(2)) || baseType.equals(Long.valueOf(4)) || baseType.equals(Long.valueOf(-1))) {
			queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
			dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
		} else {
			queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
			dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
		}
		Criteria queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, 0);
		if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) { // only for O365Object based
			queryCriteria = queryCriteria
					.and(new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, 0));
		}
		Table table = Table.getTable(queryBaseTable);
		SelectQuery query = new SelectQueryImpl(table);
		for (int i = 0; i < tablesArray.length(); i++) {
			JSONObject tableObj = tablesArray.getJSONObject(i);
			Long joinType = tableObj.getLong("JOIN_TYPE");
			int comparator = tableObj.getInt("JOIN_CRITERIA");
			// Entries with join type -1 add no join. Types 1 and 3 put the join table first and
			// types 2 and 4 the result table; types 1 and 2 use Join kind 1, while 3 and 4 use
			// kind 2.
			if (!joinType.equals(Long.valueOf(-1))) {
				String resultTableName = tableObj.getString("RESULT_TABLE_NAME");
				String joinTableName = tableObj.getString("JOIN_TABLE_NAME");
				String resultColumnName = tableObj.getString("RESULT_TABLE_COLUMN");
				String joinColumnName = tableObj.getString("JOIN_COLUMN");
				Criteria joinCriteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
				Join join = null;
				if (joinType.equals(Long.valueOf(1))) {
					join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, 1);
				} else if (joinType.equals(Long.valueOf(2))) {
					join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, 1);
				} else if (joinType.equals(Long.valueOf(3))) {
					join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), joinCriteria, 2);
				} else if (joinType.equals(Long.valueOf(4))) {
					join = new Join(Table.getTable(resultTableName), Table.getTable(joinTableName), joinCriteria, 2);
				}
				query.addJoin(join);
				// With onlyManagedUsers, every joined mailbox or user table must have MANAGED
				// true.
				if (onlyManagedUsers && (resultTableName.equalsIgnoreCase("O365Mailboxes") || resultTableName.equalsIgnoreCase("O365Users"))) {
					queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(resultTableName, "MANAGED"), true, 0));
				}
				if (!isManagedColumnAdded && (resultTableName.equalsIgnoreCase("O365Mailboxes") || resultTableName.equalsIgnoreCase("O365Users"))) { // Only one Mailbox record is enough hence managed column is added once per query
					isManagedColumnAdded = true;
					if (managedColumnAlias) {
						query.addSelectColumn(
								Column.getColumn(resultTableName, "MANAGED", resultTableName + "/" + "MANAGED"));
					} else {
						query.addSelectColumn(Column.getColumn(resultTableName, "MANAGED"));
					}
				}
			}
		}
		query.setCriteria(queryCriteria);
		// A composite primary key on the data table, or its presence in distinctTables, makes the
		// query distinct.
		if ((new Row(dataBaseTable)).getPKColumns().size() > 1 || (distinctTables != null && distinctTables.contains(dataBaseTable))) {
			query.setDistinct(true);
		}

		return Pair.of(query, isManagedColumnAdded);
	}

	/**
	 * Formats the picked range as StartDate <start> -EndDate <end>, in UTC with pattern MM/dd/yyyy
	 * HH:mm:ss a. Relative periods are resolved first and their millis are used as they are.
	 * Absolute picks go through ComponentUtils.getUTCMillisFromDatePicker for the user.
	 */
	public static String updateDatePick(JSONObject datePicked, long userId) throws JSONException {
		String date = "";
		logger.log(Level.FINE, "Date Picked:" + datePicked);
		com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(datePicked, TimeZone.getTimeZone("UTC"));
		String startDate = datePicked.getString("START_DATE");
		String endDate = datePicked.getString("END_DATE");
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
		sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));
		Date date1 = datePicked.has("RELATIVE_TIME_PERIOD") ? new Date(Long.parseLong(startDate)) : new Date(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(startDate)));
		Date date2 = datePicked.has("RELATIVE_TIME_PERIOD") ? new Date(Long.parseLong(endDate)) : new Date(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(endDate)));
		date = "StartDate " + sdf1.format(date1) + " -EndDate " + sdf1.format(date2);
		logger.log(java.util.logging.Level.FINE, "Final Date parameters:StartDate " + sdf1.format(date1) + " -EndDate " + sdf1.format(date2));
		return date;
	}

	/**
	 * Returns the ids of every report whose O365_SERVICE is licensed for the REPORTS module.
	 */
	public static HashSet supportedReports() throws DataAccessException {

		HashSet reports = new HashSet<>();
		LicenseManager.getInstance();
		HashSet reportSet = LicenseManager.moduleVsService.get("REPORTS");
		Criteria criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), reportSet.toArray(), 8);
		DataObject dataObject = CommonUtil.getPersistence().get("O365Reports", criteria);
		if (dataObject.size("O365Reports") > 0) {
			Iterator<Row> iterator = dataObject.getRows("O365Reports");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				reports.add(row.get("REPORT_ID"));
			}

		}
		return reports;

	}

	/**
	 * Evaluates a pattern of 1-based filter numbers joined by AND, OR and brackets into one
	 * Criteria, using an operator stack and a value stack. The words are case-insensitive, and
	 * spaces are removed. & and | have equal precedence, so an unbracketed chain evaluates left to
	 * right: 1 OR 2 AND 3 gives (1|2)&3. A number past the end of filters pushes null.
	 */
	public static Criteria formCriteria(Long reportId, JSONArray filters, DataObject columns, String pattern) throws Exception {
		Stack<Character> operator = new Stack<>();
		Stack<Criteria> values = new Stack<>();
		pattern = pattern.replaceAll("((a|A)(n|N)(d|D))", "&");
		pattern = pattern.replaceAll("((o|O)(r|R))", "|");
		pattern = pattern.replaceAll("\\s", "");
		int length = pattern.length();
		HashMap<Integer, Integer> positions = new HashMap<>();

		String regex = "[0-9]+";
		Pattern regPattern = Pattern.compile(regex);
		Matcher matcher = regPattern.matcher(pattern);
		// Records where each run of digits starts and ends, so a number like 12 is read once and
		// the loop skips past its last digit.
		while (matcher.find()) {
			positions.put(matcher.start(), matcher.end());
		}
		for (int i = 0; i < length; i++) {
			char c = pattern.charAt(i);
			if (c == '(') {
				operator.push(c);
			} else if (Character.isDigit(c)) {
				if (positions.containsKey(i)) {
					String str = pattern.substring(i, positions.get(i));
					int index = Integer.parseInt(str) - 1;
					if (index < filters.length()) {
						// getFilterCriteria on a single filter gives the criteria of that filter
						values.push(getFilterCriteria(reportId, new JSONArray().put(filters.getJSONObject(index)), columns));
					} else {
						values.push(null);
					}
					i = positions.get(i) - 1;
				}
			} else if (c == ')') {
				// A closing bracket applies the pending operators back to the matching open
				// bracket, then drops that bracket.
				while (operator.peek() != '(') {
					values.push(
							applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
				}
				operator.pop();
			} else if (c == '&' || c == '|') {
				// Every pending operator other than a bracket is applied before the new one is
				// pushed.
				while (!operator.empty() && hasPrecedence(c, operator.peek())) {
					values.push(
							applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
				}
				operator.push(c);
			}

		}
		// Leftover operators are applied, and the last value is the result. Example: 1 AND 2 OR 3
		// applies & when | arrives and | at the end, giving (1&2)|3.
		while (!operator.empty()) {
			values.push(applyOperation(operator.pop(), values.empty() ? null : values.pop(), values.empty() ? null : values.pop()));
		}
		return values.pop();

	}

	/**
	 * Returns false only when op2 is a bracket, so neither & nor | outranks the other.
	 */
	private static boolean hasPrecedence(char op1, char op2) {

		if (op2 == '(' || op2 == ')') {
			return false;
		}
		return true;
	}

	/**
	 * c1 is the later operand, popped first; AND and OR do not depend on operand order.
	 */
	private static Criteria applyOperation(char c, Criteria c1, Criteria c2) {
		if (c == '&') {
			return DBUtil.andCriteria(c1, c2);

		}
		if (c == '|') {
			return DBUtil.orCriteria(c1, c2);
		}
		throw new UnsupportedOperationException("Invalid Criteria");
	}

	public static JSONObject processSelectCriteria(Long reportId, Long dependantColumnId, JSONArray selectActionsArray)
			throws Exception {
		return processSelectCriteria(reportId, getReportColumnsDO(reportId), dependantColumnId, selectActionsArray);
	}

	/**
	 * Folds the client's selection actions, in order, into one criteria on the identity column
	 * dependantColumnId. SELECT actions, the default, are ORed; other actions are negated and
	 * ANDed. An ALL action discards everything before it. The result holds SELECT_ALL or
	 * DESELECT_ALL when the last action was ALL, otherwise SELECT_QUERY_CRITERIA_OBJECT, plus the
	 * actions kept since the last ALL.
	 */
	public static JSONObject processSelectCriteria(Long reportId, DataObject columns, Long dependantColumnId, JSONArray selectActionsArray)
			throws Exception {
		Criteria resultSelectCriteria = null;
		JSONArray newSelectActions = new JSONArray();
		Boolean isLastCriteriaDenotesAllObjects = false;
		Criteria idColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), dependantColumnId, 0);
		Row filR = columns.getRow("O365ReportColumnDetails", idColCrit);
		Column criteriaColumn = Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME"));
		for (int i = 0; i < selectActionsArray.length(); i++) {
			JSONObject selectAction = selectActionsArray.getJSONObject(i);
			Criteria selectActionCriteria = null;
			boolean isSelect = selectAction.optString("ACTION", "SELECT").equalsIgnoreCase("SELECT");
			if (selectAction.optBoolean("ALL")) {
				isLastCriteriaDenotesAllObjects = true;
				newSelectActions = new JSONArray();
				newSelectActions.put(selectAction);
				if (isSelect) {
					// Select-all compares the column with null using constant 1; deselect-all uses
					// constant 0.
					resultSelectCriteria = new Criteria(criteriaColumn, null, 1);
				} else {
					resultSelectCriteria = new Criteria(criteriaColumn, null, 0);
				}
				continue;
			}
			if (selectAction.has("SEARCH_ARRAY")) {
				selectActionCriteria = ReportsActionHandler.getSearchCriteria(reportId, selectAction.getJSONArray("SEARCH_ARRAY"), columns);
				newSelectActions.put(selectAction);
			} else if (selectAction.has("FILTER_ARRAY")) {
				selectActionCriteria = ReportsActionHandler.getFilterCriteria(reportId, selectAction.getJSONArray("FILTER_ARRAY"), columns);
				newSelectActions.put(selectAction);
			} else if (selectAction.has("IDENTITY_COLUMN_VALUES")) {
				newSelectActions.put(selectAction);
				JSONArray idColValues = selectAction.getJSONArray("IDENTITY_COLUMN_VALUES");
				String[] idColValuesArr = new String[idColValues.length()];
				for (int j = 0; j < idColValues.length(); j++) {
					idColValuesArr[j] = idColValues.getString(j);
				}
				// Example: deselecting ids a and b after a select-all gives (column 1 null) AND
				// NOT(column 8 {a, b}).
				selectActionCriteria = new Criteria(criteriaColumn, idColValuesArr, 8);
			}
			if (!isSelect) {
				selectActionCriteria = selectActionCriteria.negate();
			}
			if (isSelect) {
				resultSelectCriteria = DBUtil.orCriteria(resultSelectCriteria, selectActionCriteria);
			} else {
				resultSelectCriteria = DBUtil.andCriteria(resultSelectCriteria, selectActionCriteria);
			}
			isLastCriteriaDenotesAllObjects = false;
		}
		JSONObject selectCriteriaResult = new JSONObject();
		selectCriteriaResult.put("SELECT_CRITERIA", newSelectActions);
		if (isLastCriteriaDenotesAllObjects) {
			// Reads ACTION with the same SELECT default that the loop uses.
			if (newSelectActions.getJSONObject(0).optString("ACTION", "SELECT").equalsIgnoreCase("SELECT")) {
				selectCriteriaResult.put("SELECT_ALL", true);
			} else {
				selectCriteriaResult.put("DESELECT_ALL", true);
			}
		} else {
			selectCriteriaResult.put("SELECT_QUERY_CRITERIA_OBJECT", resultSelectCriteria);
		}
		return selectCriteriaResult;
	}

	/**
	 * Splits the search string on commas. For every report column whose name contains
	 * MAILBOX_EMAIL, MAILBOX_UPN, DISPLAY_NAME, IDENTITY or USER_PRINCIPAL_NAME, it ORs a constant
	 * 12 match per non-empty term; example: a,b over two such columns gives four ORed criteria.
	 * Returns null when no column or term applies, or on error.
	 */
	public static Criteria getSearchQueryForColumns(Long reportId, DataObject columns, String search_string) {
		Criteria searchCrit = null;

		try {
			String[] searchArray = search_string.split(",");
			logger.log(Level.INFO, "Search string " + Arrays.toString(searchArray));
			if (searchArray.length != 0) {
				Iterator iterator = columns.getRows("O365ReportColumnDetails", (Criteria) null);

				while (iterator.hasNext()) {
					Row filR = (Row) iterator.next();
					String searchTable = (String) filR.get("RESULT_TABLE_NAME");
					String searchCol = (String) filR.get("RESULT_COLUMN_NAME");
					logger.log(Level.FINE, "Column name" + searchCol);

					if (searchCol.contains("MAILBOX_EMAIL") || searchCol.contains("MAILBOX_UPN") || searchCol.contains("DISPLAY_NAME") || searchCol.contains("IDENTITY")
							||searchCol.contains("USER_PRINCIPAL_NAME")) {
						for (String searchStr : searchArray) {
							if (searchStr != null && !searchStr.isEmpty()) {
								if (searchCrit == null) {
									searchCrit = new Criteria(Column.getColumn(searchTable, searchCol), searchStr, 12, false);
								} else {
									searchCrit = searchCrit.or(Column.getColumn(searchTable, searchCol), searchStr, 12, false);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "REPORT_ID=" + reportId + " Exception Message=" + e.getMessage(), e);
		}
		return searchCrit;
	}

}
