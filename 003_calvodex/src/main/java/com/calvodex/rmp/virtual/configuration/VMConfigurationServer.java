package com.calvodex.rmp.virtual.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VMConnection;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refresh of the configured virtual environment servers: VMware servers (environment 1) are
 * logged in to through the vSphere API and their status stored; Hyper-V servers (environment 2)
 * are refreshed by HVConfigurationServer.
 */
public class VMConfigurationServer {

    /** Refreshes the given servers (SERVER_ID of RMPVirtualServerDetails), or all when the array is empty. */
    public static JSONObject refreshServerDetails(JSONArray serverIds) {
        JSONObject result = new JSONObject();
        JSONArray servers = serverIds.length() == 0
                ? VirtualConfigurationServerUtil.rows("select * from \"rmpvirtualserverdetails\" where coalesce(\"is_deleted\", false) = false")
                : new JSONArray();
        for (int i = 0; i < serverIds.length(); i++) {
            JSONArray one = VirtualConfigurationServerUtil.rows("select * from \"rmpvirtualserverdetails\" where \"server_id\" = ?", Long.parseLong(serverIds.get(i).toString()));
            if (one.length() > 0) {
                servers.put(one.getJSONObject(0));
            }
        }
        HashMap<Long, String> hyperVServers = new HashMap<Long, String>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            long serverId = server.getLong("SERVER_ID");
            if (server.optInt("VIRTUAL_ENVIRONMENT") == 2) {
                hyperVServers.put(serverId, "1");
                continue;
            }
            String status;
            try {
                int port = server.optInt("PORT") > 0 ? server.optInt("PORT") : 443;
                VMConnection connection = new VMConnection(new URL("https://" + server.optString("SERVER_NAME") + ":" + port + "/sdk"),
                        server.optString("USERNAME"), server.optString("PASSWORD"));
                status = connection.getServiceContent() != null ? "Connected" : "Not Reachable";
            } catch (Exception e) {
                LogWriter.virtual.severe("VMConfigurationServer.refreshServerDetails " + server.optString("SERVER_NAME") + " : " + e.getMessage());
                status = e.getMessage() == null ? "Not Reachable" : e.getMessage();
            }
            VirtualConfigurationServerUtil.update("update \"rmpvirtualserverdetails\" set \"status\" = ? where \"server_id\" = ?", status, serverId);
            result.put(String.valueOf(serverId), status);
        }
        if (!hyperVServers.isEmpty()) {
            try {
                result.put("hyperv", HVConfigurationServer.refreshHyperVdetailsHelper(hyperVServers));
            } catch (Exception e) {
                LogWriter.virtual.severe("VMConfigurationServer.refreshServerDetails Hyper-V " + LogWriter.getStackTrace(e));
            }
        }
        return result;
    }
}
