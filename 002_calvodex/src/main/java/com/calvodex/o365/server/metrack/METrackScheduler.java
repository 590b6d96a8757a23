/*
 * Builds a snapshot of product, tenant and configuration usage and uploads it with the METrack
 * client. uploadData first resolves the bundled product name into the shared static field, because
 * setBuildDetails reads that field later when it fills the upload. getUploadedData then has ten
 * setters fill one Properties object in a fixed order. Each setter catches its own exceptions, so
 * a failure drops only the keys that setter had not yet written. That Properties object goes under
 * "inputload", beside per-feature usage records from METrackHandler, and everything is sent in one
 * call.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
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
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for the METrack data handler: uploadData does all the work, and
 * getInstallationDetails contributes no properties.
 */
public class METrackScheduler implements ZCDataHandler
{
    /**
     * Shared by every method here; all failures are logged at INFO, and the upload response only
     * at FINE.
     */
    private static Logger out;
    /**
     * Holds three states: null means not yet resolved or the last attempt failed, "" means the
     * license file has no bundled product name, and any other value is that name. setBuildDetails
     * reads it, so it must be set before getUploadedData runs.
     */
    private static String bundledProductName;
    
    static {
       METrackScheduler.out = Logger.getLogger("O365Logger");
       METrackScheduler.bundledProductName = null;
    }
    
    public Properties getInstallationDetails() {
        return null;
    }
    
    /**
     * Either skips the upload or collects every record set and sends them together; nothing is
     * retried if the send fails.
     */
    public void uploadData() {
        METrackScheduler.out.log(Level.INFO, "METrackScheduler started");
        // Refreshed on every run, but getBundledProductName returns the cached value unless the
        // previous attempt left it null.
        METrackScheduler.bundledProductName = getBundledProductName();
        // The upload is skipped only when a bundled product name exists and getAccountDetails has
        // no entries. With no bundled name (null or ""), it always uploads, even with no accounts.
        if (StringUtils.isNotEmpty(METrackScheduler.bundledProductName) && Office365Handler.getAccountDetails().length() <= 0) {
            METrackScheduler.out.log(Level.INFO, "Bundled product: O365 module not configured.");
        }
        else {
            // Called before any of the usage getters below, so they all read after this refresh.
            METrackHandler.getInstance().updateAllDOS();
            final ApplicationData appData = new ApplicationData();
            // getUploadedData returns null, not an empty Vector, if its own try block fails.
            appData.addRecords("inputload", getUploadedData());
            appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
            appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
            appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage());
            appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
            appData.addRecords("inputMonitorTracking", METrackHandler.getInstance().getMonitoringUsage());
            appData.addRecords("inputrumaudit", METrackHandler.rumAudit());
            appData.addRecords("inputDelegationTracking", METrackHandler.getInstance().getDelegationUsage());
            appData.addRecords("inputPwdExpiryTracking", METrackHandler.getInstance().getPENUsage());
            appData.addRecords("inputSecurityTracking", METrackHandler.getInstance().getSecurityUsage());
            appData.addRecords("inputAutomationTracking", METrackHandler.getInstance().getAutomationUsage());
            appData.addRecords("inputTemplatesTracking", METrackHandler.getInstance().getTemplatesUsage());
            // Everything collected above goes out in this single call, using the configured proxy
            // settings.
            final String resp = METrack.updateMultiFormdData(appData, METrackConfig.getProxySettings());
            METrackScheduler.out.log(Level.FINE, "METrack response:\n" + resp);
        }
    }
    
    /**
     * Returns a one-element Vector holding the combined Properties. The setters write disjoint
     * keys, so their order decides only which keys are already present if one of them fails
     * partway.
     */
    private static Vector getUploadedData() {
        Vector<Properties> uploadedData = null;
        try {
            final Properties pro = new Properties();
            setBuildDetails(pro);
            setProductSettings(pro);
            setAccountData(pro);
            setVirtualTenantDetails(pro);
            setSchedulerData(pro);
            setCustomerData(pro);
            setEnabledCount(pro);
            setExportSettings(pro);
            setNotificationTemplatesCount(pro);
            setAutomationTracking(pro);
            (uploadedData = new Vector<Properties>()).add(pro);
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage());
        }
        return uploadedData;
    }
    
    /**
     * The nested try keeps a missing or unreadable METrack ID file from blocking the product,
     * build and JRE keys. The outer try covers failures in those later lookups.
     */
    private static void setBuildDetails(final Properties pro) {
        try {
            try {
                // The ID file sits in the METrack configuration directory; when it is absent,
                // PRO_METRACK_CID is simply not sent.
                final String tempZFile = METrack.getConfDir() + File.separator + "ZohoCreator__.properties";
                if (new File(tempZFile).exists()) {
                    final Properties cProp = new Properties();
                    try (FileInputStream in = new FileInputStream(tempZFile)) {
                        cProp.load(in);
                    }
                    // Properties.get returns null for a missing key, so PRO_METRACK_CID is written
                    // only when the file defines ID.
                    if (cProp.get("ID") != null) {
                        pro.put("PRO_METRACK_CID", cProp.get("ID"));
                    }
                }
            }
            catch (Exception e) {
                METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
            }
            // A null or "" bundled name falls back to the product's own name. A name read from the
            // license file replaces it in the upload.
            pro.put("PRODUCT_NAME", StringUtils.isEmpty(METrackScheduler.bundledProductName) ? CommonUtil.getProductName() : METrackScheduler.bundledProductName);
            pro.put("BUILD_NO", CommonUtil.getBuildNumber());
            pro.put("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture());
            pro.put("JRE_VERSION", System.getProperty("java.version"));
        }
        catch (Exception e2) {
            METrackScheduler.out.log(Level.INFO, e2.getMessage());
        }
    }
    
    /**
     * For each tenant this gathers non-default Azure environment settings, whether REST API access
     * is active, user counts per verified domain, and the auto manage license filters. The
     * tenant-wide counts and module flags are read first, so if one of those lookups throws, the
     * outer catch skips every key this method writes.
     */
    private static void setAccountData(final Properties pro) {
        try {
            final JSONArray accounts = Office365Handler.getAccounts(null);
            final int noOfAccounts = accounts.length();
            final Long unmanagedUsers = ManageLicenseHandler.getUnmanagedUsersCount();
            final Long managedUsers = ManageLicenseHandler.getManagedUsersCount();
            int restAPIEnabledCount = 0;
            // Each flag comes from its own getEnvironmentDetails call; optBoolean yields false
            // when the key is absent.
            final boolean msonlineAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
            final boolean azureAadAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
            final boolean skypeAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_SKYPE_MODULE");
            final JSONObject NO_OF_TDU = new JSONObject();
            final JSONObject manageLicense = new JSONObject();
            final JSONObject tenantVsEnvironment = new JSONObject();
            // This try surrounds the whole account loop, so an exception outside the per-account
            // try ends the loop, yet the totals and maps gathered so far are still written below.
            try {
                final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet dataset = null;
                // Matches a tenant's default domain, such as "tenant1.onmicrosoft.com". The prefix
                // may not contain a dot, so "mail.tenant1.onmicrosoft.com" does not match. Flag 2
                // is Pattern.CASE_INSENSITIVE.
                final String tenantNameRegex = "^([^.]*?)\\.onmicrosoft.com";
                final Pattern tenantNamePattern = Pattern.compile(tenantNameRegex, 2);
                final Table usersTable = Table.getTable("O365Users");
                // One count(*) column, aliased USER_COUNT, is reused in every per-domain query
                // built below.
                final Column countCol = Column.getColumn((String)null, "*").count();
                countCol.setColumnAlias("USER_COUNT");
                // All manage-license configuration rows are loaded once and filtered per account
                // in memory further down, which avoids a query per tenant.
                final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365ManageLicenseConfig", (Criteria)null);
                for (int i = 0; i < noOfAccounts; ++i) {
                    final JSONObject account = accounts.getJSONObject(i);
                    // Starts as the account name but is replaced by a default domain matched in
                    // the loop below. NO_OF_TDU and AUTO_MANAGE_USER use that final value, while
                    // the environment map is filled before the loop and keeps the original account
                    // name.
                    String tenant_name = account.getString("O365_ACCOUNT");
                    final Long accId = account.getLong("O365_ACCOUNT_ID");
                    JSONArray domains = new JSONArray();
                    if (account.has("DOMAINS")) {
                        domains = account.getJSONArray("DOMAINS");
                    }
                    Query domainsVsUserCountQuery = null;
                    final JSONObject environment = new JSONObject();
                    // Only accounts outside AzureCloud (compared without case) record their
                    // environment. getString throws when the key is missing, and that happens
                    // outside the per-account try, so it stops the loop for all remaining
                    // accounts.
                    if (!account.getString("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud")) {
                        environment.put("AZURE_ENVIRONMENT", (Object)account.getString("AZURE_ENVIRONMENT"));
                    }
                    if (account.optString("EXCHANGE_URI", (String)null) != null) {
                        environment.put("EXCHANGE_URI", (Object)account.getString("EXCHANGE_URI"));
                    }
                    if (environment.length() > 0) {
                        tenantVsEnvironment.put(tenant_name, (Object)environment);
                    }
                    // A tenant counts as REST API enabled when its app status is SUCCESS or
                    // UPDATE_PERMISSIONS, in any letter case.
                    if (account.has("AZURE_AD_APP_STATUS") && (account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS") || account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("UPDATE_PERMISSIONS"))) {
                        ++restAPIEnabledCount;
                    }
                    // One user count query per domain, combined into a single union query
                    for (int j = 0; j < domains.length(); ++j) {
                        final JSONObject domain = domains.getJSONObject(j);
                        final String domainName = domain.getString("DOMAIN_NAME");
                        if (tenantNamePattern.matcher(domainName).matches()) {
                            tenant_name = domainName;
                        }
                        final SelectQuery domainUserCountQuery = new SelectQueryImpl(usersTable);
                        domainUserCountQuery.addSelectColumn(countCol);
                        // DUMMY_COL carries the domain name as a constant column, typed 12
                        // (java.sql.Types.VARCHAR) and aliased DOMAIN_NAME. Each branch of the
                        // union therefore labels its own count row.
                        final Function domainNameDummyCol = Column.createFunction("DUMMY_COL", new Object[] { domainName });
                        domainNameDummyCol.setType(12);
                        domainNameDummyCol.setColumnAlias("DOMAIN_NAME");
                        domainUserCountQuery.addSelectColumn((Column)domainNameDummyCol);
                        // Comparators follow the numbering that getQueryConstantName labels: 1
                        // (Not equal) excludes deleted users, 0 (Equal) limits to this account,
                        // and 11 (Ends with) on "@" + domain picks users of that domain.
                        Criteria domainUsersCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), (Object)true, 1);
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), (Object)account.getLong("O365_ACCOUNT_ID"), 0));
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), (Object)("@" + domainName), 11, false));
                        domainUserCountQuery.setCriteria(domainUsersCrit);
                        // With three domains, the first query is kept as is, the second wraps both
                        // into a UnionQueryImpl, and the third is appended through union, giving
                        // one statement that returns three rows.
                        if (domainsVsUserCountQuery == null) {
                            domainsVsUserCountQuery = (Query)domainUserCountQuery;
                        }
                        else if (domainsVsUserCountQuery instanceof SelectQuery) {
                            domainsVsUserCountQuery = (Query)new UnionQueryImpl(domainsVsUserCountQuery, (Query)domainUserCountQuery, true);
                        }
                        else if (domainsVsUserCountQuery instanceof UnionQuery) {
                            domainsVsUserCountQuery = (Query)((UnionQuery)domainsVsUserCountQuery).union((Query)domainUserCountQuery, true);
                        }
                    }
                    try {
                        final JSONObject domainsVsUserCount = new JSONObject();
                        // An account without domains runs no query but still gets an empty object
                        // under its name in NO_OF_TDU.
                        if (domainsVsUserCountQuery != null) {
                            connection = relationalAPI.getConnection();
                            METrackScheduler.out.fine("domainsVsUserCountQuery:\n" + relationalAPI.getSelectSQL(domainsVsUserCountQuery));
                            dataset = relationalAPI.executeQuery(domainsVsUserCountQuery, connection);
                            while (dataset.next()) {
                                final String key = (String)dataset.getValue("DOMAIN_NAME");
                                // The count is read as an Integer and widened to Long. If the
                                // driver returns another numeric type, the cast throws and the
                                // per-account catch skips the rest of this account.
                                final Long value = new Long((Integer)dataset.getValue("USER_COUNT"));
                                domainsVsUserCount.put(key, (Object)value);
                            }
                        }
                        // Keyed by the resolved tenant name, so two accounts that resolve to the
                        // same name leave only the later one's counts.
                        NO_OF_TDU.put(tenant_name, (Object)domainsVsUserCount);
                        final Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), (Object)accId, 0);
                        final JSONObject filterObject = new JSONObject();
                        final Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);
                        // An account without a license-config row is left out of AUTO_MANAGE_USER.
                        // The finally block still runs on continue, so the connection is closed.
                        if (scheduleRow == null) {
                            continue;
                        }
                        // FILTER_PARAMS holds JSON text; invalid JSON throws and is logged by the
                        // per-account catch.
                        final JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
                        filterObject.put("IS_ENABLED", true);
                        if (filterParams.has("ML_CONTAINER")) {
                            final JSONArray array = filterParams.getJSONArray("ML_CONTAINER");
                            final JSONArray filterArray = new JSONArray();
                            for (int index = 0; index < array.length(); ++index) {
                                final JSONObject object2 = new JSONObject();
                                // Each filter becomes a one-entry object of column name to
                                // comparator label. For example,
                                // {"COLUMN_NAME":"DEPARTMENT","QUERY_CONSTANT":0} becomes
                                // {"DEPARTMENT":"Equal"}.
                                object2.put(array.getJSONObject(index).getString("COLUMN_NAME"), (Object)getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
                                filterArray.put((Object)object2);
                            }
                            filterObject.put("MANAGE_USER_CRITERIA", (Object)filterArray);
                        }
                        // Unmanaged-user filters are converted the same way as the managed ones
                        // above.
                        if (filterParams.has("UML_CONTAINER")) {
                            final JSONArray array = filterParams.getJSONArray("UML_CONTAINER");
                            final JSONArray filterArray = new JSONArray();
                            for (int index = 0; index < array.length(); ++index) {
                                final JSONObject object2 = new JSONObject();
                                object2.put(array.getJSONObject(index).getString("COLUMN_NAME"), (Object)getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
                                filterArray.put((Object)object2);
                            }
                            filterObject.put("UNMANAGE_USER_CRITERIA", (Object)filterArray);
                        }
                        manageLicense.put(tenant_name, (Object)filterObject);
                    }
                    catch (Exception e) {
                        METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
                    }
                    finally {
                        DBUtil.safeClose(connection, dataset);
                    }
                }
            }
            catch (Exception e2) {
                METrackScheduler.out.log(Level.INFO, e2.getMessage(), e2);
            }
            // Stored as JSON text indented by four spaces, unlike AUTO_MANAGE_USER and
            // AZURE_ENVIRONMENT, which store the JSONObject itself.
            pro.put("NO_OF_TDU", NO_OF_TDU.toString(4));
            pro.put("NO_OF_ACCOUNTS", Integer.toString(noOfAccounts));
            // The total mailbox count is the sum of the two counts read earlier; for example, 40
            // unmanaged plus 60 managed gives "100".
            pro.put("NO_OF_MAILBOXES", new Long(unmanagedUsers + managedUsers).toString());
            pro.put("NO_OF_MANAGED_MAILBOXES", managedUsers.toString());
            pro.put("NO_OF_UNMANAGED_MAILBOXES", unmanagedUsers.toString());
            pro.put("IS_MSOL_ENABLED", msonlineAvailable);
            pro.put("IS_AAD_MOD_ENABLED", azureAadAvailable);
            pro.put("IS_SKYPE_MOD_ENABLED", skypeAvailable);
            pro.put("REST_API_ENABLED_TENANTS", restAPIEnabledCount);
            // The parameter defaults to "false", and Boolean.valueOf returns true only for "true"
            // in any letter case.
            pro.put("O365_DIRECT_AUTH", Boolean.valueOf(ProductHandler.getParam("REST_API_AUTH_ENABLED", (Long)null, (Long)null, "false")));
            pro.put("AUTO_MANAGE_USER", manageLicense);
            pro.put("AZURE_ENVIRONMENT", tenantVsEnvironment);
        }
        catch (Exception e3) {
            METrackScheduler.out.log(Level.INFO, e3.getMessage());
        }
    }
    
    /**
     * Counts the virtual tenants other than the default one. Filter details are gathered only when
     * that count is above zero.
     */
    private static void setVirtualTenantDetails(final Properties pro) {
        Connection connection = null;
        DataSet dataset = null;
        try {
            if (VirtualTenantsHandler.isVirtualTenantSupported()) {
                pro.put("VIRTUAL_TENANT_ENABLED", true);
                // Comparator 1 (Not equal) leaves the default virtual tenant out of the count.
                final Long vtCount = DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), (Object)VirtualTenantsHandler.getDefaultVTenantId(), 1));
                pro.put("VIRTUAL_TENANT_COUNT", vtCount);
                if (vtCount > 0L) {
                    final JSONObject virtualTenants = new JSONObject();
                    final JSONArray vtFilterArray = new JSONArray();
                    // The subquery selects every delegated virtual tenant ID except the default
                    // one.
                    final SelectQuery delegatedVTQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                    delegatedVTQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
                    delegatedVTQuery.setCriteria(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), (Object)VirtualTenantsHandler.getDefaultVTenantId(), 1));
                    final DerivedColumn dc = new DerivedColumn("VIRTUAL_TENANT_ID", (Query)delegatedVTQuery);
                    final SelectQuery vtQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365VirtualTenantDetails"));
                    // Comparator 8 (IN) keeps only the virtual tenants whose ID appears in the
                    // delegated subquery above.
                    vtQuery.setCriteria(new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), (Object)dc, 8));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"));
                    final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    dataset = relationalAPI.executeQuery((Query)vtQuery, connection);
                    if (dataset != null) {
                        while (dataset.next()) {
                            final JSONObject vtDetails = new JSONObject();
                            // Each entry maps the tenant's name to its filter list, for example
                            // {"Sales":[{"DEPARTMENT":"Equal"}]}.
                            vtDetails.put(dataset.getAsString("VIRTUAL_TENANT_NAME"), (Object)vtFilterDetails(dataset.getAsLong("VIRTUAL_TENANT_ID")));
                            vtFilterArray.put((Object)vtDetails);
                        }
                    }
                    // DELEGATED_COUNT counts only delegated tenants, while ENABLED_COUNT counts
                    // every non-default tenant with IS_ENABLED set, delegated or not.
                    if (vtFilterArray.length() > 0) {
                        virtualTenants.put("DELEGATED_COUNT", vtFilterArray.length());
                        virtualTenants.put("FILTER_DETAILS", (Object)vtFilterArray);
                        virtualTenants.put("ENABLED_COUNT", DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), (Object)VirtualTenantsHandler.getDefaultVTenantId(), 1).and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), (Object)true, 0))));
                    }
                    // Written even when no delegated tenants were found, as an empty object.
                    pro.put("VIRTUAL_TENANT_DETAILS", (Object)virtualTenants);
                }
            }
            else {
                pro.put("VIRTUAL_TENANT_ENABLED", false);
            }
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        }
        finally {
            DBUtil.safeClose(connection, dataset);
        }
    }
    
    /**
     * Returns the filter list for one virtual tenant, or an empty array when it has no filter rows
     * or the lookup throws.
     */
    private static JSONArray vtFilterDetails(final Long vtID) {
        final JSONArray filters = new JSONArray();
        try {
            final DataObject vtFilterDetails = CommonUtil.getPersistence(new boolean[0]).get("O365VTFilterDetails", new Criteria(Column.getColumn("O365VTFilterDetails", "VIRTUAL_TENANT_ID"), (Object)vtID, 0));
            if (!vtFilterDetails.isEmpty()) {
                final Iterator<Row> iterator = vtFilterDetails.getRows("O365VTFilterDetails");
                while (iterator.hasNext()) {
                    final Row row = iterator.next();
                    final JSONObject filter = new JSONObject();
                    // QUERY_CONSTANT is read through its string form and parsed, so a value that
                    // is not an integer ends the loop through the catch below, returning the
                    // filters gathered so far.
                    filter.put(row.get("COLUMN_NAME").toString(), (Object)getQueryConstantName(Integer.parseInt(row.get("QUERY_CONSTANT").toString())));
                    filters.put((Object)filter);
                }
            }
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        }
        return filters;
    }
    
    /**
     * Turns a stored comparator number into a readable label for the upload. Values 0 to 15 have
     * their own labels, and anything else, such as 99, falls back to "Contains"; for example, 11
     * becomes "Ends with".
     */
    private static String getQueryConstantName(final int constant) {
        String queryConstant = "Contains";
        switch (constant) {
            case 0: {
                queryConstant = "Equal";
                break;
            }
            case 1: {
                queryConstant = "Not equal";
                break;
            }
            case 2: {
                queryConstant = "Like";
                break;
            }
            case 3: {
                queryConstant = "Not Like";
                break;
            }
            case 4: {
                queryConstant = "Greater Than Or Equal";
                break;
            }
            case 5: {
                queryConstant = "Greater Than";
                break;
            }
            case 6: {
                queryConstant = "Less Than or Equal";
                break;
            }
            case 7: {
                queryConstant = "Less Than";
                break;
            }
            case 8: {
                queryConstant = "IN";
                break;
            }
            case 9: {
                queryConstant = "Not in";
                break;
            }
            case 10: {
                queryConstant = "Starts with";
                break;
            }
            case 11: {
                queryConstant = "Ends with";
                break;
            }
            case 12: {
                queryConstant = "Constains";
                break;
            }
            case 13: {
                queryConstant = "Not Contains";
                break;
            }
            case 14: {
                queryConstant = "Between";
                break;
            }
            case 15: {
                queryConstant = "Not Between";
                break;
            }
            default: {
                queryConstant = "Contains";
                break;
            }
        }
        return queryConstant;
    }
    
    /**
     * Counts scheduled reports per module with one grouped query and maps each module to its own
     * key.
     */
    private static void setSchedulerData(final Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
            final Column countColumn = new Column("O365ScheduleReports", "MODULE");
            final Column count = new Column("O365ScheduleReports", "MODULE").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);
            final List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            sq.setGroupByClause(new GroupByClause((List)groupBy));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery((Query)sq, connection);
            // Zero defaults go in only after the query succeeds, so modules with no rows report 0.
            // If the query fails, none of the four keys are sent.
            pro.put("NO_OF_SCHEDULERS", 0L);
            pro.put("NO_OF_AUDIT_SCHEDULERS", 0L);
            pro.put("NO_OF_ALERT_SCHEDULERS", 0L);
            pro.put("NO_OF_MONITOR_SCHEDULERS", 0L);
            while (dataSet.next()) {
                // MODULE is stored as a number and turned into a Module before the switch. Rows
                // for modules not listed below are ignored.
                final ScheduleConstants.Module module = ScheduleConstants.Module.getModule(dataSet.getAsLong("MODULE").intValue());
                switch (module) {
                    case REPORT: {
                        pro.put("NO_OF_SCHEDULERS", dataSet.getAsLong("MODULE_COUNT"));
                        continue;
                    }
                    case AUDIT: {
                        pro.put("NO_OF_AUDIT_SCHEDULERS", dataSet.getAsLong("MODULE_COUNT"));
                        continue;
                    }
                    case ALERT: {
                        pro.put("NO_OF_ALERT_SCHEDULERS", dataSet.getAsLong("MODULE_COUNT"));
                        continue;
                    }
                    case MONITOR: {
                        pro.put("NO_OF_MONITOR_SCHEDULERS", dataSet.getAsLong("MODULE_COUNT"));
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }
    
    /**
     * All seven flags share one try, so an exception stops every flag that comes after it.
     */
    private static void setProductSettings(final Properties pro) {
        try {
            pro.put("IS_SSL_ENABLED", ProductHandler.isSSLEnabled());
            pro.put("IS_DTA_ENABLED", ServerHandler.isDowntimeAlarmEnabled());
            pro.put("IS_LEN_ENABLED", ServerHandler.isLicenseExpiryEnabled());
            pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            pro.put("LOG_FORWARDER", LogForwardHandler.getLogForwrdConfigType());
            pro.put("ARCHIVE_ENABLED", ArchiveUtil.getArchiveEnableStatus());
            // Boolean.valueOf turns a missing or unrecognised parameter value into false.
            pro.put("AWS_IMAGE", Boolean.valueOf(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE")));
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    private static void setCustomerData(final Properties pro) {
        try {
            final JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // optString yields "" when the license details have no mail ID.
            pro.put("CUSTOMER_EMAIL", licenseDetails.optString("LICENSE_MAIL_ID"));
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage());
        }
    }
    
    /**
     * Public, unlike the other setters, and writes into the Properties passed in.
     * MONITORING_ENABLED_COUNT counts tenants whose monitoring is enabled. AUDIT_ENABLED_COUNT
     * counts audit configurations whose joined scheduled task has ADMIN_STATUS 3.
     */
    public static void setEnabledCount(final Properties properties) {
        try {
            properties.put("MONITORING_ENABLED_COUNT", DBUtil.getCount("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "ENABLED"), (Object)true, 0)));
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            // Joins the audit configuration to its Schedule and then to Scheduled_Task, matching
            // on SCHEDULE_ID at each step.
            selectQuery.addJoin(new Join("O365AuditConfiguration", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
            selectQuery.addJoin(new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), (Object)3L, 0));
            properties.put("AUDIT_ENABLED_COUNT", DBUtil.getQueryResultCount(selectQuery));
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    private static void setExportSettings(final Properties pro) {
        try {
            // Comparator 1 (Not equal) against both null and "", so only rows with a real export
            // password match.
            Criteria crit = new Criteria(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), (Object)null, 1);
            crit = crit.and(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), (Object)"", 1);
            final DataObject dtobj = CommonUtil.getPersistence(new boolean[0]).get("O365PersonalizeSettings", crit);
            // True when at least one personalize-settings row has an export password set.
            pro.put("EXPORT_WITH_PWD", dtobj.size("O365PersonalizeSettings") > 0);
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Counts notification templates per module and keys each count by the module's name from the
     * joined modules table.
     */
    private static void setNotificationTemplatesCount(final Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
            final Join join = new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 2);
            sq.addJoin(join);
            final Column countColumn = new Column("ADSNotificationTemplates", "MODULE_ID");
            final Column moduleName = Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME");
            final Column count = new Column("ADSNotificationTemplates", "MODULE_ID").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);
            sq.addSelectColumn(moduleName);
            final List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            groupBy.add(moduleName);
            // Grouped by both module ID and name, so the name can be selected. Two IDs that share
            // a name end up as one key holding the later count.
            sq.setGroupByClause(new GroupByClause((List)groupBy));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery((Query)sq, connection);
            final JSONObject modulesCount = new JSONObject();
            while (dataSet.next()) {
                final String modName = dataSet.getAsString("MODULE_NAME");
                modulesCount.put(modName, (Object)dataSet.getAsLong("MODULE_COUNT"));
            }
            pro.put("NOTIFICATION_TEMPLATES", (Object)modulesCount);
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }
    
    private static void setAutomationTracking(final Properties pro) {
        try {
            // Both counts take no criteria, so they cover every automation and every policy.
            pro.put("NO_OF_AUTOMATIONS", DBUtil.getCount("O365Automations", (Criteria)null));
            pro.put("NO_OF_POLICIES", DBUtil.getCount("O365AutomationPolicies", (Criteria)null));
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Reads the bundled product name from the Free.xml license file once and caches it in the
     * static field.
     */
    private static String getBundledProductName() {
        try {
            if (METrackScheduler.bundledProductName != null) {
                return METrackScheduler.bundledProductName;
            }
            // Set to "" before parsing, so a license file without LicensedProductName is cached as
            // "" and not read again on later runs.
            METrackScheduler.bundledProductName = "";
            final String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "Free.xml";
            final InputFileParser licenseParser = new InputFileParser(licenseFile);
            final DataClass licenseData = licenseParser.getDataClass();
            final Properties licenseDetails = licenseData.getDetails("ID").getComponentProperties("LicenseDetails");
            if (licenseDetails != null && licenseDetails.containsKey("LicensedProductName")) {
                METrackScheduler.bundledProductName = licenseDetails.getProperty("LicensedProductName");
            }
        }
        catch (Exception e) {
            METrackScheduler.out.log(Level.INFO, e.getMessage(), e);
            // Reset to null on any failure, so the next uploadData run tries the file again. This
            // run then treats the product as not bundled.
            METrackScheduler.bundledProductName = null;
        }
        return METrackScheduler.bundledProductName;
    }
}
