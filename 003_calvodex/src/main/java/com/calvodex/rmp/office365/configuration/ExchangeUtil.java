/*
 * Discovers and configures an Exchange organization, then checks, per server, EWS access and
 * application impersonation and stores the server list in the RMPExchangeServers table. Each
 * instance holds connection settings, Properties built from them and an Organization object that
 * getOrganizationDetails and getServersList fill. verifyEwsConnection, grantImpersonationToUser
 * and dumpServers read organization.servers, so they need those calls to run first unless the
 * tenant parameters supply an EXCH_SERVERS list. Constructors that register an instance put it in
 * a static map keyed by its hashCode, so other code can fetch it with getInstance and drop it with
 * removeInstance. Static helpers change or delete the stored server rows for one organization.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.jni.ExchangeUnmanagedNative;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.O365Constants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeUtil
{
    /**
     * Runnable wrapper so startDiscovery can run on another thread, with log lines around it.
     */
    public static class DiscoveryHandler implements Runnable
    {
        @Override
        public void run()
        {
            LogWriter.office365.info("Starting Exchange Discovery...");
            startDiscovery();
            LogWriter.office365.info("Exchange Discovery completed...");
        }
    }

    /**
     * Tries the domain's global catalog first with SERVER_TYPE 2; if no catalog is found or that
     * attempt reports an error, it retries against this machine's host name with SERVER_TYPE 1.
     * The catalog path also confirms the configuration for every server it returned, while the
     * fallback path only adds the account. Every exception is caught and only its message is
     * logged, so callers never see a failure.
     */
    public static void startDiscovery()
    {
        try
        {
            JSONObject params = new JSONObject().put("EXCHANGE_TYPE", 2).put("GRANT_IMPERSONATION", true).put("USE_SSL", false)
            .put("USERNAME", System.getenv("USERDOMAIN") + "\\" + System.getenv("USERNAME")).put("PASSWORD", "");

            JSONObject result = null;
            // Starts true so that a missing global catalog falls through to the host-name attempt
            // below.
            boolean isExchangeDiscoveryFailed = true;

            LogWriter.office365.info("Trying to find GLOBAL_CATALOG.. ");

            String gc = ExchangeUnmanagedNative.getGC();
            if (gc != null)
            {
                LogWriter.office365.info("GLOBAL_CATALOG '" + gc + "' found in local domain..");
                params.put("SERVER_TYPE", 2).put("SERVER_NAME", gc);

                LogWriter.office365.info("Trying to discover exchange organization using GLOBAL_CATALOG " + gc);
                result = TenantConfigurationServer.addAccountDetails(params, 1);

                // The result counts as failed when it carries either error key; this flag decides
                // whether the fallback runs.
                isExchangeDiscoveryFailed = result.has("envErrorMsg") || result.has("errorMsg");

                if (!isExchangeDiscoveryFailed)
                {
                    JSONArray serverDetails = result.getJSONArray("SERVERS_LIST");
                    JSONArray serverIDs = new JSONArray();

                    // Collects the SERVER_ID of each discovered server so all of them are passed
                    // to confirmExchangeConfiguration.
                    for (int i = 0; i < serverDetails.length(); i++)
                    {
                        JSONObject serverDetail = serverDetails.getJSONObject(i);

                        serverIDs.put(serverDetail.getString("SERVER_ID"));
                    }

                    int o365Account = result.getInt("OBJECT_IDENTIFIER");
                    TenantConfigurationServer.confirmExchangeConfiguration(o365Account, serverIDs);
                }
            }
            else
            {
                LogWriter.office365.info("GLOBAL_CATALOG Discovery failed..");
            }

            // Reached when the catalog was not found, its attempt returned an error key, or it was
            // never tried; the same params object is reused with the server fields replaced.
            if (isExchangeDiscoveryFailed)
            {
                String machineName = InetAddress.getLocalHost().getHostName();

                LogWriter.office365.info("Trying to discover exchange organization using Exchange Server " + machineName);

                params.put("SERVER_TYPE", 1).put("SERVER_NAME", machineName);

                result = TenantConfigurationServer.addAccountDetails(params, 1);
            }

            // Only logs; a failed fallback is not retried and raises nothing.
            if(result != null && (result.has("errorMsg") || result.has("envErrorMsg")))
            {
                LogWriter.office365.info("Error while discovering exchange organization");
            }
        }
        catch (Exception  e)
        {
            LogWriter.office365.info(e.getMessage());
        }
    }

    /**
     * Registry of live instances keyed by hashCode(); a later put with an equal key replaces the
     * earlier entry.
     */
    private static Map<Integer, ExchangeUtil> exchangeUtilInstances = new HashMap<>();

    /**
     * Chooses the path in the methods below: 2 uses ExchangeUnmanagedNative and the organization's
     * server list, 1 uses the PowerShell endpoint on serverName; other values skip both branches
     * where only these two are tested.
     */
    public int serverType;
    public String serverName;
    public String username;
    public String password;

    public boolean grantImpersonation;
    public boolean useSSL;
    /**
     * Tenant request parameters; when configurationType is 2 or 3 and this has EXCH_SERVERS, its
     * server list is used instead of organization.servers.
     */
    public JSONObject tenantParams;

    public static ExchangeUtil getInstance(Integer hashCodeOfObject)
    {
        return exchangeUtilInstances.get(hashCodeOfObject);
    }

    public static void removeInstance(Integer hashCodeOfObject)
    {
        if (exchangeUtilInstances.containsKey(hashCodeOfObject))
        {
            exchangeUtilInstances.remove(hashCodeOfObject);
        }
    }

    /**
     * Registers under the current hashCode; the constructors that take grantImpersonation and the
     * Long-ID constructor call this, the six-argument constructor does not.
     */
    public static void putInstance(ExchangeUtil exchangeUtil)
    {
        exchangeUtilInstances.put(exchangeUtil.hashCode(), exchangeUtil);
    }
    /**
     * Built once by constructServerProps; serverProps feeds the unmanaged native calls and
     * ewsServerProps the EWS connection attempts.
     */
    private Properties serverProps = new Properties();
    private Properties ewsServerProps = new Properties();

    /**
     * Filled by getOrganizationDetails and getServersList; its organization ID also scopes every
     * RMPExchangeServers query here.
     */
    Organization organization = new Organization();
    public ExchangeUtil()
    {

    }
    /**
     * Loads stored account details for the ID; if any lookup throws, the error is logged and the
     * instance is left partly filled and not registered.
     */
    public ExchangeUtil(Long o365AccountID)
    {
        try
        {
            JSONObject accountDetails = TenantConfigurationServer.getAccountDetails(o365AccountID, 2, true);

            organization.setOrganizationID(accountDetails.getLong("ORGANIZATION_ID"));

            this.serverType = accountDetails.getInt("SERVER_TYPE");
            this.serverName = accountDetails.getString("SERVER_NAME");
            this.username = accountDetails.getString("USERNAME");
            this.password = accountDetails.getString("PASSWORD");
            // GRANT_IMPERSONATION may be absent and then defaults to false, while USE_SSL is read
            // with getBoolean and must be present.
            this.grantImpersonation = accountDetails.has("GRANT_IMPERSONATION") ? accountDetails.getBoolean("GRANT_IMPERSONATION") : false;
            this.useSSL = accountDetails.getBoolean("USE_SSL");

            constructServerProps();
            putInstance(this);
        }
        catch (Exception  e)
        {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Server GUIDs chosen by the user; null means no selection was given, which the filters below
     * treat differently per branch.
     */
    public List<String> selectedServersList = null;

    public void setSelectedServersList(List<String> selectedServersList)
    {
        this.selectedServersList = selectedServersList;
    }

    /**
     * Checked against 2 and 3 to pick the server source: 3 keeps EXCH_SERVERS entries marked
     * CHECKED, 2 keeps entries whose SERVER_ID is in selectedServersList.
     */
    int configurationType = 0;

    ExchangeUtil(int serverType, String serverName, String username, String password, JSONObject params, int configurationType)
    {
        this.serverType = serverType;
        this.serverName = serverName;
        // Null credentials become empty strings because Properties, a Hashtable, rejects null
        // values in constructServerProps.
        this.username   = username == null ? "" : username;
        this.password   = password == null ? "" : password;
        this.tenantParams = params;
        this.configurationType  = configurationType;

        constructServerProps();
    }

    /**
     * Uses server type 2; useSSL keeps its default false.
     */
    ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, JSONObject params, int configurationType)
    {
        this(2, serverName, username, password, params, configurationType);

        this.grantImpersonation = grantImpersonation;
        putInstance(this);
    }

    /**
     * Uses server type 1, the PowerShell path, with an explicit SSL choice.
     */
    ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, boolean useSSL, JSONObject params, int configurationType)
    {
        this(1, serverName, username, password, params, configurationType);

        this.grantImpersonation = grantImpersonation;
        this.useSSL = useSSL;
        putInstance(this);
    }

    /**
     * Must run after serverName, username and password are set, since the values are copied into
     * the Properties at this point and later field changes are not seen.
     */
    private void constructServerProps()
    {
        serverProps.put("SERVER_NAME", serverName);
        serverProps.put("USERNAME", username);
        serverProps.put("PASSWORD", password);

        ewsServerProps.put("O365_ACCOUNT", "");
        ewsServerProps.put("ACCOUNT_NAME", username);
        ewsServerProps.put("PASSWORD", password);
        ewsServerProps.put("MAILBOX_UPN", "-");
        // The EWS URL always uses https, whatever useSSL holds.
        ewsServerProps.put("EWS_URL", "https://"+serverName+"/EWS/Exchange.asmx");
    }

    /**
     * @param getServers, if you need all servers in exchange organization, pass true
     * @throws Exception
     */
    public void getOrganizationDetails(boolean getServers) throws Exception
    {
        // Only for server types 2 and 1; any other type returns without contacting a server, and
        // the catch only rethrows the same exception.
        try {

            if (serverType == 2) {
                // The returned status gates the server lookup, so a failed organization query
                // never reaches getServersList.
                boolean status = ExchangeUnmanagedNative.getOrganizations(serverProps, organization);

                if (status && getServers) {
                    getServersList();
                }
            }
            else if (serverType == 1)
            {
                // SSL selects Basic authentication and plain HTTP selects Kerberos, and the URL
                // scheme below follows the same flag.
                int authMechanism = useSSL ? O365Constants.AuthenticationMechanism.Basic.ordinal() : O365Constants.AuthenticationMechanism.Kerberos.ordinal();

                JSONObject organizationDetails = ExchangeManagedNative.testConnection((useSSL ? "https://" : "http://") + serverName + "/PowerShell/",  username, password, authMechanism);

                organization.setCommonName(organizationDetails.getString("ORGANIZATION_NAME"));
                // Wraps the GUID in braces after upper-casing it, e.g. "ab12-cd" becomes
                // "{AB12-CD}".
                organization.setObjectGUID("{" + organizationDetails.getString("ORGANIZATION_GUID").toUpperCase() + "}");

                // A successful PowerShell test is followed by an EWS check; a false status is
                // turned into an exception carrying the native error text.
                HashMap<Object, Object> result = ExchangeManagedNative.connectToOrganization(ewsServerProps, "https://"+serverName+"/EWS/Exchange.asmx", -1L, 2);

                if(!Boolean.parseBoolean(result.get("status").toString()))
                {
                    throw new Exception("Error while connecting to EWS, " + result.get("errorMsg").toString());
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Gets all servers in exchange organization
     *
     * @throws Exception
     */
    public void getServersList() throws Exception
    {
        // Cleared first so servers from an earlier call are not kept alongside the new results.
        organization.servers.clear();

        List<String> adGroupDNs = organization.getAdministrativeGroupDNs();
        int noOfAdGroupDNs = adGroupDNs.size();

        // With no administrative groups the loop does nothing and the list stays empty without an
        // error.
        for (int i = 0; i < noOfAdGroupDNs; i++)
        {
            try
            {
                ExchangeUnmanagedNative.getExchangeServers(serverProps, organization, adGroupDNs.get(i));
            }
            catch (NativeException ex)
            {
                // A "no CAS servers" error for one administrative group is tolerated; it is
                // rethrown only for the last group and only when no earlier group returned
                // servers. Any other native error is rethrown at once.
                if (ex.getMessage().contains("Could not find any CAS Servers with Exchange 2010 SP1 and above"))
                {
                    if (i == noOfAdGroupDNs - 1 && organization.servers.isEmpty())
                    {
                        throw ex;
                    }
                }
                else
                {
                    throw ex;
                }
            }
        }
    }

    /**
     * Checks whether the user has application impersonation, granting it if requested
     */
    String checkImpersonation(String connectionUri, String username, String password, int authMechanism, boolean grantOperation)
    {
        // Reduces the native result to a message: the SUCCESS text, the
        // NO_APPLICATION_IMPERSONATION text, or the exception's user-friendly text; callers
        // compare it with these AccountStatus messages.
        String errMsg = null;
        try
        {
            boolean isSuccess = ExchangeManagedNative.checkImpersonation(connectionUri,  username, password, authMechanism, grantOperation);

            if (!isSuccess)
            {
                errMsg = AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg();
            }
            else
            {
                errMsg = AccountStatus.SUCCESS.getMsg();
            }

        }
        catch (NativeException ex)
        {
            errMsg = ex.getUserFriendlyErrorMsg();
        }

        return errMsg;
    }

    /**
     * Test whether user has permission to connect to EWS
     *
     * @throws Exception
     */
    public void verifyEwsConnection() throws Exception
    {
        // Stays null when no server passes the filters, in which case the method returns without
        // an exception.
        HashMap<Object, Object> result = null;

        // Only server type 2 is verified here; other types return at once, as
        // getOrganizationDetails already checks EWS for type 1.
        if (serverType == 2)
        {
            // The negated condition is true only when configurationType is 2 or 3.
            if (!(configurationType != 3 && configurationType != 2) && tenantParams.has("EXCH_SERVERS"))
            {
                JSONArray serverDetails = tenantParams.getJSONArray("EXCH_SERVERS");

                for (int i = 0; i < serverDetails.length(); i++)
                {
                    JSONObject serverDetail = serverDetails.getJSONObject(i);

                    if (configurationType == 3 && !serverDetail.getBoolean("CHECKED"))
                    {
                        continue;
                    }

                    // For type 2 a null selection list skips every entry, so nothing is tried.
                    if (configurationType == 2 && !(selectedServersList != null && selectedServersList.contains(serverDetail.getString("SERVER_ID"))))
                    {
                        continue;
                    }

                    // Stops at the first server whose EWS connection succeeds; failures move on to
                    // the next entry.
                    result = ExchangeManagedNative.connectToOrganization(ewsServerProps, serverDetail.getString("EWS_URL"), -1L, 2);

                    if (Boolean.parseBoolean(result.get("status").toString()))
                    {
                        return;
                    }
                }

                // Only the last failed attempt's error text is reported, e.g. with three failing
                // servers the third one's errorMsg.
                if (result != null)
                {
                    throw new Exception("Error while connecting to EWS, " + result.get("errorMsg").toString());
                }
            }
            else
            {
                List<Server> servers = organization.servers;

                for(Server server: servers)
                {
                    // Here a null selection list means all discovered servers are tried; a
                    // non-null list keeps only GUIDs in it.
                    if (!(selectedServersList != null && !selectedServersList.contains(server.getServerGUID())))
                    {
                        result = ExchangeManagedNative.connectToOrganization(ewsServerProps, server.getEwsURL(), -1L, 2);

                        if (Boolean.parseBoolean(result.get("status").toString()))
                        {
                            return;
                        }
                    }
                }

                if (result != null)
                {
                    throw new Exception("Error while connecting to EWS, " + result.get("errorMsg").toString());
                }
            }
        }
    }

    /**
     * Checks or grants application impersonation for the configured account
     *
     * @throws Exception
     */
    public void grantImpersonationToUser() throws Exception
    {
        // Stays null only when no server was tried.
        String errorMsg = null;

        if (serverType == 2)
        {
            // Same server source and filters as verifyEwsConnection, but checks use the
            // CONNECTION_URI and always Kerberos.
            if (!(configurationType != 3 && configurationType != 2) && tenantParams.has("EXCH_SERVERS"))
            {
                JSONArray serverDetails = tenantParams.getJSONArray("EXCH_SERVERS");

                for (int i = 0; i < serverDetails.length(); i++)
                {
                    JSONObject serverDetail = serverDetails.getJSONObject(i);

                    if (configurationType == 3 && !serverDetail.getBoolean("CHECKED"))
                    {
                        continue;
                    }

                    if (configurationType == 2 && !(selectedServersList != null && selectedServersList.contains(serverDetail.getString("SERVER_ID"))))
                    {
                        continue;
                    }

                    errorMsg = checkImpersonation(serverDetail.getString("CONNECTION_URI"), username, password, O365Constants.AuthenticationMechanism.Kerberos.ordinal(), grantImpersonation);

                    // Stops at the first server giving a definite answer, with or without
                    // impersonation; any other error text moves on, so the final message can be
                    // the last server's error.
                    if (errorMsg.contains(AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg()) || errorMsg.contains(AccountStatus.SUCCESS.getMsg()))
                    {
                        break;
                    }
                }
            }
            else
            {
                List<Server> servers = organization.servers;

                for (Server server : servers)
                {
                    // A null selection list again means every discovered server is tried.
                    if(selectedServersList == null || (selectedServersList != null && selectedServersList.contains(server.getServerGUID())))
                    {
                        errorMsg = checkImpersonation(server.getConnectionUri(), username, password, O365Constants.AuthenticationMechanism.Kerberos.ordinal(), grantImpersonation);

                        if (errorMsg.contains(AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg()) || errorMsg.contains(AccountStatus.SUCCESS.getMsg()))
                        {
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // Non-type-2 accounts check a single PowerShell endpoint, with the same SSL-based
            // authentication choice as getOrganizationDetails.
            int authMechanism = useSSL ? O365Constants.AuthenticationMechanism.Basic.ordinal() : O365Constants.AuthenticationMechanism.Kerberos.ordinal();

            errorMsg = checkImpersonation((useSSL ? "https://" : "http://") + serverName + "/PowerShell/",  username, password, authMechanism, grantImpersonation);
        }

        // errorMsg stays null when no server was tried.
        if (errorMsg == null)
        {
            throw new Exception("No Exchange server was selected to check application impersonation");
        }

        // Any text other than SUCCESS, compared ignoring case, becomes the exception message,
        // including the impersonation-missing message.
        if (!errorMsg.equalsIgnoreCase(AccountStatus.SUCCESS.getMsg()))
        {
            throw new Exception(errorMsg);
        }
    }


    /**
     * Writes each server of organization.servers into RMPExchangeServers, updating rows whose GUID
     * is already stored for this organization and adding the rest. One try wraps the loop, so the
     * first failure logs and stops the remaining servers.
     */
    public void dumpServers()
    {
        try
        {
            // Read once before the loop.
            List<String> serversExists = getServerGuidsList();

            List<Server> servers = organization.servers;

            for (Server server: servers)
            {
                DataObject DO = null;
                Row serverConfRow = null;

                // Existing rows are updated and IS_SELECTED is left as stored; only new rows get
                // a selection value.
                boolean flag = serversExists.contains(server.getServerGUID());

                if(flag)
                {
                    DO = getServerDO(server.getServerGUID());
                    serverConfRow = DO.getFirstRow("RMPExchangeServers");
                }
                else
                {
                    DO = new WritableDataObject();
                    serverConfRow = new Row("RMPExchangeServers");
                }

                serverConfRow.set("SERVER_GUID", server.getServerGUID());
                // Server name and EWS URL are stored in lower case; GUID and connection URI are
                // stored as given.
                serverConfRow.set("SERVER_NAME", server.getServerName().toLowerCase());
                serverConfRow.set("ORGANIZATION_ID", organization.getOrganizationID());
                serverConfRow.set("EWS_URL", server.getEwsURL().toLowerCase());
                serverConfRow.set("CONNECTION_URI", server.getConnectionUri());

                if(flag)
                {
                    DO.updateRow(serverConfRow);
                    CommonUtil.getPersistence().update(DO);
                }
                else
                {
                    // New rows are selected only when a selection list exists and contains the
                    // GUID; with a null list they are stored unselected.
                    serverConfRow.set("IS_SELECTED", selectedServersList != null && selectedServersList.contains(server.getServerGUID()));
                    DO.addRow(serverConfRow);
                    CommonUtil.getPersistence().add(DO);
                }
            }
        }
        catch (Exception  ex)
        {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * To get the server GUIDs added for the current organization
     */
    public List<String> getServerGuidsList()
    {
        // Returns the SERVER_GUID of every row of this organization; on any error it logs and
        // returns what was gathered, often an empty list.
        List<String> mbxUpnsVsDisplayName = new ArrayList<>();
        try
        {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));

            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organization.getOrganizationID(), 0);
            o365AccountQuery.setCriteria(accountNameCriteria);

            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);

            // An empty result leaves the list empty, so dumpServers treats every server as new.
            if (!dObj.isEmpty())
            {
                Iterator itr = dObj.getRows("RMPExchangeServers");

                while (itr.hasNext()) {
                    Row mbxRow = (Row) itr.next();
                    mbxUpnsVsDisplayName.add(mbxRow.get("SERVER_GUID").toString());
                }
            }

        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getMailboxUpnsVsDisplayName : " + LogWriter.getStackTrace(ex));
        }
        return mbxUpnsVsDisplayName;

    }

    /**
     * To get the server data object based on server GUID
     *
     * @throws Exception
     */
    public DataObject getServerDO(String serverGuid) throws Exception
    {
        // Selects the rows with this organization ID and GUID; dumpServers reads its first row to
        // update it.
        try
        {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));

            o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organization.getOrganizationID(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPExchangeServers", "SERVER_GUID"), serverGuid, 0));

            o365AccountQuery.setCriteria(criteria);

            return CommonUtil.getPersistence().get(o365AccountQuery);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            // Rethrown with only the message, so the original exception type and stack are not
            // passed on.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Updates server selection status
     */
    public static void updateServerSelection(long organizationID, JSONArray selectedServerIDs)
    {
        try
        {
            // Both updates below share this array and this UpdateQuery, changing only its value
            // and criteria between runs.
            String[] selectedServerIDsArr = JSONArrayUtil.toStringArray(selectedServerIDs);
            UpdateQuery query = new UpdateQueryImpl("RMPExchangeServers");

            // The first update marks matching GUIDs of this organization as selected.
            query.setUpdateColumn("IS_SELECTED", true);
            // 8: IN
            Criteria guidCrit = new Criteria(Column.getColumn("RMPExchangeServers", "SERVER_GUID"), selectedServerIDsArr, 8);
            query.setCriteria(guidCrit.and(new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organizationID, 0)));

            CommonUtil.getPersistence().update(query);

            // Second pass clears the flag on the organization's other rows, e.g. stored A, B, C
            // with selected [A, C] ends as A and C true and B false.
            query.setUpdateColumn("IS_SELECTED", false);

            // 9: NOT IN
            guidCrit = new Criteria(Column.getColumn("RMPExchangeServers", "SERVER_GUID"), selectedServerIDsArr, 9);
            Criteria organizationIDCrit = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organizationID, 0);

            query.setCriteria(guidCrit.and(organizationIDCrit));

            CommonUtil.getPersistence().update(query);
        }
        catch (Exception  ex)
        {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Deletes the servers for the organization ID
     */
    public static void deleteServers(Long organizationID)
    {
        try
        {
            // Reads the organization's rows and removes them from the data object, then persists
            // the removal with update.
            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), organizationID, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPExchangeServers", accountIdCriteria);

            dObj.deleteRows("RMPExchangeServers", accountIdCriteria);

            // Errors are logged and not rethrown, so callers cannot tell whether the rows were
            // removed.
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in deleting o365 acccount : " + LogWriter.getStackTrace(ex));
        }
    }
}
