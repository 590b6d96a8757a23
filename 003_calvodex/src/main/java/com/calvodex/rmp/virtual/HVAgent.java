/*
 * Installs, removes and upgrades the RMPHVBackup64 agent on Windows virtualization hosts and
 * records the outcome in the database. pushHypervagent splits the account name and hands it to
 * agentInstall. agentInstall starts the install or uninstall through AgentExecutionHandler, polls
 * until a final status, reads the host's agent error and, on uninstall, runs DeleteService.bat on
 * the host; its message is mapped to codes 0, 1, 3, 4 or 5. checkLatestAgent compares the GUID
 * stored for the host with the configured agent GUID and calls handlePPMHVAgent on a mismatch.
 * handlePPMHVAgent removes the old driver and service, reinstalls, and writes the agent and server
 * status.
 */
package com.calvodex.rmp.virtual;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.AgentExecutionHandler;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.configuration.HVConfigurationServer;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; every method catches its own exceptions and reports failure
 * through its return value or the log, except the host-id parse in handlePPMHVAgent.
 */
public class HVAgent {

    /**
     * Returns 0 when agentInstall gives null, 4 or 5 when its message equals one of two fixed
     * texts (ignoring case), 1 for any other message and 3 when an exception escapes, for example
     * from a null password.
     */
    public static int pushHypervagent(String userName, String password, String serverName, boolean isInstall) {
        LogWriter.virtual.info("Hyper-V agent installation serverName: " + serverName + "isInstall: " + isInstall);
        int retstatus = 0; // 0 - success
        try {
            Properties details = new Properties();
            String domain, user;
            if (userName != null && !userName.equalsIgnoreCase("-")) {
                // A name without a backslash is a local account of the host. "-" means no explicit
                // credentials.
                String[] parts = userName.split("\\\\");
                // "CORP\\admin" splits into ["CORP", "admin"], giving domain CORP and user admin;
                // "admin" on host HV01 gives one part, so the domain becomes HV01; any parts after
                // the second are dropped.
                domain = (parts.length > 1) ? parts[0] : serverName;
                user = (parts.length > 1) ? parts[1] : parts[0];
            } else {
                domain = "-";
                user = "-";
            }
            details.setProperty("DOMAIN_NAME", domain);
            // Both keys carry the same value; agentInstall builds the packed credential from
            // DOMAIN_FLAT_NAME and sends DOMAIN_NAME separately.
            details.setProperty("DOMAIN_FLAT_NAME", domain);
            // Properties rejects null values with a NullPointerException, so a null password ends
            // in the catch below and yields code 3.
            details.setProperty("PASSWORD", password);
            details.setProperty("USER_NAME", user);
            String[] param = {"OSArchitecture"};
            String agentName = null;
            agentName = "RMPHVBackup64";
            String status = agentInstall(details, serverName, agentName, isInstall);
            if (status != null) {
                // Matching is on the whole message text, so any other wording of these failures
                // falls through to code 1.
                if (status.equalsIgnoreCase("Error : Network not accessible or invalid credentials ; Configure a Domain Admin as the RecoveryManager Plus service log on account and retry")) {
                    retstatus = 4; //4 - network credentials failure
                } else if (status.equalsIgnoreCase("Error : Installation failure ; Check if .NET Framework 4 is installed in machine")) {
                    retstatus = 5; //5 - dot net framework failure
                } else {
                    retstatus = 1; //1 - agent installation Failure
                }

                LogWriter.virtual.info("Hyper-V agent installation status for Host: " + serverName + "Status: " + status);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            retstatus = 3;  // 3 - Internal error code
        }
        return retstatus;
    }

    /**
     * Returns the agent error message, or null when the agent reports "No Error". An exception
     * anywhere in here is logged and, if no error message was read yet, its text is returned
     * so that pushHypervagent reads it as a failure.
     */
    public static String agentInstall(Properties agentDetails, String machine, String name, boolean isInstall) {
        String error = null;
        String errorMsg = null;
        JSONObject errorObject = new JSONObject();
        try {
            ArrayList<Properties> workstation = new ArrayList<>();
            Properties wrkstn = new Properties();
            String domainname = agentDetails.getProperty("DOMAIN_NAME");
            String flatname = agentDetails.getProperty("DOMAIN_FLAT_NAME");
            String pwd = agentDetails.getProperty("PASSWORD");
            String uname = agentDetails.getProperty("USER_NAME");
            String dcName = machine;
            // The host name doubles as the workstation key, so the agent handler tracks this host
            // by name.
            wrkstn.setProperty("WORKSTATION_NAME", dcName);
            wrkstn.setProperty("OBJECT_GUID", dcName);
            LogWriter.virtual.info("HVAgent.java -> Going in with EXPLICIT CREDENTIALS!!!");
            wrkstn.setProperty("DOMAIN_NAME", domainname);
            wrkstn.setProperty("USERNAME", flatname + "\\" + uname + "###" + pwd);
            wrkstn.setProperty("PASSWORD", "*");
            wrkstn.setProperty("OS", "windows");
            workstation.add(wrkstn);
            int retVal = -1;
            if (isInstall) {
                LogWriter.virtual.info("HVAgent.java -> Installing agent");
                // The returned value is the handle that getStatus is polled with below.
                retVal = AgentExecutionHandler.installAgent(workstation, name, true, null, null, null, false);
            } else {
                LogWriter.virtual.info("HVAgent.java -> UnInstalling agent");
                retVal = AgentExecutionHandler.uninstallAgent(workstation, name, true, null, null, null, false);
            }

            // Polls every 3 seconds until one of the four final install or uninstall statuses
            // appears. Only the first result's first status is read, which matches the single
            // workstation submitted. The sleep also runs after the final status, so every call
            // waits at least 3 seconds.
            boolean check = false;
            while (!check) {
                JSONObject resultObj = AgentExecutionHandler.getStatus(retVal).getJSONObject(0);
                JSONArray statusArray = resultObj.getJSONArray("status");
                JSONObject statusObj = statusArray.getJSONObject(0);
                String status = statusObj.getString("status");
                LogWriter.virtual.info("Status -> " + status + "  retVal .. " + retVal);
                if (status.equals("ads.agent.install_failed") || status.equals("ads.agent.install_success") || status.equals("ads.agent.uninstall_failed") || status.equals("ads.agent.uninstall_success")) {
                    check = true;
                }
                Thread.sleep(3000);
            }
            // The error is looked up by machine name only after the job has finished, so it
            // reflects this run's outcome.
            errorObject = GeneralUtil.getAgentErrorMessage(machine);
            // A "No Error" report leaves errorMsg null, which pushHypervagent reads as success;
            // the error field itself is only logged.
            if (!errorObject.get("error").toString().equalsIgnoreCase("No Error")) {
                error = errorObject.get("error").toString();
                errorMsg = errorObject.get("errorMsg").toString();
            }

            // Runs after the error lookup and ignores the command's result, so DeleteService.bat
            // never changes the message returned.
            if (!isInstall) {
                // To delete the Service from the services panel, this method is added
                LogWriter.virtual.info("HVAgent Calling DeleteService.bat file...");
                // "-" is the no-credentials marker set by pushHypervagent; the script is then run
                // with null credentials.
                if (!uname.equals("-")) {
                    LogWriter.virtual.info("HVAgent.java -> DeleteService.bat Going in with EXPLICIT CREDENTIALS!!!");
                    WindowsHandler.executeCommand(dcName, flatname + "\\" + uname + "###" + pwd, "*", "C:\\Program Files\\CalvoDex\\RMPHVBackup\\DeleteService.bat", true);
                } else {
                    LogWriter.virtual.info("HVAgent.java -> DeleteService.bat Going in with NULL CREDENTIALS!!!");
                    WindowsHandler.executeCommand(dcName, null, null, "C:\\Program Files\\CalvoDex\\RMPHVBackup\\DeleteService.bat", true);
                }
                LogWriter.virtual.info("HVAgent Finished Calling DeleteService.bat file...");
            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // A message already read from the agent wins over the exception text; otherwise the
            // exception's string form makes the result non-null, which pushHypervagent maps to a
            // failure code.
            if (errorMsg == null) {
                errorMsg = String.valueOf(e);
            }
        }
        LogWriter.virtual.info("HVAgent error -> " + error);
        LogWriter.virtual.info("HVAgent errorMsg -> " + errorMsg);
        return errorMsg;
    }

    /**
     * Points an existing RMPHVBackup64 configuration row at the fixed GUID below, or inserts the
     * full row through agentDetails when none exists. Failures are only logged.
     */
    public static void updateAgentDetails() {
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSAgentConfiguration", "*"));
            Criteria agentcriteria = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPHVBackup64", QueryConstants.EQUAL);
            query.setCriteria(agentcriteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                // Same condition as the select, so the update touches only the rows just found.
                Criteria criteria1 = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPHVBackup64", QueryConstants.EQUAL);
                UpdateQuery upquery1 = new UpdateQueryImpl("ADSAgentConfiguration");
                upquery1.setUpdateColumn("AGENT_GUID", "{FD669592-4ECE-48B4-B87E-2AE9C2F652F6}");
                upquery1.setCriteria(criteria1);
                CommonUtil.getPersistence().update(upquery1);
            } else {
                agentDetails();
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Inserts the ADSAgentConfiguration row for RMPHVBackup64 with its display name, MSI file,
     * version 1 and the two 120000 wait values. It does not query for an existing row, so
     * updateAgentDetails's empty check is what keeps it from adding a duplicate.
     */
    public static void agentDetails() {
        try {
            DataObject dataobj = CommonUtil.getPersistence().constructDataObject();;
            // The data object is newly constructed, so this check passes and the row is always
            // added.
            if (dataobj.isEmpty()) {
                Row agentrow1 = new Row("ADSAgentConfiguration");
                agentrow1.set("AGENT_GUID", "{FD669592-4ECE-48B4-B87E-2AE9C2F652F6}");
                agentrow1.set("AGENT_NAME", "RMPHVBackup64");
                agentrow1.set("AGENT_DISPLAY_NAME", "RMPHVBackup");
                agentrow1.set("AGENT_LOCATION", "RMPHVBackup64.msi");
                agentrow1.set("AGENT_VERSION", 1);
                agentrow1.set("REMCOM_WAIT_TIME", 120000);
                agentrow1.set("RESTART_WAIT_TIME", 120000);
                dataobj.addRow(agentrow1);
                CommonUtil.getPersistence().add(dataobj);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Writes AGENT_GUID for the host in RMPVSPHEREDetails: the configured agent GUID when
     * installed, otherwise the marker "OLD AGENT" or "NO AGENT". Neither marker equals a real
     * GUID, so checkLatestAgent treats such a host as out of date.
     */
    public static void updateHVAgentStatus(long hyperVStandAloneId, boolean agentInstalledStatus, String purpose) {
        try {
            LogWriter.virtual.info("In HVConfigurationServer.java : method called updateAgentStatus updateAgentStatus(" + hyperVStandAloneId + ") ");
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),hyperVStandAloneId,QueryConstants.EQUAL);
            UpdateQuery squery = new UpdateQueryImpl("RMPVSPHEREDetails");
            squery.setCriteria(criteria);

            if (agentInstalledStatus) {
                squery.setUpdateColumn("AGENT_GUID", VirtualMachineUtil.getAgentGuid("RMPHVBackup64"));
            } else if (purpose.equalsIgnoreCase("Upgrade")) {
                squery.setUpdateColumn("AGENT_GUID", "OLD AGENT");
            } else {
                squery.setUpdateColumn("AGENT_GUID", "NO AGENT");
            }
            LogWriter.virtual.info("In HVConfigurationServer.java : updateAgentStatus updateAgentStatus: agent status updated ");
            CommonUtil.getPersistence().update(squery);
        } catch (Exception e) {
            LogWriter.virtual.info("In HVConfigurationServer.java : updateAgentStatus updateAgentStatus: some sxception ");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Replaces the agent on a known host and returns true only when the new install reports 0. An
     * unknown host returns false before anything is changed.
     */
    public static boolean handlePPMHVAgent(String serverName) {
        LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function is called....");
        if(VirtualMachineUtil.getVSphereHostId(serverName).equalsIgnoreCase("NOT FOUND"))
        {
          LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function server not found in the database");
          return false;
        }
        // The id is looked up a second time and parsed outside the try, so a non-numeric value
        // propagates to the caller as a NumberFormatException.
        long vSphereHostId = Long.parseLong(VirtualMachineUtil.getVSphereHostId(serverName));
        try {
            Properties credentials = VirtualMachineUtil.getHVCredentials(serverName);
            String domainName = (String) credentials.get("DOMAINNAME");
            String user = (String) credentials.get("USERNAME");
            String password = (String) credentials.get("PASSWORD");
            String userName = domainName + "\\" + user;

            int driverStatus;
            VirtualMachineUtil.getosVersion(serverName);
            
            LogWriter.virtual.info("HVAgent.java->handlePPMHVAent() calling jNIinstallandstartHypervdriver for deleting ..");
            // The host is passed in UNC form, e.g. HV01 becomes "\\\\HV01", and "false" selects
            // the deleting call that the log lines describe; its result is only logged.
            driverStatus = HVNativeHandler.jNIinstallandstartHypervdriver(domainName, user, password,
                    "\\\\" + serverName, "false");
            LogWriter.virtual.info("HVAgent.java->handlePPMHVAent() jNIinstallandstartHypervdriver for deleting result : " + driverStatus);
            int res;
            // Same "-" no-credentials rule and "user###password" packing as the uninstall path in
            // agentInstall.
            if (!user.equals("-")) {
                LogWriter.virtual.info("HVAgent.java -> DeleteService.bat Going in with EXPLICIT CREDENTIALS!!!");
                res = WindowsHandler.executeCommand(serverName, domainName + "\\" + user + "###" + password, "*", "C:\\Program Files\\CalvoDex\\RMPHVBackup\\DeleteService.bat", true);
            } else {
                LogWriter.virtual.info("HVAgent.java -> DeleteService.bat Going in with NULL CREDENTIALS!!!");
                res = WindowsHandler.executeCommand(serverName, null, null, "C:\\Program Files\\CalvoDex\\RMPHVBackup\\DeleteService.bat", true);
            }
            LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function deleting old agent return value is : " + res);

            LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function pushing new agent....");
            // The old service is removed first, so a failure here leaves the host with no running
            // agent, and the record below says so.
            int agentStatus = HVConfigurationServer.initiateAgentInstall(vSphereHostId);
            if (agentStatus == 0) {
                LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function new agent successfully installed....");
                // Success stores the current agent GUID and server status 1; the failure branch
                // stores "OLD AGENT" and status 3 with a message.
                updateHVAgentStatus(vSphereHostId, true, "Upgrade");
                HVConfigurationServer.updateHyperVServerStatus(vSphereHostId, 1, null, userName);
                return true;
            } else {
                LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() function failed to install new agent....");
                updateHVAgentStatus(vSphereHostId, false, "Upgrade");
                String errorMessage;
                // For example, status 4 records the network-or-credentials message and 5 the .NET
                // Framework message; 3 or any unlisted value falls to the generic
                // installation-failed message.
                switch (agentStatus) {
                    case 1:
                        errorMessage = ErrorCode.CBT_SETUP_FAILED.getMsg();
                        break;

                    case 4:
                        errorMessage = ErrorCode.NETWORK_OR_CREDENTIALS_FAIL.getMsg();
                        break;

                    case 5:
                        errorMessage = ErrorCode.DOT_NET_FRAMEWORK_FAIL.getMsg();
                        break;

                    default:
                        errorMessage = ErrorCode.BACKUP_AGENT_INSTALLATION_FAILED.getMsg();
                }
                HVConfigurationServer.updateHyperVServerStatus(vSphereHostId, 3, errorMessage, userName);
                return false;
            }
        } catch (Exception ex) {
            LogWriter.virtual.info("HVAgent.java -> handlePPMHVAgent() some exception....");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            // On an exception, only the agent marker is written; the server status is left as it
            // was.
            updateHVAgentStatus(vSphereHostId, false, "Upgrade");
            return false;
        }
    }

    /**
     * Returns true when the stored GUID already matches the configured one and false for an
     * unknown host or any exception. Otherwise it returns the result of handlePPMHVAgent, so a
     * mismatch triggers a full reinstall.
     */
    public static boolean checkLatestAgent(String serverName) {
        LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() function is called....");
        boolean isLatestAgentInstalled = false;
        try {
            String latestAgentGuid = VirtualMachineUtil.getAgentGuid("RMPHVBackup64");
            if(VirtualMachineUtil.getVSphereHostId(serverName).equalsIgnoreCase("NOT FOUND"))
            {
                LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() function server not found in the database");
                return isLatestAgentInstalled;
            }
            long vSphereHostId = Long.parseLong(VirtualMachineUtil.getVSphereHostId(serverName));
            String installedAgentGuid = VirtualMachineUtil.getInstalledAgentGuid(vSphereHostId);
            LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() function comparing agents....");
            // The comparison ignores case; a null stored GUID throws here and ends in the catch,
            // returning false.
            if (!installedAgentGuid.equalsIgnoreCase(latestAgentGuid)) {
                LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() calling handlePPMHVAgent() to push latest agent....");
                isLatestAgentInstalled = handlePPMHVAgent(serverName);
            } else {
                LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() latest agent is already installed....");
                isLatestAgentInstalled = true;
            }
            return isLatestAgentInstalled;
        } catch (Exception ex) {
            LogWriter.virtual.info("HVAgent.java -> checkLatestAgent() function some exception....");
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            return isLatestAgentInstalled;
        }
    }

}
