/*
 * Manages audit, alert and content report profiles in O365ReportProfiles and the tables tied to
 * it: profile details, LHS menu rows, rules and conditions, views, custom columns, targets,
 * callers, actions, alert settings and schedules. Readers flatten joined rows into JSON, translate
 * display keys through an ADSResourceBundle and page results through a NAVIGATION object.
 * addReportProfile and populateDefaultProfiles call fillGeneratedValues before any row copies the
 * new REPORT_PROFILE_ID. The static initializer sets shared state: the target column map, the task
 * pool and the ALL_ALERT id. Generation rows opened by addProfileExecutionDetails are closed by
 * updateNextStartDate, and only its SUCCESS rows feed getExecutionStartTime.
 */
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
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import org.json.JSONException;

public class ProfileHandler
{

	/**
	 * JSON text describing each target kind (MAILBOX, USERS, GROUPS). For each kind it names the
	 * columns that hold the user name and UPN, or the display name and email for groups, and the
	 * delete flag column. Under BASE_TABLE it gives the REPORT_NAME looked up in O365Reports,
	 * whose latest generation limits which rows the pickers list. It is parsed once into
	 * tableColumns.
	 */
	public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" },\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";
	/**
	 * ID of the profile details row named ALL_ALERT, resolved once in the static initializer. If
	 * that lookup throws, the error is logged and the field stays null.
	 */
	public static Long allAlertProfileId = null;
	/**
	 * Parsed form of columnDetails, read by getAccountUsers and getMailboxes. Local variables of
	 * the same name in those methods and in getColumnAttributeMap shadow it, so inside those
	 * blocks the name refers to a local list or array.
	 */
	static JSONObject tableColumns = null;
	private static Logger logger;
	/**
	 * The single background worker that takes queued profiles. It is created here but started only
	 * by the first addProfileToQueue call, and it is replaced there once its thread has
	 * terminated. Reads and swaps of this field happen under the class lock in that method.
	 */
	private static ProfilesTaskPool profileThreadPool;
	/**
	 * Runs once at class load. The logger is assigned before the try so the catch can log. The
	 * steps inside share one try, so a failure in an earlier step skips the later ones and leaves
	 * their fields null. For example, a parse failure of columnDetails would leave both the pool
	 * and allAlertProfileId unset.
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
	 * Maps a report profile to the PROFILE_ID of its details row. Any exception in the lookup is
	 * logged and null is returned, so callers must read null as either not found or failed.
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
	 * Reverse of getProfileId(Long): returns the REPORT_PROFILE_ID of the first report profile
	 * that uses the given PROFILE_ID. Unlike that method it returns 0L, not null, when the lookup
	 * fails. When several report profiles share the PROFILE_ID, only the first row's id comes
	 * back.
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

	/**
	 * Convenience overload that uses the current user's default resource bundle for display names.
	 */
	public static void getProfiles(JSONObject profiles) throws Exception{
		getProfiles(profiles,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Lists report profiles of one type for one page and writes the result back into the request
	 * object. PROFILES gets one JSON object per report profile, merged with its details row.
	 * NAVIGATION gets START_COUNT, END_COUNT, TOTAL_COUNT and the clamped PAGE_NAVIGATION. USER_ID
	 * must be present, because the per-row permission check reads it with getLong. Filters come
	 * from the optional keys O365_ACCOUNT_ID, O365_SERVICE, PROFILE_ID, ENABLED and
	 * SEARCH_PROFILE_NAME, plus the license and deprecated-profile rules.
	 */
	public static void getProfiles(JSONObject profiles , ADSResourceBundle rb) throws Exception
	{

		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

		Join profileJoin = new Join("O365ReportProfiles","O365ProfileDetails", new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		query.addJoin(profileJoin);

		List<String> columnsList = new ArrayList<>();
		// Selects every O365ReportProfiles column under its own name and records the names, so
		// that clashing details columns can be renamed below.
		for (String column : (List<String>) new Row("O365ReportProfiles").getColumns())
		{
			query.addSelectColumn(Column.getColumn("O365ReportProfiles", column, column));
			columnsList.add(column);
		}
		// Details columns whose names also exist in O365ReportProfiles, such as PROFILE_ID, are
		// selected under the name plus 1. PROFILE_ID becomes PROFILE_ID1, so the two values do not
		// collide in the result.
		for (String column : (List<String>) new Row("O365ProfileDetails").getColumns())
		{
			if (!columnsList.contains(column))
			{
				query.addSelectColumn(Column.getColumn("O365ProfileDetails", column));
			}
			else
			{
				query.addSelectColumn(Column.getColumn("O365ProfileDetails", column,column+"1"));
			}
		}

		JSONArray profileArray = new JSONArray();
		// Profile type: an explicit PROFILE_TYPE wins. Otherwise IS_ALERT true selects
		// ALERT_PROFILE and anything else selects AUDIT_PROFILE. Temporary profiles are excluded,
		// which is why convertTempProfileToPermanent clears IS_TEMPORARY to make a profile visible
		// here.
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profiles.optLong("PROFILE_TYPE",(profiles.optBoolean("IS_ALERT")? ProfileConstants.ALERT_PROFILE : ProfileConstants.AUDIT_PROFILE)), QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "IS_TEMPORARY"), false, QueryConstants.EQUAL));
		// Without a NAVIGATION object the request is treated as page 1 of 25 rows.
		JSONObject navigation = profiles.has("NAVIGATION") ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
		// The account filter applies only when O365_ACCOUNT_ID is given. Only in that case are
		// non-default admins restricted to delegated and self-created profiles.
		if (profiles.has("O365_ACCOUNT_ID"))
		{
			Long accId = profiles.getLong("O365_ACCOUNT_ID");
			Criteria crit = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
			c = c.and(crit);
			if (!authObject.isDefaultAdmin)
			{
				// Subquery of REPORT_PROFILE_IDs from LHS menu rows with a null USER_ID.
				// createAuditLHSRow leaves USER_ID unset when it is handed a DataObject, as
				// populateDefaultProfiles does.
				SelectQuery defaultProfilesQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
				defaultProfilesQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, QueryConstants.EQUAL));
				defaultProfilesQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
				DerivedColumn defaultReportProfileIds = new DerivedColumn("DEFAULT_REPORT_PROFILE_IDS",defaultProfilesQuery);

				// Visible set for a delegated user. REPORT_PROFILE_ID is tested against the auth
				// object's delegated report profile list and against the shared-menu subquery.
				// That pair is then or-ed with the profiles the caller created, giving (delegated
				// and shared) or created-by-caller.
				Criteria createdCriteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), profiles.getLong("USER_ID"), QueryConstants.EQUAL);
				Criteria userSpecified = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
				userSpecified = userSpecified.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),defaultReportProfileIds, 8));
				userSpecified = userSpecified.or(createdCriteria);
				c = c.and(userSpecified);
			}
		}
		// getInstance is called before the static allowAllServices and moduleVsService fields are
		// read.
		LicenseManager.getInstance();
		if (!LicenseManager.allowAllServices)
		{
			//Audit services are restricted only when the license does not allow all services
			HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
			// When AUDIT lists specific services, only details rows of those services pass. With
			// no AUDIT entry, or with ALL in it, no service filter is added here.
			if (moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL"))
			{
				c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
			}
		}
		// Applies the auth object's deprectedProfileIds list to the details PROFILE_ID and ors it
		// with a null details PROFILE_ID. As a result, report profiles without a details row are
		// not dropped by this test.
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
		// All criteria are set before counting, so TOTAL_COUNT matches the filtered rows rather
		// than the whole table.
		query.setCriteria(c);
		int totalCount  = DBUtil.getQueryResultCount(query);
		int startCount 	= 1;
		// A RECORDS_PER_PAGE of 0 makes the division below throw ArithmeticException, which
		// propagates to the caller because this method does not catch it.
		int recPerPage = navigation.has("RECORDS_PER_PAGE") ? navigation.getInt("RECORDS_PER_PAGE") : 25;
		int maxPageNav 		= totalCount /recPerPage;
		int pageNav = navigation.has("PAGE_NAVIGATION") ? navigation.getInt("PAGE_NAVIGATION") : 1;
		// Clamps the page: -1, or a page past the end, moves to the last page. Example with 60
		// rows and 25 per page: maxPageNav is 2, and a request for page 5 gives 60 % 25 = 10, not
		// 0, so page 3. With 50 rows, -1 gives 50 % 25 = 0, so page 2.
		if (pageNav == -1 || pageNav > maxPageNav)
		{
			pageNav = ( (totalCount %recPerPage) ==  0 )? maxPageNav : (maxPageNav + 1);
		}
		// With no rows, maxPageNav is 0 and the clamp above yields 0. It is lifted to 1 here, so
		// PAGE_NAVIGATION is never reported as page 0.
		if (pageNav == 0)
		{
			pageNav = 1;
		}
		// 1-based row offset: page 3 at 25 per page gives 1 + 75 - 25 = 51. An empty result
		// reports a start of 0.
		startCount = (totalCount==0) ? 0 : (startCount + ((recPerPage*pageNav)-recPerPage));
		query.setRange(new Range(startCount,recPerPage));
		// SORT_COLUMN takes TABLE_NAME and COLUMN_NAME as given, with IS_ASCENDING defaulting to
		// false. Without SORT_COLUMN the newest MODIFIED_TIME comes first. The REPORT_PROFILE_ID
		// tie-breaker added afterwards keeps rows with equal primary values in a fixed order, so
		// they do not move between pages.
		if(profiles.has("SORT_COLUMN")) {
			JSONObject sortColumn = profiles.getJSONObject("SORT_COLUMN");
			query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.getString("TABLE_NAME"),sortColumn.getString("COLUMN_NAME")),sortColumn.optBoolean("IS_ASCENDING")));
		}else {
			query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "MODIFIED_TIME"), false));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), true));
		DataObject reportprofiles = CommonUtil.getPersistence().get(query);		
		reportprofiles.sortRows("O365ReportProfiles", new SortColumn[]{});
		// Formats MODIFIED_TIME in the time zone of the requesting user, falling back to the
		// default admin when USER_ID is absent.
		SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID",RoleHandler.getDefaultAdminUserId()));
		int endCount = 0;
		for (Iterator<Row> it = reportprofiles.getRows("O365ReportProfiles"); it.hasNext();)
		{
			Row r = it.next();
			List<String> columns = r.getColumns();
			JSONObject profile = new JSONObject();
			for (String column : columns)
			{
				// Only MODIFIED_TIME is formatted; other timestamps such as CREATED_TIME pass
				// through as the stored values.
				if(column.equals("MODIFIED_TIME")) {
					profile.put(column, format.format(r.get(column)));
				}else {
					profile.put(column, r.get(column));
				}				
				// DISABLED is added as the negation of ENABLED. A null ENABLED would fail the
				// unboxing.
				if(column.equalsIgnoreCase("ENABLED")) {
					profile.put("DISABLED", ! (Boolean)r.get(column));
				}
				// ACTIONS_NOT_ALLOWED is set only for callers other than the default admin, and it
				// is true when someone else created the profile. For the default admin the key is
				// absent.
				if(column.equalsIgnoreCase("CREATED_BY") && !RoleHandler.getDefaultAdminUserId().equals(profiles.getLong("USER_ID")) ) {
					profile.put("ACTIONS_NOT_ALLOWED", !r.get(column).equals(profiles.getLong("USER_ID")));
				}				
			}
			// The details row for this profile is taken from the same fetched DataObject by
			// PROFILE_ID. Reusing c is harmless, because the query's criteria were already
			// applied.
			c = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL);
			r = reportprofiles.getRow("O365ProfileDetails", c);
			List<String> auditDetails = r.getColumns();
			for (String column : auditDetails)
			{
				// DESCRIPTION is skipped. The three display-name columns hold resource keys, which
				// are translated through rb. Other details columns overwrite same-named keys
				// copied from the profile row.
				if(!column.equalsIgnoreCase("description")){
					if(column.equals("SERVICE_DISPLAY_NAME") || column.equals("DISPLAY_NAME") || column.equals("CATEGORY_DISPLAY_NAME") ){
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
		// END_COUNT is the last 1-based row number on the page: a start of 51 with 10 rows gives
		// 51 + 10 - 1 = 60. An empty page reports 0.
		navigation.put("END_COUNT", (endCount != 0) ? startCount + endCount - 1 : endCount );
		navigation.put("TOTAL_COUNT", totalCount);
		navigation.put("PAGE_NAVIGATION", pageNav);
		profiles.put("NAVIGATION", navigation);
	}


	/**
	 * Copies the non-null columns of the profile's details row into auditProps; where a column is
	 * null, the existing key is left untouched. Nothing happens when the row is missing, and
	 * errors are only logged.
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
	 * one is replaced by a fresh pool. In any other state, including BLOCKED, the profile is
	 * added to the running pool's queue.
	 */
	public static void addProfileToQueue(JSONObject auditProps)
	{
		try
		{
			// The state check and the queue handoff are synchronized on this class, so concurrent
			// callers see one consistent state.
			synchronized (ProfileHandler.class)
			{
			Thread.State state = profileThreadPool.getState();
			if (state == Thread.State.NEW)
			{
				profileThreadPool.addProfileToQueue(auditProps);
				profileThreadPool.start();
			}
			else if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING))
			{
				profileThreadPool.addProfileToQueue(auditProps);
			}
			else if (state == Thread.State.TERMINATED)
			{
				profileThreadPool = new ProfilesTaskPool();
				profileThreadPool.addProfileToQueue(auditProps);
				profileThreadPool.start();
			}
			}
		}
		catch (Exception ex)
		{
			// Failures are only logged, so the caller gets no signal that the profile was not
			// queued.
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Puts the resume point of the account's last successful run into auditProps. NEXT_START_TIME
	 * is stored as epoch millis, and START_TIME as a ([DateTime]'...') text fragment in UTC. A
	 * missing O365_ACCOUNT_ID or PROFILE_ID, like any other error, is logged and leaves auditProps
	 * unchanged.
	 */
	public static void getExecutionStartTime(JSONObject auditProps)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), QueryConstants.EQUAL));
			// Only rows that updateNextStartDate marked SUCCESS qualify. A run that ended with an
			// error message stores that message as its status, so its row is not used as a resume
			// point.
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, 1));
			DataObject auditGenDetail = CommonUtil.getPersistence().get("O365ProfileGenerationDetails", c);
			// Sorting by AUDIT_GENERATION_ID descending puts the newest generation first, and
			// getRow then takes that first row.
			auditGenDetail.sortRows("O365ProfileGenerationDetails", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), false) });
			Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
			if (genRow != null && genRow.get("NEXT_START_TIME") != null)
			{
				// The pattern uses a 12-hour hh together with an AM/PM marker.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
				// UTC keeps the text independent of the server's time zone. A NEXT_START_TIME of 0
				// becomes ([DateTime]'01/01/1970 12:00:00 AM') with a leading space, in an English
				// locale.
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
	 * Opens a generation row with status Started for the account and profile in auditProps. It
	 * returns the generated AUDIT_GENERATION_ID, which updateNextStartDate later uses to close the
	 * row. The id is read from r after add, so this relies on add filling the generated value into
	 * the row. Any failure is logged and null is returned.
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
	 * Returns the profile's base table row from O365ProfileVsTables, the first row flagged
	 * IS_BASE_TABLE, or null when the lookup fails.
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

	/**
	 * Builds the table and column attribute details of a profile.
	 * @param profileId id of the profile
	 * @param props map to fill; a new one is created when null
	 * @return props with TABLE_DETAILS set
	 */
	public static JSONObject getColumnAttributeMap(Long profileId, JSONObject props)
	{
		try {
			
			if(props==null)
			{
				props= new JSONObject();
			}

			// Only tables flagged IS_GATHERING are described, sorted by PRIORITY ascending.
			// EVENT_DATE_COLUMN is a single key in props, so a later table in this order
			// overwrites an earlier table's value.
			Criteria c= new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			c= c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), true, QueryConstants.EQUAL));
			DataObject tableObj= CommonUtil.getPersistence().get("O365ProfileVsTables", c);
			JSONObject tableMap = new JSONObject();
			tableObj.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
			if(!tableObj.isEmpty())
			{
				Iterator<Row> it =tableObj.getRows("O365ProfileVsTables");
				while (it.hasNext()) {
					Row row = it.next();
					// For each table, the profile's column mappings are restricted to that table
					// and fetched together with their column details and attribute rows in one
					// call.
					c= new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
					c= c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), QueryConstants.EQUAL));
					// Without ES enabled, columns of the listed COLUMN_TYPE values are excluded
					// from the mapping.
					if(!ProductHandler.isESEnabled) {
						c=c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"),new Object[] {1300,1301,2601,2602}, QueryConstants.NOT_IN));
					}
					List<String> tableList = new ArrayList<String>();
					tableList.add("O365ProfileVsColumns");
					tableList.add("O365ProfileColumnDetails");
					tableList.add("O365AttributeDetails");		
					DataObject dObj= CommonUtil.getPersistence().get(tableList, c);
					if(!dObj.isEmpty())
					{
						JSONObject columnDetails= new JSONObject();
						JSONObject columnTypeDetails= new JSONObject();
						ArrayList<String>  uniqueAttribs= new ArrayList<String>();
						ArrayList<String>  tableColumns= new ArrayList<String>();
						JSONObject map= new JSONObject();
						// Ordering by UNIQUE_COLUMN_INDEX sets the order of UNIQUE_ATTRIBUTES.
						dObj.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true)});
						Iterator<Row> columns= dObj.getRows("O365ProfileVsColumns");
						while (columns.hasNext()) {
							Row colR = columns.next();
							// Each mapping row points at its column details by COLUMN_ID and at
							// its attribute by ATTRIB_ID. Both are looked up in the fetched
							// DataObject rather than queried again.
							Row r= dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), QueryConstants.EQUAL));
							String attribName= (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), QueryConstants.EQUAL)).get("ATTRIB_NAME");
							// The flags are null-checked before the cast, so a null UNIQUE_COLUMN
							// or EVENT_DATE_COLUMN counts as false.
							if(colR.get("UNIQUE_COLUMN")!=null &&  (boolean)colR.get("UNIQUE_COLUMN"))
							{
								uniqueAttribs.add(attribName);
							}
							if(colR.get("EVENT_DATE_COLUMN")!=null &&  (boolean)colR.get("EVENT_DATE_COLUMN"))
							{
								props.put("EVENT_DATE_COLUMN",attribName);
							}
							// COLUMN_DETAILS maps each DB column name to its attribute name, and
							// COLUMN_TYPE_DETAILS maps it to its type. The column equal to the
							// table's KEY_COLUMN also supplies KEY_ATTRIBUTE.
							columnDetails.put((String)r.get("COLUMN_NAME"), attribName);

							if(r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN")))
							{
								map.put("KEY_ATTRIBUTE", attribName);
							}
							columnTypeDetails.put((String)r.get("COLUMN_NAME"), r.get("COLUMN_TYPE"));

						}

						// TABLE_COLUMNS lists every column defined for the table in
						// O365ProfileColumnDetails, not only the ones this profile maps, so it can
						// be longer than COLUMN_DETAILS.
						DataObject allColumnsObj = CommonUtil.getPersistenceLite().get("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), (String) row.get("TABLE_NAME"),QueryConstants.EQUAL, false));
						Iterator columnsIt = allColumnsObj.getRows("O365ProfileColumnDetails");
						while(columnsIt.hasNext()){
							Row columnRow = (Row) columnsIt.next();
							tableColumns.add((String) columnRow.get("COLUMN_NAME"));
						}

						// Casting to Object selects JSONObject.put(String, Object) rather than the
						// Collection overload, so the ArrayList is passed as the value itself.
						map.put("TABLE_COLUMNS", (Object) tableColumns);
						map.put("COLUMN_TYPE_DETAILS", columnTypeDetails);
						map.put("COLUMN_DETAILS", columnDetails);
						map.put("UNIQUE_ATTRIBUTES", (Object) uniqueAttribs);
						map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
						map.put("TABLE_INDEX_NAME", row.get("TABLE_INDEX_NAME"));

						// A gathering table with no mapped columns gets no entry in TABLE_DETAILS.
						tableMap.put((String)row.get("TABLE_NAME"), map);
					}

				}
				
			}
			// TABLE_DETAILS is set even when it is empty. An exception before this point is
			// logged, and props is returned without it.
			props.put("TABLE_DETAILS", tableMap);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"test",e);
		}
		return props ;

	}

	

	
	
	/**
	 * Records the end of one audit generation: the next start time, the status and the end time.
	 * Unless the run was triggered by a report, it also copies that status to the account's audit
	 * configuration.
	 */
	public static void updateNextStartDate(Long generationId,Long eventStartDate,Long lastEventDate,JSONObject auditProps,NativeException ne) throws Exception
	{
		// The generation row created by addProfileExecutionDetails is reloaded by its id.
		// eventStartDate becomes the NEXT_START_TIME that getExecutionStartTime hands to the next
		// run.
		DataObject auditGenRow =CommonUtil.getPersistence().get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
		Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
		genRow.set("NEXT_START_TIME",eventStartDate);
		
		// An error message from the native call replaces the status text and is also copied into
		// auditProps. Any other outcome, including a NativeException without an error message, is
		// recorded as SUCCESS.
		if(ne!=null && ne.getErrorMessage() != null) {
			String errorMessage = ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE");
			auditProps.put("NATIVE_ERROR_MESSAGE",errorMessage);
			genRow.set("AUDIT_STATUS", errorMessage);
		}
		else {
			genRow.set("AUDIT_STATUS", "SUCCESS");
		}
		genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
		auditGenRow.updateRow(genRow);
		CommonUtil.getPersistence().update(auditGenRow);
		
		// Report-triggered runs leave the account's last audit time unchanged. The configuration
		// takes the generation row's status set above.
		if(!auditProps.has("TRIGGERED_BY_REPORT"))
		{
			// Every O365AuditConfiguration row of the generation's account gets the current time
			// and this run's status.
			UpdateQuery update= new UpdateQueryImpl("O365AuditConfiguration");
			Criteria c=new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), genRow.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			update.setCriteria(c);
			update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
			update.setUpdateColumn("LAST_AUDIT_STATUS", genRow.get("AUDIT_STATUS"));
			
			CommonUtil.getPersistence().update(update);
		}
	}
	
	/**
	 * Method to add a report profile.
	 */
	public static JSONObject addReportProfile(JSONObject profileDetails)throws Exception 
	{
		// Resolves the acting user, and that user's bundle, from the current credential.
		Long userId = AuthUtil.getUserCredential().getUserId();
		return addReportProfile(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}
	

	/**
	 * Method to add a report profile.
	 */
	public static JSONObject addReportProfile(JSONObject profileDetails, ADSResourceBundle rb, Long userId)throws Exception 
	{
        JSONObject profile= new JSONObject();
        // Duplicate check by REPORT_PROFILE_NAME and PROFILE_TYPE across all accounts. When
        // nothing matches, the same empty DataObject becomes the container for the new profile,
        // schedule, menu and rule rows.
        Criteria c= new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME"), QueryConstants.EQUAL,false);
        c=c.and(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", c);
        if(dObj.isEmpty())
        {
            Row r= new Row("O365ReportProfiles");
            List<String> columns=r.getColumns();
            // Server-side values override anything the caller sent: both timestamps are set to
            // now, and a new profile starts enabled.
            profileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("ENABLED", true);
            // When PROFILE_ID is given it is parsed from its string form. Otherwise it is resolved
            // from PROFILE_NAME through getProfileId(String).
            if(profileDetails.has("PROFILE_ID"))
            {
            	profileDetails.put("PROFILE_ID", Long.parseLong(profileDetails.getString("PROFILE_ID")));
            }
            else {
            	profileDetails.put("PROFILE_ID", ProfileHandler.getProfileId(profileDetails.getString("PROFILE_NAME")));
			}
            profileDetails.put("CREATED_BY", userId);
            profileDetails.put("MODIFIED_BY", userId);
            profileDetails.put("PROFILE_TYPE", profileDetails.get("PROFILE_TYPE"));
            
            // ALL_TARGET and ALL_CALLER are true exactly when the TARGETS or CALLERS lists are
            // absent. The lists themselves are stored at the end of the method.
            if(profileDetails.has("TARGETS"))
            {
            	profileDetails.put("ALL_TARGET", false);
            }
            else {
            	profileDetails.put("ALL_TARGET", true);
			}
            if(profileDetails.has("CALLERS"))
            {
            	profileDetails.put("ALL_CALLER", false);
            }
            else {
            	profileDetails.put("ALL_CALLER", true);
			}
            // Copies every request key that names an O365ReportProfiles column, except
            // REPORT_PROFILE_ID, which must come from generation.
            for(String column:columns)
            {
            	if(!column.equalsIgnoreCase("REPORT_PROFILE_ID") && profileDetails.has(column)) {
            		r.set(column,profileDetails.opt(column));
            	}
            }
            // The schedule name is the prefix, the profile name and the current millis, cut to 250
            // characters; a profile named Weekly gets mailcontent_Weekly_ followed by the millis.
            // populateScheduleTables adds the Schedule rows into dObj, and the profile points at
            // that Schedule row's SCHEDULE_ID.
            if(profileDetails.has("SCHEDULE_DETAILS"))
            {
                JSONObject scd =  profileDetails.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                String scheduleName="mailcontent_"+profileDetails.getString("REPORT_PROFILE_NAME")+"_"+System.currentTimeMillis(); 
                scd.put("SCHEDULE_NAME", scheduleName.length()>250?scheduleName.substring(0, 250):scheduleName);
                scd.put("DESCRIPTION", profileDetails.getString("REPORT_PROFILE_NAME"));
                SchedulerUtil.populateScheduleTables(scd, dObj);
                r.set("SCHEDULE_ID", dObj.getFirstRow("Schedule").get("SCHEDULE_ID"));
            }
            dObj.addRow(r);
        	// Assigns the generated REPORT_PROFILE_ID, and any schedule ids, now. This must happen
        	// before the menu row, the rule rows and the later read copy the id; without it they
        	// would carry no id.
        	CommonUtil.getPersistence().fillGeneratedValues(dObj);
            // With SKIP_LHS, no menu row is built and this first write is skipped. The profile is
            // still written by the update that follows the rules.
            if(!profileDetails.optBoolean("SKIP_LHS",false)) {
	            // The four-argument overload passes no DataObject, so all menu rows are read from
	            // the database and USER_ID is set from CREATED_BY. The null priority is used only
	            // when the category group has no parent menu.
	            Row lhsRow = createAuditLHSRow(r,profileDetails.optString("CATEGORY_GROUP"),null,false);
	            if(lhsRow!=null) {
	            	dObj.addRow(lhsRow);
	            }
	            CommonUtil.getPersistence().update(dObj);
            }
            Long reportProfileId =(Long) r.get("REPORT_PROFILE_ID");
            // The id is stored back into profileDetails before addRulesForReportProfile runs,
            // because that method reads REPORT_PROFILE_ID from there.
            profileDetails.put("REPORT_PROFILE_ID",reportProfileId);
            profile.put("REPORT_PROFILE_ID",reportProfileId);
            // Alert settings, action parameter rows and the default view are collected here and
            // added in one call after the profile itself is written.
            DataObject actionObj = new WritableDataObject();
            // Either flag creates an alert settings row from the matching request keys and hands
            // MAIL_TEMPLATES, possibly null, to manageConfiguredTemplates for the SEARCH kind.
            // Otherwise null is passed for that kind.
            if(profileDetails.optBoolean("IS_ALERT") || profileDetails.optBoolean("EMAIL_ALERT"))
            {
            	Row alertRow =  new Row("O365AlertProfileSettings");
            	for(String key : alertRow.getColumns()) {
					if(profileDetails.has(key)) {
						alertRow.set(key, profileDetails.get(key));
					}
				}
            	actionObj.addRow(alertRow);
            	NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, profileDetails.optJSONArray("MAIL_TEMPLATES"));
            }
            else
            {
            	NotificationTemplateHandler.manageConfiguredTemplates("SEARCH", reportProfileId, null);
            }
            if(profileDetails.has("O365_ACTIONS"))
            {
            	// O365_ACTIONS arrives as a JSON array in string form. Each element is an action
            	// id, stored as an enabled parameter row.
            	JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
                for (int i = 0; i < actions.length(); i++) 
                {
                    Row row =  new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID",reportProfileId);
                    row.set("ACTION_ID", actions.getLong(i));
                    row.set("ENABLED", true);
                    actionObj.addRow(row);
                }
            }
            if(profileDetails.has("RULES")) {
            	addRulesForReportProfile(profileDetails, dObj);
            }
            // Second write of dObj, which now also holds any rule, condition and link rows.
            CommonUtil.getPersistence().update(dObj);
            // Every new profile gets a default view with VIEW_TYPE -1, owned by the creating user
            // and given a localized name. getCustomViews and getViewDetailsIfAvail treat -1 as the
            // default view.
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", -1l);
            actionObj.addRow(viewRow);
            CommonUtil.getPersistence().add(actionObj);
            
            DataObject target = new WritableDataObject();
            List<String> tablesList= new ArrayList<String>();
            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");
            // TARGETS and CALLERS are JSON arrays in string form. Each element must carry PK,
            // UNIQUE_DISPLAY_VALUE and TARGET_TYPE, which are stored as OBJECT_ID,
            // USER_PRINCIPAL_NAME and OBJECT_TYPE in the matching table.
            for(String tableName : tablesList) {
                String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget")?"TARGETS":"CALLERS";
	            if(profileDetails.has(idType))
	            {
	            	JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
	            	
	    			for(int i=0 ; i<targetArray.length() ; i++) {
	    				Row targetRow = new Row(tableName);
	    				JSONObject targteObj = targetArray.getJSONObject(i);
	    				targetRow.set("REPORT_PROFILE_ID", reportProfileId);
	    				targetRow.set("OBJECT_ID", targteObj.getString("PK"));
	    				targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("UNIQUE_DISPLAY_VALUE"));
	    				targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));
	    				target.addRow(targetRow);
	    			}
	            }
            }
            CommonUtil.getPersistence().add(target);
        }
        else
        {
        	// A same-named profile of the same type stops the method before anything is written.
        	throw new Exception("Name already exists");
        }
        // Drops the cached auth object of the logged-in user, whose id is read again from the
        // credential rather than taken from userId.
        HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
        return profile;
	}

    /**
     * Updates an existing report profile from the request, together with its menu row, rules,
     * action parameters and alert settings. The request must carry REPORT_PROFILE_ID, USER_ID and
     * CATEGORY_GROUP, which are read with getters that throw when a key is absent. The permission
     * check uses USER_ID from the request, while MODIFIED_BY comes from the credential.
     */
    public static JSONObject editReportProfile(JSONObject profileDetails) throws Exception
    {
        JSONObject profile = new JSONObject();

        // Duplicate test on name, type and account. It is evaluated in memory against the whole
        // profile table loaded just below.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), 0));
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), 0));
        // Both tables are loaded without criteria: all profiles for the duplicate test, and all
        // menu rows for a rename.
        DataObject tableObj = CommonUtil.getPersistence().get("O365ReportProfiles", (Criteria) null);
        DataObject dObjlhs = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
        Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0)
                .and(new Criteria(Column.getColumn("O365ReportProfiles","CREATED_BY"), profileDetails.getLong("USER_ID"), 0));
        // Only the profile's creator or the default admin may edit it
        if(CommonUtil.getPersistenceLite().get("O365ReportProfiles",criteria).isEmpty() && !RoleHandler.getDefaultAdminUserId().equals(profileDetails.getLong("USER_ID")))
        {
            throw new IllegalAccessException("o365.admin.profiles.actions_not_allowed");
        }
        // The Profile Not Found branch is taken when the profile table has no rows.
        if (!tableObj.isEmpty()) {
            Row duplicateRow = tableObj.getRow("O365ReportProfiles", c);
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
            // A match with the same REPORT_PROFILE_ID is the profile itself, so keeping the
            // current name is allowed.
            if (duplicateRow != null && !duplicateRow.get("REPORT_PROFILE_ID").equals(reportProfileId)) {
                throw new Exception("Name already exists");
            }

            // One query fetches the profile with its details and its whole rule chain (rules,
            // conditions, values), so RuleUtil can work on the existing rule rows in dObj.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
            Row r = dObj.getFirstRow("O365ReportProfiles");
            r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            // The menu row comes from the in-memory copy loaded above. It is changed only when the
            // name changes.
            Row r1 = dObjlhs.getRow("O365ProfileLHSPanelMenus",
                    new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            List<String> columns = r.getColumns();
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            Long userId = AuthUtil.getUserCredential().getUserId();
            profileDetails.put("MODIFIED_BY", userId);
            // ALL_TARGET and ALL_CALLER are recomputed on each edit from whether TARGETS and
            // CALLERS are present.
            profileDetails.put("ALL_TARGET", !profileDetails.has("TARGETS"));
            profileDetails.put("ALL_CALLER", !profileDetails.has("CALLERS"));
            Boolean menuNameUpdate =false;
            for (String column : columns) {
                if (profileDetails.has(column)) {
                    if(column.equalsIgnoreCase("REPORT_PROFILE_NAME")){
                        menuNameUpdate =true;
                        r1.set("MENU_NAME", profileDetails.get(column));
                        r1.set("MENU_DISPLAY_NAME", profileDetails.get(column));
                    }
                    // JSONObject.NULL is turned into null, so a caller can clear a column by
                    // sending JSON null.
                    r.set(column, profileDetails.get(column) == JSONObject.NULL ? null : profileDetails.get(column));
                }
            }
            // RULE_NAME is set to the profile name before profileDetails is passed to RuleUtil.
            profileDetails.put("RULE_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            // When no rule rows exist yet, the rule built by RuleUtil is linked to the profile
            // through a new O365ReportProfileRules row that takes the first O365Rules row's id.
            if (profileDetails.has("RULES")) {
                if (dObj.containsTable("O365Rules")) {
                    RuleUtil.updateFilterToRuleDO(profileDetails, profileDetails.getJSONArray("RULES"), dObj);
                }
                else {
                    RuleUtil.updateFilterToRuleDO(profileDetails, profileDetails.getJSONArray("RULES"), dObj);
                    Row profRule = new Row("O365ReportProfileRules");
                    profRule.set("RULE_ID", dObj.getFirstRow("O365Rules").get("RULE_ID"));
                    profRule.set("REPORT_PROFILE_ID", reportProfileId);
                    profRule.set("CUSTOM_RULE_FIELDS_ID_MAP", "t");
                    dObj.addRow(profRule);
                }
            }
            // REPORT_PROFILE_VERSION goes up by one per edit, so version 3 becomes 4, and the new
            // value is echoed in profileDetails. toString lets any numeric type be parsed.
            Long profileVersion = Long.parseLong(r.get("REPORT_PROFILE_VERSION").toString()) + 1L;
            r.set("REPORT_PROFILE_VERSION", profileVersion);
            profileDetails.put("REPORT_PROFILE_VERSION", profileVersion);
            // createAuditLHSRow, given this DataObject and isEdit true, reloads the profile's menu
            // row and resets its name, priority, link and parent fields. It leaves USER_ID as it
            // was.
            dObj.updateRow(createAuditLHSRow(dObj,r,profileDetails.getString("CATEGORY_GROUP"),null,true));
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
            // The separately loaded menu table is written only when the name changed.
            if(menuNameUpdate) {
                dObjlhs.updateRow(r1);
                CommonUtil.getPersistence().update(dObjlhs);
            }
            // Action parameters are replaced wholesale: the profile's existing rows are deleted in
            // memory, the new list is added, and one update applies both.
            if(profileDetails.has("O365_ACTIONS")){
                JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
                DataObject actionObj = CommonUtil.getPersistence().get("O365ReportProfileVsParameters", new Criteria(Column.getColumn("O365ReportProfileVsParameters","REPORT_PROFILE_ID"),reportProfileId,0));
                actionObj.deleteRows("O365ReportProfileVsParameters", (Criteria) null);
                for(int i=0;i<actions.length();i++){
                    Row row = new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID",reportProfileId);
                    row.set("ACTION_ID",actions.getLong(i));
                    row.set("ENABLED",true);
                    actionObj.addRow(row);
                }
                CommonUtil.getPersistence().update(actionObj);
            }
            // For alert profiles, only the settings columns present in the request are updated.
            // MAIL_TEMPLATES goes to manageConfiguredTemplates for the ALERT kind, and EMAIL_ALERT
            // false passes null instead.
            if(profileDetails.optBoolean("IS_ALERT")){
                Row alertRow = new Row("O365AlertProfileSettings");
                UpdateQuery up = new UpdateQueryImpl("O365AlertProfileSettings");
                up.setCriteria(new Criteria(Column.getColumn("O365AlertProfileSettings","REPORT_PROFILE_ID"),reportProfileId,0));
                for(String key: alertRow.getColumns()){
                    if(profileDetails.has(key)){
                        up.setUpdateColumn(key,profileDetails.get(key));
                    }
                }
                CommonUtil.getPersistence().update(up);
                if(profileDetails.optBoolean("EMAIL_ALERT")){
                    NotificationTemplateHandler.manageConfiguredTemplates("ALERT",reportProfileId,profileDetails.getJSONArray("MAIL_TEMPLATES"));
                }else{
                    NotificationTemplateHandler.manageConfiguredTemplates("ALERT",reportProfileId,null);
                }
            }
            HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
            // The returned object is empty. The method's changes show through profileDetails,
            // which it fills with MODIFIED_TIME, the version and the target and caller flags.
            return profile;
        }
        else {
            throw new Exception("Profile Not Found");
        }
    }

    /**
     * Copies RECIPIENT_TYPE_DETAILS from the account's mailboxes onto the given users, matching
     * USER_PRINCIPAL_NAME to MAILBOX_UPN while ignoring case. The array is changed in place and
     * returned. Users without a mailbox keep their previous value, and on error the array comes
     * back partly or wholly unchanged.
     */
    public static JSONArray updateRecipientTypes(JSONArray users, Long accountId)
    {
        DataSet dataSet = null;
        Connection connection = null;

        try
        {
            // Every user must have USER_PRINCIPAL_NAME. The names form the array compared with
            // MAILBOX_UPN in a single query.
            String[] list = new String[users.length()];
            for(int i=0;i<users.length();i++){
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");
            }

            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8));

            String[] columnList = {"OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS"};

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            query.setCriteria(crit);

            RelationalAPI relationalAPI =  RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            if (dataSet.next())
            {
                // Each result row is compared with every user, so the work grows with the number
                // of mailboxes times the number of users.
                do
                {
                    for(int i=0;i<users.length();i++) {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME").equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) {
                            users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                }while (dataSet.next());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            // The data set and the connection are closed in separate try blocks, so a failure
            // closing one still lets the other close.
            if (dataSet != null)
            {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }

            if (connection != null)
            {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }

        return users;
    }

    /**
     * Counts rows of tableName with the given join and criteria. The counted column is GROUP_ID
     * for the groups table, whose name is compared ignoring case, and OBJECT_ID otherwise. Returns
     * null on failure, and callers then unbox the result with intValue.
     */
    public static Long getCount(String tableName, Join join, Criteria crit)
    {
        Long count = null;
        try{
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, tableName.equalsIgnoreCase("O365groups") ? "GROUP_ID" : "OBJECT_ID"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);
            count = (long) ReportHandler.getQueryResultCount(countQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return count;
    }

    /**
     * Writes one activity row for each profile id that still exists, so it must run before the
     * profiles are deleted; unknown ids produce no row. CATEGORY_ID follows PROFILE_TYPE and stays
     * unset for other types. The technician name comes from the current credential.
     */
    private static void updateAuditAlertActivities(Long[] ids, JSONObject activity) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        DataObject dataObject = CommonUtil.getPersistence().get("O365ReportProfiles", c);

        if(!dataObject.isEmpty()){
            Iterator<Row> iterator = dataObject.getRows("O365ReportProfiles");
            DataObject activityDO = CommonUtil.getPersistence().constructDataObject();
            Row reportProfile;
            while (iterator.hasNext()){
                reportProfile = iterator.next();
                Row activityRow = new Row("O365HDTActivityDetails");
                activityRow.set("TARGET", reportProfile.get("REPORT_PROFILE_NAME"));
                activityRow.set("ACTIVITY_TYPE_ID", activity.getString("ACTIVITY_TYPE_ID"));
                activityRow.set("STATUS", activity.getString("STATUS"));
                activityRow.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                activityRow.set("TECHNICIAN_NAME",AuthUtil.getUserCredential().getLoginName());
                if (reportProfile.get("O365_ACCOUNT_ID") != null) {
                    activityRow.set("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) reportProfile.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                }
                if (ProfileConstants.AUDIT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
                } else if (ProfileConstants.ALERT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
                } else if (ProfileConstants.CONTENT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
                }
                activityRow.set("CLIENT_IP", activity.opt("CLIENT_IP"));
                activityDO.addRow(activityRow);
            }
            CommonUtil.getPersistence().update(activityDO);
        }
    }

    /**
     * Records an enable or disable activity for each profile, then sets ENABLED on all of them in
     * one update. enable must not be null, because it is unboxed. Disabling also calls
     * disableSchedulers for the whole AUDIT module rather than per profile. The returned object is
     * empty.
     */
    public static JSONObject enableDisableProfiles(JSONArray profileIds, Boolean enable) throws Exception {
        JSONObject activity = new JSONObject();
        activity.put("ACTIVITY_TYPE_ID", enable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
        activity.put("STATUS", "o365.admin.report_profiles.success_update");
        activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
        Long[] ids = new Long[profileIds.length()];
        for(int i=0;i<profileIds.length();i++){
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
        updateQuery.setUpdateColumn("ENABLED",enable);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        if(!enable){
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT);
        }
        return new JSONObject();
    }

    /**
     * The order matters. The activity rows need the profile names, and the schedule delete reads
     * SCHEDULE_ID from the profile rows, so both run before the profiles are deleted.
     * removeEmptySchedules then runs for the AUDIT module.
     */
    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception
    {
        Long[] ids = new Long[profileIds.length()];
        for(int i=0;i<profileIds.length();i++){
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        deleteProfileSchedulers(ids);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        CommonUtil.getPersistence().delete(c);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.AUDIT);
    }

    /**
     * Deletes the Schedule rows referenced by the given profiles, chosen through a subquery on
     * their SCHEDULE_ID. Errors are logged and not rethrown, so deleteProfiles goes on to delete
     * the profiles anyway.
     */
    public static void deleteProfileSchedulers(Long[] ids)
    {
        try{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
            sq.addSelectColumn(Column.getColumn("O365ReportProfiles","SCHEDULE_ID"));
            sq.setCriteria(c);

            DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", sq);
            Criteria deleteCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), dc, 8);
            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.setCriteria(deleteCrit);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Creates the default profiles for an Office 365 account, using the product's default locale.
     *
     * @param userId Id of the user who does this task.
     * @param o365AccountId Id of O365 account, for which default profiles should be created.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId) throws Exception
    {
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        // A missing DEFAULT_LOCALE, or one that starts with --, falls back to en_US.
        if(locale == null || locale.startsWith("--"))
        {
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        }
        else
        {
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale)));
        }
    }

    /**
     * Creates one report profile per O365DefaultAuditProfiles row for the account, in PRIORITY
     * order, each with its menu row. Where the default row defines them, it also creates rules
     * with a filtered default view, alert settings and action parameters. All rows build up in one
     * DataObject that the final update writes. Errors are logged, not thrown.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId, ADSResourceBundle rb) {
        Connection connection = null;
        DataSet dataset = null;

        try{
            // Without a full license and without an AUDIT module, no default profiles are created.
            if (!LicenseManager.getInstance().allowAllServices && !LicenseManager.getInstance().moduleVsService.containsKey("AUDIT"))
            {
                return;
            }
            List<String> tableList = new ArrayList<String>();
            tableList.add("O365ProfileDetails");
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");

            // The actions table is optional in the fetch, so default profiles without actions are
            // still returned.
            List<String> optTableList = new ArrayList<String>();
            optTableList.add("O365DefaultProfileVsActions");

            Criteria crit = null;
            // Integrated products limit default profiles to the services the license lists for
            // AUDIT. Otherwise the criteria stay null and every default profile is read.
            if(ProductHandler.isIntegratedProduct)
            {
                Column column = Column.getColumn("O365ProfileDetails","O365_SERVICE");
                crit = new Criteria(column, LicenseManager.getInstance().moduleVsService.get("AUDIT").toArray(),Criteria.IN, false);
            }
            
            DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
            dobj.sortRows("O365DefaultAuditProfiles",new SortColumn[]{new SortColumn("O365DefaultAuditProfiles","PRIORITY",true)});
            Date tN = new Date();
            Timestamp timeNow = new Timestamp(tN.getTime());
            Iterator<Row> defProfileRows = dobj.getRows("O365DefaultAuditProfiles");
            while(defProfileRows.hasNext()){
                Row defProfileRow = defProfileRows.next();

                Row profileRow = new Row("O365ReportProfiles");
                List<String> profileColNames = defProfileRow.getColumns();
                Integer priority = (Integer) defProfileRow.get("PRIORITY");
                for(String profileColName : profileColNames){
                    // Columns are copied by name, so default-profile columns must match
                    // O365ReportProfiles columns. The skipped ones are the default row's own id,
                    // which must be regenerated, and values that are handled separately below.
                    if(profileColName.equalsIgnoreCase("REPORT_PROFILE_ID") ||
                       profileColName.equalsIgnoreCase("VIEW_FILTER") ||
                       profileColName.equalsIgnoreCase("VIEW_NAME") ||
                       profileColName.equalsIgnoreCase("CATEGORY_GROUP") ||
                       profileColName.equalsIgnoreCase("ALERT_MESSAGE") ||
                       profileColName.equalsIgnoreCase("SEVERITY") ||
                       profileColName.equalsIgnoreCase("PRIORITY")){
                        continue;
                    } else {
                        if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                            // The name and description are stored as resource keys in the default
                            // table and written as translated text.
                            profileRow.set(profileColName,rb.getString((String) defProfileRow.get(profileColName)));
                        }else{
                            profileRow.set(profileColName,defProfileRow.get(profileColName));
                        }
                    }
                }
                profileRow.set("CREATED_TIME",timeNow);
                profileRow.set("MODIFIED_TIME",timeNow);
                profileRow.set("CREATED_BY",userId);
                profileRow.set("MODIFIED_BY",userId);
                profileRow.set("O365_ACCOUNT_ID",o365AccountId);
                dobj.addRow(profileRow);
                // Runs on each pass, so this profile's REPORT_PROFILE_ID exists before the menu,
                // rule, view, alert and action rows copy it.
                CommonUtil.getPersistence().fillGeneratedValues(dobj);
                // Passing dobj makes createAuditLHSRow treat the menu as a default one and leave
                // USER_ID unset. The default row's priority is used when its category group has no
                // parent menu.
                dobj.addRow(createAuditLHSRow(dobj,profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority, false));
                Long reportProfileId = ((Long)profileRow.get("REPORT_PROFILE_ID"));
                // VIEW_FILTER is a JSON array of rules. It becomes the profile's rules and also a
                // default view (VIEW_TYPE -1) that carries the same filter.
                if(defProfileRow.get("VIEW_FILTER") != null){
                    JSONObject profileDetails = new JSONObject();
                    profileDetails.put("REPORT_PROFILE_ID",reportProfileId);
                    profileDetails.put("REPORT_PROFILE_NAME",profileRow.get("REPORT_PROFILE_NAME"));
                    profileDetails.put("RULES",new JSONArray(defProfileRow.get("VIEW_FILTER").toString()));
                    addRulesForReportProfile(profileDetails,dobj);

                    Row customViewRow = new Row("O365ReportProfileCustomView");
                    customViewRow.set("VIEW_NAME",rb.getString((String) defProfileRow.get("VIEW_NAME")));
                    customViewRow.set("VIEW_FILTER",defProfileRow.get("VIEW_FILTER"));
                    customViewRow.set("USER_ID",userId);
                    customViewRow.set("REPORT_PROFILE_ID",reportProfileId);
                    customViewRow.set("VIEW_TYPE",-1L);
                    dobj.addRow(customViewRow);
                }
                // profile type 2 is an alert profile and needs its alert settings row
                if(((Long)defProfileRow.get("PROFILE_TYPE")).longValue() == 2L) {
                    Row alertSettingsRow = new Row("O365AlertProfileSettings");
                    alertSettingsRow.set("REPORT_PROFILE_ID", reportProfileId);
                    // A missing ALERT_MESSAGE falls back to the generic alert message key, and a
                    // missing SEVERITY falls back to 1.
                    if (defProfileRow.get("ALERT_MESSAGE") != null) {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString((String) defProfileRow.get("ALERT_MESSAGE")));
                    } else {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString("o365.alert.default_alert_message"));
                    }
                    if (defProfileRow.get("SEVERITY") != null) {
                        alertSettingsRow.set("SEVERITY", defProfileRow.get("SEVERITY"));
                    } else {
                        alertSettingsRow.set("SEVERITY", 1L);
                    }
                    dobj.addRow(alertSettingsRow);
                }

                // Actions are matched by the default profile's own id and copied with only
                // REPORT_PROFILE_ID swapped for the new one.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions",new Criteria(Column.getColumn("O365DefaultProfileVsActions","REPORT_PROFILE_ID"),defProfileRow.get("REPORT_PROFILE_ID"),Criteria.EQUAL));
                while(defProfileActionRows.hasNext()){
                    Row defProfileActionRow = defProfileActionRows.next();
                    Row profileActionRow = new Row("O365ReportProfileVsParameters");
                    List<String> profileActionColNames = defProfileActionRow.getColumns();
                    for(String profileActionColName : profileActionColNames){
                        if(profileActionColName.equalsIgnoreCase("REPORT_PROFILE_ID")){
                            profileActionRow.set("REPORT_PROFILE_ID",reportProfileId);
                        }else{
                            profileActionRow.set(profileActionColName,defProfileActionRow.get(profileActionColName));
                        }
                    }
                    dobj.addRow(profileActionRow);
                }
            }
            // Everything built above is written by this single update; an exception earlier in the
            // loop skips it.
            CommonUtil.getPersistence().update(dobj);

        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }finally{
            DBUtil.safeClose(connection,dataset);
        }
    }
    /**
     * Builds a menu row without a DataObject, so menus are read from the database and USER_ID is
     * set from the profile's CREATED_BY.
     */
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority, Boolean isEdit){
        return createAuditLHSRow(null,profileDetails, catGroup, priority, isEdit);
    }
    /**
     * Builds the LHS panel menu row for a report profile, or reloads it when isEdit is true. The
     * row is placed under the menu whose CATEGORY_GROUP is catGroup, one step above that parent's
     * highest child priority, and its link is chosen by profile type. The row is returned, not
     * stored; callers add or update it. Errors are logged, and the return value may then be null
     * or partly filled.
     */
    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority, Boolean isEdit){
        Row r = null;
        try
        {
            // A DataObject from the caller marks a default or edited menu, and for those USER_ID
            // is not set here.
            Boolean isDefault = (dataObject != null);
            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"),catGroup, Criteria.EQUAL);
            if(dataObject == null){
                dataObject = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
            }else if(!dataObject.containsTable("O365ProfileLHSPanelMenus")) {
                // The merge changes the caller's DataObject, which then holds every menu row.
                dataObject.merge(CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",  (Criteria) null));
            }
            // Descending PRIORITY makes getRow return the highest-priority match first.
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[] { sort });
            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus",c);
            Long parentMenuId = (parentRow != null)?(Long)parentRow.get("MENU_ID"):null;
            // Example: if the parent's children have priorities 7, 5 and 3, the first match is 7
            // and the new row gets 8. A parent with no children gives 0, so the new row gets 1.
            // With no parent, the passed priority plus one is used.
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, Criteria.EQUAL));
            Integer highestPriority = ((parentMenuId == null)? priority : ((highestPri != null)?(Integer) highestPri.get("PRIORITY"):0));
            // toString lets PROFILE_TYPE be stored as an Integer, a Long or a String.
            Long profileType = Long.parseLong(profileDetails.get("PROFILE_TYPE").toString());


            if(isEdit) {
                DataObject dObj = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"),profileDetails.get("REPORT_PROFILE_ID"),Criteria.EQUAL));
                r = dObj.getFirstRow("O365ProfileLHSPanelMenus");
            }else{
                r = new Row("O365ProfileLHSPanelMenus");
            }
            r.set("MENU_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY",highestPriority + 1);
            r.set("REPORT_PROFILE_ID",profileDetails.get("REPORT_PROFILE_ID"));
            // The absolute value is compared, so a negative type links the same way as its
            // positive counterpart. A type that matches none of the three leaves LINK_TO unset.
            if ((Math.abs(profileType.longValue()) == ProfileConstants.AUDIT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"audit.viewProfile");
            }
            else if ((Math.abs(profileType.longValue()) == ProfileConstants.ALERT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"alert.viewAlert");
            }
            else if ((Math.abs(profileType.longValue()) == ProfileConstants.CONTENT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"security.viewProfile");
            }

            if(!isDefault) {
                r.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // TAB_ID comes from the parent menu, or otherwise from the first menu row in the
            // descending priority order.
            r.set("TAB_ID",((parentRow != null)?parentRow.get("TAB_ID"):dataObject.getFirstRow("O365ProfileLHSPanelMenus").get("TAB_ID")));
            r.set("PARENT_MENU_ID",parentMenuId);
            r.set("PROFILE_TYPE",profileType);
            r.set("PROFILE_ID",profileDetails.get("PROFILE_ID"));
            r.set("O365_ACCOUNT_ID",profileDetails.get("O365_ACCOUNT_ID"));
        }
        catch (Exception e)
        {
            logger.info ("Error occurred during createAuditLHSRow");
            logger.info ("profileDetails:" + profileDetails.toString());
            logger.info ("catGroup:" + catGroup);
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return r;
    }

    public static JSONObject getProfileDetails(JSONObject profileDetails) throws Exception {

        return getProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Loads one report profile and its details row into profileDetails, adds export settings and
     * configured rules, and applies the license check. Details columns overwrite same-named
     * profile columns, and DESCRIPTION is skipped.
     */
    public static JSONObject getProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
		ArrayList tables = new ArrayList();
		tables.add("O365ProfileDetails");
		tables.add("O365ReportProfiles");
		DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
		Row r = profileObj.getFirstRow("O365ReportProfiles");
		for(String column : r.getColumns()){
			if(column.equalsIgnoreCase("ENABLED")){
				profileDetails.put("DISABLED",(Boolean)r.get(column) == false);
			}
			profileDetails.put(column,r.get(column));
		}

		r = profileObj.getFirstRow("O365ProfileDetails");
		for(String column : r.getColumns()){
           if(column.equalsIgnoreCase("DESCRIPTION")) {
               continue;
           }
           else if(column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")){
                profileDetails.put(column,rb.getString((String)r.get(column)));
            }else{
                profileDetails.put(column,r.get(column));
            }
		}
		ProfileExportHandler.getCustomExportSettings(profileDetails);

		// When the license reports an error for this service, the profile is shown as disabled
		// with status and promotion text. The ALL_ALERT service with an AUDIT module is exempt and
		// returns with only its rules added.
		JSONObject errorObject = LicenseManager.getInstance().getErrorObject("AUDIT", "PROFESSIONAL", profileDetails.getString("O365_SERVICE"));
		if(errorObject.optString("ERROR_MESSAGE",null) != null){
            if(profileDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_ALERT") && LicenseManager.getInstance().moduleVsService.containsKey("AUDIT")){
                setConfiguredRules(profileDetails,rb);
                return profileDetails;
            }
			profileDetails.put("lSTATUS",rb.handleGetObject(errorObject.getString("ERROR_MESSAGE"),new String[]{LicenseManager.getInstance().licenseName}));
			profileDetails.put("PROMOTION_URL",errorObject.getString("PROMOTION_URL"));
			profileDetails.put("PROMOTION_TEXT",errorObject.getString("PROMOTION_TEXT"));
			profileDetails.put("ENABLED",false);
		}
		setConfiguredRules(profileDetails,rb);
		return profileDetails;
	}

    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes){
            return getProfileClassification(profiles,profileTypes, HDTAuthHandler.getDefaultADSResourceBundle());
        }
    /**
     * Lists default-enabled profile details grouped by service, for selection lists. Each service
     * key holds its categories, ALL_SERVICES lists the services in first-seen order, and
     * ALL_CATEGORIES lists each DISPLAY_NAME key once. profiles limits PROFILE_ID and profileTypes
     * limits PROFILE_BASE_TYPE. The license and deprecated-profile rules apply as in getProfiles.
     */
    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes,ADSResourceBundle rb){
		JSONObject auditDetails = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileDetails"));
		List<Column> columns = new ArrayList<>();
		columns.add(Column.getColumn("O365ProfileDetails","PROFILE_ID"));
		columns.add(Column.getColumn("O365ProfileDetails","CATEGORY_GROUP"));
		columns.add(Column.getColumn("O365ProfileDetails","DISPLAY_NAME"));
		columns.add(Column.getColumn("O365ProfileDetails","O365_SERVICE"));
		columns.add(Column.getColumn("O365ProfileDetails","SERVICE_DISPLAY_NAME"));
		columns.add(Column.getColumn("O365ProfileDetails","PRIORITY"));
		// Grouping on every selected column removes duplicate rows from the query.
		GroupByClause gr = new GroupByClause(columns);
		query.addSelectColumns(columns);
		query.setGroupByClause(gr);

		Criteria c = null;
		if(profileTypes != null && profileTypes.size() > 0){
			c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),profileTypes.toArray(),Criteria.IN);
		}else{
			c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),0l,5);
		}
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, Criteria.EQUAL));

		if(profiles != null && profiles.size() > 0){
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),profiles.toArray(),Criteria.IN));
		}
		
        if(!LicenseManager.getInstance().allowAllServices && LicenseManager.getInstance().moduleVsService.containsKey("AUDIT") && !LicenseManager.getInstance().moduleVsService.get("AUDIT").contains("ALL")){
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"),LicenseManager.getInstance().moduleVsService.get("AUDIT").toArray(),Criteria.IN));
        }

		Criteria delgCrit = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),HDTAuthHandler.getAuthObject().deprectedProfileIds.toArray(),Criteria.NOT_IN);
		delgCrit =  delgCrit.or(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),null,Criteria.EQUAL));
		c = c.and(delgCrit);
		// Rows arrive ordered by PRIORITY and then by service, which sets the order of each
		// category list.
		query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails","PRIORITY"),true));
		query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails","O365_SERVICE"),true,false));
		query.setCriteria(c);
		RelationalAPI rpi = RelationalAPI.getInstance();
		Connection con = null;
		DataSet ds = null;
		try
		{
			con = rpi.getConnection();
			ds = rpi.executeQuery(query, con);
			JSONArray services = new JSONArray();
			JSONArray allCategories = new JSONArray();
			ArrayList catList = new ArrayList();
			while(ds.next()){
				String service = ds.getValue("O365_SERVICE").toString();
				if(!auditDetails.has(service)){
					// The service label key is built from the lowercased service value, so a value
					// SVC looks up o365.audit.service_name.svc.
					services.put(new JSONObject().put("CLIENT_VALUE",rb.getString("o365.audit.service_name." + service.toLowerCase())).put("SERVER_VALUE",service));
					JSONArray categories = new JSONArray();
					JSONObject cat = new JSONObject();
					cat.put("SERVER_VALUE",ds.getValue("PROFILE_ID"));
					cat.put("CLIENT_VALUE",rb.getString((String) ds.getValue("DISPLAY_NAME")));
					cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
					categories.put(cat);
					// The first category with a given DISPLAY_NAME key goes into ALL_CATEGORIES.
					// Later categories with the same key, even under another service, appear only
					// in their own service's list.
					if(!catList.contains(ds.getValue("DISPLAY_NAME"))){
						catList.add(ds.getValue("DISPLAY_NAME"));
						allCategories.put(cat);
					}
					auditDetails.put((String) ds.getValue("O365_SERVICE"),categories);
				}else{
					JSONArray categories = auditDetails.getJSONArray((String) ds.getValue("O365_SERVICE"));
					JSONObject cat = new JSONObject();
					cat.put("SERVER_VALUE",ds.getValue("PROFILE_ID"));
					cat.put("CLIENT_VALUE",rb.getString((String) ds.getValue("DISPLAY_NAME")));
					cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
					categories.put(cat);
					if(!catList.contains(ds.getValue("DISPLAY_NAME"))){
						catList.add(ds.getValue("DISPLAY_NAME"));
						allCategories.put(cat);
					}
					auditDetails.put((String) ds.getValue("O365_SERVICE"),categories);
				}
			}
			auditDetails.put("ALL_SERVICES",services);
			auditDetails.put("ALL_CATEGORIES",allCategories);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(con,ds);
		}

		return auditDetails;
	}
    public static JSONArray getProfileCategory(String service) throws Exception {
        return getProfileCategory(service,HDTAuthHandler.getDefaultADSResourceBundle());
    }
	/**
	 * Returns one SERVER_VALUE and CLIENT_VALUE pair per default-enabled details row of the
	 * service. CATEGORY serves as both the stored key and, translated, the label. Duplicates are
	 * kept.
	 */
	public static JSONArray getProfileCategory(String service,ADSResourceBundle rb) throws Exception {
		JSONArray categories = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"),service,Criteria.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, Criteria.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails",c);
			Iterator it = dObj.getRows("O365ProfileDetails");
			while(it.hasNext()){
				Row r = (Row) it.next();
				JSONObject category = new JSONObject();
				category.put("SERVER_VALUE",r.get("CATEGORY"));
				category.put("CLIENT_VALUE",rb.getString((String) r.get("CATEGORY")));
				categories.put(category);
			}
		return categories;

	}
	public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception {
		return getProfileActions(criteria,params,HDTAuthHandler.getDefaultADSResourceBundle());
	}

    /**
     * Lists the actions of a profile as SERVER_VALUE, CLIENT_VALUE and ENABLED entries under
     * O365_ACTIONS. With a REPORT_PROFILE_ID, it marks the actions that report profile has chosen
     * and also fills PROFILE_DETAILS. Otherwise it resolves the profile from O365_SERVICE or
     * PROFILE_ID and lists every action as not enabled.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params, ADSResourceBundle rb) throws Exception {

        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        DataObject auditActionsObj = null;
        String table = "";
        SelectQuery query = null;


        if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {

            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            c = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
            // The join criteria tie each action to this report profile's chosen parameter row, so
            // REPORT_PROFILE_ID is set only on chosen actions.
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"), Column.getColumn("O365AuditVsActions", "ACTION_ID"), 0));
            profileActions.setCriteria(c);
            query.addJoin(profileActions);
            query.addJoin(auditAction);
            query.addJoin(paramValues);
            query.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            // ACTION_ID is aliased as BASE_ACTION_ID so it does not collide with the ACTION_ID
            // selected from the parameters table.
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);
            query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0));
            // A non-null params list limits the results to those PARAMETER_VALUE_IDs.
            if (params != null) {
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
            }
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
            table = "O365ReportProfileVsParameters";

            auditActionsObj = CommonUtil.getPersistence().get(query);
        } else {

            if (criteria.has("O365_SERVICE")) {
                c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), criteria.get("O365_SERVICE"), 0);
            }

            if (criteria.has("PROFILE_ID")) {
                c = (c != null) ? c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0)) : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0);
            } //TODO setting Criteria error handling

            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", c);
            // Only the first matching details row is used. When none matches, no query is built in
            // this branch.
            Row r = dObj.getRow("O365ProfileDetails");

            if (r != null) {
                categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));
                Join actionJoin = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
                Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
                query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
                c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
                query.addJoin(actionJoin);
                query.addJoin(paramValues);
                query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
                Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
                query.addSelectColumn(cd);
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0));

                if (params != null) {
                    c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
                }

                query.setCriteria(c);
                query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
                table = "O365Parameters";
            }
        }

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;

        try {
            connection = relationalAPI.getConnection();
            relationalAPI.getSelectSQL(query);

            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONObject action = new JSONObject();
                action.put("SERVER_VALUE", ds.getValue("BASE_ACTION_ID"));
                // The label is ACTION_DISPLAY_NAME when present and PARAMETER_VALUE_DISPLAY
                // otherwise, translated through rb.
                action.put("CLIENT_VALUE", rb.getString((String) ((ds.getValue("ACTION_DISPLAY_NAME") == null) ? ds.getValue("PARAMETER_VALUE_DISPLAY") : ds.getValue("ACTION_DISPLAY_NAME"))));
                if (table.equalsIgnoreCase("O365Parameters")) {
                    action.put("ENABLED", false);
                } else {
                    if (ds.getValue("REPORT_PROFILE_ID") != null) {
                        action.put("ENABLED", true);
                    } else {
                        action.put("ENABLED", false);
                    }
                }
                actions.put(action);

            }

            // For alerts, PROFILE_DETAILS in the request must be a JSON object; the alert settings
            // row and the ALERT templates are merged into it. In both cases the configured rules
            // are then added to PROFILE_DETAILS.
            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
                if(criteria.optBoolean("IS_ALERT")){
                    Criteria alertCrit = new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
                    Row r = ((DataObject)CommonUtil.getPersistence().get("O365AlertProfileSettings",alertCrit)).getRow("O365AlertProfileSettings",alertCrit);
                    List<String> alertColumns = r.getColumns();
                    JSONObject alertDetails = criteria.getJSONObject("PROFILE_DETAILS");
                    for(String column : alertColumns) {
                        alertDetails.put(column,r.get(column));
                    }
                    alertDetails.put("MAIL_TEMPLATES",NotificationTemplateHandler.getOnlyTemplateProperties("ALERT",Long.parseLong(criteria.getString("REPORT_PROFILE_ID"))));
                    categoryInfo.put("PROFILE_DETAILS",alertDetails);
                }else{
                    categoryInfo.put("PROFILE_DETAILS", criteria.get("PROFILE_DETAILS"));
                }
                ProfileHandler.setConfiguredRules(categoryInfo.getJSONObject("PROFILE_DETAILS"), rb);
            }
            categoryInfo.put("O365_ACTIONS", actions);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }

        return categoryInfo;

    }

    public static JSONObject getAccountUsers(JSONObject targetProps) {
        return getAccountUsers(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getMailboxes(JSONObject targetProps) {
    	return getMailboxes(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

	/**
	 * Returns one page of users, mailboxes or groups for a target picker. Rows are limited to
	 * objects in the latest generation of the matching object report, with optional column search,
	 * name and UPN search, a managed filter, and group or user filters. The result holds USERS and
	 * VALUES (the same array, present only when the page has rows), NAVIGATION, counts and column
	 * headers.
	 */
	public static JSONObject getAccountUsers(JSONObject targetProps, ADSResourceBundle rb) {
		JSONObject dataModel = new JSONObject();
		JSONArray users = null;
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject columnObject = null;
		try {
			Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
			String tableName = targetProps.getString("TABLE_NAME"),tableColumn = targetProps.getString("TABLE_COLUMN");
			// O365Users is replaced by the table that ManageLicenseHandler names, joined on
			// OBJECT_ID.
			if(tableName.equalsIgnoreCase("O365Users"))
				{
				tableName =ManageLicenseHandler.getTableName();
				tableColumn = "OBJECT_ID";
				}
			String selectTable = targetProps.getString("SELECT_TABLE");
			JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
			JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
			JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;
			 
			// Mailboxes use the MAILBOX column set. All other tables use the set named by
			// TARGET_TYPE. When navigation is present, the same choice is used for the search
			// columns.
			if(tableName.equalsIgnoreCase("O365Mailboxes"))columnObject = tableColumns.getJSONObject("MAILBOX");
			else columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
		
			/**
			 * Fetching the values from the table
			 */
			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
			// BASE_TABLE names the report in O365Reports. That report's latest generation for this
			// user and account limits the rows through the inner join on O365ObjectReportResult.
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), QueryConstants.EQUAL);
	        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("O365Reports", c);
	        long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
	        Long reportGenId = ReportsActionHandler.getReportGenId(Long.valueOf(reportId), AuthUtil.getUserCredential().getUserId(), accountId,false,null,true);
	        crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult","REPORT_GENERATION_ID"),reportGenId,QueryConstants.EQUAL));
			Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
					new String[] { tableColumn }, new String[] { tableColumn }, Join.INNER_JOIN);
			Boolean isSearch = false;
			
			Criteria searchC = null;
			// Each TARGET_COLUMNS entry with a SEARCH_VALUE adds a contains test on SERVER_VALUE,
			// or on COLUMN_NAME when SERVER_VALUE is missing. All the tests are and-ed together,
			// and IS_SEARCH reports whether any was applied.
			if (targetProps.has("TARGET_COLUMNS")) {
				JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));

				for (int i = 0; i < tableColumns.length(); i++) {
					if (tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
						Criteria searchNew = new Criteria(
								Column.getColumn(tableName, tableColumns.getJSONObject(i).has("SERVER_VALUE")
										? tableColumns.getJSONObject(i).getString("SERVER_VALUE")
										: tableColumns.getJSONObject(i).getString("COLUMN_NAME")),
								tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS, false);
						searchC = searchC == null ? searchNew : searchC.and(searchNew);
					}
				}

			}

			if (searchC != null) {
				isSearch = true;
				crit = crit.and(searchC);
			}

			if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1) {
				HDTAuthHandler.getAuthObject();
				Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
				crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),
						"", QueryConstants.CONTAINS));
				// Unless ALLOW_ALL is set, only MANAGED objects are listed for non-group tables
				// when the account is not -1.
				if (!targetProps.optBoolean("ALLOW_ALL")) {

				crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
						true, QueryConstants.EQUAL));
				}
			}
			int selectedCount ;
			if (navigation != null) {
				// Paging values are read as strings and parsed, so both 25 and "25" work. A
				// non-numeric value throws, and the error is logged.
				recPerPage = navigation.has("RECORDS_PER_PAGE")
						? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25"))
						: 25;
				pageNav = navigation.has("PAGE_NAVIGATION")
						? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1"))
						: 1;
				if (navigation.has("SEARCH_QUERY")) {
					JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");

					// The USER_NAME and UPN search keys map through columnObject to the table's
					// own columns, for example MAILBOX_DISPLAY_NAME and MAILBOX_UPN for mailboxes.
					// Empty strings add no test.
					if (searchQuery.has("USER_NAME") && !searchQuery.getString("USER_NAME").equalsIgnoreCase("")) {
						
						crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")),
								searchQuery.getString("USER_NAME"), QueryConstants.CONTAINS, false));
					}

					if (searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase("")) {
						crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),
								searchQuery.getString("UPN"), QueryConstants.CONTAINS, false));
					}
				}

				if (navigation.has("FILTER_BY_MANAGED")) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
							navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.EQUAL));
				}

				// MANAGED_USERS is recounted when a filter or search is present or no
				// SELECTED_COUNT was sent. Otherwise the client's SELECTED_COUNT is echoed back.
				// The count adds MANAGED true for non-group tables.
				if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY")
						|| navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
					Criteria countCriteria = crit;
					if(!(tableName.equalsIgnoreCase("O365groups"))) {
						countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
					}
					selectedCount = getCount(tableName, join, countCriteria).intValue();
				} else {
					selectedCount = navigation.getInt("SELECTED_COUNT");
				}
			} else {
				// Without navigation the count always runs, with the same MANAGED restriction.
				getCount(tableName, join, crit).intValue();
				Criteria countCriteria = crit;
				if (!tableName.equalsIgnoreCase("O365Groups")) {
					countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"),true, QueryConstants.EQUAL));
				}
				selectedCount = getCount(tableName, join, countCriteria).intValue();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			// With a report profile, objects are joined to the profile's selection table on
			// OBJECT_ID. With IS_ENABLED the inner join returns only selected objects. Otherwise
			// the left join lists all objects, with REPORT_PROFILE_ID set only for the selected
			// ones.
			if (profileDetails != null && profileDetails.has("REPORT_PROFILE_ID")) {
				Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"),
						Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID")), QueryConstants.EQUAL);
				Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable),
						new String[] { tableColumn }, new String[] { "OBJECT_ID" },
						(targetProps.optBoolean("IS_ENABLED")) ? Join.INNER_JOIN : Join.LEFT_JOIN);
				Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn),
						Column.getColumn(selectTable, "OBJECT_ID"), QueryConstants.EQUAL);
				profileJoin.setCriteria(c1.and(c2));
				query.addJoin(profileJoin);
				query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
			}
			
			query.addJoin(join);
			String[] columnList = null;
			String upn ="";			
			// Each column list keeps the id at index 0, the name at index 1 and the UPN or email
			// at index 2, and the row loop reads those positions. upn names the column that is
			// joined to group members.
			if (tableName.equalsIgnoreCase("O365Users")) {
				columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED","IS_DELETED","RECIPIENT_TYPE_DETAILS" };
				upn = "USER_PRINCIPAL_NAME";
				query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
				}
			else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
				columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED","RECIPIENT_TYPE_DETAILS" };
				upn = "MAILBOX_UPN";
				query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN",true));
				}
			else if (tableName.equalsIgnoreCase("O365Groups")) {columnList = new String[] { tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS", "GROUP_TYPE" };
			upn = "EMAIL_ADDRESS";
			query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME",true));
			}
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			query.setCriteria(crit);
			
			// GROUPS limits rows to members of the given groups by joining the UPN or email column
			// to O365GroupMembers.EMAIL_ADDRESS. It also switches REPORT_ID to the group members
			// report and warns through eSTATUS when that report has no generation. USERS limits
			// rows to the given OBJECT_IDs.
			if (filterObj != null) {
				if (filterObj.has("GROUPS")) {
					String[] groupIds = JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
					query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365GroupMembers"), new String[] {upn}, new String[] {"EMAIL_ADDRESS"}, Join.INNER_JOIN));
					crit = crit.and(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupIds, QueryConstants.IN);
					crit = crit.and(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					query.setCriteria(crit);
					reportId = ReportHandler.getReportId("GROUP_MEMBERS");
					Long groupMembersGenId = ReportsActionHandler.getReportGenId(Long.valueOf(reportId), AuthUtil.getUserCredential().getUserId(), accountId,false,null,true);
					if(groupMembersGenId==null) 
					{
						dataModel.put("eSTATUS",rb.getString("o365.component.users_selection.generate_report"));
					}
				} else if (filterObj.has("USERS")) {
					String[] userId = JSONUtil.getStringArray(filterObj.getJSONArray("USERS"));
					crit = crit.and(Column.getColumn(tableName, "OBJECT_ID"), userId, QueryConstants.IN);
					query.setCriteria(crit);
				}
			}
			
			// Counted after all filters and before the range is set. Example with 30 rows, 25 per
			// page and page 2: maxPageNav is 1, page 2 is past it, and 30 % 25 = 5, so the page
			// stays 2. The start is 26 and END_COUNT is 50 - 25 + 5 = 30.
			int totalUsers = ReportHandler.getQueryResultCount(query);
			int maxPageNav = totalUsers / recPerPage;
			if (pageNav == -1 || pageNav > maxPageNav) {
				// With no rows, maxPageNav is 0 and Math.max lifts the page to 1, so startCount is
				// 1 while START_COUNT is reported as 0.
				if ((totalUsers % recPerPage) == 0) {
					pageNav = Math.max(maxPageNav, 1);
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			startCount = (recPerPage * pageNav) - recPerPage + 1;
			query.setRange(new Range(startCount, recPerPage));
			RelationalAPI.getInstance().getSelectSQL(query);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			users = new JSONArray();
			if (dataSet.next()) {
				do {
					JSONObject usersDetails = new JSONObject();
					usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
					usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
					// A null or empty UPN is shown as - and gives the entry no CLIENT_VALUE.
					Object upnObject = dataSet.getValue(columnList[2]);
					String upnValue = upnObject != null ? upnObject.toString() : null;
					if(upnValue != null && !upnValue.equals("")){
						usersDetails.put(columnList[2], upnValue);
						usersDetails.put("CLIENT_VALUE", upnValue);
					}
					else{
						usersDetails.put(columnList[2], "-");
					}
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));				
					// ENABLED is true only when NAVIGATION carries REPORT_PROFILE_ID and the row
					// joined a selection row. The join itself is keyed off PROFILE_DETAILS.
					if (navigation != null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID") != null) {
						usersDetails.put("ENABLED", Boolean.valueOf(true));
					} else {
						usersDetails.put("ENABLED", Boolean.valueOf(false));
					}
					if (tableName.equalsIgnoreCase("O365Users")) {
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
						usersDetails.put("TARGET_TYPE", "USERS");
					}
					else if(!tableName.equalsIgnoreCase("O365Groups")) {
						usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
						usersDetails.put("TARGET_TYPE", "USERS");
					}
					else {
						usersDetails.put("GROUP_TYPE", dataSet.getValue("GROUP_TYPE"));
						usersDetails.put("TARGET_TYPE", "GROUPS");
					}
					// CONDITION_VALUE records the table, the id column and the id value that
					// identify this object.
					JSONObject conditionValue = new JSONObject();
					conditionValue.put("COLUMN_VALUE", dataSet.getValue(columnList[0]));
					conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
					conditionValue.put("TABLE_NAME", tableName);
					conditionValue.put("COLUMN_NAME", columnList[0]);
					usersDetails.put("CONDITION_VALUE", conditionValue);
					users.put(usersDetails);
					endCount++;
				} while (dataSet.next());
				
			// For the users table, recipient types are refreshed from mailbox data.
			if (tableName.equalsIgnoreCase("O365Users")) {
					users=updateRecipientTypes(users,accountId);
				}
				dataModel.put("USERS", users);
				dataModel.put("VALUES", users);
				
			}
			if (navigation == null) {
				navigation = new JSONObject();
			}
			
			navigation.put("START_COUNT", totalUsers < 1 ? 0 : startCount);
			navigation.put("END_COUNT", totalUsers < 1 ? 0 : (recPerPage * pageNav - recPerPage + endCount));
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("TABLE_NAME", tableName);
			dataModel.put("REPORT_ID", Long.valueOf(reportId));
			dataModel.put("MANAGED_USERS", Integer.valueOf(selectedCount));
			dataModel.put("IS_SEARCH", isSearch);
			
			JSONArray targetColumns;

			if (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")) {
				// Header labels are spliced into JSON text through JSONObject.quote, so
				// translations that contain quotes still parse. For mailbox tables, the headers
				// below replace these with mailbox column names.
				targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name"))
						+ ",'SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.email_address"))+",'SERVER_VALUE':'USER_PRINCIPAL_NAME'},"
						+ "{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.recipient"))+","+"'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			} else {
				targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name"))
						+ ",'SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.mail_address"))+",'SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.group_type"))+",'SERVER_VALUE':'GROUP_TYPE'}]");

			}
			if (tableName.equalsIgnoreCase("O365Mailboxes")) {
				targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name"))
						+ ",'SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.email_address"))+",'SERVER_VALUE':'MAILBOX_UPN'},"+ "{'CLIENT_VALUE':"+JSONObject.quote(rb.getString("o365.client_value.recipient"))+","+ "'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}
			dataModel.put("TARGET_COLUMNS", targetColumns);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}

    /**
     * Mailbox-only variant of getAccountUsers. The table and the MAILBOX column entry are fixed,
     * and GROUP_FILTERS is not read. TARGET_COLUMNS entries need SERVER_VALUE, and the UPN is
     * returned under USER_PRINCIPAL_NAME rather than under the column name.
     */
    public static JSONObject getMailboxes(JSONObject targetProps, ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try {
            Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
            String tableName = "O365Mailboxes";
            String tableColumn = "OBJECT_ID";
            String selectTable = targetProps.getString("SELECT_TABLE");
            JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
            JSONObject navigation = (targetProps.has("NAVIGATION")) ? targetProps.getJSONObject("NAVIGATION") : null;
            columnObject = tableColumns.getJSONObject("MAILBOX");
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            // BASE_TABLE of the MAILBOX entry picks the report whose latest generation for this
            // user and account limits the rows.
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));
            Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{tableColumn}, new String[]{tableColumn}, 2);
            Boolean isSearch = false;
            Criteria searchC = null;
            if (targetProps.has("TARGET_COLUMNS")) {
                JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));
                for (int i = 0; i < tableColumns.length(); i++) {
                    if (tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
                        // Each entry with a SEARCH_VALUE must name SERVER_VALUE; there is no
                        // COLUMN_NAME fallback here.
                        Criteria searchNew = new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).getString("SERVER_VALUE")), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), 12, false);
                        searchC = (searchC != null) ? searchC.and(searchNew) : searchNew;
                    }
                }
            }
            if (searchC != null) {
                isSearch = true;
                crit = crit.and(searchC);
            }
            if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1L) {
                HDTAuthHandler.getAuthObject();
                Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), "", 12));
                if (!targetProps.optBoolean("ALLOW_ALL")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                }
            }
            int selectedCount;
            if (navigation != null) {
                recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = (navigation.has("PAGE_NAVIGATION")) ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;
                // columnObject stays on the MAILBOX entry. The USER_NAME and UPN search columns
                // below are therefore looked up in that entry.
                if (navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if (searchQuery.has("USER_NAME") && !searchQuery.getString("USER_NAME").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")), searchQuery.getString("USER_NAME"), 12, false));
                    }
                    if (searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), searchQuery.getString("UPN"), 12, false));
                    }
                }
                if (navigation.has("FILTER_BY_MANAGED")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), 0));
                }
                // A SELECTED_COUNT sent by the client is reused only when no managed filter,
                // search or recipient search is present; otherwise the count runs with MANAGED
                // true added.
                if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
                    Criteria countCriteria = crit;
                    if (!tableName.equalsIgnoreCase("O365groups")) {
                        countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                    }
                    selectedCount = getCount(tableName, join, countCriteria).intValue();
                } else {
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
            } else {
                getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                if (!tableName.equalsIgnoreCase("O365Groups")) {
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                }
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if (profileDetails != null && profileDetails.has("REPORT_PROFILE_ID")) {
                Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0);
                // IS_ENABLED switches the join type, and the join criteria tie each match to this
                // REPORT_PROFILE_ID.
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[]{tableColumn}, new String[]{"OBJECT_ID"}, (targetProps.optBoolean("IS_ENABLED")) ? 2 : 1);
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), 0);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }
            query.addJoin(join);
            String[] columnList = null;
            if (tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED", "RECIPIENT_TYPE_DETAILS"};
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            } else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnList = new String[]{"OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS"};
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                columnList = new String[]{tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS", "GROUP_TYPE"};
                query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            int totalUsers = ReportHandler.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;
            // A page of -1 or one past the end is clamped to the last page. When there are no
            // rows, maxPageNav is 0 and pageNav becomes 1, so startCount stays at 1. The
            // START_COUNT and END_COUNT reported below return 0 when totalUsers is below 1.
            if (pageNav == -1 || pageNav > maxPageNav) {
                if ((totalUsers % recPerPage) == 0) {
                    pageNav = Math.max(maxPageNav, 1);
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // 1-based offset: page 2 at 25 per page starts at row 26.
            startCount = 1 + recPerPage * (pageNav) - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            if (dataSet.next()) {
                do {
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
                    // Calling toString here requires a non-null MAILBOX_UPN. An empty value is
                    // shown as -.
                    String upnValue = dataSet.getValue(columnList[2]).toString();
                    if (upnValue != null && !upnValue.equals("")) {
                        usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
                        usersDetails.put("CLIENT_VALUE", upnValue);
                    } else {
                        usersDetails.put("USER_PRINCIPAL_NAME", "-");
                    }
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    if (navigation != null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID") != null) {
                        usersDetails.put("ENABLED", true);
                    } else {
                        usersDetails.put("ENABLED", false);
                    }
                    if (tableName.equalsIgnoreCase("O365Users")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else if (!tableName.equalsIgnoreCase("O365Groups")) {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    } else {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("GROUP_TYPE"));
                        usersDetails.put("TARGET_TYPE", "GROUPS");
                    }
                    JSONObject conditionValue = new JSONObject();
                    conditionValue.put("COLUMN_VALUE", dataSet.getValue(columnList[0]));
                    conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
                    conditionValue.put("TABLE_NAME", tableName);
                    conditionValue.put("COLUMN_NAME", columnList[0]);
                    usersDetails.put("CONDITION_VALUE", conditionValue);
                    users.put(usersDetails);
                    endCount++;
                } while (dataSet.next());
                if (tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }
                dataModel.put("USERS", users);
                dataModel.put("VALUES", users);
            }
            if (navigation == null) {
                navigation = new JSONObject();
            }
            navigation.put("START_COUNT", (totalUsers < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalUsers < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
            dataModel.put("IS_SEARCH", isSearch);
            JSONArray targetColumns;
            if (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")) {
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",\'SERVER_VALUE\':\'DISPLAY_NAME\'},{\'CLIENT_VALUE\':" +
                        JSONObject.quote(rb.getString("o365.client_value.email_address")) + ",\'SERVER_VALUE\':\'USER_PRINCIPAL_NAME\'}," +
                        "{\'CLIENT_VALUE\':" + JSONObject.quote(rb.getString("o365.client_value.recipient")) + "," +
                        "\'SERVER_VALUE\':\'RECIPIENT_TYPE_DETAILS\'}]");
            } else {
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",\'SERVER_VALUE\':\'DISPLAY_NAME\'},{\'CLIENT_VALUE\':" +
                        JSONObject.quote(rb.getString("o365.client_value.mail_address")) + ",\'SERVER_VALUE\':\'EMAIL_ADDRESS\'},{\'CLIENT_VALUE\':" +
                        JSONObject.quote(rb.getString("o365.client_value.group_type")) + ",\'SERVER_VALUE\':\'GROUP_TYPE\'}]");
            }
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",\'SERVER_VALUE\':\'MAILBOX_DISPLAY_NAME\'},{\'CLIENT_VALUE\':" +
                        JSONObject.quote(rb.getString("o365.client_value.email_address")) + ",\'SERVER_VALUE\':\'MAILBOX_UPN\'}," +
                        "{\'CLIENT_VALUE\':" + JSONObject.quote(rb.getString("o365.client_value.recipient")) + "," +
                        "\'SERVER_VALUE\':\'RECIPIENT_TYPE_DETAILS\'}]");
            }
            dataModel.put("TARGET_COLUMNS", targetColumns);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }


    /**
     * Copies one custom view into profileDetails. A VIEW_TYPE equal to the int -1 selects the
     * profile's default view by REPORT_PROFILE_ID. Any other VIEW_TYPE, including a Long -1, which
     * is not equal to an Integer, requires VIEW_ID. VIEW_COLUMNS and VIEW_FILTER are parsed into
     * arrays with SUMMARY_VIEW and FILTER_VIEW flags, and USER_ID is left out.
     */
    public static void getViewDetails(JSONObject profileDetails) {
        try {
            Criteria c = null;
            if (profileDetails.has("VIEW_TYPE") && profileDetails.get("VIEW_TYPE").equals(-1)) {
                c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0);
                c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), -1L, 0));
            } else {
                c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"), profileDetails.getLong("VIEW_ID"), 0);
            }
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("O365ReportProfileCustomView");
                List<String> columns = r.getColumns();
                for (String column : columns) {
                    if (column.equalsIgnoreCase("VIEW_COLUMNS")) {
                        if (r.get(column) == null) {
                            profileDetails.put("SUMMARY_VIEW", false);
                        } else {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("SUMMARY_VIEW", true);
                        }
                    } else if (column.equalsIgnoreCase("VIEW_FILTER")) {
                        if (r.get(column) == null) {
                            profileDetails.put("FILTER_VIEW", false);
                        } else {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("FILTER_VIEW", true);
                        }
                    } else if (!column.equalsIgnoreCase("USER_ID")) {
                        profileDetails.put(column, r.get(column));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static JSONArray getCustomViews(JSONObject auditData) throws Exception {
        return getCustomViews(auditData, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the views of a report profile that the current user may see: their own views, shared
     * views with no USER_ID, and any default view (VIEW_TYPE -1). Ascending VIEW_TYPE puts the
     * default first. IS_SUMMARY_VIEW marks views that have VIEW_COLUMNS.
     */
    public static JSONArray getCustomViews(JSONObject auditData, ADSResourceBundle rb) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0);
        Criteria userCrit = new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0);
        userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), null, 0));
        userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), -1, 0));
        c = c.and(userCrit);
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
        JSONArray views = new JSONArray();
        dObj.sortRows("O365ReportProfileCustomView", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), true)});
        if (!dObj.isEmpty()) {
            Iterator<Row> it = dObj.getRows("O365ReportProfileCustomView", c);
            while (it.hasNext()) {
                Row r = it.next();
                JSONObject view = new JSONObject();
                view.put("VIEW_ID", r.get("VIEW_ID"));
                view.put("VIEW_NAME", r.get("VIEW_NAME"));
                view.put("VIEW_TYPE", r.get("VIEW_TYPE"));
                view.put("IS_SUMMARY_VIEW", (r.get("VIEW_COLUMNS") != null));
                views.put(view);
            }
        }
        return views;
    }

    /**
     * Copies every column of the report profile row into reportDetails. A missing profile leaves
     * reportDetails unchanged.
     */
    public static void getReportProfileDetails(JSONObject reportDetails) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), 0));
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365ReportProfiles");
            List<String> columns = r.getColumns();
            for (String column : columns) {
                reportDetails.put(column, r.get(column));
            }
        }
    }

    /**
     * Looks up the details PROFILE_ID by PROFILE_NAME. Unlike the Long overload, failures
     * propagate to the caller.
     */
    public static Long getProfileId(String name) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), name, 0));
        Row r = dObj.getFirstRow("O365ProfileDetails");
        return (Long) r.get("PROFILE_ID");
    }

    /**
     * A missing profile counts as disabled.
     */
    public static boolean isProfileEnabled(Long reportProfileId) throws Exception {
        boolean isProfileEnabled = false;
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0));
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365ReportProfiles");
            isProfileEnabled = (Boolean) r.get("ENABLED");
        }
        return isProfileEnabled;
    }

    public static JSONArray getProfileMacros(Long reportProfileId, String profileName) throws Exception {
        return getProfileMacros(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray getFilterableColumns(Long reportProfileId, String profileName) throws Exception {
        return getFilterableColumns(reportProfileId, profileName, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the filter macros of one profile, or of all profiles when both arguments are null,
     * from columns that pass the IS_HIDDEN and FILTERABLE criteria. reportProfileId is compared
     * with O365ProfileVsColumns.PROFILE_ID and takes precedence over profileName. Each macro is
     * the column row as JSON plus SERVER_VALUE, the translated CLIENT_VALUE and display name,
     * ATTRIBUTE and COLUMN_TYPE.
     */
    public static JSONArray getProfileMacros(Long reportProfileId,String profileName,ADSResourceBundle rb) throws Exception {
        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails","IS_HIDDEN"),true,1);

        if(reportProfileId!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"),reportProfileId,0));
        }else if(profileName!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),profileName,0));
        }

        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1));

        DataObject dObj = CommonUtil.getPersistence().get(tables,c);

        if(!dObj.isEmpty()){
            Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while(it.hasNext()){
                Row r = it.next();
                JSONObject macro = DBUtil.rowToJson(r);
                macro.put("SERVER_VALUE",r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",r.get("COLUMN_TYPE"));
                macros.put(macro);
            }
        }

        return macros;
    }

    /**
     * Same as the macro lookup but without the IS_HIDDEN test, and with rows sorted by FILTERABLE
     * descending before conversion.
     */
    public static JSONArray getFilterableColumns(Long reportProfileId,String profileName,ADSResourceBundle rb) throws Exception {
        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1);

        if(reportProfileId!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"),reportProfileId,0));
        }else if(profileName!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),profileName,0));
        }

        DataObject dObj = CommonUtil.getPersistence().get(tables,c);

        SortColumn sortColumn = new SortColumn(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),false);

        dObj.sortRows("O365ProfileColumnDetails", new SortColumn[]{sortColumn});
        if(!dObj.isEmpty()){
            Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while(it.hasNext()){
                Row r = it.next();
                JSONObject macro = DBUtil.rowToJson(r);
                macro.put("SERVER_VALUE",r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",r.get("COLUMN_TYPE"));
                macros.put(macro);
            }
        }

        return macros;
    }

    /**
     * Builds a macro tree across profiles: one entry per translated category display name, holding
     * its distinct columns as CLIENT_VALUE and SERVER_VALUE children. Grouping by column name,
     * display name and category removes duplicates shared by several profiles. Rows must pass the
     * IS_HIDDEN, FILTERABLE, PROFILE_BASE_TYPE and SUB_CATEGORY criteria. Errors are logged, and
     * an empty or partial array is returned.
     */
    public static JSONArray getProfileMacros(){
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            String[] deprecatedProfilesSubCategory = {"AZURE_ACCOUNT_LOGON"};

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));

            query.addJoin(new Join("O365ProfileColumnDetails","O365ProfileVsColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},1));
            query.addJoin(new Join("O365ProfileVsColumns","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1));

            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileDetails","CATEGORY_DISPLAY_NAME"));

            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_DISPLAY_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileDetails","CATEGORY_DISPLAY_NAME"));

            Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails","IS_HIDDEN"),true,1);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),1,0));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails","SUB_CATEGORY"),deprecatedProfilesSubCategory,9));

            query.setCriteria(criteria);

            RelationalAPI relationalAPI =  RelationalAPI.getInstance();
            connection =  relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            JSONObject macroHeaderMap =  new JSONObject();

            while(dataSet.next()){
                String headerValue = (String)dataSet.getAsString("CATEGORY_DISPLAY_NAME");
                // Rows without a category display name are skipped.
                if(headerValue!=null){

                    if(!macroHeaderMap.has(headerValue)){
                        macroHeaderMap.put(headerValue,new JSONArray());
                    }

                    JSONObject macro =  new JSONObject();

                    macro.put("CLIENT_VALUE",rb.getString((String)dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE",dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }

            }

            Iterator keys  = macroHeaderMap.keys();

            while(keys.hasNext()){
                String key = (String)keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER",rb.getString(key)).put("CHILD_MACROS",macroHeaderMap.get(key)));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        }finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return macros;
    }

    public static void getUIComponents(JSONObject uiComponents) {
        getUIComponents(uiComponents, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills UI_COMPONENTS with one object per UI component configured for the profile, merging the
     * component row, its profile link row and its criteria map row. Without PROFILE_ID,
     * getProfileDetails first loads the profile by REPORT_PROFILE_ID. UI_COMPONENTS is null when
     * the profile has no components, and errors are logged.
     */
    public static void getUIComponents(JSONObject uiComponents, ADSResourceBundle rb) {
        JSONArray components = null;
        try {
            Criteria crit = null;
            if (!uiComponents.has("PROFILE_ID")) {
                getProfileDetails(uiComponents);
            }
            List<String> tablesList = new ArrayList<>();
            tablesList.add("O365ProfileVsComponents");
            tablesList.add("O365UIComponents");
            tablesList.add("O365ProfileCriteriaMap");

            crit = new Criteria(Column.getColumn("O365ProfileVsComponents", "PROFILE_ID"), uiComponents.getLong("PROFILE_ID"), 0);
            crit = crit.and(Column.getColumn("O365UIComponents", "COMPONENT_ID"), Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), 0);

            Join compJoin = new Join("O365ProfileVsComponents", "O365UIComponents", crit, 1);

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileVsComponents"));
            query.setCriteria(crit);
            query.addJoin(compJoin);
            query.addSelectColumn(Column.getColumn("O365UIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ProfileVsComponents", "*"));

            DataObject dT = CommonUtil.getPersistence().get(tablesList, crit);
            if (!dT.isEmpty()) {
                components = new JSONArray();
                Iterator iterator = dT.getRows("O365UIComponents");
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {
                        // The COMPONENT_TYPE value itself becomes a key set to true, so a type X
                        // yields X: true.
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String) comRow.get(column), true);
                        } else if (column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX")) {
                            componentDataModel.put(column, rb.getString((String) comRow.get(column)));
                        } else {
                            componentDataModel.put(column, comRow.get(column));
                        }
                        if (column.equals("COMPONENT_NAME")) {
                            String componentName = comRow.get(column).toString();
                            if (componentName.equalsIgnoreCase("DB_TIME_PERIOD")) {
                                // Start of the current day minus 31 days, up to one day ahead
                                componentDataModel.put("START_TIME", (System.currentTimeMillis() / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) - 31L * 1000 * 60 * 60 * 24);
                                // Example: with now at 100,000,000 ms, END_TIME is 186,400,000 and
                                // START_TIME is 86,400,000 - 31 × 86,400,000 = -2,592,000,000.
                                componentDataModel.put("END_TIME", (System.currentTimeMillis() + (1000 * 60 * 60 * 24)));
                                componentDataModel.put("DEFAULT_VALUE", 30);
                            } else if (componentName.equals("BUSINESS_HOURS")) {
                                // BUSINESS_HOUR_TYPE must be in the request when this component
                                // exists. Any type other than 1 disables the component; type 2
                                // marks business hours on, and other types mark them off.
                                if (uiComponents.getInt("BUSINESS_HOUR_TYPE") != 1) {
                                    componentDataModel.put("DISABLED", true);
                                    componentDataModel.put("TOOLTIP_TEXT", rb.getString("o365.admin.report_profile_business_hour_disabled"));
                                    componentDataModel.put("BUSINESS_VAL", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2) ? "true" : "false");
                                    componentDataModel.put("IS_BUSINESS_HOURS", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2));
                                }
                            }
                        }
                    }
                    // The component's link row, found by COMPONENT_ID, gives CRITERIA_ID. That
                    // criteria map row's columns are merged last and overwrite same-named keys.
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), 0));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), 0));
                    columns = comRow.getColumns();
                    for (String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                    }
                    components.put(componentDataModel);
                }
            }

            uiComponents.put("UI_COMPONENTS", components);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Saves the current user's column layout for a report profile. Each entry of the
     * COLUMN_DETAILS JSON string updates the user's existing row for that COLUMN_ID or adds a new
     * one. A SORT_TYPE of asc in any case stores true, another value stores false, and a missing
     * SORT_TYPE stores null. All changes are written in one update.
     */
    public static void customizeColumns(JSONObject auditData) throws Exception{
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        JSONArray allColumns = new JSONArray(auditData.getString("COLUMN_DETAILS"));

        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns","REPORT_PROFILE_ID"),reportProfileId,0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns","USER_ID"),userId,0));

        DataObject customColumns = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns",c);

        for(int i=0; i<allColumns.length(); i++){
            JSONObject column = allColumns.getJSONObject(i);
            Row oldRow = customColumns.getRow("O365ReportProfileCustomColumns",new Criteria(Column.getColumn("O365ReportProfileCustomColumns","COLUMN_ID"),column.get("COLUMN_ID"),0));
            if(oldRow!=null){
                oldRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
                oldRow.set("COLUMN_INDEX",column.getLong("COLUMN_INDEX"));
                if(column.has("SORT_TYPE")){
                    oldRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }else{
                    oldRow.set("SORT_ASC", null);
                }
                customColumns.updateRow(oldRow);
            }else{
                Row newRow = new Row("O365ReportProfileCustomColumns");
                newRow.set("REPORT_PROFILE_ID",reportProfileId);
                newRow.set("USER_ID",userId);
                newRow.set("COLUMN_ID",column.getLong("COLUMN_ID"));
                newRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
                newRow.set("COLUMN_INDEX",column.getLong("COLUMN_INDEX"));
                if(column.has("SORT_TYPE")){
                    newRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }else{
                    newRow.set("SORT_ASC", null);
                }
                customColumns.addRow(newRow);
            }
        }
        CommonUtil.getPersistence().update(customColumns);
    }

    /**
     * Deletes every custom column row of this user for the profile. Errors are only logged.
     */
    public static void resetCustomizeColumn(Long reportProfileId){
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();

            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns","REPORT_PROFILE_ID"),reportProfileId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns","USER_ID"),userId,0));

            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Adds a user view with VIEW_TYPE 1 and optional GROUP_BY_COLUMNS and FILTER. The default view
     * is ensured first, so a profile without views gets one before the user's view. A view name
     * already used on the profile by any user is rejected.
     */
    public static void createNewView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");

        Long userId = AuthUtil.getUserCredential().getUserId();

        createViewIfNotAvailable(reportProfileId,userId);

        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",
                new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0)
                        .and(Column.getColumn("O365ReportProfileCustomView","VIEW_NAME"),auditData.getString("VIEW_NAME"),0,false));
        // The fetched DataObject is empty at this point and is reused to hold the new row.
        if(!dObj.isEmpty()){
            throw new Exception("o365.audit.view_audit.custom_view_already_exists");
        }
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID",reportProfileId);
        r.set("USER_ID",userId);
        r.set("VIEW_NAME",auditData.getString("VIEW_NAME"));
        r.set("VIEW_TYPE",1L);

        if(auditData.has("GROUP_BY_COLUMNS")){
            r.set("VIEW_COLUMNS",auditData.optString("GROUP_BY_COLUMNS"));
        }
        if(auditData.has("FILTER")){
            r.set("VIEW_FILTER",auditData.optString("FILTER"));
        }

        dObj.addRow(r);

        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Deletes one view of the profile by VIEW_ID, which is sent as a string. The owner is not
     * checked here.
     */
    public static void deleteCustomView(JSONObject auditData) throws Exception{
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");

        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView","VIEW_ID"),auditData.getString("VIEW_ID"),0));
        CommonUtil.getPersistence().delete(c);
    }
    /**
     * True when a menu row ties this profile to the user; false when none does or the lookup
     * fails.
     */
    public static Boolean isUserSpecifiedProfile(Long userId,Long reportProfile){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"),reportProfile,0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","USER_ID"),userId,0));
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",criteria);
            return dO.size("O365ProfileLHSPanelMenus") > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns only the profile's stored targets; callers are kept in a separate table. Errors give
     * an empty or partial list.
     */
    public static ArrayList<JSONObject> getProfileTargets(long reportProfileId){
       ArrayList<JSONObject> targets  = new ArrayList<>();
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365ReportProfileVsTarget",new Criteria(Column.getColumn("O365ReportProfileVsTarget","REPORT_PROFILE_ID"),Long.valueOf(reportProfileId),0));

            Iterator<Row> rows = dO.getRows("O365ReportProfileVsTarget");
            while(rows.hasNext()){
                Row r = rows.next();
                JSONObject target = new JSONObject();
                target.put("OBJECT_ID",r.get("OBJECT_ID"));
                target.put("USER_PRINCIPAL_NAME",r.get("USER_PRINCIPAL_NAME"));
                target.put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
                targets.add(target);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return targets;
    }

    /**
     * Makes a temporary report profile permanent under the given name. It rejects a name held by
     * another profile, renames the profile, clears IS_TEMPORARY so getProfiles lists it,
     * optionally adds a schedule, and creates its menu row. LHS_MENU returns the menu row as JSON
     * with MODEL_ID. When neither the id nor the name matches, details come back unchanged.
     */
    public static JSONObject convertTempProfileToPermanent(JSONObject details) throws Exception{

        Criteria c = (new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),details.get("REPORT_PROFILE_ID"),0)).or(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"),
                details.get("REPORT_PROFILE_NAME"),0,false));
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfiles",
                c);
        if(!dObj.isEmpty()){
            Row r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), 0, false));
            if(r!=null && !r.get("REPORT_PROFILE_ID").equals(details.get("REPORT_PROFILE_ID"))){
                throw new Exception("Name already exists");
            }
            Row profileRow = dObj.getRow("O365ReportProfiles",new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),details.get("REPORT_PROFILE_ID"),0));

            profileRow.set("REPORT_PROFILE_NAME",details.get("REPORT_PROFILE_NAME"));
            profileRow.set("IS_TEMPORARY",false);
            // The schedule is written first in its own DataObject, so its SCHEDULE_ID exists
            // before the profile row refers to it. Unlike in addReportProfile, the name is
            // MAIL_CONTENT_ plus the profile name, with no timestamp and no length cut.
            if(details.has("SCHEDULE_DETAILS")){
                JSONObject scd = details.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                scd.put("SCHEDULE_NAME", "MAIL_CONTENT_"+details.getString("REPORT_PROFILE_NAME"));
                scd.put("DESCRIPTION",details.getString("REPORT_PROFILE_NAME"));
                DataObject schDo = new WritableDataObject();
                SchedulerUtil.populateScheduleTables(scd, schDo);
                CommonUtil.getPersistenceLite().update(schDo);

                profileRow.set("SCHEDULE_ID",schDo.getRow("Schedule").get("SCHEDULE_ID"));

            }

            // Uses the overload without a DataObject, so the menu row gets USER_ID from the
            // profile's CREATED_BY.
            Row lhsRow = ProfileHandler.createAuditLHSRow(profileRow, details.optString("CATEGORY_GROUP"), null, false); // No I18N

            dObj.addRow(lhsRow);

            dObj.updateRow(profileRow);
            CommonUtil.getPersistenceLite().update(dObj);

            JSONObject lhs = DBUtil.rowToJson(lhsRow);
            lhs.put("MODEL_ID",profileRow.get("REPORT_PROFILE_ID"));
            details.put("LHS_MENU",lhs);

        }
        return details;

    }

	/**
	 * Opens a report profile generation row with the current start time and returns its generated
	 * id, read from the row after the write.
	 */
	public static Long getReportProfileGenerationId(JSONObject props) throws JSONException,DataAccessException
    {
    	Row r = new Row("O365ReportProfileGenerationDetails");
    	r.set("REPORT_PROFILE_ID",props.get("REPORT_PROFILE_ID"));
    	r.set("START_TIME",new Timestamp(System.currentTimeMillis()));
    	DataObject wDO = new WritableDataObject();
    	wDO.addRow(r);
    	CommonUtil.getPersistenceLite().update(wDO);
    	return (Long) r.get("REPORT_PROFILE_GENERATION_ID");
    }
    
    /**
     * Closes a report profile generation with the current END_TIME and the given status. Only
     * generationId selects the row, and errors are logged.
     */
    public static void updateProfileGenerationStatus(Long reportProfileId, Long generationId,String status, Long lastModified)
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfileGenerationDetails");
            Criteria c = new Criteria(
                    Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_GENERATION_ID"), generationId,
                    0);
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("END_TIME",new Timestamp(System.currentTimeMillis()));
            updateQuery.setUpdateColumn("STATUS",status);
            CommonUtil.getPersistenceLite().update(updateQuery);	
        }
        catch (Exception e)
        {
			logger.log(Level.INFO, "updateProfileGenerationStatus", e);
        }
    }
    
    /**
     * When the report profile has a rule, converts it into FILTERS and stores them under RULES,
     * with the condition pattern under PROFILE_CRITERIA. Columns mapped as TARGET or CALLER
     * criteria are relabeled and retyped as audit targets. profileDetails must hold
     * REPORT_PROFILE_ID, and also PROFILE_ID when a rule exists. Without a rule, profileDetails is
     * left unchanged.
     */
    public static void setConfiguredRules(JSONObject profileDetails,ADSResourceBundle rb) throws Exception
    {
        SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        ruleQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),profileDetails.getLong("REPORT_PROFILE_ID"),0));
        ruleQuery.addJoin(
                new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" },
                        new String[] { "PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] { "PROFILE_ID" },
                        new String[] { "PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[] { "COLUMN_ID" },
                        new String[] { "COLUMN_ID" }, 1));
        ruleQuery.addJoin(
            new Join("O365ReportProfiles", "O365ReportProfileRules", new String[] { "REPORT_PROFILE_ID" },
                new String[] { "REPORT_PROFILE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365ReportProfileRules", "O365Rules", new String[] { "RULE_ID" },
                    new String[] { "RULE_ID" }, 1));
        ruleQuery.addJoin(
                new Join("O365Rules", "O365RuleConditions", new String[] { "RULE_ID" },
                    new String[] { "RULE_ID" }, 1));
        ruleQuery.addJoin(
                    new Join("O365RuleConditions", "O365Conditions", new String[] { "CONDITION_ID" },
                        new String[] { "CONDITION_ID" }, 1));
        ruleQuery.addJoin(
            new Join("O365Conditions", "O365ConditionValues", new String[] { "CONDITION_ID" },
                new String[] { "CONDITION_ID" }, 1));
        ruleQuery.addSelectColumn(Column.getColumn(null,"*"));
        
        DataObject dObj = CommonUtil.getPersistenceLite().get(ruleQuery);
        if(!dObj.isEmpty() && dObj.containsTable("O365Rules"))
        {
        	// Names the table and the columns in which RuleUtil finds each condition column's
        	// name, owning table and type.
        	HashMap<String,String> filterDetails = new HashMap<String,String>();
        	filterDetails.put("TABLE_NAME","O365ProfileColumnDetails");
        	filterDetails.put("COLUMN_NAME","COLUMN_NAME");
        	filterDetails.put("COLUMN_TABLE_NAME","TABLE_NAME");
        	filterDetails.put("TYPE_COLUMN","COLUMN_TYPE");
        	JSONObject rule = RuleUtil.convertRuleToFilter(dObj, filterDetails, rb);
        	JSONArray filters = rule.getJSONArray("FILTERS");
        	
        	//set Target Callers
        	Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "TARGET", 0);
        	c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "CALLER", 0));
        	c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), 0));
        	DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
        	
        	if(!profileCriteriaObj.isEmpty())
    		{
        		Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap");
        		while(itr.hasNext())
        		{
        			Row r = (Row) itr.next();
        			Long columnId = (Long)r.get("COLUMN_ID");
        			for(int index=0; index < filters.length(); index++)
        			{
        				JSONObject filter = filters.getJSONObject(index);
        				// Filters are matched to criteria rows by COLUMN_ID; a filter without
        				// COLUMN_ID makes getLong throw.
        				if(columnId.equals(filter.getLong("COLUMN_ID")))
        				{
        					filter.put("COLUMN_DISPLAY_NAME", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
        					filter.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
        				}
        			}
        		}
    		}
        	
        	profileDetails.put("RULES",filters);
        	profileDetails.put("PROFILE_CRITERIA",rule.get("PATTERN"));
       }
        
    }
    
    /**
     * Loads the profile's column mappings with their column details and lets AuditReportHandler
     * turn them into DBColumn objects. profileDetails must hold PROFILE_ID.
     */
    public static List<DBColumn> getProfileColumns(JSONObject profileDetails) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ProfileVsColumns"));
        Join columnjoin = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
        sq.addJoin(columnjoin);
        
        Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0);
        
        sq.addSelectColumn(Column.getColumn("O365ProfileVsColumns", "*"));
        sq.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "*"));
        sq.setCriteria(c);
        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        AuditReportHandler instance = new AuditReportHandler(profileDetails);
        return instance.getColumns(profileDetails, dObj);
    }
    
    /**
     * Returns the filterable columns of a profile as JSON and leaves the DBColumn list in
     * requestDetails under ALL_COLUMNS. MAILBOX_OWNER_UPN of O365ExchangeUserActivities is retyped
     * as audit targets. Columns mapped as TARGET or CALLER get the targets or callers label and
     * type.
     */
    public static JSONArray getFilterColumnDetails(JSONObject requestDetails, ADSResourceBundle rb) throws Exception
    {
    	requestDetails.put("ALL_COLUMNS", ProfileHandler.getProfileColumns(requestDetails));
    	
    	JSONArray allColumnDetails = new JSONArray();
		List<DBColumn> allColumns = (List)requestDetails.get("ALL_COLUMNS");
		
		for (DBColumn column : allColumns)
		{
			JSONObject obj = column.toJSON(rb);
			if(obj.optBoolean("FILTERABLE"))
			{
			    if(column.getTableAlias().equalsIgnoreCase("O365ExchangeUserActivities") && column.getColumnName().equalsIgnoreCase("MAILBOX_OWNER_UPN")) {
			        obj.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
                }
                allColumnDetails.put(obj);
            }

        }
        
        //set profile criteria names - Caller Target
		Criteria c = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "TARGET", 0);
		c = c.or(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_NAME"), "CALLER", 0));
		c = c.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), requestDetails.getLong("PROFILE_ID"), 0));
		DataObject profileCriteriaObj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", c);
		
		if(!profileCriteriaObj.isEmpty())
		{
    		Iterator itr = profileCriteriaObj.getRows("O365ProfileCriteriaMap");
    		while(itr.hasNext())
    		{
    			Row r = (Row) itr.next();
    			Long columnId = (Long)r.get("COLUMN_ID");
    			JSONObject column = JSONUtil.getJSONObject(allColumnDetails, "COLUMN_ID", columnId);
    			if(column != null) {
                    column.put("CLIENT_VALUE", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
                    column.put("COLUMN_DISPLAY_NAME", rb.getString(r.get("CRITERIA_NAME").equals("TARGET") ? "o365.admin.report_profile.targets" : "o365.admin.report_profile.callers"));
                    column.put("COLUMN_TYPE", ColumnDataType.AUDIT_TARGETS.getColumnDataType());
                }
			}
		}
		
		return allColumnDetails;
    }
    
    /**
     * Creates a shared default view (VIEW_TYPE -1, no USER_ID) only when the profile has no views
     * at all. userId only chooses the language of the label.
     */
    public static void createViewIfNotAvailable(Long reportProfileId, Long userId) throws Exception
    {
    	ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
    	
    	DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0));
        if(dObj.isEmpty())
        {
            Row defaultView = new Row("O365ReportProfileCustomView");
            defaultView.set("VIEW_NAME",rb.getString("o365.admin.report_profile.default_view"));
            defaultView.set("REPORT_PROFILE_ID",reportProfileId);
            defaultView.set("VIEW_TYPE",-1L);
            dObj.addRow(defaultView);
            CommonUtil.getPersistenceLite().add(dObj);
        }
    }
    
    /**
     * When the profile has no default view (VIEW_TYPE -1), the view with the lowest VIEW_TYPE
     * becomes the selected one through VIEW_ID and VIEW_TYPE. With a default view present, details
     * are left unchanged.
     */
    public static void getViewDetailsIfAvail(JSONObject details) throws Exception
    {
        Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0));
        if(!dObj.isEmpty())
        {
            dObj.sortRows("O365ReportProfileCustomView", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomView","VIEW_TYPE"), true)});
            
            Row row = dObj.getRow("O365ReportProfileCustomView",new Criteria(Column.getColumn("O365ReportProfileCustomView","VIEW_TYPE"),-1,0));
            if(row == null) {
                row = dObj.getFirstRow("O365ReportProfileCustomView");
                details.put("VIEW_ID", row.get("VIEW_ID"));
                details.put("VIEW_TYPE",row.get("VIEW_TYPE"));
            }

        }
    }
    
	/**
	 * Adds to dObj a rule named after the report profile, one condition with its values for each
	 * entry in RULES, and the link from the rule to REPORT_PROFILE_ID. RULE_ID and CONDITION_ID
	 * are read from rows not yet written, so all rows go into the same DataObject for the caller
	 * to write together.
	 */
	@SuppressWarnings("static-access")
	private static void addRulesForReportProfile(JSONObject profileDetails, DataObject dObj) throws Exception
	{
		Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
		Row rule = new Row("O365Rules");
		rule.set("RULE_NAME",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_DISPLAY_NAME",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_DESCRIPTION",profileDetails.getString("REPORT_PROFILE_NAME"));
		rule.set("RULE_CONDITION_INDEX_PATTERN",profileDetails.optString("CRITERIA_PATTERN"));
		dObj.addRow(rule);
		
		JSONArray rules = profileDetails.getJSONArray("RULES");
		for(int i=0; i< rules.length(); i++)
		{
			JSONObject o = rules.getJSONObject(i);
			Row condition = new Row("O365Conditions");
			condition.set("CONDITION_OPERATOR",o.get("QUERY_CONSTANT"));
			condition.set("CONDITION_NAME",o.has("ATTRIBUTE")? o.get("ATTRIBUTE"): o.get("COLUMN_DISPLAY_NAME"));
			condition.set("COLUMN_NAME",o.get("COLUMN_NAME"));
			condition.set("TABLE_NAME",o.get("TABLE_NAME"));
			condition.set("DATA_TYPE",o.get("COLUMN_TYPE"));
			dObj.addRow(condition);
			// An array FILTER_VALUE gives one value row per element. Object elements supply
			// CONDITION_VALUE and are also kept whole as EXTENDED_PROPERTIES.
			if(o.opt("FILTER_VALUE") instanceof JSONArray)
			{
				JSONArray vals = o.getJSONArray("FILTER_VALUE");
				for(int j=0; j< vals.length(); j++)
				{
					Row cValue = new Row("O365ConditionValues");
					cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
					if(vals.get(j) instanceof JSONObject) {
						cValue.set("CONDITION_VALUE",((JSONObject)vals.get(j)).get("CONDITION_VALUE"));
						cValue.set("EXTENDED_PROPERTIES",vals.get(j));
					} else {
						cValue.set("CONDITION_VALUE",vals.get(j));
					}
					cValue.set("CONDITION_VALUE_TYPE",1L);
					dObj.addRow(cValue);
				}
			}
			else if(o.opt("FILTER_VALUE") instanceof JSONObject)
			{
				Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
				cValue.set("EXTENDED_PROPERTIES",o.getJSONObject("FILTER_VALUE"));
				// For a regex match, the stored value comes from the condition referenced by
				// FILTER_VALUE.CONDITION_ID, not from the request.
				if(o.getInt("QUERY_CONSTANT") == Operator.REGEX_MATCH.getOperator())
				{
					Condition cond = RuleUtil.getConditionById(o.getJSONObject("FILTER_VALUE").getLong("CONDITION_ID"));
					cValue.set("CONDITION_VALUE",cond.getValue());
				}
				else
				{
					cValue.set("CONDITION_VALUE",o.getJSONObject("FILTER_VALUE").get("CONDITION_VALUE"));
				}
				cValue.set("CONDITION_VALUE_TYPE",1L);
				dObj.addRow(cValue);
				
			}
			else
			{
				Row cValue = new Row("O365ConditionValues");
				cValue.set("CONDITION_ID",condition.get("CONDITION_ID"));
				 
				// Date columns, meaning COLUMN_TYPE at or above DATETIME, take their value from
				// DATE_TIME: END_DATE for greater than, START_DATE for less than, and the whole
				// object otherwise. DATE_TIME is also kept as EXTENDED_PROPERTIES.
				if(o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) 
				{
					if(o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator())
					{
						cValue.set("CONDITION_VALUE",o.getJSONObject("DATE_TIME").get("END_DATE"));
					}
					else if(o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator())
					{
						cValue.set("CONDITION_VALUE",o.getJSONObject("DATE_TIME").get("START_DATE"));
					}
					else
					{
						cValue.set("CONDITION_VALUE",o.get("DATE_TIME"));
					}
					cValue.set("EXTENDED_PROPERTIES",o.get("DATE_TIME"));
				} 
				else 
				{
					// A non-date filter without FILTER_VALUE stores the four-letter text null, not
					// a database null.
					cValue.set("CONDITION_VALUE",o.has("FILTER_VALUE")? o.get("FILTER_VALUE"): "null");
				}
				
				
				cValue.set("CONDITION_VALUE_TYPE",1L);
				dObj.addRow(cValue);
			}
			
			Row rCon = new Row("O365RuleConditions");
			rCon.set("RULE_ID",rule.get("RULE_ID"));
			rCon.set("CONDITION_ID",condition.get("CONDITION_ID"));
			rCon.set("CONDITION_AND",o.get("FILTER_CONDITION"));
			// Conditions are numbered from 1 in RULES order, so two filters get indexes 1 and 2.
			// FILTER_CONDITION is stored as given in CONDITION_AND.
			rCon.set("CONDITION_INDEX",i+1);
			dObj.addRow(rCon);
		}
		
		Row profRule = new Row("O365ReportProfileRules");
		profRule.set("RULE_ID",rule.get("RULE_ID"));
		profRule.set("REPORT_PROFILE_ID",reportProfileId);
		profRule.set("CUSTOM_RULE_FIELDS_ID_MAP","t");
		
		dObj.addRow(profRule);
			
	}

    /**
     * Builds a JSONTransformer from each column mapping selected by the SERVER_TRANSFORMER_MODEL
     * criterion, keyed by the mapping's attribute name. Returns null when the profile has no such
     * mappings.
     */
    public static JSONTransformer getJSONTransformer(Long profileId) throws Exception {
		JSONTransformer jsonTransformer = null;
		List<String> tables = new ArrayList<String>();
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		tables.add("O365AttributeDetails");

		Criteria c = new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"), profileId, 0);
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables,c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","SERVER_TRANSFORMER_MODEL"), null, 1)));
		if(!dataObject.isEmpty()) {
		Iterator<Row> rows = dataObject.getRows("O365ProfileVsColumns");
		JSONObject model = new JSONObject();
		ArrayList<String> keyOrder = new ArrayList<>();
		while(rows.hasNext())
		{
		    Row r = rows.next();
			Row attribute = dataObject.getRow("O365AttributeDetails",new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_ID"),r.get("ATTRIB_ID"),0));
			String attrib = (String)attribute.get("ATTRIB_NAME");
			String transformerModel = (String)r.get("SERVER_TRANSFORMER_MODEL");
			com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(attrib,transformerModel,model,keyOrder);
		}
		jsonTransformer = new JSONTransformer(model,keyOrder);
		}
		return jsonTransformer;
	}

    /**
     * Returns the column names fetched for the ALL_ALERT profile. Errors, or no rows, give an
     * empty list.
     */
    public static List getAlertProfileColumns() {

        List<String> columnNames = new ArrayList();
        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), "ALL_ALERT", 0);

        try {
            DataObject dObj = CommonUtil.getPersistence().get(tables, c);
            if(!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
                while(it.hasNext()) {
                    Row r = it.next();
                    columnNames.add((String) r.get("COLUMN_NAME"));
            }

            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return columnNames;
    }
}
