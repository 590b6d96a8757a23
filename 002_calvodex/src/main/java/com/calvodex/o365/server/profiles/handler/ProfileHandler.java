package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler
{

	public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" },\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";
	public static Long allAlertProfileId = null;
	static JSONObject tableColumns = null;
	private static Logger logger;
	private static ProfilesTaskPool profileThreadPool;
	/**
	 * The static block loads the table-column map, creates the task pool and caches the ALL_ALERT
	 * profile id. A failure here is only logged, so any of these fields may remain null.
	 */
	static
	{
		logger = Logger.getLogger("O365Logger");
		try
		{
			tableColumns = new JSONObject(columnDetails);
			profileThreadPool = new ProfilesTaskPool();
			allAlertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns null when no report profile matches or the lookup fails.
	 */
	public static Long getProfileId(Long reportProfileId)
	{
		Long profileId = null;
		try
		{
			Row r = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)).getFirstRow("O365ReportProfiles");
			profileId = (Long) r.get("PROFILE_ID");
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}

		return profileId;
	}

	/**
	 * Unlike getProfileId, this returns 0 rather than null when nothing matches.
	 */
	public static Long getReportProfileId(Long profileId)
	{
		Long reportProfileId = 0L;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			Row r = CommonUtil.getPersistence().get("O365ReportProfiles", criteria).getFirstRow("O365ReportProfiles");
			reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return reportProfileId;
	}

	public static void getProfiles(JSONObject profiles) throws Exception{
		getProfiles(profiles,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	public static void getProfiles(JSONObject profiles , ADSResourceBundle rb) throws Exception
	{

		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

		Join profileJoin = new Join("O365ReportProfiles","O365ProfileDetails", new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		query.addJoin(profileJoin);

		List<String> columnsList = new ArrayList<>();
		for (String column : (List<String>) new Row("O365ReportProfiles").getColumns())
		{
			query.addSelectColumn(Column.getColumn("O365ReportProfiles", column, column));
			columnsList.add(column);
		}
		for (String column : (List<String>) new Row("O365ProfileDetails").getColumns())
		{
			if (!columnsList.contains(column))
			{
				query.addSelectColumn(Column.getColumn("O365ProfileDetails", column));
			}
			else
			{
				// A detail column whose name clashes with one of O365ReportProfiles is aliased
				// with a "1" suffix, so both values stay in the result.
				query.addSelectColumn(Column.getColumn("O365ProfileDetails", column,column+"1"));
			}
		}

		JSONArray profileArray = new JSONArray();
		// PROFILE_TYPE wins when present. Otherwise IS_ALERT picks between the alert and audit
		// profile types.
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profiles.optLong("PROFILE_TYPE",(profiles.optBoolean("IS_ALERT")? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE)), QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "IS_TEMPORARY"), false, QueryConstants.EQUAL));
		JSONObject navigation = profiles.has("NAVIGATION") ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
		if (profiles.has("O365_ACCOUNT_ID"))
		{
			Long accId = profiles.getLong("O365_ACCOUNT_ID");
			Criteria crit = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
			c = c.and(crit);
			// Anyone other than the default admin sees only two kinds of profile. The first is a
			// delegated report profile that is also in the LHS menu rows having a null USER_ID.
			// The second is any profile the user created. The profiles JSON must then carry
			// USER_ID, or getLong throws.
			if (!authObject.isDefaultAdmin)
			{
				SelectQuery defaultProfilesQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
				defaultProfilesQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, QueryConstants.EQUAL));
				defaultProfilesQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
				DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS",defaultProfilesQuery);

				Criteria createdCriteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), profiles.getLong("USER_ID"), QueryConstants.EQUAL);
				Criteria userSpecified = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
				userSpecified = userSpecified.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),defaultReportProfileIds, 8));
				userSpecified = userSpecified.or(createdCriteria);
				c = c.and(userSpecified);
			}
		}
		LicenseManager.getInstance();
		if (!LicenseManager.allowAllServices)
		{
			//Audit services are restricted only when the license does not allow all services
			HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
			// The license narrows the result only when it lists AUDIT services without "ALL". A
			// module with no AUDIT entry is not filtered here.
			if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL"))
			{
				c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
			}
		}
		// Rows whose detail PROFILE_ID is in the auth object's deprectedProfileIds are left out.
		// Report profiles with no detail row are kept through the null match, since the join type
		// passed above is 1.
		c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), HDTAuthHandler.getAuthObject().deprectedProfileIds.toArray(), 9).or(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),null,QueryConstants.EQUAL)));
		if (profiles.has("O365_SERVICE"))
		{
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), profiles.optString("O365_SERVICE"), QueryConstants.EQUAL));
		}
		if (profiles.has("PROFILE_ID"))
		{
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.optLong("PROFILE_ID"), QueryConstants.EQUAL));
		}
		if (profiles.has("ENABLED"))
		{
			c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), profiles.optBoolean("ENABLED"), QueryConstants.EQUAL));
		}
		if (profiles.has("SEARCH_PROFILE_NAME"))
		{
			c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), profiles.opt("SEARCH_PROFILE_NAME"), 12, false));
		}
		query.setCriteria(c);
		int totalCount  = DBUtil.getQueryResultCount(query);
		int startCount 	= 1;
		int recPerPage = navigation.has("RECORDS_PER_PAGE") ? navigation.getInt("RECORDS_PER_PAGE") : 25;
		int maxPageNav 		= totalCount /recPerPage;
		int pageNav = navigation.has("PAGE_NAVIGATION") ? navigation.getInt("PAGE_NAVIGATION") : 1;
		// When PAGE_NAVIGATION is -1 or past the end, it is clamped to the last page. With 60 rows
		// and 25 per page, maxPageNav is 2 and the remainder is 10, so it becomes page 3. With 50
		// rows it stays at page 2. A RECORDS_PER_PAGE of 0 throws ArithmeticException on the
		// division above.
		if (pageNav == -1 || pageNav > maxPageNav)
		{
			pageNav = ( (totalCount %recPerPage) ==  0 )? maxPageNav : (maxPageNav + 1);
		}
		// With no rows, or fewer rows than one page, maxPageNav is 0 and the clamp can give 0, so
		// the page is raised to 1.
		if (pageNav == 0)
		{
			pageNav = 1;
		}
		// The start row is 1-based. Page 3 at 25 per page starts at 1 + 75 - 25 = 51. With no rows
		// it is 0, and END_COUNT is reported as 0 as well.
		startCount = (totalCount==0) ? 0 : (startCount + ((recPerPage*pageNav)-recPerPage));
		query.setRange(new Range(startCount,recPerPage));
		if(profiles.has("SORT_COLUMN")) {
			JSONObject sortColumn = profiles.getJSONObject("SORT_COLUMN");
			query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.getString("TABLE_NAME"),sortColumn.getString("COLUMN_NAME")),sortColumn.optBoolean("IS_ASCENDING")));
		}else {
			query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "MODIFIED_TIME"), false));
		}
		// The REPORT_PROFILE_ID tie-breaker keeps the paging order stable when the primary sort
		// values are equal.
		query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), true));
		DataObject reportprofiles = CommonUtil.getPersistence().get(query);		
		reportprofiles.sortRows("O365ReportProfiles", new SortColumn[]{});
		SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID",RoleHandler.getDefaultAdminUserId()));
		int endCount = 0;
		for (Iterator<Row> it = reportprofiles.getRows("O365ReportProfiles"); it.hasNext();)
		{
			Row r = it.next();
			List<String> columns = r.getColumns();
			JSONObject profile = new JSONObject();
			for (String column : columns)
			{
				if(column.equals("MODIFIED_TIME")) {
					// MODIFIED_TIME is formatted in the requesting user's time zone, falling back
					// to the default admin's.
					profile.put(column, format.format(r.get(column)));
				}else {
					profile.put(column, r.get(column));
				}				
				if(column.equalsIgnoreCase("ENABLED")) {
					profile.put("DISABLED", ! (Boolean)r.get(column));
				}
				// For users other than the default admin, ACTIONS_NOT_ALLOWED is set on profiles
				// they did not create. It is never set for the default admin.
				if(column.equalsIgnoreCase("CREATED_BY") && !RoleHandler.getDefaultAdminUserId().equals(profiles.getLong("USER_ID")) ) {
					profile.put("ACTIONS_NOT_ALLOWED", !r.get(column).equals(profiles.getLong("USER_ID")));
				}				
			}
			c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL);
			// The detail row is looked up per profile. A profile without a detail row makes r null
			// here, and getColumns then throws.
			r = reportprofiles.getRow("O365ProfileDetails", c);
			List<String> auditDetails = r.getColumns();
			for (String column : auditDetails)
			{
				if(!column.equalsIgnoreCase("description")){
					if(column.equals("SERVICE_DISPLAY_NAME") || column.equals("DISPLAY_NAME") || column.equals("CATEGORY_DISPLAY_NAME") ){
						// These columns hold resource-bundle keys and are localized through rb.
						// Every other column is copied as it is.
						profile.put(column, rb.getString((String)r.get(column)));
					}else{
						profile.put(column, r.get(column));
					}
				}
			}			
			profileArray.put(profile);
			endCount++;
		}		
		profiles.put("PROFILES", profileArray);
		navigation.put("START_COUNT", startCount);
		// END_COUNT is the 1-based index of the last row returned on this page. For example,
		// starting at 51 with 10 rows gives 60.
		navigation.put("END_COUNT", (endCount != 0) ? startCount + endCount - 1 : endCount );
		navigation.put("TOTAL_COUNT", totalCount);
		navigation.put("PAGE_NAVIGATION", pageNav);
		profiles.put("NAVIGATION", navigation);
	}


	/**
	 * Copies only the non-null columns of the first detail row into auditProps. When there is no
	 * row, auditProps is left unchanged.
	 */
	public static void getProfileClassification(Long profileId, JSONObject auditProps)
	{
		Criteria c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try
		{
			DataObject auditDetails = CommonUtil.getPersistence().get("O365ProfileDetails", c);
			if (!auditDetails.isEmpty())
			{
				Row r = auditDetails.getFirstRow("O365ProfileDetails");
				List<String> columns = r.getColumns();
				for (String column : columns)
				{
					if (r.get(column) != null)
					{
						auditProps.put(column, r.get(column));
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}


	/**
	 * A thread can be started only once. A NEW pool is filled and then started, and a TERMINATED
	 * one is replaced by a fresh pool. When the thread is BLOCKED, no branch matches, so the
	 * profile is not queued.
	 */
	public static void addProfileToQueue(JSONObject auditProps)
	{
		try
		{
			// The state checks and the queue handoff are not synchronized, so concurrent callers
			// can observe the same state.
			if (profileThreadPool.getState() == Thread.State.NEW)
			{
				profileThreadPool.addProfileToQueue(auditProps);
				profileThreadPool.start();
			}
			else if (profileThreadPool.getState() == Thread.State.RUNNABLE || (profileThreadPool.getState() == Thread.State.WAITING || profileThreadPool.getState() == Thread.State.TIMED_WAITING))
			{
				profileThreadPool.addProfileToQueue(auditProps);
			}
			else if (profileThreadPool.getState() == Thread.State.TERMINATED)
			{
				profileThreadPool = new ProfilesTaskPool();
				profileThreadPool.addProfileToQueue(auditProps);
				profileThreadPool.start();
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Takes the newest successful generation, by highest AUDIT_GENERATION_ID, that has a
	 * NEXT_START_TIME. Its time is rendered in UTC inside a [DateTime] cast expression.
	 */
	public static void getExecutionStartTime(JSONObject auditProps)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, 1));
			DataObject auditGenDetail = CommonUtil.getPersistence().get("O365ProfileGenerationDetails", c);
			auditGenDetail.sortRows("O365ProfileGenerationDetails", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), false) });
			Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
			if (genRow != null && genRow.get("NEXT_START_TIME") != null)
			{
				// The pattern uses a 24-hour HH together with an AM/PM marker.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
				sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
				Date startDate = new Date((Long) genRow.get("NEXT_START_TIME"));
				auditProps.put("NEXT_START_TIME", genRow.get("NEXT_START_TIME"));
				auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Records a "Started" generation row. The returned AUDIT_GENERATION_ID is read back from the
	 * row after it is added, and it is null if the add fails.
	 */
	public static Long addProfileExecutionDetails(JSONObject auditProps)
	{
		Long id = null;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("O365ProfileGenerationDetails");

			r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
			r.set("AUDIT_STATUS", "Started");
			r.set("O365_ACCOUNT_ID", auditProps.get("O365_ACCOUNT_ID"));
			r.set("PROFILE_ID", auditProps.get("PROFILE_ID"));
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);
			id = (Long) r.get("AUDIT_GENERATION_ID");
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return id;
	}
	
	/**
	 * Returns the base-table mapping row for the profile, or null when there is none or the read
	 * fails.
	 */
	public static Row getBaseTableRow(Long profileId)
	{
		Row baseTableRow = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_BASE_TABLE"), true, QueryConstants.EQUAL));
			DataObject tableObj = CommonUtil.getPersistenceLite().get("O365ProfileVsTables", c);
			baseTableRow = tableObj.getRow("O365ProfileVsTables");
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while getting basetable for profile id -> "+profileId, ex);
		}
		return baseTableRow;
	}
}
