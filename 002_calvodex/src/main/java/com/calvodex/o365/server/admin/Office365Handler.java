/*
 * Manages the tenant accounts stored in O365AccountConfiguration and the data tied to them. It
 * reads them for the UI with per-user delegation filters, adds, updates, refreshes and deletes
 * them, keeps their O365Domains rows in step with the tenant, and builds the credentials that
 * PowerShell and REST calls sign in with. Connection tests run the REST check on the calling
 * thread and the Exchange and MSOL PowerShell checks on a shared pool, then fold the three results
 * into one status object whose keys (sSTATUS, eSTATUS, MESSAGE_LIST, ACCOUNT_STATUS) callers read.
 * Three static caches are shared by all callers: credentialTable per account and user,
 * accountsCache of account rows without passwords, and envDetails describing the local PowerShell
 * setup; most writes to an account row are followed by clearing the affected cache. Errors are
 * mostly logged and turned into null, empty results or message keys rather than thrown.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler {
    /**
     * Environment name used when an account or properties object has none; getOptAzureEnvironment
     * falls back to the same literal.
     */
    public static final String DEFAULT_AZURE_ENVIRONMENT = "AzureCloud";
    public static final String O365_ACCOUNT_CONFIGURATION = "O365AccountConfiguration";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public static final String O365_ACCOUNT = "O365_ACCOUNT";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String AZURE_ENVIRONMENT = "AZURE_ENVIRONMENT";
    private static final String EXCHANGE_URI = "EXCHANGE_URI";
    private static final String IS_DEFAULT_ACCOUNT = "IS_DEFAULT_ACCOUNT";
    private static final String HOST_NAME = "HOST_NAME";
    private static final String USER_NAME = "USER_NAME";
    /**
     * Exchange PowerShell address for accounts without a usable EXCHANGE_URI of their own;
     * getCredential and getURISettings write the same value inline as their fallback.
     */
    private static final String DEFAULT_EXCHANGE_URI = "https://outlook.office365.com/powershell-liveid/";
    private static final String CONNECTION_CHECK_URL = "http://www.msftconnecttest.com/connecttest.txt";
    private static final String CONNECTION_CHECK_URL_V6 = "http://ipv6.msftconnecttest.com/connecttest.txt";
    private static final String DNSSERVER_CHECK_URL = "dns.msftncsi.com";
    private static final String CHECK_RESPONSE_TEXT = "Microsoft Connect Test";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 2000;
    /**
     * Guards the one-time fill of envDetails so only one thread runs the install-requirements
     * check.
     */
    private static final Object ENV_DETAILS_LOCK = new Object();
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Maps an Azure environment name to the Exchange PowerShell address it needs; environments not
     * listed keep the default address or the account's own EXCHANGE_URI. Filled once in the static
     * block and only read afterwards.
     */
    private static HashMap<String, String> exchangeUris = new HashMap<>();
    /**
     * Cached credentials keyed first by account id (the row) and then by user id (the column), so
     * one tenant can hold an admin-based credential for several users as well as per-user
     * technician credentials. Technician entries carry IS_TECHNICIAN true, which decides how the
     * two clear methods treat them.
     */
    private static O365SessionHandler.Table<Long, Long, O365CredentialProvider.O365Credential> credentialTable = new O365SessionHandler.Table<>();
    /**
     * Lazily filled description of the local PowerShell and .NET setup; once set it is never
     * reset, so later changes to the machine are not seen by this class.
     */
    private static JSONObject envDetails = null;
    /**
     * Account rows by id without their PASSWORD column; null means stale, and getAccountsCache
     * rebuilds it on the next read. Both the rebuild and every reset run under the class lock.
     */
    private static ConcurrentHashMap<Long, JSONObject> accountsCache = null;
    /**
     * Shared by every testAllSessions call, each of which submits two tasks (Exchange and MSOL),
     * so at most five session checks run at once across all callers and further ones wait in the
     * pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    static {
        // Replaces the table with its synchronizedTable() form before any method can use it; all
        // later reads and writes go through the instance returned here.
        credentialTable = credentialTable.synchronizedTable();
        // Only these two environments get a fixed Exchange address; an account added through
        // addAccount in one of them always takes the entry here, overriding any EXCHANGE_URI it
        // was given.
        exchangeUris.put("AzureGermanyCloud", "https://outlook.office.de/powershell-liveid/");
        exchangeUris.put("AzureChinaCloud", "https://partner.outlook.cn/PowerShell");
    }

    /**
     * Drops the cached admin-based credentials of an account and deletes their PowerShell
     * sessions, so the next getCredential rebuilds them from the stored row. Technician entries
     * (IS_TECHNICIAN true) are left in place; clearSessionCacheForUser is the method that removes
     * those.
     */
    public static void clearSessionCacheForAccount(Long accountId) {
        Map<Long, O365CredentialProvider.O365Credential> row = credentialTable.getRow(accountId);
        if (row != null) {
            for (Map.Entry<Long, O365CredentialProvider.O365Credential> O365CredentialEntry : row.entrySet()) {
                // A missing IS_TECHNICIAN counts as false, so credentials made by the admin path
                // of getCredential, which never sets it, are removed here.
                if (O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN") == null ||
                        !Boolean.parseBoolean(O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN").toString())) {
                    credentialTable.remove(accountId, O365CredentialEntry.getKey());
                    O365SessionHandler.deleteO365Account(O365CredentialEntry.getValue());
                }
            }
        }
    }

    /**
     * Removes every cached credential of one user across all accounts by visiting each entry and
     * matching the user-id column. Sessions are deleted only for technician credentials;
     * admin-based ones are just unlinked from this user. userId must not be null, or equals throws
     * on the first entry.
     */
    public static void clearSessionCacheForUser(final Long userId) {
        credentialTable.forEach(new O365SessionHandler.Table.EntryConsumer<Long, Long, O365CredentialProvider.O365Credential>() {
            @Override
            public void entry(Long accountIdKey, Long userIdKey, O365CredentialProvider.O365Credential value) {
                if (userId.equals(userIdKey)) {
                    O365CredentialProvider.O365Credential o365Credential = credentialTable.remove(accountIdKey, userIdKey);
                    if (o365Credential != null && o365Credential.getProperty("IS_TECHNICIAN") != null &&
                            Boolean.parseBoolean(o365Credential.getProperty("IS_TECHNICIAN").toString())) {
                        O365SessionHandler.deleteO365Account(o365Credential);
                    }
                }
            }
        });
    }

    /**
     * Finds a technician credential cached for the user on any account by probing each account row
     * with the user id; the first hit in the table's iteration order wins when the user has
     * technician credentials on several accounts. Returns null when none is cached, including when
     * only admin-based entries exist for that user.
     */
    public static O365CredentialProvider.O365Credential getSessionCacheForUser(Long userId) {
        O365CredentialProvider.O365Credential cache;
        for (Iterator<Map.Entry<Long, ConcurrentHashMap<Long, O365CredentialProvider.O365Credential>>> accountIdItr = credentialTable.getRowIterator(); accountIdItr.hasNext(); ) {
            Map.Entry<Long, ConcurrentHashMap<Long, O365CredentialProvider.O365Credential>> credentialEntry = accountIdItr.next();
            cache = credentialTable.get(credentialEntry.getKey(), userId);
            if (cache != null && cache.getProperty("IS_TECHNICIAN") != null &&
                    Boolean.parseBoolean(cache.getProperty("IS_TECHNICIAN").toString()))
                return cache;
        }
        return null;
    }

    /**
     * A tenant counts as managed when its configuration row exists with LICENSE_STATUS true; the
     * count is zero for an unknown id, which gives false.
     */
    public static Boolean isManagedTenant(Long accountId) {
        Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.valueOf(true), 0);
        managedTenant = managedTenant.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, 0));
        return Boolean.valueOf((DBUtil.getCount(O365_ACCOUNT_CONFIGURATION, managedTenant) > 0L));
    }

    /**
     * Marks the account cache stale under the same class lock that the synchronized
     * getAccountsCache holds, then drops the REST API caches, so both are rebuilt from the
     * database on next use.
     */
    public static void updateAccountsCache() {
        synchronized (Office365Handler.class) { accountsCache = null; }
        MSRestAPIHandler.clearRestApiCache();
    }

    /**
     * Builds the cache on the first call after a reset by reading every account row, licensed or
     * not. PASSWORD is left out, and CLIENT_VALUE/SERVER_VALUE are copied from O365_ACCOUNT and
     * O365_ACCOUNT_ID as label/value pairs. The map is assigned before it is filled, so a failure
     * part way leaves the rows read so far cached until the next updateAccountsCache.
     */
    public static synchronized ConcurrentHashMap<Long, JSONObject> getAccountsCache() {
        if (accountsCache == null) {
            accountsCache = new ConcurrentHashMap<Long, JSONObject>();
            try {
                DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, (Criteria) null);
                if (!dObj.isEmpty()) {
                    Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
                    while (it.hasNext()) {
                        Row accRow = it.next();
                        List<String> columns = accRow.getColumns();
                        JSONObject account = new JSONObject();
                        for (String column : columns) {
                            if (!column.equalsIgnoreCase(PASSWORD))
                                account.put(column, accRow.get(column));
                        }
                        account.put("CLIENT_VALUE", account.get(O365_ACCOUNT));
                        account.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
                        accountsCache.put(Long.valueOf(account.getLong("O365_ACCOUNT_ID")), account);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return accountsCache;
    }

    /**
     * Returns null for an id not in the cache; isFederatedDomain then ends in its catch and
     * returns null.
     */
    public static JSONObject getAccountsCache(Long id) {
        return getAccountsCache().get(id);
    }

    /**
     * Uses the signed-in user for delegation filtering; with no user signed in, userId is null and
     * only the licence filter applies.
     */
    public static JSONArray getAccounts() {
        Credential cred = AuthUtil.getUserCredential();
        return getAccounts((cred != null) ? cred.getUserId() : null);
    }

    public static JSONArray getAccounts(Long userId) {
        return getAccounts(userId, null);
    }

    public static JSONArray getAccounts(Long userId, HashSet<Long> delegatedAccountIds) {
        return getAccounts(userId, delegatedAccountIds, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns the licensed accounts the user may see, sorted by tenant name, each with its
     * domains, display strings and enabled virtual tenants. The result is null, not empty, when
     * nothing matches or anything fails, and addAccount and deleteAccount read null as "no
     * accounts". delegatedAccountIds narrows the result further by id; containing -1 means no
     * narrowing.
     */
    public static JSONArray getAccounts(Long userId, HashSet<Long> delegatedAccountIds, ADSResourceBundle rb) {
        JSONArray accounts = null;
        JSONObject accountDetails = null;
        try {
            Criteria crit;
            HashSet allowedTenants = new HashSet<>();
            crit = null;
            if (userId != null) {
                // A null result means the user has no restriction by tenant name; otherwise only
                // the listed tenant names are kept.
                JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);
                if (delegatedAccounts != null) {
                    crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT), JSONUtil.getStringArray(delegatedAccounts), 8);
                }
                // allowedTenants holds account ids; an empty set adds no filter below.
                HDTAuthObject hdtAuth = HDTAuthObject.getHDTAuthObject(userId);
                allowedTenants = hdtAuth.allowedTenants;
            }
            // Unlicensed accounts are never returned, whatever the delegation says.
            Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.valueOf(true), 0);
            if (crit != null) {
                crit = crit.and(managedTenant);
            } else {
                crit = managedTenant;
            }
            if (allowedTenants.size() > 0)
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), allowedTenants.toArray(), 8));
            // Example: delegatedAccountIds null or {-1} leaves the criteria as is, while {4, 9}
            // keeps only accounts 4 and 9 among those already allowed.
            if (delegatedAccountIds != null && !delegatedAccountIds.contains(-1L))
                crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), delegatedAccountIds.toArray(), 8));
            DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
            SortColumn sortCol = new SortColumn(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT), true);
            dObj.sortRows(O365_ACCOUNT_CONFIGURATION, new SortColumn[]{sortCol});
            if (!dObj.isEmpty()) {
                accounts = new JSONArray();
                Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
                while (it.hasNext()) {
                    accountDetails = new JSONObject();
                    Row accRow = (Row) it.next();
                    List<String> columns = accRow.getColumns();
                    for (String column : columns) {
                        // AZURE_AD_APP_ENABLED is true only for status SUCCESS in any case; the
                        // raw status is copied in both branches.
                        if (column.equalsIgnoreCase("AZURE_AD_APP_STATUS")) {
                            if (accRow.get("AZURE_AD_APP_STATUS") != null && ((String) accRow.get("AZURE_AD_APP_STATUS")).equalsIgnoreCase("SUCCESS")) {
                                accountDetails.put("AZURE_AD_APP_ENABLED", true);
                                accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                            } else {
                                accountDetails.put("AZURE_AD_APP_ENABLED", false);
                                accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                            }
                        } else if (accRow.get(column) != null && column.equals("ACCOUNT_STATUS")) {
                            accountDetails.put(column, rb.getString(String.valueOf(accRow.get(column))));
                        } else if (accRow.get(column) != null && !column.equals(PASSWORD)) {
                            accountDetails.put(column, accRow.get(column));
                        }
                    }
                    accountDetails.put("CLIENT_VALUE", accRow.get(O365_ACCOUNT));
                    accountDetails.put("SERVER_VALUE", accRow.get("O365_ACCOUNT_ID"));
                    // With no user, domains stays null and every domain of the account is listed.
                    Long accountId = (Long) accRow.get("O365_ACCOUNT_ID");
                    JSONArray domains = null;
                    if (userId != null) {
                        // Without virtual tenant support the user's delegated domains are looked
                        // up per account; with it, and with domain-group delegation licensed, the
                        // domains of the user's allowed tenants are used; otherwise no domain
                        // filter applies.
                        if (!VirtualTenantsHandler.isVirtualTenantSupported()) {
                            domains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
                        } else if (LicenseManager.getInstance().isDomainGroupDelegation()) {
                            domains = TechnicianUserHandler.getDelegatedDomains(allowedTenants);
                        }
                    }
                    // A null or empty domains array means no name filter, and null for
                    // onlyVerifiedDomains means any status. The call returns null when nothing
                    // matches, and putting null into DOMAINS leaves the key out of the object.
                    domains = getAccountDomains(accountId, domains, null);
                    accountDetails.put("DOMAINS", domains);
                    // Example: domains a.com and b.com give "a.com, b.com" here and "2 Domains" in
                    // DOMAINS_COUNT.
                    String domainsToDisplay = "";
                    if (domains != null) {
                        for (int i = 0; i < domains.length(); i++) {
                            domainsToDisplay = domainsToDisplay + domains.getJSONObject(i).getString("DOMAIN_NAME");
                            if (i + 1 < domains.length())
                                domainsToDisplay = domainsToDisplay + ", ";
                        }
                    }
                    accountDetails.put("DISPLAY_DOMAINS", domainsToDisplay);
                    if (domains != null)
                        accountDetails.put("DOMAINS_COUNT", domains.length() + " Domains");
                    String tableName = "O365VirtualTenantDetails";
                    // Enabled virtual tenants bound to this account or to no account at all are
                    // offered; they are sorted by name and stored as CLIENT_VALUE/SERVER_VALUE
                    // pairs under vTENANTS, which is left out when none match.
                    crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0).or(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), null, 0));
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), Boolean.valueOf(true), 0));
                    DataObject vTObject = CommonUtil.getPersistence(new boolean[]{true}).get(tableName, crit);
                    if (!vTObject.isEmpty()) {
                        vTObject.sortRows(tableName, new SortColumn[]{new SortColumn(Column.getColumn(tableName, "VIRTUAL_TENANT_NAME"), false)});
                        JSONArray vTArray = new JSONArray();
                        Iterator<Row> rows = vTObject.getRows(tableName);
                        while (rows.hasNext()) {
                            Row row;
                            JSONObject object4 = new JSONObject();
                            row = rows.next();
                            object4.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
                            object4.put("SERVER_VALUE", (Long) row.get("VIRTUAL_TENANT_ID"));
                            vTArray.put(object4);
                        }
                        accountDetails.put("vTENANTS", vTArray);
                    }
                    accounts.put(accountDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * Returns every account row with all its columns, PASSWORD included, regardless of licence; an
     * empty array when there are none or the read fails. updateDomains(JSONArray) uses this when
     * given no list.
     */
    public static JSONArray getAccountDetails() {
        JSONArray accountDetails = new JSONArray();
        try {
            DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
                while (it.hasNext()) {
                    Row accRow = it.next();
                    List<String> columns = accRow.getColumns();
                    JSONObject account = new JSONObject();
                    for (String column : columns)
                        account.put(column, accRow.get(column));
                    accountDetails.put(account);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accountDetails;
    }

    /**
     * Returns all columns of one account, PASSWORD included; an empty object, never null, when the
     * id is unknown or the read fails.
     */
    public static JSONObject getAccountDetails(Long accountId) {
        JSONObject accountDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, 0);
            DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
            if (!dObj.isEmpty()) {
                accountDetails = new JSONObject();
                Row accRow = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
                List<String> columns = accRow.getColumns();
                for (String column : columns)
                    accountDetails.put(column, accRow.get(column));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accountDetails;
    }

    /**
     * Adds vTENANTS to the result of getAccounts(userId) by filtering one in-memory read of all
     * virtual tenants per account, replacing the list getAccounts built. When the user sees no
     * accounts, getAccounts' null is returned unchanged.
     */
    public static JSONArray getAccountsVTDetails(Long userId) {
        JSONArray accounts = getAccounts(userId);
        try {
            DataObject vTDataObject = CommonUtil.getPersistence().get("O365VirtualTenantDetails", (Criteria) null);
            if (accounts != null && accounts.length() > 0)
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    Long accId = account.getLong("O365_ACCOUNT_ID");
                    // Same rule as getAccounts: enabled virtual tenants of this account plus
                    // unbound ones, matched against the rows already loaded rather than by a new
                    // query.
                    Criteria accCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0).or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), accId, 0));
                    accCriteria = accCriteria.and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), Boolean.valueOf(true), 0));
                    Iterator<Row> rows = vTDataObject.getRows("O365VirtualTenantDetails", accCriteria);
                    JSONArray vTenants = new JSONArray();
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        JSONObject vTenant = new JSONObject();
                        vTenant.put("SERVER_VALUE", row.get("VIRTUAL_TENANT_ID"));
                        vTenant.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
                        vTenants.put(vTenant);
                    }
                    account.put("vTENANTS", vTenants);
                }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * Builds the account and virtual-tenant picker from a delegation map of account id to the
     * virtual tenant ids allowed in it. A key of -1 stands for every account, and a set containing
     * -1 stands for every virtual tenant. Unlike getAccounts this ignores LICENSE_STATUS and user
     * filters.
     */
    public static JSONArray getAccountDetails(Map<Long, Set<Long>> accountVTIds) {
        JSONArray accounts = new JSONArray();
        try {
            Criteria criteria = null;
            // Example: {5: {-1}, 7: {12, 13}} reads accounts 5 and 7; account 5 gets all its own
            // and the unbound virtual tenants, account 7 only tenants 12 and 13.
            if (!accountVTIds.containsKey(-1L))
                criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountVTIds.keySet().toArray(), 8);
            DataObject accountDO = CommonUtil.getPersistence(new boolean[]{true}).get("O365AccountConfiguration", criteria);
            DataObject vTenantDO = CommonUtil.getPersistence(new boolean[]{true}).get("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), Boolean.valueOf(true), 0));
            if (!accountDO.isEmpty()) {
                Iterator<Row> rows = accountDO.getRows("O365AccountConfiguration");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    JSONObject account = new JSONObject();
                    account.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
                    account.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
                    Criteria vTCriteria = null;
                    // Without the virtual tenant delegation module only unbound virtual tenants
                    // are shown for each account.
                    if (!LicenseManager.getInstance().supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT"))
                        vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0);
                    else if (accountVTIds.containsKey(Long.valueOf(-1L)) && ((Set) accountVTIds.get(Long.valueOf(-1L))).contains(Long.valueOf(-1L))) {
                        vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), Long.valueOf(account.getLong("SERVER_VALUE")), 0).or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0));
                    } else if (accountVTIds.containsKey(Long.valueOf(-1L))) {
                        vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), ((Set) accountVTIds.get(Long.valueOf(-1L))).toArray(), 8);
                    } else if (((Set) accountVTIds.get(Long.valueOf(account.getLong("SERVER_VALUE")))).contains(Long.valueOf(-1L))) {
                        vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), Long.valueOf(account.getLong("SERVER_VALUE")), 0).or(new Criteria(Column.getColumn("O365VirtualTenantDetails", "O365_ACCOUNT_ID"), null, 0));
                    } else {
                        vTCriteria = new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), ((Set) accountVTIds.get(Long.valueOf(account.getLong("SERVER_VALUE")))).toArray(), 8);
                    }
                    Iterator<Row> vtRows = vTenantDO.getRows("O365VirtualTenantDetails", vTCriteria);
                    JSONArray vtArray = new JSONArray();
                    while (vtRows.hasNext()) {
                        Row vtRow = vtRows.next();
                        JSONObject vtObject = new JSONObject();
                        vtObject.put("SERVER_VALUE", vtRow.get("VIRTUAL_TENANT_ID"));
                        vtObject.put("CLIENT_VALUE", vtRow.get("VIRTUAL_TENANT_NAME"));
                        vtArray.put(vtObject);
                    }
                    account.put("vTENANTS", vtArray);
                    accounts.put(account);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * Chooses the user to cache under: the signed-in user, or the default admin user for callers
     * with no signed-in user.
     */
    public static O365CredentialProvider.O365Credential getCredential(Long accountId) throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        return (cred != null) ? getCredential(accountId, cred.getUserId()) : getCredential(accountId, RoleHandler.getDefaultAdminUserId());
    }

    /**
     * Returns the cached credential for the pair when present. Otherwise a technician who does not
     * impersonate the admin and whose login domain is one of the account's verified domains gets a
     * credential of their own, kept only if that login is a global admin; everyone else gets a
     * credential from the account's stored sign-in. Errors are logged and the credential built so
     * far, possibly null and uncached, is returned.
     */
    public static O365CredentialProvider.O365Credential getCredential(Long accountId, Long userId) {
        if (credentialTable.hasValueAt(accountId, userId))
            return credentialTable.get(accountId, userId);
        O365CredentialProvider.O365Credential credential = null;
        Properties props = new Properties();
        JSONObject accountDetails = null;
        try {
            logger.log(Level.FINE, "First time setting the json object");
            accountDetails = getAccountDetails(accountId);
            JSONObject techCredentials = TechnicianCredential.getTechnicianCredentials(userId);
            // Technicians who impersonate the admin, and users with no technician credentials, go
            // straight to the admin sign-in below.
            if (techCredentials != null &&
                    !techCredentials.getBoolean("IMPERSONATE_ADMIN")) {
                JSONArray domains = getAccountDomains(accountId);
                if (domains != null) {
                    String[] domainsAsString = new String[domains.length()];
                    for (int i = 0; i < domains.length(); i++)
                        domainsAsString[i] = domains.getJSONObject(i).getString("DOMAIN_NAME");
                    Criteria crit = new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), domainsAsString, 8));
                    DataObject dObj = CommonUtil.getPersistence().get("AAALogin", crit);
                    JSONObject techDetails = JSONUtil.getTableFirstRowAsJSON(dObj, "AAALogin");
                    if (techDetails != null) {
                        String accName = techDetails.getString("NAME") + "@" + techDetails.getString("DOMAINNAME");
                        props.put("PASSWORD", techCredentials.getString("PASSWORD"));
                        props.put("USER_NAME", accName);
                        props.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
                        // The technician credential uses the technician's stored password with the
                        // account's environment, so a tenant outside AzureCloud signs its
                        // technicians in to the same environment.
                        credential = O365CredentialProvider.getO365CredentialOrCreate(props.getProperty("USER_NAME"), props.getProperty("PASSWORD"), props.getProperty("AZURE_ENVIRONMENT"));
                        String result = "";
                        try {
                            result = getAccountStatus(credential);
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                        // getAccountStatus returns a message key or ""; only the success key
                        // contains "success", so not_global_admin, module_not_found and "" all
                        // fall through to the admin sign-in.
                        if (result.contains("success")) {
                            logger.log(Level.INFO, "Global Admin Technician");
                            // IS_TECHNICIAN marks this entry as the user's own, which decides how
                            // clearSessionCacheForAccount and clearSessionCacheForUser treat it.
                            credential.setProperty("IS_TECHNICIAN", Boolean.valueOf(true));
                            credentialTable.put(accountId, userId, credential);
                            return credential;
                        }
                        logger.log(Level.INFO, "Normal Technician");
                    }
                }
            }
            if (accountDetails == null)
                return credential;
            logger.log(Level.INFO, "Using admin credentials");
            // Admin sign-in: the account's stored ACCOUNT_NAME and PASSWORD with its environment,
            // or AzureCloud when none is stored.
            credential = O365CredentialProvider.getO365CredentialOrCreate(accountDetails.getString("ACCOUNT_NAME"), accountDetails.getString("PASSWORD"), getOptAzureEnvironment(accountDetails));
            // A blank EXCHANGE_URI or the literal text null falls back to the default address.
            if (accountDetails.has("EXCHANGE_URI") && !accountDetails.getString("EXCHANGE_URI").isEmpty() && !accountDetails.getString("EXCHANGE_URI").trim().equalsIgnoreCase("null")) {
                credential.getCreds().setProperty("EXCHANGE_URI", accountDetails.getString("EXCHANGE_URI"));
            } else {
                credential.getCreds().setProperty("EXCHANGE_URI", "https://outlook.office365.com/powershell-liveid/");
            }
            // TENANT_DOMAIN is set only when the account has a domain flagged IS_INITIAL in
            // O365Domains, which the domain updates below maintain.
            String initialDomain = getAccountInitialDomain(accountId);
            if (initialDomain != null)
                credential.getCreds().setProperty("TENANT_DOMAIN", initialDomain);
            // The admin-based entry has no IS_TECHNICIAN property, so clearSessionCacheForAccount
            // will drop it.
            credentialTable.put(accountId, userId, credential);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return credential;
    }

    /**
     * Looks up one account by any column of the configuration table and returns only its names, id
     * and status, leaving the password out; an empty object when no row matches or the read fails.
     */
    public static JSONObject getO365ConfigurationDetails(String columnName, String value) {
        JSONObject details = new JSONObject();
        DataObject dataObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, columnName), value, 0);
            dataObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow(O365_ACCOUNT_CONFIGURATION);
                details.put(ACCOUNT_NAME, r.get(ACCOUNT_NAME));
                details.put(O365_ACCOUNT, r.get(O365_ACCOUNT));
                details.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
                details.put("ACCOUNT_STATUS", r.get("ACCOUNT_STATUS"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return details;
    }

    public static JSONObject addAccount(final JSONObject accountDetails) throws Exception {
        return addAccount(accountDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Checks the local PowerShell and .NET setup, tests every session for the given sign-in, then
     * writes the account row, registers its Azure AD application and starts post-configuration. On
     * a setup or connection failure the returned object carries eSTATUS and nothing is stored;
     * otherwise it carries the connection status and, when app registration worked, CONSENT_URL
     * and O365_ACCOUNT_ID.
     */
    public static JSONObject addAccount(final JSONObject accountDetails, final ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        JSONObject envDetails = getEnvironmentDetails();
        // The three checks cover each failing combination of the two requirements, so only a
        // machine with both passes; each returns the translated reason.
        if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.win_ps_3_must"));
            return status;
        }
        if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.requires_dot_version_four"));
            return status;
        }
        if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.require_dot_net_and_powershell"));
            return status;
        }
        // ACCOUNT_STATUS is saved as the text of the status's ACCOUNT_STATUS object, or "" when
        // the test produced none.
        status = testConnection(accountDetails);
        accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.get("ACCOUNT_STATUS").toString() : "");
        if (!status.has("eSTATUS")) {
            Row accRow;
            DataObject dObj;
            // An O365_ACCOUNT_ID in the input updates that row; otherwise a new row is made, and
            // it becomes the default only when getAccounts finds no licensed account.
            if (accountDetails.has("O365_ACCOUNT_ID")) {
                Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID")), 0);
                dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
                accRow = dObj.getRow("O365AccountConfiguration");
            } else {
                dObj = CommonUtil.getPersistence().constructDataObject();
                accRow = new Row("O365AccountConfiguration");
                accountDetails.put("IS_DEFAULT_ACCOUNT", Boolean.valueOf((getAccounts() == null)));
            }
            // Accounts in an environment listed in exchangeUris always take its fixed Exchange
            // address, replacing any given one.
            if (exchangeUris.containsKey(getOptAzureEnvironment(accountDetails)))
                accountDetails.put("EXCHANGE_URI", exchangeUris.get(getOptAzureEnvironment(accountDetails)));
            List<String> columns = accRow.getColumns();
            // Only keys that match a column are copied, each converted from its text form to the
            // column's type, so extra request keys such as USER_NAME are ignored.
            for (String column : columns) {
                if (accountDetails.has(column))
                    accRow.set(column, MetaDataUtil.convert(accountDetails.get(column).toString(), accRow.getColumnType(column)));
            }
            if (dObj.isEmpty()) {
                dObj.addRow(accRow);
            } else {
                dObj.updateRow(accRow);
            }
            // The account is written before app registration so accRow holds the O365_ACCOUNT_ID
            // that registration and the application row use.
            CommonUtil.getPersistence().update(dObj);
            try {
                accountDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                // Registration failures are only logged: the account still exists,
                // AZURE_AD_APP_STATUS keeps its earlier value and no CONSENT_URL is returned.
                // objectId, appId, SECRET, identifierUris and replyUrls must all be in the result,
                // or the rest of this block is skipped.
                JSONObject napp = MSRestAPIHandler.registerApp(accountDetails);
                DataObject appObj = new WritableDataObject();
                Row appRow = new Row("O365RestAPIDetails");
                appRow.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                appRow.set("APPLICATION_NAME", napp.opt("displayName"));
                appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
                appRow.set("APPLICATION_ID", napp.getString("appId"));
                appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
                appRow.set("APPLICATION_URI", napp.get("identifierUris").toString());
                appRow.set("APPLICATION_REPLY_URLS", napp.get("replyUrls").toString());
                appRow.set("APPLICATION_PROPERTIES", napp.toString());
                status.put("CONSENT_URL", "https://login.microsoftonline.com/" + accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1) + "/adminconsent?client_id=" + napp.getString("appId") + "&state=12345&login_hint=" + URLEncoder.encode(accountDetails.getString("USER_NAME"), "UTF-8") + "&redirect_uri=" + "http://localhost:8365/webclient/index.html#/admin/o365Settings");
                status.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                // Set only after every step above succeeded; the second write below is what stores
                // it.
                accRow.set("AZURE_AD_APP_STATUS", "CREATED");
                appObj.addRow(appRow);
                CommonUtil.getPersistence().update(appObj);
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            // The first write already added the row, so dObj is no longer empty and this takes the
            // update branch even for a new account.
            if (dObj.isEmpty()) {
                dObj.addRow(accRow);
            } else {
                dObj.updateRow(accRow);
            }
            CommonUtil.getPersistence().update(dObj);
            // Licences, audit and monitoring are set up after the row and application exist;
            // monitoring is enabled only when the product runs on its own or its licence includes
            // MONITORING.
            ManageLicenseHandler.manageTenants(null);
            AuditHandler.enableAuditByDefault(true);
            if (!ProductHandler.isIntegratedProduct || LicenseManager.getInstance().moduleVsService.containsKey("MONITORING"))
                MonitorHandler.enableMonitorByDefault(true);
            // TENANT is the onmicrosoft.com domain that updateDomains writes into the details
            // object it is given; when present here it replaces the stored O365_ACCOUNT value.
            if (accountDetails.optString("TENANT", null) != null) {
                accRow.set("O365_ACCOUNT", accountDetails.get("TENANT"));
                dObj.updateRow(accRow);
                CommonUtil.getPersistence().update(dObj);
            }
            synchronized (Office365Handler.class) { accountsCache = null; }
            MSRestAPIHandler.clearRestApiCache();
            // the reports of the new tenant start on their own thread, once the caches are cleared
            new PostConfiguration(accountDetails);
        }
        return status;
    }

    /**
     * Tests the details, refreshes the application's roles when the app is consented, and stores
     * the details when the test passed or the call is a refresh. With FORCE_EXCHANGE a failed
     * Exchange session stops the save and is returned in place of the full status.
     */
    public static JSONObject updateAccount(JSONObject accountDetails) throws Exception {
        JSONObject status = testConnection(accountDetails);
        accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.get("ACCOUNT_STATUS").toString() : "");
        // The app status comes from the request when present, else from the stored row; only
        // SUCCESS triggers the role check.
        String azureAppStatus = accountDetails.has("AZURE_AD_APP_STATUS") ? accountDetails.getString("AZURE_AD_APP_STATUS") : getAccountDetails(Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID"))).optString("AZURE_AD_APP_STATUS", null);
        if ("SUCCESS".equals(azureAppStatus)) {
            // The application name and object id come from the account's stored application row,
            // which a consented account is expected to have.
            DataObject dO = CommonUtil.getPersistenceLite().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID")), 0));
            MSRestAPIHandler.checkAndAddRoleToApplication((String) dO.getFirstRow("O365RestApiDetails").get("APPLICATION_NAME"), (String) dO.getFirstRow("O365RestApiDetails").get("APPLICATION_OBJECT_ID"), accountDetails);
        }
        if (!status.has("eSTATUS") || accountDetails.optBoolean("IS_REFRESH_ACCOUNT"))
            if (accountDetails.has("FORCE_EXCHANGE")) {
                JSONObject exchangeSession = status.getJSONObject("EXCHANGE_SESSION");
                if (exchangeSession.has("eSTATUS"))
                    return exchangeSession;
                updateAccountConfigDetails(accountDetails);
            } else {
                updateAccountConfigDetails(accountDetails);
            }
        return status;
    }

    /**
     * Overwrites the stored row with every matching key from accountDetails, then clears the
     * account's cached credentials and moves the PowerShell sessions from the old sign-in to the
     * new one. The old name, password and environment are read first because the row is
     * overwritten next, and all three must be non-null in the stored row or toString throws before
     * anything is written.
     */
    public static void updateAccountConfigDetails(JSONObject accountDetails) throws Exception {
        Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), Long.valueOf(accountDetails.getLong(O365_ACCOUNT_ID)), 0);
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
        String oldUserName = accRow.get(ACCOUNT_NAME).toString();
        String oldPassword = accRow.get(PASSWORD).toString();
        String oldEnvironment = accRow.get(AZURE_ENVIRONMENT).toString();
        List<String> columns = accRow.getColumns();
        for (String column : columns) {
            if (accountDetails.has(column))
                accRow.set(column, MetaDataUtil.convert(accountDetails.get(column).toString(), accRow.getColumnType(column)));
        }
        dObj.updateRow(accRow);
        CommonUtil.getPersistence().update(dObj);
        clearSessionCacheForAccount(Long.valueOf(accountDetails.getLong(O365_ACCOUNT_ID)));
        O365SessionHandler.updateO365Account(oldUserName, oldPassword, oldEnvironment, accountDetails.getString(ACCOUNT_NAME), accountDetails.getString(PASSWORD), getOptAzureEnvironment(accountDetails));
    }

    /**
     * Removes an account and its dependent data: schedules and saved reports tied to it,
     * delegation rows naming its tenant, AaaUser rows whose login domain is one of its domains,
     * dashboard caches, the account row, and then in-memory caches, jobs and indexed data. The
     * configuration row is read first because its tenant name is needed after the schedule
     * cleanup. Failures in the schedule step are only logged; later failures propagate and leave
     * the remaining steps undone.
     */
    public static void deleteAccount(Long accountId) throws Exception {
        List<String> tableList = new ArrayList<String>();
        tableList.add("O365AccountConfiguration");
        Criteria accCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", accCrit);
        try {
            List<String> schTableList = new ArrayList<String>();
            List<String> schOptionalTableList = new ArrayList<String>();
            schTableList.add("Schedule");
            schTableList.add("O365ScheduleReports");
            schTableList.add("O365AuditConfiguration");
            schTableList.add("O365MonitorTenantConfiguration");
            schTableList.add("O365Automations");
            schTableList.add("O365ManageLicenseConfig");
            schTableList.add("O365ReportProfiles");
            schOptionalTableList.add("O365ScheduleReports");
            schOptionalTableList.add("O365AuditConfiguration");
            schOptionalTableList.add("O365MonitorTenantConfiguration");
            schOptionalTableList.add("O365Automations");
            schOptionalTableList.add("O365ManageLicenseConfig");
            schOptionalTableList.add("O365ReportProfiles");
            // One criteria across all six configuration tables: a schedule is deleted when any
            // joined configuration row belongs to this account.
            Criteria schAccCrit = new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountId, 0);
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365Automations", "O365_ACCOUNT_ID"), accountId, 0));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accountId, 0));
            schAccCrit = schAccCrit.or(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
            DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("Schedule");
            deleteQuery.addJoin(new Join("Schedule", "O365ScheduleReports", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.addJoin(new Join("Schedule", "O365AuditConfiguration", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.addJoin(new Join("Schedule", "O365MonitorTenantConfiguration", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.addJoin(new Join("Schedule", "O365Automations", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.addJoin(new Join("Schedule", "O365ManageLicenseConfig", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.addJoin(new Join("Schedule", "O365ReportProfiles", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            deleteQuery.setCriteria(schAccCrit);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            schTableList = new ArrayList<String>();
            schTableList.add("O365Reports");
            schTableList.add("O365ReportCustomParams");
            // Only reports with IS_SAVED_REPORT true whose custom parameters point at this account
            // are deleted; other reports are kept.
            DeleteQuery reportDeleteQuery = (DeleteQuery) new DeleteQueryImpl("O365Reports");
            reportDeleteQuery.addJoin(new Join("O365Reports", "O365ReportCustomParams", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
            reportDeleteQuery.setCriteria(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, 0).and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), Boolean.valueOf(true), 0)));
            CommonUtil.getPersistenceLite().delete(reportDeleteQuery);
            logger.log(Level.INFO, "Schedule deletion completed for the accountId:" + accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Deleting Configured Schedule for the accountId:" + accountId, e);
        }
        // Throws when the id is unknown, since the table data is then empty; the schedule cleanup
        // above has already run by that point.
        String accountName = JSONUtil.getTableDataAsJSON(dataObject, "O365AccountConfiguration").getJSONObject(0).getString("O365_ACCOUNT");
        // Delegation rows refer to the tenant by name, not by id, so they are matched on
        // O365_ACCOUNT.
        Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), accountName, 0);
        CommonUtil.getPersistenceLite().delete(crit);
        crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), accountName, 0);
        CommonUtil.getPersistenceLite().delete(crit);
        DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("AaaUser");
        deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
        // The account's domain names are read from O365Domains here, before the account row is
        // deleted; the false flag makes the login domain match ignore case.
        deleteQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), DBUtil.getColumnValuesAsArray("O365Domains", "DOMAIN_NAME", crit).toArray(), 8, false));
        deleteGraphCachesForAccount(accountId);
        CommonUtil.getPersistenceLite().delete(deleteQuery);
        CommonUtil.getPersistenceLite().delete(accCrit);
        // Cached credentials and the cache entry go after the database rows, so later reads
        // rebuild them from the remaining accounts.
        clearSessionCacheForAccount(accountId);
        synchronized (Office365Handler.class) {
            if (accountsCache != null)
                accountsCache.remove(accountId);
        }
        logger.log(Level.INFO, "Account deletion completed for the accountId:" + accountId);
        // Only this account's REST API cache entries are dropped; the object report results go
        // next.
        MSRestAPIHandler.clearRestApiCache(accountId);
        ReportHandler.removeAllObjectReportResult(accountId);
        logger.log(Level.INFO, "Object Report Result deletion completed for the accountId:" + accountId);
        // Keeps one default account: when none of the remaining licensed accounts is flagged, the
        // first one in getAccounts' order becomes the default.
        JSONArray accounts = getAccounts(null);
        if (accounts != null) {
            boolean isDefaultAccountAvail = false;
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getBoolean("IS_DEFAULT_ACCOUNT")) {
                    isDefaultAccountAvail = true;
                    break;
                }
            }
            if (!isDefaultAccountAvail)
                setAsDefault(Long.valueOf(accounts.getJSONObject(0).getLong("O365_ACCOUNT_ID")));
        }
        // Tenant licences are recalculated only under a non-product licence.
        if (LicenseManager.getInstance().nonProductLicense)
            ManageLicenseHandler.manageTenants(null);
        // The job manager drops the account's jobs after all its database rows are gone.
        JobManager.getInstance().removeAccount(accountId);
        if (ProductHandler.isESEnabled)
            deleteESData(accountId);
    }

    /**
     * Sets IS_DEFAULT_ACCOUNT true on the matching row and false on all others in one write; an id
     * that matches no row leaves every account non-default. The accounts cache is not reset here.
     */
    public static void setAsDefault(Long accountId) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("O365AccountConfiguration");
            while (it.hasNext()) {
                Row accRow = (Row) it.next();
                Boolean isDefaultAccount = accountId.equals(accRow.get("O365_ACCOUNT_ID"));
                accRow.set("IS_DEFAULT_ACCOUNT", isDefaultAccount);
                dObj.updateRow(accRow);
            }
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * The id of the account whose tenant (O365_ACCOUNT) is tenantName, ignoring case; null when no
     * account has it.
     */
    public static Long getAccountId(String tenantName) {
        try {
            Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT"), tenantName, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
            return dObj.isEmpty() ? null : (Long) dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION).get("O365_ACCOUNT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Prefers the account flagged default; when none is flagged, falls back to the first licensed
     * account; null when there is neither or the read fails. addTenantAndApp uses null to make a
     * new account the default.
     */
    public static Long getDefaultAccountId() {
        try {
            Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "IS_DEFAULT_ACCOUNT"), Boolean.valueOf(true), 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("O365AccountConfiguration");
                return (Long) row.get("O365_ACCOUNT_ID");
            }
            crit = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), Boolean.valueOf(true), 0);
            dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            if (dObj.isEmpty())
                return null;
            Row row = dObj.getFirstRow("O365AccountConfiguration");
            return (Long) row.get("O365_ACCOUNT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the domain query shared by getAccountDomains and getAccountDomainNames: the account's
     * domains, optionally narrowed to the given names ignoring case and by status, ordered by
     * STATUS and then DOMAIN_NAME. onlyVerifiedDomains true keeps Verified domains, false keeps
     * the others, null keeps all.
     */
    private static DataObject getAccountDomainDO(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
        if (domainNames != null && domainNames.length() > 0) {
            String[] ids = JSONUtil.getStringArray(domainNames);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), ids, 8, false));
        }
        if (onlyVerifiedDomains != null)
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", onlyVerifiedDomains.booleanValue() ? 0 : 1, false));
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("O365Domains"));
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("O365Domains", "*"));
        SortColumn sortCol = new SortColumn("O365Domains", "STATUS", false);
        selectQuery.addSortColumn(sortCol);
        sortCol = new SortColumn("O365Domains", "DOMAIN_NAME", true);
        selectQuery.addSortColumn(sortCol);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Verified domains only; null when the account has none.
     */
    public static JSONArray getAccountDomains(Long accountId) {
        return getAccountDomains(accountId, null, Boolean.valueOf(true));
    }

    /**
     * Returns id, name, status and authentication of the matching domains plus
     * CLIENT_VALUE/SERVER_VALUE pairs; null, not an empty array, when nothing matches or the query
     * fails.
     */
    public static JSONArray getAccountDomains(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("CLIENT_VALUE", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domainDetails.put("AUTHENTICATION", domainRow.get("AUTHENTICATION"));
                    domainDetails.put("SERVER_VALUE", domainRow.get("O365_DOMAIN_ID"));
                    domains.put(domainDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    /**
     * Same query as getAccountDomains but returns the bare names; also null when nothing matches.
     */
    public static JSONArray getAccountDomainNames(Long accountId, JSONArray domainNames, Boolean onlyVerifiedDomains) {
        JSONArray domains = null;
        try {
            DataObject domainDO = getAccountDomainDO(accountId, domainNames, onlyVerifiedDomains);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    domains.put(domainRow.get("DOMAIN_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    /**
     * The domain flagged IS_INITIAL, or null when none is flagged or the read fails; getCredential
     * uses it as TENANT_DOMAIN.
     */
    public static String getAccountInitialDomain(Long accountId) {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365Domains", (new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0))
                    .and(Column.getColumn("O365Domains", "IS_INITIAL"), Boolean.valueOf(true), 0));
            if (dObj.isEmpty())
                return null;
            Row row = dObj.getFirstRow("O365Domains");
            return (String) row.get("DOMAIN_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns one page of an account's domains with navigation counts, optionally filtered by
     * SEARCH_VALUE ignoring case. Page size and page number arrive as strings and default to 10
     * and 1; page -1 or a page past the end means the last page.
     */
    public static JSONObject getAccountDomains(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray domains = null;
        try {
            Long accountId = Long.valueOf(requestDetails.getLong("ACCOUNT_ID"));
            Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
            if (requestDetails.has("SEARCH_VALUE"))
                c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), requestDetails.getString("SEARCH_VALUE"), 12, false));
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Domains"));
            query.addSelectColumn(Column.getColumn("O365Domains", "*"));
            query.setCriteria(c);
            int recPerPage = 10, pageNav = 1, startCount = 0, endCount = 0;
            // Both values must be numeric strings; a non-numeric one throws NumberFormatException,
            // caught below, and an empty model is returned.
            recPerPage = requestDetails.has("DOMAIN_RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("DOMAIN_RECORDS_PER_PAGE")) : 10;
            pageNav = requestDetails.has("DOMAIN_PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("DOMAIN_PAGE_NAVIGATION")) : 1;
            // The total is counted with the search filter but before the range is set, so it
            // covers every page.
            int totalCount = DBUtil.getQueryResultCount(query);
            // Example: 23 domains at 10 per page give maxPageNav 2; asking for page 5 or -1 lands
            // on page 3 because 23 % 10 is 3. A page size of 0 throws ArithmeticException here,
            // caught below, leaving the model empty.
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav)
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            // Rows are numbered from 1: page 3 of 10 starts at 1 + 30 - 10 = 21, and page 1 at row
            // 1.
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            query.addSortColumn(new SortColumn(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), false));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                domains = new JSONArray();
                Iterator<Row> itr = domainDO.getRows("O365Domains");
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
                    domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
                    domainDetails.put("STATUS", domainRow.get("STATUS"));
                    domains.put(domainDetails);
                    endCount++;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            // END_COUNT is the number of the last row shown; continuing the example, page 3
            // returns 3 rows, so 20 + 3 = 23. With no rows at all both counts report 0.
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("DOMAIN_RECORDS_PER_PAGE", recPerPage);
            navigation.put("DOMAIN_PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION_DOMAIN", navigation);
            dataModel.put("DOMAIN_NAMES", domains);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * Pages through an account's rows of the table named in the request: COLUMNS entries pick the
     * columns, their SEARCH_VALUE texts are OR-ed as case-insensitive filters, and UNIQUE_ID and
     * SORT_COLUMN name the key and sort columns. For O365Users and O365Groups only rows present in
     * the report generation found by getReportGenId are returned, when one exists.
     */
    public static JSONObject getAccountObjects(JSONObject requestDetails) {
        JSONObject dataModel = new JSONObject();
        JSONArray objects = null;
        try {
            Long accountId = Long.valueOf(requestDetails.getLong("ACCOUNT_ID"));
            String tableName = requestDetails.getString("TABLE_NAME");
            Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);
            Criteria searchCrit = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            JSONArray columns = requestDetails.getJSONArray("COLUMNS");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                query.addSelectColumn(Column.getColumn(tableName, column.getString("SERVER_VALUE")));
                // Blank search texts are skipped; the first non-blank one starts the OR chain and
                // the rest join it.
                if (column.has("SEARCH_VALUE") && !StringUtils.isBlank(column.getString("SEARCH_VALUE"))) {
                    Criteria search = new Criteria(Column.getColumn(tableName, column.getString("SERVER_VALUE")), column.get("SEARCH_VALUE"), 12, false);
                    if (searchCrit == null) {
                        searchCrit = search;
                        continue;
                    }
                    searchCrit = searchCrit.or(search);
                }
            }
            if (searchCrit != null)
                criteria = criteria.and(searchCrit);
            String reportName = null;
            if (tableName.equalsIgnoreCase("O365Users")) {
                reportName = "ALL_USERS";
            } else if (tableName.equalsIgnoreCase("O365Groups")) {
                reportName = "ALL_GROUPS";
            }
            if (reportName != null) {
                Row reportRow = ReportHandler.getReportDetails(reportName).getFirstRow("O365Reports");
                Long reportId = (Long) reportRow.get("REPORT_ID");
                HashSet<Long> generationIds = new HashSet<Long>();
                // With no signed-in user the default admin's generation is used. When no
                // generation is found, no join is added and every row of the account is listed.
                Long reportGenId = ReportsActionHandler.getReportGenId(reportId, (AuthUtil.getUserCredential() != null) ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId(), accountId, false, null, true);
                if (reportGenId != null)
                    generationIds.add(reportGenId);
                Join objectReportResultJoin = null;
                if (!generationIds.isEmpty()) {
                    String objectColumn = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                    Criteria objectReportCrit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationIds.toArray(), 8);
                    criteria = criteria.and(objectReportCrit);
                    // The join on the report's object identifier column keeps only table rows that
                    // appear in that generation's results.
                    objectReportResultJoin = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[]{objectColumn}, new String[]{objectColumn}, 2);
                    if (objectReportResultJoin != null)
                        query.addJoin(objectReportResultJoin);
                }
            }
            query.addSelectColumn(Column.getColumn(tableName, requestDetails.getString("UNIQUE_ID")));
            // Guest users are excluded, while rows with no user type are kept by the explicit null
            // test.
            if (tableName.equalsIgnoreCase("O365Users"))
                criteria = criteria.and(
                        new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), "Guest", 1)
                                .or(new Criteria(Column.getColumn(tableName, "O365_USER_TYPE"), null, 0)));
            query.setCriteria(criteria);
            int recPerPage = 10, pageNav = 1, startCount = 0, endCount = 0;
            // The default page size here is 25, unlike getAccountDomains; the paging arithmetic is
            // the same as there.
            recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25;
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav)
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            startCount = 1 + recPerPage * pageNav - recPerPage;
            query.setRange(new Range(startCount, recPerPage));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, requestDetails.getString("SORT_COLUMN")), true));
            // Groups get GROUP_ID as a second sort key so rows with equal sort values keep a fixed
            // order between pages.
            if (tableName.equalsIgnoreCase("O365Groups"))
                query.addSortColumn(new SortColumn(Column.getColumn(tableName, "GROUP_ID"), true));
            DataObject domainDO = CommonUtil.getPersistence().get(query);
            if (!domainDO.isEmpty()) {
                objects = new JSONArray();
                Iterator<Row> itr = domainDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row domainRow = itr.next();
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < columns.length(); i++)
                        object.put(columns.getJSONObject(i).getString("SERVER_VALUE"), domainRow.get(columns.getJSONObject(i).getString("SERVER_VALUE")));
                    object.put(requestDetails.getString("UNIQUE_ID"), domainRow.get(requestDetails.getString("UNIQUE_ID")));
                    objects.put(object);
                    endCount++;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("OBJECTS", objects);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * Lists the tenant's licence SKUs with translated display names and the services in each.
     * OBJECT_ID holds the SKU after its last colon, for example x:plan_a gives PLAN_A for the
     * display-name lookup; a row without SUBSCRIPTIONS gets an empty service list.
     */
    public static JSONArray getLicenseServiceDetails(Long accId, ADSResourceBundle rb) {
        JSONArray array = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accId, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("O365ServiceLicenseDetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject object = new JSONObject();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    object.put("SERVER_VALUE", accountSKU);
                    object.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase())));
                    if (row.get("SUBSCRIPTIONS") != null) {
                        object.put("SERVICE_DETAILS", getServiceDetails(new JSONObject(row.get("SUBSCRIPTIONS").toString())));
                    } else {
                        object.put("SERVICE_DETAILS", new JSONArray());
                    }
                    array.put(object);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    /**
     * Same rows as getLicenseServiceDetails, reduced to a map from the full OBJECT_ID to its set
     * of upper-cased service codes.
     */
    public static HashMap<String, Set<String>> getLicenseVsServices(Long accId, ADSResourceBundle rb) {
        HashMap<String, Set<String>> map = new HashMap<String, Set<String>>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accId, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("O365ServiceLicenseDetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String accountSKU = (String) row.get("OBJECT_ID");
                    if (row.get("SUBSCRIPTIONS") != null) {
                        map.put(accountSKU, getServices(new JSONObject(row.get("SUBSCRIPTIONS").toString())));
                        continue;
                    }
                    map.put(accountSKU, new HashSet<String>());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return map;
    }

    /**
     * Each key of the SUBSCRIPTIONS object is a service code; it is upper-cased and trimmed for
     * SERVER_VALUE and mapped to a display name for CLIENT_VALUE, while the values are not read.
     */
    private static JSONArray getServiceDetails(JSONObject subscriptions) {
        JSONArray array = new JSONArray();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject object = new JSONObject();
                object.put("SERVER_VALUE", key.toUpperCase().trim());
                object.put("CLIENT_VALUE", UIDataHandler.getServiceNameFromCode(key));
                array.put(object);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return array;
    }

    /**
     * The service codes as a set, normalised as in getServiceDetails so the two can be compared.
     */
    private static Set<String> getServices(JSONObject subscriptions) {
        Set<String> services = new HashSet<String>();
        try {
            Iterator iterator = subscriptions.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                services.add(key.toUpperCase().trim());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return services;
    }

    /**
     * Signs in through the REST API with the account's sign-in and reports, as a message key,
     * whether that user is a global admin. Every failure reaches the caller as MSRestAPIException,
     * with status code 0 for those that began as other exceptions, so testRestApiSession needs
     * only one catch.
     */
    public static String testRestAPIConnection(JSONObject accountDetails) throws Exception {
        try {
            String accountStatus;
            Boolean isGlobalAdmin = Boolean.valueOf(false);
            // The REST sign-in reads USER_NAME and AZURE_ENVIRONMENT, so they are copied from the
            // account fields first.
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            MSRestAPIAuthentication.authenticateUser(accountDetails, null);
            isGlobalAdmin = MSRestAPIHandler.isGlobalAdmin(accountDetails);
            if (isGlobalAdmin.booleanValue()) {
                accountStatus = "o365.admin.office_365_stgs.success";
            } else {
                accountStatus = "o365.admin.office_365_stgs.not_global_admin";
            }
            return accountStatus;
        } catch (Exception e) {
            if (e instanceof MSRestAPIException)
                throw e;
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Tests a sign-in against the REST API, Exchange and MSOL and merges the outcome. The REST
     * test runs first on this thread unless MFA is known to be on; the two PowerShell tests then
     * run together on the shared pool. The result holds one object per session, sSTATUS when at
     * least one session worked or eSTATUS when none did, MESSAGE_LIST for partial failures, and
     * ACCOUNT_STATUS with the best status key and details.
     */
    public static JSONObject testAllSessions(JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();
        O365CredentialProvider.O365Credential tempCredential = null;
        try {
            // A new account must not repeat an existing tenant; the thrown message key becomes
            // eSTATUS through the catch below.
            if (!accountDetails.optBoolean("IS_UPDATE"))
                isAccountAllowedToAdd(accountDetails);
            // Copies the account fields to the key names the session tests read; PASSWORD is put
            // back unchanged.
            accountDetails.put("TENANT_NAME", accountDetails.getString("O365_ACCOUNT"));
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            // The PowerShell tasks get their own Properties built here, before they start, so they
            // do not read sign-in values from accountDetails.
            final Properties credentials = new Properties();
            credentials.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            credentials.put("PASSWORD", accountDetails.get("PASSWORD"));
            // A given EXCHANGE_URI wins; otherwise the environment's entry in exchangeUris is
            // used; with neither, no EXCHANGE_URI is passed.
            if (accountDetails.has("EXCHANGE_URI")) {
                credentials.put("EXCHANGE_URI", accountDetails.get("EXCHANGE_URI"));
                logger.log(Level.FINE, "CUSTOM URI : " + accountDetails.get("EXCHANGE_URI"));
            } else if (exchangeUris.containsKey(accountDetails.getString("AZURE_ENVIRONMENT"))) {
                credentials.put("EXCHANGE_URI", exchangeUris.get(accountDetails.getString("AZURE_ENVIRONMENT")));
                logger.log(Level.FINE, "CUSTOM URI : " + exchangeUris.get(accountDetails.getString("AZURE_ENVIRONMENT")));
            }
            // FORCE_EXCHANGE is passed as false when the request does not set it.
            credentials.put("FORCE_EXCHANGE", Boolean.valueOf(accountDetails.optBoolean("FORCE_EXCHANGE")));
            credentials.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            // A temporary credential kept apart from the cached ones; the finally block destroys
            // its sessions.
            final O365CredentialProvider.O365Credential credential = O365CredentialProvider.getO365TempCredential(accountDetails.getString(ACCOUNT_NAME), accountDetails.getString(PASSWORD), getOptAzureEnvironment(accountDetails));
            tempCredential = credential;
            JSONObject envDetails = getEnvironmentDetails();
            // Example: an MSOL module at version 1.1 sets this true and the MFA check is deferred
            // to the MSOL task; at 1.0, or with no version known, MFA is checked now.
            final Boolean isHighMSOLVersion = Boolean.valueOf((envDetails.has("MSOL_MODULE_VERSION") && envDetails.getDouble("MSOL_MODULE_VERSION") > 1.0D));
            // null means MFA has not been checked yet; the MSOL task then checks it after its own
            // sign-in.
            final Boolean isMFAEnabled = isHighMSOLVersion ? null : getMFAStatus(credential);
            Callable<JSONObject> exchangeCallable = new Callable<JSONObject>() {
                public JSONObject call() {
                    JSONObject status = new JSONObject();
                    try {
                        NativeException ne = new NativeException();
                        // authenticateExchange fills ne on failure, and getAccountCustomErrorMsg
                        // turns its error object into a message key. An exception leaves the
                        // returned object without EXCHANGE_SESSION.
                        Boolean isSuccess = Boolean.valueOf(PSNativeHandler.authenticateExchange(credentials, ne));
                        if (isSuccess.booleanValue()) {
                            status.put("EXCHANGE_SESSION", (new JSONObject()).put("sSTATUS", "SUCCESS"));
                        } else {
                            status.put("EXCHANGE_SESSION", Office365Handler.getAccountCustomErrorMsg(ne.getErrorMessage()));
                        }
                    } catch (Exception e) {
                        Office365Handler.logger.log(Level.INFO, "Office365Handler::Exception while Checking Exchange Session : ", e);
                    }
                    return status;
                }
            };
            Callable<JSONObject> msolCallable = new Callable<JSONObject>() {
                public JSONObject call() {
                    JSONObject status = new JSONObject();
                    try {
                        NativeException ne = new NativeException();
                        Boolean isSuccess = Boolean.valueOf(PSNativeHandler.authenticateMSOL(credentials, ne));
                        if (isSuccess.booleanValue()) {
                            status.put("MSOL_SESSION", (new JSONObject()).put("sSTATUS", "o365.admin.office_365_stgs.success"));
                            // On MSOL success the global admin check runs in the same task; an
                            // empty result keeps the plain success status, and IS_GLOBAL_ADMIN is
                            // set only for the success key.
                            String globalAdmin = Office365Handler.getAccountStatus(credential);
                            // This write to the shared accountDetails happens on a pool thread
                            // while the caller waits in invokeAll.
                            accountDetails.put("IS_MFA_ENABLED", (isMFAEnabled != null) ? isMFAEnabled : Office365Handler.getMFAStatus(credential));
                            if (!globalAdmin.equals("")) {
                                status.put("MSOL_SESSION", (new JSONObject()).put("sSTATUS", globalAdmin));
                                if (globalAdmin.equalsIgnoreCase("o365.admin.office_365_stgs.success")) {
                                    status.put("IS_GLOBAL_ADMIN", true);
                                }
                            }
                        } else {
                            status.put("MSOL_SESSION", Office365Handler.getAccountCustomErrorMsg(ne.getErrorMessage()));
                        }
                    } catch (Exception e) {
                        Office365Handler.logger.log(Level.INFO, e.getMessage(), e);
                    }
                    return status;
                }
            };
            JSONObject restApiSessionStatus = new JSONObject();
            // The REST test is skipped only when MFA is known to be on; status then has no
            // REST_API entry.
            if (isMFAEnabled == null || !isMFAEnabled.equals(Boolean.valueOf(true))) {
                restApiSessionStatus = testRestApiSession(accountDetails);
                status.put("REST_API", restApiSessionStatus.getJSONObject("REST_API"));
                if (restApiSessionStatus.has("IS_GLOBAL_ADMIN")) {
                    status.put("IS_GLOBAL_ADMIN", restApiSessionStatus.getBoolean("IS_GLOBAL_ADMIN"));
                }
            }
            // The short-circuit matters: when MFA is known on, isHighMSOLVersion is false, so the
            // REST object that was never filled is not read. This is true only with a newer MSOL
            // module and a REST failure flagged IS_MFA, in which case the PowerShell tests are
            // skipped and the REST error is reported alone.
            Boolean isMFAAndHighMSOLversion = Boolean.valueOf((isHighMSOLVersion.booleanValue() && restApiSessionStatus.optJSONObject("REST_API").optBoolean("IS_MFA")));
            JSONObject accountStatusObj = new JSONObject();
            if (!isMFAAndHighMSOLversion.booleanValue()) {
                HashSet callables = new HashSet();
                callables.add(exchangeCallable);
                callables.add(msolCallable);
                // Non-test calls always run both PowerShell tests; a test-only call
                // (IS_TEST_CONNECTION_ONLY) runs them only when the REST test did not succeed.
                if ((!status.has("REST_API") || !status.getJSONObject("REST_API").has("sSTATUS")) && accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY") || !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                    // invokeAll waits for both tasks; futures come back in the HashSet's iteration
                    // order, which is unspecified.
                    List<Future<JSONObject>> futuresList = executor.invokeAll(callables);
                    Boolean testConnectionSuccess = Boolean.valueOf(false);
                    for (Future<JSONObject> future : futuresList) {
                        JSONObject statusOf = future.get();
                        Iterator iterator = statusOf.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            status.put(key, statusOf.get(key));
                            // For a test-only call one working PowerShell session is enough, so
                            // merging stops there and the other future's keys are not copied.
                            if ((key.equalsIgnoreCase("MSOL_SESSION") || key.equalsIgnoreCase("EXCHANGE_SESSION")) && statusOf.getJSONObject(key).has("sSTATUS") && accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY")) {
                                testConnectionSuccess = Boolean.valueOf(true);
                                break;
                            }
                        }
                        if (testConnectionSuccess.booleanValue())
                            break;
                    }
                }
                JSONObject restAPIStatusObj = status.has("REST_API") ? status.getJSONObject("REST_API") : new JSONObject();
                JSONObject MSOLStatusObj = status.has("MSOL_SESSION") ? status.getJSONObject("MSOL_SESSION") : new JSONObject();
                JSONObject exchangeStatusObj = status.has("EXCHANGE_SESSION") ? status.getJSONObject("EXCHANGE_SESSION") : new JSONObject();
                // A session counts as working when its object has sSTATUS; a missing session
                // object counts as not working.
                Boolean restApiStatus = Boolean.valueOf(restAPIStatusObj.has("sSTATUS"));
                Boolean exchangeStatus = Boolean.valueOf(exchangeStatusObj.has("sSTATUS"));
                Boolean msolStatus = Boolean.valueOf(MSOLStatusObj.has("sSTATUS"));
                JSONArray errArray = new JSONArray();
                JSONArray moreDetail = new JSONArray();
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                String accountStatus = null;
                if (status.has("REST_API")) {
                    if (!restApiStatus.booleanValue()) {
                        JSONObject errorEntry = new JSONObject();
                        errorEntry.put("KEY", "o365.admin.office_365_stg.session_rest_api_status");
                        // A REST failure beside a working PowerShell session is reported as
                        // create_rest_application rather than the raw REST error.
                        if (!exchangeStatus.booleanValue() && !msolStatus.booleanValue()) {
                            errorEntry.put("VALUE", restAPIStatusObj.getString("eSTATUS"));
                        } else {
                            errorEntry.put("VALUE", "o365.admin.office_365_stgs.create_rest_application");
                        }
                        errArray.put(errorEntry);
                    } else {
                        accountStatus = restAPIStatusObj.getString("sSTATUS");
                    }
                }
                if (status.has("MSOL_SESSION")) {
                    if (!msolStatus.booleanValue()) {
                        JSONObject errorEntry = new JSONObject();
                        errorEntry.put("KEY", "o365.admin.office_365_stg.session_msol_status");
                        // With a newer MSOL module, an MSOL bad-password error while another
                        // session accepted the same sign-in is reported as
                        // install_correct_msol_version.
                        if (envDetails.has("MSOL_MODULE_VERSION") && envDetails.getDouble("MSOL_MODULE_VERSION") > 1.0D && (exchangeStatus.booleanValue() || restApiStatus.booleanValue()) && MSOLStatusObj
                                .optString("eSTATUS").equalsIgnoreCase("o365.admin.office_365_stgs.exception.invalid_username_password")) {
                            errorEntry.put("VALUE", "o365.admin.office_365_stgs.install_correct_msol_version");
                        } else {
                            errorEntry.put("VALUE", MSOLStatusObj.optString("eSTATUS"));
                        }
                        errArray.put(errorEntry);
                        moreDetail.put(errorEntry);
                    } else if (accountStatus == null) {
                        accountStatus = MSOLStatusObj.getString("sSTATUS");
                    }
                }
                if (status.has("EXCHANGE_SESSION") && !exchangeStatus.booleanValue()) {
                    JSONObject errorEntry = new JSONObject();
                    errorEntry.put("KEY", "o365.admin.office_365_stg.session_exchange_status");
                    errorEntry.put("VALUE", exchangeStatusObj.getString("eSTATUS"));
                    errArray.put(errorEntry);
                    moreDetail.put(errorEntry);
                }
                // eSTATUS is set only when no session worked, taking the first present error in
                // the order REST, MSOL, Exchange; any single working session makes the whole test
                // succeed.
                if (!restApiStatus.booleanValue() && !exchangeStatus.booleanValue() && !msolStatus.booleanValue()) {
                    if (status.has("REST_API")) {
                        status.put("eSTATUS", restAPIStatusObj.getString("eSTATUS"));
                    } else if (status.has("MSOL_SESSION")) {
                        status.put("eSTATUS", MSOLStatusObj.getString("eSTATUS"));
                    } else if (status.has("EXCHANGE_SESSION")) {
                        status.put("eSTATUS", exchangeStatusObj.getString("eSTATUS"));
                    } else {
                        status.put("eSTATUS", "o365.o365_settings.add_tenant.failed_all");
                    }
                } else {
                    status.put("sSTATUS", "o365.o365_settings.add_tenant.connection_established");
                }
                if (errArray.length() > 0)
                    status.put("MESSAGE_LIST", errArray);
                // STATUS stays null when no session produced a success key, which leaves the key
                // out of ACCOUNT_STATUS.
                accountStatusObj.put("STATUS", accountStatus);
                // A copy parsed from text, so its entries are new objects not shared with
                // MESSAGE_LIST, and the global-admin line added below appears only in
                // MORE_DETAILS.
                JSONArray moreDetails = new JSONArray(moreDetail.toString());
                if (errArray.length() > 0) {
                    // The global-admin answer is added to the details only when some session
                    // failed.
                    if (status.has("IS_GLOBAL_ADMIN")) {
                        moreDetails.put((new JSONObject()).put("KEY", "o365.admin.o365_settings.is_global_account").put("VALUE", status.getBoolean("IS_GLOBAL_ADMIN") ? rb.getString("o365.common.button.yes") : rb.getString("o365.common.button.no")));
                    }
                }
                accountStatusObj.put("MORE_DETAILS", moreDetails);
            } else {
                // Only the REST error is reported: the PowerShell tests were skipped, so there is
                // nothing else to merge.
                JSONArray errArray = new JSONArray();
                status.put("eSTATUS", restApiSessionStatus.getJSONObject("REST_API").optString("eSTATUS"));
                accountStatusObj.put("STATUS", restApiSessionStatus.getJSONObject("REST_API").optString("eSTATUS"));
                if (restApiSessionStatus.getJSONObject("REST_API").has("eSTATUS")) {
                    JSONObject errorEntry = new JSONObject();
                    errorEntry.put("KEY", "o365.admin.office_365_stg.session_rest_api_status");
                    errorEntry.put("VALUE", restApiSessionStatus.getJSONObject("REST_API").getString("eSTATUS"));
                    errArray.put(errorEntry);
                }
            }
            status.put("ACCOUNT_STATUS", accountStatusObj);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", e.getMessage());
        } finally {
            // Sessions of the temporary credential are destroyed whether the test passed or threw.
            if (tempCredential != null)
                tempCredential.destroyAllSessions();
            // A passing update that is not test-only clears the account's cached credentials, so
            // the next getCredential signs in with the new details.
            if (!status.has("eSTATUS") && accountDetails.optBoolean("IS_UPDATE") &&
                    !accountDetails.optBoolean("IS_TEST_CONNECTION_ONLY"))
                clearSessionCacheForAccount(Long.valueOf(accountDetails
                        .getLong("O365_ACCOUNT_ID")));
        }
        return status;
    }

    /**
     * Runs the REST test and reports REST_API with sSTATUS or the mapped error, plus
     * IS_GLOBAL_ADMIN when known. For an update the stored app status and account id are loaded
     * first, so a consented app can still answer the global-admin question when the user's own
     * REST sign-in fails.
     */
    public static JSONObject testRestApiSession(JSONObject accountDetails) {
        JSONObject status = new JSONObject();
        Boolean isGlobalAdmin = Boolean.valueOf(false);
        try {
            if (accountDetails.optBoolean("IS_UPDATE")) {
                // Matched on the exact sign-in name; when no row matches nothing is loaded and the
                // test runs without a known app status.
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), accountDetails.getString("ACCOUNT_NAME"), 0));
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row accRow = dataObject.getRow("O365AccountConfiguration");
                    accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
                    accountDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
                }
            }
            try {
                String msg = testRestAPIConnection(accountDetails);
                status.put("REST_API", (new JSONObject()).put("sSTATUS", msg));
                // Only the success key means global admin; not_global_admin leaves IS_GLOBAL_ADMIN
                // unset.
                if (msg.equalsIgnoreCase("o365.admin.office_365_stgs.success")) {
                    status.put("IS_GLOBAL_ADMIN", true);
                }

            } catch (MSRestAPIException e) {
                status.put("REST_API", getAccountCustomErrorMsg(e));
                if ("SUCCESS".equalsIgnoreCase(accountDetails.optString("AZURE_AD_APP_STATUS"))) {
                    isGlobalAdmin = MSRestAPIHandler.checkGlobalAdminWithApp(accountDetails);
                    status.put("IS_GLOBAL_ADMIN", isGlobalAdmin.booleanValue());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Fills USER_NAME and AZURE_ENVIRONMENT from the account fields and runs testAllSessions; any
     * exception, including the duplicate-tenant check for new accounts, becomes eSTATUS.
     */
    public static JSONObject testConnection(JSONObject accountDetails) throws Exception {
        JSONObject status = new JSONObject();
        try {
            if (!accountDetails.has("IS_UPDATE") || !accountDetails.getBoolean("IS_UPDATE"))
                isAccountAllowedToAdd(accountDetails);
            accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", accountDetails.get("PASSWORD"));
            accountDetails.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            status = testAllSessions(accountDetails);
        } catch (Exception e) {
            status.put("eSTATUS", e.getMessage());
        }
        return status;
    }

    public static boolean restApiAuthentication(JSONObject accountDetails) throws MSRestAPIException {
        return MSRestAPIAuthentication.authenticateUser(accountDetails, null);
    }

    /**
     * Returns true or throws: on failure the NativeException filled by the PowerShell layer is
     * thrown, so the caller gets its error details.
     */
    public static boolean psAuthentication(Properties credentials) throws NativeException {
        NativeException ne = new NativeException();
        boolean isAuthenticated = PSNativeHandler.authenticateOffice365User(credentials, ne);
        if (!isAuthenticated)
            throw ne;
        return isAuthenticated;
    }

    public static boolean authenticate(JSONObject accountDetails) throws Exception {
        boolean isAuthenticated = false;
        try {
            accountDetails.put("USER_NAME", accountDetails.get("USER_NAME") + "@" + accountDetails.get("HOST_NAME"));
            accountDetails.put("DOMAIN", accountDetails.get("HOST_NAME"));
            isAuthenticated = restApiAuthentication(accountDetails);
        } catch (MSRestAPIException me) {
            if (me.getStatusCode() != -1)
                throw me;
            Properties credentials = new Properties();
            credentials.put("USER_NAME", accountDetails.get("USER_NAME"));
            credentials.put("PASSWORD", accountDetails.get("PASSWORD"));
            credentials.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(accountDetails));
            isAuthenticated = psAuthentication(credentials);
        }
        return isAuthenticated;
    }

    public static JSONObject getAccountStatus(NativeException ne) {
        JSONObject status = new JSONObject();
        try {
            ne.getErrorMessage();
        } catch (Exception exception) {
        }
        return status;
    }

    public static JSONObject getAccountStatus(MSRestAPIException ex) {
        return new JSONObject();
    }

    /**
     * Checks whether the credential's user is a global admin by listing the members of the Company
     * Administrator role over an MSOL session and comparing email addresses with the sign-in name,
     * ignoring case. Returns the success key, module_not_found when the MSOL module is missing,
     * not_global_admin otherwise, or "" when anything throws, including a SEVERE PowerShell error.
     */
    public static String getAccountStatus(O365CredentialProvider.O365Credential credentials) {
        String accountStatus = "";
        try {
            NativeException nativeExeption = new NativeException();
            String[] columnList = {"EmailAddress"};
            String command = "$role = Get-MsolRole -RoleName 'Company Administrator';Get-MsolRoleMember -RoleObjectId $role.ObjectId -MemberObjectTypes 'user' -All|%{$_ | Add-Member NoteProperty ('EmailAddress') (\"'\"+$_.EmailAddress+\"'\") -Force; $_ | select EmailAddress}";
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
            List data = null;
            if (sessionInfo != null) {
                data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                logger.log(Level.INFO, "Executing global admin check" + sessionInfo);
            }
            logger.log(Level.INFO, "Is Valid Account data::" + data);
            boolean isGlobalAdmin = false;
            if (data != null && !data.isEmpty()) {
                String accountName = (String) credentials.getCreds().get("USER_NAME");
                for (int i = 0; i < data.size(); i++) {
                    if ((new JSONObject(data.get(i).toString())).getString("EmailAddress").equalsIgnoreCase(accountName.toLowerCase()))
                        isGlobalAdmin = true;
                }
            }
            // Except for the SEVERE case, which throws first, a non-admin result destroys the
            // credential's sessions after the error is classified.
            if (!isGlobalAdmin) {
                String severity = nativeExeption.getSeverityLevel("POWERSHELL");
                // The NoModule category is tested first, so a missing module is not reported as a
                // missing admin role.
                if (severity != null && nativeExeption.getErrorMessage().getString("CATEGORY").equalsIgnoreCase("NoModule")) {
                    accountStatus = "o365.admin.office_365_stgs.module_not_found";
                } else {
                    if (severity != null && severity.equals("SEVERE")) {
                        throw nativeExeption;
                    }
                    accountStatus = "o365.admin.office_365_stgs.not_global_admin";
                }
                credentials.destroyAllSessions();
            } else {
                accountStatus = "o365.admin.office_365_stgs.success";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return accountStatus;
    }

    /**
     * Reports whether the sign-in user has strong authentication requirements by reading them over
     * an MSOL session. optString never returns null, so any returned row yields true; no session,
     * no rows or an error yield false.
     */
    public static Boolean getMFAStatus(O365CredentialProvider.O365Credential credentials) {
        try {
            NativeException nativeExeption = new NativeException();
            String[] columnList = {"State", "ExtensionData"};
            // The user name is passed as a quoted PowerShell literal so it cannot inject commands
            String command = "$mfaStatus=Get-MsolUser -UserPrincipalName '" + String.valueOf(credentials.getUsername()).replace("'", "''") + "'|Select -ExpandProperty StrongAuthenticationRequirements;$mfaStatus";
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
            List data = null;
            if (sessionInfo != null) {
                data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                logger.log(Level.INFO, "Executing MFA account status check" + sessionInfo);
                if (data != null && !data.isEmpty())
                    for (int i = 0; i < data.size(); i++) {
                        if ((new JSONObject(data.get(i).toString())).optString("State") != null)
                            return true;
                    }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    public static boolean isAccountAllowedToAdd(JSONObject accountDetails) throws Exception {
        String accountName = accountDetails.getString("O365_ACCOUNT");
        JSONArray accounts = getAccounts(null);
        if (accounts != null)
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                // A sign-in name without @ is compared whole, since indexOf gives -1 and
                // substring(0) keeps the full text.
                String username = account.optString(ACCOUNT_NAME);
                if (accountName.equalsIgnoreCase(account.getString(O365_ACCOUNT)) ||
                        accountName.equalsIgnoreCase(username.substring(username.indexOf("@") + 1)))
                    throw new Exception("o365.admin.office_365_stgs.account_already_exist");
            }
        return true;
    }

    public static JSONObject getInternetStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("HAS_INTERNET_CONNECTION", Boolean.valueOf(com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Tells which PowerShell modules a report needs from the name of its listener class; the
     * object is empty when the report id is unknown.
     */
    public static JSONObject getMsolModuleStatus(JSONObject module) {
        JSONObject status = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), Long.valueOf(module.getLong("REPORT_ID")), 0);
            DataObject obj = CommonUtil.getPersistence().get("O365Reports", c);
            if (!obj.isEmpty()) {
                Row repRow = obj.getFirstRow("O365Reports");
                String listenerClass = (String) repRow.get("CLASS_NAME");
                Boolean requiresMsolModule = Boolean.valueOf(false);
                Boolean requiresAzureADModule = Boolean.valueOf(false);
                Boolean requiresSkypeModule = Boolean.valueOf(false);
                // These are substring tests, so a class name holding several markers sets several
                // flags.
                if (listenerClass.contains("MSOnlineListener"))
                    requiresMsolModule = Boolean.valueOf(true);
                if (listenerClass.contains("AzureADListener"))
                    requiresAzureADModule = Boolean.valueOf(true);
                if (listenerClass.contains("SkypeListener"))
                    requiresSkypeModule = Boolean.valueOf(true);
                status.put("REQUIRES_MSOL_MODULE", requiresMsolModule);
                status.put("REQUIRES_AZUREAD_MODULE", requiresAzureADModule);
                status.put("REQUIRES_SKYPE_MODULE", requiresSkypeModule);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Runs the install-requirements check once and caches its outcome: .NET 4 or later, PowerShell
     * 3 or later, which modules are present and usable, the product's bitness, the sign-in
     * assistant and the MSOL version. The first test outside the lock returns the cached object
     * without locking; the second inside it stops two threads from both running the check.
     */
    public static JSONObject getEnvironmentDetails() {
        try {
            if (envDetails != null)
                return envDetails;

            synchronized (ENV_DETAILS_LOCK) {
                if (envDetails == null) {
                    JSONObject envDetailsTemp = new JSONObject();
                    List data = PSNativeHandler.checkInstallRequirements();
                    // When the check returns no rows the cached object stays empty for good, and
                    // later getBoolean calls on it throw JSONException.
                    if (!data.isEmpty()) {
                        final String valueString = data.get(0).toString();
                        JSONObject obtainedDetails = new JSONObject(valueString);
                        // Only the first character of the version is read, for example 4.8 gives
                        // 4, which passes.
                        envDetailsTemp.put("HAS_REQUIRED_DOT_NET", Boolean.valueOf((Long.parseLong(obtainedDetails.getString("dotNetVersion").substring(0, 1)) >= 4L)));
                        // PSVersion must parse as a whole number, for example 5 gives true.
                        envDetailsTemp.put("HAS_REQUIRED_PSVERSION", Boolean.valueOf((Long.parseLong(obtainedDetails.getString("PSVersion")) >= 3L)));
                        envDetailsTemp.put("HAS_MSOL_MODULE", (obtainedDetails.has("hasMsolModule") && obtainedDetails.getBoolean("hasMsolModule")) ? Boolean.valueOf(true) : Boolean.valueOf(false));
                        envDetailsTemp.put("HAS_SKYPE_MODULE", (obtainedDetails.has("hasSkypeModule") && obtainedDetails.getBoolean("hasSkypeModule") && PSNativeHandler.canUseSkypeModule()) ? Boolean.valueOf(true) : Boolean.valueOf(false));
                        envDetailsTemp.put("HAS_AZUREAD_MODULE", (obtainedDetails.has("hasAzureADModule") && obtainedDetails.getBoolean("hasAzureADModule") && PSNativeHandler.canUseAzureADModule()) ? Boolean.valueOf(true) : Boolean.valueOf(false));
                        // Bitness comes from the product build, not from the check's output.
                        envDetailsTemp.put("IS_32_BIT_PRODUCT", ProductHandler.BUILD_ARCHITECTURE.equalsIgnoreCase("32"));
                        envDetailsTemp.put("HAS_SIGNIN_ASSISTANT", Boolean.valueOf(obtainedDetails.getBoolean("hasSignInAssistant")));
                        // MSOL_MODULE_VERSION is left out when msolVersion is missing, because put
                        // with null removes the key; testAllSessions tests has() before reading
                        // it.
                        envDetailsTemp.put("MSOL_MODULE_VERSION", (obtainedDetails.has("msolVersion")) ? Double.valueOf(obtainedDetails.getString("msolVersion")) :
                                null);
                    }
                    envDetails = envDetailsTemp;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, "Office365Handler::getEnvironmentDetails() -> envDetails = " + envDetails, e);
        }
        return envDetails;
    }

    public static JSONObject refreshAccount(Long accountId) throws Exception {
        return refreshAccount(accountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Refuses to refresh while reports for the account are running, logging which ones. Otherwise
     * it re-tests the stored details as a refresh, which saves them even when the test reports an
     * error, restarts post-configuration, and regenerates REST API reports when the app is
     * consented.
     */
    public static JSONObject refreshAccount(Long accountId, ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        if (AbstractListener.isReportsRunningForAccount(accountId)) {
            logger.info(AbstractListener.getRunningReportString());
            O365CredentialProvider.logSessionInfo(true);
            status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
        } else {
            // The stored row includes PASSWORD, which the session tests need; IS_UPDATE skips the
            // duplicate-tenant check.
            JSONObject accountDetails = getAccountDetails(accountId).put("IS_UPDATE", true);
            accountDetails.put("IS_REFRESH_ACCOUNT", true);
            status = updateAccount(accountDetails);
            new PostConfiguration(accountDetails);
            if (!status.has("eSTATUS"))
                status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_successfully"));
            if ("SUCCESS".equalsIgnoreCase(accountDetails.optString("AZURE_AD_APP_STATUS")))
                ReportHandler.generateRestAPIReports(accountId);
        }
        return status;
    }

    /**
     * Reads whether unified audit log ingestion is on through an Exchange session. Returns true
     * when no session or no row is available; a SEVERE PowerShell error becomes an Exception
     * carrying the native message, and credential errors from getCredential propagate.
     */
    public static boolean isUnifiedAuditLogEnabled(Long accountId) throws Exception {
        Boolean auditEnabled = Boolean.valueOf(true);
        try {
            String command = "Get-AdminAuditLogConfig|select UnifiedAuditLogIngestionEnabled";
            O365CredentialProvider.O365Credential credentials = getCredential(accountId);
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            if (sessionInfo != null) {
                List data = PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, sessionInfo, new NativeException());
                if (data != null && !data.isEmpty()) {
                    final JSONObject auditObj = new JSONObject(data.get(0).toString());
                    auditEnabled = Boolean.valueOf(auditObj.getBoolean("UnifiedAuditLogIngestionEnabled"));
                }
            }
        } catch (NativeException ne) {
            String severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
            }
        } catch (JSONException jsonException) {
            logger.log(Level.INFO, jsonException.getMessage(), jsonException);
        }
        return auditEnabled.booleanValue();
    }

    public static JSONObject checkAndEnableUnifiedAuditLog(final Long o365AccountId) {
        return checkAndEnableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Starts enabling unified audit log and mailbox auditing on a new thread and returns at once
     * with a triggered message; the outcome is only logged by those methods.
     */
    public static JSONObject checkAndEnableUnifiedAuditLog(final Long o365AccountId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            (new Thread(new Runnable() {
                public void run() {
                    // Ingestion is enabled before mailbox auditing, one after the other on this
                    // thread.
                    Office365Handler.enableUnifiedAuditLog(o365AccountId);
                    Office365Handler.enableMailBoxAudit(o365AccountId);
                }
            })).start();
            status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_triggered"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    public static JSONObject enableUnifiedAuditLog(Long o365AccountId) {
        return enableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Turns on unified audit log ingestion only if it is off and reads the setting back in the
     * same script. A SEVERE error or a read-back of false returns the failure message; otherwise
     * the enabled message is returned.
     */
    public static JSONObject enableUnifiedAuditLog(Long o365AccountId, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            String command = "$aalc=get-AdminAuditLogConfig; if($aalc.UnifiedAuditLogIngestionEnabled -eq $false){Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True; $aalc  = Get-AdminAuditLogConfig; };$aalc|select UnifiedAuditLogIngestionEnabled;";
            NativeException ne = new NativeException();
            O365CredentialProvider.O365Credential credentials = getCredential(o365AccountId);
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            List result = null;
            if (sessionInfo != null)
                result = PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, sessionInfo, ne);
            // The failure status is set before the throw so that the catch below returns it.
            String severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
                throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
            }
            if (result != null && !result.isEmpty()) {
                final JSONObject auditObj = new JSONObject(result.get(0).toString());
                if (!auditObj.getBoolean("UnifiedAuditLogIngestionEnabled")) {
                    status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
                    return status;
                }
            }
            status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enabled"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Turns on audit ingestion and sets auditing with fixed owner, admin and delegate actions on
     * every mailbox in one Exchange script; failures, including a missing session, are only
     * logged.
     */
    public static void enableMailBoxAudit(Long o365AccountId) {
        try {
            String command = "Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;Get-Mailbox -ResultSize unlimited |Set-Mailbox -AuditEnabled $true -AuditOwner Create,HardDelete,MailboxLogin,Move,MoveToDeletedItems,SoftDelete,Update -AuditAdmin   Copy, Create, FolderBind, HardDelete, MessageBind, Move, MoveToDeletedItems, SendAs, SendOnBehalf, SoftDelete, Update -AuditDelegate Create, FolderBind, SendAs, SendOnBehalf, SoftDelete, HardDelete, Update, Move, MoveToDeletedItems;";
            NativeException ne = new NativeException();
            O365CredentialProvider.O365Credential credentials = getCredential(o365AccountId);
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            if (sessionInfo == null)
                throw new Exception("Session unavailable");
            PSNativeHandler.execExchangeCommandSyncHashtable(command, new String[0], sessionInfo, ne);
            String severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE"))
                throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Prepares the Exchange address settings for the accounts the signed-in user sees: a picker
     * list, a map from account id as text to its address with the default filling blanks, and the
     * default account as SELECTED_ACCOUNT when one is flagged.
     */
    public static JSONObject getURISettings() throws Exception {
        JSONObject retObj = new JSONObject();
        JSONObject o365AccountURI = new JSONObject();
        JSONArray o365Accounts = new JSONArray();
        JSONArray tempArr = getAccounts();
        for (int i = 0; tempArr != null && i < tempArr.length(); i++) {
            JSONObject tempObj = tempArr.getJSONObject(i);
            if (tempObj.has("O365_ACCOUNT_ID")) {
                JSONObject account = new JSONObject();
                account.put("CLIENT_VALUE", tempObj.getString(O365_ACCOUNT));
                account.put("SERVER_VALUE", tempObj.getLong("O365_ACCOUNT_ID"));
                if (tempObj.has("EXCHANGE_URI") && !tempObj.getString("EXCHANGE_URI").isEmpty() && !tempObj.getString("EXCHANGE_URI").trim().equalsIgnoreCase("null")) {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), tempObj.getString("EXCHANGE_URI"));
                } else {
                    o365AccountURI.put(tempObj.get("O365_ACCOUNT_ID").toString(), "https://outlook.office365.com/powershell-liveid/");
                }
                o365Accounts.put(account);
                if (tempObj.getBoolean("IS_DEFAULT_ACCOUNT")) {
                    retObj.put("SELECTED_ACCOUNT", tempObj.getLong("O365_ACCOUNT_ID"));
                }
            }
        }
        retObj.put("O365_ACCOUNTS", o365Accounts);
        retObj.put("O365_ACCOUNT_URI", o365AccountURI);
        return retObj;
    }

    /**
     * Completes the request with every stored column it lacks, PASSWORD among them, so
     * updateAccount tests and saves full details while only the given fields change.
     */
    public static JSONObject updateURISettings(JSONObject accountDetails) throws Exception {
        Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), Long.valueOf(accountDetails.getLong(O365_ACCOUNT_ID)), 0);
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
        List<String> columns = accRow.getColumns();
        for (String column : columns) {
            if (!accountDetails.has(column))
                accountDetails.put(column, accRow.get(column));
        }
        return updateAccount(accountDetails);
    }

    public static JSONObject getSystemDetails() {
        return ProductHandler.getSystemRequirementStatus();
    }

    /**
     * Maps a REST sign-in error to a message key and REASONS hints, starting from the exception's
     * custom message. The fragments are lower case and contains is case-sensitive, so only
     * lower-case text in the message matches. interaction_required or aadsts50076 set IS_MFA,
     * which testAllSessions reads to skip the PowerShell tests.
     */
    public static JSONObject getAccountCustomErrorMsg(MSRestAPIException ex) {
        JSONObject statusReasons = new JSONObject();
        try {
            String message = ex.getErrorMessage();
            statusReasons.put("eSTATUS", ex.getCustomMessage());
            if (message.contains("aadsts90038") || message.contains("aadsts900383")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.incorrect_environment");
                statusReasons.put("REASONS", (new JSONArray()).put("AZURE_ENV"));
            } else if (message.contains("aadsts90002")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.tenant_not_found");
                statusReasons.put("REASONS", (new JSONArray()).put("AZURE_ENV"));
            } else if (!message.contains("interaction_required") && !message.contains("aadsts50076")) {
                if (message.contains("noroutetohostexception") || message.contains("unknownhostexception")) {
                    // Unreachable or unknown hosts point to proxy settings; certificate failures
                    // point to the environment.
                    statusReasons.put("eSTATUS", "o365.admin.office_365_settings.internet_connection_check");
                    statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
                } else if (message.contains("socketexception") || message.contains("unexpected end of file from server")) {
                    statusReasons.put("eSTATUS", "o365.admin.office_365_settings.rest_api_fail");
                    statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
                } else if (message.contains("sslhandshakeexception") || message.contains("unable to find valid certification path")) {
                    statusReasons.put("eSTATUS", "o365.admin.office_365_settings.rest_api_fail");
                    statusReasons.put("REASONS", (new JSONArray()).put("AZURE_ENV"));
                } else {
                    statusReasons.put("REASONS", (new JSONArray()).put("AZURE_ENV"));
                }
            } else {
                statusReasons.put("eSTATUS", "o365.admin.o365_settings.mfa_account_err");
                statusReasons.put("IS_MFA", true);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return statusReasons;
    }

    /**
     * Maps a PowerShell error object (CATEGORY, ERROR_CODE, UNMODIFIED_ERROR_MSG) to a message key
     * by testing the message, the error code and the category, ignoring case; the first match
     * wins, so the order decides between overlapping texts. No match, or a missing field, leaves
     * the object empty.
     */
    public static JSONObject getAccountCustomErrorMsg(JSONObject errorObject) {
        JSONObject statusReasons = new JSONObject();
        if (errorObject == null) {
            logger.log(Level.INFO, "input errorObject null.. No error messages found");
            return statusReasons;
        }
        try {
            String category = (String) errorObject.get("CATEGORY");
            String fqid = (String) errorObject.get("ERROR_CODE");
            String error = (String) errorObject.get("UNMODIFIED_ERROR_MSG");
            // Reaching the connection limit is treated as a working session: sSTATUS SUCCESS.
            if (error.toLowerCase().contains("fail to create a runspace because you have exceeded the maximum number of connections allowed")) {
                statusReasons.put("sSTATUS", "SUCCESS");
            } else if (error.toLowerCase().contains("could not load file or assembly")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.install_correct_msol_version");
            } else if (error.toLowerCase().contains("incorrect") || fqid.contains("0x80048821") || error.toLowerCase().contains("bad username or password")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_username_password");
            } else if (error.toLowerCase().contains("unable to authenticate")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.check_username_format");
                statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
            } else if (error.toLowerCase().contains("blocked")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.account_blocked");
            } else if (error.toLowerCase().contains("password must be changed")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.change_password");
            } else if (error.toLowerCase().contains("credentials could not be authenticated")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.multi_factor_auth");
            } else if (fqid.toLowerCase().contains("accessdenied") || error.toLowerCase().contains("access denied") || error.toLowerCase().contains("access is denied")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.access_denied");
            } else if (error.toLowerCase().contains("password expired")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.password_expired");
            } else if (error.toLowerCase().contains("logon failure") || error.toLowerCase().contains("unknown username") || error.toLowerCase().contains("bad password")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.logon_failure");
            } else if (error.toLowerCase().contains("your request is too frequent")) {
                statusReasons.put("eSTATUS", "o365.native.exception.too_frequent");
            } else if (error.toLowerCase().contains("hostname could not be parsed") || fqid.toLowerCase().contains("computernotfound") || error.toLowerCase().contains("server name cannot be resolved")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.account_computer_not_found");
                statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING").put("EXCHANGE_URI"));
            } else if (fqid.toLowerCase().contains("winrmoperationtimeout")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_timeout");
                statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
            } else if (fqid.toLowerCase().contains("pssessionopenfailed") || category.toLowerCase().contains("openerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.open_error");
                statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
            } else if (category.toLowerCase().contains("invaliddata")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_data");
            } else if (category.toLowerCase().contains("permissiondenied")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.permission_denied");
            } else if (category.toLowerCase().contains("connectionerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.connection_error");
                statusReasons.put("REASONS", (new JSONArray()).put("PROXY_SETTING"));
            } else if (category.toLowerCase().contains("authenticationerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.authentication_error");
            } else if (category.toLowerCase().contains("invalidargument")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_argument");
            } else if (category.toLowerCase().contains("invalidoperation")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_operation");
            } else if (category.toLowerCase().contains("invalidresult")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_result");
            } else if (category.toLowerCase().contains("invalidtype")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.invalid_type");
            } else if (category.toLowerCase().contains("notenabled")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_enabled");
            } else if (category.toLowerCase().contains("notimplemented")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_implemented");
            } else if (category.toLowerCase().contains("notinstalled")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_installed");
            } else if (category.toLowerCase().contains("notspecified")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.not_specified");
            } else if (category.toLowerCase().contains("objectnotfound")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.object_not_found");
            } else if (category.toLowerCase().contains("operationstopped")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_stopped");
            } else if (category.toLowerCase().contains("operationtimeout")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.operation_timeout");
            } else if (category.toLowerCase().contains("protocolerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.protocol_error");
            } else if (category.toLowerCase().contains("readerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.read_error");
            } else if (category.toLowerCase().contains("resourcebusy")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_busy");
            } else if (category.toLowerCase().contains("resourceexists")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_exists");
            } else if (category.toLowerCase().contains("resourceunavailable")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.resource_unavailable");
            } else if (category.toLowerCase().contains("securityerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.security_error");
            } else if (category.toLowerCase().contains("syntaxerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.syntax_error");
            } else if (category.toLowerCase().contains("parsererror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.parser_error");
            } else if (category.toLowerCase().contains("metadataerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.meta_data_error");
            } else if (category.toLowerCase().contains("limitsexceeded")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.limits_exceeded");
            } else if (category.toLowerCase().contains("closeerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.close_error");
            } else if (category.toLowerCase().contains("deadlockdetected")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.dead_lock_detected");
            } else if (category.toLowerCase().contains("deviceerror")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.device_error");
            } else if (category.toLowerCase().contains("fromstderr")) {
                statusReasons.put("eSTATUS", "o365.admin.office_365_stgs.exception.from_std_err");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return statusReasons;
    }

    /**
     * Reads the tenant's domains in Graph form (id, authenticationType, isVerified, isInitial).
     * When the REST API fails it falls back to Get-MsolDomain through the default admin's
     * credential, and if that gives nothing, to Exchange's Get-AcceptedDomain. Errors in the MSOL
     * fallback are logged; errors in the Exchange fallback propagate.
     */
    public static JSONArray getDomains(JSONObject accountDetails) throws Exception {
        JSONArray domains = null;
        try {
            domains = MSRestAPIHandler.getDomains(accountDetails, false);
        } catch (MSRestAPIException e) {
            NativeException nativeExeption = new NativeException();
            O365CredentialProvider.O365Credential credentials = getCredential(Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID")), RoleHandler.getDefaultAdminUserId());
            String[] columnList = {"Name", "Status", "Authentication", "IsInitial", "passwordwdPolicy"};
            // For verified managed domains the script attaches the password policy's validity
            // period and notification days as passwordPolicy; other domains get null.
            String command = "Get-MsolDomain |%{$pwdPol = $null;if($_.status -eq 'Verified' -and $_.Authentication -eq 'Managed'){$pwdPol = New-Object -TypeName psobject;if($_.RootDomain -eq $null){$Id=$_.name;}else{$Id=$_.RootDomain;}$pol = Get-MsolPasswordPolicy -DomainName $Id;$pwdPol|Add-Member -MemberType NoteProperty -Name \"validityPeriod\" -Value $pol.validityperiod;$pwdPol|Add-Member -MemberType NoteProperty -Name \"notificationDays\" -Value $pol.NotificationDays;} $_| Add-Member -Name \"passwordPolicy\" -Value $pwdPol -MemberType NoteProperty;$_|fl}";
            try {
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
                List data = null;
                if (sessionInfo != null) {
                    data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                }
                // domains becomes an empty array even when no MSOL session was obtained, which
                // sends control to the Exchange fallback below.
                domains = new JSONArray();
                if (data != null && !data.isEmpty())
                    for (int i = 0; i < data.size(); i++) {
                        // MSOL rows are renamed to the Graph keys, for example Name x.com with
                        // Status Verified becomes id x.com with isVerified true.
                        JSONObject domain = new JSONObject(data.get(i).toString());
                        domain.put("id", domain.get("Name"));
                        domain.put("authenticationType", domain.get("Authentication"));
                        if (domain.optString("Status").equalsIgnoreCase("Verified")) {
                            domain.put("isVerified", true);
                        } else {
                            domain.put("isVerified", false);
                        }
                        domain.put("isInitial", domain.optBoolean("IsInitial"));
                        domains.put(domain);
                    }
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            // Accepted domains carry no status or authentication, so each is treated as verified
            // with authentication shown as -.
            if (domains == null || domains.length() == 0) {
                columnList = new String[]{"DomainName", "InitialDomain"};
                command = "Get-AcceptedDomain";
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
                List data = null;
                if (sessionInfo != null)
                    data = PSNativeHandler.execExchangeCommandSyncList(command, columnList, sessionInfo, nativeExeption);
                domains = new JSONArray();
                if (data != null && !data.isEmpty())
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject domain = new JSONObject(data.get(i).toString());
                        domain.put("id", domain.get("DomainName"));
                        domain.put("authenticationType", "-");
                        domain.put("isVerified", true);
                        domain.put("isInitial", domain.optBoolean("InitialDomain"));
                        domains.put(domain);
                    }
            }
        }
        return domains;
    }

    /**
     * Refreshes the domains of every stored account, licensed or not.
     */
    public static void updateDomains() {
        updateDomains((JSONArray) null);
    }

    /**
     * getAccountDetails(Long) returns a JSONObject, so this resolves to the single-account
     * overload below.
     */
    public static void updateDomains(Long accountId) {
        updateDomains(getAccountDetails(accountId));
    }

    /**
     * Each account is refreshed as the default admin user, with USER_NAME copied from its sign-in
     * name. An exception while preparing an account ends the loop; failures inside the per-account
     * update are caught there.
     */
    public static void updateDomains(JSONArray accounts) {
        try {
            if (accounts == null)
                accounts = getAccountDetails();
            Long userId = RoleHandler.getDefaultAdminUserId();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                account.put("USER_NAME", account.getString("ACCOUNT_NAME"));
                account.put("USER_ID", userId);
                updateDomains(account);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Re-tests each account's sessions as a test-only update and stores the outcome as
     * ACCOUNT_STATUS text; for consented apps it also makes sure the application still has its
     * role. Each account has its own try, so one failure does not stop the others.
     */
    public static void updateAccountStatus(JSONArray accounts) {
        if (accounts == null) {
            return;
        }
        for (int i = 0; i < accounts.length(); i++) {
            try {
                JSONObject account = accounts.getJSONObject(i);
                // Putting null removes the old ACCOUNT_STATUS from the working object before the
                // test.
                account.put("ACCOUNT_STATUS", (String) null);
                account.put("USER_NAME", account.get(ACCOUNT_NAME));
                account.put("PASSWORD", account.get(PASSWORD));
                account.put("AZURE_ENVIRONMENT", getOptAzureEnvironment(account));
                account.put("IS_UPDATE", true);
                // A test-only call stops merging at the first working PowerShell session and does
                // not clear cached credentials.
                account.put("IS_TEST_CONNECTION_ONLY", true);
                JSONObject status = testAllSessions(account);
                DataObject dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), account.get("O365_ACCOUNT_ID"), 0));
                Row row = dO.getFirstRow("O365AccountConfiguration");
                // optString stores the JSON text of the ACCOUNT_STATUS object, or "" when the test
                // failed before building it.
                row.set("ACCOUNT_STATUS", status.optString("ACCOUNT_STATUS", ""));
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
                // getString throws for an account without AZURE_AD_APP_STATUS; the status above is
                // already saved by then.
                if ("SUCCESS".equals(account.getString("AZURE_AD_APP_STATUS"))) {
                    dO = CommonUtil.getPersistenceLite().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), Long.valueOf(account.getLong("O365_ACCOUNT_ID")), 0));
                    MSRestAPIHandler.checkAndAddRoleToApplication((String) dO.getFirstRow("O365RestApiDetails").get("APPLICATION_NAME"), (String) dO.getFirstRow("O365RestApiDetails").get("APPLICATION_OBJECT_ID"), account);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Upserts the tenant's domains into O365Domains, deletes stored domains the tenant no longer
     * reports, sets IS_FEDERATED_DOMAIN from the domain of the account's sign-in name, and writes
     * the tenant's onmicrosoft.com domain into accountDetails as TENANT, where addAccount looks
     * for it.
     */
    public static void updateDomains(JSONObject accountDetails) {
        try {
            Long accountId = Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID"));
            String account = accountDetails.getString(ACCOUNT_NAME);
            int index = account.indexOf("@");
            account = account.substring(index + 1);
            Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
            DataObject domainsDO = CommonUtil.getPersistenceLite().get("O365Domains", c);
            JSONArray domains = getDomains(accountDetails);
            List<String> domainList = new ArrayList<String>();
            String tenant = null;
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                // Stored names are matched ignoring case, so a change only in case updates the row
                // instead of adding another.
                Row r = domainsDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), 0, false));
                // Example: x.onmicrosoft.com qualifies, x.mail.onmicrosoft.com does not; with
                // several qualifying domains the last one seen wins.
                if (domain.optString("id").contains(".onmicrosoft.com") && !domain.optString("id").contains(".mail.onmicrosoft.com") && domain.optBoolean("isVerified", true))
                    tenant = domain.getString("id");
                if (r != null) {
                    r.set("DOMAIN_NAME", domain.get("id"));
                    r.set("DOMAIN_DN", domain.get("id"));
                    r.set("AUTHENTICATION", domain.get("authenticationType"));
                    r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
                    r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
                    r.set("PWD_POLICY", domain.opt("passwordPolicy"));
                    r.set("O365_ACCOUNT_ID", accountId);
                    domainsDO.updateRow(r);
                } else {
                    r = new Row("O365Domains");
                    r.set("DOMAIN_NAME", domain.get("id"));
                    r.set("DOMAIN_DN", domain.get("id"));
                    r.set("AUTHENTICATION", domain.get("authenticationType"));
                    r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
                    r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
                    r.set("PWD_POLICY", domain.opt("passwordPolicy"));
                    r.set("O365_ACCOUNT_ID", accountId);
                    domainsDO.addRow(r);
                }
                try {
                    if (account.equalsIgnoreCase(domain.getString("id"))) {
                        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
                        Row row = dataObject.getFirstRow("O365AccountConfiguration");
                        row.set("IS_FEDERATED_DOMAIN", Boolean.valueOf(domain.getString("authenticationType").equalsIgnoreCase("Federated")));
                        dataObject.updateRow(row);
                        CommonUtil.getPersistenceLite().update(dataObject);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception ", e);
                }
                domainList.add(domain.getString("id"));
            }
            // TENANT is null when no qualifying domain was seen, and put with null then removes
            // any earlier TENANT.
            accountDetails.put("TENANT", tenant);
            // Rows of this account whose names were not returned are deleted in memory and removed
            // by the update that follows.
            domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]), 9)));
            CommonUtil.getPersistenceLite().update(domainsDO);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Writes the tenant's domains (Graph domain objects: id, authenticationType, isVerified,
     * isInitial, passwordPolicy) into O365Domains for the account, and removes the account's
     * domains that are no longer among them.
     */
    public static void addOrUpdateDomains(JSONArray domains, Long accountId) throws Exception {
        // Follows the same rules as updateDomains(JSONObject), but with the domains given, no
        // TENANT or federation handling, and errors thrown to the caller.
        Criteria c = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, 0);
        DataObject domainsDO = CommonUtil.getPersistenceLite().get("O365Domains", c);
        List<String> domainList = new ArrayList<String>();
        for (int i = 0; i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            Row r = domainsDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), 0, false));
            boolean isNew = r == null;
            if (isNew) {
                r = new Row("O365Domains");
            }
            r.set("DOMAIN_NAME", domain.get("id"));
            r.set("DOMAIN_DN", domain.get("id"));
            // A missing authenticationType is stored as -.
            r.set("AUTHENTICATION", domain.optString("authenticationType", "-"));
            r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
            r.set("IS_INITIAL", Boolean.valueOf(domain.optBoolean("isInitial")));
            r.set("PWD_POLICY", domain.opt("passwordPolicy"));
            r.set("O365_ACCOUNT_ID", accountId);
            if (isNew) {
                domainsDO.addRow(r);
            } else {
                domainsDO.updateRow(r);
            }
            domainList.add(domain.getString("id"));
        }
        // An empty input skips the deletion, so existing rows stay rather than being wiped.
        if (!domainList.isEmpty()) {
            domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]), 9)));
        }
        CommonUtil.getPersistenceLite().update(domainsDO);
    }

    /**
     * Adds the tenant configured through its Azure AD application: the account (tenant = the
     * initial domain of TENANT_INFO.DOMAINS, in ENVIRONMENT), its application (APP: the Graph
     * application object with APPLICATION_SECRET, CONSENT_STATUS and CERTIFICATE from
     * CertificateUtil) and its domains. Returns SUCCESS, or the message key of the failure.
     */
    public static String addTenantAndApp(JSONObject configDetails) throws Exception {
        JSONObject tenantInfo = configDetails.getJSONObject("TENANT_INFO");
        JSONArray domains = tenantInfo.optJSONArray("DOMAINS");
        String tenant = null;
        // An isInitial domain always wins, even over an earlier pick; without one, the first
        // onmicrosoft.com domain that is not a mail subdomain is used. Example: a.com,
        // x.onmicrosoft.com and x.mail.onmicrosoft.com with none initial give x.onmicrosoft.com.
        for (int i = 0; domains != null && i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            if (domain.optBoolean("isInitial") || (tenant == null && domain.optString("id").endsWith(".onmicrosoft.com") && !domain.optString("id").contains(".mail.onmicrosoft.com"))) {
                tenant = domain.getString("id");
            }
        }
        if (tenant == null) {
            return "aad.config.manual.get_tenant_info_failed";
        }
        // The duplicate test ignores case, as getAccountId does.
        if (getAccountId(tenant) != null) {
            return "aad.config.error.duplicate_tenant";
        }
        JSONObject app = configDetails.getJSONObject("APP");
        // A consented app makes both the account and the application status SUCCESS; otherwise
        // both start as CREATED.
        boolean consented = "SUCCESS".equalsIgnoreCase(app.optString("CONSENT_STATUS"));
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row accRow = new Row(O365_ACCOUNT_CONFIGURATION);
        accRow.set(O365_ACCOUNT, tenant);
        accRow.set(AZURE_ENVIRONMENT, configDetails.optString("ENVIRONMENT", DEFAULT_AZURE_ENVIRONMENT));
        accRow.set("AZURE_AD_APP_STATUS", consented ? "SUCCESS" : "CREATED");
        accRow.set("REST_API_AUTH_ENABLED", Boolean.FALSE);
        // The new account becomes default when no account is flagged default and none is licensed.
        accRow.set("IS_DEFAULT_ACCOUNT", Boolean.valueOf(getDefaultAccountId() == null));
        accRow.set("ACCOUNT_STATUS", new JSONObject().put("SUCCESS", true).toString());
        // the service account that the CREATE_SERVICE_ACCOUNT stage made signs the tenant's sessions in
        accRow.set(ACCOUNT_NAME, tenantInfo.optString("SERVICE_ACCOUNT", null));
        accRow.set(PASSWORD, tenantInfo.optString("SERVICE_ACCOUNT_PWD", null));
        dObj.addRow(accRow);
        // The account is written first; its O365_ACCOUNT_ID is then read from the row for the
        // application and domain rows.
        CommonUtil.getPersistence().update(dObj);
        Long accountId = (Long) accRow.get(O365_ACCOUNT_ID);

        DataObject appObj = new WritableDataObject();
        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accountId);
        appRow.set("APPLICATION_NAME", app.opt("displayName"));
        // The application's object id is taken from id, else objectId, else null.
        appRow.set("APPLICATION_OBJECT_ID", app.optString("id", app.optString("objectId", null)));
        appRow.set("APPLICATION_ID", app.getString("appId"));
        appRow.set("APPLICATION_SECRET", app.optString("APPLICATION_SECRET", null));
        appRow.set("APPLICATION_URI", app.optString("identifierUris"));
        appRow.set("APPLICATION_REPLY_URLS", app.optString("replyUrls"));
        appRow.set("APPLICATION_STATUS", consented ? "SUCCESS" : "CREATED");
        JSONObject certificate = app.optJSONObject("CERTIFICATE");
        if (certificate != null) {
            appRow.set("APPLICATION_CERTIFICATE", certificate.optString("KEYSTORE_ENCODED", null));
            appRow.set("APPLICATION_CERTIFICATE_PWD", certificate.optString("KEYSTORE_PASSWORD", null));
            appRow.set("APPLICATION_CERTIFICATE_THUMBPRINT", certificate.optString("THUMBPRINT", null));
        }
        // The stored copy of the application drops the secret and the certificate, which are kept
        // only in their own columns.
        JSONObject appProperties = new JSONObject(app.toString());
        appProperties.remove("APPLICATION_SECRET");
        appProperties.remove("CERTIFICATE");
        appRow.set("APPLICATION_PROPERTIES", appProperties.toString());
        appRow.set("EXTENDED_PROPERTIES", new JSONObject().put("VERSION", 3).toString());
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);
        // domains is never null here, because a null list leaves tenant null and the method has
        // already returned.
        if (domains != null) {
            addOrUpdateDomains(domains, accountId);
        }
        configDetails.put("O365_ACCOUNT_ID", accountId);
        // Licences are recalculated and caches cleared only after all rows exist, so readers see
        // the account together with its application.
        ManageLicenseHandler.manageTenants(null);
        synchronized (Office365Handler.class) { accountsCache = null; }
        MSRestAPIHandler.clearRestApiCache();
        logger.log(Level.INFO, "Tenant {0} added with its application", tenant);
        return "SUCCESS";
    }

    /**
     * Sets the service account (user name and password) of the tenant's account, dropping the
     * sessions of the previous one. isExchangeAuthAccount tells an account that signs in to
     * Exchange only; it is logged, as the account table has no column for it. Returns SUCCESS or
     * the message key of the failure.
     */
    public static String updateServiceAccount(String tenant, String serviceAccount, String password, boolean isExchangeAuthAccount) throws Exception {
        // The tenant is looked up by name ignoring case; an unknown tenant returns the error key
        // without changes.
        Long accountId = getAccountId(tenant);
        if (accountId == null) {
            return "aad.config.service_account.error";
        }
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, 0));
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
        Object oldUserName = accRow.get(ACCOUNT_NAME);
        accRow.set(ACCOUNT_NAME, serviceAccount);
        accRow.set(PASSWORD, password);
        dObj.updateRow(accRow);
        CommonUtil.getPersistence().update(dObj);
        // Cached credentials are cleared after the write so the next getCredential signs in with
        // the new account.
        clearSessionCacheForAccount(accountId);
        // Sessions of the old sign-in are deleted only when the name changed, ignoring case; the
        // same name keeps them.
        if (oldUserName != null && !oldUserName.toString().equalsIgnoreCase(serviceAccount)) {
            O365SessionHandler.deleteO365Account(oldUserName.toString());
        }
        // Only the accounts cache is reset here; the REST API cache is left as is.
        synchronized (Office365Handler.class) { accountsCache = null; }
        logger.log(Level.INFO, "Service account of {0} set to {1} (Exchange only: {2})", new Object[] {tenant, serviceAccount, isExchangeAuthAccount});
        return "SUCCESS";
    }

    /**
     * Removes the service account of the tenant's account and its sessions. Returns SUCCESS or the
     * message key of the failure.
     */
    public static String deleteServiceAccount(String tenant) throws Exception {
        Long accountId = getAccountId(tenant);
        if (accountId == null) {
            return "aad.config.service_account.deletion_error";
        }
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, 0));
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
        Object oldUserName = accRow.get(ACCOUNT_NAME);
        accRow.set(ACCOUNT_NAME, null);
        accRow.set(PASSWORD, null);
        dObj.updateRow(accRow);
        CommonUtil.getPersistence().update(dObj);
        // Credentials cached for the account are cleared and the old sign-in's sessions deleted
        // after the columns are nulled.
        clearSessionCacheForAccount(accountId);
        if (oldUserName != null) {
            O365SessionHandler.deleteO365Account(oldUserName.toString());
        }
        synchronized (Office365Handler.class) { accountsCache = null; }
        return "SUCCESS";
    }

    /**
     * Reads the account's state again after its application changed (e.g. an administrator
     * consented): its domains when refreshDomains, its status, and the accounts cache.
     */
    public static void refreshAndUpdateTenantStatus(Long accountId, boolean refreshDomains) {
        JSONObject accountDetails = getAccountDetails(accountId);
        if (accountDetails == null) {
            return;
        }
        if (refreshDomains) {
            // USER_NAME is copied from the sign-in name, or "" when the account has none.
            accountDetails.put("USER_NAME", accountDetails.optString(ACCOUNT_NAME, ""));
            updateDomains(accountDetails);
        }
        // Runs the test-only status check on this one account, then resets the accounts and REST
        // API caches.
        updateAccountStatus(new JSONArray().put(accountDetails));
        updateAccountsCache();
    }

    /**
     * True when any licensed account has REST_API_AUTH_ENABLED true; false when none does or the
     * read fails.
     */
    public static boolean isRestAPIAuthEnabled() {
        boolean isO365AuthForTechnician = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), Boolean.valueOf(true), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "REST_API_AUTH_ENABLED"), Boolean.valueOf(true), 0, false));
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
            if (!dObj.isEmpty())
                isO365AuthForTechnician = true;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return isO365AuthForTechnician;
    }

    /**
     * Sets REST_API_AUTH_ENABLED on one account; an unknown id changes nothing, yet the caches are
     * reset either way.
     */
    public static void enableRestAPIAuth(Long accountId, boolean isEnabled) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
        DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365AccountConfiguration");
            r.set("REST_API_AUTH_ENABLED", Boolean.valueOf(isEnabled));
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        }
        updateAccountsCache();
    }

    /**
     * True when any licensed account's app status is SUCCESS or UPDATE_PERMISSIONS, ignoring case;
     * false otherwise or on error.
     */
    public static boolean isRestAPIEnabledAnyTenant() {
        boolean isRestAPIEnabledTenant = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), Boolean.valueOf(true), 0);
            String[] status = {"SUCCESS", "UPDATE_PERMISSIONS"};
            criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "AZURE_AD_APP_STATUS"), status, 8, false));
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
            if (!dObj.isEmpty())
                isRestAPIEnabledTenant = true;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return isRestAPIEnabledTenant;
    }

    /**
     * Finds the Azure environment of the account that owns the named domain, matched ignoring
     * case; null when the lookup finds nothing or fails.
     */
    public static String getAzureEnvironment(String domainName) {
        List<String> tables = new ArrayList<String>();
        String azureEnvironment = null;
        try {
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");
            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(tables, c);
            azureEnvironment = dObj.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT").toString();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return azureEnvironment;
    }

    public static String getOptAzureEnvironment(JSONObject object) {
        return getOptAzureEnvironment(object, null);
    }

    public static String getOptAzureEnvironment(Properties properties) {
        return getOptAzureEnvironment(null, properties);
    }

    /**
     * Reads AZURE_ENVIRONMENT from whichever source is given, properties winning when both are. A
     * missing key makes JSONObject.get throw, which is caught, and the result falls back to
     * AzureCloud. Example: an empty object gives AzureCloud, while AZURE_ENVIRONMENT
     * AzureChinaCloud gives that name.
     */
    private static String getOptAzureEnvironment(JSONObject object, Properties properties) {
        String azureEnvironment = null;
        try {
            if (object != null)
                azureEnvironment = (String) object.get("AZURE_ENVIRONMENT");
            if (properties != null)
                azureEnvironment = (String) properties.get("AZURE_ENVIRONMENT");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.FINE, "Exception while getting Azure Environment, Hence switching to default Azure Environmnet");
        }
        return (azureEnvironment != null) ? azureEnvironment : "AzureCloud";
    }

    /**
     * Reads IS_FEDERATED_DOMAIN from the accounts cache; null when the flag is absent or the
     * account is not cached, the latter through the caught exception.
     */
    public static Boolean isFederatedDomain(Long accountId) {
        Boolean isFederated = null;
        try {
            JSONObject accDetails = getAccountsCache(accountId);
            if (accDetails.has("IS_FEDERATED_DOMAIN"))
                isFederated = Boolean.valueOf(accDetails.getBoolean("IS_FEDERATED_DOMAIN"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
        return isFederated;
    }

    /**
     * Deletes the account's dashboard graph cache entries by joining each cache row to the graph
     * link that names the account; errors are only logged so account deletion carries on.
     */
    private static void deleteGraphCachesForAccount(Long accountId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365DashboardGraphsVsCache", "O365_ACCOUNT_ID"), accountId, 0);
            Join join = new Join("O365DatabaseCache", "O365DashboardGraphsVsCache", new String[]{"CACHE_ID"}, new String[]{"CACHE_ID"}, 2);
            DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("O365DatabaseCache");
            deleteQuery.addJoin(join);
            deleteQuery.setCriteria(c);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception exception) {
            logger.log(Level.INFO, "error deleting graph caches while deleting account ID:: ", exception);
        }
    }

    /**
     * Deletes the account's data from every base table matching o365* through a report query on
     * O365_ACCOUNT_ID.
     */
    private static void deleteESData(Long accountId) {
        ReportQuery reportQuery = QueryUtil.getReportQuery(true);
        reportQuery.setBaseTable("o365*");
        reportQuery.setCriteria(new Criteria(Column.getColumn("o365*", "O365_ACCOUNT_ID"), accountId, 0));
        reportQuery.getQueryResult().deleteData(reportQuery);
    }
}
