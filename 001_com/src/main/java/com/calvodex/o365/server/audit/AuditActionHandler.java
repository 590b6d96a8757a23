/*
 * Builds the JSON behind the audit report screens: a per-account menu of report profiles, chart
 * data for one profile, and one page of audit rows. getGraph and getAuditData each act only when
 * the profile is enabled. Each resolves PROFILE_ID, builds a DBQuery from the profile details and
 * bounds it by START_TIME and END_TIME, defaulting to the last 30 days. Each runs the query on a
 * connection that is closed in finally, and formats type 3 columns with the current user's date
 * format. Results are written back into the JSON objects passed in, and getGraph also returns its
 * chart.
 */
package com.calvodex.o365.server.audit;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphGenerator;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditActionHandler {
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Puts the account list and a menu keyed by each account id string into auditData; the profile
	 * query has no account criterion, so each account's menu is built from every joined profile
	 * row.
	 */
	public static void getAuditProfileMenu(JSONObject auditData) throws Exception {
		JSONArray accounts = Office365Handler.getAccounts();
		JSONObject accountMenu = new JSONObject();
		for(int i=0;accounts != null && i<accounts.length();i++) {
			JSONObject account = accounts.getJSONObject(i);
			Join profileJoin = new Join("O365ReportProfiles", "O365ProfileDetails",new String[] {"PROFILE_ID"},new String[] {"PROFILE_ID"}, 1);
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			query.addJoin(profileJoin);
			query.addSelectColumn(Column.getColumn("O365ReportProfiles", "*"));
			query.addSelectColumn(Column.getColumn("O365ProfileDetails", "*"));
			DataObject reportprofiles = CommonUtil.getPersistence().get(query);
			JSONObject leftMenu = new JSONObject();
			Iterator<Row> it = reportprofiles.getRows("O365ReportProfiles");
			while(it.hasNext()) {
				Row r = it.next();
				List<String> columns = r.getColumns();
				JSONObject profile = new JSONObject();
			    for(String column : columns) {
			    	profile.put(column,r.get(column));
			    }
			    // Finds the details row whose PROFILE_ID matches the report profile row just
			    // copied.
			    Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), r.get("PROFILE_ID"), 0);
			    // From here r is the details row, so its columns overwrite any same-named report
			    // profile columns in profile, and the service and category below come from the
			    // details table.
			    r = reportprofiles.getRow("O365ProfileDetails",c);
			    List<String> auditDetails = r.getColumns();
			    for(String column : auditDetails) {
			    	profile.put(column,r.get(column));
			    }
			    // Grouping yields {service: {category: [profile, ...]}}; a second profile with the
			    // same service and category is appended to the existing array rather than
			    // replacing it.
			    JSONObject profileService = (leftMenu.has((String)r.get("O365_SERVICE")))?leftMenu.getJSONObject((String)r.get("O365_SERVICE")):new JSONObject();
			    JSONArray profileCategory = (profileService.has((String)r.get("CATEGORY")))?profileService.getJSONArray((String)r.get("CATEGORY")):new JSONArray();
			    profileCategory.put(profile);
			    profileService.put((String)r.get("CATEGORY"), profileCategory);
			    leftMenu.put((String)r.get("O365_SERVICE"), profileService);
			}
			accountMenu.put(String.valueOf(account.getLong("O365_ACCOUNT_ID")), leftMenu);
		}
		auditData.put("ACCOUNT_DETAILS", accounts);
		auditData.put("ACCOUNT_MENU", accountMenu);
	}
	/**
	 * Returns an empty JSONObject when the profile is disabled; otherwise returns the chart
	 * produced by GraphGenerator.
	 */
	public static JSONObject getGraph(JSONObject profileDetails) throws Exception {
		JSONObject graphData = new JSONObject(), bpr = new JSONObject();
		if(ProfileHandler.isProfileEnabled(profileDetails.getLong("REPORT_PROFILE_ID"))) {
			// A PROFILE_ID already in profileDetails wins over the lookup by REPORT_PROFILE_ID,
			// and the result is written back so the query constructor can read it.
			Long profileId = (profileDetails.has("PROFILE_ID"))?profileDetails.getLong("PROFILE_ID"):ProfileHandler.getProfileId(profileDetails.getLong("REPORT_PROFILE_ID"));
			profileDetails.put("PROFILE_ID", profileId);
			profileDetails.put("GRAPH_VIEW", true);
			profileDetails.put("SORT_COLUMN", -1);
			DBQuery graphQuery = ProfileQueryConstructor.getProfileGraphQuery1(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
			RelationalAPI relAPI = RelationalAPI.getInstance();
			JSONArray graphColumns = profileDetails.getJSONArray("GRAPH_COLUMNS");
			String alc = null;
			// The count column only supplies the axis title; alc ends up as the last non-count
			// column, which is passed below as the column that labels each chart point.
			for (int i = 0; i < graphColumns.length(); i++) {
				JSONObject graphCol = graphColumns.getJSONObject(i);
				if (!graphCol.getString("COLUMN_NAME").equalsIgnoreCase("COUNT_COLUMN")) {
					alc = graphCol.getString("COLUMN_NAME");
				} else {
					bpr.put("axis_title", graphCol.getString("COLUMN_DISPLAY_NAME"));
				}
			}
			JSONArray dataRow = new JSONArray();
			DataSet ds = null;
			Connection connection = null;
			try {
				connection = relAPI.getConnection();
				// The default window is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the 30L keeps
				// this in long arithmetic, since the product exceeds the int maximum of
				// 2,147,483,647.
				graphQuery.setMinMaxTime(profileDetails.optLong("START_TIME",
						System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)),
						profileDetails.optLong("END_TIME", System.currentTimeMillis()));
				String graph = graphQuery.getSelectSQL();
				ds = relAPI.executeQuery(graph, connection);
				// Used only to parse string date values, which are read as GMT; kk is the 1–24
				// hour field.
				SimpleDateFormat dsdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				dsdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				SimpleDateFormat sdf = null;
				// GRAPH_VIEW was set true above, so this branch always takes getDateFormat here.
				if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
					sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
				} else {
					sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
				}
				while (ds.next()) {
					JSONArray rowObj = new JSONArray();
					for (int i = 0; i < graphColumns.length(); i++) {
						JSONObject colData = new JSONObject();
						JSONObject column = graphColumns.getJSONObject(i);
						// COLUMN_ALIAS is preferred, with COLUMN_NAME as the fallback key into the
						// result set.
						Object value = ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
						colData.put("COLUMN_NAME", column.optString("COLUMN_NAME"));
						colData.put("COLUMN_DISPLAY_NAME", column.optString("COLUMN_DISPLAY_NAME"));
						colData.put("COLUMN_INDEX", i);
						// A type 3 column is treated as date-time and reformatted in the user's
						// zone. It must be a date or a GMT string in the format above, or the parse
						// fails and stops the loop.
						if (column.getLong("COLUMN_TYPE") == 3) {
							colData.put("isDateTime", true);
							bpr.put("isDateTime", true);
							java.util.Date date = value instanceof java.util.Date ? (java.util.Date) value : dsdf.parse((String) value);
							colData.put("COLUMN_DATA", sdf.format(date));
							colData.put("UNFORMATED_COLUMN_DATA", date);
						} else if (value == null || value.toString().isEmpty()) {
							colData.put("COLUMN_DATA", "-");
						} else {
							colData.put("COLUMN_DATA",
									ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
						}
						rowObj.put(colData);
					}
					// Each result row becomes {COLUMNS: [cell, ...]} with cells in GRAPH_COLUMNS
					// order, the shape handed to the Highcharts parser.
					dataRow.put(new JSONObject().put("COLUMNS", rowObj));
				}
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtil.safeClose(connection, ds);
			}
			JSONArray HCCols = GraphHandler.parseToHighchartsColumnsFormat(dataRow, alc, false);
			bpr.put("repData", HCCols);
			graphData = new GraphGenerator().generate(bpr);
		}
		return graphData;
	}
	/**
	 * Fills profileDetails with DATA_ARRAY, NAVIGATION, column and sort settings, or only ENABLED
	 * false when the profile is disabled.
	 */
	public static void getAuditData(JSONObject profileDetails) throws Exception {
		if(ProfileHandler.isProfileEnabled(profileDetails.getLong("REPORT_PROFILE_ID"))) {
			profileDetails.put("ENABLED", true);
			Long profileId = (profileDetails.has("PROFILE_ID"))?profileDetails.getLong("PROFILE_ID"):ProfileHandler.getProfileId(profileDetails.getLong("REPORT_PROFILE_ID"));
			profileDetails.put("PROFILE_ID", profileId);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			DBQuery dbQuery = ProfileQueryConstructor.getProfileQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
			// Without caller navigation, page 1 with 25 rows per page is used.
			JSONObject navigation = (profileDetails.has("NAVIGATION"))?profileDetails.getJSONObject("NAVIGATION"):new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
			JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
			JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
			dbQuery.setMinMaxTime(profileDetails.optLong("START_TIME", System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)), profileDetails.optLong("END_TIME", System.currentTimeMillis()));
			int totalCount = dbQuery.getCount();
			int startCount = 1;
			int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
			// RECORDS_PER_PAGE of 0 would throw ArithmeticException here; for example, 53 rows at
			// 25 per page give maxPageNav 2.
			int maxPageNav = totalCount/recPerPage;
			int pageNav = navigation.getInt("PAGE_NAVIGATION");
			// A page of -1 or past the end maps to the last page: 53 rows, 25 per page gives 53 %
			// 25 = 3, so pageNav becomes 3, while 50 rows give exactly 2.
			if(pageNav == -1 || pageNav > maxPageNav) {
				if(totalCount%recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav+1;
				}
			}
			// Start is 1 + (pageNav − 1) × recPerPage: page 3 gives 1 + 75 − 25 = 51; an empty
			// result forces 0.
			startCount = (totalCount!=0)?startCount + ((recPerPage*pageNav) - recPerPage):0;
			// A requested page 0 with rows gives 1 + 0 − 25 = −24, clamped to 0, and the next line
			// reports it as page 1; an empty result also reaches pageNav 0 and becomes page 1.
			startCount = (startCount < 0)?0:startCount;
			pageNav = (pageNav == 0)?1:pageNav;
			SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(profileDetails);
			if(sortColumn != null) {
				dbQuery.setSortColumn(sortColumn);
			}
			dbQuery.setRange(new Range(startCount, recPerPage));
			Connection connection = null;
			DataSet ds = null;
			JSONArray dataRow = new JSONArray();
			int endCount = 0;
			try {
				connection = relAPI.getConnection();
				String query = dbQuery.getSelectSQL();
				ds = relAPI.executeQuery(query, connection);
				SimpleDateFormat sdf = null;
				if(profileDetails.optBoolean("SUMMARY_VIEW")) {
					sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
				}
				else {
					sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
				}
				while(ds.next()) {
					JSONArray rowObj = new JSONArray();
					for(int i=0;i<selectedColumns.length();i++) {
						JSONObject column = selectedColumns.getJSONObject(i);
						Object value = ds.getValue(column.getString("COLUMN_ALIAS"));
						// Null or empty cells are shown as "-"; type 3 cells are re-read as
						// timestamps and formatted for the user.
						if(value == null || value.toString().isEmpty()){
							rowObj.put("-");
							continue;
						} else {
							if(column.getLong("COLUMN_TYPE") == 3) {
								rowObj.put(sdf.format(ds.getAsTimestamp(column.getString("COLUMN_ALIAS"))));
							} else {
								rowObj.put(value);
							}
						}
					}
					dataRow.put(rowObj);
					// endCount counts rows actually returned, which may be fewer than recPerPage
					// on the last page.
					endCount++;
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.safeClose(connection, ds);
			}
			// A custom view reports SUMMARY_COLUMNS as its column details instead of the full
			// column list.
			profileDetails.put("COLUMN_DETAILS", (profileDetails.optBoolean("CUSTOM_VIEW"))?profileDetails.get("SUMMARY_COLUMNS"):allColumns);
			profileDetails.put("UNMODIFIED_COLUMN_IDS", profileDetails.get("VISIBLE_COLUMN_LIST"));
			profileDetails.put("DATA_ARRAY", dataRow);
			navigation.put("START_COUNT", startCount);
			// With start 51 and 3 rows, END_COUNT is 53; with no rows (start 0) it would be −1 and
			// is clamped to 0.
			navigation.put("END_COUNT", (startCount + endCount) - 1 < 0?0:startCount + endCount - 1);
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("PAGE_NAVIGATION",pageNav);
			profileDetails.put("NAVIGATION", navigation);
			// Keeps the caller's sort column, otherwise falls back to DEFAULT_SORT; ascending
			// defaults to false on the next line.
			profileDetails.put("SORT_COLUMN", profileDetails.has("SORT_COLUMN")?profileDetails.get("SORT_COLUMN"):profileDetails.opt("DEFAULT_SORT"));
			profileDetails.put("SORT_ASCENDING", profileDetails.optBoolean("SORT_ASCENDING",false));
		} else {
			profileDetails.put("ENABLED", false);
		}
	}
}
