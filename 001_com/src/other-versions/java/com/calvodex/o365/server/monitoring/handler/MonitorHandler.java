/*
 * Builds and serves the tenant monitoring reports. Static helpers read a report profile's table
 * chain and column layout into one shared JSONObject, build a SelectQuery from it with filters,
 * sort and paging, and write rows, severity percentages or graph series back into that same
 * object. That object is the shared state, so getProfileTables, getProfileColumnDetails,
 * getBaseQuery and constructCriteria must run in that order, because each reads keys the one
 * before it wrote. Other methods set up a tenant's schedule and default report profiles, run a
 * generation pass that stores results and mails alerts, and answer overview, incident,
 * column-layout and settings requests. Most readers take an optional resource bundle and fall back
 * to the default bundle.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.MoreObjects;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.scheduler.O365MonitoringTask;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the class keeps no state beyond the logger and constants. Callers
 * pass data in and get results back through the JSONObject arguments, which the methods change in
 * place.
 */
public class MonitorHandler
{
    /**
     * Values of REPORT_PROFILE_TYPE and MONITOR_REPORT_TYPE. For type 1, getBaseQuery adds
     * parameter joins and getGraph averages response times. getReportProfiles treats any
     * MONITOR_TYPE other than 0 as a request for type 1 alone.
     */
    public static final Integer ENDPOINT_PROFILE = 1;
    /**
     * Service-health report type. In sendRealTimeAlert these rows join O365ServiceIncidents, and
     * when the all-service alert is on they are mailed together under ALL_SERVICE.
     */
    public static final Integer SERVICE_PROFILE = 0;
    /**
     * Report type of the profile covering every service. getReportProfiles lists it together with
     * service profiles when MONITOR_TYPE is 0.
     */
    public static final Integer ALL_SERVICE_PROFILE = -1;
    /**
     * Overview type. getBaseQuery adds no parameter or incident joins for it, constructCriteria
     * limits it by O365_SERVICE and account on the first table, and getMonitorData skips the
     * severity breakdown for it.
     */
    public static final Integer HEALTH_OVERVIEW = 2;
    /**
     * GRAPH_TYPE codes read by getOverviewGraph. Types 5 and 6 give pie charts of averaged
     * percentages, and 7 and 8 give line charts over OVERVIEW_DATE.
     */
    public static final Integer FEATURE_HEALTH_STATUS = 5;
    public static final Integer ENDPOINTS_HEALTH_STATUS = 6;
    public static final Integer FEATURE_PERFORMANCE = 7;
    public static final Integer ENDPOINTS_PERFORMANCE = 8;
    /**
     * Holds the same value as ALL_SERVICE_PROFILE. sendRealTimeAlert uses this name when it
     * matches the all-service profile's MONITOR_REPORT_TYPE.
     */
    public static final Integer ALL_SERVICE_HEALTH = -1;

	/**
	 * NOTIFY_FOR settings of alert profiles. For endpoints, 0 checks every failing row of the
	 * generation and the other values compare with the previous generation. For service incidents,
	 * 1 and 2 limit rows by OCCURRENCE_KEY, while 0 adds no such limit.
	 */
	public static final Long EVERY_OCCURRENCE = 0l;
	public static final Long FIRST_TIME_OCCURRENCE = 1l;
	public static final Long FIRST_AND_FINAL_OCCURRENCE = 2l;
	public static final Long FINAL_OCCURRENCE = 2l;	
	
	/**
	 * Key in sendRealTimeAlert's mail map. Service profiles are gathered under it into one mail
	 * when the all-service alert is enabled.
	 */
	public static final Long ALL_SERVICE = -1l;
	
	/**
	 * SEVERITY codes of monitor rows. getMonitorData maps 1 and 0 to INCIDENT and ADVISORY and
	 * counts every other value as HEALTHY. sendRealTimeAlert prints 0 as advisory and any other
	 * value as incident.
	 */
	public static final Long HEALTHY = -1l;
	public static final Long ADVISORY = 0l;
	public static final Long INCIDENT = 1l;
	
    
    private static Logger logger = Logger.getLogger("O365Logger");

    public static void getMonitorProfileDetails(JSONObject profileDetails) throws Exception 
    {
        getMonitorProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profileDetails with the profile definition, the report profile's own columns, a
     * default 30-day window, the tenant's monitoring flag and any license error, and audits the
     * access for non-default admins. profileDetails must carry REPORT_PROFILE_ID, O365_ACCOUNT_ID
     * and CATEGORY.
     */
    public static void getMonitorProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception 
    {
        Row r;
        List<String> tables = new ArrayList();
        tables.add("O365MonitorReportProfiles");
        tables.add("O365MonitorProfileDetails");
        // Fetches the report profile and its O365MonitorProfileDetails row into one DataObject.
        // The two getFirstRow calls below read from this single fetch, so no second query is made.
        DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0));
        r = profileObj.getFirstRow("O365MonitorProfileDetails");
        for (String column : r.getColumns()) {
            // These four columns hold bundle keys, so they are stored as localized text. Every
            // other column of the definition row is copied as read.
            if (column.equalsIgnoreCase("DESCRIPTION") || column.equalsIgnoreCase("DISPLAY_NAME")
            		|| column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME"))
            { 
            	profileDetails.put(column, rb.getString(r.get(column).toString())); 
            }
            else 
            { 
            	profileDetails.put(column, r.get(column)); 
            }
        }
        // The report-profile row is copied second, so any column name both tables share ends up
        // with the report profile's value. From here on, r points at this row, and the audit block
        // below reads REPORT_PROFILE_NAME and O365_ACCOUNT_ID from it.
        r = profileObj.getFirstRow("O365MonitorReportProfiles");
        for (String column : r.getColumns())
        {
            profileDetails.put(column, r.get(column));
        }
        // Default window is the last 30 days. Both ends are shifted by the user's zone offset so
        // the client sees local times. For an offset of 330 minutes, each end gets 330 * 60 * 1000
        // = 19800000 ms added.
        Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
        Long endTime = System.currentTimeMillis();
        profileDetails.put("END_DATE", endTime + (getOffsetInMintes() * 60 * 1000));
        profileDetails.put("START_DATE", startTime + (getOffsetInMintes() * 60 * 1000));

        // The tenant's configuration row supplies MONITORING_ENABLED. enableMonitorConfiguration
        // creates this row with ENABLED false when monitoring is first set up for an account.
        Row confRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", (Criteria)(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0))).getFirstRow("O365MonitorTenantConfiguration");
			profileDetails.put("MONITORING_ENABLED", confRow.get("ENABLED"));    
        
		LicenseManager.getInstance();
		// A non-null ERROR_MESSAGE means the license does not cover this profile's CATEGORY. The
		// message is localized with the license name as its argument, the promotion link and text
		// are passed through, and ENABLED is forced to false in the returned object only.
		JSONObject errorObject = LicenseManager.getErrorObject("MONITORING", "PROFESSIONAL", profileDetails.getString("CATEGORY"));						
		if(errorObject.optString("ERROR_MESSAGE", null) != null)
		{
			String string = errorObject.getString("ERROR_MESSAGE");
			LicenseManager.getInstance();
			profileDetails.put("lSTATUS", rb.handleGetObject(string, new String[]{LicenseManager.licenseName}));
			profileDetails.put("PROMOTION_URL", errorObject.getString("PROMOTION_URL"));
			profileDetails.put("PROMOTION_TEXT", errorObject.getString("PROMOTION_TEXT"));
			profileDetails.put("ENABLED", false);
		}
		// Default admins are not audited. Every other user leaves an access entry that names the
		// report profile and the tenant's account name.
		if (!HDTAuthHandler.getAuthObject().isDefaultAdmin) 
		{
			JSONObject activity = new JSONObject();
			activity.put("TARGET", r.get("REPORT_PROFILE_NAME"));
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
			activity.put("STATUS", "o365.monitoring.view.access_report");
			activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
			HDTAuditHandler.updateHDDAudit(activity, false);
		}
    }

    public static void getMonitorData(JSONObject profileDetails) throws Exception {
        getMonitorData(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Main report reader. It builds the profile's query through the helpers below, then either
     * returns the query itself (IS_GRAPH, IS_EXPORT) or runs one page of it. For a page, it turns
     * the cells into display values and, for non-overview profiles, adds severity percentages.
     * Results go back into profileDetails as NAVIGATION, DATA_ARRAY, INCIDENT, ADVISORY, HEALTHY
     * and CUSTOM_PERIOD.
     */
    public static void getMonitorData(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
        // Percentages are printed with at most two decimals, so 1 out of 3 gives 33.33.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        // Order matters. getProfileTables writes TABLE_DETAILS, and getProfileColumnDetails writes
        // COLUMN_DETAILS, COLUMN_INDEX_MAP and VISIBLE_COLUMN_LIST. getBaseQuery and
        // constructCriteria read those keys and would find them missing if called earlier.
        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        JSONObject columnObj = null;
        // The account name is needed to put the tenant's first label back in place of the %domain%
        // placeholder in PARAMETER_VALUE cells.
        JSONObject accDetails = Office365Handler.getAccountDetails(Long.valueOf(profileDetails.getLong("O365_ACCOUNT_ID")));
        SortColumn sortColumn = null;
        // With no explicit or default sort column, the first visible column is used, descending
        // unless SORT_ASCENDING is true. The alias matches the TABLE/COLUMN alias that
        // getBaseQuery gives the select column, so the sort refers to that column.
        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            
        	// An explicit SORT_COLUMN wins over DEFAULT_SORT. Both are COLUMN_ID values, looked up
        	// to a position through COLUMN_INDEX_MAP and then to the column's JSON in
        	// COLUMN_DETAILS.
        	String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
            // When the default sort was used, it is written back as SORT_COLUMN with descending
            // order, so the client can mark the column the page is sorted by.
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }
        
        query.setCriteria(crit);
        // Graph callers get the query with joins and criteria but no select columns, sort or
        // range. getGraph then adds its own grouping and aggregates.
        if (profileDetails.has("IS_GRAPH")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        }
        // Cloned before columns and sort are added, so the severity count query below starts from
        // the joins and criteria alone.
        SelectQuery countQuery = (SelectQuery)query.clone();
        query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
        // The list of Column objects is removed from profileDetails once it has been added to the
        // query.
        profileDetails.put("SELECT_COLUMN_LISTS", (Object)null);
        query.addSortColumn(sortColumn);
        // Export callers get the full sorted query with every matching row and no page range.
        if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        }
        // Paging input is optional. Without NAVIGATION_DETAILS, an empty object gives the defaults
        // below.
        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int startCount = 0;
            int endCount = 0;
            // Defaults are 25 rows per page and page 1.
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            // Paging example with 60 matching rows and 25 per page. maxPageNav is 2. A requested
            // page of 5, or -1 for the last page, becomes 3 because 60 % 25 is 10. startCount is
            // then 1 + 75 - 25 = 51.
            int totalUsers = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            
            startCount = 1 + recPerPage * pageNav - recPerPage;
            // With no rows, pageNav works out to 0 and startCount to 1 + 0 - 25 = -24. Both are
            // reset so the result reads as page 1 starting at 0.
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            
            // Range takes the 1-based start computed above and the page size, so page 2 of 25
            // reads rows 26 to 50.
            query.setRange(new Range(startCount, recPerPage));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            // Dates are printed in the logged-in user's zone and pattern, so a user credential
            // must be present when this runs.
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); ++i) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                    // Cell rendering, in this order. Null or empty values show '-'. Columns whose
                    // COLUMN_TYPE is 3 are printed through the user's date format. PARAMETER_VALUE
                    // has %domain% replaced by the tenant name up to its first dot, so for an
                    // account abc.def it shows abc. Any other value is added as read.
                    if(value == null || value.toString().isEmpty()) 
                    {
                    	// An empty incident STATUS shows the localized healthy text instead of
                    	// '-'. getCriteria mirrors this by also matching null and empty when a
                    	// filter value is part of that text.
                    	if(column.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && column.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents")) 
                        	{ rowObj.put(rb.getString("o365.monitoring.view.service_healthy")); }
                    	else { rowObj.put("-"); }
                    }                    
                    else if (column.getLong("COLUMN_TYPE") == 3L) { rowObj.put(sdf.format(value)); } 
                    else if (column.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")) { rowObj.put(value.toString().replaceAll("%domain%", accDetails.getString("O365_ACCOUNT").split("\\.")[0])); }
                    else if (value != null) { rowObj.put(value); }
                }

                // Each row is an array in SELECTED_COLUMNS order, so the client matches cells to
                // headers by position.
                dataRow.put(rowObj);
                ++endCount;
            }
            // The page's result set is closed here because the same connection runs the count
            // query below. The finally block closes the connection and whatever is left.
            DBUtil.safeClose(dataSet);
            
            // Severity breakdown for non-overview profiles, grouped by the SEVERITY column of the
            // first table in TABLE_DETAILS.
            if(profileDetails.getInt("REPORT_PROFILE_TYPE") != HEALTH_OVERVIEW)
            {
                Column column = Column.getColumn(profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME"), "SEVERITY");
	            countQuery.addGroupByColumn(column);
	            Column countCol = column.count();
	            countCol.setColumnAlias("COUNT_COLUMN");
	            countQuery.addSelectColumn(countCol);
	            countQuery.addSelectColumn(column);
	            // countObject is profileDetails itself, not a copy. Putting null removes
	            // SEVERITY_FILTER from the caller's object, so the counts cover every severity and
	            // the key stays removed after this method returns.
	            JSONObject countObject = profileDetails;
	            countObject.put("SEVERITY_FILTER", (Object)null);
	            countQuery.setCriteria(constructCriteria(countObject));
	            // Runs on the open connection with the criteria rebuilt without the severity
	            // filter, so the percentages describe the whole period, not just the rows shown.
	            DataSet ds = relationalAPI.executeQuery(countQuery, connection);
	            Long total = 0L;
	            while (ds.next()) {
	                // Example: grouped counts of INCIDENT 3, ADVISORY 1 and HEALTHY 6 give a total
	                // of 10, so the percentages below are 30, 10 and 60.
	                String level = ds.getValue("SEVERITY").equals(INCIDENT) ? "INCIDENT" : (ds.getValue("SEVERITY").equals(ADVISORY) ? "ADVISORY" : "HEALTHY");
	                profileDetails.put(level, ds.getValue("COUNT_COLUMN"));
	                total += Long.valueOf(ds.getAsLong("COUNT_COLUMN"));
	            }
	            // Levels with no group row are reported as the number 0 instead of a formatted
	            // percentage string.
	            profileDetails.put("INCIDENT", profileDetails.has("INCIDENT") ? decimalFormat.format((double) profileDetails.getLong("INCIDENT") / total.longValue() * 100.0D) : Integer.valueOf(0));
	            profileDetails.put("ADVISORY", profileDetails.has("ADVISORY") ? decimalFormat.format((double) profileDetails.getLong("ADVISORY") / total.longValue() * 100.0D) : Integer.valueOf(0));
	            profileDetails.put("HEALTHY", profileDetails.has("HEALTHY") ? decimalFormat.format((double) profileDetails.getLong("HEALTHY") / total.longValue() * 100.0D) : Integer.valueOf(0));
	            DBUtil.safeClose(ds);
            }
            // When no period was sent, or one without START_DATE, a 30-day window is reported.
            // CUSTOM_PERIOD holds the zone-shifted bounds for the client, while START_DATE and
            // END_DATE hold the unshifted milliseconds.
            if (!profileDetails.has("CUSTOM_PERIOD") || profileDetails.has("CUSTOM_PERIOD") && !profileDetails.getJSONObject("CUSTOM_PERIOD").has("START_DATE")) {
                JSONObject customPeriod = new JSONObject();
                Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                Long endTime = System.currentTimeMillis();
                customPeriod.put("START_DATE", startTime + (getOffsetInMintes() * 60 * 1000));
                customPeriod.put("END_DATE", endTime + (getOffsetInMintes() * 60 * 1000));
                profileDetails.put("CUSTOM_PERIOD", customPeriod);
                profileDetails.put("END_DATE", endTime);
                profileDetails.put("START_DATE", startTime);
            }
            
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // END_COUNT is the number of rows through the end of this page. On page 3 with 25 per
            // page and 10 rows read, it is 75 - 25 + 10 = 60.
            navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);
        } finally {
            // Closes the connection and the page's result set whether the read succeeded or threw.
            DBUtil.safeClose(connection, dataSet);
        }

    }

    /**
     * Joins every filter the profile object carries with AND: the period, business hours, search,
     * filter, severity and, for overview profiles, the service and account. It returns null when
     * none of them applies, and getMonitorData passes that null on to setCriteria.
     */
    public static Criteria constructCriteria(JSONObject profileDetails) throws Exception {
        // Severity, service and account conditions use the first table of TABLE_DETAILS, the one
        // joined directly to the generation row.
        JSONObject table = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0);
        Criteria criteria = null;
        // The period is tested on O365MonitorGenerationDetails.GENERATION_TIME, which is the root
        // table of every query getBaseQuery builds.
        if(profileDetails.has("CUSTOM_PERIOD")) {
            Criteria localCrit = null;
            JSONObject customePeriod = profileDetails.getJSONObject("CUSTOM_PERIOD");
            int minute = getOffsetInMintes();
            // GENERATION_TIME is shifted into the user's zone with DATEADD, so the client's local
            // bounds compare against local times. setType(93) marks the result as a java.sql.Types
            // TIMESTAMP.
            Column filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
            filCol.setType(93);
            // Without START_DATE, the raw column is compared against the last 30 days of server
            // time, with no zone shift.
            if (!customePeriod.has("START_DATE")) {
                Date startDate = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
                Date endDate = new Timestamp(System.currentTimeMillis());
                localCrit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Date[]{startDate, endDate}, 14);
            } else {
                // Client bounds are turned into dates through TimeZoneHandler.getUTCDate and
                // compared against the shifted column, as a two-date array with type 14.
                Date startDate = TimeZoneHandler.getUTCDate(customePeriod.getLong("START_DATE"));
                Date endDate = TimeZoneHandler.getUTCDate(customePeriod.getLong("END_DATE"));
                localCrit = new Criteria(filCol, new Date[]{startDate, endDate}, 14, false);
            }
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
        }
        
        // Applied only when BUSINESS_HOUR_ENABLED is true. Only IS_BUSINESS_HOURS is passed on to
        // ProfileQueryConstructor, together with the generation time column, and a null result
        // adds nothing.
        if (profileDetails.has("BUSINESS_HOURS") && profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("BUSINESS_HOUR_ENABLED")) {
            Criteria localCrit = ProfileQueryConstructor.getBusinessHoursCriteria((new JSONObject()).put("IS_BUSINESS_HOURS", profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("IS_BUSINESS_HOURS")), Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            if (localCrit != null) {
                criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
        }
        
        // Search and filter arrays share one format, and getCriteria reduces each one to a single
        // criterion. A null result adds nothing.
        if (profileDetails.has("SEARCH_QUERY")) {
            Criteria localCrit = getCriteria(profileDetails.getJSONArray("SEARCH_QUERY"));
            if (localCrit != null) {
                criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
        }
        
        if (profileDetails.has("FILTER_QUERY")) {
            Criteria localCrit = getCriteria(profileDetails.getJSONArray("FILTER_QUERY"));
            if (localCrit != null) {
                criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
        }
        
        // SEVERITY_FILTER is an array of codes such as [1, 0], matched with type 8 on the first
        // table's SEVERITY column. getMonitorData removes it before it counts severities.
        if (profileDetails.has("SEVERITY_FILTER")) {
            List<Integer> severityFil = new ArrayList();
            JSONArray filArray = profileDetails.getJSONArray("SEVERITY_FILTER");
            for (int i = 0; i < filArray.length(); ++i) { severityFil.add(filArray.getInt(i)); }
            Criteria localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "SEVERITY"), severityFil.toArray(), 8);
            if (localCrit != null) {
                criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
        }
        
        // Overview profiles have no parameter joins, so the service and account are limited
        // through the first table's own columns.
        if (profileDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW && profileDetails.has("O365_SERVICE")) {
        	Criteria localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "O365_SERVICE"), profileDetails.getString("O365_SERVICE"), 0);
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
        }
        
        if (profileDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW && profileDetails.has("O365_ACCOUNT_ID")) {
            Criteria localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0);
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
        }
        return criteria;
    }

    /**
     * Reduces a client filter array to one Criteria. Each entry names TABLE_NAME, COLUMN_NAME and
     * COLUMN_TYPE and carries either DATE_TIME or a FILTER_VALUE. Entries with neither, or with a
     * blank value, are skipped. Entries join the running result with AND, or with OR when
     * FILTER_CONDITION is non-zero and an earlier entry exists. Returns null when no entry is
     * usable.
     */
    public static Criteria getCriteria(JSONArray filterArray) throws Exception {
        Criteria filterCrit = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        for (int i = 0; i < filterArray.length(); ++i) {
            List<Object> vals;
            JSONObject filter = filterArray.getJSONObject(i);
            Criteria crit = null;
            // Every entry that passes this test adds one criterion, except a '-' value on a
            // COLUMN_TYPE 10 column, which the continue below skips.
            if (filter.has("FILTER_VALUE") && StringUtils.isNotBlank(filter.optString("FILTER_VALUE")) || filter.has("DATE_TIME")) {
                
            	if (filter.has("DATE_TIME")) {
	                    JSONObject dateObj = filter.getJSONObject("DATE_TIME");
	                    int minute = getOffsetInMintes();
	                    // The date column is shifted by the user's zone offset, as in
	                    // constructCriteria, so client dates compare against local times.
	                    Column filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
	                    filCol.setType(93);
	                    Date startDate = TimeZoneHandler.getUTCDate(dateObj.getLong("START_DATE"));
	                    // QUERY_CONSTANT defaults to 14, the type used below with a start and end
	                    // date.
	                    Integer constant = filter.optInt("QUERY_CONSTANT", 14);
	                    // A single-date test is built when END_DATE is missing or the type is none
	                    // of 14, 15, 0 and 1. Types 14 and 15 then become 0, and the column is
	                    // cast to DATE so the test is by whole day. For example, no END_DATE with
	                    // type 14 compares the day with type 0.
	                    if (!dateObj.has("END_DATE") || constant != 14 && constant != 15 && constant != 0 && constant != 1) {
	                        if (constant == 14 || constant == 15) { constant = 0; }
	                        Function castAsDate = Column.createFunction("CAST", new Object[]{filCol, new Function.ReservedParameter("DATE")});
	                        // setType(91) marks the cast result as a java.sql.Types DATE to go
	                        // with the DATE cast.
	                        castAsDate.setType(91);
	                        crit = new Criteria(castAsDate, startDate, constant);    
	                    } 
	                    else 
	                    {
	                        // With both dates and a type among 14, 15, 0 and 1, type 0 becomes 14
	                        // and type 1 becomes 15. The two-date array therefore always goes with
	                        // 14 or 15 in this branch.
	                        if (constant == 0) { constant = 14; } 
	                        else if (constant == 1) { constant = 15; }
	                        Date endDate = TimeZoneHandler.getUTCDate(dateObj.getLong("END_DATE"));
	                        crit = new Criteria(filCol, new Date[]{startDate, endDate}, constant);
	                    }
	            }
	            else
	            {
	        		// vals collects every value the column may match. Each value becomes its own
	        		// criterion, and they are joined with OR below.
	        		vals = new ArrayList();
                int modifiedCriteriaType;
                // Reaching here needs a non-blank FILTER_VALUE, so in effect this branch handles
                // '-', the text shown for empty cells. It matches null, '-' and the empty string,
                // with one extra null for COLUMN_TYPE 0.
                if (StringUtils.isBlank(filter.optString("FILTER_VALUE")) || filter.optString("FILTER_VALUE").equals("-")) {
                    if (filter.getLong("COLUMN_TYPE") == 0L) { vals.add(null); }
                    if (filter.getLong("COLUMN_TYPE") == 10L) {
                        continue;
                    }
                    vals.add(null); vals.add("-"); vals.add("");
                } 
                else 
                {
                    // PARAMETER_VALUE is stored with a %domain% placeholder, so the tenant part is
                    // swapped back in two ways. For abc-1.def, the split on '.' gives %domain%.def
                    // and the split on '-' gives %domain%-1.def. The raw value is then added as
                    // well.
                    if (filter.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")) {
                        String[] param = filter.optString("FILTER_VALUE").split("\\.");
                        vals.add(filter.optString("FILTER_VALUE").replace(param[0], "%domain%"));
                        param = filter.optString("FILTER_VALUE").split("-");
                        vals.add(filter.optString("FILTER_VALUE").replace(param[0], "%domain%"));
                    } 
                    else if (filter.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && filter.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents") && rb.getString("o365.monitoring.view.service_healthy").contains(filter.optString("FILTER_VALUE"))) 
                    { vals.add(null); vals.add(""); }
                    // A STATUS filter on service incidents that is part of the localized healthy
                    // label also matches null and empty, the values getMonitorData shows under
                    // that label. The typed value itself is added in every case of this branch.
                    vals.add(filter.optString("FILTER_VALUE"));
                    
                }
                // Criteria type comes from FILTER_CRITERIA, else QUERY_CONSTANT, else 0 for
                // COLUMN_TYPE 10 and 12 for the rest.
                int originalCriteriaType = filter.optInt("FILTER_CRITERIA", filter.optInt("QUERY_CONSTANT", (filter.getLong("COLUMN_TYPE") == 10l)  ? 0 : 12));
                
                // Types 1, 3, 9 and 13 are turned into 0, 2, 8 and 12. The per-value criteria are
                // built with that type and joined with OR, and the whole is negated after the
                // loop. So the '-' value list under type 1 becomes NOT(null OR '-' OR '') for that
                // column.
                switch(originalCriteriaType)
                {
	                case 1: { modifiedCriteriaType = 0; break; }
	                case 3: { modifiedCriteriaType = 2; break; }
	                case 9: { modifiedCriteriaType = 8; break; }
	                case 13: { modifiedCriteriaType = 12; break; }
	                default: 	{ modifiedCriteriaType = originalCriteriaType; break; }
                }
            	Criteria modifiedValuesCriteria = null;
                for (Object val: vals)
                {
	                switch (modifiedCriteriaType) {
	                    // Type 2 wraps each value in asterisks, so abc becomes *abc* and null
	                    // becomes **. Type 8 splits on commas, so a,b becomes the array [a, b].
	                    case 2: { String escapedVal = "*" + MoreObjects.firstNonNull(val, "") + "*"; val = escapedVal; break; }
	                    case 8: { String escapedAllVal = MoreObjects.firstNonNull(val, "").toString(); val = escapedAllVal.split(","); break; }
	                }
                	// Each value's criterion uses the entry's table and column, and all of them
                	// are chained with DBUtil.orCriteria, starting from null.
                	modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, new Criteria(Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), val, modifiedCriteriaType, false));
                }
                if(modifiedValuesCriteria != null)
                {
                	switch(originalCriteriaType)
                	{
                		// The negation pairs with the type change above. Without it, a type 1
                		// filter would select exactly the rows it is meant to exclude.
                		case 1: case 3: case 9: case 13: { crit = modifiedValuesCriteria.negate(); break; }
                 		default:  { crit = modifiedValuesCriteria; break; }
                	}
                }
	            }
            
            // FILTER_CONDITION on the first usable entry has no effect, because there is nothing
            // yet to OR with.
            if (filter.optInt("FILTER_CONDITION", 0) != 0 && filterCrit != null) { filterCrit = DBUtil.orCriteria(filterCrit, crit); } 
            else { filterCrit = DBUtil.andCriteria(filterCrit, crit); }
            }
        }
        return filterCrit;
    }

    /**
     * Reads the tables of profile PROFILE_ID into TABLE_DETAILS, and the row flagged IS_BASE_TABLE
     * also sets BASE_TABLE and KEY_COLUMN. With no rows, TABLE_DETAILS stays unset, and
     * constructCriteria, which reads it, throws.
     */
    public static void getProfileTables(JSONObject profileDetails) throws Exception {
        DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria)(new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0)));
        if (!tableObj.isEmpty()) {
            // Ascending PRIORITY fixes the join order that getBaseQuery uses, so the first entry
            // is the table joined to the generation row.
            tableObj.sortRows("O365MonitorProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileVsTables", "PRIORITY"), true)});
            JSONArray tables = new JSONArray();
            Iterator<Row> it = tableObj.getRows("O365MonitorProfileVsTables");
            while (it.hasNext()) {
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                for (String column : r.getColumns()) {
                    columnDetails.put(column, r.get(column));
                    if (r.get("IS_BASE_TABLE") != null && (Boolean)r.get("IS_BASE_TABLE")) {
                        profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));
                        profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
                    }
                }
                tables.put(columnDetails);
            }
            profileDetails.put("TABLE_DETAILS", tables);
        }
    }


    public static SelectQuery getBaseQuery(JSONObject profileDetails) {
        return getBaseQuery(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the join chain and select columns for the profile. Errors are printed and the query
     * built so far is returned, which is null when TABLE_DETAILS is missing.
     */
    public static SelectQuery getBaseQuery(JSONObject profileDetails, ADSResourceBundle rb) {
        SelectQuery sq = null;
        try {
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
            // Every profile query is rooted at O365MonitorGenerationDetails, so constructCriteria
            // can filter by GENERATION_TIME.
            sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            String prevTable = "O365MonitorGenerationDetails";
            String prevColumn = "GENERATION_ID";
            JSONArray newColumns = new JSONArray();
            ArrayList<String> visibleColumns = new ArrayList();
            JSONArray visibleIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            for (int i = 0; i < tables.length(); ++i) {
                JSONObject table = tables.getJSONObject(i);
                // Each table in TABLE_DETAILS joins the previous one: its JOIN_COLUMN meets the
                // previous KEY_COLUMN, or GENERATION_ID for the first table. For tables A (key
                // A_ID) then B, this gives GENERATION_ID = A.JOIN_COLUMN, then A.A_ID =
                // B.JOIN_COLUMN.
                Join join = new Join(Table.getTable(prevTable), Table.getTable(table.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{table.getString("JOIN_COLUMN")}, table.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = table.getString("TABLE_NAME");
                prevColumn = table.getString("KEY_COLUMN");
            }
            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE) {
                
            	// Endpoint profiles join the first table to O365MonitorParameters, and through the
            	// profile-vs-parameter tables to this report profile's chosen parameters. The join
            	// criteria tie those rows to REPORT_PROFILE_ID.
            	Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
                sq.addJoin(new Join(tables.getJSONObject(0).getString("TABLE_NAME"), "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
            } 
            else if (profileDetails.getInt("REPORT_PROFILE_TYPE") != HEALTH_OVERVIEW)
            {
            	// Other non-overview profiles get the same parameter joins plus
            	// O365ServiceIncidents on INCIDENT_ID. That join supplies the incident STATUS that
            	// getMonitorData and getCriteria treat specially. Overview profiles get no extra
            	// joins.
            	Join join = new Join(tables.getJSONObject(0).getString("TABLE_NAME"), "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1);
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"), "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"), 0));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
                sq.addJoin(join);
            }
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            JSONObject columnObj = null;
            JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            ArrayList<Column> selectColumns = new ArrayList();
            // Visible entries are either COLUMN_ID values, looked up through COLUMN_INDEX_MAP, or
            // objects naming TABLE_NAME and COLUMN_NAME, matched by scanning COLUMN_DETAILS. An
            // object with no match leaves columnObj null, and the exception that follows ends the
            // loop through the catch below.
            for (int i = 0; i < visibleIds.length(); ++i) {
                columnObj = null;
                if (visibleIds.optJSONObject(i) != null) {
                    for (int k = 0; k < allColumns.length(); ++k) {
                        JSONObject col =  allColumns.getJSONObject(k);
                        if (col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))) {
                            columnObj =  col; 
                            break;
                        }
                    }
                } else {
                    columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                }

                // columnObj is the same object held in COLUMN_DETAILS, so the localized names and
                // COLUMN_ALIAS written here also appear there.
                columnObj.put("CLIENT_VALUE", rb.getString(columnObj.optString("CLIENT_VALUE", "")));
                columnObj.put("COLUMN_DISPLAY_NAME", rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME", "")));
                // The TABLE/COLUMN alias, such as O365ServiceIncidents/STATUS, is the key
                // getMonitorData uses to read each cell and to name the sort column.
                String columnAlias = columnObj.getString("TABLE_NAME") + "/" + columnObj.getString("COLUMN_NAME");
                Column column = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), (String)columnAlias);
                columnObj.put("COLUMN_ALIAS", columnAlias);
                newColumns.put(columnObj);
                selectColumns.add(column);
                visibleColumns.add(columnObj.getString("COLUMN_NAME"));
            }
            // Three outputs in the same column order: Column objects for the query, their JSON
            // descriptions for rendering, and the plain column names.
            profileDetails.put("SELECT_COLUMN_LISTS", selectColumns);
            profileDetails.put("SELECTED_COLUMNS", newColumns);
            profileDetails.put("VISIBLE_COLUMNS", visibleColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sq;
    }

    public static void getProfileColumnDetails(JSONObject columnProps) {
        getProfileColumnDetails(columnProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the column layout of a profile. COLUMN_DETAILS holds each column's merged settings,
     * definition and index. VISIBLE_COLUMN_LIST holds the COLUMN_IDs of visible or mandatory
     * columns in display order. COLUMN_INDEX_MAP maps each COLUMN_ID as text to its position in
     * COLUMN_DETAILS. A user's layout saved by customizeColumns decides order and visibility when
     * present. Errors are printed and leave these keys unset.
     */
    public static void getProfileColumnDetails(JSONObject columnProps, ADSResourceBundle rb) {
        try {
            JSONArray allColumns = new JSONArray();
            Long profileId = columnProps.getLong("PROFILE_ID");
            Long reportProfileId = columnProps.getLong("REPORT_PROFILE_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsColumns"));
            // Each profile column joins its definition in O365MonitorProfileColumnDetails. Columns
            // flagged IS_HIDDEN are left out by the criterion added below.
            sq.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), profileId, 0);
            if (reportProfileId != null) {
                // Saved layout rows are joined on COLUMN_ID and limited to this report profile, so
                // a layout saved for another report profile of the same profile is not mixed in.
                Criteria c1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
                c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), 0));
                // Only one user's layout is read: the given USER_ID, else the logged-in user's,
                // the same id customizeColumns saves it under.
                Long userId = columnProps.has("USER_ID") ? Long.valueOf(columnProps.getLong("USER_ID")) : (AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null);
                c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"), userId, 0));
                Join profileColumn = new Join("O365MonitorProfileColumnDetails", "O365MonitorProfileCustomColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                profileColumn.setCriteria(c1);
                sq.addJoin(profileColumn);
                sq.addSelectColumn(Column.getColumn("O365MonitorProfileCustomColumns", "*"));
            }
            // Hidden columns never reach COLUMN_DETAILS, so neither a saved layout nor a visible
            // list can bring them back.
            crit = crit.and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, 0);
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsColumns", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "*"));
            sq.setCriteria(crit);
            DataObject columnObj = CommonUtil.getPersistence().get(sq);
            Boolean isCustomColAvail = false;
            String table = "O365MonitorProfileVsColumns";
            // A size of -1 is taken as no saved layout rows. With a layout, rows are walked in the
            // saved COLUMN_INDEX order and visibility comes from the layout row. Without one, the
            // profile's own COLUMN_INDEX and IS_VISIBLE are used.
            if (columnObj.size("O365MonitorProfileCustomColumns") != -1) {
                columnObj.sortRows("O365MonitorProfileCustomColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_INDEX"), true)});
                isCustomColAvail = true;
                table = "O365MonitorProfileCustomColumns";
            } else {
                columnObj.sortRows("O365MonitorProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
            }
            Iterator<Row> it = columnObj.getRows(table);
            int index = 0;
            ArrayList<String> tables = new ArrayList();
            ArrayList tableNames = new ArrayList();
            JSONArray visibleColumnIds = new JSONArray();
            JSONObject columnIndexMap = new JSONObject();
            ArrayList ids = new ArrayList();
            
            while (it.hasNext()) {
            	Row visibleRow = it.next();
                Row detailRow = null;
                
	            // detailRow is the profile-column row in both cases. visibleRow is the layout row
	            // when one exists, else the same row.
	            if (table.equalsIgnoreCase("O365MonitorProfileVsColumns")) { detailRow = visibleRow; } 
	            else { detailRow = columnObj.getRow("O365MonitorProfileVsColumns", new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0)); }
	            JSONObject columnObject = new JSONObject();
	            List<String> keys = detailRow.getColumns();
	            for (String column: keys)
	            {
	                // COLUMN_DISPLAY_NAME holds a bundle key and is localized. The definition
	                // row's columns are merged in next and replace same-named keys.
	                if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) { columnObject.put(column, rb.getString(detailRow.get(column).toString())); } 
	                else { columnObject.put(column, detailRow.get(column)); }
	            }
	            
                // IS_MANDATORY keeps a column visible even when the saved layout hides it.
                if ((Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                    columnObject.put("IS_VISIBLE", true);
                } 
                else { columnObject.put("IS_VISIBLE", false); }
                
                
                Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0));
                keys = col.getColumns();
                for (String column: keys)
                {
                	if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) { columnObject.put(column, rb.getString(col.get(column).toString())); } 
                	else { columnObject.put(column, col.get(column)); }
	            }
                
                if (!tables.contains(col.get("TABLE_NAME")) && (((Boolean)visibleRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY"))))
                { tables.add((String)col.get("TABLE_NAME")); }
                
                // A column flagged IS_DEFAULT_SORT gives getMonitorData its fallback sort column.
                if (detailRow.get("IS_DEFAULT_SORT") != null && ((Boolean)detailRow.get("IS_DEFAULT_SORT"))) {
                    columnProps.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
                // ids records every COLUMN_ID placed in this pass for the second pass below.
                ids.add(detailRow.get("COLUMN_ID"));
                columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));
                columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
                columnObject.put("CLIENT_VALUE", rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
                // Positions count up across both loops. A profile with columns 7 then 3 gets
                // COLUMN_INDEX_MAP {"7": 0, "3": 1}, and those are the same positions they hold in
                // COLUMN_DETAILS.
                columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
                columnObject.put("COLUMN_INDEX", index++);
                allColumns.put(columnObject);
            }
            // The second pass walks profile-column rows picked by a type-9 criterion on the ids
            // placed so far and appends them after, continuing the index count.
            if (ids.size() > 0) { crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9); } 
            else { crit = null; }
            Iterator<Row> leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
            while (leftColumns.hasNext()) {
                
            	Row detailRow = leftColumns.next();
		        JSONObject columnObject = new JSONObject();
		        List<String> keys = detailRow.getColumns();
		        for (String column: keys)
		        {
		            if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) { columnObject.put(column, rb.getString(detailRow.get(column).toString())); } 
		            else { columnObject.put(column, detailRow.get(column)); }
		        }

                // Rows in this pass have no layout row, so their own IS_VISIBLE and IS_MANDATORY
                // decide visibility.
                if ((Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                    columnObject.put("IS_VISIBLE", true);
                } 
                else { columnObject.put("IS_VISIBLE", false); }

                
                Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0));
                keys = col.getColumns();
                for (String column: keys)
                {
                	if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) { columnObject.put(column, rb.getString(col.get(column).toString())); } 
                	else { columnObject.put(column, col.get(column)); }
                }
                
                if (!tables.contains(col.get("TABLE_NAME")) && ((Boolean)detailRow.get("IS_VISIBLE") || (Boolean)detailRow.get("IS_MANDATORY")))  
                { tables.add((String)col.get("TABLE_NAME")); }
                
                if (detailRow.get("IS_DEFAULT_SORT") != null && (Boolean)detailRow.get("IS_DEFAULT_SORT"))
                { columnProps.put("IS_DEFAULT_SORT", columnObject.get("COLUMN_ID")); }
                
                columnObject.put("COLUMN_ALIAS", columnObject.get("TABLE_NAME") + "/" + columnObject.get("COLUMN_NAME"));
                columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
                columnObject.put("CLIENT_VALUE", rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
                columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
                columnObject.put("COLUMN_INDEX", index++);
                allColumns.put(columnObject);
            }
            // Written only after both passes finish, so a failure in between leaves the previous
            // values, or none, in columnProps.
            columnProps.put("COLUMN_DETAILS", (Object)allColumns);
            columnProps.put("VISIBLE_COLUMN_LIST", (Object)visibleColumnIds);
            columnProps.put("COLUMN_INDEX_MAP", (Object)columnIndexMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the monitoring setup for each account in O365AccountConfiguration that has no tenant
     * configuration yet, and leaves configured accounts untouched. When isAdd is false, the new
     * schedule is set to status 0 again after creation. Errors are printed and stop the loop.
     */
    public static void enableMonitorByDefault(Boolean isAdd) 
    {
        try 
        {
                DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria)null);
                DataObject monitorConfig = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", (Criteria)null);
                // With no accounts there is nothing to set up, and the success message is not
                // logged.
                if(dObj.isEmpty()) { return; }
                
	                Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
	                while (it.hasNext())
	                {
		                    Row r = it.next();
		                    Long accountId = (Long)r.get("O365_ACCOUNT_ID");
		                    // monitorConfig is read once before the loop and is not refreshed for
		                    // accounts set up inside it.
		                    if (monitorConfig.getRow("O365MonitorTenantConfiguration", (new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0))) == null) 
		                    {
		                        JSONObject account = new JSONObject();
		                        account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
		                        account.put("ACCOUNT_NAME", r.get("ACCOUNT_NAME"));
		                        account.put("IS_ADD", isAdd);
		                        enableMonitorConfiguration(account);
		                        // SCHEDULE_ID is present only because enableMonitorConfiguration
		                        // writes it back into account.
		                        if (!isAdd)
		                         { SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0"); }
		                    }
	                }
	                logger.info("Monitor schedule enabled by default");
        } 
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sets up monitoring for one account: a schedule for MonitoringTask, a disabled tenant
     * configuration row pointing to it, and the default report profiles. monitorProps needs
     * O365_ACCOUNT_ID and ACCOUNT_NAME, and it comes back with the schedule fields and SCHEDULE_ID
     * added.
     */
    public static void enableMonitorConfiguration(JSONObject monitorProps) throws Exception 
    {
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        
        monitorProps.put("TASK_NAME", "MonitoringTask");
        // The schedule name joins id and name with no separator, so account 5 named Acme gives
        // Monitoring -5Acme.
        monitorProps.put("SCHEDULE_NAME", "Monitoring -"+monitorProps.getLong("O365_ACCOUNT_ID")+monitorProps.getString("ACCOUNT_NAME"));
        monitorProps.put("DESCRIPTION", "Desc Monitoring -"+monitorProps.getLong("O365_ACCOUNT_ID")+monitorProps.getString("ACCOUNT_NAME"));
        
        // Initial timing is hourly at minute 30. updateMonitorConfiguration later rewrites the
        // Periodic TIME_PERIOD in minutes.
        monitorProps.put("SCHEDULE_FREQUENCY", "Hourly");
        monitorProps.put("TIME_OF_DAY", 0L);
        monitorProps.put("MIN_OF_HOUR", 30L);
        
        // populateScheduleTables fills dObj with schedule rows. The Schedule row's SCHEDULE_ID
        // read next is the one the tenant row links to, so both go out in one add.
        SchedulerUtil.populateScheduleTables(monitorProps, dObj);
        Row scheduleRow = new Row("O365MonitorTenantConfiguration");
        scheduleRow.set("O365_ACCOUNT_ID", monitorProps.getLong("O365_ACCOUNT_ID"));
        scheduleRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
        // New tenants start with monitoring off. getMonitorProfileDetails reports this flag as
        // MONITORING_ENABLED.
        scheduleRow.set("ENABLED", false);
        dObj.addRow(scheduleRow);
        CommonUtil.getPersistence().add(dObj);
        

        // Re-read after the add so the stored SCHEDULE_ID is used. The schedule is then set to
        // status 0, matching ENABLED false until monitoring is turned on.
        Row scheduleIdRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", (Criteria)(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), monitorProps.getLong("O365_ACCOUNT_ID"), 0))).getFirstRow("O365MonitorTenantConfiguration");
        SchedulerUtil.changeStatus((Long)scheduleIdRow.get("SCHEDULE_ID"), "0");
        monitorProps.put("SCHEDULE_ID", scheduleIdRow.get("SCHEDULE_ID"));

        // Default profiles are created under the logged-in user, or under the default admin when
        // there is no credential.
        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;
        userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();
        MonitorHandler.populateDefaultMonitorProfiles(userId, Long.valueOf(monitorProps.getLong("O365_ACCOUNT_ID")));
    }

    public static void populateDefaultMonitorProfiles(Long userId, Long accountId) throws Exception 
    {
        // DEFAULT_LOCALE values starting with '--' fall back to en_US for the copied profile names
        // and descriptions.
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        if (locale.startsWith("--")) {   
            MonitorHandler.populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        } 
        else { MonitorHandler.populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale))); }
    }

    /**
     * Copies every default report profile into O365MonitorReportProfiles for accountId, along with
     * its parameter choices, and adds a menu row for each one. All rows gather in one DataObject
     * that is written with a single update at the end.
     */
    public static void populateDefaultMonitorProfiles(Long userId, Long accountId, ADSResourceBundle rb) throws Exception 
    {
        List<String> tableList = new ArrayList();
        tableList.add("O365MonitorProfileDetails");
        tableList.add("O365MonitorDefaultReportProfiles");
        tableList.add("O365MonitorDefaultReportProfileVsParameters");
        // The parameter table is optional, so default profiles without parameter rows are still
        // fetched.
        List<String> optTableList = new ArrayList();
        optTableList.add("O365MonitorDefaultReportProfileVsParameters");
        Criteria crit = null;
        DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
        Date tN = new Date();
        Timestamp timeNow = new Timestamp(tN.getTime());
        // Ascending by default id, so profiles are copied, and their menu priorities assigned, in
        // a fixed order.
        dobj.sortRows("O365MonitorDefaultReportProfiles", new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorDefaultReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true)});
        Iterator<Row> defaultProfileRows = dobj.getRows("O365MonitorDefaultReportProfiles");
        while (defaultProfileRows.hasNext()) {
            Row defaultProfileRow = defaultProfileRows.next();
            Row profileRow = new Row("O365MonitorReportProfiles");
            List<String> profileColNames = defaultProfileRow.getColumns();
            for (String profileColName: profileColNames) {
                // The default id is not copied, so the new row gets a generated one.
                // CATEGORY_GROUP is passed to createMonitoringLHSRow instead of being copied.
                if (profileColName.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID") || profileColName.equalsIgnoreCase("CATEGORY_GROUP")) {
                    continue;
                }
                // Name and description hold bundle keys and are stored as text in rb's locale.
                if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION"))
                { profileRow.set(profileColName, rb.getString((String)defaultProfileRow.get(profileColName))); } 
                else { profileRow.set(profileColName, defaultProfileRow.get(profileColName)); }
            }
            // Both timestamps share one value taken before the loop, so every copied profile shows
            // the same creation time.
            profileRow.set("CREATED_TIME", timeNow);
            profileRow.set("MODIFIED_TIME", timeNow);
            profileRow.set("CREATED_BY", userId);
            profileRow.set("MODIFIED_BY", userId);
            profileRow.set("O365_ACCOUNT_ID", accountId);
            dobj.addRow(profileRow);
            // Generated values are filled now, once per profile, so MONITOR_REPORT_PROFILE_ID is
            // set before the menu row and the parameter rows read it on the next lines.
            CommonUtil.getPersistence().fillGeneratedValues(dobj);
            // dobj also serves as the menu source, so menu rows added for earlier profiles are
            // counted when the next priority is picked.
            dobj.addRow(MonitorHandler.createMonitoringLHSRow(dobj, profileRow, (String)defaultProfileRow.get("CATEGORY_GROUP")));
            Long reportProfileId = (Long)profileRow.get("MONITOR_REPORT_PROFILE_ID");
            // Parameter rows are found by the default profile's id and copied with the new
            // report-profile id put in its place.
            Iterator<Row> defProfileParameterRows = dobj.getRows("O365MonitorDefaultReportProfileVsParameters", (Criteria)(new Criteria(Column.getColumn("O365MonitorDefaultReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), defaultProfileRow.get("MONITOR_REPORT_PROFILE_ID"), 0)));
            while (defProfileParameterRows.hasNext()) {
                Row defProfileParameterRow = defProfileParameterRows.next();
                Row profileParamRow = new Row("O365MonitorReportProfileVsParameters");
                List<String> profileParamColumnNames = defProfileParameterRow.getColumns();
                for (String profileParamColumn: profileParamColumnNames) {
                    if (profileParamColumn.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID"))
                    { profileParamRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId); } 
                    else { profileParamRow.set(profileParamColumn, defProfileParameterRow.get(profileParamColumn)); }
                }
                dobj.addRow(profileParamRow);
            }
        }
        CommonUtil.getPersistence().update(dobj);
    }

    /**
     * Builds an O365MonitorLHSPanelMenus row for a report profile, under the menu whose
     * CATEGORY_GROUP matches, with priority one above the parent's current highest child. Errors
     * are logged, and the row is returned as far as it was built, or null.
     */
    public static Row createMonitoringLHSRow(DataObject dObj, Row profileDetails, String categoryGroup) {
        Row row = null;
        try {
            Boolean isDefault = dObj != null;

            Criteria c = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "CATEGORY_GROUP"), categoryGroup, 0);
            
            // The whole menu table is merged into dObj the first time, so later calls with the
            // same dObj see menu rows added in between.
            if (!dObj.containsTable("O365MonitorLHSPanelMenus")) 
            { dObj.merge(CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria)null)); }
            
            // Descending PRIORITY, so getRow below returns the highest-priority child first. For
            // children at 1, 2 and 4, the new row gets 5.
            SortColumn sort = new SortColumn(Column.getColumn("O365MonitorLHSPanelMenus", "PRIORITY"), false);
            dObj.sortRows("O365MonitorLHSPanelMenus", new SortColumn[]{sort});
            
            Row parentRow = dObj.getRow("O365MonitorLHSPanelMenus", c);
            
            // With no matching group, parentMenuId is null and the lookup below searches for rows
            // with a null parent.
            Long parentMenuId = parentRow != null ? (Long)parentRow.get("MENU_ID") : null;
            Row highestPri = dObj.getRow("O365MonitorLHSPanelMenus", (Criteria)(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, 0)));
            
            // With no children yet, the priority starts from 0, so the first child gets 1.
            Integer highestPriority = (highestPri != null) ? ((Integer)highestPri.get("PRIORITY"))	: 0;
            
            row = new Row("O365MonitorLHSPanelMenus");
            row.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("PRIORITY", Integer.valueOf(highestPriority.intValue() + 1));
            // ALL_SERVICE_HEALTH entries get priority 0 instead.
            if(categoryGroup.equalsIgnoreCase("ALL_SERVICE_HEALTH"))
            	{ row.set("PRIORITY", Integer.valueOf(0)); }
            
	            row.set("LINK_TO", "monitoring.viewMonitoring");
	            if (!isDefault) { row.set("USER_ID", profileDetails.get("CREATED_BY")); }
	            
	            // Without a parent, the TAB_ID of the first menu row after the sort is used, and
	            // PARENT_MENU_ID stays null.
	            row.set("TAB_ID", (parentRow != null) ? parentRow.get("TAB_ID") : dObj.getFirstRow("O365MonitorLHSPanelMenus").get("TAB_ID"));
	            row.set("PARENT_MENU_ID", parentMenuId);
	            row.set("MONITOR_REPORT_PROFILE_ID", profileDetails.get("MONITOR_REPORT_PROFILE_ID"));
            row.set("MONITOR_PROFILE_ID", profileDetails.get("MONITOR_PROFILE_ID"));
            row.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
        } 
        catch (Exception e) 
        {
            logger.info("Error occurred during createAuditLHSRow");
            logger.info("profileDetails:" + profileDetails.toString());
            logger.info("catGroup:" + categoryGroup);
            e.printStackTrace();
        }
        return row;
    }

    public static JSONObject getProfileConfiguation() throws Exception 
    {
        return MonitorHandler.getProfileConfiguation(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one entry per licensed tenant, keyed by account id as text, holding its schedule,
     * polling, last run, status and clean-up settings. It also returns ACCOUNTS as value and label
     * pairs, and DEFAULT_ACCOUNT.
     */
    public static JSONObject getProfileConfiguation(ADSResourceBundle rb) throws Exception 
    {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        JSONObject profileConfiguration = new JSONObject();
        SelectQuery configQuery = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
        configQuery.addJoin(new Join("O365MonitorTenantConfiguration", "O365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 1));
        // Only tenants whose account row has LICENSE_STATUS true are listed.
        Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);
        
        // Non-default admins see the accounts granted under the MONITORING tab plus their
        // super-admin accounts. An id of -1 in that set removes the limit.
        if (!authObject.isDefaultAdmin) 
        { 
        	HashSet accIds = new HashSet();
            if (authObject.accountVsTabs.containsKey("MONITORING")) 
            	{ accIds.addAll(authObject.accountVsTabs.get("MONITORING")); }
            accIds.addAll(authObject.superAdminAccounts);
            
	        if (!accIds.contains(-1L)) 
	        { managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accIds.toArray(), 8)); }
        }
        
        configQuery.setCriteria(managedTenant);
        configQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
        configQuery.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "*"));
        DataObject dObj = CommonUtil.getPersistence().get(configQuery);
        // Last read times are printed in the logged-in user's zone and pattern. Tenants that have
        // never run show '-'.
        SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        
        JSONArray accounts = new JSONArray();
        if(dObj == null) { return profileConfiguration; }
        
        Iterator it = dObj.getRows("O365MonitorTenantConfiguration");
        Long defaultAccount = null;
        while (it.hasNext()) 
        {
            
        	JSONObject data = new JSONObject();
            JSONObject account = new JSONObject();
            Row r = (Row)it.next();
            
            data.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
            data.put("SCHEDULE_ID", r.get("SCHEDULE_ID"));
            data.put("ENABLED", r.get("ENABLED"));
            data.put("POLLING_PERIOD", r.get("POLLING_PERIOD"));
            data.put("LAST_READ_TIME", r.get("LAST_READ_TIME") != null ? dateFormat.format(r.get("LAST_READ_TIME")) : "-");
            // STATUS holds a bundle key, such as the one updateProfileGeneration writes after a
            // pass.
            data.put("STATUS", r.get("STATUS") == null ? "-" : rb.getString(r.get("STATUS").toString()));
            // True while generateMonitors runs for this account, since it sets the flag at the
            // start of a pass and clears it in its finally block.
            data.put("IS_MONITOR_RUNNING", O365MonitoringTask.monitoringQueue.optBoolean(r.get("O365_ACCOUNT_ID").toString(), false));
            data.put("DELETE_OLD_RECORD", r.get("DELETE_OLD_RECORD"));
            data.put("DELETE_THRESHOLD", r.get("DELETE_THRESHOLD"));
            data.put("DELETE_ONLY_HEALTHY", r.get("DELETE_ONLY_HEALTHY"));
            
            profileConfiguration.put(r.get("O365_ACCOUNT_ID").toString(), data);

            // Account name and default flag come from Office365Handler, one lookup per tenant row.
            JSONObject accountDetails = Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID"));
            account.put("SERVER_VALUE", accountDetails.get("O365_ACCOUNT_ID"));
            account.put("CLIENT_VALUE", accountDetails.get("O365_ACCOUNT"));
            accounts.put(account);
            
            // When several accounts are marked default, the last one read wins.
            if (accountDetails.optBoolean("IS_DEFAULT_ACCOUNT", false)) 
            	{ defaultAccount = accountDetails.getLong("O365_ACCOUNT_ID"); }
        }
        profileConfiguration.put("ACCOUNTS", accounts);
        profileConfiguration.put("DEFAULT_ACCOUNT", defaultAccount);
        return profileConfiguration;
    }

    public static JSONObject getReportProfiles(JSONObject navigationDetails) 
    {
        return MonitorHandler.getReportProfiles(navigationDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists one page of the account's report profiles with their alert settings and localized
     * service, plus NAVIGATION and AVAILABLE_SERVICES for the filter list. Errors are printed, and
     * the data model is returned with whatever had been filled.
     */
    public static JSONObject getReportProfiles(JSONObject navigationDetails, ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0);
            // Only service, endpoint and all-service types are listed here, so overview profiles
            // never appear.
            crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{SERVICE_PROFILE, ENDPOINT_PROFILE, ALL_SERVICE_PROFILE}, 8));
            LicenseManager.getInstance();
            
            // When the license limits monitoring to some categories, profiles outside them are
            // dropped, both here and in the service list below.
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) 
            { crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8)); }
            
            if (navigationDetails.has("O365_SERVICE"))
            {crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), navigationDetails.getString("O365_SERVICE"), 0)); }
            
            // MONITOR_TYPE 0 lists service and all-service profiles, and any other value lists
            // endpoint profiles.
            if (navigationDetails.has("MONITOR_TYPE")) 
            { crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), navigationDetails.getLong("MONITOR_TYPE") != SERVICE_PROFILE ? new Integer[]{ENDPOINT_PROFILE}	: new Integer[]{SERVICE_PROFILE, ALL_SERVICE_PROFILE}, 8)); }
            
            // PROFILE_FILTER is matched against ENABLED, so the list can be limited to enabled or
            // disabled profiles.
            if (navigationDetails.has("PROFILE_FILTER")) 
            { crit = crit.and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), navigationDetails.get("PROFILE_FILTER"), 0); }
            
            // Each search entry adds a type-12 condition on the named report-profile column, and
            // the entries are joined with AND.
            if (navigationDetails.has("SEARCH_QUERY")) {
            
	            JSONArray searchQuery = navigationDetails.getJSONArray("SEARCH_QUERY");
	            for (int i = 0; i < searchQuery.length(); i++) {
	                JSONObject searchObj = searchQuery.getJSONObject(i);
	                crit = crit.and(Column.getColumn("O365MonitorReportProfiles", searchObj.getString("COLUMN_NAME")), searchObj.getString("SEARCH_VALUE"), 12, false);
	            }
            }
            // O365_SERVICE is read from O365MonitorProfileDetails, so sorting by it targets that
            // table. Every other sort column is read from O365MonitorReportProfiles.
            String sortCol = navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME");
            sq.addSortColumn(new SortColumn(Column.getColumn(sortCol.equalsIgnoreCase("O365_SERVICE") ? "O365MonitorProfileDetails" : "O365MonitorReportProfiles", navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME")), navigationDetails.getJSONObject("SORT_COLUMN").optBoolean("IS_ASCENDING", true)));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            
            int startCount = 0;
            int endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);

            sq.setCriteria(crit);
            int totalUsers = DBUtil.getQueryResultCount(sq);

            // Same paging rules as getMonitorData. For 30 profiles and 25 per page, page -1
            // becomes 2 and startCount becomes 26.
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) { pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1; }
            
            startCount = 1 + (recPerPage * pageNav) - recPerPage;
            if (pageNav <= 0) { pageNav = 1; startCount = 0; }
            
            // Both tables are read whole, once, so each row on the page finds its alert settings
            // and service without another query.
            DataObject profileDObj = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (Criteria) null);
            DataObject profileAlertDObj = CommonUtil.getPersistence().get("O365MonitorProfileAlertSettings", (Criteria) null);
            
            
            sq.setRange(new Range(startCount, recPerPage));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dObj.getRows("O365MonitorReportProfiles");
            JSONArray reportProfiles = new JSONArray();
            while (it.hasNext()) 
            {
                JSONObject data = new JSONObject();
                JSONObject alertData = new JSONObject();
                Row row = (Row) it.next();
                Row alertRow = profileAlertDObj.getRow("O365MonitorProfileAlertSettings", (new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), row.get("MONITOR_REPORT_PROFILE_ID"), 0)));
                List<String> columns = row.getColumns();
                
                for (String column: columns)
                {
                    // These three columns are passed through rb.getString, and the rest pass
                    // through unchanged.
                    if(!column.equalsIgnoreCase("REPORT_PROFILE_NAME") && !column.equalsIgnoreCase("DESCRIPTION") && !column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID"))
                    { data.put(column, row.get(column)); }
                    else { data.put(column, rb.getString(row.get(column).toString())); }
        	    }
                
                // Profiles without alert settings get no NOTIFICATION_SETTINGS key at all.
                if(alertRow != null) {

	                columns = alertRow.getColumns();
	                
	                for (String column: columns)
	                {
	                	alertData.put(column, alertRow.get(column));
	                }
	                data.put("NOTIFICATION_SETTINGS", alertData);
	            }
                Row profileRow = profileDObj.getRow("O365MonitorProfileDetails", (new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), row.get("MONITOR_PROFILE_ID"), 0)));
                // Replaces any O365_SERVICE value with the localized service display name from the
                // profile definition.
                data.put("O365_SERVICE", rb.getString(profileRow.get("SERVICE_DISPLAY_NAME").toString()));
                reportProfiles.put(data);
                endCount++;
            }
            
            // Distinct pairs of service value and display name over service and endpoint profile
            // definitions, grouped so each service appears once.
            SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            List columns = new ArrayList();
            columns.add(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            columns.add(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
            serviceQuery.addGroupByColumns(columns);
            Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{SERVICE_PROFILE, ENDPOINT_PROFILE}, 8);
            
            LicenseManager.getInstance();
            if (LicenseManager.moduleVsService.containsKey("MONITORING") && !LicenseManager.moduleVsService.get("MONITORING").contains("ALL")) 
            { criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.moduleVsService.get("MONITORING").toArray(), 8)); }
            
            serviceQuery.setCriteria(criteria);
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(serviceQuery, connection);
            JSONArray allServices = new JSONArray();
            while (ds.next()) 
            {
                JSONObject obj = new JSONObject();
                obj.put("SERVER_VALUE", ds.getValue("O365_SERVICE"));
                obj.put("CLIENT_VALUE", rb.getString(ds.getValue("SERVICE_DISPLAY_NAME").toString()));
                allServices.put(obj);
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // Same END_COUNT rule as getMonitorData: rows before this page plus rows read on it.
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("REPORT_PROFILES", reportProfiles);
            dataModel.put("AVAILABLE_SERVICES", allServices);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        
        return dataModel;
    }

    /**
     * Applies the settings page for one tenant: the scheduler status from ENABLED, the polling
     * period in minutes on the Periodic row, then the tenant configuration's ENABLED,
     * POLLING_PERIOD and clean-up fields. Requires SCHEDULE_ID, ENABLED and POLLING_PERIOD.
     */
    public static void updateMonitorConfiguration(JSONObject profileDetails) throws Exception 
    {
     	SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0");
        Long minOfHour = profileDetails.getLong("POLLING_PERIOD");
        
        String unitOfTime = "Minutes";
        
        Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), 0);
        
        DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
        Row r = periodicDO.getRow("Periodic");
        // POLLING_PERIOD 15 becomes TIME_PERIOD 15 with UNIT_OF_TIME Minutes.
        r.set("TIME_PERIOD", minOfHour);
        r.set("UNIT_OF_TIME", unitOfTime);
        periodicDO.updateRow(r);
        CommonUtil.getPersistence().update(periodicDO);
        
        DataObject tenantConfObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", (Criteria)(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), 0)));
        Row tenantRow = tenantConfObj.getRow("O365MonitorTenantConfiguration");
        // Compared against the stored flag, which still holds the old value at this point. The
        // status is set again only when the flag changes.
        if (((Boolean)tenantRow.get("ENABLED")).booleanValue() != profileDetails.getBoolean("ENABLED"))
        { SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0"); }
        tenantRow.set("ENABLED", profileDetails.get("ENABLED"));
        tenantRow.set("POLLING_PERIOD", profileDetails.get("POLLING_PERIOD"));
        // Clean-up keys missing from the request are stored as null instead of keeping their old
        // values.
        tenantRow.set("DELETE_OLD_RECORD", profileDetails.has("DELETE_OLD_RECORD") ? profileDetails.get("DELETE_OLD_RECORD")	: null);
        tenantRow.set("DELETE_THRESHOLD", profileDetails.has("DELETE_THRESHOLD") ? profileDetails.get("DELETE_THRESHOLD") : null);
        tenantRow.set("DELETE_ONLY_HEALTHY", profileDetails.has("DELETE_ONLY_HEALTHY") ? profileDetails.get("DELETE_ONLY_HEALTHY") : null);
        tenantConfObj.updateRow(tenantRow);
        CommonUtil.getPersistence().update(tenantConfObj);
    }

    /**
     * Sets ENABLED on every listed report profile in one update query, then writes one enable or
     * disable audit entry per profile under accId's tenant name.
     */
    public static void enableMonitorProfiles(JSONArray profileIds, Boolean isEnable, Long accId) throws Exception {
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++) { ids[i] = profileIds.getLong(i); }
        
        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), ids, 8);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", isEnable);
        CommonUtil.getPersistence().update(updateQuery);
        
        // The profiles are re-read after the update only to name each one in its audit entry.
        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).getString("O365_ACCOUNT");
        
        while (it.hasNext()) 
        {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", isEnable.booleanValue() ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.admin.monitor_config.success_update");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
    }

    /**
     * Creates or updates the alert settings row of one report profile. With ALERT_ENABLED true,
     * every key of alertSettings that is a column of the table is copied. Otherwise only the id
     * and ALERT_ENABLED false are written, and the other stored settings are kept.
     */
    public static void updateAlertSettings(Long reportProfileId, JSONObject alertSettings) throws Exception 
    {

    	Criteria c = new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
    	DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileAlertSettings", c);
        List<String> columns = new Row("O365MonitorProfileAlertSettings").getColumns();
        Row row = (dataObject != null && dataObject.getRow("O365MonitorProfileAlertSettings") != null) ? dataObject.getRow("O365MonitorProfileAlertSettings")	: new Row("O365MonitorProfileAlertSettings");
        if (alertSettings.optBoolean("ALERT_ENABLED")) 
        {
            // A new row gets its MONITOR_REPORT_PROFILE_ID in this branch only when alertSettings
            // carries that key.
            for (String column : columns) 
            	{ if (alertSettings.has(column)) 
            		{ row.set(column, alertSettings.get(column)); } 
            	}
        } else 
        {
            row.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            row.set("ALERT_ENABLED", alertSettings.optBoolean("ALERT_ENABLED"));
        }
        // The count decides between update and add, and dataObject is the fetched one in both
        // cases.
        if (DBUtil.getCount("O365MonitorProfileAlertSettings", c) > 0L) { dataObject.updateRow(row); } 
        else { dataObject.addRow(row); }
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Runs generateMonitors for the account on a new thread and returns at once. Failures are only
     * logged.
     */
    public static void startMonitoring(final Long accountId) 
    {
        new Thread(new Runnable() 
        {
        	
            public void run() 
            {
                try 
                {
                	logger.info("Monitoring schedule started.");
                    MonitorHandler.generateMonitors(accountId);
                } 
                catch (Exception e) 
                {
                	logger.info("Monitoring schedule fail.");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * One monitoring pass for an account. A STARTED row in O365MonitorGenerationDetails gives the
     * pass its GENERATION_ID, which the steps below store or read. Whatever happens, the final
     * status (SUCCESS, NO_INTERNET or the exception message) is written back, and the tenant
     * configuration gets LAST_READ_TIME and a status key.
     */
    public static void generateMonitors(Long accountId) throws Exception {
        Row genRow = new Row("O365MonitorGenerationDetails");
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        // The same timestamp goes into the generation row, the overview update and the tenant's
        // LAST_READ_TIME.
        Timestamp generationTime = new Timestamp(System.currentTimeMillis());
        String statusMessage = "o365.common.text.success";
        try {
            // Flag read by getProfileConfiguation as IS_MONITOR_RUNNING. The finally block clears
            // it.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), true);
            genRow.set("GENERATION_TIME", generationTime);
            genRow.set("O365_ACCOUNT_ID", accountId);
            genRow.set("GENERATION_STATUS", "STARTED");
            dataObject.addRow(genRow);
            // The add gives genRow its GENERATION_ID, which the calls below read.
            CommonUtil.getPersistence().add(dataObject);
            
            if (PSNativeHandler.hasInternetConnection()) 
            {
                
            	// The calls run in this order with this generation's id or account.
            	// sendRealTimeAlert selects rows stored under this GENERATION_ID, so it runs after
            	// the generate calls.
            	MonitoringDataHandler.generateEndPointData(accountId, genRow.get("GENERATION_ID"));
                MonitoringDataHandler.generateServiceData(genRow.get("GENERATION_ID"), accountId);
                MonitoringDataHandler.updateOverviewTable(accountId, generationTime, (Long)genRow.get("GENERATION_ID"));
                MonitoringDataHandler.deleteOldRecord(accountId);
                MonitorHandler.sendRealTimeAlert(accountId, (Long)genRow.get("GENERATION_ID"));
                genRow.set("GENERATION_STATUS", "SUCCESS");
            } 
            else { genRow.set("GENERATION_STATUS", "NO_INTERNET"); statusMessage = "o365.monitoring.endpoint.no_internet"; }
        } 
        catch (Exception e) 
        {
            // GENERATION_STATUS holds the exception message. getAllServiceHealth and
            // sendRealTimeAlert look only at SUCCESS rows, so they pass over this one.
            genRow.set("GENERATION_STATUS", e.getMessage());
            statusMessage = "o365.common.text.failure";
            e.printStackTrace();
        } 
        finally 
        {
            // Cleared first, so the running flag is reset even if the status updates below throw.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), false);
            updateProfileGeneration(accountId, generationTime, statusMessage);
            dataObject.updateRow(genRow);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Stamps the tenant configuration with the pass time and a status bundle key, which
     * getProfileConfiguation localizes.
     */
    public static void updateProfileGeneration(Long accountId, Timestamp generationTime, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
        updateQuery.setUpdateColumn("LAST_READ_TIME", generationTime);
        updateQuery.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    public static JSONObject getGraph(JSONObject profileDetails) {
        return MonitorHandler.getGraph(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds a response-time line chart for a report profile. It reuses getMonitorData in graph
     * mode to get the joined, filtered query, then groups that query by generation time with one
     * aggregate per generation. Errors are printed and an empty graph object is returned.
     */
    public static JSONObject getGraph(JSONObject profileDetails, ADSResourceBundle rb) 
    {
        Connection connection = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        JSONArray repData = new JSONArray();
        JSONObject graphData = new JSONObject();
        JSONObject graph = new JSONObject();
        DataSet ds = null;
        try 
        {
        	// IS_GRAPH makes getMonitorData return the query before columns, sort and paging are
        	// added. The key stays set in profileDetails afterwards.
        	profileDetails.put("IS_GRAPH", true);
	        MonitorHandler.getMonitorData(profileDetails);
	        JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
	        SelectQuery sq = (SelectQuery) profileDetails.get("SELECT_QUERY");
	        // Ascending generation time, so the points come out in time order for the line chart.
	        sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), true));
	        connection = relationalAPI.getConnection();
	        String gType = "line";
	        // Series arrays start with their label: DATE for the time row, and the localized
	        // column name for the value row.
	        JSONArray dateArray = new JSONArray("[\"DATE\"]");
	        String operationColumn = "";
	        String operationTable = "";
	        JSONArray valueArray;
	        Boolean isDateTime = true;
	        Integer type = 4;
	        if (profileDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE) 
	        {
	            valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.avg_response_time") + "\"]");
	            operationTable = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME");
	            operationColumn = "RESPONSE_TIME";
	        } else {
	            valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"]");
	            operationTable = tables.getJSONObject(0).getString("TABLE_NAME");
	            operationColumn = "RESPONSE_TIME";
	        }
	        String axisTitle = rb.getString("o365.monitoring.graph.monitoring_time");
	        sq.addGroupByColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
	        Column avgColumn = Column.getColumn(operationTable, operationColumn);
	
	           // Endpoint graphs average response times per generation and add a type-5 condition
	           // against 0 on that column. Service graphs take the maximum per generation.
	           if (profileDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE) {
	                sq.setCriteria(sq.getCriteria().and(Column.getColumn(operationTable, operationColumn), Integer.valueOf(0), 5));
	                avgColumn = avgColumn.average();
	           }
	         else 
	           {
	            avgColumn = avgColumn.maximum();
	           }
	           avgColumn.setColumnAlias(operationColumn);
	           
	           sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
	           sq.addSelectColumn(avgColumn);
	           
	           ds = relationalAPI.executeQuery(sq, connection);
           
           // Example with two generations: dateArray becomes [DATE, t1, t2] and valueArray becomes
           // [label, v1, v2].
           while (ds.next()) {
               Date date = (Timestamp)ds.getValue("GENERATION_TIME");
               dateArray.put(date.getTime());
               valueArray.put(ds.getValue(operationColumn));
           }
           // A value row is sent only when it has data points; otherwise repData stays empty.
           if (valueArray.length() > 1) {
               repData.put(dateArray);
               repData.put(valueArray);
           }
           graphData.put("gtype", gType);
           graphData.put("repData", repData);
           graphData.put("isDateTime", isDateTime);
           graphData.put("axis_title", axisTitle);
           // The data model is built as JSON text, with axisTitle placed inside the string as is.
           graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\"" + axisTitle + "\",\"axis_label\":\"HEALTH_TYPE\",\"type\":" + type + "}"));
           String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
           graph = DashboardHandler.generateGraph(genClass, graphData);
           
        } 
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return graph;
    }

    /**
     * Same flow as getMonitorData, but without the severity breakdown, the default period or the
     * special value formatting. Errors while fetching are printed and rethrown.
     */
    public static void getOverviewData(JSONObject profileDetails) throws Exception 
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        MonitorHandler.getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = MonitorHandler.getBaseQuery(profileDetails);
        Criteria crit = MonitorHandler.constructCriteria(profileDetails);
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        JSONObject columnObj = null;
        SortColumn sortColumn = null;
        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }
        
        query.setCriteria(crit);
        // IS_GRAPH and IS_EXPORT return the query early, as in getMonitorData.
        if (profileDetails.has("IS_GRAPH")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        }
        query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
        profileDetails.put("SELECT_COLUMN_LISTS", (Object)null);
        query.addSortColumn(sortColumn);
        if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        }
        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();
        try {
            int startCount = 0;
            int endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
            int totalUsers = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            // Same paging rules as getMonitorData, so 0 rows give page 1 starting at 0.
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }
            query.setRange(new Range(startCount, recPerPage));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            
            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); ++i) {
                    JSONObject column = selectedColumns.getJSONObject(i);
                    Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                    if (value == null || value.toString().isEmpty()) { rowObj.put("-"); } 
                    else if (column.getLong("COLUMN_TYPE") == 3L) { rowObj.put(sdf.format(value)); } 
                    else if (value != null) { rowObj.put(value); }
                }
                dataRow.put(rowObj);
                ++endCount;
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);
        } 
        catch (Exception e) { e.printStackTrace(); throw e; } 
        finally { DBUtil.safeClose(connection, dataSet); }
    }

    /**
     * Summarizes the latest successful generation of an account, using the default account when
     * accountId is null. For each service it lists the unresolved incidents and advisories found
     * in its tables, and it counts them. incidentFilter picks which services are listed: null for
     * all, -1 healthy only, 1 those with incidents, 0 those with advisories. Errors are printed
     * and the object is returned as far as it was filled.
     */
    public static JSONObject getAllServiceHealth(Long accountId, Long incidentFilter) throws Exception 
    {
        JSONObject allServices = new JSONObject();
        JSONArray healthOverView = new JSONArray();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet ds = null;
        try 
        {
            Long healthy = 0l;
            Long advisory = 0l;
            Long incident = 0l;
            accountId = accountId != null ? accountId : Office365Handler.getDefaultAccountId();
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            // Only SUCCESS generations count, so a failed or running pass does not replace the
            // last good data.
            subQuery.setCriteria((new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0)).and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", 0));
            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());
            if (DBUtil.getQueryResultCount(subQuery) > 0) 
            {
            	/* Latest successful generation ID */
            	DerivedColumn genIdColumn = new DerivedColumn("GENERATION_ID", (SelectQuery)subQuery);
                SelectQuery tableQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                tableQuery.addJoin(new Join("O365MonitorProfileDetails", "O365monitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
                tableQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), SERVICE_PROFILE, 0));
                tableQuery.addSelectColumn(Column.getColumn("O365monitorProfileVsTables", "*"));
                
                ds = relationalAPI.executeQuery(tableQuery, connection);
                ArrayList<String> serviceTables = new ArrayList();
                while (ds.next()) { serviceTables.add((String) ds.getValue("TABLE_NAME")); }
                DBUtil.safeClose(ds);
                
                
                HashMap<String, JSONObject> map = new HashMap();
                // One result row per service profile table. A service with several tables runs the
                // inner query once per table, and its entries merge under the service name.
                SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
                serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
                serviceQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{SERVICE_PROFILE}, 8));
                DataSet serviceDatSet = relationalAPI.executeQuery(serviceQuery, connection);
                
                
                while (serviceDatSet.next()) 
                {
                    String serviceName = serviceDatSet.getAsString("O365_SERVICE");
                    String tableName = serviceDatSet.getAsString("TABLE_NAME");
                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                    sq.addJoin(new Join(tableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                    // Incidents join on INCIDENT_ID and are kept only when unresolved, from the
                    // latest generation and this account's report profiles, newest update first.
                    sq.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
                    sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
                    sq.addJoin(new Join("O365MonitorReportProfileVsParameters", "o365MonitorReportProfiles", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
                    sq.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
                    Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), serviceDatSet.getValue("MONITOR_PROFILE_ID"), 0);
                    criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"), false, 0);
                    criteria = criteria.and(Column.getColumn(tableName, "GENERATION_ID"), genIdColumn, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("o365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
                    sq.setCriteria(criteria);
                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
                    ds = relationalAPI.executeQuery(sq, connection);
                    while (ds.next()) 
                    {
                        JSONObject temp = new JSONObject();
                        temp.put("EVENT_ID", ds.getValue("EVENT_ID"));
                        temp.put("TITLE", ds.getValue("TITLE"));
                        temp.put("STATUS", ds.getValue("STATUS"));
                        temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                        temp.put("USER_IMPACT", ds.getAsString("USER_IMPACT"));
                        temp.put("START_TIME", ds.getAsString("START_TIME") + " (UTC)");
                        temp.put("END_TIME", ds.getAsString("END_TIME") != null ? ds.getAsString("END_TIME") + " (UTC)" : "-");
                        temp.put("LAST_UPDATED_TIME", ds.getAsString("LAST_UPDATED_TIME") + " (UTC)");
                        temp.put("MONITORING_ID", "MONITORING_ID");
                        temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                        temp.put("MESSAGES", ds.getValue("MESSAGES"));
                        // Severity 0 rows go to ADVISORY and 1 to INCIDENT. Any other value still
                        // creates the entry but adds to neither list.
                        if (map.get(serviceName) == null) 
                        { 
                        	JSONObject values = new JSONObject();
                            values.put("ADVISORY", ds.getAsLong("SEVERITY").longValue() == 0 ? (new JSONArray()).put(temp) : new JSONArray());
                            values.put("INCIDENT", ds.getAsLong("SEVERITY").longValue() == 1 ? (new JSONArray()).put(temp) : new JSONArray());
                            values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                            map.put(serviceName, values); 
                        }
                        else 
                        { 
                        	JSONObject values = map.get(serviceName);
                            values.put("ADVISORY", ds.getAsLong("SEVERITY").longValue() == 0 ? values.getJSONArray("ADVISORY").put(temp) : values.getJSONArray("ADVISORY"));
                            values.put("INCIDENT", ds.getAsLong("SEVERITY").longValue() == 1 ? values.getJSONArray("INCIDENT").put(temp) : values.getJSONArray("INCIDENT"));
                            values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                            map.put(serviceName, values); 
                        }
                    }
                    // Services with no open rows in any of their tables still get an entry with
                    // empty lists, so they count as healthy.
                    if (DBUtil.getQueryResultCount(sq) <= 0 && map.get(serviceName) == null) 
                    {
                    	JSONObject values = new JSONObject();
                        values.put("ADVISORY", new JSONArray());
                        values.put("INCIDENT", new JSONArray());
                        values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                        map.put(serviceName, values);
                    }
                    DBUtil.safeClose(ds);
                }
                DBUtil.safeClose(serviceDatSet);
                
                
                
                // Multiple profiles may use same service, mapping service vs. values.
                for (Map.Entry<String, JSONObject> data: map.entrySet()) 
                {
                    // incident and advisory add up events, while healthy counts services with
                    // neither. Services A with 2 incidents, B with 1 advisory and C with none give
                    // INCIDENT 2, ADVISORY 1 and HEALTHY 1.
                    JSONObject service = new JSONObject();
                    service.put("SERVICE_NAME", data.getKey());
                    
                    JSONObject incidents = data.getValue();
                    incident += incidents.getJSONArray("INCIDENT").length();
                    advisory += incidents.getJSONArray("ADVISORY").length();
                    
                    // Healthy services are listed only with no filter or a filter of -1.
                    if (incidents.getJSONArray("INCIDENT").length() == 0 && incidents.getJSONArray("ADVISORY").length() == 0)
                    { ++healthy; if (incidentFilter == null || incidentFilter == -1L) { service.put("SERVICE_ERRORS", incidents); healthOverView.put(service); } }
                    // With a filter of 1, the service is listed with its ADVISORY list emptied;
                    // with no filter, it is listed whole. The map value is changed in place.
                    if (incidents.getJSONArray("INCIDENT").length() != 0 && (incidentFilter == null || incidentFilter == 1L)) 
                    {
                    	JSONObject errors = incidents;
                        if (incidentFilter != null) { errors.put("ADVISORY", new JSONArray()); }
                        service.put("SERVICE_ERRORS", errors); healthOverView.put(service);
                    }
                    // Advisory-only services are listed when there is no filter, so a service with
                    // both kinds appears once, through the incident branch. A filter of 0 lists
                    // every service with advisories and empties its INCIDENT list.
                    if (incidents.getJSONArray("ADVISORY").length() != 0 && (incidentFilter == null && incidents.getJSONArray("INCIDENT").length() == 0 || incidentFilter != null && incidentFilter == 0L))
                    {
                        JSONObject errors = incidents;
                        if (incidentFilter != null) { errors.put("INCIDENT", new JSONArray()); }
                        service.put("SERVICE_ERRORS", errors);
                        healthOverView.put(service);
                    }
                }
                // The generation time is read through the same latest-generation subquery and
                // printed for the logged-in user.
                DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorGenerationDetails", new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), genIdColumn, 0));
                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                allServices.put("LAST_UPDATED_TIME", sdf.format(((Row)dataObject.getFirstRow("O365MonitorGenerationDetails")).get("GENERATION_TIME")));
                allServices.put("HEALTH_OVERVIEW", healthOverView);
                allServices.put("HEALTHY", healthy);
                allServices.put("ADVISORY", advisory);
                allServices.put("INCIDENT", incident);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally { DBUtil.safeClose(connection, ds); }
        return allServices;
    }

    public static JSONObject getOverviewGraph(JSONObject graphDetails)
    { return MonitorHandler.getOverviewGraph(graphDetails, HDTAuthHandler.getDefaultADSResourceBundle()); }

    /**
     * Builds overview charts from O365ServiceHealthOverview, using the profile's base query and
     * criteria. GRAPH_TYPE 5 and 6 give a pie of averaged percentages, and 7 and 8 a line series
     * per column over OVERVIEW_DATE. Errors, including a GRAPH_TYPE with no entry, are printed and
     * an empty graph is returned.
     */
    public static JSONObject getOverviewGraph(JSONObject graphDetails, ADSResourceBundle rb) {
        JSONObject graph = new JSONObject();
        DataSet ds = null;
        Connection connection = null;
        RelationalAPI relationalAPI = null;
        try 
        {
            JSONObject graphData = new JSONObject();
            // For each GRAPH_TYPE, keyed by the constant's text, lists the overview columns to
            // plot and the bundle keys of their labels, in matching order.
            JSONObject graphColumns = new JSONObject("{\"" + FEATURE_HEALTH_STATUS + "\": {\"GRAPH_COLUMNS\":[\"ADVISORY_FEATURES_PERCENT\", \"INCIDENT_FEATURES_PERCENT\", \"HEALTHY_FEATURES_PERCENT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]}, \"" + ENDPOINTS_PERFORMANCE + "\": {\"GRAPH_COLUMNS\":[\"AVERAGE_RESPONSE_TIME\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.col_name.avg_response_time\"]}, \"" + FEATURE_PERFORMANCE + "\": {\"GRAPH_COLUMNS\": [\"ADVISORY_FEATURES_COUNT\", \"INCIDENT_FEATURES_COUNT\", \"HEALTHY_FEATURES_COUNT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"] }, \"" + ENDPOINTS_HEALTH_STATUS + "\": {\"GRAPH_COLUMNS\": [\"HEALTHY_ENDPOINTS_PERCENT\", \"ADVISORY_ENDPOINTS_PERCENT\",\"INCIDENT_ENDPOINTS_PERCENT\"], \"GRAPH_COLUMN_NAME\": [\"o365.monitoring.health.healthy\", \"o365.monitoring.health.advisory\",\"o365.monitoring.health.incident\"] } }");
            JSONArray repData = new JSONArray();
            // The graph details go through the same preparation as getMonitorData, so the base
            // query and criteria use the same joins and period.
            getProfileTables(graphDetails);
            getProfileColumnDetails(graphDetails);
            SelectQuery query = MonitorHandler.getBaseQuery(graphDetails);
            Criteria crit = MonitorHandler.constructCriteria(graphDetails);
            Boolean isDateTime =  true;
            String axisTitle =  rb.getString("o365.charts.axis_title.response_time");
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String gType = "line";
            int type = 4;

            if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_HEALTH_STATUS || graphDetails.getInt("GRAPH_TYPE") == ENDPOINTS_HEALTH_STATUS) 
            {
                isDateTime =  false;
                type = 3;
                gType = "pie";
                JSONObject graphColObj = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE"));
                JSONArray columns = graphColObj.getJSONArray("GRAPH_COLUMNS");
                JSONArray columnsDisplayName = graphColObj.getJSONArray("GRAPH_COLUMN_NAME");
                
                for (int i = 0; i < columns.length(); i++) {
                    // Each percent column is averaged over the selected rows under its own alias.
                    Column column = Column.getColumn("O365ServiceHealthOverview", columns.getString(i)).average();
                    column.setColumnAlias(columns.getString(i));
                    query.addSelectColumn(column);
                }
                query.setCriteria(crit);
                ds =relationalAPI.executeQuery(query, connection);
                JSONArray sourceArray = new JSONArray("[\"HEALTH\"]");
                JSONArray data = new JSONArray("[\"" + rb.getString("o365.monitoring.graph.percentage") + "\"]");
                graphData.put("IS_PERCENTAGE", true);
                Long total = 0l;
                while (ds.next()) {
                    for (int i = 0; i < columns.length(); i++) {
                        // Values of 0 or less are left out together with their label, so a pie
                        // with only healthy features shows one slice. With no rows, no slice is
                        // added and repData stays empty.
                        if (ds.getAsLong(columns.getString(i)) > 0) {
                            data.put(ds.getAsLong(columns.getString(i)));
                            sourceArray.put(rb.getString(columnsDisplayName.getString(i)));
                        }
                    }
                }
                if (sourceArray.length() > 1) {
                    repData.put(sourceArray);
                    repData.put(data);
                                }

            } 
            else 
            {
            	// Count charts (type 7) use the count axis title, while type 8 keeps the
            	// response-time title.
            	if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_PERFORMANCE) { axisTitle =  rb.getString("o365.charts.axis_title.count"); }
                JSONArray graphCol = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMNS");
                JSONArray graphColName = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMN_NAME");
                JSONArray sourceArray = new JSONArray("[\"DATE\"]");
                JSONObject data = new JSONObject();
                query.addSelectColumn(Column.getColumn("O365ServiceHealthOverview", "*"));
                // Ascending OVERVIEW_DATE, so the series come out in time order.
                query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), true));
                query.setCriteria(crit);
                ds = relationalAPI.executeQuery(query, connection);
                while (ds.next()) 
                {
                    sourceArray.put(ds.getAsTimestamp("OVERVIEW_DATE").getTime());
                    for (int i = 0; i < graphCol.length(); i++) 
                    {
                        // Each series array starts with its localized label on first use, then
                        // gains one value per date, so every series lines up with sourceArray. For
                        // two dates: [DATE, t1, t2] and [label, v1, v2].
                        if (!data.has(graphCol.getString(i))) { data.put(graphCol.getString(i), new JSONArray("[\"" + rb.getString(graphColName.getString(i)) + "\"]")); }
                        data.put(graphCol.getString(i), data.getJSONArray(graphCol.getString(i)).put(ds.getValue(graphCol.getString(i))));
                    }
                }
                // Without any date the chart data stays empty. Otherwise the date row comes first,
                // then one row per column in GRAPH_COLUMNS order.
                if (sourceArray.length() > 1) {
                    repData.put(sourceArray);
                    for (int i = 0; i < graphCol.length(); i++) { repData.put(data.get(graphCol.getString(i))); }
                }
            }
            graphData.put("gtype", gType);
            graphData.put("repData", repData);
            graphData.put("isDateTime", isDateTime);
            graphData.put("axis_title", axisTitle);
            graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\"" + axisTitle + "\",\"type\":" + type + "}"));
            String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
            graph = DashboardHandler.generateGraph(genClass, graphData);
        } 
        catch (Exception e) { e.printStackTrace(); } 
        finally { DBUtil.safeClose(connection, ds); }
        return graph;
    }

    public static void sendRealTimeAlert(Long accontId, Long generationId) 
    { MonitorHandler.sendRealTimeAlert(accontId, generationId, HDTAuthHandler.getDefaultADSResourceBundle()); }

    /**
     * After a generation, finds each alert-enabled report profile of the account whose rows in
     * this generation match its notify settings, builds an HTML table per profile and mails it.
     * When the all-service profile has alerts on, service profiles use its settings and share one
     * mail. Errors are printed and end the run.
     */
    public static void sendRealTimeAlert(Long accontId, Long generationId, ADSResourceBundle rb) 
    {
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet reportProfiles = null;
        try {
            DataSet alertDataSet = null;
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Mail times use the default admin's zone and pattern, since the pass may run without
            // a logged-in user.
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
            // Mail table columns per MONITOR_REPORT_TYPE: key 0 for service incidents, key 1 for
            // endpoints. The column names are read from each result row, and the localized display
            // names head the table.
            JSONObject detailsColumns = new JSONObject("{\"0\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.serverity") + "\"},"
            																+ "{\"COLUMN_NAME\":\"TITLE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.title") + "\"},"
            																+ "{\"COLUMN_NAME\":\"EVENT_ID\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.event_id") + "\"},"
            																+ "{\"COLUMN_NAME\":\"USER_IMPACT\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.user_impact") + "\"},"
            																+ "{\"COLUMN_NAME\":\"STATUS\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.status") + "\"},"
            																+ "{\"COLUMN_NAME\":\"START_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.start_time") + "\"},"
            																+ "{\"COLUMN_NAME\":\"LAST_UPDATED_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.last_update_time") + "\"},"
            																+ "{\"COLUMN_NAME\":\"END_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.end_time") + "\"}],"    															
            																
            															+"\"1\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.serverity") + "\"},"
            																+ "{\"COLUMN_NAME\":\"PARAMETER_VALUE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.audit.col_name.endpoint") + "\"},"
            																+ "{\"COLUMN_NAME\":\"PORT\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.port") + "\"},"
            																+ "{\"COLUMN_NAME\":\"STATUS_CODE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.status_code") + "\"},"
            																+ "{\"COLUMN_NAME\":\"RESPONSE_MESSAGE\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.response_message") + "\"},"
            																+ "{\"COLUMN_NAME\":\"RESPONSE_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"}]"
            																
            												+ "}");
            
            // prevGenId is the largest successful GENERATION_ID of the account under a type-1
            // condition on generationId. Endpoint profiles that notify on first or final
            // occurrence compare against it.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            subQuery.setCriteria((new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accontId, 0))
            		.and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", 0)
            		.and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), generationId, 1));
            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());
            // to get the last generation_id
            DataObject genObj = CommonUtil.getPersistence().get(subQuery);
            Long prevGenId = null;

            if (!genObj.isEmpty()) 
            {
                Row genRow = genObj.getFirstRow("O365MonitorGenerationDetails");
                if (genRow != null) 
                { prevGenId = (Long) genRow.get("GENERATION_ID"); }
            } 

            // All profile-table links are read once and looked up per profile in the loop.
            DataObject profileTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria) null);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings",
                    new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            // The alert table's own MONITOR_REPORT_PROFILE_ID is removed from the select, leaving
            // the report profile's id as the one read by name.
            sq.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"));
            
            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), true));
            Criteria reportProfileCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accontId, 0)
            												.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{ALL_SERVICE_HEALTH, SERVICE_PROFILE, ENDPOINT_PROFILE}, 8);
            sq.setCriteria(reportProfileCriteria);

            Boolean allService = false;
            Row allServiceRow = null;
            // allServiceQuery narrows to the all-service profile with enabled alert settings. Its
            // settings row, when found, supplies NOTIFY_ON, NOTIFY_FOR, recipients, subject, body
            // and INCLUDE_EVENT_DETAILS for every service profile.
            SelectQuery allServiceQuery = (SelectQuery) sq.clone();
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.setCriteria(allServiceQuery.getCriteria()
            											.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), ALL_SERVICE_HEALTH, 0)
            											.and(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"), null, 1)
            											.and(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), true, 0));
            if (DBUtil.getUnmodifiedQueryCount(allServiceQuery) > 0) 
            { allService = true;
            	
                DataObject dObj = CommonUtil.getPersistence().get(allServiceQuery);
                allServiceRow = dObj.getFirstRow("O365MonitorProfileAlertSettings");
                
            }

            // Maps a report profile id, or ALL_SERVICE, to the mail entries gathered for it.
            Map<Long, JSONArray> mailContent = new HashMap();
            reportProfiles = relationalAPI.executeQuery(sq, connection);
            
            while (reportProfiles.next())
            {
                
            	Boolean sendMail = false;
                // Each profile reads the rows of its linked table. A profile with no linked table
                // is skipped.
                Row tableRow = profileTableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), reportProfiles.getValue("MONITOR_PROFILE_ID"), 0));
                if (tableRow == null) { continue; }
                // A profile mails only when its alerts are on (or the all-service alert covers it): one without
                // alert settings, such as a default profile, has no NOTIFY_ON to build its criteria from and is passed over.
                if (!(allService && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(ENDPOINT_PROFILE)) && !Boolean.TRUE.equals(reportProfiles.getAsBoolean("ALERT_ENABLED"))) { continue; }
                
                
                String tableName = (String) tableRow.get("TABLE_NAME");
                SelectQuery profileQuery = new SelectQueryImpl(Table.getTable(tableName));
                profileQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                Long notifyOn = reportProfiles.getAsLong("NOTIFY_ON");
                Long reportProfileId = reportProfiles.getAsLong("MONITOR_REPORT_PROFILE_ID");
                // Rows are limited to the parameters chosen for this report profile and to the
                // current generation.
                DerivedColumn paramColumn = MonitorHandler.getParameters(reportProfileId);
                Criteria criteria = new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), paramColumn, 8).and(Column.getColumn(tableName, "GENERATION_ID"), generationId, 0);
                // Mail columns follow the profile's type, read as text to match the keys of
                // detailsColumns.
                JSONArray includeColumns = detailsColumns.getJSONArray(reportProfiles.getAsString("MONITOR_REPORT_TYPE"));
                
                // Endpoint profiles take this branch and service profiles take the else branch.
                if (reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(SERVICE_PROFILE) && (!allService || reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(ENDPOINT_PROFILE))) 
                {
                    if (reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(ENDPOINT_PROFILE)) 
                    {
                        // Endpoint NOTIFY_FOR: EVERY_OCCURRENCE takes failing rows
                        // (RESPONSE_STATUS false) of the requested severity. The other settings
                        // compare with prevGenId through a subquery of parameters whose previous
                        // row had RESPONSE_STATUS true (first time) or false (otherwise).
                        Long occurrence = reportProfiles.getAsLong("NOTIFY_FOR");
                        if (occurrence == EVERY_OCCURRENCE) 
                        {
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RESPONSE_STATUS"), false, 0));
                            // NOTIFY_ON 2 means both incidents and advisories, and any other value
                            // is matched as a single severity code.
                            criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn.longValue() == 2 ? new Long[]{INCIDENT, ADVISORY}	: new Long[]{notifyOn}, 8);
                        } 
                        else if (prevGenId != null) 
                        {
                                SelectQuery prevData = new SelectQueryImpl(Table.getTable(tableName));
                                Criteria prevCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), prevGenId, 0);
                                if (occurrence == FIRST_TIME_OCCURRENCE) 
                                {
                                    prevCriteria = prevCriteria.and(Column.getColumn(tableName, "RESPONSE_STATUS"), Boolean.valueOf(true), 0);
                                    criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn.longValue() == 2 ? new Long[]{INCIDENT, ADVISORY} : new Long[]{notifyOn}, 8);
                                } else 
                                { prevCriteria = prevCriteria.and(Column.getColumn(tableName, "RESPONSE_STATUS"), Boolean.valueOf(false), 0);
                                    criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn.longValue() == 2 ? new Long[]{INCIDENT, ADVISORY} : new Long[]{notifyOn}, 8);
                                }

                                prevData.setCriteria(prevCriteria);
                                prevData.addSelectColumn(Column.getColumn(tableName, "PARAMETER_ID"));
                                DerivedColumn dc = new DerivedColumn("PARAMETER_ID", prevData);
                                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PARAMETER_ID"), dc, 8));
                        }
                        profileQuery.addJoin(new Join(tableName, "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
                        // Endpoint mail needs a MAIL_ID and ALERT_ENABLED on the profile itself,
                        // so the all-service settings never apply to endpoints.
                        sendMail = reportProfiles.getValue("MAIL_ID") != null && reportProfiles.getAsBoolean("ALERT_ENABLED");
                    }
                } 
                else { 
                	// Service incidents take their settings from the all-service row when it is
                	// active. Only unresolved incidents of the requested severity count, and for
                	// NOTIFY_ON 2 the list {0, 1} holds the ADVISORY and INCIDENT codes.
                	notifyOn = allService ? ((Long) allServiceRow.get("NOTIFY_ON")) : reportProfiles.getAsLong("NOTIFY_ON");
                    criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"), false, 0);
                    criteria = criteria.and(Column.getColumn(tableName, "SEVERITY"), notifyOn.longValue() == 2 ? 
                    		new Long[]{Long.valueOf(SERVICE_PROFILE), Long.valueOf(ENDPOINT_PROFILE)}
                    		: new Long[]{notifyOn}, 8);
                    profileQuery.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "TITLE"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "EVENT_ID"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "USER_IMPACT"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "START_TIME"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "END_TIME"));
                    profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS"));

                    
                    // NOTIFY_FOR 1 keeps incidents with OCCURRENCE_KEY 1, a value of 2 keeps keys
                    // 1 and 2, and 0 adds no limit.
                    Long occurrence = allService ? (Long) allServiceRow.get("NOTIFY_FOR") : ((Long) reportProfiles.getAsLong("NOTIFY_FOR"));
                    if (occurrence == FIRST_TIME_OCCURRENCE) { criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"), FIRST_TIME_OCCURRENCE, 0); }
                    else if (occurrence == FIRST_AND_FINAL_OCCURRENCE) { criteria = criteria.and(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"), new Long[]{FIRST_TIME_OCCURRENCE, FINAL_OCCURRENCE}, 8); }
                    sendMail = allService || reportProfiles.getValue("MAIL_ID") != null && reportProfiles.getAsBoolean("ALERT_ENABLED");
                }
                profileQuery.setCriteria(criteria);
                // A count query runs first, so the profile query runs in full only when rows exist
                // and mail is due.
                if (DBUtil.getQueryResultCount(profileQuery) > 0 && sendMail) 
                {
                    JSONObject mailData = new JSONObject();
                    if (!Boolean.TRUE.equals(reportProfiles.getAsBoolean("INCLUDE_EVENT_DETAILS")) && allService && !((Boolean) allServiceRow.get("INCLUDE_EVENT_DETAILS"))) 
                    {} 
                    alertDataSet = relationalAPI.executeQuery(profileQuery, connection);
                    String row = "";
                    
                    // One table row per result, with cells in detailsColumns order. Null cells
                    // show '-', times use the default admin's zone and pattern, SEVERITY 0 shows
                    // advisory and any other value incident, and the rest are HTML-escaped.
                    while (alertDataSet.next()) {
                        row += "<tr>";
                        for (int i = 0; i < includeColumns.length(); i++) {
                            String value = "";
                            JSONObject col = includeColumns.getJSONObject(i);
                            if (alertDataSet.getValue(col.getString("COLUMN_NAME")) == null) 
                            { value = "-"; } 
                            else 
                            {
                                if (col.getString("COLUMN_NAME").equalsIgnoreCase("START_TIME")
                                        || col.getString("COLUMN_NAME").equalsIgnoreCase("END_TIME")
                                        || col.getString("COLUMN_NAME").equalsIgnoreCase("LAST_UPDATED_TIME")) {
                                    value = sdf.format((Object)alertDataSet.getValue(col.getString("COLUMN_NAME")));
                                } else 
                                if (col.getString("COLUMN_NAME").equalsIgnoreCase("SEVERITY")) {
                                    value = alertDataSet.getAsLong(col.getString("COLUMN_NAME")).equals(0l) ?
                                    									rb.getString("o365.monitoring.health.advisory") :
                                    									rb.getString("o365.monitoring.health.incident") ;
                                } else {
                                    value = StringEscapeUtils.escapeHtml4(alertDataSet.getValue(col.getString("COLUMN_NAME")).toString());
                                }
                            }
                            row = row + "<td>" + value + "</td>";
                        }
                        row += "</tr>";
                    }
                    // PROFILE_TYPE is kept so the mail loop below can pick the header columns and
                    // decide whether the all-service settings apply.
                    mailData.put("PROFILE_TYPE", reportProfiles.getAsLong("MONITOR_REPORT_TYPE"));
                    mailData.put("ROW", row);
                    mailData.put("MAIL_BODY", reportProfiles.getValue("MAIL_BODY"));
                    mailData.put("MAIL_ID", reportProfiles.getValue("MAIL_ID"));
                    mailData.put("MAIL_SUBJECT", reportProfiles.getValue("MAIL_SUBJECT"));
                    mailData.put("REPORT_PROFILE_NAME", reportProfiles.getValue("REPORT_PROFILE_NAME"));
                    
                    // Service profiles under an active all-service alert gather under ALL_SERVICE
                    // for a single mail, and every other profile keeps its own key.
                    if (allService && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(SERVICE_PROFILE))
                    { 
                    	
                    	if (mailContent.containsKey(ALL_SERVICE)) { mailContent.put(ALL_SERVICE, mailContent.get(ALL_SERVICE).put(mailData)); } 
                    	else { mailContent.put(ALL_SERVICE, (new JSONArray()).put(mailData)); }
                    }
                    else 
                    {
                        if (mailContent.containsKey(reportProfileId)) { mailContent.put(reportProfileId, mailContent.get(reportProfileId).put(mailData)); } 
                        else { mailContent.put(reportProfileId, (new JSONArray()).put(mailData)); }
                    }
                }
            }
            // Each key sends one mail. The header row uses the first entry's profile type, and the
            // rows of all entries are appended under it.
            for (Map.Entry<Long, JSONArray> tableData: mailContent.entrySet()) 
            {
                Long key = tableData.getKey();
                JSONArray rows = mailContent.get(key);
                String messageTable = "";
                if (rows.length() > 0) 
                {
                    messageTable = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr>";
                    JSONArray includeColumns = detailsColumns.getJSONArray(rows.getJSONObject(0).getString("PROFILE_TYPE"));
                    for (int i = 0; i < includeColumns.length(); i++) 
                    {
                        JSONObject col = includeColumns.getJSONObject(i);
                        messageTable += "<th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;"
								        		+ "color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">"
								        		+ rb.getString(col.getString("COLUMN_DISPLAY_NAME")) + "</th>";
                    }
                    messageTable += "</tr>";
                    for (int j = 0; j < rows.length(); j++) 
                    {
                        JSONObject tableRow = rows.getJSONObject(j);
                        messageTable += tableRow.getString("ROW");
                    }
                    messageTable += "</table>";
                }
                JSONObject mailParams = rows.getJSONObject(0);
                JSONObject mailProps = new JSONObject();
                // The body is MAIL_BODY, two line breaks, then the table. The grouped service mail
                // takes body, recipients and subject from the all-service settings, while other
                // mails use the first entry's profile values.
                messageTable = (allService && mailParams.getLong("PROFILE_TYPE") == Long.valueOf(SERVICE_PROFILE).longValue() ?
                		(String) allServiceRow.get("MAIL_BODY") : mailParams.getString("MAIL_BODY")) + "<br><br>" + messageTable;
                mailProps.put("TO_ADDRESSES", allService && mailParams.getLong("PROFILE_TYPE") == Long.valueOf(SERVICE_PROFILE).longValue() ?
                		(String) allServiceRow.get("MAIL_ID") : mailParams.getString("MAIL_ID"));
                mailProps.put("SUBJECT", allService && mailParams.getLong("PROFILE_TYPE") == Long.valueOf(SERVICE_PROFILE).longValue() ?
                		(String) allServiceRow.get("MAIL_SUBJECT") : mailParams.getString("MAIL_SUBJECT"));
                mailProps.put("MESSAGE", messageTable);
                mailProps.put("ENABLE_HTML_FORMAT", true);
                MailAction.sendMail(mailProps);
                
                try { 
                	
                	// Usage count per profile name. A failure here is printed and does not stop
                	// the remaining mails.
                	METrackHandler.getInstance().updateMonitoringRow(mailParams.getString("REPORT_PROFILE_NAME"), new com.google.common.base.Function<Row, Row>() {
                		
                		public Row apply(Row row) {
                			
		                    row.set("MAIL_SENT_COUNT", (Long)row.get("MAIL_SENT_COUNT") + 1l);
		                    return row;
		                }
		            	});
                } catch (Exception exec) 
                { exec.printStackTrace(); }
            }
            DBUtil.safeClose(alertDataSet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally { DBUtil.safeClose(connection, reportProfiles); }
    }

    /**
     * Lists the rows of one service's table for a severity and generation into INCIDENT_ARRAY.
     * IS_SERVICE picks the service table (key 0) or the endpoint table (key 1) of the service from
     * getFeatureDetails, and service rows are joined to their incidents, newest update first.
     * Errors are printed and INCIDENT_ARRAY is not set.
     */
    public static void getOverviewIncidentDetails(JSONObject incidentParams) {
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet ds = null;
        JSONArray incidents = new JSONArray();
        try 
        {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            Boolean isService = incidentParams.getBoolean("IS_SERVICE");
            Long severity = incidentParams.getLong("SEVERITY");
            Long genId = incidentParams.getLong("GENERATION_ID");
            String service = incidentParams.getString("O365_SERVICE");
            HashMap serviceVsTables = MonitoringDataHandler.getFeatureDetails();
            String tableName = ((JSONObject)serviceVsTables.get(service)).getString((isService ? SERVICE_PROFILE : ENDPOINT_PROFILE).toString());
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SEVERITY"), severity, 0)
            		.and(Column.getColumn(tableName, "GENERATION_ID"), genId, 0);
            if(incidentParams.get("REPORT_PROFILE_TYPE") == SERVICE_PROFILE ) 
            { criteria =  criteria.and(Column.getColumn(tableName, "O365_SERVICE"), service, 0); }
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            query.setCriteria(criteria);
            if (isService) 
            {
                query.addJoin(new Join(tableName, "O365ServiceIncidents", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
                query.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
            }
            
            ds = relationalAPI.executeQuery(query, connection);
            // Incident times use a fixed yyyy-MM-dd HH:mm:ss pattern followed by ' (UTC)', and
            // missing times become empty strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (ds.next()) 
            {
                JSONObject data = new JSONObject();
                int len = ds.getColumnCount();
                // Every column of the result is copied under its own name, so the joined incident
                // columns sit beside the table's own.
                for (int i = 1; i <= len; i++) 
                {
                	String column = ds.getColumnName(i);
                    if (column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME"))
                    { data.put(column, ds.getValue(column) != null ? sdf.format(ds.getValue(column)) + " (UTC)" : ""); } 
                    else { data.put(column, ds.getValue(column)); }
                }
                incidents.put(data);
            }
            incidentParams.put("INCIDENT_ARRAY", incidents);
        } 
        catch (Exception e) { e.printStackTrace(); } 
        finally { DBUtil.safeClose(connection, ds); }
    }

    /**
     * Saves the logged-in user's column layout for one report profile. COLUMN_DETAILS arrives as a
     * JSON string, and each entry's IS_VISIBLE and COLUMN_INDEX update the user's row for that
     * COLUMN_ID or create one. getProfileColumnDetails reads these rows back under the same user
     * id.
     */
    public static void customizeColumns(JSONObject columnDetails) throws Exception 
    {
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long reportProfileId = columnDetails.getLong("MONITOR_REPORT_PROFILE_ID");
        JSONArray allColumns = new JSONArray(columnDetails.getString("COLUMN_DETAILS"));
        Criteria c = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
        c = c.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"), userId, 0));
        DataObject customColumns = CommonUtil.getPersistence().get("O365MonitorProfileCustomColumns", c);
        for (int i = 0; i < allColumns.length(); i++) 
        {
            JSONObject column = allColumns.getJSONObject(i);
            // Existing rows are matched by COLUMN_ID within the user's fetched rows. Columns
            // absent from the request keep their stored layout.
            Row oldRow = customColumns.getRow("O365MonitorProfileCustomColumns", new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"), 0));
            if (oldRow != null) 
            {
                oldRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                oldRow.set("COLUMN_INDEX", Long.valueOf(column.getLong("COLUMN_INDEX")));
                customColumns.updateRow(oldRow);
            } else 
            {
                Row newRow = new Row("O365MonitorProfileCustomColumns");
                newRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
                newRow.set("USER_ID", userId);
                newRow.set("COLUMN_ID", Long.valueOf(column.getLong("COLUMN_ID")));
                newRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                newRow.set("COLUMN_INDEX", Long.valueOf(column.getLong("COLUMN_INDEX")));
                customColumns.addRow(newRow);
            }
        }
        // One update writes both the changed and the new rows.
        CommonUtil.getPersistence().update(customColumns);
    }

    /**
     * Deletes the user's saved layout for the report profile, so getProfileColumnDetails falls
     * back to the profile's own order and visibility.
     */
    public static void resetcustomizeColumns(JSONObject columnDetails) throws Exception 
    {
        Long userId = AuthUtil.getUserCredential().getUserId();
        Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"), columnDetails.getLong("MONITOR_REPORT_PROFILE_ID"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"), userId, 0));
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Returns the newest update of an event by LAST_UPDATED_TIME, with times as UTC text. An
     * unknown id gives an empty object.
     */
    public static JSONObject getMessageByEventId(String eventId) throws Exception 
    {
        JSONObject incidentDetails = new JSONObject();
        DataObject dObj = CommonUtil.getPersistence().get("O365ServiceIncidents", (Criteria)(new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, 0)));
        if (!dObj.isEmpty()) {
            dObj.sortRows("O365ServiceIncidents", new SortColumn[]{new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false)});
            Iterator it = dObj.getRows("O365ServiceIncidents");
            // Columns are taken from an empty row of the table, so every column appears in the
            // result, null ones included.
            List<String> columns = new Row("O365ServiceIncidents").getColumns();
            Row r = (Row)it.next();
            for (String column: columns) 
            {
                if (column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    incidentDetails.put(column, r.get(column) != null ? sdf.format(r.get(column)) + " (UTC)" : "");
                } else {
                    incidentDetails.put(column, r.get(column));
                }
            }
        }
        return incidentDetails;
    }

    /**
     * Adds the report-profile row from settings when none exists for the id, else updates it.
     * Returns true when the add returned a value or the update succeeded.
     */
    public static Boolean setExportSettings(Long reportProfileId, JSONObject settings) throws Exception {
        settings.put("MONITOR_REPORT_PROFILE_ID", reportProfileId);
        Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
        DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);
        Boolean result = false;
        if (dO.isEmpty()) { if (CommonUtil.addJSONToTable("O365MonitorReportProfiles", "REPORT_PROFILE_ID", settings) != null) { result = true; } } 
        else { if (CommonUtil.updateRow("O365MonitorReportProfiles", crit, settings)) { result = true; } }
        return result;
    }

    /**
     * Turns monitoring off for every tenant. Scheduled tasks linked to a tenant configuration get
     * ADMIN_STATUS disabled, and ENABLED is set false on every tenant configuration row, since
     * that update carries no criteria.
     */
    public static void disableMonitoring() throws Exception 

    {
        UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
        updateQuery.addJoin(new Join("Scheduled_Task", "O365MonitorTenantConfiguration", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
        CommonUtil.getPersistence().update(updateQuery);
        UpdateQuery updateTenant = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateTenant.setUpdateColumn("ENABLED", false);
        CommonUtil.getPersistence().update(updateTenant);
    }

    /**
     * Returns the user's zone offset from GMT in whole minutes. It is built from raw offsets, so
     * daylight saving is not included. GMT's raw offset is zero, so subtracting it changes
     * nothing. Example: a zone at +05:30 has a raw offset of 19800000 ms, giving 330.
     */
    public static int getOffsetInMintes() {
        // The zone comes from the logged-in user's date format, the same one used to print report
        // dates.
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
        TimeZone tt = TimeZone.getTimeZone("GMT");
        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        rawOffset -= srawOffset;
        // Integer division keeps the sign, for example -19800000 / 60000 = -330.
        return rawOffset / 60000;
    }
    
    /**
     * Subquery of the PARAMETER_IDs chosen for a report profile. sendRealTimeAlert uses it as the
     * value of a type-8 criterion on a table's PARAMETER_ID.
     */
    public static DerivedColumn getParameters(Long reportProfileId) 
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsParameters"));
        sq.addJoin(new Join("O365MonitorProfileVsParameters", "o365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0));
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"));
        DerivedColumn dc = new DerivedColumn("PARAMETER_ID", sq);
        return dc;
    }
}
