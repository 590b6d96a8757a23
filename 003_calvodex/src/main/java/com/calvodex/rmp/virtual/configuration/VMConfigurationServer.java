/*
 * Registers and refreshes virtual environment servers, storing the results through
 * VirtualConfigurationServerUtil's rows and update helpers. addServer inserts a server row, calls
 * refreshServerDetails on its id, and deletes the row again unless the status comes back
 * "Connected". refreshServerDetails loads the server rows, logs in to each VMware one over https
 * at /sdk, stores its status and passes its host list to writeInventory. Hyper-V rows are
 * collected into a map and handed to HVConfigurationServer in one call after the loop.
 * writeInventory upserts host and virtual machine rows and then stores the server's total machine
 * count.
 */
package com.calvodex.rmp.virtual.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VMOperations;
import com.vmware.vim25.InvalidLoginFaultMsg;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refresh of the configured virtual environment servers: VMware servers (environment 1) are
 * logged in to through the vSphere API, their status stored and their hosts (RMPVSPHEREDetails) and
 * virtual machines (RMPVMDetails) written; Hyper-V servers (environment 2) are refreshed by
 * HVConfigurationServer.
 */
public class VMConfigurationServer {

    /** Adds a VMware vCenter or ESXi server (port 443 when not given) and writes its hosts and virtual machines. */
    public static JSONObject addServer(String serverName, int port, String userName, String password) {
        JSONObject retval = new JSONObject();
        // The returning clause turns the insert into a query, so rows gives back the generated key
        // as one row keyed "SERVER_ID". An empty array means the insert failed, because rows logs
        // errors instead of throwing. A port of 0 or below is stored as 443.
        JSONArray added = VirtualConfigurationServerUtil.rows("insert into \"rmpvirtualserverdetails\" (\"virtual_environment\", \"server_name\", \"port\", \"username\", \"password\", \"vm_count\", \"status\", \"host_type\", \"is_deleted\", \"is_disabled\", \"config_status\") values (1, ?, ?, ?, ?, 0, '0', 1, false, false, 1) returning \"server_id\"",
                serverName, port > 0 ? port : 443, userName, password);
        if (added.length() == 0) {
            retval.put("errorCode", ErrorCode.DB_WRITE_FAILED.getId());
            retval.put("errorMsg", ErrorCode.DB_WRITE_FAILED.getMsg());
            return retval;
        }
        long serverId = added.getJSONObject(0).getLong("SERVER_ID");
        // refreshServerDetails answers with statuses keyed by the server id as a string, so the
        // new id is looked up the same way. optString yields an empty string when the key is
        // missing, and that counts as not connected below.
        String status = refreshServerDetails(new JSONArray().put(serverId)).optString(String.valueOf(serverId));
        retval.put("serverid", serverId);
        retval.put("status", status);
        if (!"Connected".equals(status)) {
            // the server is not kept, so that the add can be tried again
            VirtualConfigurationServerUtil.update("delete from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId);
            retval.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
            retval.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
        }
        return retval;
    }

    /** Refreshes the given servers (SERVER_ID of RMPVirtualServerDetails), or all when the array is empty. */
    public static JSONObject refreshServerDetails(JSONArray serverIds) {
        JSONObject result = new JSONObject();
        // With an empty array, every server not marked deleted is loaded and the loop below adds
        // nothing. Otherwise the list starts empty and each given id is fetched on its own,
        // without an is_deleted filter. An id with no row is skipped, and an id given twice is
        // refreshed twice.
        JSONArray servers = serverIds.length() == 0
                ? VirtualConfigurationServerUtil.rows("select * from \"rmpvirtualserverdetails\" where coalesce(\"is_deleted\", false) = false")
                : new JSONArray();
        for (int i = 0; i < serverIds.length(); i++) {
            // Ids may arrive as numbers or strings, so each is read through toString and parsed. A
            // non-numeric entry throws NumberFormatException out of this method.
            JSONArray one = VirtualConfigurationServerUtil.rows("select * from \"rmpvirtualserverdetails\" where \"server_id\" = ?", Long.parseLong(serverIds.get(i).toString()));
            if (one.length() > 0) {
                servers.put(one.getJSONObject(0));
            }
        }
        HashMap<Long, String> hyperVServers = new HashMap<Long, String>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            long serverId = server.getLong("SERVER_ID");
            // Hyper-V servers are not contacted here. Each is keyed by either a host id or a
            // server id, and the value "1" or "2" tells HVConfigurationServer which kind of id it
            // is. A standalone host (type 2) with no host row yet falls back to its server id with
            // "1".
            if (server.optInt("VIRTUAL_ENVIRONMENT") == 2) {
                // an SCVMM server (host type 1) goes by its server id, a standalone host by its host row ("2")
                JSONObject host = server.optInt("HOST_TYPE") == 2 ? VirtualConfigurationServerUtil.rows("select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ?", serverId).optJSONObject(0) : null;
                hyperVServers.put(host == null ? serverId : host.getLong("VSPHERE_HOST_ID"), host == null ? "1" : "2");
                continue;
            }
            String status;
            try {
                int port = server.optInt("PORT") > 0 ? server.optInt("PORT") : 443;
                VMOperations connection = new VMOperations(new URL("https://" + server.optString("SERVER_NAME") + ":" + port + "/sdk"),
                        server.optString("USERNAME"), server.optString("PASSWORD"));
                // The inventory is written and the connection closed whichever status is set here.
                // An exception in log-in or inventory skips closeConnection and replaces the
                // status in the catch.
                status = connection.getServiceContent() != null ? "Connected" : "Not Reachable";
                writeInventory(serverId, connection.getHostsAndVirtualMachines());
                connection.closeConnection();
            } catch (Exception e) {
                LogWriter.virtual.severe("VMConfigurationServer.refreshServerDetails " + server.optString("SERVER_NAME") + " : " + e.getMessage());
                // a refused log-in keeps the server's answer; any other failure means it was not reached
                status = e instanceof InvalidLoginFaultMsg ? e.getMessage() : "Not Reachable";
            }
            // The status is stored for every VMware server whether or not the log-in worked. It is
            // also returned under the server id, which is how addServer reads it.
            VirtualConfigurationServerUtil.update("update \"rmpvirtualserverdetails\" set \"status\" = ? where \"server_id\" = ?", status, serverId);
            result.put(String.valueOf(serverId), status);
        }
        // The Hyper-V refresh runs once for all collected servers, and its answer sits under
        // "hyperv" beside the VMware statuses. A failure there is only logged, so the VMware
        // results are still returned.
        if (!hyperVServers.isEmpty()) {
            try {
                result.put("hyperv", HVConfigurationServer.refreshHyperVdetailsHelper(hyperVServers));
            } catch (Exception e) {
                LogWriter.virtual.severe("VMConfigurationServer.refreshServerDetails Hyper-V " + LogWriter.getStackTrace(e));
            }
        }
        return result;
    }

    /**
     * Writes the hosts of the server (by host uuid) and their virtual machines (by instance uuid): new ones are
     * added, known ones updated, and those the server no longer has marked deleted.
     */
    private static void writeInventory(long serverId, JSONArray hosts) {
        // Sums the machines of every reported host, so the server row can hold the total at the
        // end.
        long vmCount = 0;
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject host = hosts.getJSONObject(i);
            JSONArray vms = host.getJSONArray("vms");
            vmCount += vms.length();
            // A host is matched by server id plus the uuid the server reports, so the same uuid
            // under two servers gives two rows.
            JSONObject row = VirtualConfigurationServerUtil.rows("select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ? and \"host_id\" = ?",
                    serverId, host.getString("uuid")).optJSONObject(0);
            if (row == null) {
                // The returning clause hands back the new vsphere_host_id. Both branches therefore
                // leave row holding VSPHERE_HOST_ID for the machine writes below.
                row = VirtualConfigurationServerUtil.rows("insert into \"rmpvspheredetails\" (\"server_id\", \"host_id\", \"host_name\", \"datacenter\", \"vm_count\", \"virtual_environment\", \"username\", \"password\", \"is_licensed\", \"configurationstatus\", \"agent_guid\", \"is_deleted\") values (?, ?, ?, ?, ?, 1, '', '', false, 1, 'AGENT_NOT_REQUIRED', false) returning \"vsphere_host_id\"",
                        serverId, host.getString("uuid"), host.getString("name"), host.getString("datacenter"), (long) vms.length()).getJSONObject(0);
            } else {
                VirtualConfigurationServerUtil.update("update \"rmpvspheredetails\" set \"host_name\" = ?, \"datacenter\" = ?, \"vm_count\" = ?, \"is_deleted\" = false where \"vsphere_host_id\" = ?",
                        host.getString("name"), host.getString("datacenter"), (long) vms.length(), row.getLong("VSPHERE_HOST_ID"));
            }
            long hostId = row.getLong("VSPHERE_HOST_ID");
            // Every machine of this host is first marked deleted, and the loop then clears the
            // mark on each machine the server still reports. For example, a host with rows A, B
            // and C that now reports A and C leaves only B deleted.
            VirtualConfigurationServerUtil.update("update \"rmpvmdetails\" set \"is_deleted\" = true where \"vsphere_host_id\" = ?", hostId);
            for (int j = 0; j < vms.length(); j++) {
                JSONObject vm = vms.getJSONObject(j);
                // A machine is matched by host and instance uuid. An update count of 0 means it is
                // new on this host, so it is inserted with the used size starting equal to the
                // provisioned size. A failed update also returns 0 and so leads to an insert
                // attempt.
                int updated = VirtualConfigurationServerUtil.update("update \"rmpvmdetails\" set \"vm_name\" = ?, \"bios_uuid\" = ?, \"vm_provisioned_size\" = ?, \"is_deleted\" = false where \"vsphere_host_id\" = ? and \"instance_uuid\" = ?",
                        vm.getString("name"), vm.getString("uuid"), vm.getDouble("size"), hostId, vm.getString("instanceUuid"));
                if (updated == 0) {
                    VirtualConfigurationServerUtil.update("insert into \"rmpvmdetails\" (\"vsphere_host_id\", \"vm_name\", \"bios_uuid\", \"instance_uuid\", \"vm_provisioned_size\", \"vm_used_size\", \"resourcepool_info\", \"is_star_supported\", \"virtual_environment\", \"is_deleted\") values (?, ?, ?, ?, ?, ?, '{}', false, 1, false)",
                            hostId, vm.getString("name"), vm.getString("uuid"), vm.getString("instanceUuid"), vm.getDouble("size"), vm.getDouble("size"));
                }
            }
        }
        // This is the total over all hosts of this refresh; for example, hosts with 3 and 4
        // machines store 7.
        VirtualConfigurationServerUtil.update("update \"rmpvirtualserverdetails\" set \"vm_count\" = ? where \"server_id\" = ?", vmCount, serverId);
    }
}
