/*
 * Runs the remote install or uninstall of a Windows backup agent and keeps its two configuration
 * rows present. agentInstall builds one workstation record from the supplied domain credentials
 * and starts the task through AgentExecutionHandler. It polls the task status every three seconds
 * until a terminal state, then fetches any error for the machine through GeneralUtil, and for
 * uninstall runs a cleanup batch file on the target. updateAgentDetails rewrites the GUIDs of the
 * 32- and 64-bit agent rows when either exists. Otherwise it calls agentDetails, which inserts
 * both rows.
 */
package com.calvodex.rmp.virtual;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMWareAgent {

    /**
     * Returns null when GeneralUtil reports "No Error" (case-insensitive). It returns that
     * lookup's errorMsg when another error is reported, and e.toString() when anything throws. The
     * error code itself is only logged.
     */
    public static String agentInstall(Properties agentDetails,String machine,String name,boolean isInstall) {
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

        // The machine name serves as both the workstation name and its GUID.
        String dcName = machine;
        wrkstn.setProperty("WORKSTATION_NAME", dcName);
        wrkstn.setProperty("OBJECT_GUID", dcName);

        LogWriter.virtual.info("VMWareAgent.java -> Going in with EXPLICIT CREDENTIALS!!!");
        wrkstn.setProperty("DOMAIN_NAME", domainname);
        // The credentials travel as one string, flat name, backslash, user, "###", password, with
        // PASSWORD set to "*". For example, CORP, admin and pw give "CORP\admin###pw". The same
        // format is reused for the cleanup command below.
        wrkstn.setProperty("USERNAME", flatname+"\\"+uname+"###"+pwd);
        wrkstn.setProperty("PASSWORD", "*");

        wrkstn.setProperty("OS", "windows");
        workstation.add(wrkstn);
        // Either branch overwrites this value; it then serves as the task handle for getStatus.
        int retVal = -1;
        if(isInstall){
            LogWriter.virtual.info("VMWareAgent.java -> Installing agent");
            retVal = AgentExecutionHandler.installAgent(workstation, name, true,null, null, null,false);
        }
        else{
            LogWriter.virtual.info("VMWareAgent.java -> UnInstalling agent");
            retVal = AgentExecutionHandler.uninstallAgent(workstation, name, true,null, null, null,false);
        }

        // poll until the agent task reaches a final state
        boolean check = false;
        // No attempt limit: the loop ends only on one of the four terminal statuses or on an
        // exception, such as a missing JSON key. Only the first result and first status entry are
        // read. The sleep also runs after a terminal status is seen, which adds three seconds.
        while(!check)
        {
            JSONObject resultObj = AgentExecutionHandler.getStatus(retVal).getJSONObject(0);
            JSONArray statusArray = resultObj.getJSONArray("status");
            JSONObject statusObj = statusArray.getJSONObject(0);
            String status = statusObj.getString("status");
            LogWriter.virtual.info("Status -> " + status + "  retVal .. " + retVal);
            if(status.equals("ads.agent.install_failed") || status.equals("ads.agent.install_success") || status.equals("ads.agent.uninstall_failed") || status.equals("ads.agent.uninstall_success"))
            {
                check = true;
            }
            Thread.sleep(3000L);
        }
        // The error lookup is keyed by machine name, not by the task handle. A missing "error" key
        // throws into the catch below.
        errorObject = GeneralUtil.getAgentErrorMessage(machine);
        if(!errorObject.get("error").toString().equalsIgnoreCase("No Error"))
        {
            error = errorObject.get("error").toString();
            errorMsg = errorObject.get("errorMsg").toString();
        }
        // Cleanup runs after any terminal uninstall status, success or failure.
        if(!isInstall)
        {
            LogWriter.virtual.info("VMWareAgent Calling DeleteService.bat file...");
            // A user name of "-" selects the null-credential call. A null user name throws
            // NullPointerException here, which the catch below turns into the returned message.
            if(!uname.equals("-")) {
                LogWriter.virtual.info("VMWareAgent.java -> DeleteService.bat Going in with EXPLICIT CREDENTIALS!!!");
                int number = WindowsHandler.executeCommand(dcName,flatname+"\\"+uname+"###"+pwd,"*","C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\DeleteService.bat",true);
                // The command's return code is only logged; the null-credential branch discards
                // it.
                LogWriter.virtual.info("no:"+number);
            }
            else{
                LogWriter.virtual.info("VMWareAgent.java -> DeleteService.bat Going in with NULL CREDENTIALS!!!");
                WindowsHandler.executeCommand(dcName,null,null,"C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\DeleteService.bat",true);
            }
            LogWriter.virtual.info("VMWareAgent Finished Calling DeleteService.bat file...");
        }
    }
        catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            errorMsg = e.toString();
        }
        LogWriter.virtual.info("VMWareAgent error -> " + error);
        LogWriter.virtual.info("VMWareAgent errorMsg -> " + errorMsg);
        return errorMsg;
    }

    public static void updateAgentDetails(){
        try {

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSAgentConfiguration", "*"));
            // Matches rows whose name is either the 32-bit or the 64-bit agent.
            Criteria agentcriteria = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPVMWareBackup32", 0);
            agentcriteria = agentcriteria.or(new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPVMWareBackup64", 0));
            query.setCriteria(agentcriteria);

            DataObject dobj = CommonUtil.getPersistence().get(query);
            // If at least one row exists, both updates run. A row that is absent is not created;
            // its update simply matches nothing.
            if(!dobj.isEmpty()){
                Criteria criteria = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPVMWareBackup32", 0);
                UpdateQuery upquery = new UpdateQueryImpl("ADSAgentConfiguration");
                // These GUIDs must stay equal to the ones agentDetails inserts for the same names.
                upquery.setUpdateColumn("AGENT_GUID","{3C605583-02D1-4408-9621-60A80FA389DA}");
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
                Criteria criteria1 = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), "RMPVMWareBackup64", 0);
                UpdateQuery upquery1 = new UpdateQueryImpl("ADSAgentConfiguration");
                upquery1.setUpdateColumn("AGENT_GUID","{8019365A-D743-4C42-B741-0C06DA7D5786}");
                upquery1.setCriteria(criteria1);
                CommonUtil.getPersistence().update(upquery1);
            }
            else {
                // Reached only when neither agent row exists.
                agentDetails();
            }
        }
        catch (Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    public static void agentDetails(){
        try{
            DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
            Row agentrow;
            // Rows are added only when the constructed data object is empty. The two rows differ
            // only in GUID, name and installer file, and share the display name, version 1 and the
            // 120000 wait values.
            if(dataobj.isEmpty())
            {
                agentrow = new Row("ADSAgentConfiguration");
                agentrow.set("AGENT_GUID","{3C605583-02D1-4408-9621-60A80FA389DA}");
                agentrow.set("AGENT_NAME","RMPVMWareBackup32");
                agentrow.set("AGENT_DISPLAY_NAME","RMPVMwareBackup");
                agentrow.set("AGENT_LOCATION","RMPVMWareBackup32.msi");
                agentrow.set("AGENT_VERSION",1);
                agentrow.set("REMCOM_WAIT_TIME",120000);
                agentrow.set("RESTART_WAIT_TIME",120000);
                dataobj.addRow(agentrow);

                Row agentrow1 = new Row("ADSAgentConfiguration");
                agentrow1.set("AGENT_GUID","{8019365A-D743-4C42-B741-0C06DA7D5786}");
                agentrow1.set("AGENT_NAME","RMPVMWareBackup64");
                agentrow1.set("AGENT_DISPLAY_NAME","RMPVMwareBackup");
                agentrow1.set("AGENT_LOCATION","RMPVMWareBackup64.msi");
                agentrow1.set("AGENT_VERSION",1);
                agentrow1.set("REMCOM_WAIT_TIME",120000);
                agentrow1.set("RESTART_WAIT_TIME",120000);
                dataobj.addRow(agentrow1);

                // Both rows are persisted in one add call. A failure is logged and swallowed, so
                // updateAgentDetails cannot tell that nothing was inserted.
                CommonUtil.getPersistence().add(dataobj);
            }
        }
        catch (Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
}
