package com.calvodex.o365.server.profiles.handler;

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
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    static JSONObject tableColumns;
    private static Logger logger;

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
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            // Results are restricted to the current user's latest generation of the base report.
            // The object report join below is inner (type 2), so objects missing from that
            // generation never appear.
            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));
            Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{tableColumn}, new String[]{tableColumn}, 2);
            Boolean isSearch = false;
            Criteria searchC = null;
            if (targetProps.has("TARGET_COLUMNS")) {
                JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));
                for (int i = 0; i < tableColumns.length(); i++) {
                    if (tableColumns.getJSONObject(i).has("SEARCH_VALUE")) {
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
                // Operator 12 with an empty string is the same operator used by the text searches
                // in this method, here applied to the UPN column. Without ALLOW_ALL, only rows
                // marked MANAGED are kept.
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), "", 12));
                if (!targetProps.optBoolean("ALLOW_ALL")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                }
            }
            int selectedCount;
            if (navigation != null) {
                recPerPage = (navigation.has("RECORDS_PER_PAGE")) ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = (navigation.has("PAGE_NAVIGATION")) ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;
                // From here on columnObject follows TARGET_TYPE instead of the MAILBOX entry. The
                // USER_NAME and UPN search columns below are therefore looked up in that entry.
                columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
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
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), 12));
                }
                // The managed count is recomputed whenever the search or filter changed, or the
                // caller sent no SELECTED_COUNT. Otherwise the caller's count is echoed back so
                // paging does not pay for another count query.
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
                // Selecting profile members uses an inner join when IS_ENABLED is set, giving only
                // members. Otherwise a left join lists every object, with REPORT_PROFILE_ID null
                // for non-members.
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[]{tableColumn}, new String[]{"OBJECT_ID"}, (targetProps.optBoolean("IS_ENABLED")) ? 2 : 1);
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), 0);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }
            query.addJoin(join);
            String[] columnList = null;
            String upn = "";
            if (tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[]{"OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED", "RECIPIENT_TYPE_DETAILS"};
                upn = "USER_PRINCIPAL_NAME";
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            } else if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                columnList = new String[]{"OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS"};
                upn = "MAILBOX_UPN";
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                columnList = new String[]{tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS", "GROUP_TYPE"};
                upn = "EMAIL_ADDRESS";
                query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            int totalUsers = ReportHandler.getQueryResultCount(query);
            // Counts whole pages only. For example, 60 rows at 25 per page give 2 here, and the
            // remainder check below raises it to 3 when the last page is partial.
            int maxPageNav = totalUsers / recPerPage;
            // A page of -1 or one past the end is clamped to the last page. When there are no
            // rows, maxPageNav is 0 and pageNav becomes 0, so startCount comes out at 1 - 25 =
            // -24. The START_COUNT and END_COUNT reported below hide this by returning 0 when
            // totalUsers is below 1.
            if (pageNav == -1 || pageNav > maxPageNav) {
                if ((totalUsers % recPerPage) == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // Converts the 1-based page number to a 1-based first row. For example, with 25 per
            // page, page 3 starts at row 1 + 75 - 25 = 51.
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
                    // toString() is called before the null check, so a null UPN column throws here
                    // and the whole call ends in the catch with a partial dataModel.
                    String upnValue = dataSet.getValue(columnList[2]).toString();
                    if (upnValue != null && !upnValue.equals("")) {
                        usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
                        usersDetails.put("CLIENT_VALUE", upnValue);
                    } else {
                        usersDetails.put("USER_PRINCIPAL_NAME", "-");
                    }
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    // ENABLED is true only if the caller's navigation carries REPORT_PROFILE_ID
                    // and the profile join produced a value for this row.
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
                // Only user rows get their recipient types rewritten. Since tableName is fixed to
                // mailboxes here, this branch and the user and group branches above do not run.
                if (tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }
                // USERS and VALUES are set only when at least one row came back. On an empty page
                // both keys are absent rather than empty arrays.
                dataModel.put("USERS", users);
                dataModel.put("VALUES", users);
            }
            if (navigation == null) {
                navigation = new JSONObject();
            }
            navigation.put("START_COUNT", (totalUsers < 1) ? 0 : startCount);
            // The end row is the rows skipped by earlier pages plus the rows actually read. For
            // example, page 3 at 25 per page with 10 rows read gives 50 + 10 = 60.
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
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':\'" + rb.getString("o365.client_value.display_name") + "\',\'SERVER_VALUE\':\'DISPLAY_NAME\'},{\'CLIENT_VALUE\':\'" +
                        rb.getString("o365.client_value.email_address") + "\',\'SERVER_VALUE\':\'USER_PRINCIPAL_NAME\'}," +
                        "{\'CLIENT_VALUE\':\'" + rb.getString("o365.client_value.recipient") + "\'," +
                        "\'SERVER_VALUE\':\'RECIPIENT_TYPE_DETAILS\'}]");
            } else {
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':\'" + rb.getString("o365.client_value.display_name") + "\',\'SERVER_VALUE\':\'DISPLAY_NAME\'},{\'CLIENT_VALUE\':\'" +
                        rb.getString("o365.client_value.mail_address") + "\',\'SERVER_VALUE\':\'EMAIL_ADDRESS\'},{\'CLIENT_VALUE\':\'" +
                        rb.getString("o365.client_value.group_type") + "\',\'SERVER_VALUE\':\'GROUP_TYPE\'}]");
            }
            // The mailbox table overrides whichever column set TARGET_TYPE picked, so the headers
            // match the mailbox column names that were queried.
            if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                targetColumns = new JSONArray("[{\'CLIENT_VALUE\':\'" + rb.getString("o365.client_value.display_name") + "\',\'SERVER_VALUE\':\'MAILBOX_DISPLAY_NAME\'},{\'CLIENT_VALUE\':\'" +
                        rb.getString("o365.client_value.email_address") + "\',\'SERVER_VALUE\':\'MAILBOX_UPN\'}," +
                        "{\'CLIENT_VALUE\':\'" + rb.getString("o365.client_value.recipient") + "\'," +
                        "\'SERVER_VALUE\':\'RECIPIENT_TYPE_DETAILS\'}]");
            }
            dataModel.put("TARGET_COLUMNS", targetColumns);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // The connection and data set are closed on every path, including when the query
            // failed and they are still null.
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }


    public static void getViewDetails(JSONObject profileDetails) {
        try {
            Criteria c = null;
            // VIEW_TYPE -1 selects the profile's single view of that type by profile ID. Any other
            // value looks the view up by VIEW_ID, which must then be present.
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
                        // A null VIEW_COLUMNS means the view is not a summary view. A null
                        // VIEW_FILTER means it has no filter. Stored values are JSON array text.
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

    public static JSONArray getCustomViews(JSONObject auditData, ADSResourceBundle rb) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0);
        Criteria userCrit = new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0);
        // A view is visible if it belongs to this user, has no owner, or has VIEW_TYPE -1.
        userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), null, 0));
        userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), -1, 0));
        c = c.and(userCrit);
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomView", c);
        JSONArray views = new JSONArray();
        // Rows are sorted ascending by VIEW_TYPE so the -1 views come first in the returned list.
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

    public static Long getProfileId(String name) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), name, 0));
        // This throws if no profile has that name, because getFirstRow finds no row.
        Row r = dObj.getFirstRow("O365ProfileDetails");
        return (Long) r.get("PROFILE_ID");
    }

    public static boolean isProfileEnabled(Long reportProfileId) throws Exception {
        boolean isProfileEnabled = false;
        DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0));
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365ReportProfiles");
            // The cast fails if ENABLED is null. A missing profile yields false.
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

}
