/*
 * Computes and enforces licence limits for managed users, mailboxes, technicians and tenants, and
 * builds the JSON models that licence-management screens read. The static tableColumns map, built
 * once from columnDetails, turns column roles (user name, UPN, report name, deletion flag,
 * recipient type) into real column names for whichever user table getTableName and
 * getcolumnObjectKey select. Reading methods such as getAccountsDetails and getAccountUsers tie
 * each account to the current user's report generation and count or page the rows joined through
 * O365ObjectReportResult. Writing methods, mainly the updateUsersStatus overloads, compare
 * remaining capacity with the candidate rows before updateManagedUsers flips MANAGED, and for
 * O365Users they copy the flag onto O365Mailboxes. Schedule methods store per-account filter
 * containers in O365ManageLicenseConfig, and later bulk updates apply them.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageLicenseHandler {

    /**
     * Task name written on every schedule that addSchedule creates; it is also the default
     * schedule name and description when SCHEDULE_NAME is absent.
     */
    public static final String TASK_NAME = "LicenseManagementTask";
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Three keyed groups: MAILBOX for O365Mailboxes, USERS for O365Users when there are no mailbox
     * rows, and USERS_MAILBOXES for O365Users joined with O365Mailboxes. Each group maps the role
     * names used by callers and by request SORT_COLUMN values onto real column names, and names
     * the report whose generation results scope the rows. USERS and USERS_MAILBOXES share the same
     * columns and differ only in REPORT_NAME.
     */
    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"REPORT_NAME\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"  },"
            + "\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\" },"
            + "\"USERS_MAILBOXES\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"CUSTOM_ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"}}";
    /**
     * Parsed form of columnDetails. It stays null if parsing fails, and every lookup through it
     * would then throw a NullPointerException at its first use.
     */
    static JSONObject tableColumns = null;
    static {
        try {
            tableColumns = new JSONObject(columnDetails);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception -" + e);
        }
    }

    /**
     * Uses the default resource bundle for the localized unlimited and forever texts.
     */
    public static JSONObject getLicenseDetails() {
        return getLicenseDetails(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Reshapes the licence manager's component map into fixed keys (Users, TECHNICIANS, TENANTS,
     * plus a parsed OWA) so the screen reads one shape whatever components the licence carries.
     * Component values arrive as JSON strings and are parsed into objects here. LICENSE_STATUS and
     * LICENSE_DETAILS are added only at the end, so any exception is printed and an empty model is
     * returned rather than thrown.
     */
    public static JSONObject getLicenseDetails(ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        try {
            JSONObject licenseDetails = null;
            licenseDetails = LicenseManager.getLicenseDetails();

            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // A Mailboxes component takes precedence over a Users component, and its
            // NumberOfMailboxes is copied into NumberOfUsers so callers always read the user limit
            // from Users. Example: NumberOfMailboxes "500" gives NumberOfUsers "500", and
            // "UNLIMITED" in any letter case gives "Unlimited".
            if (componentDetails.has("Mailboxes")) {
                JSONObject licenseObject = new JSONObject(componentDetails.getString("Mailboxes"));
                if (licenseObject.getString("NumberOfMailboxes").equalsIgnoreCase("unlimited")) {
                    licenseObject.put("NumberOfUsers", "Unlimited");
                } else {
                    licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes"));
                }
                componentDetails.put("Users", licenseObject);
            } else if (componentDetails.has("Users")) {
                JSONObject licenseObject = new JSONObject(componentDetails.getString("Users"));
                if (licenseObject.getString("NumberOfUsers").equalsIgnoreCase("unlimited")) {
                    licenseObject.put("NumberOfUsers", "Unlimited");
                }
                componentDetails.put("Users", licenseObject);
            }
            // The technician count comes from Technicians unchanged. Failing that, it comes from
            // HelpDeskUsers with NumberOfUsers copied into NumberOfTechnicians, where getLong
            // needs a numeric value unless the text says unlimited. Failing both, it comes from
            // LicenseHandler's purchased technician count.
            if (componentDetails.has("Technicians")) {
                componentDetails.put("TECHNICIANS", new JSONObject(componentDetails.getString("Technicians")));
            } else if (componentDetails.has("HelpDeskUsers")) {
                JSONObject technicians = new JSONObject(componentDetails.getString("HelpDeskUsers"));
                if (technicians.getString("NumberOfUsers").equalsIgnoreCase("unlimited")) {
                    technicians.put("NumberOfTechnicians", "Unlimited");
                } else {
                    technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers"));
                }
                componentDetails.put("TECHNICIANS", technicians);
            } else {
                componentDetails.put("TECHNICIANS", new JSONObject().put("NumberOfTechnicians", LicenseHandler.purchasedTechniciansCount()));
            }
            // Domains becomes TENANTS, with NumberOfDomains copied as NumberOfTenants. When a
            // tenant-based licence carries no user component, Users is filled with the localized
            // unlimited text so a user limit is never missing.
            if (componentDetails.has("Domains")) {
                JSONObject tenants = new JSONObject(componentDetails.getString("Domains"));
                tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains"));
                componentDetails.put("TENANTS", tenants);
                if (!componentDetails.has("Users")) {
                    componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited")));
                }
            } else if (componentDetails.has("Tenants")) {

                componentDetails.put("TENANTS", new JSONObject(componentDetails.getString("Tenants")));
                if (!componentDetails.has("Users")) {
                    componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited")));
                }
            }
            if (componentDetails.has("OWA")) {
                componentDetails.put("OWA", new JSONObject(componentDetails.getString("OWA")));
            }

            licenseDetails.put("COMPONENT_DETAILS", componentDetails);
            // Code T sets IS_TRIAL and code F sets IS_FREE, and only those codes set them, so an
            // absent key reads as false. IS_REGISTERED is always written, and it is true only for
            // code R.
            if (LicenseManager.getLicenseCode().equals("T")) {
                licenseDetails.put("IS_TRIAL", true);
            }

            if (LicenseManager.getLicenseCode().equals("F")) {
                licenseDetails.put("IS_FREE", true);
            }
            if (LicenseManager.getLicenseCode().equals("R")) {
                licenseDetails.put("IS_REGISTERED", true);
            } else {
                licenseDetails.put("IS_REGISTERED", false);
            }

            // A literal never expiry is replaced with the localized forever text.
            if (licenseDetails.has("EXPIRY_DATE") && licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase("never")) {
                licenseDetails.put("EXPIRY_DATE", rb.getString("o365.common.text.forever"));
            }
            licenseDetails.put("MODIFIED_PRODUCT_NAME", com.calvodex.o365.server.license.LicenseManager.licenseName);
            // The product version comes from the licence XML file under the licence directory, not
            // from the parsed licence details. A missing or unreadable file ends in the catch, and
            // the whole model comes back empty.
            String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
            InputFileParser licenseParser = new InputFileParser(licenseFile);
            DataClass data = licenseParser.getDataClass();
            String version = data.getDetails("ID").getProductVersion();
            licenseDetails.put("LICENSE_VERSION", version);
            // True only when the licence name equals the fixed native product name, ignoring case.
            licenseDetails.put("IS_NATIVE_LICENSE",
                    com.calvodex.o365.server.license.LicenseManager.licenseName.equalsIgnoreCase("Office365 Manager Plus"));
            dataModel.put("LICENSE_STATUS", LicenseHandler.getLicenseMessage());
            dataModel.put("LICENSE_DETAILS", licenseDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel;
    }

    /**
     * Builds total and managed user counts for each account whose LICENSE_STATUS is true, plus the
     * overall purchased and remaining user and tenant figures. It first resolves the current
     * user's report generation for each account, so the counts cover only rows in that
     * generation's results. It then passes the set of generation ids to getUsersCountDetails. When
     * no account is licensed, the model has no keys.
     */
    public static JSONObject getAccountsDetails() {
        JSONObject dataModel = new JSONObject();
        try {
            JSONObject licenseDetails = new JSONObject();
            JSONArray accountsDetails = null;
            String searchPattern = null;
            int fromIndex = 0;

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            String[] columnList = { "O365_ACCOUNT_ID", "O365_ACCOUNT" };
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365AccountConfiguration", columnList));
            // Only accounts with LICENSE_STATUS true are listed, sorted by account id.
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
                    0);
            sq.setCriteria(criteria);
            if (searchPattern != null) {
                Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"),
                        searchPattern, 12, false);
                sq.setCriteria(c);
            }

            SortColumn sortCol = new SortColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), true);
            sq.addSortColumn(sortCol);
            // The table choice decides both which rows are counted and which report's generations
            // scope them.
            String tableName = getTableName();
            HashSet<Long> generationIds = new HashSet<Long>();
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                // The report id is looked up once from this table's REPORT_NAME. For the
                // USERS_MAILBOXES group, the ALL_USERS report id is used instead of
                // CUSTOM_ALL_USERS, so the combined view reuses the plain users report's
                // generations.
                JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
                Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
                        columnObject.getString("REPORT_NAME"), 0);
                DataObject dObj = CommonUtil.getPersistence().get("O365Reports", crit);
                Long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());

                Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
                Long reportGenId;
                while (itr.hasNext()) {
                    Long accountId = (Long) itr.next().get("O365_ACCOUNT_ID");
                    Long customReportId = columnObject.getString("REPORT_NAME")
                            .equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").getString("REPORT_NAME")) ?
                                    ReportHandler.getReportId("ALL_USERS") :
                                    reportId;
                    // One generation id per account goes into a set, and the whole set becomes the
                    // value list for the generation condition in the count query.
                    reportGenId = ReportsActionHandler.getReportGenId(customReportId, AuthUtil.getUserCredential().getUserId(),
                            accountId, false, null, true);
                    generationIds.add(reportGenId);
                }
            }
            // Maps each account id to a map holding MANAGED_COUNT, UNMANAGED_COUNT or both. An
            // account with no matching rows is absent from the map.
            HashMap<Long, HashMap> accDetails = getUsersCountDetails(tableName, generationIds);
            if (!dataObject.isEmpty()) {
                accountsDetails = new JSONArray();
                Long totalmanagedUserCount = 0L;
                Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
                while (itr.hasNext()) {
                    JSONObject accountMap = new JSONObject();
                    Row r = itr.next();
                    HashMap countDetails = accDetails.containsKey(r.get("O365_ACCOUNT_ID"))
                            ? accDetails.get((Long) r.get("O365_ACCOUNT_ID"))
                            : null;
                    // Missing counts default to 0, so an account absent from the map reports 0
                    // total and 0 managed. Example: MANAGED_COUNT 40 and UNMANAGED_COUNT 10 give
                    // TOTAL_USER_COUNT 50 and MANAGED_USER_COUNT 40.
                    Long managedUserCount = countDetails != null && countDetails.containsKey("MANAGED_COUNT")
                            ? (Long) countDetails.get("MANAGED_COUNT")
                            : 0L;
                    Long totalUserCount = (managedUserCount) + (countDetails != null
                            && countDetails.containsKey("UNMANAGED_COUNT") ? (Long) countDetails.get("UNMANAGED_COUNT") : 0L);
                    accountMap.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
                    accountMap.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
                    accountMap.put("TOTAL_USER_COUNT", totalUserCount);
                    accountMap.put("MANAGED_USER_COUNT", managedUserCount);
                    accountsDetails.put(accountMap);
                    totalmanagedUserCount = totalmanagedUserCount + managedUserCount;
                }
                // A purchased user count of -1 means unlimited and is shown as Unlimited for both
                // purchased and remaining. Otherwise remaining is the purchased count minus the
                // managed users summed over the listed accounts, and it may go negative. Example:
                // 100 purchased and 120 managed gives -20.
                Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
                Long purchasedTenants = LicenseHandler.getTenantLicenseCount();
                Long remainingUserCount = (purchasedUserCount == -1 ? 0L : purchasedUserCount) - totalmanagedUserCount;
                // Tenant figures appear only when a positive tenant count is licensed. Remaining
                // tenants is that count minus the number of accounts with LICENSE_STATUS true.
                if (purchasedTenants > 0) {
                    Long usedTenant = (long) getManagedTenants().size();
                    licenseDetails.put("PURCHASED_TENANT_COUNT", purchasedTenants);
                    licenseDetails.put("REMAINING_TENANT_COUNT", purchasedTenants - usedTenant);

                }
                if (purchasedUserCount == -1) {
                    licenseDetails.put("PURCHASED_USER_COUNT", "Unlimited");
                    licenseDetails.put("REMAINING_USER_COUNT", "Unlimited");
                } else {
                    licenseDetails.put("PURCHASED_USER_COUNT", purchasedUserCount);
                    licenseDetails.put("REMAINING_USER_COUNT", remainingUserCount);
                }
                licenseDetails.put("MANAGED_USER_COUNT", totalmanagedUserCount);
                dataModel.put("ACCOUNT_DETAILS", accountsDetails);
                dataModel.put("LICENSE_DETAILS", licenseDetails);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel;
    }

    /**
     * Runs one grouped query over the user table joined to O365ObjectReportResult. The query is
     * limited to the given generation ids and to rows that pass the deletion-flag condition, and
     * it counts OBJECT_ID per account and per MANAGED value. Each result row fills either
     * MANAGED_COUNT or UNMANAGED_COUNT for its account. On failure, the map built so far is
     * returned, and the connection and data set are closed in finally.
     */
    public static HashMap getUsersCountDetails(String tableName, HashSet<Long> ids) {
        Connection connection = null;
        DataSet dataSet = null;
        HashMap<Long, HashMap> userCount = new HashMap<Long, HashMap>();
        try {
            JSONObject columnObject = null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            Criteria c = new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,
                    1);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "O365_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
            selectQuery.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
                    new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
            c = c.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), ids.toArray(),
                    8));
            selectQuery.setCriteria(c);
            Column countColumn = Column.getColumn(tableName, "OBJECT_ID").count();
            countColumn.setColumnAlias("COUNT_COLUMN");
            selectQuery.addSelectColumn(countColumn);
            List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(Column.getColumn(tableName, "O365_ACCOUNT_ID"));
            groupBy.add(Column.getColumn(tableName, "MANAGED"));
            selectQuery.setGroupByClause(new GroupByClause(groupBy));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long accountId = dataSet.getAsLong("O365_ACCOUNT_ID");
                if (!userCount.containsKey(accountId)) {
                    userCount.put(accountId, new HashMap<String, Long>());
                }
                HashMap accDetails = userCount.get(accountId);
                // The MANAGED value picks the bucket. Grouping by account and MANAGED yields at
                // most one row per bucket, so nothing is overwritten.
                if (dataSet.getAsBoolean("MANAGED")) {
                    accDetails.put("MANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN"));
                } else {
                    accDetails.put("UNMANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return userCount;
    }

    /**
     * Defaults to O365Mailboxes. It switches to O365Users only when isAzureNotSupported is false,
     * the environment reports HAS_MSOL_MODULE, and O365Users already holds at least one row. Any
     * failure keeps the mailbox table. Many methods here call this, and each call repeats the
     * environment check and a row count.
     */
    public static String getTableName() {
        String tableName = "O365Mailboxes";
        try {
            // The returned instance is discarded; the call only comes before the static
            // isAzureNotSupported check.
            com.calvodex.o365.server.license.LicenseManager.getInstance();
            if (com.calvodex.o365.server.license.LicenseManager.isAzureNotSupported()) {
                tableName = "O365Mailboxes";
            } else {
                JSONObject envDetails = Office365Handler.getEnvironmentDetails();
                if (envDetails.optBoolean("HAS_MSOL_MODULE") && DBUtil.getCount("O365Users", (Criteria) null) > 0) {
                    tableName = "O365Users";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableName;
    }

    /**
     * Resolves the table through getTableName for callers that do not pick one.
     */
    public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails) {
        return getAccountUsers(accountId, reqDetails, getTableName());
    }

    /**
     * Returns one page of an account's users for the licence grid, along with navigation
     * bookkeeping, the count of managed rows and the report's column definitions. Rows are limited
     * to the account, to the deletion-flag condition and to the current user's generation of the
     * table's report. Optional search fields, the managed filter and report filters from
     * reqDetails then narrow them further. On any error the exception is printed, and the method
     * returns whatever dataModel holds: null if the failure came before it was created.
     */
    public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails, String tableName) {
        JSONObject dataModel = null;
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try {

            // NAVIGATION_DETAILS is optional. Without it, the first page of 25 rows is returned,
            // sorted ascending by UPN, and both counts are computed fresh.
            JSONObject navigation = reqDetails.has("NAVIGATION_DETAILS")
                    ? reqDetails.getJSONObject("NAVIGATION_DETAILS")
                    : null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,
                    1));
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),
                    columnObject.getString("REPORT_NAME"), 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            Row reportRow = dObj.getFirstRow("O365Reports");
            long reportId = Long.parseLong(reportRow.get("REPORT_ID").toString());
            // This is the same report substitution as in getAccountsDetails: the USERS_MAILBOXES
            // group reads ALL_USERS generations, while REPORT_ID and COLUMN_DETAILS in the
            // response keep the group's own report id.
            Long customReportId = columnObject.getString("REPORT_NAME")
                    .equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").getString("REPORT_NAME"))
                            ? ReportHandler.getReportId("ALL_USERS")
                            : reportId;
            Long reportGenId = ReportsActionHandler.getReportGenId(customReportId, AuthUtil.getUserCredential().getUserId(),
                    accountId, false, null, true);
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
                    reportGenId,
                    0));
            Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"),
                    new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
            String sortColumn = columnObject.getString("UPN");
            Boolean sortType = true;
            int selectedCount;
            int totalUsers;
            if (navigation != null) {
                // RECORDS_PER_PAGE and PAGE_NAVIGATION arrive as strings and are parsed, and a
                // null PAGE_NAVIGATION means page 1. SORT_COLUMN must be a role name such as UPN
                // or USER_NAME, which the group map translates to a real column. SORT_TYPE asc
                // sorts ascending, and any other value sorts descending. Both keys are required
                // whenever navigation is sent, because getString throws on a missing key.
                recPerPage = navigation.has("RECORDS_PER_PAGE")
                        ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE"))
                        : 25;
                pageNav = !navigation.isNull("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION"))
                        : 1;
                columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
                sortColumn = columnObject.getString(navigation.getString("SORT_COLUMN"));
                sortType = navigation.getString("SORT_TYPE").equalsIgnoreCase("asc") ? true : false;
                // Each non-empty search field adds a condition on its mapped column, using the
                // same comparator code and flag as the other search fields. Empty strings are
                // skipped.
                if (navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if (searchQuery.has("USER_NAME")
                            && !searchQuery.getString("USER_NAME").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")),
                                searchQuery.getString("USER_NAME"), 12, false));
                    }
                    if (searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")),
                                searchQuery.getString("UPN"), 12, false));
                    }
                    if (searchQuery.has("RECIPIENT_TYPE_DETAILS")
                            && !searchQuery.getString("RECIPIENT_TYPE_DETAILS").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(
                                Column.getColumn(tableName, columnObject.getString("RECIPIENT_TYPE_DETAILS")),
                                searchQuery.getString("RECIPIENT_TYPE_DETAILS"), 12, false));
                    }
                }
                if (navigation.has("FILTER_BY_MANAGED") && navigation.get("FILTER_BY_MANAGED") != null
                        && navigation.get("FILTER_BY_MANAGED") != "") {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"),
                            navigation.getBoolean("FILTER_BY_MANAGED"), 12, false));
                }
                // The managed count is recomputed when a managed filter, a search or
                // SEARCH_RECPIENT is present, or when the client did not echo SELECTED_COUNT;
                // otherwise the client's value is reused. It is counted before report filters are
                // added, so report filters never change MANAGED_USERS.
                if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT")
                        || !navigation.has("SELECTED_COUNT")) {
                    Criteria countCriteria = crit;
                    countCriteria = countCriteria
                            .and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                    selectedCount = getCount(tableName, join, countCriteria).intValue();
                } else {
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
                // Report filters from FILTER_CONTAINER apply only when FILTER_ENABLED is true, and
                // they affect only the total count and the page query. A null result from
                // getCriteria leaves the criteria unchanged.
                if (reqDetails.optBoolean("FILTER_ENABLED", false)) {
                    JSONArray filter = reqDetails.optJSONArray("FILTER_CONTAINER");
                    Criteria filterCrit = getCriteria(filter);
                    crit = filterCrit != null ? crit.and(filterCrit) : crit;
                }
                // The total follows the same reuse rule: the client's TOTAL_COUNT is used unless
                // something that changes the row set is present.
                if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT")
                        || !navigation.has("TOTAL_COUNT")) {
                    totalUsers = getCount(tableName, join, crit).intValue();
                } else {
                    totalUsers = Integer.parseInt(navigation.getString("TOTAL_COUNT"));
                }
            } else {
                // Without navigation, both the total and the managed count come from fresh count
                // queries over the same joined rows.
                totalUsers = getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }
            // A page of -1, or a page past the last one, snaps to the last page. Example: 53 users
            // at 25 per page gives maxPageNav 2, and since 53 % 25 is 3, page 3 is used.
            // startCount is then 1 + 75 - 25 = 51, the 1-based index of the page's first row,
            // which becomes the Range start.
            int maxPageNav = totalUsers / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }
            startCount = 1 + recPerPage * pageNav - recPerPage;

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(join);
            // The USERS_MAILBOXES group joins O365Users to O365Mailboxes on GUID. getCount adds
            // the same join, so counts and pages cover the same rows.
            if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
                query.addJoin(new Join(Table.getTable("O365Users"), Table.getTable("O365Mailboxes"),
                        new String[] { "GUID" }, new String[] { "GUID" }, 1));
            }
            query.setRange(new Range(startCount, recPerPage));
            String[] columnList;
            // The code below relies on this column order: index 0 is the id, 1 the display name
            // and 2 the UPN.
            if (tableName.equalsIgnoreCase("O365Users")) {
                columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED",
                        "RECIPIENT_TYPE_DETAILS" };
            } else {
                columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED",
                        "RECIPIENT_TYPE_DETAILS" };
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), sortType));
            query.setCriteria(crit);
            dataModel = new JSONObject();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            // Every row is written with the same output keys whatever the table. MANAGED is also
            // copied to CURRENTLY_MANAGED, and a null recipient type becomes -. endCount counts
            // the rows on this page.
            if (dataSet.next()) {
                do {
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    usersDetails.put("USER_PRINCIPAL_NAME", dataSet.getValue(columnList[2]));
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    usersDetails.put("MANAGED", dataSet.getValue("MANAGED"));
                    usersDetails.put("CURRENTLY_MANAGED", dataSet.getValue("MANAGED"));
                    usersDetails.put("RECIPIENT_TYPE_DETAILS",
                            dataSet.getValue("RECIPIENT_TYPE_DETAILS") != null ? dataSet.getValue("RECIPIENT_TYPE_DETAILS") : "-");
                    users.put(usersDetails);
                    endCount++;
                } while (dataSet.next());
                // For O365Users, recipient types are replaced by the values on matching
                // O365Mailboxes rows, matched by UPN.
                if (tableName.equalsIgnoreCase("O365Users")) {
                    users = updateRecipientTypes(users, accountId);
                }
                // USERS is set only when the page has rows.
                dataModel.put("USERS", users);
            }
            dataModel.put("COLUMN_DETAILS", ReportsActionHandler.getColumnParams(Long.valueOf(reportId), null));
            // The request's own navigation object is filled in and returned. When the page is
            // empty, START_COUNT, END_COUNT and TOTAL_COUNT are all 0. Example: startCount 51 with
            // 3 rows gives END_COUNT 53.
            if (navigation == null) {
                navigation = new JSONObject();
            }
            navigation.put("START_COUNT", endCount > 0 ? startCount : 0);
            navigation.put("END_COUNT", endCount > 0 ? startCount + endCount - 1 : 0);
            navigation.put("TOTAL_COUNT", endCount > 0 ? totalUsers : 0);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    /**
     * Builds one criteria from the filter list, combining entries left to right with no grouping.
     * The first entry starts the chain, and each later one is ANDed when FILTER_CONDITION equals 0
     * and ORed otherwise. An exception stops the loop and returns the criteria built so far; an
     * empty list returns null.
     */
    private static Criteria getCriteria(JSONArray filterContainer) {
        Criteria c = null;
        try {
            for (int j = 0; j < filterContainer.length(); j++) {
                JSONObject filter = filterContainer.getJSONObject(j);
                Column column = Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME"));
                Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;
                int filterType = filter.getInt("QUERY_CONSTANT");
                // QUERY_CONSTANT 16 and 17 are rewritten to 8 and 9, with the fixed values "",
                // null and -. DATETIME columns get a two-element array made from START_DATE and
                // END_DATE converted to UTC. For 8 and 9, a value is split on commas, so "a,b"
                // becomes ["a","b"]. For 2 and 3, the value is wrapped in asterisks, so abc
                // becomes *abc*.
                if (filterType == 16) {
                    filterValue = new String[] { "", null, "-" };
                    filterType = 8;
                } else if (filterType == 17) {
                    filterValue = new String[] { "", null, "-" };
                    filterType = 9;
                } else if ("DATETIME".equalsIgnoreCase(column.getDataType())) {
                    filterValue = new Date[] { TimeZoneHandler.getUTCDate(filter.optLong("START_DATE")),
                            TimeZoneHandler.getUTCDate(filter.optLong("END_DATE")) };

                } else if (filterValue != null && (filterType == 8 || filterType == 9)) {
                    String[] values = filterValue.toString().split(",");
                    filterValue = values;
                } else if (filterValue != null && (filterType == 2 || filterType == 3)) {
                    filterValue = "*" + filterValue.toString() + "*";
                }
                if (j == 0) {
                    c = new Criteria(column, filterValue, filterType, false);
                } else if (filter.opt("FILTER_CONDITION").equals(0)) {
                    c = c.and(new Criteria(column, filterValue, filterType, false));
                } else {
                    c = c.or(new Criteria(column, filterValue, filterType, false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Counts rows of tableName that match crit, using ReportHandler's result counter. It adds the
     * given join (callers pass the report-result join or null) and, for the USERS_MAILBOXES group,
     * the GUID join. It returns null if anything fails.
     */
    private static Long getCount(String tableName, Join join, Criteria crit) {
        Long count = null;
        try {
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
            if (join != null) {
                countQuery.addJoin(join);

            }
            if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
                countQuery.addJoin(new Join(Table.getTable("O365Users"), Table.getTable("O365Mailboxes"),
                        new String[] { "GUID" }, new String[] { "GUID" }, 1));
            }
            countQuery.setCriteria(crit);
            count = (long) ReportHandler.getQueryResultCount(countQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Manages every eligible user of the account. No stored schedule filters apply, because params
     * is null.
     */
    public static void manageAllUsers(Long accountId) throws ParseException, DataAccessException, JSONException {
        updateUsersStatus(accountId, true, null);
    }

    /**
     * params may carry INCLUDE_CRITERIA to apply the account's stored UML_CONTAINER filter.
     */
    public static void unmanageAllUsers(Long accountId, JSONObject params)
            throws ParseException, DataAccessException, JSONException {

        updateUsersStatus(accountId, false, params);
    }

    public static void manageAllUsers(Long accountId, JSONObject params) throws ParseException, DataAccessException, JSONException {
        updateUsersStatus(accountId, true, params);
    }

    /**
     * These overloads fill in the table from getTableName, no automation criteria and the default
     * resource bundle.
     */
    public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params)
            throws ParseException, DataAccessException, JSONException {
        updateUsersStatus(accountId, isManageable, params, getTableName(), null);
    }

    public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName)
            throws ParseException, DataAccessException, JSONException {
        updateUsersStatus(accountId, isManageable, params, tableName, null);
    }

    public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName,
            Criteria automationCrit) throws ParseException, DataAccessException, JSONException {
        updateUsersStatus(accountId, isManageable, params, tableName, automationCrit,
                HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Manages or unmanages users in bulk, for one account or, when accountId is null, for every
     * licensed account. It builds mbxCriteria from the deletion-flag condition, the account scope,
     * any stored ML_CONTAINER or UML_CONTAINER filter and any automationCrit. When managing under
     * an R or F licence with a finite user count, it then checks capacity and trims, partially
     * manages or fully manages. Capacity problems surface as an IllegalStateException with a
     * localized message, sometimes after rows have already been updated.
     */
    public static void updateUsersStatus(Long accountId, boolean isManageable, JSONObject params, String tableName,
            Criteria automationCrit, ADSResourceBundle rb) throws JSONException, DataAccessException, ParseException {
        JSONObject columnObject = null;
        columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        Criteria mbxCriteria = new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,
                1);
        HashSet managedTenants = getManagedTenants();
        Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
        Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
        DataObject schedulerDO = null;
        // Stored per-account filters are loaded only when no automation criteria is given and
        // params sets INCLUDE_CRITERIA.
        if (automationCrit == null && params != null && params.optBoolean("INCLUDE_CRITERIA")) {
            schedulerDO = CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);
        }
        String reportName;
        // The report used to turn stored filter containers into criteria. It is CUSTOM_ALL_USERS
        // for O365Users when mailboxes exist, ALL_USERS for O365Users alone, and O365_MAILBOXES
        // otherwise.
        if (tableName.equalsIgnoreCase("O365Users")) {
            if (DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
                reportName = "CUSTOM_ALL_USERS";
            } else {
                reportName = "ALL_USERS";
            }
        } else {
            reportName = "O365_MAILBOXES";
        }
        Long reportId = ReportHandler.getReportId(reportName);
        DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);
        if (accountId != null) {
            Criteria accountCrit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            Row scheduleRow = null;
            if (schedulerDO != null) {
                scheduleRow = schedulerDO.getRow("O365ManageLicenseConfig",
                        new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, 0));
            }
            // Managing applies ML_CONTAINER and unmanaging applies UML_CONTAINER. A config row
            // without the matching container leaves only the account condition.
            if (scheduleRow != null) {
                String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                JSONObject critParams = new JSONObject(filterParams);
                if (isManageable && critParams.has("ML_CONTAINER")) {
                    accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
                            critParams.getJSONArray("ML_CONTAINER"), columns));
                } else if (critParams.has("UML_CONTAINER") && !isManageable) {
                    accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
                            critParams.getJSONArray("UML_CONTAINER"), columns));
                }
            }
            mbxCriteria = mbxCriteria.and(accountCrit);
            // A user count of 0 alongside tenant licences makes users unlimited for a licensed
            // tenant. The count becomes -1 when this account already holds a tenant licence or a
            // tenant slot is free. Example: 3 tenants purchased and 2 in use leaves 1 free, so
            // even an unlicensed account is treated as unlimited.
            if (purchasedUserCount == 0) {
                Long remaining = purchasedTenantCount - managedTenants.size();
                if (managedTenants.contains(accountId) || remaining > 0) {
                    purchasedUserCount = -1L;
                }
            }
        } else {
            // Without accountId, each licensed tenant contributes its own account condition, ANDed
            // with its stored filter if it has one, and the per-tenant conditions are ORed
            // together. With no stored config, rows are limited to the list of licensed account
            // ids.
            if (schedulerDO != null && !schedulerDO.isEmpty()) {
                Iterator<Long> tenantIds = managedTenants.iterator();
                Criteria tenantCrit = null;
                while (tenantIds.hasNext()) {
                    Long accId = tenantIds.next();
                    Row scheduleRow = schedulerDO.getRow("O365ManageLicenseConfig",
                            new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, 0));
                    Criteria localCrit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accId, 0);
                    if (scheduleRow != null) {
                        String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                        JSONObject critParams = new JSONObject(filterParams);
                        if (isManageable && critParams.has("ML_CONTAINER")) {
                            localCrit = localCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
                                    critParams.getJSONArray("ML_CONTAINER"), columns));
                        } else if (critParams.has("UML_CONTAINER") && !isManageable) {
                            localCrit = localCrit.and(ReportsActionHandler.getFilterCriteria(reportId,
                                    critParams.getJSONArray("UML_CONTAINER"), columns));
                        }
                    }
                    if (tenantCrit == null) {
                        tenantCrit = localCrit;
                    } else {
                        tenantCrit = tenantCrit.or(localCrit);
                    }
                }
                mbxCriteria = mbxCriteria.and(tenantCrit);
            } else {

                mbxCriteria = mbxCriteria
                        .and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), managedTenants.toArray(), 8));
            }
            // Any positive tenant licence makes the all-accounts case unlimited for users.
            if (purchasedTenantCount > 0) {
                purchasedUserCount = -1L;
            }
        }
        if (automationCrit != null) {
            mbxCriteria = mbxCriteria.and(automationCrit);
        }
        // Only managing can exceed the licence; unmanaging skips every count check.
        if (isManageable) {
            String licenseCode = LicenseManager.getLicenseCode();
            // Checks run only for the R and F codes with a finite count. overallManagedUsers
            // covers all accounts, and totalManagedUsers covers accountId, or all accounts when it
            // is null. totalUsers is the number of rows mbxCriteria selects, and unmanagedUsers is
            // totalUsers minus totalManagedUsers.
            if ((licenseCode.equals("R") || licenseCode.equals("F")) && purchasedUserCount != -1) {
                Long overallManagedUsers = getManagedUsersCount();
                Long totalManagedUsers = getManagedUsersCount(accountId);
                Long totalUsers = getCount(tableName, null, mbxCriteria);
                Long remaining = purchasedUserCount - overallManagedUsers;
                Long unmanagedUsers = totalUsers - totalManagedUsers;
                // There are three outcomes: no capacity left, partial capacity, or enough
                // capacity. Example: 100 purchased and 90 managed overall leaves 10 remaining.
                // With 30 unmanaged candidates, the partial branch manages 10 and reports the
                // other 20.
                if (remaining <= 0 && totalUsers > 0) {
                    // When managed users exceed the licence, or no tenant is licensed, the excess
                    // is reclaimed. The first |remaining| managed rows in UPN order across the
                    // whole table, not just this account, are set unmanaged. Example: 100
                    // purchased and 105 managed gives remaining -5, so five rows are unmanaged.
                    // With remaining exactly 0 and licensed tenants, nothing changes before the
                    // exception.
                    if (remaining < 0 || managedTenants.size() == 0) {
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                        if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
                            selectQuery.addJoin(
                                    new Join(Table.getTable("O365Users"), Table.getTable("O365Mailboxes"),
                                            new String[] { "GUID" }, new String[] { "GUID" }, 1));
                        }
                        Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
                        c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true,
                                1));
                        selectQuery.setRange(new Range(0, Math.abs(remaining.intValue())));
                        selectQuery.setCriteria(c);
                        selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
                        selectQuery.addSortColumn(
                                new SortColumn(Column.getColumn(tableName, columnObject.getString("UPN")), true));
                        // The limited select is wrapped as a derived table so its UPNs can serve
                        // as the update's value list, matched by UPN.
                        DerivedTable dtable = new DerivedTable(tableName, selectQuery);
                        SelectQuery subQuery = new SelectQueryImpl(dtable);
                        subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
                        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                        DerivedColumn dc = new DerivedColumn(columnObject.getString("UPN"), subQuery);
                        updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), dc,
                                8, false));
                        updateQuery.setUpdateColumn("MANAGED", false);
                        CommonUtil.getPersistence().update(updateQuery);
                        // For O365Users, mailbox rows are brought in line with the users that are
                        // now unmanaged.
                        if (tableName.equalsIgnoreCase("O365Users")) {
                            updateManagedMailboxes(accountId, false);
                        }
                    }
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: No Licene to manage O365 Account");
                    String msg;
                    // The message depends only on whether one account or all accounts were
                    // targeted, and both versions carry the purchased count. The exception is
                    // thrown even after rows were just unmanaged.
                    if (accountId == null) {
                        msg = rb.handleGetObject("o365.admin.licenseMgmt.success_upgrade_to_manage_more",
                                new String[] { purchasedUserCount.toString() });
                    } else {
                        msg = rb.handleGetObject("o365.admin.licenseMgmt.upgrade_to_manage_more",
                                new String[] { purchasedUserCount.toString() });
                    }
                    throw new IllegalStateException(msg);
                } else if (unmanagedUsers > remaining && totalUsers != 0) {
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: Partially license applied for users/mailbox");
                    String[] columnList = { "OBJECT_ID", columnObject.getString("UPN"), "MANAGED" };
                    SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                    if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
                        query.addJoin(new Join(Table.getTable("O365Users"), Table.getTable("O365Mailboxes"),
                                new String[] { "GUID" }, new String[] { "GUID" }, 1));
                    }
                    query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
                    query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0)));
                    query.setRange(new Range(0, remaining.intValue()));
                    query.addSortColumn(new SortColumn(Column.getColumn(tableName, columnObject.getString("UPN")), true));
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    dataObject.set(tableName, "MANAGED", true);
                    CommonUtil.getPersistence().update(dataObject);
                    if (tableName.equalsIgnoreCase("O365Users")) {
                        updateManagedMailboxes(accountId, true);
                    }
                    throw new IllegalStateException(rb.handleGetObject(
                            "o365.admin.license_warning_text_license_count_reached_unable_to_manage",
                            new String[] { String.valueOf(unmanagedUsers - remaining) }));
                } else {
                    // With enough capacity, all rows matching mbxCriteria are managed. For
                    // automation runs, a criteria that matches no rows still raises an exception
                    // after the update, so the caller can report it.
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: License available to manage Account");
                    updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
                    if (automationCrit != null && totalUsers == 0) {
                        throw new IllegalStateException(rb.getString("o365.license.schedule.criteria_no_match"));
                    }

                }
            } else {
                // Trial codes, unlimited counts and the tenant-based unlimited cases are managed
                // with no count check.
                out.log(Level.SEVERE, "ManageAll Actions Triggered - Non-Registered version or Unlimited users/mailboxes: Managing Account");
                updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
            }
        } else {
            out.log(Level.SEVERE, "UnManageAll Actions Triggered - UnManaging Account");
            updateManagedUsers(accountId, mbxCriteria, false, tableName, false);
        }
    }

    /**
     * Uses the default resource bundle for the warning text.
     */
    public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag) throws Exception {
        updateUsersStatus(accountId, userNames, params, flag, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Manages (flag true) or unmanages the listed UPNs of one account. TABLE_NAME in params
     * overrides the table choice, and params must not be null. When managing under R or F,
     * capacity is checked first and an exception reports how many users are over the limit.
     */
    public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag, ADSResourceBundle rb) throws Exception {
        String tableName = params.has("TABLE_NAME") ? params.getString("TABLE_NAME")
                : ManageLicenseHandler.getTableName();
        JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        String[] list = JSONUtil.getStringArray(userNames);
        Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), list, 8, false));
        String licenseType = LicenseManager.getLicenseCode();
        if (flag && (licenseType.equals("R") || licenseType.equals("F"))) {
            Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
            if (purchasedUserCount == 0) {
                HashSet managedTenants = getManagedTenants();
                Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
                Long remaining = purchasedTenantCount - managedTenants.size();
                if (managedTenants.contains(accountId) || remaining > 0) {
                    purchasedUserCount = -1L;
                }
            }
            // The tenant rule from the bulk path applies here as well, where 0 users with a free
            // or held tenant slot means unlimited. selectedLength counts the listed rows after an
            // extra MANAGED condition.
            Long overallManagedUsers = getManagedUsersCount();
            Long remaining = purchasedUserCount - overallManagedUsers;
            Long totalManagedUsers = getManagedUsersCount(accountId);
            Criteria localCrit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 1));
            Long selectedLength = DBUtil.getCount(tableName, localCrit);
            // Example: 100 purchased and 95 managed overall leaves 5 remaining. If selectedLength
            // is 8, then 8 > 5, so alertcount is |8 - 5| = 3 and the exception reports 3. With an
            // unlimited count of -1, no exception is raised whatever alertcount is.
            Long alertcount = (selectedLength) - (totalManagedUsers + (remaining));
            if (purchasedUserCount != -1 && (remaining < 0 || selectedLength > remaining)) {
                alertcount = (Math.abs(selectedLength - remaining));
            }
            if (purchasedUserCount != -1 && (alertcount) > 0) {
                throw new Exception(rb.handleGetObject("o365.admin.license_warning_text_license_count_reached",
                        new String[] { String.valueOf(alertcount) }));
            }
        }
        // Mailbox rows are updated directly by MAILBOX_UPN here. isSelected true is passed below
        // so that updateManagedUsers does not cascade a second time.
        if (tableName.equalsIgnoreCase("O365Users")) {
            Criteria mailCrit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId,
                    0);
            mailCrit = mailCrit
                    .and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8, false));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
            updateQuery.setUpdateColumn("MANAGED", flag);
            updateQuery.setCriteria(mailCrit);
            CommonUtil.getPersistence().update(updateQuery);
        }
        updateManagedUsers(accountId, crit, flag, tableName, true);
    }

    /**
     * Sets MANAGED to flag on every row whose UPN appears in a subquery of UPNs matching c, so
     * conditions on joined tables can drive a single-table update. A DataAccessException is
     * replaced by one carrying a localized failure message.
     */
    public static void updateManagedUsers(Long accountId, Criteria c, boolean flag, String tableName, boolean isSelected)
            throws DataAccessException, ParseException, JSONException {
        JSONObject columnObject = null;
        columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        if (getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
            selectQuery.addJoin(new Join(Table.getTable("O365Users"), Table.getTable("O365Mailboxes"),
                    new String[] { "GUID" }, new String[] { "GUID" }, 1));
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
        DerivedColumn column = new DerivedColumn(columnObject.getString("UPN"), selectQuery);
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setCriteria(
                new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), column, 8, false));
        updateQuery.setUpdateColumn("MANAGED", flag);
        try {
            CommonUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw new DataAccessException(
                    HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.admin.licensemgmt.o365.failed_manage"));
        }
        // For bulk O365Users calls (isSelected false), unmanaging re-runs the bulk unmanage on
        // O365Mailboxes for the account, and that run ends there because the mailbox table does
        // not cascade. Managing copies managed users onto mailboxes by UPN.
        if (tableName.equalsIgnoreCase("O365Users") && !isSelected) {
            if (!flag) {
                updateUsersStatus(accountId, flag, null, "O365Mailboxes");
            } else {
                updateManagedMailboxes(accountId, flag);
            }
        }
    }

    /**
     * Copies a user-level MANAGED value onto mailboxes. Each O365Mailboxes row whose MAILBOX_UPN
     * matches the USER_PRINCIPAL_NAME of an O365Users row with MANAGED equal to isManaged gets
     * that value; the match is limited to the account, or covers all accounts when accountId is
     * null. Mailboxes of users with the other value are untouched, and errors are printed, not
     * thrown.
     */
    public static void updateManagedMailboxes(Long accountId, Boolean isManaged) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
        Criteria c = new Criteria(Column.getColumn("O365Users", "MANAGED"), isManaged, 0);
        if (accountId != null) {
            c = c.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, 0));
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
        UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
        DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
        try {
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), dc, 8));
            updateQuery.setUpdateColumn("MANAGED", isManaged);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws when a purchased licence has a finite user count and existingCount plus newCount
     * exceeds it. Example: 95 existing plus 10 new against 100 licensed throws, while a count of
     * -1 never throws.
     */
    public static void isLicenseExceeded(Long existingCount, Long newCount) throws Exception {
        if (LicenseHandler.isLicensePurchased()) {
            Long licensedCount = LicenseHandler.getUserLicenseCount();
            if (licensedCount != -1 && (existingCount + newCount) > licensedCount) {
                throw new Exception("License Count Exceeded");
            }
        }
    }

    /**
     * Counts managed rows across all accounts.
     */
    public static Long getManagedUsersCount() {
        return getManagedUsersCount(null);
    }

    /**
     * Counts one account's managed rows, passing 0 as the comparator for the account condition.
     */
    public static Long getManagedUsersCount(Long accountId) {
        return getManagedUsersCount(accountId, 0);
    }

    /**
     * Counts rows with MANAGED true that pass the deletion-flag condition, in the table that
     * getTableName picks. condition is the comparator for the account id and applies only when
     * accountId is given. If building the criteria fails, the count runs with whatever c holds.
     */
    public static Long getManagedUsersCount(Long accountId, int condition) {
        Criteria c = null;
        String tableName = getTableName();
        try {
            JSONObject columnObject = null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, 1));
            if (accountId != null) {
                c = c.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, condition));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DBUtil.getCount(tableName, c);
    }

    /**
     * The counterpart of getManagedUsersCount for rows with MANAGED false, across all accounts.
     */
    public static Long getUnmanagedUsersCount() {
        Criteria c = null;
        String tableName = getTableName();
        try {
            JSONObject columnObject = null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            c = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DBUtil.getCount(tableName, c);
    }

    /**
     * Returns the ids of accounts with LICENSE_STATUS true as a raw set, read from the first
     * selected column. Its size is the number of tenant licences in use, and contains tells
     * whether one account holds a licence. Errors yield the ids read so far.
     */
    public static HashSet getManagedTenants() {
        HashSet tenants = new HashSet();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
                    0);
            query.setCriteria(criteria);
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                tenants.add(dataSet.getValue(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return tenants;
    }

    /**
     * When more technician licences are in use than were purchased, and the purchased count is not
     * -1, the surplus is disabled. Up to used minus purchased rows, filtered against the default
     * admin's user id and on STATUS ACTIVE and taken in ascending USER_ID order, get STATUS
     * DISABLED. Example: 7 used and 5 purchased disables two users.
     */
    public static void manageTechnicians() {
        try {
            int usedLicense = TechnicianUserHandler.totalUsedLicense().intValue();
            int purchased = LicenseHandler.purchasedTechniciansCount().intValue();
            if (purchased < usedLicense && purchased != -1) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AAAUSERSTATUS"));
                Criteria criteria = new Criteria(Column.getColumn("AAAUSERSTATUS", "USER_ID"),
                        RoleHandler.getDefaultAdminUserId(), 1);
                criteria = criteria.and(new Criteria(Column.getColumn("AAAUSERSTATUS", "STATUS"),
                        "ACTIVE", 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("AAAUSERSTATUS", "*"));
                query.setRange(new Range(0, usedLicense - purchased));
                query.addSortColumn(new SortColumn(Column.getColumn("AAAUSERSTATUS", "USER_ID"), true));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                dataObject.set("AAAUSERSTATUS", "STATUS", "DISABLED");
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Aligns account LICENSE_STATUS flags with the tenant count, which is read from LicenseHandler
     * when tenantCount is null. With -1, every account is licensed. Above the limit, the surplus
     * of licensed accounts, ordered ascending by IS_DEFAULT_ACCOUNT, is unlicensed; example: a
     * limit of 2 with 5 licensed unlicenses 3. Below it, accounts matching the other
     * LICENSE_STATUS condition are licensed while the counter, which starts at the current
     * licensed count, stays at or above zero. Example: 1 licensed and a limit of 3 lets up to 2
     * accounts be licensed.
     */
    public static void manageTenants(Long tenantCount) {
        try {
            Criteria criteria = null;
            if (tenantCount == null) {
                tenantCount = LicenseHandler.getTenantLicenseCount();
            }
            if (tenantCount != -1) {
                criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
                        0);
                int count = getManagedTenants().size();
                int unmanageTenants = count - tenantCount.intValue();
                if (count > tenantCount.intValue()) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
                    query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
                    query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"));
                    // This sort order decides which accounts lose their licence first.
                    query.addSortColumn(new SortColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT", true));
                    query.setCriteria(criteria);
                    query.setRange(new Range(0, unmanageTenants));
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    dataObject.set("O365AccountConfiguration", "LICENSE_STATUS", false);
                    CommonUtil.getPersistence().update(dataObject);
                } else if (count != tenantCount.intValue()) {
                    count = Math.abs(count);
                    criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true,
                            1);
                    DataObject dO = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
                    Iterator<Row> accounts = dO.getRows("O365AccountConfiguration");
                    while (accounts.hasNext() && count >= 0) {
                        Row row = accounts.next();
                        row.set("LICENSE_STATUS", true);
                        dO.updateRow(row);
                        count--;
                    }
                    CommonUtil.getPersistence().update(dO);
                }
            } else {
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
                dataObject.set("O365AccountConfiguration", "LICENSE_STATUS", true);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists schedule entries for accounts that have an O365ManageLicenseConfig row, joining the
     * account, config, Schedule, Scheduled_Task, Periodic and Calendar tables and selecting all
     * columns. Stored filter params are returned as they are when written for reportName. They are
     * converted to reportName's column ids when neither report is O365_MAILBOXES, and the entry is
     * dropped otherwise or when REPORT_NAME is missing. SchedulerUtil then adds the timing fields
     * from the same DataObject.
     */
    public static JSONArray getScheduleDetails(String reportName) {
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            Join accDetailJoin = new Join("O365AccountConfiguration", "O365ManageLicenseConfig",
                    new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, 1);
            Join scheduleDetailJoin = new Join("O365ManageLicenseConfig", "Schedule",
                    new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
            Join periodicJoin = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
                    new String[] { "SCHEDULE_ID" }, 1);
            Join scheduleJoin = new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
                    new String[] { "SCHEDULE_ID" }, 2);
            Join calendarJoin = new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" },
                    new String[] { "SCHEDULE_ID" }, 1);
            query.addJoin(accDetailJoin);
            query.addJoin(scheduleDetailJoin);
            query.addJoin(scheduleJoin);
            query.addJoin(periodicJoin);
            query.addJoin(calendarJoin);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("O365AccountConfiguration");
                while (rows.hasNext()) {
                    JSONObject scheduleDetails = new JSONObject();
                    Row row = rows.next();
                    Long accId = (Long) row.get("O365_ACCOUNT_ID");
                    Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId,
                            0);
                    Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);
                    if (scheduleRow != null) {
                        Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
                        scheduleDetails.put("O365_ACCOUNT_ID", accId);
                        JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
                        if (filterParams.has("REPORT_NAME")) {
                            JSONObject modifiedfilterParams = null;
                            if (filterParams.getString("REPORT_NAME").equalsIgnoreCase(reportName)) {
                                modifiedfilterParams = filterParams;
                            } else if (!filterParams.getString("REPORT_NAME").equalsIgnoreCase("O365_MAILBOXES")
                                    && !reportName.equalsIgnoreCase("O365_MAILBOXES")) {
                                modifiedfilterParams = convertFilterParams(reportName, filterParams);
                            }
                            if (modifiedfilterParams != null) {
                                scheduleDetails.put("FILTER_PARAMS", modifiedfilterParams);
                                scheduleDetails.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                                scheduleDetails.put("IS_SCHEDULED", true);
                                SchedulerUtil.getScheduleTableDetails(scheduleId, dataObject, scheduleDetails);
                                jsonArray.put(scheduleDetails);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Creates or replaces one account's manage-licence schedule and stores its filter params.
     * Schedule rows are built in a new DataObject from scheduleProps, with times converted by the
     * current user's time zone. When SCHEDULE_ID is present, the old Schedule row is deleted first
     * and the audit records an edit. The new id is then written into the account's config row and
     * back into scheduleProps before success is audited.
     */
    public static void addSchedule(JSONObject scheduleProps) throws Exception {
        JSONObject activity = new JSONObject();
        activity.put("TARGET", scheduleProps.getString("ACCOUNT_NAME"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);
        DataObject newDo = CommonUtil.getPersistence().constructDataObject();
        String tempScheduleName = scheduleProps.optString("SCHEDULE_NAME", TASK_NAME);
        scheduleProps.put("TASK_NAME", TASK_NAME);
        scheduleProps.put("SCHEDULE_FREQUENCY", scheduleProps.getString("SCHEDULE_FREQUENCY"));
        // The time suffix keeps schedule names distinct across saves, while DESCRIPTION keeps the
        // readable name.
        scheduleProps.put("SCHEDULE_NAME", tempScheduleName + "_" + System.currentTimeMillis());
        scheduleProps.put("DESCRIPTION", tempScheduleName);
        com.calvodex.o365.server.scheduler.SchedulerUtil.getScheduleTimeByTimeZone(scheduleProps,
                AuthUtil.getUserCredential().getUserId(), false);
        SchedulerUtil.populateScheduleTables(scheduleProps, newDo);
        if (scheduleProps.has("SCHEDULE_ID")) {
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),
                    Long.valueOf(scheduleProps.getLong("SCHEDULE_ID")), 0));
        } else {
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
        }
        CommonUtil.getPersistence().update(newDo);
        // SCHEDULE_ID is read from newDo after update has stored it, so the config row points at
        // the new schedule.
        String scheduleId = newDo.getFirstValue("Schedule", "SCHEDULE_ID").toString();
        Long accountId = scheduleProps.getLong("O365_ACCOUNT_ID");
        Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId,
                0);
        DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);
        Row row;
        // Each account keeps a single config row: an existing row is reused, otherwise a new one
        // is added.
        if (dataObject.isEmpty()) {
            row = new Row("O365ManageLicenseConfig");
        } else {
            row = dataObject.getFirstRow("O365ManageLicenseConfig");
        }
        row.set("O365_ACCOUNT_ID", scheduleProps.get("O365_ACCOUNT_ID"));
        row.set("SCHEDULE_ID", Long.valueOf(Long.parseLong(scheduleId)));
        row.set("FILTER_PARAMS", scheduleProps.getString("FILTER_PARAMS"));
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
        scheduleProps.put("SCHEDULE_ID", Long.parseLong(scheduleId));
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
    }

    /**
     * The deletion is audited before the Schedule row is deleted by id, so the audit entry is
     * written even if the delete throws.
     */
    public static void deleteSchedule(Long scheduleId, String accName) throws Exception {
        JSONObject activity = new JSONObject();
        activity.put("TARGET", accName);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
    }

    /**
     * Returns true only when the account has no O365ManageLicenseConfig row; it returns false when
     * a row exists or the lookup fails.
     */
    public static Boolean isAuctomatedForAccount(Long accountId) {
        Boolean isAutomated = false;
        try {
            Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId,
                    0);
            DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);
            if (dataObject.isEmpty()) {
                isAutomated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAutomated;
    }

    /**
     * Maps a table name to a tableColumns key. o365Users in any letter case gives USERS_MAILBOXES
     * when O365Mailboxes has rows, and USERS otherwise. Every other name, and any failure, gives
     * MAILBOX. Each call counts O365Mailboxes, and many methods call this more than once.
     */
    public static String getcolumnObjectKey(String tableName) {
        String key = "MAILBOX";
        try {

            if (tableName.equalsIgnoreCase("o365Users")) {
                if (DBUtil.getCount("O365Mailboxes", (Criteria) null) > 0) {
                    key = "USERS_MAILBOXES";
                } else {
                    key = "USERS";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Replaces RECIPIENT_TYPE_DETAILS on each page row with the value from the account's
     * O365Mailboxes row whose MAILBOX_UPN equals the row's UPN, ignoring case. The whole page is
     * scanned for every result row. Users without a mailbox keep their value, and the array is
     * changed in place and returned even after an error.
     */
    private static JSONArray updateRecipientTypes(JSONArray users, Long accountId) {
        DataSet dataSet = null;
        Connection connection = null;
        try {

            String[] list = new String[users.length()];
            for (int i = 0; i < users.length(); i++) {
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");
            }
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8));
            String[] columnList = { "OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS" };
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(
                    DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                do {
                    for (int i = 0; i < users.length(); i++) {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME")
                                .equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) {
                            users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                } while (dataSet.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }

        return users;
    }

    /**
     * Rewrites stored ML_CONTAINER and UML_CONTAINER entries for another report. Each entry's
     * TABLE_NAME and COLUMN_NAME are looked up in the target report's column details, and that
     * report's COLUMN_ID is stored on the entry. REPORT_NAME is then set to the target. The JSON
     * is changed in place and returned; an entry with no matching column throws, the exception is
     * printed, and entries converted earlier stay converted.
     */
    private static JSONObject convertFilterParams(String currentReportName, JSONObject scheduleDetails) {
        try {
            DataObject columnObj = ReportsActionHandler.getReportColumnsDO(ReportHandler.getReportId(currentReportName));
            JSONArray mlFilterParams = scheduleDetails.has("ML_CONTAINER") ? scheduleDetails.getJSONArray("ML_CONTAINER")
                    : null;
            JSONArray umlFilterParams = scheduleDetails.has("UML_CONTAINER")
                    ? scheduleDetails.getJSONArray("UML_CONTAINER")
                    : null;
            if (mlFilterParams != null) {
                for (int i = 0; i < mlFilterParams.length(); i++) {
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),
                            mlFilterParams.getJSONObject(i).getString("COLUMN_NAME"), 0, false);
                    c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
                            mlFilterParams.getJSONObject(i).getString("TABLE_NAME"), 0, false));
                    Row row = columnObj.getRow("O365ReportColumnDetails", c);
                    mlFilterParams.getJSONObject(i).put("COLUMN_ID", row.get("COLUMN_ID"));
                }
                scheduleDetails.put("ML_CONTAINER", mlFilterParams);
            }
            if (umlFilterParams != null) {
                for (int i = 0; i < umlFilterParams.length(); i++) {
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),
                            umlFilterParams.getJSONObject(i).getString("COLUMN_NAME"), 0, false);
                    c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"),
                            umlFilterParams.getJSONObject(i).getString("TABLE_NAME"), 0, false));
                    Row row = columnObj.getRow("O365ReportColumnDetails", c);
                    umlFilterParams.getJSONObject(i).put("COLUMN_ID", row.get("COLUMN_ID"));
                }
                scheduleDetails.put("UML_CONTAINER", umlFilterParams);
            }
            scheduleDetails.put("REPORT_NAME", currentReportName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleDetails;
    }
}
