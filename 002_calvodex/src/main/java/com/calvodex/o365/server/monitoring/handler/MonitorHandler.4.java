package com.calvodex.o365.server.monitoring.handler;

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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler
{
	public static final Integer ENDPOINT_PROFILE = 1;
	public static final Integer SERVICE_PROFILE = 0;
	public static final Integer ALL_SERVICE_PROFILE = -1;
	
	private static Logger logger;
	
	public static JSONObject getProfileConfiguation() throws Exception
	{
		return getProfileConfiguation(null);
	}
	
	public static JSONObject getProfileConfiguation(String menuName) throws Exception
	{
		return getProfileConfiguation(menuName, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * This builds the monitoring configuration for each visible tenant, keyed by account id. It
	 * also returns an ACCOUNTS list for selection and a DEFAULT_ACCOUNT.
	 */
	public static JSONObject getProfileConfiguation(String menuName, ADSResourceBundle rb) throws Exception
	{
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
		JSONObject profileConfiguration = new JSONObject();
		SelectQuery configQuery = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
		configQuery.addJoin(new Join("O365MonitorTenantConfiguration","O365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},1));
		Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);
		if(!authObject.isDefaultAdmin){
			HashSet accIds = new HashSet();
			// With a menu name, accounts come from both the menu map and the tab map for that
			// name. Without one, only the MONITORING tab is used.
			if(menuName != null){
				HashMap<String,HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
				if(menuVsAccounts.containsKey(menuName)){
					accIds.addAll(menuVsAccounts.get(menuName));
				}
				if(authObject.accountVsTabs.containsKey(menuName)){
					accIds.addAll(authObject.accountVsTabs.get(menuName));		
				}
			}
			else if(authObject.accountVsTabs.containsKey("MONITORING"))
			{
				accIds.addAll(authObject.accountVsTabs.get("MONITORING"));
			}
			// An account id of -1 in the delegated set grants every account. In that case no
			// account filter is added and only the license-status criteria applies.
			if(!accIds.contains(-1l))
				managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365MonitorTenantConfiguration","O365_ACCOUNT_ID"),accIds.toArray(),8));
		}
		configQuery.setCriteria(managedTenant);
		configQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration","*"));
		configQuery.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "*"));
		DataObject dObj = CommonUtil.getPersistence().get(configQuery);
		SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
		JSONArray accounts = new JSONArray();
		if(dObj != null)
		{
			Iterator it = dObj.getRows("O365MonitorTenantConfiguration");
			Long defaultAccount = null;
			while(it.hasNext())
			{
				JSONObject data = new JSONObject();
				JSONObject account = new JSONObject();
				Row r = (Row) it.next();
				data.put("O365_ACCOUNT_ID",r.get("O365_ACCOUNT_ID"));
				data.put("SCHEDULE_ID",r.get("SCHEDULE_ID"));
				data.put("ENABLED",r.get("ENABLED"));
				data.put("POLLING_PERIOD",r.get("POLLING_PERIOD"));
				data.put("LAST_READ_TIME",r.get("LAST_READ_TIME") != null ? dateFormat.format(r.get("LAST_READ_TIME")):"-");
				data.put("STATUS",r.get("STATUS") == null ? "-":rb.getString(r.get("STATUS").toString()));
				// This reads the running monitoring queue keyed by account id. An account that is
				// not in the queue is reported as not running.
				data.put("IS_MONITOR_RUNNING", O365MonitoringTask.monitoringQueue.optBoolean(r.get("O365_ACCOUNT_ID").toString(),false));
				data.put("DELETE_OLD_RECORD",r.get("DELETE_OLD_RECORD"));
				data.put("DELETE_THRESHOLD",r.get("DELETE_THRESHOLD"));
				data.put("DELETE_ONLY_HEALTHY",r.get("DELETE_ONLY_HEALTHY"));
				profileConfiguration.put(r.get("O365_ACCOUNT_ID").toString(),data);
				
				JSONObject accountDetails = Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID"));
				account.put("SERVER_VALUE", accountDetails.get("O365_ACCOUNT_ID"));
				account.put("CLIENT_VALUE", accountDetails.get("O365_ACCOUNT"));
				accounts.put(account);
				if(accountDetails.optBoolean("IS_DEFAULT_ACCOUNT",false))
				{
					defaultAccount = accountDetails.getLong("O365_ACCOUNT_ID");
				}
			}
			profileConfiguration.put("ACCOUNTS", accounts);
			// If no account is flagged as default, the first listed account is used. If no
			// accounts are listed, the value is null.
			profileConfiguration.put("DEFAULT_ACCOUNT", defaultAccount != null ? defaultAccount : accounts.length() > 0 ? accounts.getJSONObject(0).getString("SERVER_VALUE") : null);
		}
		return profileConfiguration;
	}
	
	public static JSONObject getReportProfiles(JSONObject navigationDetails,ArrayList monitorProfiles)
	{
		return getReportProfiles(navigationDetails, monitorProfiles, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * This returns one page of report profiles for an account, together with navigation counts and
	 * the services and categories available for filtering.
	 */
	public static JSONObject getReportProfiles(JSONObject navigationDetails,ArrayList delegatedMonitorProfiles,ADSResourceBundle rb)
	{
		JSONObject dataModel = new JSONObject();
		Connection connection = null;
		DataSet ds = null;
		try
		{
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorLHSPanelMenus", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
			Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0);
			crit =crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{SERVICE_PROFILE,ENDPOINT_PROFILE,ALL_SERVICE_PROFILE}, 8));
			// When the license restricts MONITORING to particular categories, only profiles in
			// those categories are listed. The same check is repeated for the service list further
			// down.
			if(LicenseManager.getInstance().moduleVsService.containsKey("MONITORING") && !LicenseManager.getInstance().moduleVsService.get("MONITORING").contains("ALL")){
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.getInstance().moduleVsService.get("MONITORING").toArray(), 8));
			}
			if(navigationDetails.has("O365_SERVICE")){
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), navigationDetails.getString("O365_SERVICE"), 0));
			}
			if(navigationDetails.has("MONITOR_TYPE")){
				// Any monitor type other than the service type selects endpoint profiles only. The
				// service type also takes in the all-service profiles.
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), navigationDetails.getLong("MONITOR_TYPE") != MonitorHandler.SERVICE_PROFILE ? new Integer[]{MonitorHandler.ENDPOINT_PROFILE} : new Integer[]{MonitorHandler.SERVICE_PROFILE,MonitorHandler.ALL_SERVICE_PROFILE}, 8));
			}
			if(navigationDetails.has("PROFILE_FILTER"))
			{
				crit = crit.and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), navigationDetails.get("PROFILE_FILTER"), 0);
			}
			if(navigationDetails.has("SEARCH_QUERY")){
				JSONArray searchQuery = navigationDetails.getJSONArray("SEARCH_QUERY");
				for(int i=0;i<searchQuery.length();i++){
					JSONObject searchObj = searchQuery.getJSONObject(i);
					crit = crit.and(Column.getColumn("O365MonitorReportProfiles", searchObj.getString("COLUMN_NAME")), searchObj.getString("SEARCH_VALUE"), 12,false);
				}
			}
			// The sort column arrives from the request. O365_SERVICE lives in the profile-details
			// table, and every other column is taken from the report-profiles table.
			String sortCol = navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME");
			sq.addSortColumn(new SortColumn(Column.getColumn(sortCol.equalsIgnoreCase("O365_SERVICE") ? "O365MonitorProfileDetails":"O365MonitorReportProfiles", navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME")), navigationDetails.getJSONObject("SORT_COLUMN").optBoolean("IS_ASCENDING", true)));
			sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
			int startCount = 0;
			int endCount = 0;
			int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE",25);
			int pageNav = navigationDetails.optInt("PAGE_NAVIGATION",1);
			// Delegated users who are not super admin for this account see only two kinds of
			// profile. The first is profiles delegated to them or created by them. The second is
			// profiles whose panel menu entry is global (no user or no account) or belongs to this
			// user on this account.
			if(navigationDetails.has("O365_ACCOUNT_ID") && !authObject.isDefaultAdmin && !authObject.isSuperAdmin(navigationDetails.getLong("O365_ACCOUNT_ID")))
			{
				Long userId = AuthUtil.getUserCredential().getUserId();
				Criteria createdCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), userId, 0);
				Criteria userSpecified = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors().toArray(), 8);
				Criteria userCrit = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), null, 0));
				userCrit = userCrit.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0)));
				userSpecified = userSpecified.or(createdCriteria);
				crit = crit.and(userSpecified).and(userCrit);
			}
			sq.setCriteria(crit);
			// The count is taken before the range is set, so it covers every matching profile and
			// not just one page.
			int totalUsers = DBUtil.getQueryResultCount(sq);
			// Integer division gives the number of full pages. With 53 rows at 25 per page this is
			// 2, and the last partial page becomes 3 below.
			int maxPageNav = totalUsers / recPerPage;
			// A page of -1 jumps to the last page. A page past the end is also clamped to the last
			// page.
			if(pageNav == -1 || pageNav > maxPageNav)
			{
				// When the row count is an exact multiple of the page size, there is no partial
				// page to add. With 0 rows this gives page 0, which the next check turns back into
				// page 1.
				pageNav = totalUsers % recPerPage == 0 ? maxPageNav : (maxPageNav + 1);
			}
			// This is the 1-based index of the first row on the page. Page 3 at 25 per page starts
			// at row 51.
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			// This is reached only when there are no rows. Start is reset to 0 so the range and
			// the reported START_COUNT do not go negative.
			if(pageNav <= 0)
			{
				pageNav = 1;
				startCount = 0;
			}
			// All profile details and alert settings are loaded once. Each page row is then
			// matched against them in memory instead of being queried separately.
			DataObject profileDObj = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (Criteria)null);
			DataObject profileAlertDObj = CommonUtil.getPersistence().get("O365MonitorProfileAlertSettings", (Criteria)null);
			sq.setRange(new Range(startCount,recPerPage));
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dObj.getRows("O365MonitorReportProfiles");
			JSONArray reportProfiles = new JSONArray();
			SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(navigationDetails.getLong("USER_ID"));
			while(it.hasNext())
			{
				JSONObject data = new JSONObject();
				JSONObject alertData = new JSONObject();
				Row row = (Row) it.next();
				Row alertRow = profileAlertDObj.getRow("O365MonitorProfileAlertSettings", new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"),row.get("MONITOR_REPORT_PROFILE_ID") ,0));
				List<String> columns = row.getColumns();
				for(String column :columns){
					if(column.equalsIgnoreCase("REPORT_PROFILE_NAME")){
						data.put(column, rb.getString(row.get(column).toString()));
					}
					else if(column.equalsIgnoreCase("MODIFIED_TIME"))
					{
						data.put(column, sdf.format(row.get(column)));
					}
					else{
						data.put(column, row.get(column));	
					}
				}
				if(alertRow != null)
				{
					List<String> alertColumns = alertRow.getColumns();
					for(String column :alertColumns){
						alertData.put(column,alertRow.get(column));
					}
					data.put("NOTIFICATION_SETTINGS",alertData);
				}
				Row profileRow = profileDObj.getRow("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"),row.get("MONITOR_PROFILE_ID") ,0));
				// A profile row is expected to exist for every report profile's
				// MONITOR_PROFILE_ID. If none exists, this line throws and the whole result stays
				// empty.
				data.put("O365_SERVICE",rb.getString(profileRow.get("SERVICE_DISPLAY_NAME").toString()));
				reportProfiles.put(data);
				endCount++;
			}
			SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
			serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorReportProfiles", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
			serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
			serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
			List columns = new ArrayList();
			columns.add(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
			columns.add(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
			serviceQuery.addGroupByColumns(columns);
			Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{SERVICE_PROFILE,ENDPOINT_PROFILE}, 8);
			if(LicenseManager.getInstance().moduleVsService.containsKey("MONITORING") && !LicenseManager.getInstance().moduleVsService.get("MONITORING").contains("ALL")){
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.getInstance().moduleVsService.get("MONITORING").toArray(), 8));
			}
			if(delegatedMonitorProfiles != null){
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), 8));
			}
			serviceQuery.setCriteria(criteria);
			// The query is cloned before execution. The category query then shares the same joins
			// and criteria but also groups by MONITOR_PROFILE_TYPE.
			SelectQuery categoryQuery = (SelectQuery) serviceQuery.clone();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(serviceQuery,connection);
			JSONArray allServices = new JSONArray();
			while(ds.next())
			{
				JSONObject obj = new JSONObject();
				obj.put("SERVER_VALUE",ds.getValue("O365_SERVICE"));
				obj.put("CLIENT_VALUE",rb.getString(ds.getValue("SERVICE_DISPLAY_NAME").toString()));
				allServices.put(obj);
			}
			// The first result set is closed before the shared connection runs the second query.
			DBUtil.safeClose(ds);
			categoryQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
			categoryQuery.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
			ds = relationalAPI.executeQuery(categoryQuery,connection);
			JSONObject categories = new JSONObject();
			while(ds.next())
			{
				String service = ds.getAsString("O365_SERVICE");
				JSONObject categoryValue = new JSONObject();
				// The profile type is compared as a Long against the endpoint constant to choose
				// endpoint or service parameters.
				categoryValue.put("SERVER_VALUE",ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(ENDPOINT_PROFILE.intValue()) ? MonitoringDataHandler.ENDPOINT_PARAMS : MonitoringDataHandler.SERVICE_PARAMS);
				categoryValue.put("CLIENT_VALUE",ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(ENDPOINT_PROFILE.toString()) ? rb.getString("o365.monitoring.name.endpoints") : rb.getString("o365.monitoring.name.features"));
				// Categories are grouped per service. Each service key collects one entry per
				// profile type found for it.
				if(categories.has(service)){
					categories.put(service,categories.getJSONArray(service).put(categoryValue));
				}
				else{
					categories.put(service,new JSONArray().put(categoryValue));
				}
			}

			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", startCount);
			// This is the index of the last row on the page, taken as the rows before this page
			// plus the rows actually read. Page 3 with 3 rows read gives 50 + 3 = 53.
			navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE",recPerPage);
			navigation.put("PAGE_NAVIGATION",pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("REPORT_PROFILES", reportProfiles);
			dataModel.put("AVAILABLE_SERVICES", allServices);
			dataModel.put("AVAILABLE_CATEGORIES", categories);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			// The connection and the last result set are released here on every path, including
			// after an exception.
			DBUtil.safeClose(connection,ds);
		}
		return dataModel;
	}
}
