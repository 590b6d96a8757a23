/*
 * Builds the JSON that a report page needs and clones a report into a saved copy. getReportDetails
 * gathers the report's title and description, the Office 365 accounts the caller may see, the
 * input components from getUIComponents with time ranges filled in by getUIComponentDetails, the
 * column settings, and a management menu of the tasks the caller may run on the selected account.
 * saveReport copies the O365Reports row, adds a side menu entry and copies rows of seven child
 * tables under the new id. processReportFilter then maps each old COLUMN_ID to its copy, so the
 * filters, UI components, hidden filters and an optional graph point at the new columns. Save
 * failures outside updateGraph delete the copied rows and rethrow, while the read methods print
 * the exception and return what they built.
 */
package com.calvodex.o365.server.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfiguration {

	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("O365Logger");

	/**
	 * Uses the default resource bundle for the account labels; the two-argument form holds the
	 * filtering rule.
	 */
	public static JSONArray getAccountsList(HashSet accId)
	{
		return getAccountsList(accId, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Each account from Office365Handler becomes a pair of CLIENT_VALUE, the localized account
	 * name, and SERVER_VALUE, the account id. A null or empty set, or one holding -1, admits every
	 * account; otherwise only accounts whose id is in the set are kept. An exception ends the loop
	 * and returns the pairs collected so far.
	 */
	public static JSONArray getAccountsList(HashSet accId, ADSResourceBundle rb)
	{
		JSONArray accounts = new JSONArray();
		try
		{
			JSONArray O365Accounts = Office365Handler.getAccounts();
			for(int i=0; i<O365Accounts.length(); i++)
			{
				JSONObject account = O365Accounts.getJSONObject(i);
				if((accId == null || accId.isEmpty() || accId.contains(account.get("O365_ACCOUNT_ID")) || accId.contains(new Long(-1))))
				{
					JSONObject newAccnt = new JSONObject();
					newAccnt.put("CLIENT_VALUE", rb.getString((String)account.get("O365_ACCOUNT")));
					newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
					accounts.put(newAccnt);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return accounts;
	}

	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId) {
		return getReportDetails(reportId,accountId,userId,null);
	}

	/**
	 * Localizes for the given user; a null delegatedAccounts places no limit on the accounts.
	 */
	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts) {
		return getReportDetails(reportId, accountId, userId, delegatedAccounts, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, HashSet delegatedAccounts, ADSResourceBundle rb)
	{
		JSONObject reportDetails = new JSONObject();
		try
		{
			// An account outside the caller's delegated set is dropped unless the set holds -1,
			// and the selection then falls back to the first account the caller may see. Example:
			// with the set {3, 5} and accountId 7, accountId becomes null and the next step picks
			// the first listed account.
			if(delegatedAccounts != null && !delegatedAccounts.contains(-1l) && !delegatedAccounts.contains(accountId))
				accountId = null;

			JSONArray o365Accounts = getAccountsList(delegatedAccounts);

			// With no accessible accounts getJSONObject(0) throws, and the catch returns
			// reportDetails still empty, because its keys are only set at the end.
			accountId = accountId != null ?  accountId : o365Accounts.getJSONObject(0).getLong("SERVER_VALUE");
			DataObject dataObject = ReportHandler.getReportDetails(reportId);
			Row reportRow = dataObject.getFirstRow("O365Reports");
			JSONObject reportParams = new JSONObject();

			reportParams.put("REPORT_TITLE", rb.getString((String)reportRow.get("DISPLAY_NAME")));
			reportParams.put("REPORT_DESC", rb.getString((String)reportRow.get("DESCRIPTION")));
			reportParams.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
			reportParams.put("O365_SERVICE",reportRow.get("O365_SERVICE"));

			List<String> unifiedAuditObjectType = Arrays.asList(new String[] {"UNIFIED_AUDIT_LOG", "ONEDRIVE_USER_ACTIVITY", "ADMIN_ACTIVITY_LOG"});
			reportParams.put("IS_UNIFIED_AUDIT_REPORT", unifiedAuditObjectType.contains(reportRow.get("OBJECT_TYPE")));

			JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId);
			// Inputs are built for the selected account, so a stored time range comes from that
			// account's last run.
			JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);

			reportParams.put("HAS_GRAPH", reportRow.get("HAS_GRAPH"));

			if(reportInputs == null)
				reportInputs = new JSONArray();

			if(reportRow.get("CUSTOM_DESC") != null)
				reportParams.put("CUSTOM_DESC",reportRow.get("CUSTOM_DESC"));

			// A report without its own ALL_HEADER gets the localized default text.
			reportParams.putOpt("ALL_HEADER", (reportRow.get("ALL_HEADER") != null) ?  reportRow.get("ALL_HEADER") : rb.getString("o365.reports.export.browse_logo"));
			reportParams.put("REPORT_INPUTS",reportInputs);
			reportParams.put("ACCOUNTS", o365Accounts);
			reportParams.put("SELECTED_ACCOUNT", accountId);
			reportParams.put("COLUMN_DETAILS", columnParams);
			reportDetails.put("REPORT_PARAMS", reportParams);
			// The menu builder reads the lowercase keys object_type and object_type_details from
			// this row JSON. If it returns null, MANAGEMENT_MENU is left out, because org.json's
			// put removes a key that is given null.
			reportDetails.put("MANAGEMENT_MENU", getReportsManagementMenu(reportRow.getAsJSON(), userId,accountId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return reportDetails;
	}

	/**
	 * Builds a two-level menu from O365ReportMgmtActionMenus. The top rows match the report's
	 * object type and details, and each gets a SUB_MENU of the child rows whose PARENT_MENU_ID is
	 * its MENU_ID. Only tasks the current auth object allows on accountId are kept, and a top menu
	 * with no kept task is left out. Returns null when no top row matches, and an empty array when
	 * rows match but none has an allowed task.
	 */
	public static JSONArray getReportsManagementMenu(JSONObject reportDetails, Long userId,Long accountId)
	{
		JSONArray reportsMgmtMenu = null;
		try
		{
			String rtmMenusTable = "O365ReportMgmtActionMenus";
			String tasksVsObjectsTable = "O365MgmtTaskVsObjectType";

			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			DataObject mgmtTaskVsObjectTypeDO	= CommonUtil.getPersistence().get(tasksVsObjectsTable, (Criteria)null);
			DataObject rtmMenuDO		= CommonUtil.getPersistence().get(rtmMenusTable, (Criteria)null);
			SortColumn sortCol = new SortColumn(Column.getColumn(rtmMenusTable, "PRIORITY"), true);
			// Ascending PRIORITY sets the order of both the top menus and their tasks, since both
			// are read from this one sorted DataObject.
			rtmMenuDO.sortRows(rtmMenusTable, new SortColumn[] {sortCol});
			Criteria objTypeCrit = new Criteria(Column.getColumn(rtmMenusTable, "OBJECT_TYPE"), reportDetails.getString("object_type"), QueryConstants.EQUAL);
			objTypeCrit = objTypeCrit.and(new Criteria(Column.getColumn(rtmMenusTable, "OBJECT_TYPE_DETAILS"), reportDetails.getString("object_type_details"), QueryConstants.EQUAL));

			Iterator<Row> topMenuRows = rtmMenuDO.getRows(rtmMenusTable, objTypeCrit);
			while(topMenuRows.hasNext())
			{
				if(reportsMgmtMenu == null)
					reportsMgmtMenu = new JSONArray();
				Row topMenuRow = topMenuRows.next();
				JSONObject topMenuObj = DBUtil.rowToJson(topMenuRow);
				JSONArray tasksArray = null;

				Iterator<Row> taskRows = rtmMenuDO.getRows(rtmMenusTable, new Criteria(Column.getColumn(rtmMenusTable, "PARENT_MENU_ID"), topMenuRow.get("MENU_ID"), QueryConstants.EQUAL));
				while(taskRows.hasNext())
				{
					if(tasksArray == null)
						tasksArray = new JSONArray();

					Row taskRow = taskRows.next();

					if(HDTAuthHandler.getAuthObject().isTaskAllowed((Long)taskRow.get("TASK_ID"),accountId))
					{
						JSONObject taskRowObj = DBUtil.rowToJson(taskRow);
						Criteria idCrit = new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE"), reportDetails.getString("object_type"), QueryConstants.EQUAL);
						idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "OBJECT_TYPE_DETAILS"), reportDetails.getString("object_type_details"), QueryConstants.EQUAL));
						idCrit = idCrit.and(new Criteria(Column.getColumn(tasksVsObjectsTable, "TASK_ID"), taskRow.get("TASK_ID"), QueryConstants.EQUAL));

						// The mapping row must match object type, object type details and task.
						// Tasks without one get no ID_TABLE_NAME or ID_COLUMN_NAME.
						Row idInfoRow = mgmtTaskVsObjectTypeDO.getRow(tasksVsObjectsTable, idCrit);
						if(taskRowObj.has("MENU_DISPLAY_NAME"))
						{
							String i18nVal = taskRowObj.getString("MENU_DISPLAY_NAME");
							taskRowObj.put("MENU_DISPLAY_NAME", rb.getString(i18nVal));
						}
						if(idInfoRow != null)
						{
							taskRowObj.put("ID_TABLE_NAME", idInfoRow.get("ID_TABLE_NAME"));
							taskRowObj.put("ID_COLUMN_NAME", idInfoRow.get("ID_COLUMN_NAME"));
						}
						tasksArray.put(taskRowObj);
					}
				}

				if(tasksArray != null && tasksArray.length() != 0)
				{
					topMenuObj.putOpt("SUB_MENU",tasksArray);
					reportsMgmtMenu.put(topMenuObj);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return reportsMgmtMenu;
	}


	/**
	 * Returns the report's non-schedule components with START_TIME and END_TIME added. A
	 * TIME_PERIOD component takes the range of the last generated run, if one can be parsed, and a
	 * DB_TIME_PERIOD component gets a fixed window around now. Both are found through the
	 * true-valued type keys that getUIComponents adds.
	 */
	public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId)
	{
		JSONArray uiComponents = getUIComponents(reportId, false);
		try
		{
			if(uiComponents != null)
			{
				for(int i=0; i<uiComponents.length(); i++)
				{
					JSONObject componentModel = uiComponents.getJSONObject(i);

					if(componentModel.has("TIME_PERIOD") && componentModel.getBoolean("TIME_PERIOD")){
						JSONObject dateTime = getLastGeneratedTimePeriod(reportId, userId, accountId);
						if(dateTime != null){
							componentModel.put("START_TIME",dateTime.getLong("START_TIME"));
							componentModel.put("END_TIME",dateTime.getLong("END_TIME"));
						}
					}else if(componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")){
						// The window runs from 31 days ago (31*24*60*60*1000 = 2,678,400,000 ms)
						// to one day ahead (86,400,000 ms). The long suffix makes the last
						// multiplication long, since the product is larger than an int can hold.
						componentModel.put("START_TIME",System.currentTimeMillis() - 31*24*60*60*1000l);
						componentModel.put("END_TIME",System.currentTimeMillis() + 24*60*60*1000l);
					}
					uiComponents.put(i, componentModel);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return uiComponents;
	}

	/**
	 * Reads the first O365ReportCustomParams row for the report, user and account, and pulls
	 * StartDate and EndDate out of its CMDLET_PARAM_VALUE text. When ReportHandler finds no
	 * generation for this user, the default admin user's row is read instead. Returns null when
	 * there is no row or text, when either name is missing, or when parsing fails.
	 */
	private static JSONObject getLastGeneratedTimePeriod(Long reportId, Long userId, Long accountId) {
		JSONObject dateTime = null;
		try {
			String tableName = "O365ReportCustomParams";
			userId = ReportHandler.getGenerationId(reportId,userId,accountId) != null ? userId : RoleHandler.getDefaultAdminUserId();
			Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow(tableName);
				if(r.get("CMDLET_PARAM_VALUE") != null && !((String)r.get("CMDLET_PARAM_VALUE")).isEmpty()) {
					String param = (String)r.get("CMDLET_PARAM_VALUE");
					if(param.indexOf("StartDate") != -1 && param.indexOf("EndDate") != -1) {
						dateTime = new JSONObject();
						// Each date is taken as 22 characters, the length of the pattern text.
						// StartDate has 9 letters, so +10 skips the name and one separator and +32
						// ends 22 characters later; EndDate has 7 letters, so +8 and +30 do the
						// same.
						java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
						// the dates follow the parameter names at fixed offsets
						dateTime.put("START_TIME", sdf.parse(param.substring(param.indexOf("StartDate") + 10, param.indexOf("StartDate") + 32)).getTime());
						dateTime.put("END_TIME", sdf.parse(param.substring(param.indexOf("EndDate") + 8, param.indexOf("EndDate") + 30)).getTime());	
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			dateTime = null;
		}
		return dateTime;
	}	

	public static JSONArray getUIComponents(Long reportId,Boolean isSchedule)
	{
		return getUIComponents(reportId, isSchedule, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Turns each O365ReportUIComponents row, ordered by ORDER_ID, into a JSON object that holds
	 * every column, with the label prefix and suffix localized. A null reportId selects the
	 * components of all reports. The COMPONENT_TYPE value also becomes a key set to true, such as
	 * TIME_PERIOD: true. For schedules, the two time-period types get COUNT: true instead of that
	 * key.
	 */
	public static JSONArray getUIComponents(Long reportId, Boolean isSchedule, ADSResourceBundle rb)
	{
		JSONArray components = new JSONArray();
		try
		{
			Criteria crit = null;
			if(reportId != null)
				crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
			query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));

			DataObject dObj = CommonUtil.getPersistence().get(query);

			if(!dObj.isEmpty())
			{
				Iterator iterator = dObj.getRows("O365ReportUIComponents");
				while(iterator.hasNext())
				{
					JSONObject componentDataModel = new JSONObject();
					Row comRow = (Row)iterator.next();
					List<String> columns = comRow.getColumns();
					for(String column : columns )
					{
						if((column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX")) && comRow.get(column) != null)
						{
							componentDataModel.put(column, rb.getString((String)comRow.get(column)));
						}
						else
							componentDataModel.put(column, comRow.get(column));

						// A null COMPONENT_TYPE throws on toString, and the catch returns only the
						// components built before that row.
						if(column.equals("COMPONENT_TYPE")){
							if(isSchedule && (comRow.get(column).toString().equalsIgnoreCase("TIME_PERIOD") || (comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD")))){
								componentDataModel.put("COUNT",true);
							}else if(!isSchedule && (comRow.get(column).toString().equalsIgnoreCase("EMPTY") || comRow.get(column).toString().equalsIgnoreCase("DUPLICATE"))){
								JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
								if(!uicomp.toString().equalsIgnoreCase("{}")){
									componentDataModel.put("SEL_COL_NAMES",uicomp.get("NAMES_SELECTED"));
									componentDataModel.put("SEL_COL_IDS",uicomp.get("COLUMNS_SELECTED"));
								}
								componentDataModel.put((String)comRow.get(column),true);
							}else if(isSchedule && (comRow.get(column).toString().equalsIgnoreCase("EMPTY") || comRow.get(column).toString().equalsIgnoreCase("DUPLICATE"))){
								// Schedules instead get the full column list, requested as page 1
								// with 100 records per page, sorted, and with no search text.
								String uicomp = ReportHandler.getSelectUIAttributes(reportId, "{\"RECORDS_PER_PAGE\":100,\"PAGE_NAVIGATION\":1,\"SEARCH_QUERY\":\"\",\"SORT_TYPE\":true}");
								JSONObject selectAttr = new JSONObject(uicomp);
								componentDataModel.put("COLUMNS", selectAttr.get("COLUMNS"));

								componentDataModel.put((String)comRow.get(column),true);
							}else if(isSchedule && comRow.get(column).toString().equalsIgnoreCase("LICENSES")){
								Criteria colIdCrit = (Criteria)crit.clone();
								colIdCrit = colIdCrit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "LICENSES", QueryConstants.EQUAL));
								// Schedules fetch all licenses, and COLUMNS is added only when the
								// handler returns it.
								JSONObject selectAttr = ReportHandler.getSelectLicenses(reportId, null, "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}");
								if(selectAttr.has("COLUMNS")) {
									componentDataModel.put("COLUMNS", selectAttr.get("COLUMNS"));
								}
								componentDataModel.put((String)comRow.get(column),true);
							}else{
								componentDataModel.put((String)comRow.get(column),true);
							}

							// Every LICENSES component, for schedules or not, gets the localized
							// all-licenses text as SEL_COL_NAMES.
							if(comRow.get(column).toString().equalsIgnoreCase("LICENSES")){
								componentDataModel.put("SEL_COL_NAMES",rb.getString("o365.common.text.all_licenses"));
							}
						}
					}
					components.put(componentDataModel);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return components;
	}

	/**
	 * Clones report oldReportId into a saved report and returns its new id. reportDetails must
	 * carry NEW_REPORT_NAME, NEW_REPORT_DESC, NEW_REPORT_PARENT, USER_ID, O365_ACCOUNT_ID and
	 * FILTER_ARRAY. HAS_GRAPH is copied into it from the source row so that processReportFilter
	 * can decide whether to copy the graph.
	 */
	public static Long saveReport(Long userId, Long oldReportId, JSONObject reportDetails) throws DataAccessException, JSONException 
	{

		String[] tables = { "O365ReportTableDetails", "O365ReportCmdletProperties", "O365ReportVsAttributes", "O365ReportCustomParams", "O365ReportColumnDetails", "O365ReportUIComponents", "O365ReportHiddenFilters" };
		Long newReportId = null;
		DataObject repObject = null;

		Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
		try
		{
			repObject = CommonUtil.getPersistence().get("O365Reports", c);
			Row repRow = repObject.getFirstRow("O365Reports");
			reportDetails.put("HAS_GRAPH", repRow.get("HAS_GRAPH"));
			Row newRow = new Row("O365Reports");
			List<String> columns = repRow.getColumns();
			// Both name columns take the new name, and the old REPORT_NAME is kept as
			// PARENT_REPORT_NAME. REPORT_ID is left unset; the update fills it in, and the read
			// below relies on that.
			for(String column : columns )
			{
				if(column.equalsIgnoreCase("DISPLAY_NAME")||column.equalsIgnoreCase("REPORT_NAME"))
				{
					newRow.set(column, reportDetails.getString("NEW_REPORT_NAME"));
					if(column.equalsIgnoreCase("REPORT_NAME"))
						newRow.set("PARENT_REPORT_NAME", repRow.get(column));
				}
				else if(column.equalsIgnoreCase("DESCRIPTION")) 
				{
					newRow.set(column, reportDetails.getString("NEW_REPORT_DESC"));
				} 
				else if(column.equalsIgnoreCase("IS_SAVED_REPORT")) 
				{
					newRow.set(column, true);
				} 
				else if(!column.equalsIgnoreCase("REPORT_ID"))
				{
					newRow.set(column, repRow.get(column));
				}
			}
			repObject.addRow(newRow);
			CommonUtil.getPersistence().update(repObject);
			// repObject held only the source row before the copy was added, so the one row whose
			// id differs from oldReportId is the copy.
			Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), oldReportId, QueryConstants.NOT_EQUAL);
			newReportId = (Long) repObject.getRow("O365Reports", crit).get("REPORT_ID");
			updateReportsMenu(newReportId, reportDetails);
			
			// Child rows are copied without COLUMN_ID and TABLE_ID, so the copied UI components
			// and hidden filters have no column links until processReportFilter sets them from the
			// old-to-new id map; it must run after this loop.
			for(int i=0;i<tables.length;i++){
				Criteria ct = new Criteria(Column.getColumn(tables[i], "REPORT_ID"), oldReportId, QueryConstants.EQUAL);
				DataObject obj2 = CommonUtil.getPersistence().get(tables[i], ct);
				updateTable(tables[i], oldReportId, newReportId,obj2.getRows(tables[i]));
			}
			processReportFilter(oldReportId,newReportId,reportDetails);
		}
		catch (Exception e) {
			// Rollback removes the rows copied into the child tables, the menu entry and the new
			// O365Reports row. If the failure came before the id was read, newReportId is null here.
			if(newReportId != null){
				for(String table : tables){
					DBUtil.deleteRows(new Criteria(Column.getColumn(table, "REPORT_ID"), newReportId, QueryConstants.EQUAL));
				}
				DBUtil.deleteRows(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
			}
			DBUtil.deleteRows(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), newReportId, QueryConstants.EQUAL));
			throw e;
		}
		return newReportId;
	}
	
	/**
	 * Adds a side panel entry for the new report under the menu that TabHandler resolves from
	 * NEW_REPORT_PARENT. The new name serves as both menu and display name, and USER_ID is stored
	 * as the owner.
	 */
	private static void updateReportsMenu(Long newReportId,JSONObject reportDetails) throws DataAccessException, JSONException{
		
		Object parentMenuId = TabHandler.getReportLHSMenuId(reportDetails.getString("NEW_REPORT_PARENT"));
		Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", (Criteria)null);
		SortColumn sort = new SortColumn(Column.getColumn("O365ReportLHSPanelMenus","PRIORITY"),false);
		dataObject.sortRows("O365ReportLHSPanelMenus", new SortColumn[] {sort});
		Row row = dataObject.getRow("O365ReportLHSPanelMenus", criteria);
		Row parentRow = dataObject.getRow("O365ReportLHSPanelMenus", new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_ID"), parentMenuId, QueryConstants.EQUAL));
		
		// The menu table is sorted by PRIORITY in descending order, so the new entry gets the
		// highest priority among the parent's children plus one (1 when it has none) and appears
		// last under that parent. It takes the parent menu's TAB_ID.
		int priority = row != null ? (int)row.get("PRIORITY") : 0;
		Row newRow = new Row("O365ReportLHSPanelMenus");
		newRow.set("MENU_NAME",reportDetails.getString("NEW_REPORT_NAME"));
		newRow.set("MENU_DISPLAY_NAME",reportDetails.getString("NEW_REPORT_NAME"));
		newRow.set("PARENT_MENU_ID",parentMenuId);
		newRow.set("REPORT_ID",newReportId);
		newRow.set("LINK_TO","reports.viewReport");
		// If the parent id matches no MENU_ID, the first row of the table in descending priority
		// order supplies TAB_ID.
		newRow.set("TAB_ID",(parentRow != null ? parentRow : dataObject.getFirstRow("O365ReportLHSPanelMenus")).get("TAB_ID"));
		newRow.set("PRIORITY",priority+1);
		newRow.set("USER_ID",reportDetails.getLong("USER_ID"));
		dataObject.addRow(newRow);
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Stores filterArray as text in DB_FILTER_VALUE of the report's first O365ReportCustomParams
	 * row, keeping that row's user and account. Only when the report has no such row is a new one
	 * made with the given user and account.
	 */
	public static void saveReportFilter(Long newReportId,Long userId,Long o365_account_id,JSONArray filterArray) throws DataAccessException{
		Criteria c = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), newReportId, QueryConstants.EQUAL);

		DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", c);
		if(!obj.isEmpty()){
			Row r = obj.getFirstRow("O365ReportCustomParams");
			r.set("DB_FILTER_VALUE",filterArray.toString());
			obj.updateRow(r);
		}else{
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
	 * Inserts a copy of each row from it into table, with REPORT_ID set to newRepId, and with
	 * COLUMN_ID and TABLE_ID left out so that new ones are assigned. The whole table is loaded
	 * only to hold the added rows, which are all written in one update after the loop.
	 */
	public static void updateTable(String table,Long oldRepId,Long newRepId,Iterator it) throws DataAccessException{

		DataObject obj = CommonUtil.getPersistence().get(table, (Criteria)null);

		while(it.hasNext()){
			Row r = (Row)it.next();
			Row newRow = new Row(table);
			List<String> columns = r.getColumns();
			for(String column : columns)
			{
				if(column.equalsIgnoreCase("REPORT_ID"))
				{
					newRow.set(column, newRepId);
				}else if(column.equalsIgnoreCase("COLUMN_ID") || column.equalsIgnoreCase("TABLE_ID")){
					continue;
				}else{
					newRow.set(column, r.get(column));
				}
			}
			obj.addRow(newRow);
		}
		CommonUtil.getPersistence().update(obj);
	}

	/**
	 * Maps source column ids to copy column ids by pairing each copied O365ReportColumnDetails row
	 * with the source row that has the same RESULT_TABLE_NAME and RESULT_COLUMN_NAME. The map
	 * rewrites the FILTER_COLUMN_ID of each FILTER_ARRAY entry; for example, 12 becomes "57" when
	 * column 12 was copied as 57. The map is then passed to the graph, UI component and hidden
	 * filter updates. When neither report has column details, nothing is saved.
	 */
	public static void processReportFilter(Long oldRepId, Long newRepId, JSONObject filterDetails) throws DataAccessException, JSONException{
		Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
		Hashtable colMap = new Hashtable();
		if(!repObj.isEmpty()){
			Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportColumnDetails", crit);
			while(it.hasNext()){
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
				// A copied column with no matching source row leaves oldRow null and throws, and
				// so does a filter column missing from the map; when called from saveReport,
				// either one leads to the rollback.
				colMap.put(oldRow.get("COLUMN_ID"), newRow.get("COLUMN_ID"));
			}
			JSONArray filterArray = filterDetails.getJSONArray("FILTER_ARRAY");
			JSONArray newFilterArray = new JSONArray();
			for(int i=0;i<filterArray.length();i++){
				JSONObject filColObject = filterArray.getJSONObject(i);
				Long colId = filColObject.getLong("FILTER_COLUMN_ID");
				Long newColId = (Long)colMap.get(colId);
				// The new id is stored as a string, while the old one was read as a Long.
				filColObject.put("FILTER_COLUMN_ID", newColId.toString());
				newFilterArray.put(filColObject);
			}
			if(filterDetails.getBoolean("HAS_GRAPH")){
				updateGraph(oldRepId, newRepId, filterDetails.getString("NEW_REPORT_NAME"), colMap);
			}
			saveReportFilter(newRepId, filterDetails.getLong("USER_ID"), filterDetails.getLong("O365_ACCOUNT_ID"), newFilterArray);
			updateUIComponents(oldRepId, newRepId, colMap);
			updateHiddenFilters(oldRepId, newRepId, colMap);
		}
	}

	/**
	 * Sets COLUMN_ID on the copied hidden filters from the id map. The query reads the source rows
	 * that have a column plus every row of the copy, and each copy row is paired with the source
	 * row of the same COMPONENT_NAME. Copy rows with no such source keep their COLUMN_ID, and a
	 * source id absent from the map sets it to null.
	 */
	public static void updateHiddenFilters(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException{
		Criteria c = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
		c = c.or(new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportHiddenFilters", c);
		if(!repObj.isEmpty()){
			Criteria crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportHiddenFilters", crit);
			while(it.hasNext()){
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportHiddenFilters", criteria);
				if(oldRow != null){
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
	 * Works like updateHiddenFilters, on the O365ReportUIComponents rows of the copy.
	 */
	public static void updateUIComponents(Long oldRepId, Long newRepId, Hashtable columnMap) throws DataAccessException{
		Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
		c = c.or(new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL));
		DataObject repObj = CommonUtil.getPersistence().get("O365ReportUIComponents", c);
		if(!repObj.isEmpty()){
			Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportUIComponents", crit);
			while(it.hasNext()){
				Row newRow = (Row)it.next();
				Criteria criteria = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_NAME"), newRow.get("COMPONENT_NAME"), QueryConstants.EQUAL));
				Row oldRow = repObj.getRow("O365ReportUIComponents", criteria);
				if(oldRow != null){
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
	 * Copies the source report's graph model under the name graphName, then adds one row each to
	 * O365GraphModelsVsReports and O365ReportGraphs that links the new model to newReportId. Each
	 * new row takes values from the first row of the old model: SORT_ORDER as it is, SORT_COLUMN
	 * through the id map, and NAME from the old report's display_name. Exceptions are printed and
	 * not rethrown, so a failed graph copy leaves the saved report in place.
	 */
	public static void updateGraph(Long oldReportId, Long newReportId, String graphName, Hashtable columnMap){
		try{
			Criteria c = null;
			JSONObject oldReportData = ReportsActionHandler.getGraphModelForReport(oldReportId);
			Long graphModelId = oldReportData.getLong("model_id");
			c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
			DataObject graphModels = CommonUtil.getPersistence().get("O365GraphModels", c);
			Row modelRow = graphModels.getFirstRow("O365GraphModels");
			Row newRow = new Row("O365GraphModels");
			List<String> columns = modelRow.getColumns();
			for(String column : columns)
			{
				if(column.equalsIgnoreCase("NAME"))
				{
					newRow.set(column, graphName);
				}else if(!column.equalsIgnoreCase("GRAPH_MODEL_ID")){
					newRow.set(column, modelRow.get(column));
				}
			}
			graphModels.addRow(newRow);
			CommonUtil.getPersistence().update(graphModels);
			// As in saveReport, the row in graphModels whose id differs from the old one is the
			// new copy.
			c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.NOT_EQUAL);
			modelRow = graphModels.getRow("O365GraphModels", c);
			Long newModelId = (Long)modelRow.get("GRAPH_MODEL_ID");
			List<String> tableList = new ArrayList<String>();
			tableList.add("O365GraphModelsVsReports");
			tableList.add("O365ReportGraphs");
			for(int i=0;i<tableList.size();i++){
				DataObject graphObj = CommonUtil.getPersistence().get(tableList.get(i), (Criteria)null);
				c = new Criteria(Column.getColumn(tableList.get(i), "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL);
				Row graphReportRow = new Row(tableList.get(i));
				Row oldRow = graphObj.getRow(tableList.get(i), c);
				// The columns are listed from a fresh Row of the target table instead of from
				// oldRow; any column not named in the branches stays unset.
				columns = graphReportRow.getColumns();
				for(String column : columns){
					if(column.equalsIgnoreCase("GRAPH_MODEL_ID")){
						graphReportRow.set(column, newModelId);
					}else if(column.equalsIgnoreCase("REPORT_ID")){
						graphReportRow.set(column, newReportId);
					}else if(column.equalsIgnoreCase("SORT_ORDER")){
						graphReportRow.set(column, oldRow.get(column));
					}else if(column.equalsIgnoreCase("SORT_COLUMN") && oldRow.get(column) != null){
						graphReportRow.set(column, columnMap.get(oldRow.get(column)));
					}else if(column.equalsIgnoreCase("UNIQUE_ID") && column.equalsIgnoreCase("REPORT_GRAPH_ID")){
						graphReportRow.set(column, oldRow.get(column));
					}else if(column.equalsIgnoreCase("NAME")){
						graphReportRow.set(column, oldReportData.getString("display_name"));
					}
				}
				graphObj.addRow(graphReportRow);
				CommonUtil.getPersistence().update(graphObj);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
