package com.calvodex.rmp.bmr.agent;

import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

/**
 * Agents of the product on Windows machines (the Hyper-V backup agent among them).
 */
public class InstallAgent {

    /**
     * Whether the agent service (name) is running on the machine: "sc query" is run there with
     * the account of agentDetails (DOMAIN_NAME\USER_NAME, PASSWORD; user "-" runs it without
     * credentials) and exits 0 only for an existing service.
     */
    public static boolean getAgentStatus(Properties agentDetails, String machine, String name) {
        String user = agentDetails.getProperty("USER_NAME");
        String account = user == null || "-".equals(user) ? null : agentDetails.getProperty("DOMAIN_NAME", "") + "\\" + user;
        try {
            int exitCode = WindowsHandler.executeCommand(machine, account, agentDetails.getProperty("PASSWORD"), "sc query " + name, true);
            LogWriter.virtual.info("InstallAgent.getAgentStatus " + machine + " " + name + " : " + exitCode);
            return exitCode == 0;
        } catch (Exception e) {
            LogWriter.virtual.severe("InstallAgent.getAgentStatus " + machine + " : " + e);
            return false;
        }
    }
}
