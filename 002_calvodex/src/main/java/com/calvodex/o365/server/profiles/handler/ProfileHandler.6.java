package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

	static JSONObject tableColumns;

	private static Logger logger;
	
	public static JSONObject getAccountUsers(JSONObject targetProps, ADSResourceBundle rb) {
		JSONObject dataModel = new JSONObject();
		JSONArray users = null;
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject columnObject = null;
		try {
			Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
			String tableName = targetProps.getString("TABLE_NAME"),tableColumn = targetProps.getString("TABLE_COLUMN");
			if(tableName.equalsIgnoreCase("O365Users"))
				{
				// O365Users is swapped for the table returned by ManageLicenseHandler, and rows
				// are matched on OBJECT_ID. Every later "O365Users" comparison is made against the
				// swapped name.
				tableName =ManageLicenseHandler.getTableName();
				tableColumn = "OBJECT_ID";
				}
			String selectTable = targetProps.getString("SELECT_TABLE");
			JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
			JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
			JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;
			 
			// Mailboxes use the MAILBOX column set. All other tables use the set named by
			// TARGET_TYPE. When navigation is present, this choice is reset to TARGET_TYPE before
			// the search columns are read.
			if(tableName.equalsIgnoreCase("O365Mailboxes"))columnObject = tableColumns.getJSONObject("MAILBOX");
			else columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
		
			/**
			 * Fetching the values from the table
			 */
			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), QueryConstants.EQUAL);
	        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("O365Reports", c);
	        // The first O365Reports row whose REPORT_NAME equals the target's BASE_TABLE supplies
	        // the report id. If no such row exists, the exception is caught below and a partly
	        // filled data model is returned.
	        long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
	        // The generation id is looked up for the current user and account. Rows are restricted
	        // to that generation through the inner join on O365ObjectReportResult.
	        Long reportGenId = ReportsActionHandler.getReportGenId(Long.valueOf(reportId), AuthUtil.getUserCredential().getUserId(), accountId,false,null,true);
	        crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult","REPORT_GENERATION_ID"),reportGenId,QueryConstants.EQUAL));
			Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
					new String[] { tableColumn }, new String[] { tableColumn }, Join.INNER_JOIN);
			Boolean isSearch = false;
			
			Criteria searchC = null;
			if (targetProps.has("TARGET_COLUMNS")) {
				// This local array hides the static tableColumns field inside the loop only.
				JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));

				for (int i = 0; i < tableColumns.length(); i++) {
					if (tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
						Criteria searchNew = new Criteria(
								Column.getColumn(tableName, tableColumns.getJSONObject(i).has("SERVER_VALUE")
										? tableColumns.getJSONObject(i).getString("SERVER_VALUE")
										: tableColumns.getJSONObject(i).getString("COLUMN_NAME")),
								tableColumns.getJSONObject(i).get("SEARCH_VALUE"), QueryConstants.CONTAINS, false);
						// Every search column is ANDed as a case-insensitive contains match, so a
						// row must satisfy all of them.
						searchC = searchC == null ? searchNew : searchC.and(searchNew);
					}
				}

			}

			if (searchC != null) {
				isSearch = true;
				crit = crit.and(searchC);
			}

			// Groups, and the account id -1, skip the UPN and MANAGED restrictions. ALLOW_ALL
			// drops only the MANAGED=true condition.
			if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1) {
				HDTAuthHandler.getAuthObject();
				Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
				crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),
						"", QueryConstants.CONTAINS));
				if (!targetProps.optBoolean("ALLOW_ALL")) {

				crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
						true, QueryConstants.EQUAL));
				}
			}
			int selectedCount ;
			if (navigation != null) {
				recPerPage = navigation.has("RECORDS_PER_PAGE")
						? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25"))
						: 25;
				pageNav = navigation.has("PAGE_NAVIGATION")
						? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1"))
						: 1;
				columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
				if (navigation.has("SEARCH_QUERY")) {
					JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");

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
							navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.CONTAINS));
				}

				// The managed count is recomputed when the filter or search changes, or when the
				// client has not sent SELECTED_COUNT. Otherwise the client's value is reused as
				// is.
				if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY")
						|| navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT")) {
					Criteria countCriteria = crit;
					// Groups have no MANAGED restriction here, so their count covers every
					// matching group.
					if(!(tableName.equalsIgnoreCase("O365groups"))) {
						countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
					}
					selectedCount = getCount(tableName, join, countCriteria).intValue();
				} else {
					selectedCount = navigation.getInt("SELECTED_COUNT");
				}
			} else {
				// This count's result is not kept. Only the managed count below is reported.
				getCount(tableName, join, crit).intValue();
				Criteria countCriteria = crit;
				if (!tableName.equalsIgnoreCase("O365Groups")) {
					countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"),true, QueryConstants.EQUAL));
				}
				selectedCount = getCount(tableName, join, countCriteria).intValue();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if (profileDetails != null && profileDetails.has("REPORT_PROFILE_ID")) {
				Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"),
						Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID")), QueryConstants.EQUAL);
				// With IS_ENABLED, the inner join keeps only objects already in the profile.
				// Otherwise the left join keeps every object, and REPORT_PROFILE_ID is null for
				// those outside the profile.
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
			
			if (filterObj != null) {
				if (filterObj.has("GROUPS")) {
					String[] groupIds = JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
					// Group membership is matched by joining this table's mail column to
					// O365GroupMembers.EMAIL_ADDRESS. A user therefore appears once per selected
					// group they belong to.
					query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365GroupMembers"), new String[] {upn}, new String[] {"EMAIL_ADDRESS"}, Join.INNER_JOIN));
					crit = crit.and(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupIds, QueryConstants.IN);
					crit = crit.and(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					query.setCriteria(crit);
					// reportId now points to GROUP_MEMBERS, so REPORT_ID in the result refers to
					// that report. When it has never been generated, eSTATUS asks for it to be
					// generated.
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
			
			// The total is taken after all joins and filters and before the range is applied.
			int totalUsers = ReportHandler.getQueryResultCount(query);
			// Pages are 1-based. A page of -1 or past the end means the last page. For example, 53
			// rows at 25 per page give maxPageNav 2 with remainder 3, so the last page is 3.
			// RECORDS_PER_PAGE must be non-zero for this division.
			int maxPageNav = totalUsers / recPerPage;
			if (pageNav == -1 || pageNav > maxPageNav) {
				if ((totalUsers % recPerPage) == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// This is the 1-based offset of the page's first row. Page 3 at 25 per page gives 51.
			startCount = (recPerPage * pageNav) - recPerPage + 1;
			query.setRange(new Range(startCount, recPerPage));
			RelationalAPI.getInstance().getSelectSQL(query);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			users = new JSONArray();
			// With no rows, USERS and VALUES are left out of the data model entirely.
			if (dataSet.next()) {
				do {
					JSONObject usersDetails = new JSONObject();
					// columnList[0] is the id column, [1] the display name and [2] the mail
					// column. The row mapping relies on this order.
					usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
					usersDetails.put("SERVER_VALUE", dataSet.getValue(columnList[0]));
					Object upnObject = dataSet.getValue(columnList[2]);
					String upnValue = upnObject != null ? upnObject.toString() : null;
					// An empty or null mail address is shown as "-", and CLIENT_VALUE is left
					// unset.
					if(upnValue != null && !upnValue.equals("")){
						usersDetails.put(columnList[2], upnValue);
						usersDetails.put("CLIENT_VALUE", upnValue);
					}
					else{
						usersDetails.put(columnList[2], "-");
					}
					usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));				
					// ENABLED is true only when navigation carries REPORT_PROFILE_ID and the
					// joined profile id is non-null.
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
					JSONObject conditionValue = new JSONObject();
					conditionValue.put("COLUMN_VALUE", dataSet.getValue(columnList[0]));
					conditionValue.put("TARGET_TYPE", usersDetails.get("TARGET_TYPE"));
					conditionValue.put("TABLE_NAME", tableName);
					conditionValue.put("COLUMN_NAME", columnList[0]);
					usersDetails.put("CONDITION_VALUE", conditionValue);
					users.put(usersDetails);
					endCount++;
				} while (dataSet.next());
				
			// The swapped table name is compared again here, so this runs only when the license
			// table is itself named O365Users.
			if (tableName.equalsIgnoreCase("O365Users")) {
					users=updateRecipientTypes(users,accountId);
				}
				dataModel.put("USERS", users);
				dataModel.put("VALUES", users);
				
			}
			if (navigation == null) {
				navigation = new JSONObject();
			}
			
			// Counts fall back to 0 when nothing matches. For example, 53 rows on page 3 give
			// START_COUNT 51 and END_COUNT 50 + 3 = 53.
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

			// The column headers are localized, and SERVER_VALUE holds the matching database
			// column name.
			if (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")) {
				targetColumns = new JSONArray("[{'CLIENT_VALUE':'" + rb.getString("o365.client_value.display_name")
						+ "','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'USER_PRINCIPAL_NAME'},"
						+ "{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"',"+"'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			} else {
				targetColumns = new JSONArray("[{'CLIENT_VALUE':'" + rb.getString("o365.client_value.display_name")
						+ "','SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.mail_address")+"','SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.group_type")+"','SERVER_VALUE':'GROUP_TYPE'}]");

			}
			// Mailboxes replace the USERS headers with their own column names.
			if (tableName.equalsIgnoreCase("O365Mailboxes")) {
				targetColumns = new JSONArray("[{'CLIENT_VALUE':'" + rb.getString("o365.client_value.display_name")
						+ "','SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':'"+rb.getString("o365.client_value.email_address")+"','SERVER_VALUE':'MAILBOX_UPN'},"+ "{'CLIENT_VALUE':'"+rb.getString("o365.client_value.recipient")+"',"+ "'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
			}
			dataModel.put("TARGET_COLUMNS", targetColumns);

		} catch (Exception e) {
			// Any failure is logged and whatever has been added to the data model so far is
			// returned.
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// The connection and data set are closed on every path, including failures.
			DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}
}
