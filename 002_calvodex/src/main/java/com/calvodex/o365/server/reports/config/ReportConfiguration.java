/*
 * Builds the JSON a report page is shown with, and copies an existing report into a saved report.
 * On the read path, getReportDetails picks the account from the user's allowed accounts and reads
 * the report row, its column parameters and its input components. The components come from
 * getUIComponentDetails, getUIComponents and updateComponentProperties, with time windows taken
 * from the last stored cmdlet parameters. The same path can also add the management-action menu.
 * On the write path, saveReport inserts a new O365Reports row, then adds the menu entry, the REST
 * API rows and copies of the per-report tables, remaps column ids through processReportFilter, and
 * copies the interceptors. The read methods and updateGraph and updateReportInterceptor log
 * exceptions at INFO and return what they have built so far, while saveReport and the copy helpers
 * it calls directly throw.
 */
package com.calvodex.o365.server.reports.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfiguration {
	/**
	 * Shared logger that every catch block in this class writes to, at INFO level and with the
	 * stack trace.
	 */
	private static Logger out = Logger.getLogger("O365Logger");
	
	
	/**
	 * Same as the two-argument form, using the default resource bundle that needs no user id.
	 */
	public static JSONArray getAccountsList(HashSet accId) {
		return getAccountsList(accId, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Returns one {CLIENT_VALUE, SERVER_VALUE} entry per account, holding the localised account
	 * name and the account id. A null or empty accId, or one that holds -1, selects every account.
	 * Membership is tested with equals, so the ids in accId must have the same boxed type as the
	 * O365_ACCOUNT_ID values in the account JSON, and the wildcard matches only a Long -1. For
	 * example, {5L} yields only account 5, and {-1L} yields all of them.
	 */
	public static JSONArray getAccountsList(HashSet accId, ADSResourceBundle rb) {
		JSONArray accounts = new JSONArray();
		try {
			JSONArray O365Accounts = Office365Handler.getAccounts();
			for(int i=0; i<O365Accounts.length(); i++) {
				JSONObject account = O365Accounts.getJSONObject(i);
				if(accId == null || accId.isEmpty() || accId.contains(account.get("O365_ACCOUNT_ID")) || accId.contains(new Long(-1))) {
					JSONObject newAccnt = new JSONObject();
					// The stored account name is used as a resource key, so the client value is
					// whatever the bundle returns for it.
					newAccnt.put("CLIENT_VALUE",rb.getString((String)account.get("O365_ACCOUNT")));
					newAccnt.put("SERVER_VALUE",account.get("O365_ACCOUNT_ID"));
					accounts.put(newAccnt);
				}
			}
		}
		catch(Exception e) {
			// A failure part way through stops the loop, and the accounts already collected are
			// still returned.
			out.log(Level.INFO,e.getMessage(),e);
		}
		return accounts;
	}
	
	/**
	 * The shorter overloads chain down to the seven-argument form, filling in, in turn, no
	 * delegation limit (null), the management menu enabled, no column-id subset (null), and the
	 * user's default bundle.
	 */
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId) {
		return getReportDetails(reportId, accountId, userId, null);
	}
	
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts) {
		return getReportDetails(reportId, accountId, userId, delegatedAccounts, true);
	}
	
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus) {
		return getReportDetails(reportId, accountId, userId, delegatedAccounts, includeRTMMenus, null);
	}
	
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus, List<Long> columnIds) {
		return getReportDetails(reportId, accountId, userId, delegatedAccounts, includeRTMMenus, columnIds, HDTAuthHandler.getDefaultADSResourceBundle(userId)); 
	}
	
	/**
	 * Returns {REPORT_PARAMS, MANAGEMENT_MENU}, and the menu is added only when includeRTMMenus is
	 * true. If anything fails before REPORT_PARAMS is stored, the caller gets an empty object.
	 */
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, boolean includeRTMMenus, List<Long> columnIds,ADSResourceBundle rb) {
		JSONObject reportDetails = new JSONObject();
		try {
			
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			// The accounts this user may see for this report, in CLIENT_VALUE/SERVER_VALUE form,
			// because SERVER_VALUE is read below.
			JSONArray o365Accounts = Office365Handler.getAccountDetails(authObject.getAccountsVTsReports(reportId));
			// An empty but non-null delegatedAccounts set is filled in place with every visible
			// account id, so the caller sees the change. A null set skips all delegation checks.
			if(delegatedAccounts != null && delegatedAccounts.size() == 0){
				for(int i=0; i<o365Accounts.length(); i++) {
					delegatedAccounts.add(o365Accounts.getJSONObject(i).getLong("SERVER_VALUE"));
				}
			}
			// A requested account outside the delegated set is dropped unless the set holds the -1
			// wildcard. For example, with delegated {3, 7} and accountId 9, the id becomes null
			// and the next line falls back to the first visible account.
			if(delegatedAccounts != null && !delegatedAccounts.contains(new Long(-1)) && accountId != null && !delegatedAccounts.contains(accountId)) {
				accountId = null;
			}
			// If the user sees no accounts, getJSONObject(0) throws, and the method returns the
			// empty object.
			accountId = accountId != null ? accountId: o365Accounts.getJSONObject(0).getLong("SERVER_VALUE");
			DataObject dataObject = ReportHandler.getReportDetails(reportId);
			Row reportRow = dataObject.getFirstRow("O365Reports");
			JSONObject reportParams = new JSONObject();
			// DISPLAY_NAME and DESCRIPTION are stored as resource keys and are localised here.
			reportParams.put("REPORT_TITLE", rb.getString((String) reportRow.get("DISPLAY_NAME")));
			reportParams.put("REPORT_DESC",rb.getString((String)reportRow.get("DESCRIPTION")));
			reportParams.put("IS_SAVED_REPORT",reportRow.get("IS_SAVED_REPORT"));
			reportParams.put("O365_SERVICE", reportRow.get("O365_SERVICE"));
			List<String> unifiedAuditObjectType = Arrays.asList("UNIFIED_AUDIT_LOG","ONEDRIVE_USER_ACTIVITY","ADMIN_ACTIVITY_LOG");
			// True only when OBJECT_TYPE equals one of the three listed audit object types
			// exactly.
			reportParams.put("IS_UNIFIED_AUDIT_REPORT", unifiedAuditObjectType.contains(reportRow.get("OBJECT_TYPE")));
			JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, columnIds);
			// Must run after the account is resolved, because the time-period defaults are looked
			// up per account.
			JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);
			reportParams.put("HAS_GRAPH",reportRow.get("HAS_GRAPH"));
			if(reportInputs == null) {
				reportInputs = new JSONArray();
			}
			if(reportRow.get("CUSTOM_DESC") != null) {
				reportParams.put("CUSTOM_DESC", reportRow.get("CUSTOM_DESC"));
			}
			// When the report row has no ALL_HEADER, the localised browse_logo text is used
			// instead.
			reportParams.putOpt("ALL_HEADER", reportRow.get("ALL_HEADER") != null ? reportRow.get("ALL_HEADER") : rb.getString("o365.reports.export.browse_logo"));
			reportParams.put("REPORT_INPUTS", reportInputs);
			reportParams.put("ACCOUNTS", o365Accounts);
			reportParams.put("SELECTED_ACCOUNT", accountId);
			reportParams.put("COLUMN_DETAILS", columnParams);
			reportParams.put("RESTRICT_GENERATION",reportRow.get("RESTRICT_GENERATION"));
			reportParams.put("ALLOW_FILTERED_REPORT", reportRow.get("ALLOW_FILTERED_REPORT"));
			// The cached account record for the resolved account. Only the REST warning flags
			// below read it.
			JSONObject account = Office365Handler.getAccountsCache(accountId);
			// REST_REPORT is a substring test on OBJECT_TYPE, so any type containing
			// MS_GRAPH_REPORT counts. A null OBJECT_TYPE throws.
			reportParams.put("REST_REPORT", ((String)reportRow.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT"));
			// optString returns an empty string when AZURE_AD_APP_STATUS is absent, so a graph
			// report whose account has no status also shows the warning. The statuses SUCCESS and
			// UPDATE_PERMISSIONS suppress it, compared without regard to case.
			reportParams.put("SHOW_REST_WARNING", ((String)reportRow.get("OBJECT_TYPE")).contains("MS_GRAPH_REPORT") && (!account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS")) && !(account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("UPDATE_PERMISSIONS"))); 
			if(reportParams.optBoolean("SHOW_REST_WARNING")) {
				// The enable option is offered when the status is missing or contains CREATED,
				// compared case-sensitively. For example, APP_CREATED gives true, and FAILED gives
				// false.
				reportParams.put("SHOW_REST_ENABLE", (!account.has("AZURE_AD_APP_STATUS")) || (account.getString("AZURE_AD_APP_STATUS").contains("CREATED")));
				reportParams.put("O365_ACCOUNT",account.getString("O365_ACCOUNT"));
			}
			reportDetails.put("REPORT_PARAMS",reportParams);
			if(includeRTMMenus) {
				// getReportsManagementMenu reads the keys object_type and object_type_details from
				// this JSON form of the report row.
				reportDetails.put("MANAGEMENT_MENU",getReportsManagementMenu(reportRow.getAsJSON(), userId, accountId));
			}
		}
			
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
		}
		
		return reportDetails;
	}
	
	
	/**
	 * Returns null when no task is allowed for the account. Otherwise it returns
	 * {FREQUENT_TASK_MENU, MENUS}, where MENUS lists the top-level menus that kept at least one
	 * allowed task in SUB_MENU. The query loads every menu row once, and all filtering by object
	 * type and parent happens in memory.
	 */
	public static JSONObject getReportsManagementMenu(JSONObject reportDetails, Long userId, Long accountId){
		JSONObject rtmObj = null;
		JSONArray reportsMgmtMenu=null;
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportMgmtActionMenus"));
			// The joins link each menu row to its task, link the task by name to its
			// execution-tracking row, and link the menu row to the task-to-object-type mapping.
			sq.addJoin(new Join("O365ReportMgmtActionMenus","O365MgmtTasks",new String[]{"TASK_ID"},new String[]{"TASK_ID"},1));
			sq.addJoin(new Join("O365MgmtTasks","O365ManagementTracking",new String[]{"TASK_NAME"},new String[]{"MGMT_NAME"},1));
			sq.addJoin(new Join("O365ReportMgmtActionMenus","O365MgmtTaskVsObjectType",new String[]{"TASK_ID"},new String[]{"TASK_ID"},1));
			// Rows are ordered by EXECUTED_COUNT descending and then by PRIORITY ascending.
			sq.addSortColumn(new SortColumn(Column.getColumn("O365ManagementTracking", "EXECUTED_COUNT"), false));
			sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportMgmtActionMenus", "PRIORITY"), true));
			sq.addSelectColumn(Column.getColumn("O365ReportMgmtActionMenus", "*"));
			sq.addSelectColumn(Column.getColumn("O365MgmtTaskVsObjectType", "*"));
			// The generated SQL is logged on every call.
			out.info("rtm query -> "+RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			// Top-level menus are the rows whose OBJECT_TYPE and OBJECT_TYPE_DETAILS both equal
			// the report's values. getString throws if either key is missing from reportDetails.
			Criteria objTypeCrit = new Criteria(Column.getColumn("O365ReportMgmtActionMenus","OBJECT_TYPE"),reportDetails.getString("object_type"),QueryConstants.EQUAL);
			objTypeCrit = objTypeCrit.and(new Criteria(Column.getColumn("O365ReportMgmtActionMenus","OBJECT_TYPE_DETAILS"), reportDetails.getString("object_type_details"),QueryConstants.EQUAL));
			Iterator<Row> topMenuRows = dataObject.getRows("O365ReportMgmtActionMenus", objTypeCrit);
			while(topMenuRows.hasNext()) {
				Row topMenuRow = topMenuRows.next();
				JSONObject topMenuObj = DBUtil.rowToJson(topMenuRow);
				JSONArray tasksArray=null;
				// Child task rows are matched only by PARENT_MENU_ID, across the whole loaded set,
				// with no object-type filter.
				Iterator<Row> taskRows = dataObject.getRows("O365ReportMgmtActionMenus", new Criteria(Column.getColumn("O365ReportMgmtActionMenus","PARENT_MENU_ID"),topMenuRow.get("MENU_ID"),QueryConstants.EQUAL));
				while(taskRows.hasNext()){
					Row taskRow = taskRows.next();
					// The permission check uses the auth object from
					// HDTAuthHandler.getAuthObject() and the given account, not the userId
					// argument.
					if(HDTAuthHandler.getAuthObject().isTaskAllowed((Long)taskRow.get("TASK_ID"), accountId)) {
						// The containers are created only once the first allowed task appears, so
						// rtmObj stays null when nothing is allowed.
						if(reportsMgmtMenu == null) {
							reportsMgmtMenu = new JSONArray();
						}
						if(rtmObj == null) {
							rtmObj = new JSONObject();
						}
						if(tasksArray == null) {
							tasksArray = new JSONArray();
						}
						JSONObject taskRowObj = DBUtil.rowToJson(taskRow);
		
						// Finds the mapping row for this task and this report's object type. It
						// supplies the ID table and column for the task, and it is skipped when
						// none exists.
						Criteria idCrit = new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "OBJECT_TYPE"), reportDetails.getString("object_type"), QueryConstants.EQUAL);
						idCrit = idCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "OBJECT_TYPE_DETAILS"), reportDetails.getString("object_type_details"), QueryConstants.EQUAL));
						idCrit = idCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), taskRow.get("TASK_ID"), QueryConstants.EQUAL));
						Row idInfoRow = dataObject.getRow("O365MgmtTaskVsObjectType",idCrit);
						if(taskRowObj.has("MENU_DISPLAY_NAME")){
							String i18nVal = taskRowObj.getString("MENU_DISPLAY_NAME");
							taskRowObj.put("MENU_DISPLAY_NAME", rb.getString(i18nVal));
						}
						if(idInfoRow != null) {
							taskRowObj.put("ID_TABLE_NAME", idInfoRow.get("ID_TABLE_NAME"));
							taskRowObj.put("ID_COLUMN_NAME", idInfoRow.get("ID_COLUMN_NAME"));
						}
						tasksArray.put(taskRowObj);
						// The first allowed task reached in row order becomes the frequent task
						// and is never replaced.
						if(!rtmObj.has("FREQUENT_TASK_MENU")) {
							rtmObj.put("FREQUENT_TASK_MENU", taskRowObj);
						}
					}
				}
				// A top menu with no allowed child tasks is left out. When tasksArray is
				// non-empty, reportsMgmtMenu has already been created above.
				if(tasksArray != null && tasksArray.length() != 0) {
						topMenuObj.putOpt("SUB_MENU", tasksArray);
						reportsMgmtMenu.put(topMenuObj);
				}
			}
			// MENUS is attached only when at least one task was allowed, matching the null return
			// otherwise.
			if(rtmObj != null) {
			rtmObj.put("MENUS", reportsMgmtMenu); 
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
		}
		return rtmObj;
	}
	
	/**
	 * Loads the report's components with user data included, then fills START_TIME and END_TIME,
	 * in epoch milliseconds, for time-period components. A failure stops the loop, and the list is
	 * returned partly filled.
	 */
	public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId) {
		JSONArray uiComponents = getUIComponents(reportId, false);
		try {
			if(uiComponents != null) {
				for(int i=0; i<uiComponents.length(); i++) {
					JSONObject componentModel = uiComponents.getJSONObject(i);
					if(componentModel.has("TIME_PERIOD") && componentModel.getBoolean("TIME_PERIOD")) {
						// TIME_PERIOD components use the window from the last generation when one
						// can be parsed, and the default window otherwise.
						JSONObject dateTime = getLastGeneratedTimePeriod(reportId, userId, accountId);
						if(dateTime != null) {
							componentModel.put("START_TIME",dateTime.getLong("START_TIME"));
							componentModel.put("END_TIME",dateTime.getLong("END_TIME"));
						}
						else {
							// getLong throws if DEFAULT_VALUE is missing, which ends the loop
							// through the catch.
							Long defaultValue = componentModel.getLong("DEFAULT_VALUE");
							// 86400000 ms is one day, so dividing and multiplying truncates now to
							// UTC midnight, and DEFAULT_VALUE days are then subtracted. For
							// example, now = 1,000,000,000,000 gives 11574 days, or
							// 999,993,600,000 ms. With DEFAULT_VALUE 7 the start is
							// 999,388,800,000, and the end is now plus one day.
							componentModel.put("START_TIME",(System.currentTimeMillis()/86400000)*86400000-(defaultValue*86400000));
							componentModel.put("END_TIME",System.currentTimeMillis()+86400000);
						}
					}
					else if(componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")) {
						Long defaultValue = componentModel.getLong("DEFAULT_VALUE");
						componentModel.put("START_TIME",(System.currentTimeMillis()/86400000)*86400000-(defaultValue*86400000));
						componentModel.put("END_TIME",System.currentTimeMillis()+86400000);
					
					}
					// Writes the same object back at index i. The put calls above have already
					// changed it in place.
					uiComponents.put(i, componentModel);
				}
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
		}
		return uiComponents;
	}
	
	/**
	 * Returns {START_TIME, END_TIME} from the stored cmdlet parameters. It returns null when there
	 * is no row, the value is empty, either marker is missing, or parsing fails.
	 */
	private static JSONObject getLastGeneratedTimePeriod(Long reportId, Long userId, Long accountId) {
		JSONObject dateTime = null;
		try {
			String tableName = "O365ReportCustomParams";
			// If this user has no generation id for this report and account, the default admin
			// user's stored parameters are read instead.
			userId = ReportHandler.getGenerationId(reportId, userId, accountId) != null ? userId : RoleHandler.getDefaultAdminUserId();
			Criteria crit = new Criteria(Column.getColumn(tableName,"REPORT_ID"),reportId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"USER_ID"),userId,QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
			// When several rows match, only the first one is used.
			DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow(tableName);
				if(r.get("CMDLET_PARAM_VALUE") != null && !((String)r.get("CMDLET_PARAM_VALUE")).isEmpty()) {
					String param = (String)r.get("CMDLET_PARAM_VALUE");
					// the stored cmdlet parameters carry the last StartDate / EndDate values
					if(param.indexOf("StartDate") != -1 && param.indexOf("EndDate") != -1) {
						dateTime = new JSONObject();
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
						// The parsing offsets assume a fixed layout: "StartDate" plus one
						// separator character (10 characters) and "EndDate" plus one separator (8
						// characters), each followed by a 22-character value matching "MM/dd/yyyy
						// HH:mm:ss a", e.g. "01/31/2024 10:15:00 AM". Any other spacing or format
						// throws, the exception is logged, and null is returned.
						dateTime.put("START_TIME",sdf.parse(param.substring(param.indexOf("StartDate")+10,param.indexOf("StartDate")+32)).getTime());
						dateTime.put("END_TIME",sdf.parse(param.substring(param.indexOf("EndDate")+8,param.indexOf("EndDate")+30)).getTime());
					}
				}
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
			// Reset so that a half-built object, with START_TIME set but END_TIME failed, is never
			// returned.
			dateTime = null;
		}
		return dateTime;
		
	}
	
	/**
	 * Same as the three-argument form, using the default resource bundle.
	 */
	public static JSONArray getUIComponents(Long reportId, Boolean avoidUserData) {
		return getUIComponents(reportId, avoidUserData, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Builds one JSON object per distinct COMPONENT_TYPE. When rows share a type, they merge into
	 * the first one: later rows overwrite COMPONENT_NAME and append their COLUMN_ID. A null
	 * reportId applies no criteria, so the components of every report are loaded and merged by
	 * type. A null avoidUserData throws on unboxing for EMPTY and DUPLICATE rows, and the list
	 * built so far is returned.
	 */
	public static JSONArray getUIComponents(Long reportId, Boolean avoidUserData, ADSResourceBundle rb) {
		JSONArray components = new JSONArray();
		try {
			Criteria crit = null;
			if(reportId != null) {
				 crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("O365ReportUIComponents","*"));
			List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
			// Sorting by ORDER_ID and then COMPONENT_NAME decides which row of each type becomes
			// the base object and which name is applied last.
			sortColumnList.add(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
			sortColumnList.add(new SortColumn("O365ReportUIComponents", "COMPONENT_NAME", true));
			query.addSortColumns(sortColumnList);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("O365ReportUIComponents");
				while (iterator.hasNext()){
					Row comRow = (Row)iterator.next();
					JSONObject existingComponent = JSONUtil.getJSONObject(components, "COMPONENT_TYPE", comRow.get("COMPONENT_TYPE"));
					if(existingComponent == null) {
						JSONObject currentComponent = DBUtil.rowToJson(comRow);
						// Label keys are localised, and an absent label becomes an empty string.
						currentComponent.put("COMPONENT_LABEL_PREFIX" ,currentComponent.has("COMPONENT_LABEL_PREFIX") ? rb.getString(currentComponent.getString("COMPONENT_LABEL_PREFIX")) : "");
						currentComponent.put("COMPONENT_LABEL_SUFFIX" ,currentComponent.has("COMPONENT_LABEL_SUFFIX") ? rb.getString(currentComponent.getString("COMPONENT_LABEL_SUFFIX")) : "");
						if((currentComponent.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY") || currentComponent.getString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) && !avoidUserData) {
							JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
							// An empty object means there is no previous selection to restore.
							if(!uicomp.toString().equalsIgnoreCase("{}")) {
								currentComponent.put("SEL_COL_NAMES",uicomp.get("NAMES_SELECTED"));
								currentComponent.put("SEL_COL_IDS",uicomp.get("COLUMNS_SELECTED"));
							} 
						}
						else if(currentComponent.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS")) {
							// COLUMN_ID is wrapped in a one-element array, and later rows of the
							// same type append to it. getLong throws if the row has no COLUMN_ID.
							currentComponent.put("COLUMN_ID",new JSONArray().put(currentComponent.getLong("COLUMN_ID")));
							// The name is normalised here, but a later row of the same type
							// overwrites it in the merge branch.
							currentComponent.put("COMPONENT_NAME", "UPN_FILTERS");
						}
						else if(currentComponent.getString("COMPONENT_TYPE").equalsIgnoreCase("VT_UPN_FILTER")) {
							currentComponent.put("COLUMN_ID",new JSONArray().put(currentComponent.getLong("COLUMN_ID")));
							// Names with a suffix, such as VT_UPN_FILTER2, collapse to
							// VT_UPN_FILTER.
							if(currentComponent.getString("COMPONENT_NAME").startsWith("VT_UPN_FILTER")) {
								currentComponent.put("COMPONENT_NAME", "VT_UPN_FILTER");
							}
						}
						// Adds a boolean key named after the type, for example LICENSES: true.
						currentComponent.put(currentComponent.getString("COMPONENT_TYPE"),true);
						updateComponentProperties(currentComponent, rb);
						components.put(currentComponent);
					}
					else {
						// The merged object takes the later row's name, and
						// updateComponentProperties runs again with that name.
						existingComponent.put("COMPONENT_NAME", comRow.get("COMPONENT_NAME"));
						existingComponent.put("COMPONENT_LABEL_PREFIX" ,existingComponent.has("COMPONENT_LABEL_PREFIX") ? rb.getString(existingComponent.getString("COMPONENT_LABEL_PREFIX")) : "");
						existingComponent.put("COMPONENT_LABEL_SUFFIX" ,existingComponent.has("COMPONENT_LABEL_SUFFIX") ? rb.getString(existingComponent.getString("COMPONENT_LABEL_SUFFIX")) : "");
                                                updateComponentProperties(existingComponent, rb);
						// accumulate turns a scalar into an array or appends to an existing one.
						// For example, rows with COLUMN_ID 11 and then 12 give [11, 12], and an
						// UPN_FILTERS entry goes from [11] to [11, 12].
						existingComponent.accumulate("COLUMN_ID", comRow.get("COLUMN_ID"));
					}
				}
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
		}
		return components;
	}
	
	/**
	 * Adds the popup tab configuration for UPN_GROUP_FILTER, LICENSES, EMPTY and DUPLICATE
	 * components and leaves other types untouched. It reads COMPONENT_LABEL_PREFIX, so the labels
	 * must already be localised.
	 */
	public static void updateComponentProperties(JSONObject component, ADSResourceBundle rb) throws Exception {
		if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER")) {
			// The target type is the component name up to its first digit. For example,
			// DOMAIN_FILTER2 gives DOMAIN_FILTER, and EXCHANGE_GROUPS_FILTER stays as it is.
			String targetType = component.getString("COMPONENT_NAME").split("[0-9]")[0];
			JSONArray tabs = component.has("TABS") ? component.getJSONArray("TABS") : new JSONArray();
			// A DOMAINS or GROUPS tab is added only if no tab of that name exists, so repeated
			// calls from merges add no duplicate. A component merged from a domain-type row and a
			// group-type row ends up with both tabs.
			if(JSONUtil.getJSONObject(tabs, "NAME", !targetType.equalsIgnoreCase("DOMAIN_FILTER") && !targetType.equalsIgnoreCase("UPN_FILTER") ? "GROUPS" : "DOMAINS") == null) {
				JSONObject tab = new JSONObject();
				JSONObject params = new JSONObject();
				String tableSetterName = null;
				// Names with the DOMAIN_FILTER or UPN_FILTER prefix get the active DOMAINS tab,
				// and every other name gets a GROUPS tab that is not marked active.
				if(targetType.equalsIgnoreCase("DOMAIN_FILTER") || targetType.equalsIgnoreCase("UPN_FILTER")) {
					tab.put("ICON", "icn-domain");
					tab.put("ACTIVE", true);
					tab.put("NAME", "DOMAINS");
					tab.put("URL","/RestAPI/WC/Reports");
					tab.put("OPERATION_NAME","getPopUpSelection");
					tab.put("TARGET_TYPE", targetType);
					tab.put("DISPLAY_NAME", rb.getString("o365.common.popup_client_value.domains"));
					tab.put("TABLE_HEIGHT", "265");
					tab.put("PREVIEW_TABLE_HEIGHT", "322");
					// The domain list's default criterion excludes rows whose STATUS is
					// Unverified.
					JSONObject criteria = new JSONObject();
					criteria.put("COLUMN_NAME", "STATUS");
					criteria.put("VALUE", "Unverified");
					criteria.put("QUERY_CONSTANT", QueryConstants.NOT_EQUAL);
					params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
					params.put("LOADING_CONTAINER_HEIGHT","274");
					params.put("TARGET_TYPE", targetType);
					params.put("REPORT_NAME","O365_DOMAINS");
					params.put("ALLOW_REPORT_GENERATION", true);
					tableSetterName = "DOMAIN_FILTER";
				}
				else {
					tab.put("ICON", "icn-group-black");
					tab.put("NAME", "GROUPS");
					tab.put("URL","/RestAPI/WC/Reports");
					tab.put("OPERATION_NAME","getPopUpSelection");
					tab.put("TARGET_TYPE", targetType);
					tab.put("DISPLAY_NAME", rb.getString("o365.common.popup_client_value.groups"));
					tab.put("TABLE_HEIGHT", "250");
					tab.put("PREVIEW_TABLE_HEIGHT", "296");
					params.put("LOADING_CONTAINER_HEIGHT","240");
					params.put("TARGET_TYPE", targetType);
					params.put("REPORT_NAME","ALL_GROUPS");
					params.put("COLUMN_NAME_FOR_DOMAIN_DELEGATION", "EMAIL_ADDRESS");
					params.put("DEPENDANT_REPORT_IDS",new JSONArray().put(ReportHandler.getReportId("ALL_GROUPS")).put(ReportHandler.getReportId("GROUP_MEMBERS")));
					// The two exchange-group prefixes limit GROUP_TYPE to the two listed values
					// and use the EXCHANGE_GROUPS column set. Other group filters use ALL_GROUPS.
					if(targetType.equalsIgnoreCase("EXCHANGE_GROUPS_FILTER") || targetType.equalsIgnoreCase("EXCHANGE_GROUPS_UPN_FILTER")) {
						JSONObject criteria = new JSONObject();
						criteria.put("COLUMN_NAME", "GROUP_TYPE");
						criteria.put("VALUE", "DistributionList,MailEnabledSecurity");
						criteria.put("QUERY_CONSTANT", 8);
						params.put("DEFAULT_CRITERIA_MAP", new JSONArray().put(criteria));
						tableSetterName = "EXCHANGE_GROUPS";
					}
					else {
						tableSetterName = "ALL_GROUPS";
					}
				}
				params.put("HIDE_FILTER", true);
				params.put("HIDE_ADD_REMOVE", true);
				params.put("ALLOW_REPORT_GENERATION", true);
				// Looks up the column definitions of the DOMAIN_FILTER, EXCHANGE_GROUPS or
				// ALL_GROUPS table setter by name.
				JSONArray columns = TableSetterHandler.getUserColumnDetailsForTableId(Long.valueOf(TableSetterHandler.getTableIDFromName(tableSetterName)), null,false,false,rb);
				params.put("ALL_COLUMNS", columns);
				
				tab.put("PARAMS", params);
				tabs.put(tab);
			}
			// TABS is written back even when no tab was added, so the key is always present on
			// this branch.
			component.put("TABS", tabs);
			component.put("TITLE", rb.getString("o365.common.popup_client_value.domains_or_groups"));
			component.put("ALLOW_GENERATION", true);
			
		}
		else if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES")) {
			// Unlike the groups branch, the LICENSES tab is rebuilt on every call and replaces
			// TABS. It has two fixed search columns, SERVICE_NAME with id 1 and LICENSE_NAME with
			// id 2.
			JSONObject tab = new JSONObject();
			tab.put("ACTIVE", true);
			tab.put("NAME", "LICENSE_DETAILS");
			tab.put("TARGET_TYPE", "LICENSES");
			tab.put("URL","/RestAPI/WC/Reports");
			tab.put("OPERATION_NAME","getPopUpSelection");
			tab.put("DISPLAY_NAME", component.getString("COMPONENT_LABEL_PREFIX"));
			tab.put("TABLE_HEIGHT", "274");
			
			JSONObject params = new JSONObject();
			params.put("HIDE_FILTER", true);
			params.put("HIDE_ADD_REMOVE", true);
			// Here DEPENDANT_REPORT_IDS holds a single id, where the groups tab holds an array.
			params.put("DEPENDANT_REPORT_IDS", ReportHandler.getReportId("LICENSE_DETAILS"));
			params.put("REPORT_ID",component.get("REPORT_ID"));
			params.put("TARGET_TYPE", "LICENSES");
			JSONArray columns = new JSONArray();
			JSONObject column = new JSONObject();
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.services"));
			column.put("COLUMN_NAME", "SERVICE_NAME");
			column.put("COLUMN_ID", 1);
			column.put("IS_SEARCH_COLUMN", true);
			column.put("IS_VISIBLE", true);
			column.put("IS_PREVIEW", true);
			column.put("CLIENT_VALUE", rb.getString("o365.reports.col_name.services"));
			columns.put(column);
			column = new JSONObject();
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.reports.col_name.licenses"));
			column.put("COLUMN_NAME", "LICENSE_NAME");
			column.put("COLUMN_ID", 2);
			column.put("IS_SEARCH_COLUMN", true);
			column.put("IS_VISIBLE", true);
			column.put("IS_PREVIEW", true);
			column.put("CLIENT_VALUE", rb.getString("o365.reports.col_name.licenses"));
			columns.put(column);
			params.put("ALL_COLUMNS", columns);
			
			tab.put("PARAMS", params);
			component.put("TABS", new JSONArray().put(tab));
			component.put("TITLE", component.getString("COMPONENT_LABEL_PREFIX"));
			component.put("ALLOW_GENERATION", true);	
		}
		else if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY") || component.getString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {
			// A single tab with one attribute-name column. TARGET_TYPE is EMPTY or DUPLICATE, and
			// generation is disallowed, unlike the other two branches.
			JSONObject tab = new JSONObject();
			tab.put("ACTIVE", true);
			tab.put("NAME", component.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY") ? "EMPTY_ATTRIBUTES" : "DUPLICATE_ATTRIBUTES");
			tab.put("TARGET_TYPE", component.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY") ? "EMPTY" : "DUPLICATE");
			tab.put("URL","/RestAPI/WC/Reports");
			tab.put("OPERATION_NAME","getPopUpSelection");
			tab.put("DISPLAY_NAME", component.getString("COMPONENT_LABEL_PREFIX"));
			tab.put("TABLE_HEIGHT", "285");
			tab.put("PREVIEW_TABLE_HEIGHT", "311");
			
			JSONArray columns = new JSONArray();
			JSONObject column = new JSONObject();
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.common.text.attribute_name"));
			column.put("COLUMN_NAME", "COLUMN_NAME");
			column.put("COLUMN_ID", 1);
			column.put("IS_SEARCH_COLUMN", true);
			column.put("IS_VISIBLE", true);
			column.put("IS_PREVIEW", true);
			column.put("CLIENT_VALUE", rb.getString("o365.common.text.attribute_name"));
			columns.put(column);
			
			JSONObject params = new JSONObject();
			params.put("HIDE_FILTER", true);
			params.put("HIDE_ADD_REMOVE", true);
			params.put("REPORT_ID",component.get("REPORT_ID"));
			params.put("ALL_COLUMNS", columns);
			params.put("TARGET_TYPE", component.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY") ? "EMPTY" : "DUPLICATE");
			
			tab.put("PARAMS", params);
			component.put("TABS", new JSONArray().put(tab));
			component.put("TITLE", component.getString("COMPONENT_LABEL_PREFIX"));
			component.put("ALLOW_GENERATION", false);	
		}
	}
	
	/**
	 * Copies a report as a saved report: the O365Reports row, the menu entry, REST API rows, the
	 * dependent tables, filters with remapped column ids, and interceptors. On any failure the new
	 * O365Reports row, its menu entry, REST API rows and dependent-table rows are deleted and the
	 * exception is rethrown.
	 */
	public static Long saveReport(Long userId, Long oldReportId, JSONObject reportDetails) throws DataAccessException, JSONException {
		// The per-report tables whose rows are copied to the new report and deleted again on
		// rollback. O365ReportColumnDetails must be copied before processReportFilter, which pairs
		// old and new column rows.
		String[] tables = { 
				"O365ReportTableDetails",
				"O365ReportCmdletProperties",
				"O365ReportVsAttributes",
				"O365ReportCustomParams",
				"O365ReportColumnDetails",
				"O365ReportUIComponents",
				"O365ReportHiddenFilters",
                                "O365ReportRestAPIRules"
		};
		Long newReportId = null;
		DataObject repObject = null;
		Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
		try {
			repObject = CommonUtil.getPersistence().get("O365Reports", c);
			Row repRow = repObject.getFirstRow("O365Reports");
			// HAS_GRAPH is stored in the caller's reportDetails so that processReportFilter can
			// decide whether to copy the graph.
			reportDetails.put("HAS_GRAPH", repRow.get("HAS_GRAPH"));
			Row newRow = new Row("O365Reports");
			List<String> columns = repRow.getColumns();
			// Copies every column except REPORT_ID, which is left for the database to assign. The
			// name, description and saved flag are replaced.
			for(String column : columns) {
				if (column.equalsIgnoreCase("REPORT_NAME")) {
					newRow.set(column, reportDetails.getString("NEW_REPORT_NAME"));
					continue;
				}
				if(column.equalsIgnoreCase("DESCRIPTION")) {
					newRow.set(column, reportDetails.getString("NEW_REPORT_DESC"));
					continue;
				}
				if (column.equalsIgnoreCase("IS_SAVED_REPORT")) {
					newRow.set(column, true);
					continue;
				}
				if(column.equalsIgnoreCase("REPORT_ID")) {
					continue;
				}
				newRow.set(column, repRow.get(column));
			}
			// PARENT_REPORT_NAME records the source report's name, and DISPLAY_NAME becomes the
			// raw new name.
			newRow.set("PARENT_REPORT_NAME", repRow.get("REPORT_NAME"));
			newRow.set("DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
			repObject.addRow(newRow);
			CommonUtil.getPersistence().update(repObject);
			// After the update, repObject holds only the source row and the new row, so matching
			// on the id that is not the old one yields the generated id.
			Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.NOT_EQUAL);
			newReportId = (Long)repObject.getRow("O365Reports", crit).get("REPORT_ID");

			// Order matters: the menu entry and REST rows need the new id, the table copies must
			// exist before the column ids are remapped, and the interceptors come last.
			updateReportsMenu(newReportId, reportDetails);
			updateRestApiDetails(newReportId, oldReportId);
			for(int i=0;i<tables.length;i++) {
				// For each table, the source report's rows are fetched and updateTable inserts
				// copies of them.
				Criteria ct = new Criteria(Column.getColumn(tables[i], "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
				DataObject obj = CommonUtil.getPersistence().get(tables[i],ct);
				updateTable(tables[i], oldReportId, newReportId, obj.getRows(tables[i]));
			}
			processReportFilter(oldReportId, newReportId, reportDetails);
			updateReportInterceptor(newReportId, oldReportId);
			return newReportId;
		} catch (Exception e) {
			// Rollback removes the rows copied into the child tables, the REST API rows, the menu
			// entry and the new O365Reports row. newReportId is still null when the failure happens
			// before the insert, so the delete criterion matches a null id.
			if(newReportId != null) {
				for(String table : tables) {
					DBUtil.deleteRows(new Criteria(Column.getColumn(table, "REPORT_ID"), newReportId, QueryConstants.EQUAL));
				}
				DBUtil.deleteRows(new Criteria(Column.getColumn("O365ReportRestAPIs", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
				DBUtil.deleteRows(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
			}
			DBUtil.deleteRows(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
			throw(e);
		}
	}
	
	
	/**
	 * Copies each REST API row of the old report, and the path-parameter rows under it, to the new
	 * report. Parameter rows are optional in the fetch, so REST rows without parameters are still
	 * loaded.
	 */
	private static void updateRestApiDetails(Long newReportId,Long oldReportId) throws DataAccessException, JSONException {
		String restTable = "O365ReportRestAPIs";
		String restParamTable = "O365ReportRestAPIPathParamValues";
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(restTable);
		tableNames.add(restParamTable);
		
		List<String> optional = new ArrayList<String>();
		optional.add(restParamTable);
		
		
		// newDo is reused. Each new REST row is added, persisted to obtain its UNIQUE_ID, and then
		// removed, so that getFirstRow sees only the current row.
		DataObject newDo = new WritableDataObject();
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tableNames, optional, new Criteria(Column.getColumn(restTable, "REPORT_ID"), oldReportId, QueryConstants.EQUAL));
		Iterator<Row> restParamRows = null;
		if(!dataObject.isEmpty()) {
			Iterator<Row> restRows = dataObject.getRows(restTable);

			while(restRows.hasNext())
			{
				Row newRestRow = new Row(restTable);
				Row oldRestRow = restRows.next();
				List<String> restColumns = oldRestRow.getColumns();
				newRestRow.set("REPORT_ID",newReportId);
				for (String column : restColumns) {
					// REPORT_ID is set to the new id, and UNIQUE_ID is left unset so that a new
					// one is generated.
					if(column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("UNIQUE_ID")) {
						continue;
					}
					newRestRow.set(column, oldRestRow.get(column));
				}
				newDo.addRow(newRestRow);
				CommonUtil.getPersistenceLite().add(newDo);
				Long newUniqueId = (Long)newDo.getFirstRow(restTable).get("UNIQUE_ID");
				newDo.deleteRowsIgnoreFK(restTable,new Criteria(Column.getColumn(restTable,"REPORT_ID"),newReportId,QueryConstants.EQUAL));
				// Only the parameter rows of the matching old REST row are attached to each new
				// REST row.
				restParamRows = dataObject.getRows(restParamTable, new Criteria(Column.getColumn(restParamTable,"REPORT_REST_API_PATH_ID"),oldRestRow.get("UNIQUE_ID"),QueryConstants.EQUAL));
				// The parameter rows queued for one REST row are written by the next loop's add on
				// newDo, and those for the last REST row are written by the add after the loop.
				while(restParamRows.hasNext()) {
					Row newRestParamRow = new Row(restParamTable);
					Row oldRestParamRow = restParamRows.next();
					List<String> restParamColumns = oldRestParamRow.getColumns();
					newRestParamRow.set("REPORT_REST_API_PATH_ID",newUniqueId);
					for(String column : restParamColumns) {
						if(column.equalsIgnoreCase("REPORT_REST_API_PATH_ID") || column.equalsIgnoreCase("UNIQUE_ID")) {
							continue;
						}
						newRestParamRow.set(column, oldRestParamRow.get(column));
					}
					newDo.addRow(newRestParamRow);
				}
			
			}
			// restParamRows is non-null once at least one REST row has been processed, which is
			// when parameter rows may still be waiting.
			if(restParamRows != null) {
				CommonUtil.getPersistenceLite().add(newDo);
			}
		}
		
	}
	
	/**
	 * Inserts the menu entry of the new report under the menu resolved from NEW_REPORT_PARENT. The
	 * whole menu table is loaded so that sorting and the parent and sibling lookups can run in
	 * memory.
	 */
	private static void updateReportsMenu(Long newReportId, JSONObject reportDetails) throws DataAccessException, JSONException {
		Object parentMenuId = TabHandler.getReportLHSMenuId(reportDetails.getString("NEW_REPORT_PARENT"));
		Criteria c = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", (Criteria)null);
		SortColumn sort = new SortColumn(Column.getColumn("O365ReportLHSPanelMenus","PRIORITY"),false);
		// Sorted by descending PRIORITY, so the first child of the parent holds the highest
		// priority and the new menu goes directly after it (at 1 when the parent has none yet).
		// The copy takes the parent menu's TAB_ID.
		dataObject.sortRows("O365ReportLHSPanelMenus", new SortColumn[] {sort});
		Row row = dataObject.getRow("O365ReportLHSPanelMenus", c);
		Row parentRow = dataObject.getRow("O365ReportLHSPanelMenus", new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_ID"), parentMenuId, QueryConstants.EQUAL));
		// For example, if the parent's children have priorities 5, 3 and 1, the row found holds 5
		// and the new entry gets 6.
		int priority = row != null ? ((Integer)row.get("PRIORITY")) : 0;
		Row newRow = new Row("O365ReportLHSPanelMenus");
		newRow.set("MENU_NAME", reportDetails.getString("NEW_REPORT_NAME"));
		newRow.set("MENU_DISPLAY_NAME", reportDetails.getString("NEW_REPORT_NAME"));
		newRow.set("PARENT_MENU_ID", parentMenuId);
		newRow.set("REPORT_ID",newReportId);
		newRow.set("LINK_TO", "reports.viewReport");
		// If the parent's own row is not found, the TAB_ID comes from the first row of the sorted
		// table, which is the highest priority overall.
		newRow.set("TAB_ID", (parentRow != null ? parentRow : dataObject.getFirstRow("O365ReportLHSPanelMenus")).get("TAB_ID"));
		newRow.set("PRIORITY", priority+1);
		// USER_ID must be present in reportDetails, or getLong throws.
		newRow.set("USER_ID",Long.valueOf(reportDetails.getLong("USER_ID")));
		dataObject.addRow(newRow);
		CommonUtil.getPersistence().update(dataObject);
	}
	
	/**
	 * Creates or updates a single custom-parameter row for the report. If rows exist, only the
	 * first is changed: its filter JSON is overwritten and it is bound to the given user and
	 * account.
	 */
	public static void saveReportFilter(Long newReportId, Long userId,Long o365_account_id, JSONArray filterArray) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), newReportId, QueryConstants.EQUAL);
		DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", c);
		if(!obj.isEmpty()) {
			Row r = obj.getFirstRow("O365ReportCustomParams");
			r.set("DB_FILTER_VALUE", filterArray.toString());
			r.set("O365_ACCOUNT_ID", o365_account_id);
			r.set("USER_ID", userId);
			obj.updateRow(r);
		}
		else {
			Row r = new Row("O365ReportCustomParams");
			r.set("REPORT_ID",newReportId);
			r.set("USER_ID",userId);
			r.set("O365_ACCOUNT_ID",o365_account_id);
			r.set("DB_FILTER_VALUE",filterArray.toString());
			obj.addRow(r);
		}
		CommonUtil.getPersistence().update(obj);
	}
	
	/**
	 * Inserts a copy of each row under newRepId. COLUMN_ID and TABLE_ID are left unset on the
	 * copy, and processReportFilter later reads the COLUMN_ID values the new rows receive. The
	 * whole table is loaded only to provide a DataObject to add to.
	 */
	public static void updateTable(String table, Long oldRepId, Long newRepId, Iterator it) throws DataAccessException {
		DataObject obj = CommonUtil.getPersistence().get(table, (Criteria)null);
		while(it.hasNext()) {
			Row r = (Row)it.next();
			Row newRow = new Row(table);
			List<String> columns = r.getColumns();
			for (String column : columns) {
				if (column.equalsIgnoreCase("REPORT_ID")) {
					newRow.set(column, newRepId);
					continue;
				}
				if(column.equalsIgnoreCase("COLUMN_ID") || column.equalsIgnoreCase("TABLE_ID")) {
					continue;
				}
				newRow.set(column, r.get(column));
			}
			obj.addRow(newRow);
		}
		CommonUtil.getPersistence().update(obj);
	}
	
	/**
	 * Builds colMap from each old COLUMN_ID to its new one by matching the copied rows on result
	 * table, result column and display name. It then rewrites the filter ids and updates the
	 * graph, UI components and hidden filters. If the report has no column rows, nothing here
	 * runs.
	 */
	public static void processReportFilter(Long oldRepId, Long newRepId, JSONObject filterDetails) throws DataAccessException, JSONException{
		Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
		Hashtable colMap = new Hashtable();
		if(!repObj.isEmpty()) {
			Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportColumnDetails", crit);
			while(it.hasNext()) {
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL,false));
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), newRow.get("COLUMN_DISPLAY_NAME"), QueryConstants.EQUAL,false));
				Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
				// If a new row has no old counterpart, oldRow is null and the exception reaches
				// saveReport's rollback. For example, old column 101 and its copy 205 give the
				// entry 101 → 205.
				colMap.put(oldRow.get("COLUMN_ID"), newRow.get("COLUMN_ID"));
			}
			JSONArray filterArray = filterDetails.getJSONArray("FILTER_ARRAY");
			JSONArray newFilterArray = new JSONArray();
			JSONObject filColObject = null;
			Long colId = null;
			Long newColId = null;
			for(int i=0;i<filterArray.length();i++) {
				filColObject = filterArray.getJSONObject(i);
				colId = filColObject.getLong("FILTER_COLUMN_ID");
				// The caller's filter objects are changed in place, and the new id is stored as a
				// string. For example, FILTER_COLUMN_ID 101 becomes "205". An unmapped id makes
				// newColId null and throws.
				newColId = (Long)colMap.get(colId);
				filColObject.put("FILTER_COLUMN_ID", newColId.toString());
				newFilterArray.put(filColObject);
			}
                        // HAS_GRAPH comes from saveReport. If the source value was null, put
                        // removed the key, and getBoolean throws here.
                        if(filterDetails.getBoolean("HAS_GRAPH")) {
                            updateGraph(oldRepId, newRepId, filterDetails.getString("NEW_REPORT_NAME"),colMap);
                        }
			// Persists the remapped filters for the new report, under the user and account given
			// in the details.
			saveReportFilter(newRepId, filterDetails.getLong("USER_ID"),filterDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
			updateUIComponents(oldRepId, newRepId, colMap);
			updateHiddenFilters(oldRepId, newRepId, colMap);
		}	
	}
	
	/**
	 * The query loads old rows with a non-null COLUMN_ID together with all rows of the new report.
	 * Each new row takes the mapped COLUMN_ID of the old row with the same COMPONENT_NAME. An old
	 * id missing from the map sets null, and a new row with no old match is saved unchanged.
	 */
	public static void updateHiddenFilters(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COLUMN_ID"),null,QueryConstants.NOT_EQUAL));
		c = c.or(new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportHiddenFilters", c);
		if(!repObj.isEmpty()) {
			Criteria crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportHiddenFilters", crit);
			while(it.hasNext()) {
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportHiddenFilters", criteria);
				if(oldRow != null) {
					Long colId = (Long)oldRow.get("COLUMN_ID");
					Long newColId = (Long)columnMap.get(colId);
					newRow.set("COLUMN_ID", newColId);
				}
				repObj.updateRow(newRow);
			}
			CommonUtil.getPersistence().update(repObj);
		}
	}
	
	/**
	 * Same remapping as updateHiddenFilters, applied to the copied UI component rows. This fills
	 * in the COLUMN_ID that updateTable left unset.
	 */
	public static void updateUIComponents(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COLUMN_ID"),null,QueryConstants.NOT_EQUAL));
		c = c.or(new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportUIComponents", c);
		if(!repObj.isEmpty()) {
			Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportUIComponents", crit);
			while(it.hasNext()) {
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
				if(oldRow != null) {
					Long colId = (Long)oldRow.get("COLUMN_ID");
					Long newColId = (Long)columnMap.get(colId);
					newRow.set("COLUMN_ID", newColId);
				}
				repObj.updateRow(newRow);
			}
			CommonUtil.getPersistence().update(repObj);
		}
	}
        /**
         * Copies the old report's graph model under the new NAME, then inserts a row in each of
         * O365GraphModelsVsReports and O365ReportGraphs that points at the new model and the new
         * report. Failures are only logged, so they never trigger saveReport's rollback.
         */
        public static void updateGraph(Long oldReportId,Long newReportId,String graphName,Hashtable columnMap) {
            try {
                Criteria c = null;
                DataObject graphModels = null;
                // Uses the first graph mapping row of the old report. If there is none,
                // getFirstRow returns null, the dereference throws, and no graph is copied.
                Long graphModelId = (Long)CommonUtil.getPersistenceLite().get("O365GraphModelsVsReports",new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"),oldReportId, QueryConstants.EQUAL)).getFirstRow("O365GraphModelsVsReports").get("GRAPH_MODEL_ID");
                c = new Criteria(Column.getColumn("O365GraphModels","GRAPH_MODEL_ID"),graphModelId, QueryConstants.EQUAL);
                graphModels = CommonUtil.getPersistence().get("O365GraphModels", c);
                Row modelRow = graphModels.getFirstRow("O365GraphModels");
                Row newRow = new Row("O365GraphModels");
                List<String> columns = modelRow.getColumns();
                for (String column : columns) {
                        if(column.equalsIgnoreCase("NAME")) {
                                newRow.set(column, graphName);
                        }
                        else if(column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                                continue;
                        }
                        else {
                                newRow.set(column, modelRow.get(column));
                        }
                }
                graphModels.addRow(newRow);
                CommonUtil.getPersistence().update(graphModels);

                // graphModels now holds the source model row and its copy, and NOT_EQUAL picks the
                // copy to read its generated id.
                c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),graphModelId,QueryConstants.NOT_EQUAL);
                modelRow = graphModels.getRow("O365GraphModels", c);
                Long newModelId = (Long)modelRow.get("GRAPH_MODEL_ID");
                List<String> tableList = new ArrayList<String>();
                tableList.add("O365GraphModelsVsReports");
                tableList.add("O365ReportGraphs");
                for(int i=0;i<tableList.size();i++) {
                    // The whole table is loaded, and the source row is the first one with the old
                    // model id.
                    DataObject graphObj = CommonUtil.getPersistence().get(tableList.get(i), (Criteria)null);
                    c = new Criteria(Column.getColumn(tableList.get(i),"GRAPH_MODEL_ID"),graphModelId, QueryConstants.EQUAL);
                    Row graphReportRow = new Row(tableList.get(i));
                    Row oldRow = graphObj.getRow(tableList.get(i), c);
                    columns = graphReportRow.getColumns();
                    // The new row's columns are filled from these cases. SORT_COLUMN is translated
                    // through columnMap, for example 101 → 205, and becomes null if it is
                    // unmapped.
                    for(String column : columns) {
                        if(column.equalsIgnoreCase("GRAPH_MODEL_ID")) {
                                graphReportRow.set(column, newModelId);
                        }
                        else if(column.equalsIgnoreCase("REPORT_ID")) {
                                graphReportRow.set(column, newReportId);
                        }
                        else if(column.equalsIgnoreCase("SORT_ORDER")) {
                                graphReportRow.set(column, oldRow.get(column));
                        }
                        else if(column.equalsIgnoreCase("SORT_COLUMN") && oldRow.get(column) != null) {
                                graphReportRow.set(column, columnMap.get(oldRow.get(column)));
                        }
                        else if(column.equalsIgnoreCase("UNIQUE_ID") && (column.equalsIgnoreCase("REPORT_GRAPH_ID"))) {
                                graphReportRow.set(column, oldRow.get(column));
                        }
                        else if(column.equalsIgnoreCase("NAME")) {
                                graphReportRow.set(column, graphName);
                        }
                    }
                    graphObj.addRow(graphReportRow);
                    CommonUtil.getPersistence().update(graphObj);
                }
            }
            catch(Exception e) {
                out.log(Level.INFO,e.getMessage(),e);
            }
        }
	
	/**
	 * Copies the handler name, handler class and priority of each interceptor of the old report to
	 * the new one. Failures are logged and not rethrown, so saveReport still returns the new id.
	 */
	public static void updateReportInterceptor(Long newReportId, Long oldReportId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportInterceptors", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365ReportInterceptors", criteria);
            Iterator rows = dataObject.getRows("O365ReportInterceptors");
            // When the old report has no interceptors, the update is skipped.
            if(rows.hasNext()) {
            	Row row = null;
            	Row newRow = null;
                while(rows.hasNext()) {
                	row =  (Row)rows.next();
                	newRow = new Row("O365ReportInterceptors");
                	newRow.set("REPORT_ID",newReportId);
                	newRow.set("HANDLER_CLASS_NAME", row.get("HANDLER_CLASS_NAME"));
                	newRow.set("HANDLER_CLASS",row.get("HANDLER_CLASS"));
                	newRow.set("PRIORITY",row.get("PRIORITY"));
                	dataObject.addRow(newRow);
                }
            	CommonUtil.getPersistence().update(dataObject);
            	
            }
            }
        catch(Exception e) {
            out.log(Level.INFO,e.getMessage(),e);
        }
	}
	
}
