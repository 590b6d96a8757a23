/*
 * Stores, reads and checks the Office 365 and on-premise Exchange accounts whose mailboxes are
 * backed up and restored. Each account has a row in RMPO365AccountConfiguration, and an Exchange
 * account also has a linked RMPExchangeConfiguration row joined on O365_ACCOUNT_ID. Add, update
 * and refresh requests first check credentials, using testConnection for EXCHANGE_TYPE 1 and an
 * ExchangeUtil for EXCHANGE_TYPE 2. They then write rows, register the account with
 * O365AccountManager and start a MailboxEnumerator thread. An Exchange setup that needs a server
 * choice spans two calls: addAccountDetails returns an OBJECT_IDENTIFIER, and refreshServersList
 * or confirmExchangeConfiguration look up the same ExchangeUtil by it. Many methods log a failure
 * and return an empty or partly filled result instead of throwing.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.ExchangeServerManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantConfigurationServer {

    /**
     * Get all Office 365/Exchange accounts details
     *
     * @return the JSONObject {ACCOUNTS_EXIST:true/false, O365_ACCOUNTS=JSONArray of o365 accounts, ONPREM_ACCOUNTS=JSONArray of on-premise accounts}
     */
    public static JSONObject getAccountsDetails() {
        // Delegates with retrieveSensitiveInfo false, so neither returned array carries a PASSWORD
        // key.
        return getAccountsDetails(false);
    }

    /**
     * Passing -1 to both list queries returns every non-deleted account of each kind.
     * ACCOUNTS_EXIST is true when either list has an entry, so 0 Office 365 tenants and 2 Exchange
     * organizations still give true. If building the object throws, the partly filled object is
     * returned after logging, and callers may find keys missing.
     */
    public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo) {
        JSONObject allTenants = new JSONObject();
        try {
            JSONArray o365TenantList = getO365AccountsDetails(-1, retrieveSensitiveInfo);
            JSONArray onpremOrgList = getExchangeAccountsDetails(-1, retrieveSensitiveInfo);

            allTenants.put("O365_ACCOUNTS", o365TenantList);
            allTenants.put("ONPREM_ACCOUNTS", onpremOrgList);
            allTenants.put("ACCOUNTS_EXIST", o365TenantList.length() > 0 || onpremOrgList.length() > 0);

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Account details : " + LogWriter.getStackTrace(ex));
        }
        return allTenants;
    }

    /**
     * Get on-premise account details/Office 365 Tenant info
     *
     * @param accountID the account id
     * @return JSONObject which holds account/tenant details
     */
    public static JSONObject getAccountDetails(long accountID, boolean retrieveSensitiveInfo) {
        try {
            // The stored EXCHANGE_TYPE decides which result shape comes back. If the account row
            // cannot be read, getExchangeType throws and this method logs and returns null, so
            // callers must handle null.
            return getAccountDetails(accountID, getExchangeType(accountID), retrieveSensitiveInfo);
        } catch (Exception e) {
            LogWriter.office365.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Only EXCHANGE_TYPE 1 reads the Office 365 table alone. Every other value, unknown ones
     * included, goes through the joined Exchange query, which returns keys such as USERNAME and
     * SERVER_NAME instead of ACCOUNT_NAME and AZURE_ENVIRONMENT.
     */
    public static JSONObject getAccountDetails(long accountID, int exchangeType, boolean retrieveSensitiveInfo) {
        if (exchangeType == 1) {
            return getO365AccountDetails(accountID, retrieveSensitiveInfo);
        } else {
            return getExchangeAccountDetails(accountID, retrieveSensitiveInfo);
        }
    }

    /**
     * To get o365 account details
     *
     * @param o365AccountId the o365 account id
     * @return the JSONObject which holds various details of the tenant
     */
    private static JSONObject getO365AccountDetails(long o365AccountId, boolean retrieveSensitiveInfo) {
        try {
            // Takes the first element of the filtered list. When no live Office 365 row matches
            // the id, the array is empty, getJSONObject(0) throws JSONException and null is
            // returned.
            return getO365AccountsDetails(o365AccountId, retrieveSensitiveInfo).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * To get o365 accounts details
     *
     * @param o365AccountId the o365 account id to retrieve, set -1 to get all o365 accounts details
     * @return the JSONArray which holds various details of the tenant
     */
    private static JSONArray getO365AccountsDetails(long o365AccountId, boolean retrieveSensitiveInfo) {
        JSONArray retArr = new JSONArray();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            // Rows are ordered by ascending O365_ACCOUNT_ID, so the order of the array is the same
            // from call to call.
            query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));

            // Only rows with IS_DELETED false and EXCHANGE_TYPE 1 qualify. Soft-deleted accounts
            // and Exchange accounts are left out even when their id is asked for.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, 0));

            // -1 stands for every account; any other value narrows the result to the row with that
            // id, if it qualifies.
            if (o365AccountId != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
                criteria = criteria.and(accountIDCrit);
            }
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);

            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("O365_ACCOUNT_ID", (long) customAttrRow.get("O365_ACCOUNT_ID"));
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString());
                accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("ACCOUNT_STATUS").toString());
                accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT"));
                // The password is copied only on request. refreshAccount asks for it because
                // testConnection reads PASSWORD from this object.
                if (retrieveSensitiveInfo)
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED"));
                // GRANT_IMPERSONATION and EXCHANGE_TYPE are constants here, not stored values.
                // testConnection calls getBoolean on GRANT_IMPERSONATION, so the refresh path
                // depends on this key staying present.
                accountInfo.put("GRANT_IMPERSONATION", false);
                accountInfo.put("EXCHANGE_TYPE", 1);
                retArr.put(accountInfo);
            }

        } catch (Exception ex) {
            // A failure is logged at info level and the rows already added are returned, so a read
            // error looks like fewer accounts, or none, to the caller.
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }

        return retArr;
    }


    /**
     * To get the on-premise account details
     *
     * @param accountID the account id
     * @return the JSONObject which holds various details of the tenant
     */
    private static JSONObject getExchangeAccountDetails(long accountID, boolean retrieveSensitiveInfo) {
        try {
            // Same first-element lookup as the Office 365 variant: an empty result makes
            // getJSONObject(0) throw, and null is returned.
            return getExchangeAccountsDetails(accountID, retrieveSensitiveInfo).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * To get the on-premise accounts details
     *
     * @param accountID the account id to retrieve, set -1 to get all on-premise accounts details
     * @return the JSONArray which holds various details of the tenant
     */
    private static JSONArray getExchangeAccountsDetails(long accountID, boolean retrieveSensitiveInfo) {
        JSONArray retArr = new JSONArray();

        try {
            SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));
            // Columns of both tables are selected, so each joined result holds an Exchange row
            // together with its account row, matched on O365_ACCOUNT_ID.
            selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            selectquery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));
            Criteria crit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);
            Join join = new Join("RMPExchangeConfiguration", "RMPO365AccountConfiguration", crit, 2);
            selectquery.addJoin(join);

            // The deleted filter is on the account table, so an Exchange row whose account is
            // soft-deleted is left out. The id filter uses the Exchange table's O365_ACCOUNT_ID,
            // not ORGANIZATION_ID.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0);
            if (accountID != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), accountID, 0);
                criteria = criteria.and(accountIDCrit);
            }
            selectquery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectquery);

            Iterator exchangeConfigRowIterator = dataObject.getRows("RMPExchangeConfiguration");
            Iterator o365AccountConfigIterator = dataObject.getRows("RMPO365AccountConfiguration");

            // The two row iterators are advanced together, so the n-th Exchange row is paired with
            // the n-th account row returned for the join.
            while (exchangeConfigRowIterator.hasNext()) {
                JSONObject retObj = new JSONObject();
                Row exchangeConfigRow = (Row) exchangeConfigRowIterator.next();
                Row o365AccountConfigRow = (Row) o365AccountConfigIterator.next();

                long organizationID = (long) exchangeConfigRow.get("ORGANIZATION_ID");
                retObj.put("ORGANIZATION_ID", organizationID);
                retObj.put("ORGANIZATION_GUID", exchangeConfigRow.get("ORGANIZATION_GUID").toString());
                retObj.put("O365_ACCOUNT", o365AccountConfigRow.get("O365_ACCOUNT").toString());
                String serverName = exchangeConfigRow.get("SERVER_NAME").toString();
                retObj.put("SERVER_NAME", serverName);
                // The account's ACCOUNT_NAME is exposed as USERNAME, the key addAccountDetails
                // reads for EXCHANGE_TYPE 2. refreshAccount relies on this when it feeds this
                // result straight back as tenantParams.
                retObj.put("USERNAME", o365AccountConfigRow.get("ACCOUNT_NAME").toString());
                if (retrieveSensitiveInfo)
                    retObj.put("PASSWORD", o365AccountConfigRow.get("PASSWORD").toString());
                retObj.put("ACCOUNT_STATUS", o365AccountConfigRow.get("ACCOUNT_STATUS").toString());
                retObj.put("USE_SSL", (boolean) exchangeConfigRow.get("USE_SSL"));
                int serverType = (int) exchangeConfigRow.get("SERVER_TYPE");
                retObj.put("SERVER_TYPE", serverType);
                JSONArray exchangeServers;
                // For SERVER_TYPE 2 the server list comes from ExchangeServerManager by
                // organization id. For any other type a one-element list is built; for a
                // SERVER_NAME of mail01 it is [{SERVER_NAME: mail01, CHECKED: true}].
                if (serverType == 2)
                    exchangeServers = ExchangeServerManager.getExchangeServers(organizationID);
                else
                    exchangeServers = new JSONArray().put(new JSONObject().put("SERVER_NAME", serverName).put("CHECKED", true));

                retObj.put("IS_DELETED", (boolean) o365AccountConfigRow.get("IS_DELETED"));
                retObj.put("EXCHANGE_TYPE", 2);
                retObj.put("O365_ACCOUNT_ID", (long) exchangeConfigRow.get("O365_ACCOUNT_ID"));
                // NO_OF_EXCH_SERVERS is looked up by the account id, while EXCH_SERVERS above was
                // looked up by the organization id.
                retObj.put("NO_OF_EXCH_SERVERS", ExchangeServerManager.getNumberOfExchangeServers((long) exchangeConfigRow.get("O365_ACCOUNT_ID")));
                retObj.put("EXCH_SERVERS", exchangeServers);

                retArr.put(retObj);
            }

        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }

        return retArr;
    }


    /**
     * Gets o365 account properties
     *
     * @param o365AccountId the o365AccountId object identifier
     * @return the properties which contains o365 account information
     */
    public static Properties getO365AccountProps(long o365AccountId) {
        // Every value is stored as a string, EXCHANGE_TYPE and AZURE_ENVIRONMENT included, and
        // PASSWORD is added without any flag. On an error the partly filled Properties is
        // returned.
        Properties retObj = new Properties();

        try {

            // No IS_DELETED filter is applied on this path, so a soft-deleted account can still be
            // read.
            DataObject dObj = getO365AccountDo(o365AccountId);
            Row accRow = dObj.getFirstRow("RMPO365AccountConfiguration");
            retObj.put("O365_ACCOUNT", accRow.get("O365_ACCOUNT").toString());
            retObj.put("ACCOUNT_NAME", accRow.get("ACCOUNT_NAME").toString());
            retObj.put("PASSWORD", accRow.get("PASSWORD").toString());
            retObj.put("AZURE_ENVIRONMENT", accRow.get("AZURE_ENVIRONMENT").toString());
            int exchangeType = (int) accRow.get("EXCHANGE_TYPE");
            retObj.put("EXCHANGE_TYPE", Integer.toString(exchangeType));

            // MAILBOX_UPN copies ACCOUNT_NAME only for EXCHANGE_TYPE 1; any other type gets the
            // placeholder "-".
            if (exchangeType == 1)
                retObj.put("MAILBOX_UPN", accRow.get("ACCOUNT_NAME").toString());
            else retObj.put("MAILBOX_UPN", "-");

        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }

        return retObj;
    }

    /**
     * Overwrites SERVER_TYPE, SERVER_NAME and USE_SSL on every Exchange row of the account in one
     * update statement. The server name is lowercased to match how addExchangeAccountEntry stores
     * it. Errors are logged with their message only and are not rethrown.
     */
    public static void updateExchangeAccountEntry(long o365AccountId, String serverName, int serverType, boolean useSSL) {
        try {
            Criteria idCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);

            UpdateQuery query = new UpdateQueryImpl("RMPExchangeConfiguration");
            query.setUpdateColumn("SERVER_TYPE", serverType);
            query.setUpdateColumn("SERVER_NAME", serverName.toLowerCase());
            query.setUpdateColumn("USE_SSL", useSSL);
            query.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            LogWriter.office365.info("Exception in updateExchangeAccountEntry : " + ex.getMessage());
        }
    }

    /**
     * Reads the row, changes only the fields passed with a value, and writes the row back. A null
     * string or an azureEnvironment of -1 keeps the stored value. For example, refreshAccount
     * passes (id, null, null, status, -1) to change ACCOUNT_STATUS alone.
     */
    public static void updateO365AccountEntry(long o365AccountId, String accountName, String password, String accountStatus, int azureEnvironment) {
        try {

            DataObject dObj = getO365AccountDo(o365AccountId);
            Row row = dObj.getFirstRow("RMPO365AccountConfiguration");

            if (accountName != null)
                row.set("ACCOUNT_NAME", accountName);

            if (password != null)
                row.set("PASSWORD", password);

            if (accountStatus != null)
                row.set("ACCOUNT_STATUS", accountStatus);

            if (azureEnvironment != -1)
                row.set("AZURE_ENVIRONMENT", azureEnvironment);

            // updateRow records the change in the DataObject; the persistence update on the next
            // line is what writes it to the table.
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }

    /**
     * To get the o365 account dataobject
     *
     * @param o365AccountId the o365 account id
     * @return the acquired DataObject
     * @throws Exception the exception
     */
    public static DataObject getO365AccountDo(Long o365AccountId) throws Exception {
        DataObject dObj = null;
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));

            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            o365AccountQuery.setCriteria(accountIdCriteria);

            // Matches on the id alone, with no IS_DELETED check, so soft-deleted accounts are
            // returned too.
            dObj = CommonUtil.getPersistence().get(o365AccountQuery);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            // The stack is logged first, then a plain Exception carrying only the original message
            // is thrown, so callers see neither the original type nor its cause.
            throw new Exception(ex.getMessage());
        }
        return dObj;
    }

    /**
     * To add entry into o365 account configuration table
     *
     * @param o365Account   the o365 account
     * @param accountName   the account name
     * @param password      the password
     * @param accountStatus the account status
     * @return The o365AccountID
     */
    public static long addO365AccountEntry(String o365Account, String accountName, String password, String accountStatus, int exchangeType, int azureEnvironment) {

        // -1 is returned when the insert fails, and callers must check for that value.
        long o365AccountID = -1;
        // Only DataAccessException is caught here; any other exception thrown while building the
        // row or reading the id back reaches the caller.
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("RMPO365AccountConfiguration");
            row.set("O365_ACCOUNT", o365Account);
            row.set("ACCOUNT_NAME", accountName);
            row.set("PASSWORD", password);
            row.set("ACCOUNT_STATUS", accountStatus);
            row.set("EXCHANGE_TYPE", exchangeType);
            row.set("AZURE_ENVIRONMENT", azureEnvironment);
            dObj.addRow(row);

            CommonUtil.getPersistence().add(dObj);
            // After the add, O365_ACCOUNT_ID is read back from the same Row object; this is how
            // the caller learns the new id.
            o365AccountID = (long) row.get("O365_ACCOUNT_ID");
        } catch (DataAccessException e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }

        return o365AccountID;
    }

    /**
     * To add entry into Exchange account configuration table
     *
     * @param organizationGuid the organization guid
     * @param serverType       the server type
     * @param serverName       the server name
     * @param useSSL           using SSL
     * @param o365AccountID         the account id
     * @return the organization id
     */
    public static long addExchangeAccountEntry(String organizationGuid, int serverType, String serverName, boolean useSSL, long o365AccountID) {

        // -1 marks a failed insert, as in addO365AccountEntry. The server name is lowercased so
        // that stored names and later updates share one casing.
        long organizationId = -1;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("RMPExchangeConfiguration");
            row.set("ORGANIZATION_GUID", organizationGuid);
            row.set("SERVER_TYPE", serverType);
            row.set("SERVER_NAME", serverName.toLowerCase());
            row.set("USE_SSL", useSSL);
            row.set("O365_ACCOUNT_ID", o365AccountID);

            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            // The new ORGANIZATION_ID is read back from the added Row, the same way the account id
            // is read back in addO365AccountEntry.
            organizationId = (long) row.get("ORGANIZATION_ID");
        } catch (DataAccessException e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }

        return organizationId;
    }

    /**
     * To add on-premise/o365 account details
     *
     * @param tenantParams the tenant params
     * @return the JSONObject of account and connection status
     */
    public static JSONObject addAccountDetails(JSONObject tenantParams, int backupConfigurationType) {
        // Results are reported through keys of this object, not by throwing: envErrorMsg for an
        // environment check, errorMsg for a connection or write failure, isDuplicate for an
        // existing tenant, and isSuccessful, SERVERS_LIST, OBJECT_IDENTIFIER and
        // LOAD_SERVERS_POPUP for the Exchange server choice.
        JSONObject connectionStatus = new JSONObject();
        try {
            int exchangeType = tenantParams.getInt("EXCHANGE_TYPE");
            // Environment checks run only for backupConfigurationType 1, the first-time add.
            // updateAccountDetails passes 2 and refreshAccount passes 3, so both skip these
            // checks.
            if (backupConfigurationType == 1) {
                JSONObject envDetails = ServerManager.getEnvironmentDetails();
                // The three checks cover each failing combination of the PSVERSION and
                // DOTNETVERSION flags, each with its own message key. For example,
                // HAS_REQUIRED_PSVERSION true with HAS_REQUIRED_DOTNETVERSION false returns
                // requires_dotnet_version_4.
                if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_dotnet_version_4");
                    return connectionStatus;
                }
                if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_version_2");
                    return connectionStatus;
                }
                if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_and_dotnet");
                    return connectionStatus;
                }
                // The internet check applies only to EXCHANGE_TYPE 1. optBoolean treats a missing
                // HAS_INTERNET_CONNECTION key as false, which also stops the add.
                if (!envDetails.optBoolean("HAS_INTERNET_CONNECTION") && (exchangeType == 1)) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.no_internet");
                    return connectionStatus;
                }
            }

            if (exchangeType == 1) {  //Adding Office 365 Account
                // testConnection fills o365Account, errorMsg and isSuccessful. isSuccessful can be
                // true while errorMsg holds a warning such as the impersonation message, and that
                // message is stored below as the account status.
                connectionStatus = testConnection(tenantParams);
                if (connectionStatus.getBoolean("isSuccessful")) {
                    String o365Account = connectionStatus.getString("o365Account");
                    String accountName = tenantParams.getString("ACCOUNT_NAME");
                    String password = tenantParams.getString("PASSWORD");
                    int azureEnvironment = tenantParams.getInt("AZURE_ENVIRONMENT");

                    LogWriter.office365.info("API called: TenantConfigurationServer.addNewTenant() for account : " + accountName);

                    // checkForDuplicate returns true when no live account has this tenant name, so
                    // true means go ahead with the insert.
                    if (TenantConfigurationServer.checkForDuplicate(o365Account)) {
                        // The tenant name comes from the connection result rather than the
                        // request, so the stored O365_ACCOUNT is the name the server reported.
                        Long o365AccountId = TenantConfigurationServer.addO365AccountEntry(o365Account, accountName, password, connectionStatus.getString("errorMsg"), 1, azureEnvironment);
                        // A -1 id means the insert failed. isSuccessful is reset to false before
                        // the throw, and the catch below adds errorMsg with the exception text.
                        if (o365AccountId == -1) {
                            connectionStatus.put("isSuccessful", false);
                            throw new Exception("Unable to add the account.");
                        }
                        // Registration comes first; the account object is then fetched from the
                        // same manager and handed to the enumerator.
                        O365AccountManager.getCollectionManager().registerO365Account(o365AccountId);
                        O365Account o365AccountObj = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);

                        // tenantParams gets the resolved name and the new id before it is passed
                        // to the enumerator, which runs on its own thread.
                        tenantParams.put("O365_ACCOUNT", o365Account);
                        tenantParams.put("O365_ACCOUNT_ID", o365AccountId);
                        MailboxEnumerator mailboxCollector = new MailboxEnumerator(o365AccountObj, o365AccountId, tenantParams, true, 1);
                        new Thread(mailboxCollector).start();
                    } else {
                        connectionStatus.put("isDuplicate", true);
                        connectionStatus.put("statusMsg", AccountStatus.DUPLICATE_TENANT.getMsg());
                    }
                }
            } else if (exchangeType == 2) { //Adding Exchange Account
                // GRANT_IMPERSONATION is optional and defaults to false. SERVER_TYPE, SERVER_NAME,
                // PASSWORD, USERNAME and USE_SSL are required; a missing one raises JSONException,
                // which is reported as errorMsg.
                int serverType = tenantParams.getInt("SERVER_TYPE");
                String serverName = tenantParams.getString("SERVER_NAME");
                String password = tenantParams.getString("PASSWORD");
                String username = tenantParams.getString("USERNAME");
                boolean grantImpersonation = tenantParams.has("GRANT_IMPERSONATION") && tenantParams.getBoolean("GRANT_IMPERSONATION");
                boolean useSSL = tenantParams.getBoolean("USE_SSL");

                ExchangeUtil exchangeUtil;
                // SERVER_TYPE 2 builds the ExchangeUtil without useSSL; any other type passes
                // USE_SSL through.
                if (serverType == 2)
                    exchangeUtil = new ExchangeUtil(serverName, username, password, grantImpersonation, tenantParams, backupConfigurationType);
                else
                    exchangeUtil = new ExchangeUtil(serverName, username, password, grantImpersonation, useSSL, tenantParams, backupConfigurationType);

                // Organization details are fetched first because every branch below reads the
                // organization's GUID or name from exchangeUtil.
                exchangeUtil.getOrganizationDetails(false);

                if (backupConfigurationType == 1) {
                    // checkIfOrganizationExists returns true when no row has this GUID. A false
                    // result means the organization is already configured, and the add stops with
                    // the DUPLICATE_ORGANIZATION message.
                    if (!checkIfOrganizationExists(exchangeUtil.organization.getObjectGUID()))
                        throw new Exception(AccountStatus.DUPLICATE_ORGANIZATION.getMsg());

                    // For SERVER_TYPE 2 nothing is written yet. The server list and this
                    // ExchangeUtil's hashCode go back to the caller, and
                    // confirmExchangeConfiguration later completes the add for the chosen servers
                    // using that identifier.
                    if (serverType == 2) {
                        exchangeUtil.getServersList();
                        connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
                        connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
                        connectionStatus.put("LOAD_SERVERS_POPUP", true);
                    } else {
                        // Without a server choice the whole add happens now, in this order: grant
                        // impersonation, insert the account row, insert the linked Exchange row,
                        // register servers, register the account, then start the enumerator
                        // thread.
                        exchangeUtil.grantImpersonationToUser();
                        connectionStatus.put("o365Account", exchangeUtil.organization.getCommonName());

                        long o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(), exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), 2, -1);
                        if (o365AccountID == -1)
                            throw new Exception("Unable to add the account.");
                        // The Exchange row links to the account row through its generated id. If
                        // the account insert failed, the add stops above.
                        addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(), exchangeUtil.serverType, exchangeUtil.serverName, exchangeUtil.useSSL, o365AccountID);

                        ExchangeServerManager.registerExchangeServers();

                        O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
                        O365Account o365AccountObj = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountID);
                        MailboxEnumerator mailboxCollector = new MailboxEnumerator(o365AccountObj, o365AccountID, exchangeUtil.tenantParams, true, 2);
                        new Thread(mailboxCollector).start();
                    }
                } else if (backupConfigurationType == 2) {
                    // Configuration type 2 updates an existing account. Its stored details supply
                    // the organization id, current server type and GUID, and the organization
                    // object is tied to these ids, so later writes and a deferred
                    // confirmExchangeConfiguration use the same ones.
                    Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
                    JSONObject accountDetails = getAccountDetails(o365AccountId, 2, false);
                    long organizationID = accountDetails.getLong("ORGANIZATION_ID");
                    int currentServerType = accountDetails.getInt("SERVER_TYPE");
                    String existingOrganizationGuid = accountDetails.getString("ORGANIZATION_GUID");

                    exchangeUtil.organization.setOrganizationID(organizationID);
                    exchangeUtil.organization.setO365AccountId(o365AccountId);

                    // The GUID reported by the server must equal the stored one, ignoring case, so
                    // credentials for a different organization are rejected before anything is
                    // written.
                    if (!exchangeUtil.organization.getObjectGUID().equalsIgnoreCase(existingOrganizationGuid))
                        throw new Exception(AccountStatus.ORGANIZATION_DETAILS_DIDNOT_MATCH.getMsg());
                    boolean updateDBEntries = true, updateServerSelection = false;

                    // Switching to SERVER_TYPE 2 from another type needs a server choice, so the
                    // list is returned and no rows change. Staying on type 2 applies the
                    // SELECTED_SERVERS sent with the request, which must then be present.
                    if (serverType == 2) {
                        if (currentServerType != serverType) {
                            exchangeUtil.getServersList();
                            connectionStatus.put("LOAD_SERVERS_POPUP", true);
                            connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
                            connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
                            updateDBEntries = false;
                        } else {
                            updateServerSelection = true;
                            tenantParams.put("EXCH_SERVERS", accountDetails.getJSONArray("EXCH_SERVERS"));
                            exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(tenantParams.getJSONArray("SELECTED_SERVERS")));
                        }
                    }

                    if (updateDBEntries) {
                        // The EWS connection is verified and impersonation is granted before any
                        // row is touched, so a failure here leaves the stored settings unchanged.
                        exchangeUtil.verifyEwsConnection();
                        exchangeUtil.grantImpersonationToUser();

                        // Stored servers are cleared when the new type is not 2, because the other
                        // types are read back as a single SERVER_NAME entry.
                        if (serverType != 2)
                            ExchangeUtil.deleteServers(organizationID);

                        if (updateServerSelection) {
                            ExchangeUtil.updateServerSelection(organizationID, tenantParams.getJSONArray("SELECTED_SERVERS"));
                        }
                        // Passing -1 for the environment keeps AZURE_ENVIRONMENT as stored, and
                        // the account status is reset to the success message.
                        updateO365AccountEntry(o365AccountId, username, password, AccountStatus.SUCCESS.getMsg(), -1);
                        updateExchangeAccountEntry(o365AccountId, serverName, serverType, useSSL);

                        ExchangeServerManager.registerExchangeServers();
                        // A new mailbox enumeration, with updateLicense false, starts only when
                        // the server type changed; a change of credentials alone starts none.
                        if (currentServerType != serverType) {
                            MailboxEnumerator mailboxCollector = new MailboxEnumerator(O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId), o365AccountId, exchangeUtil.tenantParams, false, 2);
                            new Thread(mailboxCollector).start();
                        }
                    }
                } else if (backupConfigurationType == 3) {
                    // Configuration type 3, used by refreshAccount, only grants impersonation
                    // again after the organization lookup; no rows are written.
                    exchangeUtil.grantImpersonationToUser();
                }
                // isSuccessful is set on every Exchange path that did not throw, including the one
                // that only returned a server list.
                connectionStatus.put("isSuccessful", true);
            }
        } catch (NativeException ex) {
            LogWriter.office365.severe("Exception in adding organization details : " + ex.getMessage());
            try {
                // A NativeException supplies its user-friendly message, while any other exception
                // exposes its raw message.
                connectionStatus.put("errorMsg", ex.getUserFriendlyErrorMsg());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }

        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in adding tenant details : " + ex.getMessage());
            try {
                connectionStatus.put("errorMsg", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in adding Account details : " + ex.getMessage());
            }
        }
        return connectionStatus;
    }

    /**
     * To update on-premise/o365 account details
     *
     * @param tenantParams the tenant params
     * @return the JSONObject of account status
     */
    public static JSONObject updateAccountDetails(JSONObject tenantParams) {
        // An Office 365 update tests the new credentials and writes them only if the test counts
        // as successful. Every other EXCHANGE_TYPE is passed to addAccountDetails with
        // configuration type 2.
        JSONObject connectionStatus = new JSONObject();
        try {
            int exchangeType = tenantParams.getInt("EXCHANGE_TYPE");
            if (exchangeType == 1) {
                // Without an internet connection, only envErrorMsg is returned and the row is left
                // unchanged.
                if (!ServerManager.isInternetConnected())
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.no_internet");
                else {
                    connectionStatus = testConnection(tenantParams);
                    // The status is read before the success check, so the stored ACCOUNT_STATUS
                    // can hold a warning such as the impersonation message even when the update
                    // succeeds.
                    String accountStatus = connectionStatus.getString("errorMsg");
                    if (connectionStatus.getBoolean("isSuccessful")) {
                        String accountName = tenantParams.getString("ACCOUNT_NAME");
                        String password = tenantParams.getString("PASSWORD");
                        Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
                        int azureEnvironment = tenantParams.getInt("AZURE_ENVIRONMENT");

                        LogWriter.office365.info("API called: TenantConfigurationServer.updateTenantDetails() for account : " + accountName);
                        updateO365AccountEntry(o365AccountId, accountName, password, accountStatus, azureEnvironment);
                    }
                }
            } else {
                connectionStatus = addAccountDetails(tenantParams, 2);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating tenant details : " + LogWriter.getStackTrace(ex));
            try {
                // A failure here is reported under accountStatus, while addAccountDetails reports
                // under errorMsg.
                connectionStatus.put("accountStatus", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in updating Account details : " + LogWriter.getStackTrace(ex));
            }
        }
        return connectionStatus;
    }

    /**
     * To delete the o365 account
     *
     * @param o365AccountId the o365 account id
     * @return the JSON status object
     */
    public static JSONObject deleteAccount(Long o365AccountId) {

        // This is a soft delete: IS_DELETED becomes true and the row stays. The list queries and
        // checkForDuplicate stop seeing the account, while getO365AccountDo still finds it. The
        // result is empty when the id has no row or an error occurs.
        JSONObject status = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);

            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
                row.set("IS_DELETED", true);

                // The tenant name and type go into the result before the row is written, so they
                // are returned even if the update then throws.
                status.put("O365_ACCOUNT", row.get("O365_ACCOUNT").toString());
                status.put("EXCHANGE_TYPE", (int) row.get("EXCHANGE_TYPE"));

                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting o365 acccount : " + LogWriter.getStackTrace(ex));
        }

        return status;
    }

    /**
     * To delete all the tenant related data
     *
     * @param o365AccountId the o365 account id
     */
    public static void deleteTenantData(long o365AccountId) {
        try {
            // Queued tasks for this account are removed from the shared pool's queue first. Every
            // queued entry is cast to BackupCollector and matched on its accountID.
            ExecutorService o365ThreadPoolExecutorService = O365ThreadPool.getInstance().getExecutorService();
            BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) o365ThreadPoolExecutorService).getQueue();
            Iterator<Runnable> iterator = queue.iterator();

            ArrayList<BackupCollector> toRemove = new ArrayList<>();
            while (iterator.hasNext()) {
                BackupCollector task = (BackupCollector) iterator.next();
                if (task != null) {
                    if (task.accountID == o365AccountId) {
                        toRemove.add(task);
                    }
                }
            }

            // Matches are collected during the walk and removed in a second pass, so the queue is
            // not changed through the executor while its iterator is in use.
            for (Runnable task : toRemove) {
                ((ThreadPoolExecutor) o365ThreadPoolExecutorService).remove(task);
            }

            // After the queue is cleared, backups that are already running are stopped; schedules
            // are deleted next.
            O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopRunningBackups();

            JSONArray backupSchedules = new JSONArray();
            // Only the columns needed to build the deleteSchedule requests are selected.
            SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "O365_ACCOUNT_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "SCHEDULE_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));

            Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, 0);
            backupQuery.setCriteria(backupAccCriteria);
            DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);

            Iterator rowIterator = backupDobj.getRows("RMPO365BackupSchedule");
            if (rowIterator != null) {
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Long scheduleId = (Long) row.get("SCHEDULE_ID");
                    Long backupId = (Long) row.get("BACKUP_ID");

                    JSONObject backupSchedule;
                    // Each request asks O365BackupServer.deleteSchedule to remove the backup files
                    // as well as the schedule.
                    backupSchedule = new JSONObject().put("deleteBackupFiles", true).put("scheduleId", scheduleId).put("backupId", backupId);
                    backupSchedules.put(backupSchedule);
                }
            }

            for (int index = 0; index < backupSchedules.length(); index++) {
                O365BackupServer.deleteSchedule(backupSchedules.getJSONObject(index));
            }

            // Restores are stopped after the schedules are gone, and a reason text is passed with
            // the call.
            O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopAllRestores(-1, "Target account has been deleted from RecoveryManager Plus.", true);


            // Unlike deleteAccount, this removes the account row itself, as the last step, after
            // the account object has been used above.
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"));

            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            o365AccountQuery.setCriteria(accountIdCriteria);

            DataObject dObj1 = CommonUtil.getPersistence().get(o365AccountQuery);
            if (!dObj1.isEmpty()) {
                Row row = dObj1.getFirstRow("RMPO365AccountConfiguration");
                dObj1.deleteRow(row);
                CommonUtil.getPersistence().update(dObj1);
            }

        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * To check for duplicates while adding a o365 account
     *
     * @param o365Account the o365 account name
     * @return true if there is no duplicate
     * @throws Exception the exception
     */
    public static boolean checkForDuplicate(String o365Account) throws Exception {
        // Returns true when no row with IS_DELETED false has exactly this O365_ACCOUNT, so a
        // tenant with the same name that was soft-deleted can be added again.
        DataObject dObj = null;
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));

            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), o365Account, 0);
            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0);
            o365AccountQuery.setCriteria(accountNameCriteria.and(isDeletedCriteria));

            dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            return dObj.isEmpty();
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * To refresh a o365 account
     *
     * @param o365AccountId the o365 account id
     * @return the JSON connection status
     * @throws Exception the exception
     */
    public static JSONObject refreshAccount(Long o365AccountId) throws Exception {

        // Office 365 accounts are tested again with their stored credentials and only
        // ACCOUNT_STATUS is written. Exchange accounts run addAccountDetails again with
        // configuration type 3. Any exception is rethrown to the caller.
        JSONObject connectionStatus = new JSONObject();
        try {
            int exchangeType = getExchangeType(o365AccountId);
            if (exchangeType == 1) {
                if (!ServerManager.isInternetConnected())
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.no_internet");
                else {
                    // retrieveSensitiveInfo true adds PASSWORD. The Office 365 details already
                    // hold O365_ACCOUNT, ACCOUNT_NAME, AZURE_ENVIRONMENT and GRANT_IMPERSONATION,
                    // which are the other keys testConnection reads.
                    JSONObject tenantParams = getAccountDetails(o365AccountId, exchangeType, true);
                    connectionStatus = testConnection(tenantParams);
                    // The status is stored even when the test fails, so a failed refresh records
                    // its error message as ACCOUNT_STATUS.
                    updateO365AccountEntry(o365AccountId, null, null, connectionStatus.getString("errorMsg"), -1);
                }
            } else if (exchangeType == 2) {
                JSONObject tenantParams = getAccountDetails(o365AccountId, exchangeType, true);
                connectionStatus = addAccountDetails(tenantParams, 3);
                // Configuration type 3 sets isSuccessful only on success, so its presence selects
                // the success message. Otherwise the errorMsg filled by the catch in
                // addAccountDetails is stored.
                String accountStatus = connectionStatus.has("isSuccessful") ? AccountStatus.SUCCESS.getMsg() : connectionStatus.getString("errorMsg");
                updateO365AccountEntry(o365AccountId, null, null, accountStatus, -1);
            }

            // EXCHANGE_TYPE is added to the result on both paths, so the caller can tell which
            // kind of refresh ran.
            connectionStatus.put("EXCHANGE_TYPE", exchangeType);

        } catch (Exception ex) {
            throw ex;
        }

        return connectionStatus;
    }

    /**
     * To test the o365 account connection
     *
     * @return the JSON connection status object
     * @throws Exception the exception
     */
    public static JSONObject testConnection(JSONObject tenantParams) throws Exception {

        // errorMsg starts as the success message and is replaced by the message of any caught
        // exception; the finally block turns it into isSuccessful.
        JSONObject retObj = new JSONObject();
        String errorMsg = AccountStatus.SUCCESS.getMsg();
        try {
            //call server to validate the connection credentials
            String o365Account = tenantParams.getString("O365_ACCOUNT");
            String userName = tenantParams.getString("ACCOUNT_NAME");
            String password = tenantParams.getString("PASSWORD");
            String psEndPoint = O365Constants.getPSEndPoint(tenantParams.getInt("AZURE_ENVIRONMENT"));
            boolean grantImpersonation = tenantParams.getBoolean("GRANT_IMPERSONATION");

            // The native call authenticates against the endpoint chosen by AZURE_ENVIRONMENT and
            // returns the organization name.
            JSONObject organizationDetails = ExchangeManagedNative.testConnection(psEndPoint, userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal());
            String tenantName = organizationDetails.getString("ORGANIZATION_NAME");

            // An empty O365_ACCOUNT accepts whatever tenant the credentials belong to. A non-empty
            // one must match the reported name, ignoring case.
            if (!o365Account.isEmpty() && !tenantName.equalsIgnoreCase(o365Account))
                throw new Exception(AccountStatus.ORGANIZATION_DETAILS_DIDNOT_MATCH.getMsg());

            // o365Account is set before the impersonation check, so it is present even when that
            // check throws.
            retObj.put("o365Account", tenantName);
            if (!ExchangeManagedNative.checkImpersonation(psEndPoint, userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), grantImpersonation)) {
                throw new Exception(AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg());
            }
        } catch (NativeException ex) {
            LogWriter.office365.info("Exception in testConnection(), Msg = " + ex.getMessage());
            errorMsg = ex.getUserFriendlyErrorMsg();
        } catch (Exception ex) {
            LogWriter.office365.info("Exception in testConnection(), Msg = " + ex.getMessage());
            errorMsg = ex.getMessage();
        } finally {
            try {
                retObj.put("errorMsg", errorMsg);
                // Success is a substring test against three messages: the success text, the
                // organization-customization text and the missing-impersonation text. So a thrown
                // NO_APPLICATION_IMPERSONATION message still gives isSuccessful true, and the
                // caller goes ahead with the add or update.
                retObj.put("isSuccessful", (errorMsg.contains(AccountStatus.SUCCESS.getMsg()) || errorMsg.contains(AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg()) || errorMsg.contains(AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg())));
            } catch (Exception ex) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex));
            }
        }

        return retObj;
    }

    /**
     * To get o365 account configuration status from a connection result
     *
     * @param connectionResult the connection result in string form
     * @return the JSON connection status object
     * @throws Exception the exception
     */
    public static JSONObject getConnectionStatus(String connectionResult) throws Exception {

        // Turns a JSON result string into accountStatus, statusMsg, isAuthenticated,
        // impersonationStatus and, for an authenticated result, adminPrivilege and possibly
        // o365Account.
        JSONObject retStatus = new JSONObject();
        try {
            JSONObject connectionStatus = new JSONObject(connectionResult);
            int accountStatus = connectionStatus.getInt("exitCode");
            String statusMsg = AccountStatus.getMessageFromId(accountStatus);

            // An exitCode of -1 carries its own URL-encoded errorMsg, which is decoded as UTF-8
            // and replaces the message looked up from AccountStatus.
            if (accountStatus == -1) {
                statusMsg = URLDecoder.decode(connectionStatus.getString("errorMsg"), "utf-8");
            }

            retStatus.put("isAuthenticated", connectionStatus.getBoolean("isAuthenticated"));
            boolean impersonationStatus = false;
            if (connectionStatus.getBoolean("isAuthenticated")) {
                // Either impersonation key marks admin privilege, and isImpersonated wins when
                // both keys are present. For example, {isAuthenticated: true, isImpersonated:
                // false, o365Account: x} gives adminPrivilege true and impersonationStatus false.
                // An unauthenticated result keeps impersonationStatus false and gets no
                // adminPrivilege key.
                if (connectionStatus.has("impersonationStatus") || connectionStatus.has("isImpersonated")) {
                    retStatus.put("adminPrivilege", true);
                    retStatus.put("o365Account", connectionStatus.getString("o365Account"));
                    impersonationStatus = connectionStatus.has("isImpersonated") ? connectionStatus.getBoolean("isImpersonated") : connectionStatus.getBoolean("impersonationStatus");
                } else retStatus.put("adminPrivilege", false);
            }

            retStatus.put("impersonationStatus", impersonationStatus);
            retStatus.put("accountStatus", accountStatus);
            retStatus.put("statusMsg", statusMsg);
        } catch (Exception ex) {
            // Any parse or lookup failure is rethrown as a plain Exception with the original
            // message only.
            throw new Exception(ex.getMessage());
        }

        return retStatus;
    }

    /**
     * Builds one O365Account for each non-deleted row, keyed by O365_ACCOUNT_ID, and hands the
     * whole map to the collection manager in one registerAll call. Returns that map, or null when
     * no row iterator came back or an exception was caught.
     */
    public static HashMap registerAllO365AccountObjects() {

        LogWriter.office365.info("API called: O365BackupServer.registerAllBackupObjects()");
        HashMap o365AccountHash = null;

        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365AccountConfiguration", criteria);
            Iterator rowIterator = dataObject.getRows("RMPO365AccountConfiguration");

            if (rowIterator != null) {
                o365AccountHash = new HashMap();
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Long o365ACcountId = (Long) row.get("O365_ACCOUNT_ID");
                    o365AccountHash.put(o365ACcountId, new O365Account(o365ACcountId));
                }
            }
            if (o365AccountHash != null) {
                O365AccountManager.getCollectionManager().registerAll(o365AccountHash);
            } else {
                LogWriter.office365.severe("No office 365 accounts Registered");
            }

            return o365AccountHash;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * Returns true when the account has any backup schedule row or restore operation row whose
     * STATUS is -1. An exception is logged and reported as false.
     */
    public static boolean getRunningOperationStatus(Long o365AccountId) {
        try {
            SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "O365_ACCOUNT_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "STATUS"));

            Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, 0);
            Criteria backupCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), -1, 0);
            backupQuery.setCriteria(backupAccCriteria.and(backupCriteria));

            DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);

            SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "STATUS"));

            Criteria restoreAccCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountId, 0);
            Criteria restoreCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, 0);
            restoreQuery.setCriteria(restoreAccCriteria.and(restoreCriteria));
            DataObject restoreDobj = CommonUtil.getPersistence().get(restoreQuery);

            return (!backupDobj.isEmpty() || !restoreDobj.isEmpty());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /**
     * Returns true only when no RMPExchangeConfiguration row has this GUID. No IS_DELETED filter
     * applies, so the rows of soft-deleted accounts are matched too.
     */
    public static boolean checkIfOrganizationExists(String organizationGUID) throws Exception {
        DataObject dObj;
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));

            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "ORGANIZATION_GUID"), organizationGUID, 0);
            o365AccountQuery.setCriteria(accountNameCriteria);

            dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            return dObj.isEmpty();
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Continues the server-choice step. An OBJECT_IDENTIFIER of -1 builds a new ExchangeUtil from
     * the stored account; any other value reuses the instance cached under that hash code by an
     * earlier call.
     */
    public static JSONObject refreshServersList(JSONObject params) {
        JSONObject retObj = new JSONObject();
        ExchangeUtil exchangeUtil;
        try {
            JSONArray selectedServerIDsArray = params.getJSONArray("SELECTED_SERVERS");
            int hashCodeOfInstance = Integer.parseInt(params.getString("OBJECT_IDENTIFIER"));
            if (hashCodeOfInstance != -1)
                exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
            else
                exchangeUtil = new ExchangeUtil(params.getLong("O365_ACCOUNT_ID"));

            // Organization details are reloaded before the list is built; when IS_UPDATE is true,
            // dumpServers then stores the servers.
            exchangeUtil.getOrganizationDetails(true);

            if (params.getBoolean("IS_UPDATE"))
                exchangeUtil.dumpServers();

            // The SELECTED_SERVERS ids are passed to getServersJSON, and the hash code returned
            // here lets the next call find this same instance.
            retObj.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(JSONArrayUtil.toArrayList(selectedServerIDsArray)));
            retObj.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
        } catch (NativeException ex) {
            LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
            try {
                retObj.put("errorMsg", ex.getUserFriendlyErrorMsg());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
            try {
                retObj.put("errorMsg", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }
        }
        return retObj;
    }

    /**
     * Completes an add or update that paused for a server choice, using the ExchangeUtil cached
     * under hashCodeOfInstance. The connection and impersonation are confirmed before anything is
     * written.
     */
    public static JSONObject confirmExchangeConfiguration(int hashCodeOfInstance, JSONArray selectedServerIDsArray) throws JSONException {
        JSONObject retObj = new JSONObject();
        try {
            long o365AccountID;
            ExchangeUtil exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
            exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(selectedServerIDsArray));
            exchangeUtil.verifyEwsConnection();
            exchangeUtil.grantImpersonationToUser();
            boolean updateLicense;
            // configurationType 1 inserts both rows and stores the generated ids on the
            // organization object. Any other value updates the rows of the account id already held
            // by the organization object, which addAccountDetails sets for configuration type 2.
            if (exchangeUtil.configurationType == 1) {
                o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(), exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), 2, -1);
                if (o365AccountID == -1)
                    throw new Exception("Unable to add the account.");
                long organizationID = addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(), exchangeUtil.serverType, exchangeUtil.serverName, exchangeUtil.useSSL, o365AccountID);

                exchangeUtil.organization.setO365AccountId(o365AccountID);
                exchangeUtil.organization.setOrganizationID(organizationID);
                O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
                // updateLicense is passed to MailboxEnumerator: true for a new account, false for
                // an update.
                updateLicense = true;
            } else {
                o365AccountID = exchangeUtil.organization.getO365AccountId();
                updateO365AccountEntry(exchangeUtil.organization.getO365AccountId(), exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), -1);
                updateExchangeAccountEntry(exchangeUtil.organization.getO365AccountId(), exchangeUtil.serverName, exchangeUtil.serverType, exchangeUtil.useSSL);
                updateLicense = false;
            }
            O365Account o365AccountObj = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountID);
            // Servers are saved and registered again before the enumerator thread starts. The
            // cached instance is dropped only after all of these steps succeed; if one throws, the
            // instance stays cached and errorMsg is returned.
            exchangeUtil.dumpServers();
            ExchangeServerManager.registerExchangeServers();
            MailboxEnumerator mailboxCollector = new MailboxEnumerator(o365AccountObj, o365AccountID, exchangeUtil.tenantParams, updateLicense, 2);
            new Thread(mailboxCollector).start();
            ExchangeUtil.removeInstance(hashCodeOfInstance);
        } catch (Exception ex) {
            LogWriter.office365.info(ex.getMessage());
            retObj.put("errorMsg", ex.getMessage());
        }
        return retObj;
    }

    /**
     * Throws when the account cannot be read; the type is parsed from the string form of the
     * stored value.
     */
    public static int getExchangeType(long accountID) throws Exception {
        DataObject dObj = getO365AccountDo(accountID);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        return Integer.parseInt(row.get("EXCHANGE_TYPE").toString());
    }

    /**
     * Builds one Properties for each tenant listed by MailboxManagerServer.getLicenseDetails,
     * holding counts, sizes and durations of its backups and restores as strings. The per-tenant
     * queries read through DataAccess directly. An exception at any point is logged, and the
     * tenants already completed are returned.
     */
    public static List<Properties> getMETrackData() {
        List<Properties> meTrackData = new ArrayList<>();
        try {
            //Getting tenant details of all accounts
            JSONObject allAccounts = TenantConfigurationServer.getAccountsDetails();

            //Getting license details of all accounts in both O365 and OnPrem
            JSONArray licenseDetails = MailboxManagerServer.getLicenseDetails(allAccounts).getJSONArray("TENANT_VS_LICENSEDETAILS");

            for (int index = 0; index < licenseDetails.length(); index++) {
                JSONObject tenantObj = licenseDetails.getJSONObject(index);
                Properties tenantData = new Properties();
                // Type, name and mailbox total come from the license result rather than from the
                // account tables.
                tenantData.put("EXCHANGE_TYPE", Integer.toString(tenantObj.getInt("EXCHANGE_TYPE")));
                tenantData.put("TENANT_NAME", tenantObj.getString("O365_ACCOUNT"));
                tenantData.put("TOTAL_MAILBOXES_COUNT", Integer.toString(tenantObj.getInt("TOTAL_MAILBOXES")));

                long o365AccountID = tenantObj.getLong("O365_ACCOUNT_ID");

                //Getting all backup operations of an account to count the total and the successfully completed ones
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));

                Criteria cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), 0);
                Join join = new Join("RMPO365BackupSchedule", "RMPO365BackupOperation", cri, 2);
                query.addJoin(join);
                Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query.setCriteria(criteria);

                DataObject backupOperationsDobj = DataAccess.get(query);
                // The total is the number of RMPO365BackupOperation rows under the account's
                // schedules. A size of -1 is turned into 0, so the stored string is never
                // negative.
                Integer totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
                totalBackupOperationsCount = totalBackupOperationsCount == -1 ? 0 : totalBackupOperationsCount;

                // The same query runs again with BACKUP_STATUS 1 added to count successful
                // operations. The criteria object is extended in place, so the total must be read
                // before this step.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 1, 0));
                query.setCriteria(criteria);
                Integer totalSuccessfulBackupOperationsCount = DataAccess.get(query).size("RMPO365BackupOperation");
                totalSuccessfulBackupOperationsCount = totalSuccessfulBackupOperationsCount == -1 ? 0 : totalSuccessfulBackupOperationsCount;

                tenantData.put("BACKUP_OPERATIONS_COUNT", totalBackupOperationsCount.toString());
                tenantData.put("SUCCESSFUL_BACKUP_OPERATIONS_COUNT", totalSuccessfulBackupOperationsCount.toString());

                //Getting Backup size of an account by accumulating it from all its backup operations
                Long totalBackupsSize = 0L;
                Long totalBackupsDuration = 0L;
                Long totalBackedupItemsCount = 0L;
                // Size, duration and item count are summed from O365BackupUtil.getBackupInfo for
                // every operation row of the unfiltered query, so operations of any status add to
                // these totals.
                if (!backupOperationsDobj.isEmpty()) {
                    Iterator operationsitr = backupOperationsDobj.getRows("RMPO365BackupOperation");
                    while (operationsitr.hasNext()) {
                        Row operationRow = (Row) operationsitr.next();
                        JSONObject backupInfo = O365BackupUtil.getBackupInfo(operationRow, false);
                        totalBackupsSize += backupInfo.getLong("backupItemsSize");
                        totalBackupsDuration += backupInfo.getLong("BACKUP_DURATION_LONG");
                        totalBackedupItemsCount += backupInfo.getLong("backupItemsCount");
                    }
                }
                tenantData.put("TOTAL_BACKUP_SIZE", GeneralUtil.formatSize(totalBackupsSize));
                // A zero total is written as "0" instead of being passed to formatTimeUnit.
                tenantData.put("TOTAL_BACKUP_DURATION", totalBackupsDuration == 0 ? "0" : GeneralUtil.formatTimeUnit(totalBackupsDuration));
                tenantData.put("TOTAL_BACKEDUP_ITEMS_COUNT", totalBackedupItemsCount.toString());

                //Getting Total Successfully Backedup Mailboxes Count
                query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));

                cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), 0);
                join = new Join("RMPO365BackupSchedule", "RMPO365BackupOperation", cri, 2);
                Criteria backupIdentifierCrit = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), 0);
                Join backupIdentifierJoin = new Join("RMPO365BackupOperation", "RMPO365BackupSteps", backupIdentifierCrit, 2);
                query.addJoin(join);
                query.addJoin(backupIdentifierJoin);
                criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                // Step rows are narrowed by a MAILBOX_ID criterion against 0 and by
                // BACKUP_STEP_STATUS 1. Each matching step row adds one to
                // SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), 0L, 1));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), 1, 0));
                query.setCriteria(criteria);
                Integer totalSuccessfullyBackedupMailboxes = DataAccess.get(query).size("RMPO365BackupSteps");
                totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes == -1 ? 0 : totalSuccessfullyBackedupMailboxes;
                tenantData.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes.toString());

                //Getting Total Backup Configured Mailboxes Count
                query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "*"));

                cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), 0);
                join = new Join("RMPO365BackupSchedule", "RMPO365BackupObjects", cri, 2);
                query.addJoin(join);
                criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query.setCriteria(criteria);

                // Each RMPO365BackupObjects row under the account's schedules counts once toward
                // BACKUP_CONFIGURED_MAILBOXES_COUNT, with -1 mapped to 0 as above.
                Integer totalMailboxesConfiguredForBackup = DataAccess.get(query).size("RMPO365BackupObjects");
                totalMailboxesConfiguredForBackup = totalMailboxesConfiguredForBackup == -1 ? 0 : totalMailboxesConfiguredForBackup;
                tenantData.put("BACKUP_CONFIGURED_MAILBOXES_COUNT", totalMailboxesConfiguredForBackup.toString());

                //Getting all restore operations details
                Long totalRestoredItemsCount = 0L;
                Long totalSuccessfullyRestoredItemsCount = 0L;
                Long totalRestoreDuration = 0L;
                Long totalRestoreOperationsCount = 0L;
                query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
                query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));

                criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query.setCriteria(criteria);
                DataObject restoreOperationsDobj = DataAccess.get(query);

                if (!restoreOperationsDobj.isEmpty()) {
                    Iterator operationsitr = restoreOperationsDobj.getRows("RMPO365RestoreOperation");
                    while (operationsitr.hasNext()) {
                        Row operationRow = (Row) operationsitr.next();

                        totalRestoredItemsCount += (Long) operationRow.get("RESTORE_ITEMS_COUNT");
                        // Skipped items count as successfully restored, so SUCCESS_COUNT 8 and
                        // SKIPPED_COUNT 2 add 10. These columns are cast to Long before adding, so
                        // each must hold a value.
                        totalSuccessfullyRestoredItemsCount += ((Long) operationRow.get("SUCCESS_COUNT") + (Long) operationRow.get("SKIPPED_COUNT"));
                        totalRestoreDuration += (Long) operationRow.get("RESTORE_DURATION");
                        // Each restore operation row adds one to the operation count, so the count
                        // equals the number of rows read.
                        totalRestoreOperationsCount++;
                    }
                }

                tenantData.put("TOTAL_RESTORED_ITEMS_COUNT", totalRestoredItemsCount.toString());
                tenantData.put("TOTAL_SUCCESSFULLY_RESTORED_ITEMS_COUNT", totalSuccessfullyRestoredItemsCount.toString());
                // A zero restore duration is written as "0"; any other total is formatted with
                // formatTimeUnit, as for backups.
                tenantData.put("TOTAL_RESTORE_DURATION", (totalRestoreDuration == 0) ? "0" : GeneralUtil.formatTimeUnit(totalRestoreDuration));
                tenantData.put("RESTORE_OPERATIONS_COUNT", totalRestoreOperationsCount.toString());

                meTrackData.add(tenantData);
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }

        return meTrackData;
    }
}
