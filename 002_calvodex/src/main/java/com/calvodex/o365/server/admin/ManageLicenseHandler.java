/*
 * Builds the license views and enforces license limits for an Office 365 admin console. It
 * summarises the license, counts managed users per licensed tenant, pages user lists, and switches
 * the MANAGED flag on users and mailboxes within the purchased counts. It also stores schedule
 * filters and expiry or usage alert settings. Most paths first pick the user table with
 * getTableName, then map it through getcolumnObjectKey to a column set in the static tableColumns.
 * They restrict rows by joining O365ObjectReportResult on report generation ids from
 * ReportsActionHandler.getReportGenId. Bulk and selected updates check limits in
 * updateUsersStatus, then write through updateManagedUsers, which cascades to mailboxes and
 * virtual tenant data.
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
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and the only shared data are the column map and
 * recipient list filled once by the static initializer below.
 */
public class ManageLicenseHandler{
    
    /**
     * Used by addSchedule as the scheduler task name and as the default prefix of the schedule
     * name when the caller sends none.
     */
    public final static String TASK_NAME = "LicenseManagementTask";
    private static Logger out = Logger.getLogger("O365Logger");
    
    public static final String USERS_TABLE_NAME = "O365Users";
    
    /**
     * Maps each column-set key (MAILBOX, USERS, USERS_MAILBOXES) from logical names such as
     * USER_NAME, UPN, DELETE and REPORT_NAME to the real column or report name. Client SORT_COLUMN
     * values are looked up here in getAccountUsers, so the client must send one of these logical
     * keys.
     */
    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"OBJECT_ID\":\"EXT_OBJECT_ID\",\"UPN\":\"MAILBOX_UPN\",\"REPORT_NAME\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"  },\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"REPORT_NAME\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\" },\"USERS_MAILBOXES\":{\"USER_NAME\":\"DISPLAY_NAME\",\"OBJECT_ID\":\"OBJECT_ID\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"REPORT_NAME\":\"CUSTOM_ALL_USERS\",\"DELETE\":\"IS_DELETED\",\"RECIPIENT_TYPE_DETAILS\":\"RECIPIENT_TYPE_DETAILS\"}}";
    /**
     * Parsed once in the static block; if parsing throws, it stays null and the error is only
     * logged.
     */
    public static JSONObject tableColumns = null;
    /**
     * Recipient types that count against a STANDARD product license; they feed IN and NOT_IN
     * criteria on RECIPIENT_TYPE_DETAILS in the count, list and update queries.
     */
    public static List<String> managebleRecipients = new ArrayList<String>();
    static{
        try {
            // Parsing runs before the list is filled, so a parse failure also leaves
            // managebleRecipients empty.
            tableColumns = new JSONObject(columnDetails);
            managebleRecipients.add("User");
            managebleRecipients.add("UserMail");
            managebleRecipients.add("UserMailbox");
            managebleRecipients.add("DisabledUser");
        } catch(Exception e) {
            out.log(Level.SEVERE, "Exception -"+e);
        }
    }    
    /**
     * Put into JSON in place of a number when counts are unlimited; getLicenseNotificationDetails
     * compares PURCHASED_USER_COUNT against this text case-insensitively.
     */
    public static final String UNLIMITED = "Unlimited";
    /**
     * Compared case-insensitively with the EXPIRY_DATE value of the license details to detect a
     * license that never expires.
     */
    public static final String LICENSE_NEVER_EXPIRES = "never";
    
    /**
     * This method returns Basic Details about the License
     * @param userId user whose date format is used
     * @return JSONObject which contains details about License.
     */
     public static JSONObject getLicenseDetails(Long userId) {
        // The userId only selects the date format used for the expiry fields; the default resource
        // bundle supplies the localized texts.
        return getLicenseDetails(HDTAuthHandler.getDefaultADSResourceBundle(), userId);
    }

    /**
     * Passes a null user id, so TimeZoneHandler picks the date format without a user.
     */
    public static JSONObject getLicenseDetails() {
        return getLicenseDetails(HDTAuthHandler.getDefaultADSResourceBundle(), null);
    }

    /**
     * Rewrites COMPONENT_DETAILS, whose entries are JSON strings, into nested objects under fixed
     * keys (Users, TECHNICIANS, TENANTS, OWA), so the caller reads one shape whatever component
     * names the license carries. It then adds license-type flags, formatted expiry, product names
     * and versions. dataModel is filled only in the last two puts, so any exception before them
     * returns an empty object.
     */
    public static JSONObject getLicenseDetails(ADSResourceBundle rb, Long userId) {
        JSONObject dataModel = new JSONObject();
        try {
            JSONObject licenseDetails =  null;
            licenseDetails = LicenseManager.getLicenseDetails();
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // A Mailboxes component wins over Users. Its NumberOfMailboxes is copied to
            // NumberOfUsers and the result is stored under Users. Example:
            // {"NumberOfMailboxes":"500"} becomes Users
            // {"NumberOfMailboxes":"500","NumberOfUsers":"500"}.
            if (componentDetails.has("Mailboxes")) {
                JSONObject licenseObject = new JSONObject(componentDetails.getString("Mailboxes"));
                // The unlimited check ignores case, and the localized text replaces the number
                // only for display.
                if (licenseObject.getString("NumberOfMailboxes").equalsIgnoreCase("unlimited")) {
                    licenseObject.put("NumberOfUsers", rb.getString("o365.admin.manage_license.unlimited"));//unlimited
                } else {
                    licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes"));
                }
                componentDetails.put("Users", licenseObject);
            } else if (componentDetails.has("Users")) {
                JSONObject licenseObject = new JSONObject(componentDetails.getString("Users"));
                if (licenseObject.getString("NumberOfUsers").equalsIgnoreCase("unlimited")) {
                    licenseObject.put("NumberOfUsers", rb.getString("o365.admin.manage_license.unlimited"));//unlimited
                }
                componentDetails.put("Users", licenseObject);
            }
            // Technician limits come from one of three sources in order. A Technicians component
            // is used as is. HelpDeskUsers has its NumberOfUsers copied to NumberOfTechnicians, as
            // UNLIMITED or as a long. Otherwise the purchased count is taken from LicenseHandler.
            // A non-numeric, non-unlimited NumberOfUsers makes getLong throw, which empties the
            // whole result.
            if (componentDetails.has("Technicians")) {
                componentDetails.put("TECHNICIANS", new JSONObject(componentDetails.getString("Technicians")));
            } else if (componentDetails.has("HelpDeskUsers")) {
                JSONObject technicians = new JSONObject(componentDetails.getString("HelpDeskUsers"));
                if (technicians.getString("NumberOfUsers").equalsIgnoreCase("unlimited")) {
                    technicians.put("NumberOfTechnicians", UNLIMITED);
                } else {
                    technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers"));
                }
                componentDetails.put("TECHNICIANS", technicians);
            } else {
                componentDetails.put("TECHNICIANS", new JSONObject().put("NumberOfTechnicians", LicenseHandler.purchasedTechniciansCount()));
            }
            // Domains is exposed as TENANTS with NumberOfTenants copied from NumberOfDomains. For
            // both tenant forms, a license with no user component gets Users reported as
            // unlimited.
            if (componentDetails.has("Domains")) {
                JSONObject tenants = new JSONObject(componentDetails.getString("Domains"));
                tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains"));
                componentDetails.put("TENANTS", tenants);
                if (!componentDetails.has("Users")) {
                    componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited")));//unlimited
                }
            } else if(componentDetails.has("Tenants")){
                componentDetails.put("TENANTS", new JSONObject(componentDetails.getString("Tenants")));
                if (!componentDetails.has("Users")) {
                    componentDetails.put("Users", new JSONObject().put("NumberOfUsers", rb.getString("o365.report.value_size.unlimited")));//unlimited
                }
            }
            if (componentDetails.has("OWA")) {
                componentDetails.put("OWA", new JSONObject(componentDetails.getString("OWA")));
            }
            licenseDetails.put("COMPONENT_DETAILS", componentDetails);
            // Each code is tested on its own. IS_TRIAL and IS_FREE are added only when true, while
            // IS_REGISTERED is always present as true or false.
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
            // For a never-expiring license, EXPIRY_DATE is nulled. If DAYS_TO_EXPIRE exists,
            // AMS_EXPIRY is built from Wield's expiry string, parsed by Joda DateTime.parse and
            // formatted in the user's date format; otherwise AMS_EXPIRY is the literal "Expired".
            if (licenseDetails.has("EXPIRY_DATE") && licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase(LICENSE_NEVER_EXPIRES)) {
                if (licenseDetails.has("DAYS_TO_EXPIRE")) {               
                    licenseDetails.put("EXPIRY_DATE", (Object) null);
                    Wield licenseObj = Wield.getInstance();
                    String amsDaysToExpire = licenseObj.getAMSExpiry();                   
                    SimpleDateFormat sdf = TimeZoneHandler.getDateFormat(userId);
                    DateTime dt = DateTime.parse(amsDaysToExpire);
                    licenseDetails.put("AMS_EXPIRY", sdf.format(dt.toDate().getTime()));
                } else {
                    licenseDetails.put("EXPIRY_DATE", (Object) null);
                    licenseDetails.put("AMS_EXPIRY", "Expired");
                }
            } else if (licenseDetails.has("EXPIRY_DATE")) {
                // Other expiry strings are parsed with the Date(String) constructor and
                // reformatted for the user. A parse failure keeps the raw string and logs only at
                // FINE level.
                try{
                    SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                    licenseDetails.put("EXPIRY_DATE", sdf.format(new Date(licenseDetails.getString("EXPIRY_DATE"))));
                } catch(Exception e){
                    out.log(Level.FINE, "Exception while parsing License Expiry Date : "+licenseDetails.getString("EXPIRY_DATE"));
                }
            }
            // On an AWS image build the licensee name is dropped from the response.
            Boolean isAWSImage = Boolean.valueOf(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE"));
            if(isAWSImage){
                licenseDetails.remove("LICENSE_TO");
            }
            licenseDetails.put("MODIFIED_PRODUCT_NAME", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName);
            // Shortens two known license names by replacing the Office365 word with O365; any
            // other license name is shown unchanged.
            licenseDetails.put("PRODUCT_DISPLAY_NAME", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("Office365 Manager Plus") ? "O365 Manager Plus" : com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") ? "CalvoDex O365 Manager Plus" : com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName);
            //Product Version section in License Details page
            String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
            // LICENSE_VERSION comes from the product version in the license XML file.
            // PRODUCT_VERSION fills the localized template with VERSION and BUILD_NO from the
            // details, and getString throws if either is absent, which empties the result.
            InputFileParser exp = new InputFileParser(licenseFile);
            DataClass data = exp.getDataClass();
            String version = data.getDetails("ID").getProductVersion();
            String buildNo = licenseDetails.getString("BUILD_NO");
            String prodVersion = licenseDetails.getString("VERSION");
            String productVersion = rb.handleGetObject("o365.license_details.product_version", new String[]{prodVersion, buildNo});
            licenseDetails.put("PRODUCT_VERSION", productVersion);
            licenseDetails.put("LICENSE_VERSION", version);
            licenseDetails.put("IS_NATIVE_LICENSE", com.calvodex.o365.server.license.LicenseManager.getInstance().licenseName.equalsIgnoreCase("Office365 Manager Plus"));
            dataModel.put("LICENSE_STATUS", LicenseHandler.getLicenseMessage());
            dataModel.put("LICENSE_DETAILS", licenseDetails);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * This method returns Configured Account Name,Account Id and Total number of managed users of the account.
     * @return JSONObject which contains all the information regarding the License and its details about the configured Accounts.
     */
    public static JSONObject getAccountsDetails() {
        // A null delegation set marks every account as delegated.
        return getAccountsDetails(null);
    }
    /**
     * This method returns the details about the currently configured Account and the status.
     * 
     * @param delegatedAccountIds accountId's which are delegated. If null, every account is marked as delegated
     * 
     * @return JSONObject which contains all the information regarding the License and its details about the configured Accounts.
     */
    
    public static JSONObject getAccountsDetails(HashSet<Long> delegatedAccountIds) {
        // Works in two passes over the licensed accounts. The first pass collects one report
        // generation id per account; the second turns the grouped counts from getUsersCountDetails
        // into per-account totals and license remainders. Any exception is logged and whatever
        // dataModel holds is returned, so an empty object means no licensed account or a failure.
        JSONObject dataModel = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

        try {
            JSONObject licenseDetails = new JSONObject();
            JSONArray accountsDetails = null;
            int fromIndex = 0;
            // Only accounts with LICENSE_STATUS true are listed, sorted by account id ascending,
            // so ACCOUNT_DETAILS has a stable order.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            String[] columnList = {"O365_ACCOUNT_ID","O365_ACCOUNT"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365AccountConfiguration", columnList));
            
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
            sq.setCriteria(criteria);

            SortColumn sortCol = new SortColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), true);
            sq.addSortColumn(sortCol);
            // The table picked here decides whether users or mailboxes are counted and which
            // report supplies the generation ids.
            String tableName = getTableName();
            
            HashSet<Long> generationIds = new HashSet();
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            
            if(!dataObject.isEmpty()){
                JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
                // The report row is looked up by name; if none exists, getFirstRow yields nothing
                // and the following dereference ends the method through the catch.
                Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("REPORT_NAME"), QueryConstants.EQUAL);
                DataObject dObj = CommonUtil.getPersistence().get("O365Reports", crit);
                Long reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
                
                Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
                while(itr.hasNext()){
                    Long accountId = (Long) itr.next().get("O365_ACCOUNT_ID");
                    // For the USERS_MAILBOXES set, the generation id comes from the ALL_USERS
                    // report, not from CUSTOM_ALL_USERS found above.
                    Long customReportId = columnObject.getString("REPORT_NAME").equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").getString("REPORT_NAME")) ? ReportHandler.getReportId("ALL_USERS") : reportId;
                    // Uses the logged-in user's id, or the default admin's when there is no
                    // credential. Counting is then limited to objects in the latest result of that
                    // user's report.
                    Long reportGenId = ReportsActionHandler.getReportGenId(customReportId, AuthUtil.getUserCredential()!= null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
                    generationIds.add(reportGenId);
                }
             }
            // Runs even with no licensed accounts; with an empty id set it counts non-deleted rows
            // instead, but the result is only read when accounts exist.
            HashMap<Long,HashMap> accDetails = getUsersCountDetails(tableName, generationIds);
            if(!dataObject.isEmpty()){
                accountsDetails = new JSONArray();
                Long totalmanagedUserCount = 0L;
                Iterator<Row> itr = dataObject.getRows("O365AccountConfiguration");
                while(itr.hasNext()){
                    JSONObject accountMap = new JSONObject();
                    Row r = itr.next();
                    
                    // Missing entries count as zero, and the total is managed plus unmanaged.
                    // Example: MANAGED_COUNT 40 and UNMANAGED_COUNT 10 give TOTAL_USER_COUNT 50
                    // and MANAGED_USER_COUNT 40.
                    HashMap countDetails = accDetails.containsKey(r.get("O365_ACCOUNT_ID")) ? accDetails.get((Long)r.get("O365_ACCOUNT_ID")) : null;
                    Long managedUserCount = countDetails != null && countDetails.containsKey("MANAGED_COUNT") ? ((Long)countDetails.get("MANAGED_COUNT")) : 0L;
                    Long totalUserCount = managedUserCount + (countDetails != null && countDetails.containsKey("UNMANAGED_COUNT") ? ((Long)countDetails.get("UNMANAGED_COUNT")) : 0L);
                    
                    accountMap.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
                    accountMap.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
                    accountMap.put("TOTAL_USER_COUNT", totalUserCount);
                    accountMap.put("MANAGED_USER_COUNT", managedUserCount);
                    accountMap.put("IS_DELEGATED", delegatedAccountIds == null || delegatedAccountIds.contains((Long)r.get("O365_ACCOUNT_ID")));
                    accountsDetails.put(accountMap);
                    
                    totalmanagedUserCount = totalmanagedUserCount+managedUserCount;
                }
                Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
                Long purchasedTenants =   LicenseHandler.getTenantLicenseCount();
                // A purchased count of -1 means unlimited users. Otherwise remaining may go
                // negative. Example: 100 purchased and 120 managed across accounts give -20.
                Long remainingUserCount = (purchasedUserCount.longValue() == -1 ? 0 : purchasedUserCount.longValue()) - totalmanagedUserCount ;
                
                // Tenant figures appear only when tenants are sold. Remaining tenants are
                // purchased minus the number of licensed accounts; example: 5 purchased and 3
                // licensed give 2.
                if (purchasedTenants > 0) {
                    Long usedTenant = (long)getManagedTenants().size();
                    licenseDetails.put("PURCHASED_TENANT_COUNT", purchasedTenants);
                    licenseDetails.put("REMAINING_TENANT_COUNT", purchasedTenants - usedTenant);
                }
                if (purchasedUserCount.longValue() == -1) {
                    licenseDetails.put("PURCHASED_USER_COUNT", UNLIMITED);
                    licenseDetails.put("REMAINING_USER_COUNT", rb.getString("o365.admin.manage_license.unlimited"));
                } else {
                    licenseDetails.put("PURCHASED_USER_COUNT", purchasedUserCount);
                    licenseDetails.put("REMAINING_USER_COUNT", remainingUserCount);
                }
                
                licenseDetails.put("MANAGED_USER_COUNT", totalmanagedUserCount);
                
                // Both keys are put only inside this branch, so with no licensed account the
                // caller gets an object without ACCOUNT_DETAILS or LICENSE_DETAILS.
                dataModel.put("ACCOUNT_DETAILS", accountsDetails);
                dataModel.put("LICENSE_DETAILS", licenseDetails);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(),e);
        }
        return dataModel;
    }

    /**
     * With a product license, a row counts as managed if it is a manageable recipient type flagged
     * MANAGED, or if its type is outside that list. A non-product license looks only at the
     * MANAGED flag.
     */
    public static Criteria getManageRecipientCriteria(String tableName) {
        Criteria managedCriteria = null;
        if (!com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
             managedCriteria = new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                        .and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
            managedCriteria = managedCriteria.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.NOT_IN, false));
        } else {
            managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
        }
        return managedCriteria;
    }    
    
    /**
     * Returns account id mapped to a map with MANAGED_COUNT and UNMANAGED_COUNT, built from one
     * query grouped by account and MANAGED. Each account gives at most two rows. Example: account
     * 7 with 30 managed and 5 unmanaged rows yields {7:{MANAGED_COUNT:30, UNMANAGED_COUNT:5}}.
     * Errors are logged and the map built so far is returned.
     */
    public static HashMap getUsersCountDetails(String tableName, HashSet<Long> ids) {
        Connection connection = null;
        DataSet dataSet = null;
        HashMap<Long, HashMap> userCount = new HashMap(); 
        try {
            JSONObject columnObject = null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            Criteria c = null;
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "O365_ACCOUNT_ID"));
            selectQuery.addSelectColumn((Column.getColumn(tableName, "MANAGED")));
            
            // With generation ids, the inner join keeps only objects in those report results; with
            // none, it falls back to rows whose delete column is not true.
            if(!ids.isEmpty()) {
                selectQuery.addJoin(new Join(Table.getTable(tableName),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN));
                c = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),ids.toArray(), QueryConstants.IN);
            } else {
                c = new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")),true, QueryConstants.NOT_EQUAL);
            }
            // Guest users are excluded; the IS NULL branch keeps rows with no user type, which a
            // plain SQL NOT_EQUAL would drop because comparing NULL is never true.
            if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
                c = c.and((new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
            }
            // A STANDARD product license counts only manageable recipient types or rows with no
            // type.
            if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && (!com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense)) {
                c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
            }
            selectQuery.setCriteria(c);
            
            Column countColumn = Column.getColumn(tableName,"OBJECT_ID").count();
            // The alias lets the loop below read the count by name from the DataSet.
            countColumn.setColumnAlias("COUNT_COLUMN");
            selectQuery.addSelectColumn(countColumn);
            
            List<Column> groupBy = new ArrayList<>();
            groupBy.add(Column.getColumn(tableName, "O365_ACCOUNT_ID"));
            groupBy.add(Column.getColumn(tableName, "MANAGED"));
            selectQuery.setGroupByClause(new GroupByClause(groupBy));
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long accountId = dataSet.getAsLong("O365_ACCOUNT_ID");
                if(!userCount.containsKey(accountId)) {
                    userCount.put(accountId, new HashMap());
                }
                HashMap accDetails = userCount.get(accountId);
                
                // Reads the grouped MANAGED value to decide which of the two counters this row's
                // count fills.
                if(dataSet.getAsBoolean("MANAGED")) {
                    accDetails.put("MANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN"));
                } else {
                    accDetails.put("UNMANAGED_COUNT", dataSet.getAsLong("COUNT_COLUMN"));                
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Connection and DataSet are released whether the query succeeds or throws.
            DBUtil.safeClose(connection, dataSet);
        }
        return userCount;
    }
    
    /**
     * Defaults to O365Mailboxes. When Azure is not supported, it returns mailboxes at once. A
     * non-integrated product switches to O365Users only if the environment reports the MSOL module
     * and O365Users has at least one row. An integrated product always uses O365Users. Each call
     * repeats these lookups, and an error keeps the mailbox default.
     */
    public static String getTableName(){
        String tableName = "O365Mailboxes";
        try {
             if (com.calvodex.o365.server.license.LicenseManager.getInstance().isAzureNotSupported()) {
                 tableName =  "O365Mailboxes"; 
                 return tableName;
             }
             
            if(!ProductHandler.isIntegratedProduct){
                JSONObject envDetails = Office365Handler.getEnvironmentDetails();
                if(envDetails.optBoolean("HAS_MSOL_MODULE") && DBUtil.getCount(USERS_TABLE_NAME, (Criteria)null) >0){               
                    tableName =  USERS_TABLE_NAME;
                }
            } else {
                tableName =  USERS_TABLE_NAME;
            }
        } catch(Exception e){
            out.log(Level.INFO, e.getMessage(), e);
        }
        return tableName;
    }     
    /**
     * This method returns the Total number of Users, Number of managed users, Configured Domain Name as response to the client the client request. 
     *
     * @param accountId Id of the O365 account.
     * @param reqDetails Container of navigation details and filter criterias.
     * @return A dataModel which contains the details about Account, required fields for the fields and pagination.
     */
    public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails){
        // The table is re-derived on every call through getTableName.
        return getAccountUsers(accountId ,reqDetails,getTableName());
    } 
    /**
     * Builds one page of an account's users or mailboxes. It restricts rows to the latest report
     * result, applies search and filter criteria, computes total and managed counts, and clamps
     * the page number before running the ranged query. On any exception it returns null, because
     * dataModel is created only after all criteria are built.
     */
    public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails, String tableName) {
        
        JSONObject dataModel = null;
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject =  null;
        try {
            JSONObject navigation = reqDetails.has("NAVIGATION_DETAILS") ? reqDetails.getJSONObject("NAVIGATION_DETAILS") : null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);            
            
            // Defaults apply when no navigation is sent: 25 rows, page 1, sorted by UPN ascending.
            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("REPORT_NAME"), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports", c);
            Row reportRow = dObj.getFirstRow("O365Reports");
            // reportId is the row of the set's own report and is returned with COLUMN_DETAILS. For
            // USERS_MAILBOXES, the rows come from the ALL_USERS generation instead.
            long reportId = Long.parseLong(reportRow.get("REPORT_ID").toString());
            Long customReportId = columnObject.getString("REPORT_NAME").equalsIgnoreCase(tableColumns.getJSONObject("USERS_MAILBOXES").getString("REPORT_NAME")) ? ReportHandler.getReportId("ALL_USERS") : reportId;
            Long reportGenId = ReportsActionHandler.getReportGenId(customReportId, AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),reportGenId, QueryConstants.EQUAL));
            
            Join join = new Join(Table.getTable(tableName),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
            String sortColumn = columnObject.getString("UPN");
            Boolean sortType = true;
            
            int selectedCount,totalUsers;
            if (navigation != null) {
                // Page values arrive as strings and are parsed, so a non-numeric value throws and
                // the method returns null.
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
                pageNav = !navigation.isNull("PAGE_NAVIGATION") ? Integer.parseInt(navigation.getString("PAGE_NAVIGATION")) : 1;
                columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));    
                // SORT_COLUMN must be a logical key of the column set, such as UPN or USER_NAME,
                // or getString throws. SORT_TYPE "asc" sorts ascending and any other value
                // descending.
                sortColumn = columnObject.getString(navigation.getString("SORT_COLUMN"));
                sortType = navigation.getString("SORT_TYPE").equalsIgnoreCase("asc");
                
                if(navigation.has("SEARCH_QUERY")) {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    // Each non-empty search field is ANDed as a CONTAINS match with the
                    // case-sensitivity flag off.
                    if (searchQuery.has("USER_NAME") && !searchQuery.getString("USER_NAME").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")), searchQuery.getString("USER_NAME"), QueryConstants.CONTAINS, false));    
                    }
                    if (searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), searchQuery.getString("UPN"), QueryConstants.CONTAINS, false));    
                    }
                    if (searchQuery.has("RECIPIENT_TYPE_DETAILS") && !searchQuery.getString("RECIPIENT_TYPE_DETAILS").equalsIgnoreCase("")) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("RECIPIENT_TYPE_DETAILS")), searchQuery.getString("RECIPIENT_TYPE_DETAILS"), QueryConstants.CONTAINS, false));    
                    }
                } 
               
                if(navigation.has("FILTER_BY_MANAGED") && (navigation.get("FILTER_BY_MANAGED") != null && navigation.get("FILTER_BY_MANAGED") != "")){
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), QueryConstants.CONTAINS, false));
                }
                
                // Client-supplied counts are reused only on plain paging, with no managed filter,
                // search or recipient search, which saves count queries. selectedCount is computed
                // before FILTER_ARRAY is applied, while totalUsers is computed after it.
                if(!navigation.has("FILTER_BY_MANAGED") && !navigation.has("SEARCH_QUERY") && !navigation.has("SEARCH_RECPIENT") && navigation.has("SELECTED_COUNT")) {
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                } else {
                    Criteria countCriteria = crit;
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                    selectedCount = (int)getCount(tableName, join, countCriteria).intValue();
                }
                // For filter
                if (reqDetails.optBoolean("FILTER_ENABLED", false)) {
                    JSONArray filter = reqDetails.optJSONArray("FILTER_ARRAY");
                    Criteria filterCrit = getCriteria(filter);
                    crit = filterCrit != null ? crit.and(filterCrit) : crit;
                }
                
                if(!navigation.has("FILTER_BY_MANAGED") && !navigation.has("SEARCH_QUERY") && !navigation.has("SEARCH_RECPIENT") && navigation.has("TOTAL_COUNT")) {
                    totalUsers = Integer.parseInt(navigation.getString("TOTAL_COUNT"));
                } else {
                    totalUsers = (int)getCount(tableName, join, crit).intValue();
                }
            } else {
                // Without navigation both counts are always queried, and the filter array is
                // ignored.
                totalUsers   
                        = (int)getCount(tableName, join, crit).intValue();
                Criteria countCriteria = crit;
                countCriteria =  countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                selectedCount = (int)getCount(tableName, join, countCriteria).intValue();
            }
            
            // A page of -1, or one past the end, jumps to the last page. Example: 53 users at 25
            // per page give maxPageNav 2 and remainder 3, so page 5 becomes page 3 and startCount
            // = 1 + 75 − 25 = 51. With 50 users the remainder is 0 and the last page is 2.
            int maxPageNav =(int)(totalUsers / recPerPage);
            if(pageNav == -1 || pageNav > maxPageNav){
                if(totalUsers % recPerPage == 0){
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // The range start is 1-based here; page 2 at 25 rows starts at row 26.
            startCount = 1 + (recPerPage * pageNav) - recPerPage;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(join);
            /**
             * Join should be present always
             */
            if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")){
                query.addJoin(new Join(Table.getTable(USERS_TABLE_NAME),Table.getTable("O365Mailboxes"), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
            }else if(tableName.equals("O365Mailboxes")){
                query.addJoin(new Join(Table.getTable("O365Mailboxes"),Table.getTable(USERS_TABLE_NAME), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
            }
            query.setRange(new Range(startCount, recPerPage));                
            String[] columnList;
            // The column order matters: indexes 0, 1 and 2 are read below as object id, display
            // name and UPN for either table.
            if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
                columnList =new String[]{"OBJECT_ID","DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED","RECIPIENT_TYPE_DETAILS"};
            }else{
                columnList =new String[]{"OBJECT_ID","MAILBOX_DISPLAY_NAME","MAILBOX_UPN", "MANAGED","RECIPIENT_TYPE_DETAILS"};
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), sortType));
            // Guest and STANDARD conditions are added after counting because getCount appends the
            // same conditions itself, so page rows and counts use one filter. This STANDARD check
            // does not consult nonProductLicense, the same as getCount.
            if(tableName.equalsIgnoreCase("O365Users")){
                crit = crit.and((new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
            }
            if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
            }
            query.setCriteria(crit);
        
            dataModel = new JSONObject();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();
            // The do/while counts the rows on this page in endCount. USERS is put only when the
            // page has at least one row.
            if(dataSet.next()) {
                do{
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    usersDetails.put("USER_PRINCIPAL_NAME", dataSet.getValue(columnList[2]));
                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    usersDetails.put("MANAGED", dataSet.getValue("MANAGED"));
                    usersDetails.put("CURRENTLY_MANAGED", dataSet.getValue("MANAGED"));
                    // A null recipient type is sent as "-".
                    usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS") != null ? dataSet.getValue("RECIPIENT_TYPE_DETAILS") : "-");
                    users.put(usersDetails);
                    endCount++;
                }while(dataSet.next());                
                if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
                    // For O365Users rows, recipient types are overwritten from the matching
                    // O365Mailboxes rows of the same account.
                    users = updateRecipientTypes(users, accountId);
                }
                dataModel.put("USERS", users);
            } 
            dataModel.put("COLUMN_DETAILS",ReportsActionHandler.getColumnParams(reportId, null));
            if(navigation == null) {
                navigation = new JSONObject();
            }
            // Echoes the navigation with the computed bounds; an empty page reports zeros.
            // Example: page 3 with startCount 51 and 3 rows gives START 51, END 53 and TOTAL 53.
            navigation.put("START_COUNT", endCount > 0 ? startCount : 0);
            navigation.put("END_COUNT",  endCount > 0 ? startCount+endCount-1 : 0);
            navigation.put("TOTAL_COUNT", endCount > 0 ? totalUsers : 0);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);           
        } catch (Exception e){
            out.log(Level.INFO, e.getMessage(),e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }
    
    /**
     * Fetches the account's mailboxes whose MAILBOX_UPN is in this page's UPN list with one IN
     * query. It then scans every user for each mailbox row, matching UPNs case-insensitively.
     * Users with no mailbox keep their value; the JSON objects are changed in place and the same
     * array is returned.
     */
    private static JSONArray updateRecipientTypes(JSONArray users, Long accountId){
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] list = new String[users.length()];
            for (int i = 0; i < users.length(); i++) {
                // getString throws if a user has no UPN value, which skips the whole lookup and
                // returns the users as they were.
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");  
            }
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, QueryConstants.IN));
            String[] columnList = {"OBJECT_ID","MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            query.setCriteria(crit); 
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            if(dataSet.next()) {
                do{
                    for (int i = 0; i < users.length(); i++) {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME").equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) {
                            users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS",dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                }while(dataSet.next());
            }
        }catch (Exception e){
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }  
        return users;
    }
    
    /**
     * Joins the client's filter entries left to right without grouping. The first entry starts the
     * chain; each later entry is ANDed when FILTER_CONDITION equals Integer 0, else ORed. Example:
     * A, B(0), C(1) gives ((A and B) or C). An empty array returns null; an exception mid-loop
     * returns the chain built so far.
     */
    private static Criteria getCriteria(JSONArray filterContainer) {
        Criteria c = null;
        try {
            for (int j = 0; j < filterContainer.length(); j++) {
                JSONObject filter = filterContainer.getJSONObject(j);
                Column column = Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME"));
                Object filterValue = filter.has("FILTER_VALUE")?filter.get("FILTER_VALUE"):null;
                int filterType = filter.getInt("QUERY_CONSTANT");
                if (filterType == 16) {
                    // blank values
                    filterValue = new String[]{"", null, "-"};
                    filterType = QueryConstants.IN;
                } else if (filterType == 17) {
                    // non-blank values
                    filterValue = new String[]{"", null, "-"};
                    filterType = QueryConstants.NOT_IN;
                } else if ("DATETIME".equalsIgnoreCase(column.getDataType())) {
                    filterValue = new Date[]{TimeZoneHandler.getUTCDate(filter.optLong("START_DATE")),TimeZoneHandler.getUTCDate(filter.optLong("END_DATE"))};
                }else if(filterValue!= null && (filterType == QueryConstants.IN || filterType == QueryConstants.NOT_IN)){
                    // IN and NOT_IN values are split on commas without trimming. Example: "a,b"
                    // gives ["a","b"], but "a, b" keeps the space in " b".
                    String values[] = filterValue.toString().split(",");
                    filterValue = values;
                } else if(filterValue != null && (filterType == 2 || filterType == 3)){
                    // Wraps the value in asterisks. Example: "smith" becomes "*smith*".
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
            out.log(Level.INFO, e.getMessage(),e);
        }
        return c;
    }
    
    /**
     * Counts OBJECT_ID rows through ReportHandler.getQueryResultCount. It adds the same GUID join,
     * guest exclusion and STANDARD recipient filter as the listing query, so counts match pages.
     * It returns null if the count fails.
     */
    private static Long getCount(String tableName, Join join, Criteria crit) {
        Long count = null;
        try {
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
            if(join != null){
                countQuery.addJoin(join);
            }
            // getcolumnObjectKey runs a count on O365Mailboxes on each call to decide between the
            // two O365Users column sets.
            if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")){
                countQuery.addJoin(new Join(Table.getTable(USERS_TABLE_NAME),Table.getTable("O365Mailboxes"), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
            }else if(tableName.equals("O365Mailboxes")){
                countQuery.addJoin(new Join(Table.getTable("O365Mailboxes"),Table.getTable(USERS_TABLE_NAME), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
            }
            if(tableName.equalsIgnoreCase("O365Users")){
                crit = crit.and((new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
            }
            if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
            }
            countQuery.setCriteria(crit);
            count = (long) ReportHandler.getQueryResultCount(countQuery);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(),e);
        }
        return count;
    }
    
    /**
     * This method uses for ManageAll Users or Mailboxes
     * 
     * @param accountId which is selected.
     * @throws java.text.ParseException
     * @throws DataAccessException   which throws persistence layer exceptions whenever you try to add or delete a row from a table.
     * @throws JSONException  which handles invalid Java Object Notation's expections.
     */
    public static void manageAllUsers(Long accountId) throws ParseException, DataAccessException,JSONException {
        // Manages every user of the account with no params, so no schedule filters and no
        // caller-supplied overall count are used.
        updateUsersStatus(accountId,true,null);
    }
    
    /**
     * This method uses for UnManageAll  Users Or MailBoxes
     * 
     * @param accountId which is selected.
     * @param params which container of filteration criteria for users.
     * @throws java.text.ParseException
     * @throws DataAccessException   which throws persistence layer exceptions whenever you try to add or delete a row from a table.
     * @throws JSONException  which handles invalid Java Object Notation's expections.
     */
    public static void unmanageAllUsers(Long accountId, JSONObject params) throws ParseException, DataAccessException,JSONException {
        updateUsersStatus(accountId,false, params);
    }
    
    /**
     * This method manages all Users or Mailboxes of the account using the given params.
     * @param accountId   of the O365 Account.
     * @param params which container of filteration criteria for users.
     * @throws java.text.ParseException
     * @throws DataAccessException   which throws persistence layer exceptions whenever you try to add or delete a row from a table.
     * @throws JSONException  which handles invalid Java Object Notation's expections.
     */
    public static void manageAllUsers(Long accountId,JSONObject params) throws ParseException, DataAccessException,JSONException {
        updateUsersStatus(accountId,true, params);
    }
    
    /**
     * Uses the table from getTableName, no automation criteria and the default bundle.
     */
    public static void updateUsersStatus(Long accountId,boolean isManageable, JSONObject params) throws ParseException, DataAccessException,JSONException {
        updateUsersStatus(accountId, isManageable,params, getTableName(),null);
    }
    
    public static void updateUsersStatus(Long accountId,boolean isManageable, JSONObject params, String tableName) throws ParseException, DataAccessException,JSONException {
        updateUsersStatus(accountId, isManageable,params,tableName,null);
    }
    
    public static void updateUsersStatus(Long accountId,boolean isManageable, JSONObject params, String tableName, Criteria automationCrit) throws ParseException, DataAccessException,JSONException {
        updateUsersStatus(accountId, isManageable,params,tableName,automationCrit, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Builds mbxCriteria for one account, or for all licensed tenants when accountId is null,
     * optionally narrowed by the stored schedule filters. Unmanaging writes at once. Managing
     * compares against the remaining license and then manages all rows, manages part of them, or
     * unmanages surplus rows. Where the limit is hit, it throws IllegalStateException after those
     * writes, so callers see the error even though rows already changed.
     */
    public static void updateUsersStatus(Long accountId,boolean isManageable, JSONObject params, String tableName, Criteria automationCrit, ADSResourceBundle rb) throws JSONException, DataAccessException, ParseException {
        JSONObject columnObject = null;
        
        columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        Criteria mbxCriteria = null;/**For update query**/
        
        HashSet managedTenants = getManagedTenants();
        Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
        Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
        
        DataObject schedulerDO = null;
        // Schedule filters are loaded for all accounts in one fetch, only when the caller asks
        // with INCLUDE_CRITERIA and passes no automation criteria of its own.
        if(automationCrit == null && params != null && params.optBoolean("INCLUDE_CRITERIA")) {
            schedulerDO = CommonUtil.getPersistence().get("O365ManageLicenseConfig",(Criteria)null);
        } 
        String reportName;
        // Mirrors getcolumnObjectKey: O365Users with any mailbox rows uses CUSTOM_ALL_USERS. Here
        // the generation id is taken from that report directly, unlike getAccountsDetails.
        if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
            if(DBUtil.getCount("O365Mailboxes", (Criteria)null) > 0){
                reportName = "CUSTOM_ALL_USERS";
            } else{
                reportName =  "ALL_USERS"; 
            }
        }else{
            reportName = "O365_MAILBOXES"; 
        }
        Long reportId = ReportHandler.getReportId(reportName);
        DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);
        HashSet<Long> generationIds = new HashSet();        
        if (accountId != null) {
            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
            // Only non-null generation ids are kept; an empty set switches the filter to
            // non-deleted rows further down.
            if(reportGenId != null) {
                generationIds.add(reportGenId);
            }
            
            Criteria accountCrit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);            
            
            Row scheduleRow = null;
            if(schedulerDO != null) {
                scheduleRow = schedulerDO.getRow("O365ManageLicenseConfig", new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            if(scheduleRow != null) {
                String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                JSONObject critParams = new JSONObject(filterParams);
                // ML_CONTAINER filters apply when managing and UML_CONTAINER filters when
                // unmanaging, each turned into criteria against the report's columns.
                if (isManageable && critParams.has("ML_CONTAINER")) {
                    accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId, critParams.getJSONArray("ML_CONTAINER"), columns));
                } else if (critParams.has("UML_CONTAINER") && !isManageable) {
                    accountCrit = accountCrit.and(ReportsActionHandler.getFilterCriteria(reportId, critParams.getJSONArray("UML_CONTAINER"), columns));
                }
            }
            mbxCriteria = accountCrit;
            
            // A user count of 0 means the license sells tenants only. The account is then treated
            // as unlimited (-1) if it is already licensed or a tenant slot is free. Example: 3
            // tenants purchased and 2 licensed leave 1, so a new account gets -1.
            if(purchasedUserCount.longValue() == 0){
                Long remaining = purchasedTenantCount - managedTenants.size();
                if(managedTenants.contains(accountId) || remaining > 0){
                    purchasedUserCount = -1L; //If Account is Already Managed or if unlimited
                }
            }
        }else{
            // For all tenants, each licensed account adds its own generation id. The loop runs a
            // second time to build per-account criteria.
            Iterator<Long> tenantIds = managedTenants.iterator();
            while(tenantIds.hasNext()) {
                Long accId = tenantIds.next();
                Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accId, false, null, true);
                if(reportGenId != null) {
                    generationIds.add(reportGenId);
                }
            }
            tenantIds = managedTenants.iterator();
            if(schedulerDO != null && !schedulerDO.isEmpty()) {
                Criteria tenantCrit = null;
                while(tenantIds.hasNext()) {
                    Long accId = tenantIds.next();
                    Row scheduleRow = schedulerDO.getRow("O365ManageLicenseConfig", new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
                    
                    Criteria localCrit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
    
                    if(scheduleRow != null) {
                        String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                        JSONObject critParams = new JSONObject(filterParams);
                        if (isManageable && critParams.has("ML_CONTAINER")) {
                            localCrit = localCrit.and(ReportsActionHandler.getFilterCriteria(reportId, critParams.getJSONArray("ML_CONTAINER"), columns));
                        } else if (critParams.has("UML_CONTAINER") && !isManageable) {
                            localCrit = localCrit.and(ReportsActionHandler.getFilterCriteria(reportId, critParams.getJSONArray("UML_CONTAINER"), columns));
                        }
                    }
                    // Each tenant's criteria, including its own schedule filter, are ORed together
                    // so different accounts can use different filters in one update.
                    if (tenantCrit == null) {
                        tenantCrit = localCrit;
                    } else {
                        tenantCrit = tenantCrit.or(localCrit);
                    }
                }
                mbxCriteria = tenantCrit;
            } else{
                // Without schedules, one IN over all licensed account ids replaces the per-tenant
                // chain.
                mbxCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), managedTenants.toArray(), QueryConstants.IN);
            }
            // In the all-tenant case, a tenant-only license always counts as unlimited users.
            if (purchasedTenantCount > 0 && purchasedUserCount.longValue() == 0) {
                purchasedUserCount = -1L;
            }
        }
        
        // Automation criteria narrow the whole selection, across all tenants when accountId is
        // null.
        if(automationCrit != null){
            mbxCriteria = mbxCriteria.and(automationCrit);
        }
        // The join exists only with generation ids. Count queries and the partial-manage query use
        // it, while updateManagedUsers detects the need for it by looking for the table name in
        // the criteria text.
        Join objectReportResultJoin = null;
        if(!generationIds.isEmpty())
        {
            Criteria objectReportCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
                                                                    generationIds.toArray(), QueryConstants.IN);
            mbxCriteria = mbxCriteria.and(objectReportCrit);
            objectReportResultJoin = new Join(Table.getTable(tableName),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
        } else {
            mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, QueryConstants.NOT_EQUAL));
        }
        
        if (isManageable) {
            String licenseCode =  LicenseManager.getLicenseCode();
            // Limits are skipped when the license code is neither R nor F, or when users are
            // unlimited.
            if ( !(licenseCode.equals("R") || licenseCode.equals("F")) || purchasedUserCount.longValue() == -1) {
                out.log(Level.SEVERE, "ManageAll Actions Triggered - Non-Registered version or Unlimited users/mailboxes: Managing Account");
                updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
            } else {            
                // OVERALL_COUNT from params avoids recounting through getAccountsDetails, which
                // runs a full grouped count.
                Long overallManagedUsers = (params != null && params.has("OVERALL_COUNT")) ? params.getLong("OVERALL_COUNT") : getManagedUsersCount();
                Long totalUsers = getCount(tableName, objectReportResultJoin, mbxCriteria);        
                // remaining is purchased minus the overall managed count, and unmanagedUsers
                // counts unmanaged rows within the target. Example: 100 purchased and 90 managed
                // leave 10.
                Long remaining = purchasedUserCount - overallManagedUsers;
                Long unmanagedUsers =  getCount(tableName, objectReportResultJoin , mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL)));
                if((remaining) <= 0 && totalUsers > 0){
                    
                    // Over the limit, or with no licensed tenant, |remaining| managed rows are
                    // unmanaged, taken first by UPN ascending. Their selection uses only the
                    // MANAGED flag, the generation ids or the delete column, and the guest and
                    // STANDARD conditions, not the account criteria. Example: 100 purchased and
                    // 104 managed give remaining −4, so 4 rows are unmanaged. With remaining
                    // exactly 0 and tenants licensed, nothing changes but the error is still
                    // thrown.
                    if(remaining < 0 || managedTenants.size() == 0){    
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

                        /**
                         * Join should be present always
                         */
                        if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")){
                            selectQuery.addJoin(new Join(Table.getTable(USERS_TABLE_NAME),Table.getTable("O365Mailboxes"), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
                        }else if(tableName.equals("O365Mailboxes")){
                            selectQuery.addJoin(new Join(Table.getTable("O365Mailboxes"),Table.getTable(USERS_TABLE_NAME), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
                        }
                        Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
                        
                        if(!generationIds.isEmpty()) {
                            c = c.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),generationIds.toArray(), QueryConstants.IN));
                            selectQuery.addJoin(objectReportResultJoin);
                        } else {
                            c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, QueryConstants.NOT_EQUAL));
                        }
                        
                        selectQuery.setRange(new Range(0,Math.abs(remaining.intValue())));            
                        selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
                        selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName,columnObject.getString("UPN")), true));
                        
                        if(tableName.equalsIgnoreCase("O365Users")){
                            c = c.and((new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
                        }

                        if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD") && (!com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense)) {
                            c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                            .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
                        }

                        selectQuery.setCriteria(c);
                        // The ranged select becomes a derived table whose UPN column feeds an IN
                        // subquery of the UPDATE, so every row in the table with one of those UPNs
                        // is set unmanaged.
                        DerivedTable dtable =   new DerivedTable(tableName,selectQuery);
                        SelectQuery subQuery =  new SelectQueryImpl(dtable);
                        subQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));

                        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                        DerivedColumn dc = new DerivedColumn(columnObject.getString("UPN"),subQuery);
                        updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), dc, QueryConstants.IN, false));
                        updateQuery.setUpdateColumn("MANAGED", false);
                        CommonUtil.getPersistenceLite().update(updateQuery);
                        // Virtual tenant data is refreshed, and for O365Users the mailboxes of
                        // users now unmanaged are unmanaged as well.
                        VirtualTenantsHandler.updateVTenantUsers(accountId);
                        if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
                            updateManagedMailboxes(accountId, false);
                        }
                    }
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: No Licene to manage O365 Account");
                    
                    String msg;
                    // The all-tenant call and the single-account call use different messages; both
                    // embed the purchased user count.
                    if (accountId == null) {
                         msg = rb.handleGetObject("o365.admin.licenseMgmt.success_upgrade_to_manage_more", new String[]{purchasedUserCount.toString()});
                    } else {
                        msg = rb.handleGetObject("o365.admin.licenseMgmt.upgrade_to_manage_more",new String[]{purchasedUserCount.toString()});
                    }
                    throw new IllegalStateException(msg);
                    
                } else if(unmanagedUsers > remaining && totalUsers != 0){
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: Partially license applied for users/mailbox");
                    String[] columnList = {"OBJECT_ID",columnObject.getString("UPN"),"MANAGED"};
                    SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                    
                    /**
                     * Join should be present always
                     */
                    if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")){
                        query.addJoin(new Join(Table.getTable(USERS_TABLE_NAME),Table.getTable("O365Mailboxes"), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
                    }else if(tableName.equals("O365Mailboxes")){
                        query.addJoin(new Join(Table.getTable("O365Mailboxes"),Table.getTable(USERS_TABLE_NAME), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
                    }
                    query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));

                    // Guest and STANDARD conditions are added to mbxCriteria itself here because
                    // this query writes directly instead of going through updateManagedUsers.
                    if(tableName.equalsIgnoreCase("O365Users")){
                        mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)
                                        .or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
                    }
                    if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD")) {
                        if (!com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense)
                        {
                            mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), 
                                            QueryConstants.IN, false)
                                            .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
                        }
                    }

                    query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn(tableName,"MANAGED"),false,QueryConstants.EQUAL)));
                    // This range starts at 0 and takes exactly remaining rows.
                    query.setRange(new Range(0,remaining.intValue()));
                    query.addSortColumn(new SortColumn(Column.getColumn(tableName,columnObject.getString("UPN")), true));
                    if(objectReportResultJoin != null) {
                        query.addJoin(objectReportResultJoin);
                    }
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    // Every fetched row is flagged managed in the DataObject and then persisted in
                    // one update.
                    dataObject.set(tableName, "MANAGED", true);
                    CommonUtil.getPersistenceLite().update(dataObject);
                    if(tableName.equalsIgnoreCase(USERS_TABLE_NAME)){
                        updateManagedMailboxes(accountId, true);
                    }
                    VirtualTenantsHandler.updateVTenantUsers(accountId); //Updating the details in VirtualTenant table
                    throw new IllegalStateException(rb.handleGetObject("o365.admin.license_warning_text_license_count_reached_unable_to_manage",new String[]{String.valueOf(unmanagedUsers.longValue() - remaining.longValue())}));
                } else {
                    out.log(Level.SEVERE, "ManageAll Actions Triggered - Registered version: License available to manage Account");
                    // Enough license: everything matching is managed. With automation criteria and
                    // no matching row, the update runs first and then an error reports that the
                    // criteria matched nothing.
                    updateManagedUsers(accountId, mbxCriteria, true, tableName, false); //Managing users when License available
                    if(automationCrit != null){
                        if(totalUsers == 0){
                            throw new IllegalStateException(rb.getString("o365.license.schedule.criteria_no_match"));
                        }
                    }
                }
            }
        } else {
            // Unmanaging needs no license check and never throws a limit error.
            out.log(Level.SEVERE, "UnManageAll Actions Triggered - UnManaging Account");
            updateManagedUsers(accountId, mbxCriteria, false, tableName, false); //UnManaging users if !isManageable
        }
    }
    
    
    /**
     * This method is to handle the request of the client to manage the selected Users or Unmanage the selected Users from license
     * @param accountId   of the O365 Account.
     * @param userNames   of the users which is selected.
     * @param params which may contain the table name.
     * @param flag which manageable status of users.
     * @throws Exception
     */
    public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag) throws Exception{
        updateUsersStatus(accountId, userNames, params, flag, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * userNames are UPNs, and params may force TABLE_NAME. When managing under an R or F license,
     * the list is cut to the first remaining names in request order and the update still runs. The
     * warning is thrown afterwards, so the partial change is kept.
     */
    public static void updateUsersStatus(Long accountId, JSONArray userNames, JSONObject params, boolean flag, ADSResourceBundle rb) throws Exception{
        
        String tableName = params.has("TABLE_NAME") ? params.getString("TABLE_NAME"):getTableName();
        JSONObject columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        String errorMessage = null;
        String[] list = JSONUtil.getStringArray(userNames);
        Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        String licenseType = LicenseManager.getLicenseCode();
        if (flag && (licenseType.equals("R") || licenseType.equals("F"))) {
            Long purchasedUserCount = LicenseHandler.getUserLicenseCount();
            if (purchasedUserCount.longValue() == 0) {
                HashSet managedTenants = getManagedTenants();
                Long purchasedTenantCount = LicenseHandler.getTenantLicenseCount();
                Long remaining = purchasedTenantCount - managedTenants.size();
                if(managedTenants.contains(accountId) || remaining > 0){
                    purchasedUserCount = -1L; //If Account is Already Managed or if unlimited
                }
            }
            // getManagedUsersCount goes through getAccountsDetails, so the overall and per-account
            // figures each run a full count.
            Long overallManagedUsers = getManagedUsersCount();
            Long remaining = purchasedUserCount - overallManagedUsers;
            Long totalManagedUsers = getManagedUsersCount(accountId);
                        
            // selectedLength counts selected rows of this account that are not yet flagged
            // managed.
            Criteria localCrit = accountCriteria.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), list, QueryConstants.IN,false)).and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.NOT_EQUAL));
            Long selectedLength = DBUtil.getCount(tableName, localCrit);
            // Example: 100 purchased and 95 managed leave 5. Selecting 8 new rows gives alertcount
            // |8 − 5| = 3, and the list keeps the first 5 names. With -1 (unlimited) no alert or
            // trimming happens.
            Long alertcount = selectedLength - (totalManagedUsers + remaining);
            if(purchasedUserCount.longValue() != -1 && (remaining <0 || (selectedLength > remaining))){
                alertcount = Math.abs(selectedLength - remaining);
            }
            if (purchasedUserCount.longValue() != -1 && alertcount > 0) {
                list = new String[remaining.intValue()];
                // The cut follows the order of userNames, not which names were already managed;
                // slots past the request length stay null.
                for(int i =0;i< remaining && i < userNames.length();i++){
                        list[i] = userNames.getString(i);   
                }
                errorMessage = rb.handleGetObject("o365.admin.license_warning_text_license_count_reached",new String[]{String.valueOf(alertcount)});
            }
        }
        // For O365Users, the same UPNs in the account's O365Mailboxes rows get the same flag
        // directly, using the possibly trimmed list.
        if (tableName.equalsIgnoreCase("O365Users")) {//O365Mailboxes holds both unlicensed mailboxes and user associated mailboxes
            Criteria mailCrit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            mailCrit = mailCrit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, QueryConstants.IN,false));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
            updateQuery.setUpdateColumn("MANAGED", flag);
            updateQuery.setCriteria(mailCrit);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        // isSelected is true, so updateManagedUsers skips the full mailbox resync done for bulk
        // changes.
        updateManagedUsers(accountId, accountCriteria.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), list, QueryConstants.IN,false)), flag, tableName, true);
        if (errorMessage != null) {
            throw new IllegalStateException(errorMessage);
        }
    }
    
    /**
     * This method is used to to update the users status.
     * @param accountId   of the O365 Account.
     * @param c criteria selecting the users to update
     * @param flag which manageable status of users.
     * @param tableName users or mailboxes table.
     * @param isSelected whether only selected users are updated
     * @throws java.text.ParseException
     * @throws DataAccessException   which throws persistence layer exceptions whenever you try to add or delete a row from a table.
     * @throws JSONException  which handles invalid Java Object Notation's expections.
     */
    public static void updateManagedUsers(Long accountId, Criteria c, boolean flag, String tableName, boolean isSelected) throws DataAccessException, ParseException, JSONException {
        // Runs UPDATE table SET MANAGED = flag WHERE UPN IN (SELECT UPN … WHERE c), adding the
        // GUID join, the report-result join when needed, the guest exclusion and the STANDARD
        // product filter. A DataAccessException is logged and rethrown with a localized message.
        JSONObject columnObject = null;
        columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        if(getcolumnObjectKey(tableName).equalsIgnoreCase("USERS_MAILBOXES")) {
            selectQuery.addJoin(new Join(Table.getTable(USERS_TABLE_NAME),Table.getTable("O365Mailboxes"), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
        } else if(tableName.equals("O365Mailboxes")) {
            selectQuery.addJoin(new Join(Table.getTable("O365Mailboxes"),Table.getTable(USERS_TABLE_NAME), new String[]{"GUID"},new String[]{"GUID"},Join.LEFT_JOIN));
        }
        // The join is added only when the criteria text names O365ObjectReportResult, as the
        // criteria built by updateUsersStatus do when generation ids exist.
        if(c.toString().contains("O365ObjectReportResult")) {
            selectQuery.addJoin(new Join(Table.getTable(tableName),Table.getTable("O365ObjectReportResult"),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN));
        }
        if(tableName.equalsIgnoreCase("O365Users")){
            c = c.and((new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, QueryConstants.EQUAL)));
        }
        if (com.calvodex.o365.server.license.LicenseManager.getInstance().licenseType.equalsIgnoreCase("STANDARD")) {
            if (!com.calvodex.o365.server.license.LicenseManager.getInstance().nonProductLicense) {
                c = c.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), managebleRecipients.toArray(), QueryConstants.IN, false)
                                .or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
            }
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnObject.getString("UPN")));
        
        DerivedColumn column = new DerivedColumn(columnObject.getString("UPN"), selectQuery);
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        
        updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), column, QueryConstants.IN, false));
        updateQuery.setUpdateColumn("MANAGED", flag);
        try{
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch(DataAccessException e){
            out.log(Level.INFO, e.getMessage(),e);
            throw new DataAccessException(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.admin.licensemgmt.o365.failed_manage"));
        }
        
        // For bulk changes on O365Users, an unmanage call first unmanages all of the account's
        // mailboxes. That call uses O365Mailboxes, so it does not recurse again. It then
        // re-manages mailboxes whose user is still managed, and the order matters: clear first,
        // then restore. A manage call flags mailboxes of managed users and refreshes virtual
        // tenant data.
        if(tableName.equalsIgnoreCase(USERS_TABLE_NAME) && !isSelected) {
            if(!flag) {
                updateUsersStatus(accountId,flag, null, "O365Mailboxes");
                updateManagedMailboxes(accountId, true);
            } else {
                //Updating mailboxes managed status based on corresponding users settings
                updateManagedMailboxes(accountId, flag);
                VirtualTenantsHandler.updateVTenantUsers(accountId); //Updating the details in VirtualTenant table
            }
        } else {
            VirtualTenantsHandler.updateVTenantUsers(accountId); //Updating the details in VirtualTenant table
        }
    }
    
    /**
     * It will Update Mailboxes based on Corresponding user's Managed status 
     * @param accountId
     * @param isManaged status which is selected 
     */    
    public static void updateManagedMailboxes(Long accountId, Boolean isManaged){
        // Sets MANAGED = isManaged on every mailbox whose MAILBOX_UPN belongs to an O365Users row
        // with the same flag, optionally within one account's users. Other mailboxes are
        // untouched, and the mailbox update itself has no account condition. Errors are only
        // logged.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(USERS_TABLE_NAME));
       
        Criteria c = new Criteria(Column.getColumn(USERS_TABLE_NAME, "MANAGED"), isManaged, QueryConstants.EQUAL);
        if(accountId != null) {
            c = c.and(new Criteria(Column.getColumn(USERS_TABLE_NAME, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn(USERS_TABLE_NAME, "USER_PRINCIPAL_NAME"));
        
        UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
        DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME",selectQuery);
        try {
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), dc, QueryConstants.IN));
            updateQuery.setUpdateColumn("MANAGED",isManaged);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch(Exception ex) {
            out.log(Level.INFO, ex.getMessage(),ex);
        }
    }
    
    /**
     * This method checks whether managing the new Users or Mailboxes would exceed the licensed count.
     * 
     * @param existingCount currently managed count.
     * @param newCount count of the Users or Mailboxes to be managed.
     * @throws Exception when the licensed count is exceeded.
     */        
    public static void isLicenseExceeded(Long existingCount, Long newCount) throws Exception{
        // Checked only for purchased licenses, and -1 means unlimited. Example: 95 existing + 10
        // new > 100 throws, while 90 + 10 = 100 passes.
        if(LicenseHandler.isLicensePurchased()){
            Long licensedCount = LicenseHandler.getUserLicenseCount();
            if(licensedCount != -1){
                if((existingCount + newCount) > licensedCount) {
                    throw new Exception("License Count Exceeded");
                }
            }
        }
    }
    
    /**
     * This method Check that the currently managed count and which is managing Users or Mailboxes from configured account.
     *
     * @return manangedCount it contains the number of managed Users or Mailboxes.
     */      
    public static Long getManagedUsersCount() {
        return getManagedUsersCount(null);
    }
    /**
     * To return managedUserCount for the account
     * @param accountId
     * @return 
     */
    public static Long getManagedUsersCount(Long accountId) {
        // Reads the figures produced by getAccountsDetails, searching accounts from the end. An
        // account not found, for example one that is not licensed, falls through to the overall
        // managed total.
        JSONObject accDet = getAccountsDetails(); 
        if(accountId != null){
            JSONArray accArr = accDet.optJSONArray("ACCOUNT_DETAILS");
            int i = accArr.length();
            while (--i >= 0) {
                JSONObject accObj =  accArr.optJSONObject(i);
                if(accObj.optLong("O365_ACCOUNT_ID") == accountId) {
                    return accObj.optLong("MANAGED_USER_COUNT");
                }
            }
        }
            return  accDet.optJSONObject("LICENSE_DETAILS").optLong("MANAGED_USER_COUNT");
    }
    /**
     * This method check that the Currently Unmanaged Users or Mailboxes from Configured account
     * @return UnmanagedCount which contains the number of Unmanaged Users or Mailboxes.
     */    
    public static Long getUnmanagedUsersCount(){
        // Counts unmanaged, non-deleted rows in all accounts, with no report-result join and no
        // guest or STANDARD filter, so it can differ from the managed figures shown elsewhere.
        Criteria c = null;
        String tableName = getTableName();
        try{
            JSONObject columnObject = null;
            columnObject = tableColumns.getJSONObject(getcolumnObjectKey(tableName));
            c = new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(tableName, columnObject.getString("DELETE")), true, QueryConstants.NOT_EQUAL));
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage(),e);
        }
        return DBUtil.getCount(tableName,c);
    }
    
    /**
     * Returns the ids of accounts with LICENSE_STATUS true, read from the first result column. The
     * set is empty on error, and callers use its size and contains(accountId).
     */
    public static HashSet getManagedTenants(){
        HashSet tenants = new HashSet();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
            
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                tenants.add(dataSet.getValue(1));
            }
            
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage(),ex);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return tenants;
    }
    
    
    /**
     * This method is used for to manage technician that are not managed for the server.
     */        
    public static void manageTechnicians() {
        // Returns at once for one product name. Otherwise, when used technician licenses exceed a
        // limited purchased count, it sets the surplus active technician accounts to DISABLED,
        // excluding the default admin. Example: 5 purchased and 8 used disable 3 accounts. Errors
        // are logged only.
        try {
            if (ProductHandler.productName.equalsIgnoreCase("CalvoDex ADManager Plus") ) {
               return;
            }
            //Scenario - "Used" license is greater than Purchased licensed. In this condition, remove license of selected number of technicians
            int usedLicense = TechnicianUserHandler.totalUsedLicense().intValue();
            int purchased = LicenseHandler.purchasedTechniciansCount().intValue();
            if (purchased < usedLicense && purchased != -1) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AAAUSERSTATUS"));
                query.addJoin(new Join("AAAUSERSTATUS", "AAAUSERPROPERTY", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                Criteria criteria = new Criteria(Column.getColumn("AAAUSERSTATUS", "USER_ID"), RoleHandler.getDefaultAdminUserId(), 1);
                criteria = criteria.and(new Criteria(Column.getColumn("AAAUSERSTATUS", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
                criteria = criteria.and((new Criteria(Column.getColumn("AAAUSERPROPERTY", "PROP_NAME"), "CREATED_FOR_SSO_BY", QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("AAAUSERPROPERTY", "PROP_NAME"), null, QueryConstants.EQUAL)));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("AAAUSERSTATUS", "*"));
                // Sorting by PROP_NAME descending decides which technicians fall inside the range
                // and get disabled.
                query.addSortColumn(new SortColumn(Column.getColumn("AAAUSERPROPERTY", "PROP_NAME"), false));
                query.setRange(new Range(0,usedLicense - purchased)); //No of records to change the status
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                dataObject.set("AAAUSERSTATUS", "STATUS", "DISABLED");
                CommonUtil.getPersistenceLite().update(dataObject);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(),e);
        }
    }
    
    /**
     * This method disables all technicians created for SSO.
    */
    public static void disableAllTechniciansCreatedForSSO(){
        // Disables every user account with the CREATED_FOR_SSO_BY property, whatever the licensed
        // count; any failure is silently ignored.
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl("AAAUSERSTATUS");
            updateQuery.addJoin(new Join("AAAUSERSTATUS", "AAAUSERPROPERTY", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            updateQuery.setCriteria(new Criteria(Column.getColumn("AAAUSERPROPERTY", "PROP_NAME"), "CREATED_FOR_SSO_BY", QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("STATUS", "DISABLED");
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch(Exception ex){
        }
    }
    
    /**
     * This Method manages Licensed tenants based on newTenantCount and unmanages the tenants if condition is not satisfied
     * @param tenantCount
     */
    public static void manageTenants(Long tenantCount){
        // A null count uses the licensed tenant count, and -1 licenses every account. With more
        // licensed accounts than allowed, the surplus is unlicensed, ordered by IS_DEFAULT_ACCOUNT
        // ascending so non-default accounts go first. Example: 5 licensed and 3 allowed unlicense
        // 2. With fewer, unlicensed accounts are switched on one per loop pass while the counter,
        // starting at the current licensed count, stays at or above zero.
        try{
            Criteria criteria = null;
            if(tenantCount == null){
               tenantCount = LicenseHandler.getTenantLicenseCount();
            }
            if(tenantCount != -1){

                criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
                int count = getManagedTenants().size();
                int unmanageTenants = count - tenantCount.intValue();
                if(count > tenantCount){
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
                    query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
                    query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT"));
                    query.addSortColumn(new SortColumn("O365AccountConfiguration", "IS_DEFAULT_ACCOUNT", true));
                    query.setCriteria(criteria);
                    query.setRange(new Range(0,unmanageTenants));

                    DataObject dataObject =CommonUtil.getPersistence().get(query);
                    dataObject.set("O365AccountConfiguration","LICENSE_STATUS",false);
                    CommonUtil.getPersistenceLite().update(dataObject);
                } else if(count != tenantCount) {
                    count = Math.abs(count);
                    criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.NOT_EQUAL);
                    DataObject dO = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
                    Iterator<Row> accounts = dO.getRows("O365AccountConfiguration");
                    while (accounts.hasNext() && count >= 0) {
                        Row row = accounts.next();
                        row.set("LICENSE_STATUS", true);
                        dO.updateRow(row);
                        count--;
                    }
                    CommonUtil.getPersistenceLite().update(dO);
                }
            } else {
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
                dataObject.set("O365AccountConfiguration", "LICENSE_STATUS", true);
                CommonUtil.getPersistenceLite().update(dataObject);
            }
            // The accounts cache is refreshed after whichever branch ran, so readers see the new
            // LICENSE_STATUS values.
            Office365Handler.updateAccountsCache();
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage(),e);
        }
    }

    /**
     * This method is used for to get the schedule details.
     * @param reportName name of the report the filter params are converted to.
     * @return schedule details.
     */
    public static JSONArray getScheduleDetails(String reportName){
       // Loads accounts, their license configs, schedules, tasks and periodic or calendar settings
       // in one joined query. It returns an entry for each config whose filters fit the requested
       // report. The same report name is used as is. Two non-mailbox reports are converted by
       // remapping COLUMN_ID. Any mismatch involving O365_MAILBOXES, or a config without
       // REPORT_NAME, is skipped. Example: stored ALL_USERS read for CUSTOM_ALL_USERS is
       // converted.
       JSONArray jsonArray = new JSONArray();
       try {
            SelectQuery query =  new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            
            Join accDetailJoin = new Join("O365AccountConfiguration","O365ManageLicenseConfig",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},Join.LEFT_JOIN);
            Join scheduleDetailJoin =  new Join("O365ManageLicenseConfig","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
            Join periodicJoin = new Join("Schedule","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
            Join scheduleJoin = new Join("Schedule","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
            Join calendarJoin = new Join("Schedule","Calendar",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
            
            query.addJoin(accDetailJoin);
            query.addJoin(scheduleDetailJoin);
            query.addJoin(scheduleJoin);
            query.addJoin(periodicJoin);
            query.addJoin(calendarJoin);
            
            query.addSelectColumn(Column.getColumn(null, "*"));
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator<Row> rows = dataObject.getRows("O365AccountConfiguration");
                while(rows.hasNext()){
                    JSONObject scheduleDetails = new JSONObject();
                    Row row = rows.next();
                    Long accId = ((Long)row.get("O365_ACCOUNT_ID"));
                    Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
                    Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);
                    if(scheduleRow != null){ 
                        Long scheduleId = ((Long)scheduleRow.get("SCHEDULE_ID"));
                        scheduleDetails.put("O365_ACCOUNT_ID",accId);
                        JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
                       
                        if(filterParams.has("REPORT_NAME")) {
                            JSONObject modifiedfilterParams = null;
                            if (filterParams.getString("REPORT_NAME").equalsIgnoreCase(reportName)) {
                                modifiedfilterParams = filterParams;
                            } else if (!((filterParams.getString("REPORT_NAME").equalsIgnoreCase("O365_MAILBOXES")) || (reportName.equalsIgnoreCase("O365_MAILBOXES")))) {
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
        } catch(Exception e){
            out.log(Level.INFO, e.getMessage(),e);
        }
       return jsonArray;
    }
    
    /**
     * This method is used to add the schedule details for managing and unmanaging the users
     * @param scheduleProps task name,filter params,time-interval in which the task is scheduled
     * @throws Exception
     */
    public static void addSchedule(JSONObject scheduleProps) throws Exception{
       // Creates the schedule rows under a unique name, which is the given name plus the current
       // millis, with the given name as description. Times are converted to the user's time zone.
       // An existing SCHEDULE_ID is deleted before the new rows are saved, and the audit is marked
       // edited. The account's O365ManageLicenseConfig row is then inserted or updated with the
       // new id and FILTER_PARAMS. scheduleProps is changed in place, ending with the new
       // SCHEDULE_ID.
       JSONObject activity = new JSONObject();
       activity.put("TARGET", scheduleProps.getString("ACCOUNT_NAME"));
       activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);
       DataObject newDo = CommonUtil.getPersistence().constructDataObject();
       String tempScheduleName = scheduleProps.optString("SCHEDULE_NAME", TASK_NAME);
        
       scheduleProps.put("TASK_NAME", TASK_NAME);
       // getString throws if SCHEDULE_FREQUENCY is absent, so the schedule is never built without
       // one.
       scheduleProps.put("SCHEDULE_FREQUENCY", scheduleProps.getString("SCHEDULE_FREQUENCY"));
       scheduleProps.put("SCHEDULE_NAME", tempScheduleName + "_" + System.currentTimeMillis());
       scheduleProps.put("DESCRIPTION", tempScheduleName);
       com.calvodex.o365.server.scheduler.SchedulerUtil.getScheduleTimeByTimeZone(scheduleProps, AuthUtil.getUserCredential() != null ?AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), false);
       SchedulerUtil.populateScheduleTables(scheduleProps, newDo);
       if(scheduleProps.has("SCHEDULE_ID")){
           activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED); //Modifying audit activity
           CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
       } else{
           activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
       }
       CommonUtil.getPersistenceLite().update(newDo);
       // The generated id is available only after the new DataObject has been persisted.
       String scheduleId = newDo.getFirstValue("Schedule", "SCHEDULE_ID").toString();
       Long accountId = scheduleProps.getLong("O365_ACCOUNT_ID");
       Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
       DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);
       Row row;
       // One config row per account: an empty fetch inserts a row, otherwise the first row is
       // updated, so re-saving replaces the filters and schedule link.
       if(dataObject.isEmpty()){
            row = new Row("O365ManageLicenseConfig");
       } else {
           row = dataObject.getFirstRow("O365ManageLicenseConfig");
       }
       row.set("O365_ACCOUNT_ID", scheduleProps.get("O365_ACCOUNT_ID"));
       row.set("SCHEDULE_ID", Long.parseLong(scheduleId));
       row.set("FILTER_PARAMS", scheduleProps.getString("FILTER_PARAMS"));
       if(dataObject.isEmpty()) {
           dataObject.addRow(row);
       } else{
           dataObject.updateRow(row);
       }
       CommonUtil.getPersistenceLite().update(dataObject);
       scheduleProps.put("SCHEDULE_ID", Long.parseLong(scheduleId));
       activity.put("STATUS", "o365.delegation.hdt_audit.success");
       // The audit entry is written only after both updates succeed; an earlier exception
       // propagates with no audit.
       HDTAuditHandler.updateHDDAudit(activity, false);
    }
    
    /**
     * This method is used to remove the scheduled details for managing and unmanaging the users
     * @param scheduleId containing schedule id
     * @param accName account name used for the audit entry
     * @throws Exception
     */
    public static void deleteSchedule(Long scheduleId, String accName) throws Exception{
        // Writes a success audit entry before deleting, so a failed delete still leaves that
        // entry.
        JSONObject activity = new JSONObject();
        activity.put("TARGET", accName);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY); //Modifying audit activity
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_SCHEDULE_MANAGE_LICENSE);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }
    
    /**
     * Returns true when no license management schedule is configured for the account
     * @param accountId
     * @return true or false
     */
    public static Boolean isAuctomatedForAccount(Long accountId) {
        Boolean isAutomated = false;
        try {
            Criteria accountCrit = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", accountCrit);
            if(dataObject.isEmpty()) {
                isAutomated = true;
            }
        } catch(Exception e) {
            out.log(Level.INFO, e.getMessage(),e);
        }
        return isAutomated;
    }

    /**
     * O365Users, matched case-insensitively, maps to USERS_MAILBOXES when any mailbox row exists
     * and to USERS otherwise. Every other table, or an error, gives MAILBOX. Each call runs a
     * count query.
     */
    public static String getcolumnObjectKey(String tableName){
        String key = "MAILBOX";
        try{
            if(tableName.equalsIgnoreCase("o365Users")){
                if(DBUtil.getCount("O365Mailboxes", (Criteria)null) > 0){
                    key = "USERS_MAILBOXES";
                }else{
                    key = "USERS";
                }
           }
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage(),e);
        }
        return key;
    }
    
    /**
     * Re-points stored ML and UML filter entries at another report by finding each entry's column
     * in that report through RESULT_COLUMN_NAME and RESULT_TABLE_NAME and setting its COLUMN_ID.
     * The object is changed in place and returned. A column missing from the target report throws,
     * leaving earlier entries converted and the old REPORT_NAME in place.
     */
    private static JSONObject convertFilterParams(String currentReportName, JSONObject scheduleDetails){
        try {
            DataObject columnObj = ReportsActionHandler.getReportColumnsDO(ReportHandler.getReportId(currentReportName));
            
            JSONArray mlFilterParams = scheduleDetails.has("ML_CONTAINER") ? scheduleDetails.getJSONArray("ML_CONTAINER") : null;
            JSONArray umlFilterParams = scheduleDetails.has("UML_CONTAINER") ? scheduleDetails.getJSONArray("UML_CONTAINER") : null;
            
            if(mlFilterParams!= null) {
                for(int i =0;i< mlFilterParams.length();i++){
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"), mlFilterParams.getJSONObject(i).getString("COLUMN_NAME"), QueryConstants.EQUAL, false);
                    c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"), mlFilterParams.getJSONObject(i).getString("TABLE_NAME"), QueryConstants.EQUAL, false));

                    Row row = columnObj.getRow("O365ReportColumnDetails",c);
                    mlFilterParams.getJSONObject(i).put("COLUMN_ID",row.get("COLUMN_ID"));
                }
                scheduleDetails.put("ML_CONTAINER", mlFilterParams);
            }
            
            if(umlFilterParams != null) {
                for(int i =0;i< umlFilterParams.length();i++){
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"), umlFilterParams.getJSONObject(i).getString("COLUMN_NAME"), QueryConstants.EQUAL, false);
                    c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_TABLE_NAME"), umlFilterParams.getJSONObject(i).getString("TABLE_NAME"), QueryConstants.EQUAL, false));

                    Row row = columnObj.getRow("O365ReportColumnDetails",c);
                    umlFilterParams.getJSONObject(i).put("COLUMN_ID",row.get("COLUMN_ID"));
                }
                scheduleDetails.put("UML_CONTAINER", umlFilterParams);
            }
            scheduleDetails.put("REPORT_NAME", currentReportName);
        } catch (Exception e) {
            out.log(Level.INFO,e.getMessage(),e);
        }
        return scheduleDetails;
    }

    /**
     * Enables the expiry rows whose DAYS are listed and disables the rest, stores the usage limit,
     * and switches expiry monitoring off only when both alerts are off. Errors, including missing
     * boolean keys, come back as eSTATUS instead of an exception; success gives sSTATUS.
     */
    public static JSONObject setLicenseNotificationDetails(JSONObject licenseAlertDetails) throws Exception{
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject status = new JSONObject();
        try{
            if (licenseAlertDetails.getBoolean("LICENSE_EXPIRY_ALERT_ENABLED") && licenseAlertDetails.getBoolean("NEED_EXPIRY_ALERT")) {
                JSONArray licenseNotifyDays = licenseAlertDetails.getJSONArray("LICENSE_NOTIFY_DAYS");
                List daysList = CollectionUtil.jsonArrayToList(licenseNotifyDays);
                DataObject dobj = CommonUtil.getPersistenceLite().get("ADSLicenseExpiration", (Criteria)null);
                Iterator itr = dobj.getRows("ADSLicenseExpiration");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    // The list may hold numbers or strings from the JSON, so both forms are
                    // tested. Example: [30,"7"] enables both the 30 and 7 rows.
                    r.set("IS_ENABLED", daysList.contains(String.valueOf(r.get("DAYS"))) || daysList.contains(r.get("DAYS")));
                    dobj.updateRow(r);
                }
                CommonUtil.getPersistenceLite().update(dobj);
                ProductHandler.setParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null, "true");
            } else {
                ProductHandler.setParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null, "false");
            }
            
            if (licenseAlertDetails.getBoolean("LICENSE_USAGE_ALERT_ENABLED") && licenseAlertDetails.getBoolean("NEED_USAGE_ALERT")) {
                ProductHandler.setParam("LICENSE_USAGE_LIMIT", null, null, licenseAlertDetails.getString("LICENSE_USAGE_LIMIT")); //License Usage Limit to send alert
                ProductHandler.setParam("LICENSE_USAGE_ALERT_ENABLED", null, null, "true");
            } else {
                ProductHandler.setParam("LICENSE_USAGE_ALERT_ENABLED", null, null, "false");
            }
            
            if(!(licenseAlertDetails.getBoolean("LICENSE_EXPIRY_ALERT_ENABLED")) && !(licenseAlertDetails.getBoolean("LICENSE_USAGE_ALERT_ENABLED"))){
                ServerHandler.updateLicenseExpiry(false);
                status.put("sSTATUS", rb.getString("o365.admin.manage_license.alert_disabled"));
            } else{
                ServerHandler.updateLicenseExpiry(true);
                // Admin addresses are saved only when at least one alert is on, and
                // ADMIN_ADDRESSES is then required.
                NotificationSettingsHandler.setMailIdForNotification("LicenseExpiryNotification", licenseAlertDetails.getString("ADMIN_ADDRESSES"), false, true);
                status.put("sSTATUS", rb.getString("o365.admin.manage_license.settings_saved"));
            }
        }catch(Exception ex){
            out.log(Level.INFO,ex.getMessage(),ex);
            status.put("eSTATUS",rb.getString("o365.admin.manage_license.error_unexpected"));
        }
        return status;
    }
    
    /**
     * Usage alerts are offered only for limited user counts. Expiry alerts are offered only for
     * expiring licenses, judged by DAYS_TO_EXPIRE = -1 when present, otherwise by EXPIRY_DATE
     * "never". Success wraps the data under ALERT_DETAILS; an error returns it unwrapped with
     * eSTATUS, so callers must handle both shapes.
     */
    public static JSONObject getLicenseNotificationDetails() throws Exception{
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject notifyDetails = new JSONObject();
        try{
            // With no licensed account, getAccountsDetails has no LICENSE_DETAILS and
            // getJSONObject throws, which leads to the error path.
            String purchasedUserCount = getAccountsDetails().getJSONObject("LICENSE_DETAILS").optString("PURCHASED_USER_COUNT");
            if(purchasedUserCount.equalsIgnoreCase("Unlimited")){
                notifyDetails.put("NEED_USAGE_ALERT", false);
            }else{
                notifyDetails.put("NEED_USAGE_ALERT", true);
                notifyDetails.put("LICENSE_USAGE_ALERT_ENABLED", Boolean.parseBoolean(ProductHandler.getParam("LICENSE_USAGE_ALERT_ENABLED", null, null)));
                notifyDetails.put("LICENSE_USAGE_LIMIT", ProductHandler.getParam("LICENSE_USAGE_LIMIT", null, null)); //License Usage Limit to send alert
            }
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            if (licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") == -1 : (licenseDetails.has("EXPIRY_DATE") && licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase(LICENSE_NEVER_EXPIRES))) {
                notifyDetails.put("NEED_EXPIRY_ALERT", false);
            } else if (licenseDetails.has("EXPIRY_DATE")) {
                notifyDetails.put("NEED_EXPIRY_ALERT", true);
                JSONObject allDays = getAllNotificationDays(rb);
                // An empty ADSLicenseExpiration table makes getAllNotificationDays return no
                // ALL_DAYS key, so this getJSONArray throws and the error path is taken.
                if(allDays.getJSONArray("ALL_DAYS").length() > 0){
                    notifyDetails.put("LICENSE_EXPIRY_ALERT_ENABLED", Boolean.parseBoolean(ProductHandler.getParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null)));
                    notifyDetails.put("LICENSE_NOTIFY_DAYS", allDays.getJSONArray("ENABLED_DAYS"));
                    notifyDetails.put("ALL_DAYS", allDays.getJSONArray("ALL_DAYS"));
                }
            }
            String adminAddresses = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification",false);
            if(adminAddresses!= null && adminAddresses.length() >0){
                notifyDetails.put("ADMIN_ADDRESSES", adminAddresses);
            }
            return new JSONObject().put("ALERT_DETAILS",notifyDetails);
        }catch(Exception ex){
            out.log(Level.INFO,ex.getMessage(),ex);
            notifyDetails.put("eSTATUS",rb.getString("o365.admin.manage_license.error_unexpected"));
        }
        return notifyDetails;
    }
    
    /**
     * Reads every expiry-day row sorted by DAYS descending. Each becomes a label and value pair,
     * with special labels for 0, 1 and -1 and a day template for the rest; example: 30 gives
     * SERVER_VALUE "30" and a label from the day template. Enabled rows add their DAYS as an int
     * to ENABLED_DAYS.
     */
    public static JSONObject getAllNotificationDays(ADSResourceBundle rb) throws Exception{
        JSONObject allDays = new JSONObject();
        JSONArray enabledDays = new JSONArray();
        JSONArray days = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLicenseExpiration"));
        sq.addSelectColumn(Column.getColumn("ADSLicenseExpiration", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("ADSLicenseExpiration", "DAYS"),false));
        DataObject dobj = CommonUtil.getPersistenceLite().get(sq);
        if(!dobj.isEmpty()){
            Iterator itr = dobj.getRows("ADSLicenseExpiration");
            JSONObject day = new JSONObject();
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String eachDay = String.valueOf(r.get("DAYS"));
                switch(eachDay){
                    case "0" :  day.put("CLIENT_VALUE",
                                        rb.getString("o365.admin.manage_license.expires_today"));
                                break;
                    case "1" :  day.put("CLIENT_VALUE",
                                        rb.handleGetObject("o365.admin.manage_license.common.day",new String[]{"1"}));
                                break;
                    case "-1":  day.put("CLIENT_VALUE",
                                        rb.getString("o365.admin.manage_license.expired_yesterday"));
                                break;
                    default  :  day.put("CLIENT_VALUE",
                                        rb.handleGetObject("o365.admin.manage_license.common.days",new String[]{eachDay}));
                                break;
                }
                day.put("SERVER_VALUE", eachDay);
                days.put(day);
                // A fresh object per row is needed because the array keeps the reference just
                // added.
                day = new JSONObject();
                if((Boolean)r.get("IS_ENABLED")){
                    // DAYS is read as an Integer here, while labels use its string form.
                    enabledDays.put(((Integer)r.get("DAYS")).intValue());
                }
            }
            allDays.put("ALL_DAYS",days);
            allDays.put("ENABLED_DAYS",enabledDays);
        } else{
            out.log(Level.FINE,"ADSLicenseExpiration table is empty ");
        }
        return allDays;
    }
    
}
