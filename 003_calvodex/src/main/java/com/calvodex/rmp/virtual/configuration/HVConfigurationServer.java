/*
 * Registers, refreshes, re-credentials and removes Hyper-V hosts, whether added alone or found
 * through an SCVMM server, and keeps their VM inventory in three linked tables.
 * RMPVirtualServerDetails holds the top-level server, RMPVSPHEREDetails holds hosts keyed by
 * VSPHERE_HOST_ID and linked by SERVER_ID, and RMPVMDetails holds VMs linked by VSPHERE_HOST_ID.
 * Host and VM lists come from native calls and a PowerShell Get-VMHost query, and the results are
 * merged into those tables, with rows soft-deleted through IS_DELETED rather than removed. VM
 * counts roll up from host rows into the server row through updateVMCount. Agent and driver
 * install or removal on a host go through the native and agent helpers. Public methods report back
 * as JSON carrying status, or errorCode and errorMsg.
 */
package com.calvodex.rmp.virtual.configuration;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.agent.InstallAgent;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.virtual.HVAgent;
import com.calvodex.rmp.virtual.HVManagedNative;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and the class has no fields, so all shared state lives in the persistence
 * tables and in the native and agent helpers it calls.
 */
public class HVConfigurationServer {

    // Wraps a value as a single-quoted PowerShell literal, doubling embedded quotes
    private static String quotePowershellArgument(String value) {
        // For example, a server named O'Brien becomes 'O''Brien'; a null value turns into the text
        // null and is quoted as 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Checks a standalone host by asking the native layer for its VM list and returns isSuccessful
     * as the string "true" or "false", plus vmCount and one JSON object per list entry when the
     * fetch works. Nothing is written to the database here.
     */
    public static JSONObject getStandaloneHypervHostandVMDetails(String userName, String password, String serverName) {
        LogWriter.virtual.info("Going to fetch VM details for Host "+serverName);
        JSONObject validatedDetails = new JSONObject();
        try {
            ArrayList<HashMap<String, String>> vmDetails = new ArrayList<HashMap<String, String>>();
            vmDetails = HVManagedNative.getallHypervVMs(serverName, userName, password, "true");
            // One entry or none counts as failure. The VM-row loops elsewhere read VMs only from
            // index 2 onward, so a list of exactly two entries passes here while holding no VM
            // rows.
            if (vmDetails.size() <= 1) {
                LogWriter.virtual.info("VM list empty for Host "+serverName);
                validatedDetails.put("isSuccessful", "false");
            } else {
                LogWriter.virtual.info("Successfully fetched VM details for Host "+serverName+". VM count -> "+vmDetails.size());
                validatedDetails.put("isSuccessful", "true");
                // vmCount is the raw list size, leading entries included: a list of 5 entries
                // reports 5, though only 3 of them become VM rows when added.
                validatedDetails.put("vmCount", vmDetails.size());
                JSONArray vmDetailsArray = new JSONArray();
                for (int i = 0; i < vmDetails.size(); i++) {
                    JSONObject pervmJson = new JSONObject(vmDetails.get(i));
                    vmDetailsArray.put(pervmJson);
                }
                validatedDetails.put("vmDetails", vmDetailsArray);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return validatedDetails;
    }

    /**
     * Discovers the Hyper-V hosts managed by an SCVMM server through PowerShell. It stores one
     * server row with HOST_TYPE 1 and one unconfigured host row per discovered name, then returns
     * the stored hosts as getHostsForSCVMM builds them. Errors come back as errorCode and
     * errorMsg, with ZERO_HOSTS_AVAILABLE kept apart from FETCH_HOSTS_FAILED.
     */
    public static JSONObject getScvmmHosts(String serverName, String userName, String password) {
        LogWriter.virtual.info("API called: HVConfigurationServer.getScvmmHosts()-> servername:" + serverName);
        JSONObject retval = new JSONObject();
        boolean isActionNameChanged = false;
        try {
            // The query lists the hosts known to the given VMM server and keeps only those whose
            // VirtualizationPlatform is HyperV. The server name is quoted so that a quote inside
            // it cannot end the literal.
            String powershellCmd = "Get-VMHost -VMMServer " + quotePowershellArgument(serverName) + " | select ComputerName,VirtualizationPlatform | Where-Object {$_.VirtualizationPlatform -eq 'HyperV'}";
            String hostNamesStr = PowershellHandler.netDomHVCmdlet(serverName, userName, password, powershellCmd, "hyperv");
            // An empty reply is turned into an exception so that the catch block below reports
            // FETCH_HOSTS_FAILED.
            if (hostNamesStr.equals("") || hostNamesStr.equals(null)) {
                throw new Exception("SCVMM Host names null");
            } else if (hostNamesStr.contains("error")) {
                JSONArray jsonArr = new JSONArray(hostNamesStr);
                String error = jsonArr.getJSONObject(0).getString("error");
                if (error.equalsIgnoreCase("servers count zero")) {
                    retval.put("errorCode", ErrorCode.ZERO_HOSTS_AVAILABLE.getId());
                    retval.put("errorMsg", ErrorCode.ZERO_HOSTS_AVAILABLE.getMsg());
                } else {
                    retval.put("errorCode", ErrorCode.FETCH_HOSTS_FAILED.getId());
                    retval.put("errorMsg", ErrorCode.FETCH_HOSTS_FAILED.getMsg());
                }
            } else {
                // The success reply is a semicolon-separated list of host names: "hv01;hv02"
                // yields two host rows. String.split drops trailing empty pieces, so "hv01;"
                // yields only one.
                String hostNames[] = hostNamesStr.split(";");
                Row insertrow = new Row("RMPVirtualServerDetails");
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

                // generateValues fills the generated SERVER_ID on the row itself. It must run
                // before SERVER_ID is read below, because the host rows need that id before
                // anything reaches the database.
                DataAccess.generateValues(insertrow);
                insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                insertrow.set("SERVER_NAME", serverName);
                insertrow.set("USERNAME", userName);
                insertrow.set("PASSWORD", password);
                insertrow.set("PORT", -1);
                insertrow.set("VM_COUNT", (long) 0);
                insertrow.set("STATUS", "0");
                insertrow.set("HOST_TYPE", 1);
                insertrow.set("IS_DELETED", false);
                insertrow.set("IS_DISABLED", false);
                insertrow.set("CONFIG_STATUS", 1);
                dataObject.addRow(insertrow);
                // The host rows below point to this server through serverId. Nothing is stored
                // until the single add call after the loop.
                long serverId = (Long) insertrow.get("SERVER_ID");

                for (String name : hostNames) {
                    insertrow = new Row("RMPVSPHEREDetails");
                    // Each host row gets its own generated values, including the VSPHERE_HOST_ID
                    // that getHostsForSCVMM later returns as v_sphere_host_id.
                    DataAccess.generateValues(insertrow);

                    insertrow.set("SERVER_ID", serverId);
                    insertrow.set("HOST_NAME", name);
                    insertrow.set("HOST_ID", "test");
                    insertrow.set("VERSION", "6.3.9600");
                    insertrow.set("VHD_DEFAULT_LOCATION", "-");
                    insertrow.set("USERNAME", "");
                    insertrow.set("PASSWORD", "");
                    insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                    insertrow.set("CPU_SOCKETS", -1);
                    insertrow.set("IS_LICENSED", false);
                    insertrow.set("VM_COUNT", 0);
                    // New hosts start with CONFIGURATIONSTATUS 0, so getHostsForSCVMM with
                    // isConfiguredOnly true and the configured-host loop in refreshHyperVDetails
                    // skip them until something such as updateHyperVServerStatus sets the status
                    // to 1.
                    insertrow.set("CONFIGURATIONSTATUS", 0);
                    insertrow.set("AGENT_GUID", "NO AGENT");

                    dataObject.addRow(insertrow);
                }
                // One add call writes the server row and all host rows together, because they were
                // collected in the same DataObject.
                CommonUtil.getPersistence().add(dataObject);
                JSONObject configuredServerCountDetail = VirtualConfigurationServerUtil.getConfiguredServerCount(true);
                int serversCount = configuredServerCountDetail.getInt("serversCount");
                configuredServerCountDetail.getInt("virtualEnvironment");
                // The default action name changes only when the configured-server count is exactly
                // 1 after this insert, which is when this server is the first one configured.
                if (serversCount == 1) {
                    String actionName = "#/virtualenvironment/hconfiguration";
                    isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                }

                // retval is replaced by the freshly read list of every non-deleted host under the
                // new server, and the action-name flag is then added to it.
                retval = getHostsForSCVMM(serverId, Boolean.FALSE);
                retval.put("actionNameChanged", isActionNameChanged);
                LogWriter.general.severe("sample output: " + retval);
            }
        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                retval.put("errorCode", ErrorCode.FETCH_HOSTS_FAILED.getId());
                retval.put("errorMsg", ErrorCode.FETCH_HOSTS_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return retval;
    }

    /**
     * Reads the non-deleted host rows of one server through the custom-view table model and
     * returns count plus a hosts array. The password field is always sent back empty, and with
     * isConfiguredOnly true only rows with CONFIGURATIONSTATUS 1 are included.
     */
    public static JSONObject getHostsForSCVMM(long serverId, boolean isConfiguredOnly) {
        LogWriter.virtual.info("API called: HVConfigurationServer.getHostsForSCVMM(" + serverId + ", " + isConfiguredOnly + ")");
        JSONObject returnObject = new JSONObject();
        try {
            SelectQuery selectQry = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
            // The order of these select columns fixes the getValueAt indexes used below (0 is
            // VSPHERE_HOST_ID through 8 is AGENT_GUID). Adding or reordering a column means
            // updating every index.
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "SERVER_ID"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "HOST_ID"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "HOST_NAME"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "USERNAME"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "PASSWORD"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "CONFIGURATIONSTATUS"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "ERROR_DETAILS"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "AGENT_GUID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            Criteria deleted = new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, deleted);

            if (isConfiguredOnly) {
                Criteria configured = new Criteria(Column.getColumn("RMPVSPHEREDetails", "CONFIGURATIONSTATUS"), 1, QueryConstants.EQUAL);
                criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, configured);
            }

            selectQry.setCriteria(criteria);
            // Hosts come back in ascending VSPHERE_HOST_ID order, which is insertion order when
            // ids are generated in sequence.
            selectQry.addSortColumn(new SortColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), true));
            CustomViewRequest cvRequest = new CustomViewRequest(selectQry);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // count comes from the model's total record count, while the loop walks only the rows
            // the model actually holds.
            long totalcount = model.getTotalRecordsCount();
            int rowcount = model.getRowCount();
            returnObject.put("count", totalcount);
            JSONArray hostList = new JSONArray();
            JSONObject hostInfo;
            for (int i = 0; i < rowcount; i++) {
                hostInfo = new JSONObject();
                long vsphereHostId = (Long) model.getValueAt(i, 0);
                long parentServerId = (Long) model.getValueAt(i, 1);
                String hostId = model.getValueAt(i, 2).toString();
                String hostName = model.getValueAt(i, 3).toString();
                String username = model.getValueAt(i, 4).toString();
                model.getValueAt(i, 5).toString();
                int configurationStatus = Integer.parseInt(model.getValueAt(i, 6).toString());
                String agentGuid = model.getValueAt(i, 8).toString();
                String errorDetails;
                // ERROR_DETAILS is the only column here given a null fallback. A null in any other
                // string column makes toString throw, and the method then returns null.
                if (model.getValueAt(i, 7) != null) {
                    errorDetails = model.getValueAt(i, 7).toString();
                } else {
                    errorDetails = "";
                }

                hostInfo.put("v_sphere_host_id", vsphereHostId);
                hostInfo.put("server_id", parentServerId);
                hostInfo.put("host_id", hostId);
                hostInfo.put("host_name", hostName);
                hostInfo.put("username", username);
                // The stored password is selected but never copied into the response; the field is
                // always the empty string.
                hostInfo.put("password", "");
                hostInfo.put("configurationstatus", configurationStatus);
                hostInfo.put("errordetails", errorDetails);
                hostInfo.put("agentGuid",agentGuid);
                hostList.put(hostInfo);
            }
            returnObject.put("hosts", hostList);
            return returnObject;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // null, not an error object, is returned on failure, so callers must check for null before
        // using the result.
        return null;
    }

    /**
     * Writes a host's configuration status, error text and user name. When the host's parent
     * server row has HOST_TYPE 2, the same status is also copied into that row's CONFIG_STATUS.
     */
    public static void updateHyperVServerStatus(long vsphereHostId, int statusUpdate, String errorDetails, String userName) {
        LogWriter.virtual.info("API called: HVConfigurationServer.updateHyperVServerStatus()-> vsphereHostId:" + vsphereHostId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
            Row updaterow = dataObject.getRow("RMPVSPHEREDetails");
            Long serverId = (Long) updaterow.get("SERVER_ID");
            updaterow.set("CONFIGURATIONSTATUS", statusUpdate);
            updaterow.set("ERROR_DETAILS", errorDetails);
            updaterow.set("USERNAME", userName);
            dataObject.updateRow(updaterow);
            // The host row is saved before the server row is read. The two updates are separate,
            // so a failure afterwards leaves the host change in place with no matching server
            // change.
            CommonUtil.getPersistence().update(dataObject);

            Criteria criteria1 = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            DataObject dataObject1 = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria1);
            Row updaterow1 = dataObject1.getRow("RMPVirtualServerDetails");
            int hostType = Integer.parseInt(updaterow1.get("HOST_TYPE").toString());

            // For any other HOST_TYPE the server row is read but left unchanged.
            if (hostType == 2) {
                updaterow1.set("CONFIG_STATUS", statusUpdate);
                dataObject1.updateRow(updaterow1);
                CommonUtil.getPersistence().update(dataObject1);
            }

        } catch (Exception ex) {
            LogWriter.general.severe("updating status failed for HyperV sever. vsphereHostId: " + vsphereHostId);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Saves a Hyper-V host after its VMs have been fetched. With isScvmmChildHost false it creates
     * a new server row, host row and VM rows. With true it updates the existing host row given by
     * hostid and appends VM rows under it. Licensing is decided automatically from spare capacity.
     */
    public static JSONObject addHyperVServer(JSONObject serverDetails, Boolean isScvmmChildHost) {
        LogWriter.virtual.info("API called: HVConfigurationServer.addHyperVServer()");
        JSONObject returnObject = new JSONObject();
        boolean isActionNameChanged = false;
        try {
            // Spare capacity is the subscription count minus the hosts already counted as used: 5
            // subscribed and 4 used leaves 1, so the host is licensed. A subscription count of -1
            // also licenses it, even though the subtraction then goes negative (-1 minus 3 gives
            // -4).
            int usableLicenses = LicenseUtil.licenseSubscriptionCount(Environment.virtual) - LicenseUtil.getVMHostUsage(false);
            boolean autoLicense = false;
            if (usableLicenses >= 1 || LicenseUtil.licenseSubscriptionCount(Environment.virtual) == -1) {
                autoLicense = true;
            }
            // isScvmmChildHost is a Boolean; a null value throws here on unboxing and ends in the
            // DB_WRITE_FAILED reply.
            if (!isScvmmChildHost) {
                Row insertrow = new Row("RMPVirtualServerDetails");
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                DataAccess.generateValues(insertrow);

                insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                // URLDecoder.decode also turns '+' into a space, so a password with a literal plus
                // sign must arrive encoded as %2B.
                insertrow.set("SERVER_NAME", URLDecoder.decode(serverDetails.getString("servername"), "UTF-8"));
                insertrow.set("USERNAME", URLDecoder.decode(serverDetails.getString("username"), "UTF-8"));
                insertrow.set("PASSWORD", URLDecoder.decode(serverDetails.getString("password"), "UTF-8"));
                insertrow.set("PORT", -1);
                insertrow.set("VM_COUNT", Long.parseLong(serverDetails.getLong("vmcount") + ""));
                insertrow.set("STATUS", "0");
                // HOST_TYPE is copied from servertype as given. CONFIG_STATUS becomes 1 for
                // servertype 1 and 2 for any other value.
                insertrow.set("HOST_TYPE", serverDetails.get("servertype"));
                insertrow.set("IS_DELETED", false);
                insertrow.set("IS_DISABLED", false);
                if (Integer.parseInt(serverDetails.get("servertype").toString()) == 1) {
                    insertrow.set("CONFIG_STATUS", 1);
                } else {
                    insertrow.set("CONFIG_STATUS", 2);
                }
                dataObject.addRow(insertrow);
                // SERVER_ID is available only because generateValues ran on this row earlier; the
                // host row below needs it as its foreign key.
                long serverId = (Long) insertrow.get("SERVER_ID");

                // Entry 0 of hvvmDetails supplies the host's osVersion and VHDdefaultLocation, and
                // addHyperVVMDetails reads VMs only from index 2. An empty array therefore throws
                // on getJSONObject(0).
                JSONArray vmDetailsArray = serverDetails.getJSONArray("hvvmDetails");
                String agentGuid = serverDetails.getString("agentguid").toString();
                insertrow = new Row("RMPVSPHEREDetails");
                DataAccess.generateValues(insertrow);

                insertrow.set("SERVER_ID", serverId);
                insertrow.set("HOST_ID", "test");
                insertrow.set("VERSION", vmDetailsArray.getJSONObject(0).getString("osVersion"));
                insertrow.set("VHD_DEFAULT_LOCATION", vmDetailsArray.getJSONObject(0).getString("VHDdefaultLocation"));
                insertrow.set("HOST_NAME", URLDecoder.decode(serverDetails.getString("servername"), "UTF-8"));
                insertrow.set("USERNAME", URLDecoder.decode(serverDetails.getString("username"), "UTF-8"));
                insertrow.set("PASSWORD", URLDecoder.decode(serverDetails.getString("password"), "UTF-8"));
                insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                insertrow.set("CPU_SOCKETS", -1);
                insertrow.set("IS_LICENSED", autoLicense);
                insertrow.set("VM_COUNT", Long.parseLong(serverDetails.getLong("vmcount") + ""));
                insertrow.set("CONFIGURATIONSTATUS", 2);
                insertrow.set("AGENT_GUID", agentGuid);

                dataObject.addRow(insertrow);
                // The generated VSPHERE_HOST_ID becomes the parent key of the VM rows and is
                // returned to the caller as hyperVStandAloneId.
                long hypervstandaloneId = (Long) insertrow.get("VSPHERE_HOST_ID");
                // The VM rows join the same DataObject, so the single add below stores server,
                // host and VM rows together.
                addHyperVVMDetails(hypervstandaloneId, vmDetailsArray, dataObject);
                returnObject.put("hyperVStandAloneId", hypervstandaloneId);
                CommonUtil.getPersistence().add(dataObject);

                JSONObject configuredServerCountDetail = VirtualConfigurationServerUtil.getConfiguredServerCount(true);
                int serversCount = configuredServerCountDetail.getInt("serversCount");
                configuredServerCountDetail.getInt("virtualEnvironment");
                if (serversCount == 1) {
                    String actionName = "#/virtualenvironment/hconfiguration";
                    isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                }
            } else {
                // In the child-host branch no new host row is made. The existing row is found by
                // the hostid field, which holds a VSPHERE_HOST_ID.
                JSONArray vmDetailsArray = serverDetails.getJSONArray("hvvmDetails");
                long vsphereHostId = serverDetails.getLong("hostid");
                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                Row updaterow = dataObject.getRow("RMPVSPHEREDetails");
                updaterow.set("USERNAME", URLDecoder.decode(serverDetails.getString("username"), "UTF-8"));
                updaterow.set("PASSWORD", URLDecoder.decode(serverDetails.getString("password"), "UTF-8"));
                updaterow.set("VM_COUNT", Long.parseLong(serverDetails.getLong("vmcount") + ""));
                updaterow.set("VERSION", vmDetailsArray.getJSONObject(0).getString("osVersion"));
                updaterow.set("VHD_DEFAULT_LOCATION", vmDetailsArray.getJSONObject(0).getString("VHDdefaultLocation"));
                updaterow.set("CONFIGURATIONSTATUS", 2);
                updaterow.set("VIRTUAL_ENVIRONMENT", 2);
                updaterow.set("IS_LICENSED", autoLicense);
                updaterow.set("AGENT_GUID", serverDetails.getString("agentguid"));

                // The owning server's id is kept so its VM_COUNT can be recomputed once this
                // host's new count has been saved.
                long serverId = Long.parseLong(updaterow.get("SERVER_ID").toString());

                dataObject.updateRow(updaterow);
                CommonUtil.getPersistence().update(dataObject);

                // updateVMCount runs after the host update is stored, so the new VM_COUNT is
                // included in the server total.
                updateVMCount(serverId);
                returnObject.put("hyperVStandAloneId", vsphereHostId);
                // The VM rows go into a fresh DataObject and are added in a separate call after
                // the host update.
                DataObject dataObject2 = CommonUtil.getPersistence().constructDataObject();
                addHyperVVMDetails(vsphereHostId, vmDetailsArray, dataObject2);

                CommonUtil.getPersistence().add(dataObject2);
            }
            // A successful reply carries status, validation and actionNameChanged set to true,
            // true and the flag; actionNameChanged can be true only on the new-server branch.
            returnObject.put("status", true);
            returnObject.put("validation", true);
            returnObject.put("actionNameChanged", isActionNameChanged);
            return returnObject;
        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_WRITE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_WRITE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return returnObject;
    }

    /**
     * Appends one RMPVMDetails row per VM to the caller's DataObject without storing anything; the
     * caller's later add call stores them. The serverId argument is written to VSPHERE_HOST_ID, so
     * callers pass a host row id.
     */
    public static void addHyperVVMDetails(long serverId, JSONArray vmDetailsArray, DataObject dataObject) {
        LogWriter.virtual.info("API called: HVConfigurationServer.addHyperVVMDetails()-> serverId:" + serverId);
        try {
            // Entries 0 and 1 are skipped; only index 2 onward are VMs. A 5-entry array yields 3
            // rows.
            for (int i = 2; i < vmDetailsArray.length(); i++) {
                Row insertrow = new Row("RMPVMDetails");
                insertrow.set("VSPHERE_HOST_ID", serverId);
                insertrow.set("VM_NAME", vmDetailsArray.getJSONObject(i).getString("vmName"));
                // The size is parsed as a float and divided by 1024 three times: 10737418240
                // becomes 10.0. A float keeps only about seven significant digits.
                insertrow.set("VM_PROVISIONED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("provisionedSize").toString()) / 1024 / 1024 / 1024);
                insertrow.set("VM_USED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("usedSize").toString()) / 1024 / 1024 / 1024);
                insertrow.set("INSTANCE_UUID", "hyper-v");
                insertrow.set("BIOS_UUID", "hyper-v");
                insertrow.set("RESOURCEPOOL_INFO", "hyper-v");
                insertrow.set("IS_STAR_SUPPORTED", false);
                insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                insertrow.set("HYPERV_VHDPATHS",vmDetailsArray.getJSONObject(i).getString("VHDPaths"));
                insertrow.set("HYPERV_LASTBACKUPVHDPATHS","nobackup");
                insertrow.set("HYPERV_VMID",vmDetailsArray.getJSONObject(i).getString("vmID"));
                insertrow.set("IS_DELETED", false);
                dataObject.addRow(insertrow);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Checks that an SCVMM server can be reached and reports isSuccessful and hostCount; nothing
     * is stored.
     */
    public static JSONObject getScvmmHypervServerandHostDetails(String userName, String password, String serverName) {
        LogWriter.virtual.info("API called: HVConfigurationServer.getScvmmHypervServerandHostDetails()-> serverName:" + serverName);
        JSONObject validatedDetails = new JSONObject();
        try {
            ArrayList<HashMap<String, String>> hostsDetails = new ArrayList<HashMap<String, String>>();
            LogWriter.virtual.info("Going to fetch Host details for SCVMM " + serverName);
            hostsDetails = RMPManagedNative.getHypervScvmmDetails(serverName, userName, password);
            // Here any non-empty list counts as success, unlike the at-least-two-entries rule used
            // for VM lists.
            if (hostsDetails.isEmpty()) {
                LogWriter.virtual.info("VM details is empty");
                validatedDetails.put("isSuccessful", "false");
            } else {
                LogWriter.virtual.info("Successfully fetched Host  details for " + serverName + ". Host Count -> " + hostsDetails.size());
                validatedDetails.put("isSuccessful", "true");
                validatedDetails.put("hostCount", hostsDetails.size());
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return validatedDetails;
    }

    /**
     * Replaces stored credentials only after a live check with them succeeds. The path depends on
     * servertype and, for servertype "2", on the parent's HOST_TYPE; failed checks return
     * CONNECTION_FAILED or CREDENTIAL_UPDATE_FAILED and leave the stored values untouched.
     */
    public static JSONObject userUpdateHVVMServer(JSONObject serverDetails) {
        LogWriter.virtual.info("API called: HVConfigurationServer.userUpdateHVVMServer()");
        JSONObject returnObject = new JSONObject();
        try {
            long serverId = serverDetails.getLong("serverid");
            String hostType = serverDetails.getString("servertype");
            String userName = URLDecoder.decode(serverDetails.getString("username"), "UTF-8");
            String password = URLDecoder.decode(serverDetails.getString("password"), "UTF-8");
            // servername is used as received, without the URL decoding applied to the user name
            // and password.
            String serverName = serverDetails.getString("servername");
            if (hostType.equals("2")) { //child server
                Long parentserverId = VirtualConfigurationServerUtil.getParentServer(serverId).getLong("serverid");
                Long parentHostType = VirtualMachineUtil.getHostTypefromserverId(parentserverId);
                if (parentHostType == 2) { //child server - SCVMM
                    Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), parentserverId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                    Row updaterow = dataObject.getRow("RMPVirtualServerDetails");
                    updaterow.set("USERNAME", userName);
                    updaterow.set("PASSWORD", password);

                    // The parent's host rows are fetched by SERVER_ID, and getRow takes just the
                    // first of them, so only that one host row receives the new credentials.
                    Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), parentserverId, QueryConstants.EQUAL);
                    DataObject dataObject1 = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria1);
                    Row updaterow1 = dataObject1.getRow("RMPVSPHEREDetails");
                    updaterow1.set("USERNAME", userName);
                    updaterow1.set("PASSWORD", password);

                    // The check uses the submitted server name and credentials. The two updates
                    // run only if the returned list has more than one entry, the same success rule
                    // used when hosts are added.
                    ArrayList<HashMap<String, String>> vmDetails = HVManagedNative.getallHypervVMs(serverName, userName, password, "false");
                    if (vmDetails.size() > 1) {
                        dataObject.updateRow(updaterow);
                        CommonUtil.getPersistence().update(dataObject);
                        dataObject1.updateRow(updaterow1);
                        CommonUtil.getPersistence().update(dataObject1);
                        returnObject.put("status", true);
                        return returnObject;
                    } else {
                        returnObject.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
                        return returnObject;
                    }
                } else { //child server - HyperV standalone
                    // For this path serverId is treated as a VSPHERE_HOST_ID, and only the host
                    // row is updated.
                    Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, QueryConstants.EQUAL);
                    DataObject dataObject1 = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria1);
                    Row updaterow1 = dataObject1.getRow("RMPVSPHEREDetails");
                    updaterow1.set("USERNAME", userName);
                    updaterow1.set("PASSWORD", password);

                    ArrayList<HashMap<String, String>> vmDetails = HVManagedNative.getallHypervVMs(serverName, userName, password, "false");
                    if (vmDetails.size() > 1) {
                        dataObject1.updateRow(updaterow1);
                        CommonUtil.getPersistence().update(dataObject1);
                        returnObject.put("status", true);
                        return returnObject;
                    } else {
                        returnObject.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
                        returnObject.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
                        return returnObject;
                    }
                }
            } else { //parent server
                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                Row updaterow = dataObject.getRow("RMPVirtualServerDetails");
                updaterow.set("USERNAME", userName);
                updaterow.set("PASSWORD", password);

                String powershellCmd = "Get-VMHost -VMMServer " + quotePowershellArgument(serverName) + " | select ComputerName,VirtualizationPlatform | Where-Object {$_.VirtualizationPlatform -eq 'HyperV'}";
                String hostNamesStr = PowershellHandler.netDomHVCmdlet(serverName, userName, password, powershellCmd, "hyperv");
                // The same error test as in host discovery: an empty reply, or any reply
                // containing "error", rejects the new credentials before anything is written.
                if (hostNamesStr.equals(null) || hostNamesStr.equals("") || hostNamesStr.contains("error")) {
                    returnObject.put("errorCode", ErrorCode.CREDENTIAL_UPDATE_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.CREDENTIAL_UPDATE_FAILED.getMsg());
                    return returnObject;
                }
                String hostNames[] = hostNamesStr.split(";");
                if (hostNames.length > 0) {
                    dataObject.updateRow(updaterow);
                    CommonUtil.getPersistence().update(dataObject);
                    returnObject.put("status", true);
                    return returnObject;
                } else {
                    returnObject.put("errorCode", ErrorCode.CREDENTIAL_UPDATE_FAILED.getId());
                    returnObject.put("errorMsg", ErrorCode.CREDENTIAL_UPDATE_FAILED.getMsg());
                    return returnObject;
                }

            }
        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_UPDATE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_UPDATE_FAILED.getMsg());
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return returnObject;
    }

    /**
     * Refreshes Hyper-V inventory either for the given ids or, when the map is empty, for every
     * non-deleted server row whose VIRTUAL_ENVIRONMENT is 2. It reads names and credentials from
     * the tables and hands each one to refreshHyperVDetails.
     */
    public static JSONObject refreshHyperVdetailsHelper(HashMap<Long, String> hypervServerIds) throws Exception {
        LogWriter.virtual.info("API called: HVConfigurationServer.refreshHyperVdetailsHelper()");
        JSONObject returnObject = new JSONObject();
        try {
            Criteria criteria = null;
            DataObject dataObject = null;
            if (hypervServerIds.size() > 0) {
                // Each entry maps an id to its type string. The reply from each refresh replaces
                // the previous one, so only the last entry's result is returned.
                for (Map.Entry m : hypervServerIds.entrySet()) {
                    long serverId = (Long) m.getKey();
                    String serverType = (String) m.getValue();
                    String tableName = "RMPVirtualServerDetails";
                    String columnName = "SERVER_ID";
                    String queryServerColumn = "SERVER_NAME";
                    // Type "2" ids are host ids, looked up in RMPVSPHEREDetails by VSPHERE_HOST_ID
                    // with HOST_NAME as the name. Any other type is a server id, looked up by
                    // SERVER_ID with SERVER_NAME.
                    if (serverType.equals("2")) {
                        tableName = "RMPVSPHEREDetails";
                        columnName = "VSPHERE_HOST_ID";
                        queryServerColumn = "HOST_NAME";
                    } else {
                        tableName = "RMPVirtualServerDetails";
                        columnName = "SERVER_ID";
                        queryServerColumn = "SERVER_NAME";

                    }
                    criteria = new Criteria(Column.getColumn(tableName, columnName), serverId, QueryConstants.EQUAL);
                    dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                    Row serverRow = dataObject.getFirstRow(tableName);
                    String serverName = serverRow.get(queryServerColumn).toString();
                    String userName = serverRow.get("USERNAME").toString();
                    String password = serverRow.get("PASSWORD").toString();
                    // The type string becomes the isSCVMM argument: "2" refreshes a single host,
                    // and any other value runs the SCVMM-wide refresh.
                    returnObject = refreshHyperVDetails(serverId, serverName, userName, password, serverType);
                }
            } else {
                Iterator serverRowIterator = null;
                criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                Criteria envcr = new Criteria(Column.getColumn("RMPVirtualServerDetails", "VIRTUAL_ENVIRONMENT"), 2, QueryConstants.EQUAL);
                criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, envcr);
                dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                serverRowIterator = dataObject.getRows("RMPVirtualServerDetails");
                while (serverRowIterator.hasNext()) {
                    Row row = (Row) serverRowIterator.next();
                    long serverId = Long.parseLong(row.get("SERVER_ID").toString());
                    String serverName = row.get("SERVER_NAME").toString();
                    String userName = row.get("USERNAME").toString();
                    String password = row.get("PASSWORD").toString();
                    String hostType = row.get("HOST_TYPE").toString();

                    // For HOST_TYPE 2 servers the id, name and credentials are swapped for those
                    // of the first host row under the server, so that host is refreshed on its
                    // own.
                    if (hostType.equalsIgnoreCase("2")) {
                        criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                        dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                        Row vsphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                        // Reassigning dataObject does not disturb serverRowIterator, which still
                        // walks the server rows fetched before the loop.
                        serverId = Long.parseLong(vsphereRow.get("VSPHERE_HOST_ID").toString());
                        serverName = vsphereRow.get("HOST_NAME").toString();
                        userName = vsphereRow.get("USERNAME").toString();
                        password = vsphereRow.get("PASSWORD").toString();
                    }
                    returnObject = refreshHyperVDetails(serverId, serverName, userName, password, hostType);
                }
            }
            return returnObject;
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            returnObject.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
            returnObject.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
        }
        return returnObject;
    }

    /**
     * With isSCVMM "2" it refreshes one host's VMs. Otherwise it re-queries the SCVMM host list,
     * merges it into the host rows by name, and then refreshes the VMs of each configured,
     * non-deleted host.
     */
    public static JSONObject refreshHyperVDetails(long serverId, String serverName, String userName, String password, String isSCVMM) throws Exception {
        LogWriter.virtual.info("API called: HVConfigurationServer.refreshHyperVDetails()-> serverName:" + serverName + ", isSCVMM:" + isSCVMM);
        JSONObject returnObject = new JSONObject();
        try {
            if (isSCVMM.equalsIgnoreCase("2")) {
                returnObject = refreshSingleHypervServer(serverId, serverName, userName, password);
            } else {
                String powershellCmd = "Get-VMHost -VMMServer " + quotePowershellArgument(serverName) + " | select ComputerName,VirtualizationPlatform | Where-Object {$_.VirtualizationPlatform -eq 'HyperV'}";
                String hostNamesStr = PowershellHandler.netDomHVCmdlet(serverName, userName, password, powershellCmd, "hyperv");
                // && binds tighter than ||. Failure means an empty reply, or an error reply whose
                // text is anything other than "servers count zero".
                if (hostNamesStr.equals(null)||hostNamesStr.equals("")||hostNamesStr.contains("error")&&!new JSONArray(hostNamesStr).getJSONObject(0).getString("error").equalsIgnoreCase("servers count zero"))
                    throw new Exception("REFRESH_SCVMM_ FAILED");

                List<String> hostNamesList = new ArrayList<String>();
                // When SCVMM reports zero servers, the host list stays empty and the code goes on,
                // so the merge below treats every stored host as gone.
                if(hostNamesStr.contains("error")&& new JSONArray(hostNamesStr).getJSONObject(0).getString("error").equalsIgnoreCase("servers count zero"))
                {
                    LogWriter.virtual.severe("No Hyper-V servers available in SCVMM refresh");
                }
                else
                {
                String hostNames[] = hostNamesStr.split(";");
                for (String name : hostNames) {
                    hostNamesList.add(name);
                }
                }
                // All host rows of the server are loaded, deleted ones included, so a host that
                // reappears gets its old row back instead of a duplicate.
                Criteria criteriaId = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteriaId);
                Row updateRow;
                ArrayList currentHostNamesList = new ArrayList();
                // Matching is exact equality on HOST_NAME. A host whose name changes in case or
                // spelling becomes a new row, and its old row is marked deleted.
                for (String hostName : hostNamesList) {
                    currentHostNamesList.add(hostName);
                    Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), hostName, QueryConstants.EQUAL);
                    updateRow = dataObject.getRow("RMPVSPHEREDetails", criteria);
                    // Newly found hosts get CONFIGURATIONSTATUS 0, so the configured-host refresh
                    // loop below skips them.
                    if (updateRow == null) {
                        Row insertrow = new Row("RMPVSPHEREDetails");
                        insertrow.set("SERVER_ID", serverId);
                        insertrow.set("HOST_NAME", hostName);
                        insertrow.set("HOST_ID", "test");
                        insertrow.set("VERSION", "6.3.9600");
                        insertrow.set("VHD_DEFAULT_LOCATION", "-");
                        insertrow.set("USERNAME", "");
                        insertrow.set("PASSWORD", "");
                        insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                        insertrow.set("CPU_SOCKETS", -1);
                        insertrow.set("IS_LICENSED", false);
                        insertrow.set("VM_COUNT", 0);
                        insertrow.set("CONFIGURATIONSTATUS", 0);
                        dataObject.addRow(insertrow);
                    } else {
                        updateRow.set("IS_DELETED", false);
                        dataObject.updateRow(updateRow);
                    }
                }
                // Rows whose names are not in the current list are marked deleted. With stored
                // hosts hv01 and hv03 and a reply of "hv01;hv02", hv01 is kept, hv02 is inserted
                // and hv03 is marked deleted.
                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), currentHostNamesList.toArray(new String[0]), QueryConstants.NOT_IN);

                Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails", criteria);
                ArrayList deletedHostIdList = new ArrayList();
                while (rowIterator.hasNext()) {
                    updateRow = (Row) rowIterator.next();
                    long hostId = Long.parseLong(updateRow.get("VSPHERE_HOST_ID").toString());
                    deletedHostIdList.add(hostId);
                    updateRow.set("IS_DELETED", true);
                    dataObject.updateRow(updateRow);
                }
                // One update stores the inserts, the restorations and the deletions together.
                CommonUtil.getPersistence().update(dataObject);
                Row vsphereRow;
                Iterator vsphereRowIterator = null;
                // Only hosts that are configured (status 1) and not deleted are refreshed, and
                // they are read back after the merge above has been saved.
                Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                Criteria confcriteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "CONFIGURATIONSTATUS"), 1, QueryConstants.EQUAL);
                criteria2 = VirtualConfigurationServerUtil.combineCriteria(criteria2, confcriteria);
                Criteria delcriteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                criteria2 = VirtualConfigurationServerUtil.combineCriteria(criteria2, delcriteria);
                DataObject dataObject2 = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria2);
                vsphereRowIterator = dataObject2.getRows("RMPVSPHEREDetails");
                while (vsphereRowIterator.hasNext()) {
                    vsphereRow = (Row) vsphereRowIterator.next();
                    long vsphereServerId = Long.parseLong(vsphereRow.get("VSPHERE_HOST_ID").toString());
                    String vsphereServerName = vsphereRow.get("HOST_NAME").toString();
                    String vsphereUserName = vsphereRow.get("USERNAME").toString();
                    String vspherePassword = vsphereRow.get("PASSWORD").toString();
                    // Each per-host reply replaces the previous one, so the result reflects only
                    // the last host.
                    returnObject = refreshSingleHypervServer(vsphereServerId, vsphereServerName, vsphereUserName, vspherePassword);
                }
            }
            // status true is added to whatever the last per-host refresh returned, so callers
            // should check for errorCode as well as status.
            returnObject.put("status", true);
            return returnObject;
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            if (ex.getMessage().equals("REFRESH_SCVMM_ FAILED")) {
                returnObject.put("errorCode", ErrorCode.FETCH_HOSTS_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.FETCH_HOSTS_FAILED.getMsg());
            } else {
                returnObject.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
            }
            return returnObject;
        }
    }

    /**
     * Syncs one host's VM rows with its live VM list, matching on HYPERV_VMID. It then sets the
     * host's VM_COUNT, recomputes the parent server's total and refreshes the backup objects.
     */
    public static JSONObject refreshSingleHypervServer(long serverId, String serverName, String userName, String password) throws Exception {
        LogWriter.virtual.info("API called: HVConfigurationServer.refreshSingleHypervServer()-> serverId:" + serverId + ", serverName:" + serverName);
        JSONObject returnObject = new JSONObject();
        try {
            ArrayList<HashMap<String, String>> vmDetails = HVManagedNative.getallHypervVMs(serverName, userName, password, "false");
            // At least two entries are required; with fewer, the exception below turns into
            // CONNECTION_FAILED and no rows change.
            if (vmDetails.size() > 1) {
                JSONArray vmDetailsArray = new JSONArray();
                for (int i = 0; i < vmDetails.size(); i++) {
                    JSONObject pervmJson = new JSONObject(vmDetails.get(i));
                    vmDetailsArray.put(pervmJson);
                }
                // Only non-deleted VM rows are loaded, so a VM that returns after being marked
                // deleted is inserted as a new row instead of restoring the old one.
                Criteria criteriaId = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), serverId, QueryConstants.EQUAL);
                Criteria deletedCriteria = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                criteriaId = VirtualConfigurationServerUtil.combineCriteria(criteriaId, deletedCriteria);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteriaId);
                Row updateRow;
                ArrayList hvvmIdList = new ArrayList();
                for (int i = 2; i < vmDetailsArray.length(); i++) {
                    String hvvmId = vmDetailsArray.getJSONObject(i).getString("vmID");
                    hvvmIdList.add(hvvmId);
                    // The live VM id is kept in hvvmIdList so that every stored VM missing from
                    // the live list can be marked deleted afterwards.
                    Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "HYPERV_VMID"), hvvmId, QueryConstants.EQUAL);
                    updateRow = dataObject.getRow("RMPVMDetails", criteria);
                    if (updateRow == null) {
                        Row insertrow = new Row("RMPVMDetails");
                        insertrow.set("VSPHERE_HOST_ID", serverId);
                        insertrow.set("VM_NAME", vmDetailsArray.getJSONObject(i).getString("vmName"));
                        insertrow.set("VM_PROVISIONED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("provisionedSize").toString()) / 1024 / 1024 / 1024);
                        insertrow.set("VM_USED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("usedSize").toString()) / 1024 / 1024 / 1024);
                        insertrow.set("INSTANCE_UUID", "hyper-v");
                        insertrow.set("BIOS_UUID", "hyper-v");
                        insertrow.set("RESOURCEPOOL_INFO", "hyper-v");
                        insertrow.set("IS_STAR_SUPPORTED", false);
                        insertrow.set("VIRTUAL_ENVIRONMENT", 2);
                        insertrow.set("HYPERV_VHDPATHS",vmDetailsArray.getJSONObject(i).getString("VHDPaths"));
                        insertrow.set("HYPERV_LASTBACKUPVHDPATHS","nobackup");
                        insertrow.set("HYPERV_VMID",vmDetailsArray.getJSONObject(i).getString("vmID"));
                        insertrow.set("IS_DELETED", false);
                        dataObject.addRow(insertrow);
                    } else {
                        updateRow.set("VSPHERE_HOST_ID", serverId);
                        updateRow.set("VM_NAME", vmDetailsArray.getJSONObject(i).getString("vmName"));
                        String provisionedSize=vmDetailsArray.getJSONObject(i).get("provisionedSize").toString();
                        // When the reported provisioned size is "0", the stored sizes are left as
                        // they were and only the name, paths and flags are refreshed.
                        if(vmDetailsArray.getJSONObject(i).get("provisionedSize")!=null && !provisionedSize.equalsIgnoreCase("0"))
                        {
                        updateRow.set("VM_PROVISIONED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("provisionedSize").toString()) / 1024 / 1024 / 1024);
                        updateRow.set("VM_USED_SIZE", Float.parseFloat(vmDetailsArray.getJSONObject(i).get("usedSize").toString()) / 1024 / 1024 / 1024);
                        }
                        updateRow.set("HYPERV_VHDPATHS",vmDetailsArray.getJSONObject(i).getString("VHDPaths"));
                        updateRow.set("HYPERV_VMID",vmDetailsArray.getJSONObject(i).getString("vmID"));
                        updateRow.set("IS_DELETED", false);
                        dataObject.updateRow(updateRow);
                    }

                }
                // Stored VMs whose HYPERV_VMID is not in the live list are marked deleted, in the
                // same DataObject as the inserts and updates.
                Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "HYPERV_VMID"), hvvmIdList.toArray(new String[0]), QueryConstants.NOT_IN);
                Iterator rowIterator = dataObject.getRows("RMPVMDetails", criteria);
                ArrayList vMIdList = new ArrayList();
                while (rowIterator.hasNext()) {
                    updateRow = (Row) rowIterator.next();
                    long vmId = (Long) updateRow.get("VM_ID");
                    vMIdList.add(vmId);
                    updateRow.set("IS_DELETED", true);
                    dataObject.updateRow(updateRow);
                }
                CommonUtil.getPersistence().update(dataObject);
                // The VM count leaves out the two leading entries: a 7-entry list gives a VM_COUNT
                // of 5.
                int vmCount = vmDetailsArray.length() - 2;
                Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, QueryConstants.EQUAL);
                DataObject dataObject2 = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria2);
                Row updateVsphereRow = dataObject2.getRow("RMPVSPHEREDetails");
                updateVsphereRow.set("VM_COUNT", (long) vmCount);
                dataObject2.updateRow(updateVsphereRow);
                CommonUtil.getPersistence().update(dataObject2);
                // The parent rollup has to run after the host's VM_COUNT is stored, because
                // updateVMCount sums the saved host counts.
                long parentServerId = VirtualConfigurationServerUtil.getParentServer(serverId).getLong("serverid");
                updateVMCount(parentServerId);
                // The backup objects are updated only after the VM and count changes have been
                // stored.
                VirtualBackupServerUtil.updateRMPVirtualBackupObjects();
                returnObject.put("status", true);
            } else {
                throw new Exception("refreshHyperVDetails FAILED...");
            }
            return returnObject;
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            returnObject.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
            returnObject.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
            return returnObject;
        }
    }

    /**
     * Soft-deletes a server, or one host, and everything under it by setting IS_DELETED, clearing
     * licenses and running remote cleanup on the hosts. It then resets the default action name
     * when no configured server of environment 2 remains.
     */
    public static JSONObject deleteHyperVServer(long serverId, String serverType) {
        LogWriter.virtual.info("API called: HVConfigurationServer.deleteServer(" + serverId + "," + serverType + ")");
        JSONObject returnObject = new JSONObject();
        boolean isActionNameChanged = false;
        try {
            if (serverType.equals("2")) //child server
            {
                Long parentserverId = VirtualConfigurationServerUtil.getParentServer(serverId).getLong("serverid");
                Long parentHostType = VirtualMachineUtil.getHostTypefromserverId(parentserverId);
                // When the parent has HOST_TYPE 2, deleting this host removes the whole parent
                // server, every host under it and all their VMs.
                if (parentHostType == 2) {
                    // With a null criteria every server row is loaded and the target is picked in
                    // memory. Later tables are merged into the same DataObject so a single update
                    // stores everything.
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", (Criteria) null);
                    Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), parentserverId, QueryConstants.EQUAL);
                    Row row = dataObject.getRow("RMPVirtualServerDetails", criteria);
                    if (row == null) {
                        throw new Exception();
                    }
                    row.set("IS_DELETED", true);
                    dataObject.updateRow(row);

                    //delete vsphere details
                    criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), parentserverId, QueryConstants.EQUAL);
                    // merge adds the host rows to the same DataObject, so the single update at the
                    // end stores the server, host and VM changes together.
                    dataObject.merge(CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria));
                    Iterator vsphereIterator = dataObject.getRows("RMPVSPHEREDetails");
                    Row vsphereRow;
                    ArrayList<Long> vsphereIDList = new ArrayList<Long>();
                    while (vsphereIterator.hasNext()) {
                        vsphereRow = (Row) vsphereIterator.next();
                        vsphereIDList.add(Long.parseLong(vsphereRow.get("VSPHERE_HOST_ID").toString()));
                        vsphereRow.set("IS_DELETED", true);
                        vsphereRow.set("IS_LICENSED", false);
                        dataObject.updateRow(vsphereRow);
                        String serverName = vsphereRow.get("HOST_NAME").toString();
                        String userName = vsphereRow.get("USERNAME").toString();
                        String password = vsphereRow.get("PASSWORD").toString();
                        // Remote cleanup runs for every host under the parent, whatever its
                        // status; its boolean result is not checked.
                        performdeleteOperationsonHyperVServer(serverName, userName, password);
                    }
                    //delete VMs
                    criteria = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), vsphereIDList.toArray(new Long[0]), QueryConstants.IN);
                    dataObject.merge(CommonUtil.getPersistence().get("RMPVMDetails", criteria));
                    Iterator vmIterator = dataObject.getRows("RMPVMDetails");
                    Row vmRow;
                    while (vmIterator.hasNext()) {
                        vmRow = (Row) vmIterator.next();
                        vmRow.set("IS_DELETED", true);
                        dataObject.updateRow(vmRow);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                    JSONObject configuredServerCountDetail = VirtualConfigurationServerUtil.getConfiguredServerCount(true);
                    int serversCount = configuredServerCountDetail.getInt("serversCount");
                    // When servers remain, the action name switches only if the remaining
                    // environment is 1. When none remain it always switches.
                    if (serversCount > 0) {
                        int virtualEnvironment = configuredServerCountDetail.getInt("virtualEnvironment");
                        if (virtualEnvironment == 1) {
                            String actionName = "#/virtualenvironment/vconfiguration";
                            isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                        }
                    } else {
                        String actionName = "#/virtualenvironment/vconfiguration";
                        isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                    }

                    VirtualBackupServerUtil.updateRMPVirtualBackupObjects();
                    returnObject.put("status", true);
                    returnObject.put("actionNameChanged", isActionNameChanged);
                    return returnObject;
                } else {
                    // Here only the one host is touched. Its row is unlicensed and set to status 0
                    // but not marked deleted, so later refreshes still see it; only its VMs are
                    // marked deleted.
                    long scvmmServerId = 0;
                    Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                    Iterator vsphereIterator = dataObject.getRows("RMPVSPHEREDetails");
                    Row vsphereRow;
                    ArrayList<Long> vsphereIDList = new ArrayList<Long>();
                    while (vsphereIterator.hasNext()) {
                        vsphereRow = (Row) vsphereIterator.next();
                        vsphereIDList.add(Long.parseLong(vsphereRow.get("VSPHERE_HOST_ID").toString()));
                        vsphereRow.set("IS_LICENSED", false);
                        vsphereRow.set("CONFIGURATIONSTATUS", 0);
                        dataObject.updateRow(vsphereRow);
                        String serverName = vsphereRow.get("HOST_NAME").toString();
                        String userName = vsphereRow.get("USERNAME").toString();
                        String password = vsphereRow.get("PASSWORD").toString();
                        // The host's SERVER_ID is kept so that the parent's VM_COUNT can be
                        // recomputed once the VMs are gone.
                        scvmmServerId = Long.parseLong(vsphereRow.get("SERVER_ID").toString());
                        performdeleteOperationsonHyperVServer(serverName, userName, password);
                    }

                    //delete VMs
                    criteria = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), vsphereIDList.toArray(new Long[0]), QueryConstants.IN);
                    dataObject.merge(CommonUtil.getPersistence().get("RMPVMDetails", criteria));
                    Iterator vmIterator = dataObject.getRows("RMPVMDetails");
                    Row vmRow;
                    while (vmIterator.hasNext()) {
                        vmRow = (Row) vmIterator.next();
                        vmRow.set("IS_DELETED", true);
                        dataObject.updateRow(vmRow);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                    VirtualBackupServerUtil.updateRMPVirtualBackupObjects();
                    updateVMCount(scvmmServerId);
                    returnObject.put("status", true);
                    return returnObject;
                }
            } else //parent server
            {
                // For a parent server, every host under it is marked deleted, but remote cleanup
                // runs only on hosts that were configured.
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", (Criteria) null);
                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                Row row = dataObject.getRow("RMPVirtualServerDetails", criteria);
                if (row == null) {
                    throw new Exception();
                }
                row.set("IS_DELETED", true);
                dataObject.updateRow(row);

                //delete vsphere details
                criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                dataObject.merge(CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria));
                Iterator vsphereIterator = dataObject.getRows("RMPVSPHEREDetails");
                Row vsphereRow;
                ArrayList<Long> vsphereIDList = new ArrayList<Long>();
                while (vsphereIterator.hasNext()) {
                    vsphereRow = (Row) vsphereIterator.next();
                    vsphereIDList.add(Long.parseLong(vsphereRow.get("VSPHERE_HOST_ID").toString()));

                    String serverName = vsphereRow.get("HOST_NAME").toString();
                    String userName = vsphereRow.get("USERNAME").toString();
                    String password = vsphereRow.get("PASSWORD").toString();
                    // The status must be read before it is reset to 0 below; swapping the order
                    // would skip cleanup on every host.
                    int configurationStatus = Integer.parseInt(vsphereRow.get("CONFIGURATIONSTATUS").toString());
                    if (configurationStatus == 1) {
                        performdeleteOperationsonHyperVServer(serverName, userName, password);
                    }
                    vsphereRow.set("CONFIGURATIONSTATUS", 0);
                    vsphereRow.set("IS_DELETED", true);
                    vsphereRow.set("IS_LICENSED", false);
                    dataObject.updateRow(vsphereRow);

                }
                //delete VMs
                criteria = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), vsphereIDList.toArray(new Long[0]), QueryConstants.IN);
                dataObject.merge(CommonUtil.getPersistence().get("RMPVMDetails", criteria));
                Iterator vmIterator = dataObject.getRows("RMPVMDetails");
                Row vmRow;
                while (vmIterator.hasNext()) {
                    vmRow = (Row) vmIterator.next();
                    vmRow.set("IS_DELETED", true);
                    dataObject.updateRow(vmRow);
                }
                CommonUtil.getPersistence().update(dataObject);

                JSONObject configuredServerCountDetail = VirtualConfigurationServerUtil.getConfiguredServerCount(true);
                int serversCount = configuredServerCountDetail.getInt("serversCount");
                if (serversCount > 0) {
                    int virtualEnvironment = configuredServerCountDetail.getInt("virtualEnvironment");
                    if (virtualEnvironment == 1) {
                        String actionName = "#/virtualenvironment/vconfiguration";
                        isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                    }
                } else {
                    String actionName = "#/virtualenvironment/vconfiguration";
                    isActionNameChanged = VirtualConfigurationServerUtil.changeDefaultActionName(actionName);
                }

                VirtualBackupServerUtil.updateRMPVirtualBackupObjects();
                returnObject.put("status", true);
                returnObject.put("actionNameChanged", isActionNameChanged);
                return returnObject;
            }
        } catch (Exception e) {
            try {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                returnObject.put("errorCode", ErrorCode.DB_WRITE_FAILED.getId());
                returnObject.put("errorMsg", ErrorCode.DB_WRITE_FAILED.getMsg());
                return returnObject;
            } catch (JSONException ex) {
                LogWriter.virtual.severe("Failed to construct error message in deleteHyperVServer(). hence returning null. details: " + ex.getStackTrace());
                return null;
            }
        }
    }

    /**
     * Undoes agent and driver setup on one host. It splits the user name into domain and user, and
     * skips the remote calls when the host's OS version string starts with "10".
     */
    public static boolean performdeleteOperationsonHyperVServer(String serverName, String userName, String password) {
        LogWriter.virtual.info("API called: HVConfigurationServer.performdeleteOperationsonHyperVServer(" + serverName + ")");
        boolean isSuccess = true;
        try {
            String domain, user, isInstall = "false";
            // The host name gets two leading backslashes for the native call: "hv01" becomes
            // \\hv01.
            String hostServername = "\\\\" + serverName;
            if (userName != null && !userName.equalsIgnoreCase("-")) {
                // "CORP\admin" gives domain CORP and user admin. A plain "admin" gives the server
                // name as domain. A null or "-" user name sets both to "-".
                String[] parts = userName.split("\\\\");
                domain = (parts.length > 1) ? parts[0] : serverName;
                user = (parts.length > 1) ? parts[1] : parts[0];
            } else {
                domain = "-";
                user = "-";
            }
            String osVersion = VirtualMachineUtil.getosVersion(serverName);
            if (osVersion.startsWith("10")) { //win-2016
                LogWriter.virtual.info("This is 2016 server. Hence not calling agent methods for deleting server..");
            } else {
                // isInstall is "false" here and pushHypervagent gets false, the opposite of the
                // true values used by initiateAgentInstall.
                HVNativeHandler.jNIinstallandstartHypervdriver(domain, user, password, hostServername, isInstall);
                HVAgent.pushHypervagent(userName, password, serverName, false);
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Sets a server row's VM_COUNT to the sum of VM_COUNT over its non-deleted host rows; callers
     * store the host counts first.
     */
    private static void updateVMCount(long serverId) {
        LogWriter.virtual.info("API called: HVConfigurationServer.updateVMCount(" + serverId + ")");
        try {
            int totalVMs = 0;
            SelectQuery selectQry = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "SERVER_ID"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "VM_COUNT"));
            selectQry.addSelectColumn(new Column("RMPVSPHEREDetails", "IS_DELETED"));

            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
            selectQry.setCriteria(VirtualConfigurationServerUtil.combineCriteria(criteria, criteria2));
            // The read uses the lite persistence handle and the write uses the full one.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQry);
            Iterator itr = dataObject.getRows("RMPVSPHEREDetails");

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Each host's count is parsed as an int: hosts with 3 and 5 VMs give the server a
                // VM_COUNT of 8. A server with no live hosts gets 0.
                totalVMs += Integer.parseInt(row.get("VM_COUNT").toString());
            }

            Criteria cr1 = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RMPVirtualServerDetails", cr1);
            Row updaterow = dataObj.getRow("RMPVirtualServerDetails");
            updaterow.set("VM_COUNT", totalVMs);
            dataObj.updateRow(updaterow);
            CommonUtil.getPersistence().update(dataObj);

        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Installs the backup agent and driver on one host read from RMPVSPHEREDetails. It returns 0
     * on full success, 1 when only the driver step fails, 4 or 5 when pushHypervagent returns
     * those values, and 2 for any other agent failure or exception.
     */
    public static int initiateAgentInstall(long hyperVStandAloneId) {
        LogWriter.virtual.info("API called: HVConfigurationServer.initiateAgentInstall( "+hyperVStandAloneId+" )");
        String userName="";
        String password="";
        String serverName="";
        String osVersion="";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
            selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
            selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails", "HOST_NAME"));
            selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails", "USERNAME"));
            selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails", "PASSWORD"));
            selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails", "VERSION"));

            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),hyperVStandAloneId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
            userName = serverRow.get("USERNAME").toString();
            LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : userName "+userName);
            password = serverRow.get("PASSWORD").toString();
            serverName = serverRow.get("HOST_NAME").toString();
            LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : serverName "+serverName);
            osVersion = serverRow.get("VERSION").toString();
            LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : os version "+osVersion);
            String domain,user;
            // The same domain and user split as in performdeleteOperationsonHyperVServer:
            // "CORP\admin" gives CORP and admin, a bare name takes the host name as domain, and
            // "-" gives "-" for both.
            if (userName != null && !userName.equalsIgnoreCase("-")) {
                        String[] parts = userName.split("\\\\");
                        domain = (parts.length > 1) ? parts[0] : serverName;
                        user = (parts.length > 1) ? parts[1] : parts[0];
            } else {
                        domain = "-";
                        user = "-";
            }
            String name = "RMPHVBackup64";
            String dcName=serverName;
            Properties agentDetails = new Properties();

                        agentDetails.setProperty("DOMAIN_NAME", domain);
                        agentDetails.setProperty("USER_DOMAIN_NAME", domain);
                        agentDetails.setProperty("PASSWORD", password);
                        agentDetails.setProperty("USER_NAME", user);
                        LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall :called function HVAgent.updateAgentDetails()");
                        // Agent details are refreshed before the status check, and that check
                        // decides whether a push is needed at all.
                        HVAgent.updateAgentDetails();
                        LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall :after function HVAgent.updateAgentDetails()");
                        // If the agent status check for RMPHVBackup64 on this host reports true,
                        // the push is skipped and the code moves straight to the driver install.
                        boolean result = InstallAgent.getAgentStatus(agentDetails, dcName, name);
            LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall :called function InstallAgent.getAgentStatus, status is : "+result);
            int agentStatus;
            if(result)
                agentStatus = 0;
            else
                agentStatus = HVAgent.pushHypervagent(userName, password, serverName, true);
            LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall :called function HVAgent.pushHypervagent, status is : "+agentStatus);

            // Push results 4 and 5 are passed through unchanged; every other non-zero result is
            // folded into 2.
            if (agentStatus == 4) {
                LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : AGENT INSTALL FAILED, AGENT STATUS "+agentStatus);
                return 4;
            } else if (agentStatus == 5) {
                LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : AGENT INSTALL FAILED, AGENT STATUS "+agentStatus);
                return 5;
            } else if (agentStatus != 0) {
                LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : AGENT INSTALL FAILED, AGENT STATUS "+agentStatus);
                return 2;
            } else {
                LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : agent installed, installing drivers ");
                String hostServername = "\\\\" + serverName;
                String isInstall = "true";
                LogWriter.virtual.info("Installing driver..!");
                int driverStatus;
                driverStatus = HVNativeHandler.jNIinstallandstartHypervdriver(domain, user, password, hostServername, isInstall);
                // The driver step counts as successful for native results 0 and 259; any other
                // value returns 1, with the agent left installed.
                if (driverStatus == 0 || driverStatus == 259) {
                    LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : agent and drivers installed successfully ");
                    return 0;
                } else {
                    LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : installing driver failed "+driverStatus);
                    return 1;
                }
            }
            }catch(Exception e){
                LogWriter.virtual.info("In HVConfigurationServer.java : initiateAgentInstall : some sxception ");
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(e));
                return 2;
            }
        }

}
