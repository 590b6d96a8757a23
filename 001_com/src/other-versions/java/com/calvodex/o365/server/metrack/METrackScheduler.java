/*
 * Supplies the data for a multi-form tracking upload. It sends one installation record plus usage
 * records from METrackHandler in a single METrack call. The installation record is one Properties
 * object filled by a fixed chain of setters covering build, product settings, accounts, schedules,
 * customer and enabled counts. Each setter catches its own exceptions, so a failing source only
 * leaves out its own keys and the rest are still sent. The build details read a customer ID from
 * the backup properties file that IntegrationMETrackScheduler writes while it swaps configs.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackScheduler implements ZCDataHandler {

    private static Logger out = Logger.getLogger("O365Logger"); //No I18N

    /**
     * Returns no installation details; everything reported goes through uploadData instead.
     */
    public Properties getInstallationDetails() {
        return null;
    }

    public void uploadData() {
        out.log(Level.INFO, "METrackScheduler started"); //No I18N
        // Each addRecords call files one record set under its own form label, and all of them go
        // out together in the single call below.
        ApplicationData appData = new ApplicationData();
        appData.addRecords("inputload", getUploadedData()); //No I18N
        appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage()); //No I18N
        appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage()); //No I18N
        appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage()); //No I18N
        appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage()); //No I18N
        appData.addRecords("inputMonitorTracking", METrackHandler.getInstance().getMonitoringUsage()); //No I18N
        appData.addRecords("inputrumaudit", METrackHandler.rumAudit()); //No I18N
        appData.addRecords("inputDelegationTracking", METrackHandler.getInstance().getDelegationUsage()); //No I18N
        appData.addRecords("inputPwdExpiryTracking", METrackHandler.getInstance().getPENUsage()); //No I18N
        String resp = METrack.updateMultiFormdData(appData, METrackConfig.getProxySettings());
        // The server response is logged only at FINE level; a failed upload is not otherwise
        // reported.
        out.log(Level.FINE, "METrack response:\n" + resp);
    }

    /**
     * Returns a one-element Vector holding the installation record; it stays null only if an
     * exception escapes the setters, which catch their own.
     */
    private static Vector getUploadedData() {
        Vector<Properties> uploadedData = null;
        try {
            Properties pro = new Properties();
            setBuildDetails(pro);
            setProductSettings(pro);
            setAccountData(pro);
            setSchedulerData(pro);
            setCustomerData(pro);
            setEnabledCount(pro);
            uploadedData = new Vector<>();
            uploadedData.add(pro);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return uploadedData;
    }

    private static void setBuildDetails(Properties pro) {
        try {

            try {
                // This backup holds the active file's contents as they were before
                // IntegrationMETrackScheduler swapped configs. Its ID, when present, is therefore
                // reported as PRO_METRACK_CID. If the file or the ID is missing, the key is simply
                // absent.
                String tempZFile = METrack.getConfDir() + File.separator + "ZohoCreator__.properties"; //No I18N

                if (new File(tempZFile).exists()) {
                    Properties cProp = new Properties();
                    try (FileInputStream in = new FileInputStream(tempZFile)) {
                        cProp.load(in);
                    }
                    if (cProp.get("ID") != null) {
                        pro.put("PRO_METRACK_CID", cProp.get("ID")); //No I18N
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A product name from the license file wins, and CommonUtil's name is used only when
            // getBundledProductName returns null.
            String bundledProductName = getBundledProductName();
            pro.put("PRODUCT_NAME", bundledProductName != null ? bundledProductName : CommonUtil.getProductName()); //No I18N
            pro.put("BUILD_NO", CommonUtil.getBuildNumber()); //No I18N
            pro.put("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture()); //No I18N
            pro.put("JRE_VERSION", System.getProperty("java.version")); //No I18N
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    private static void setAccountData(Properties pro) {
        try {
            JSONArray accounts = Office365Handler.getAccounts(null);
            int noOfAccounts = accounts.length();
            Long unmanagedUsers = ManageLicenseHandler.getUnmanagedUsersCount();
            Long managedUsers = ManageLicenseHandler.getManagedUsersCount();
            int restAPIEnabledCount = 0;
            // optBoolean yields false when the environment details lack the key, so a missing
            // module reads as not available.
            boolean msonlineAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE"); //No I18N
            boolean azureAadAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE"); //No I18N
            JSONObject NO_OF_TDU = new JSONObject();
            JSONObject manageLicense = new JSONObject();
            JSONObject tenantVsEnvironment = new JSONObject();
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet dataset = null;
                // A domain such as example.onmicrosoft.com matches and replaces the tenant key.
                // mail.example.onmicrosoft.com does not, because the first group cannot contain a
                // dot.
                String tenantNameRegex = "^([^.]*?)\\.onmicrosoft.com";
                Pattern tenantNamePattern = Pattern.compile(tenantNameRegex, Pattern.CASE_INSENSITIVE);
                Table usersTable = Table.getTable("O365Users");
                // One count column aliased USER_COUNT is shared by every per-domain query, so each
                // union branch returns its count under the same name.
                Column countCol = Column.getColumn(null, "*").count();
                countCol.setColumnAlias("USER_COUNT");
                // All license-config rows are loaded once here and then looked up per account
                // inside the loop.
                DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);

                for (int i = 0; i < noOfAccounts; i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    // getString, getLong and getJSONArray throw when a key is missing. Up to the
                    // inner try, such a failure jumps to the outer catch, ending the loop for the
                    // remaining accounts while the collected maps are still written afterwards.
                    String tenant_name = account.getString("O365_ACCOUNT");
                    Long accId = account.getLong("O365_ACCOUNT_ID");
                    JSONArray domains = new JSONArray();

                    if (account.has("DOMAINS")) {
                        domains = account.getJSONArray("DOMAINS");
                    }
                    Query domainsVsUserCountQuery = null;

                    JSONObject environment = new JSONObject();
                    // Only non-default environments are recorded, keyed by the account name before
                    // any onmicrosoft.com domain replaces it. An account on AzureCloud with no
                    // EXCHANGE_URI adds nothing.
                    if(!account.getString("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud")) {
                        environment.put("AZURE_ENVIRONMENT", account.getString("AZURE_ENVIRONMENT"));
                    }
                    if (account.optString("EXCHANGE_URI", null) != null) {
                        environment.put("EXCHANGE_URI", account.getString("EXCHANGE_URI"));
                    }
                    if (environment.length() > 0) {
                        tenantVsEnvironment.put(tenant_name, environment);
                    }

                    // Counts accounts whose app registration status is SUCCESS, compared ignoring
                    // case.
                    if (account.has("AZURE_AD_APP_STATUS") && account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS")) {
                        restAPIEnabledCount++;
                    }

                    // One count query per domain, combined into a single union query
                    for (int j = 0; j < domains.length(); j++) {

                        JSONObject domain = domains.getJSONObject(j);
                        String domainName = domain.getString("DOMAIN_NAME");
                        // The last matching domain wins, and the replaced name becomes the key in
                        // NO_OF_TDU and AUTO_MANAGE_USER, though not in AZURE_ENVIRONMENT.
                        if (tenantNamePattern.matcher(domainName).matches()) {
                            tenant_name = domainName;
                        }
                        SelectQuery domainUserCountQuery = new SelectQueryImpl(usersTable);
                        domainUserCountQuery.addSelectColumn(countCol);

                        // A function column built from the domain name and aliased DOMAIN_NAME
                        // tags each union branch. The result loop reads it back as the map key,
                        // which lets rows from different domains be told apart.
                        Function domainNameDummyCol = Column.createFunction("DUMMY_COL",new Object[]{domainName});
                        domainNameDummyCol.setType(Types.VARCHAR);
                        domainNameDummyCol.setColumnAlias("DOMAIN_NAME");
                        domainUserCountQuery.addSelectColumn(domainNameDummyCol);

                        Criteria domainUsersCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1);
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account.getLong("O365_ACCOUNT_ID"), 0));
                        // Users are picked by the text "@" plus the domain in their user principal
                        // name, within this account and the deleted-flag condition above.
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), "@" + domainName, 11, false));
                        domainUserCountQuery.setCriteria(domainUsersCrit);

                        // The first domain's query is kept as is. The second wraps both in a
                        // UnionQueryImpl, and every later one is added through union, each call
                        // passing true. For three domains this gives one query with three branches
                        // and one SQL execution.
                        if (domainsVsUserCountQuery == null) {
                            domainsVsUserCountQuery = domainUserCountQuery;
                        } else if (domainsVsUserCountQuery instanceof SelectQuery) {
                            domainsVsUserCountQuery = new UnionQueryImpl(domainsVsUserCountQuery, domainUserCountQuery, true);
                        } else if (domainsVsUserCountQuery instanceof UnionQuery) {
                            domainsVsUserCountQuery = ((UnionQuery) domainsVsUserCountQuery).union(domainUserCountQuery, true);
                        }
                    }

                    try {
                        JSONObject domainsVsUserCount = new JSONObject();
                        // An account with no domains still gets an entry, an empty object under
                        // its tenant name.
                        if (domainsVsUserCountQuery != null) {
                            connection = relationalAPI.getConnection();
                            out.fine("domainsVsUserCountQuery:\n" + relationalAPI.getSelectSQL(domainsVsUserCountQuery));
                            dataset = relationalAPI.executeQuery(domainsVsUserCountQuery, connection);

                            while (dataset.next()) {
                                String key = (String) dataset.getValue("DOMAIN_NAME");
                                // The count is read as an int and widened to Long before it is
                                // stored against the domain.
                                Long value = new Long((int)dataset.getValue("USER_COUNT"));
                                domainsVsUserCount.put(key, value);
                            }
                        }
                        NO_OF_TDU.put(tenant_name, domainsVsUserCount);

                        Criteria accCriteria =new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, 0);
                        JSONObject filterObject = new JSONObject();
                        // Accounts without a license-config row get no AUTO_MANAGE_USER entry.
                        // Those with one are marked IS_ENABLED even when neither container key is
                        // present.
                        Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);
                        if (scheduleRow != null) {
                            JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
                            filterObject.put("IS_ENABLED",true);
                            if (filterParams.has("ML_CONTAINER")) {
                                    JSONArray array =  filterParams.getJSONArray("ML_CONTAINER");
                                    JSONArray filterArray =  new JSONArray();
                                    for (int index = 0; index < array.length(); index++) {
                                        JSONObject object2 = new JSONObject();
                                        // Each filter becomes a single-key object mapping the
                                        // column to an operator name. For example, COLUMN_NAME
                                        // DEPARTMENT with QUERY_CONSTANT 0 becomes
                                        // {"DEPARTMENT":"Equal"}.
                                        object2.put(array.getJSONObject(index).getString("COLUMN_NAME"), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
                                        filterArray.put(object2);
                                    }
                                    filterObject.put("MANAGE_USER_CRITERIA",filterArray);
                            }
                            if (filterParams.has("UML_CONTAINER")) {
                                    JSONArray array =  filterParams.getJSONArray("UML_CONTAINER");
                                    JSONArray filterArray =  new JSONArray();
                                    for (int index = 0; index < array.length(); index++) {
                                        JSONObject object2 = new JSONObject();
                                        object2.put(array.getJSONObject(index).getString("COLUMN_NAME"), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
                                        filterArray.put(object2);
                                    }
                                    filterObject.put("UNMANAGE_USER_CRITERIA",filterArray);
                            }
                            manageLicense.put(tenant_name,filterObject);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs for every account, including those that built no query.
                        DBUtil.safeClose(connection, dataset);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // NO_OF_TDU is stored as a JSON string indented by 4. Several later entries are stored
            // as Boolean, Integer or JSONObject values rather than strings.
            pro.put("NO_OF_TDU", NO_OF_TDU.toString(4));
            pro.put("NO_OF_ACCOUNTS", Integer.toString(noOfAccounts)); //No I18N
            // The total is the sum of the two counts, so 40 managed and 10 unmanaged give 50. If
            // this line throws, the outer catch drops every key after NO_OF_ACCOUNTS.
            pro.put("NO_OF_MAILBOXES", new Long(unmanagedUsers + managedUsers).toString()); //No I18N
            pro.put("NO_OF_MANAGED_MAILBOXES", managedUsers.toString()); //No I18N
            pro.put("NO_OF_UNMANAGED_MAILBOXES", unmanagedUsers.toString()); //No I18N
            pro.put("IS_MSOL_ENABLED", msonlineAvailable); //No I18N
            pro.put("IS_AAD_MOD_ENABLED", azureAadAvailable); //No I18N
            pro.put("REST_API_ENABLED_TENANTS", restAPIEnabledCount);
            // getParam falls back to "false". Boolean.valueOf is true only for "true", compared
            // ignoring case.
            pro.put("O365_DIRECT_AUTH", Boolean.valueOf(ProductHandler.getParam("REST_API_AUTH_ENABLED",null,null,"false")));
            pro.put("AUTO_MANAGE_USER",manageLicense);
            pro.put("AZURE_ENVIRONMENT", tenantVsEnvironment);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Turns a stored filter operator code into a readable name. Codes 0 to 15 map one by one, so
     * 11 gives "Ends with". Any other value, such as -1 or 16, falls back to "Contains".
     */
    private static String getQueryConstantName(int constant) {
        String queryConstant = "Contains";
        switch (constant){
            case 0:
                queryConstant = "Equal";
                break;

            case 1:
                queryConstant = "Not equal";
                break;
            case 2:
                queryConstant = "Like";
                break;
            case 3:
                queryConstant = "Not Like";
                break;
            case 4:
                queryConstant = "Greater Than Or Equal";
                break;
            case 5:
                queryConstant = "Greater Than";
                break;
            case 6:
                queryConstant = "Less Than or Equal";
                break;
            case 7:
                queryConstant = "Less Than";
                break;
            case 8:
                queryConstant = "IN";
                break;
            case 9:
                queryConstant = "Not in";
                break;
            case 10:
                queryConstant = "Starts with";
                break;
            case 11:
                queryConstant = "Ends with";
                break;
            case 12:
                queryConstant = "Constains";
                break;
            case 13:
                queryConstant = "Not Contains";
                break;
            case 14:
                queryConstant = "Between";
                break;
            case 15:
                queryConstant = "Not Between";
                break;
            default:
                queryConstant = "Contains";
        }

        return queryConstant;
    }

    private static void setSchedulerData(Properties pro) {

        try {
            // With no criteria this counts every scheduled-report row.
            Long scheduledReportCount = DBUtil.getCount("O365ScheduleReports", null);
            pro.put("NO_OF_SCHEDULERS", scheduledReportCount.toString()); //No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setProductSettings(Properties pro) {

        try {
            // Each flag is stored as returned. An exception from any call skips that flag and all
            // the ones after it.
            pro.put("IS_SSL_ENABLED", ProductHandler.isSSLEnabled()); //No I18N
            pro.put("IS_DTA_ENABLED", ServerHandler.isDowntimeAlarmEnabled()); //No I18N
            pro.put("IS_LEN_ENABLED", ServerHandler.isLicenseExpiryEnabled()); //No I18N
            pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled()); //No I18N
            pro.put("LOG_FORWARDER", LogForwardHandler.getLogForwrdConfigType()); //No I18N
            pro.put("ARCHIVE_ENABLED", ArchiveUtil.getArchiveEnableStatus()); //No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setCustomerData(Properties pro) {

        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // optString yields an empty string when LICENSE_MAIL_ID is absent, so the key is still
            // sent.
            pro.put("CUSTOMER_EMAIL", licenseDetails.optString("LICENSE_MAIL_ID")); //No I18N
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Adds two counts to the record. The monitoring count covers tenant configurations with
     * ENABLED set to true. The audit count covers audit configurations joined through Schedule to
     * Scheduled_Task rows filtered on ADMIN_STATUS. If the audit query fails, only the monitoring
     * count is kept.
     */
    public static void setEnabledCount(Properties properties) {
        try {
            properties.put("MONITORING_ENABLED_COUNT", DBUtil.getCount("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "ENABLED"), true, 0)));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            selectQuery.addJoin(new Join("O365AuditConfiguration", "Schedule",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},
                    2));
            selectQuery.addJoin(new Join("Schedule", "Scheduled_Task",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},
                    2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 3L, 0)); //No I18N
            properties.put("AUDIT_ENABLED_COUNT", DBUtil.getQueryResultCount(selectQuery));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads the license file Free.xml from the license directory. It returns LicensedProductName
     * from the LicenseDetails component of the ID entry. The result is null when that property is
     * absent or when parsing fails.
     */
    private static String getBundledProductName() {
        String bundledProductName = null;
        String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "Free.xml";//No I18N
        try {
            InputFileParser licenseParser = new InputFileParser(licenseFile);
            DataClass licenseData = licenseParser.getDataClass();
            Properties licenseDetails = licenseData.getDetails("ID").getComponentProperties("LicenseDetails");
            if (licenseDetails != null && licenseDetails.containsKey("LicensedProductName")) {
                bundledProductName = licenseDetails.getProperty("LicensedProductName");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bundledProductName;
    }

}
