/*
 * Reads and writes the virtual environment tables through plain SQL run by rows and update, which
 * most methods here build on. rows turns each result row into a JSONObject keyed by the
 * upper-cased column label. Both helpers log failures and return an empty array or 0 instead of
 * throwing, and lookups return empty JSON objects or arrays when nothing matches. Status checks go
 * through checkServer: it hands VMware servers to VMConfigurationServer.refreshServerDetails and
 * probes Hyper-V servers with a plain TCP connect. Other helpers give counts for the dashboard and
 * product tracker, resolve a host's server or a machine's host, and set the default page.
 */
package com.calvodex.rmp.virtual.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Virtual environment configuration shared by VMware and Hyper-V: the servers
 * (RMPVirtualServerDetails), their hosts (RMPVSPHEREDetails) and virtual machines (RMPVMDetails).
 */
public class VirtualConfigurationServerUtil {

    /**
     * Milliseconds that checkServer waits for a Hyper-V server's TCP connect before recording "Not
     * Reachable".
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /** Both criteria (either may be null). */
    public static Criteria combineCriteria(Criteria first, Criteria second) {
        // A null on one side returns the other unchanged, and two nulls give null, so callers can
        // pass optional criteria.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.and(second);
    }

    /** Makes the given page the product's default page (RMPProductConfigurations DEFAULT_ACTION_NAME); true when it changed. */
    public static boolean changeDefaultActionName(String actionName) {
        // A failed read looks the same as no setting, so the insert branch is then taken.
        JSONArray current = rows("select \"setting_value\" from \"rmpproductconfigurations\" where \"setting_name\" = 'DEFAULT_ACTION_NAME'");
        // Returning false here avoids rewriting an unchanged value. When a row exists, a null
        // actionName throws NullPointerException.
        if (current.length() > 0 && actionName.equals(current.getJSONObject(0).optString("SETTING_VALUE"))) {
            return false;
        }
        int done = update(current.length() > 0
                ? "update \"rmpproductconfigurations\" set \"setting_value\" = ? where \"setting_name\" = 'DEFAULT_ACTION_NAME'"
                : "insert into \"rmpproductconfigurations\" (\"setting_value\", \"setting_name\", \"priority\") values (?, 'DEFAULT_ACTION_NAME', 1)", actionName);
        // The result is also false when the write fails, because update returns 0 on any error.
        return done > 0;
    }

    /** Number of configured (not deleted) servers and the virtual environment of the first one. */
    public static JSONObject getConfiguredServerCount(boolean excludeDeleted) {
        // Ordering by server_id makes the lowest id the "first" server. With excludeDeleted false,
        // deleted servers are counted too.
        JSONArray servers = rows("select \"virtual_environment\" from \"rmpvirtualserverdetails\"" + (excludeDeleted ? " where coalesce(\"is_deleted\", false) = false" : "") + " order by \"server_id\"");
        JSONObject result = new JSONObject();
        result.put("serversCount", servers.length());
        // 0 is returned when no server row exists.
        result.put("virtualEnvironment", servers.length() == 0 ? 0 : servers.getJSONObject(0).optInt("VIRTUAL_ENVIRONMENT"));
        return result;
    }

    /** The server that a host belongs to: serverid, servername, username, password, port, type (virtual environment), status. */
    public static JSONObject getParentServer(long hostId) {
        // The id is first read as a host id. Only when no host has it is it read as a server id,
        // so an id that is both resolves as a host.
        JSONArray found = rows("select s.* from \"rmpvirtualserverdetails\" s join \"rmpvspheredetails\" h on h.\"server_id\" = s.\"server_id\" where h.\"vsphere_host_id\" = ?", hostId);
        if (found.length() == 0) {
            found = rows("select * from \"rmpvirtualserverdetails\" where \"server_id\" = ?", hostId);
        }
        JSONObject server = new JSONObject();
        if (found.length() == 0) {
            // Callers get an empty object rather than null when neither lookup finds a row.
            return server;
        }
        JSONObject row = found.getJSONObject(0);
        server.put("serverid", row.optLong("SERVER_ID"));
        server.put("servername", row.optString("SERVER_NAME"));
        server.put("username", row.optString("USERNAME"));
        server.put("password", row.optString("PASSWORD"));
        // optInt gives 0 for a NULL port, and no default port is applied here.
        server.put("port", row.optInt("PORT"));
        server.put("type", String.valueOf(row.optInt("VIRTUAL_ENVIRONMENT")));
        server.put("status", row.optString("STATUS"));
        server.put("isdisabled", row.optBoolean("IS_DISABLED"));
        return server;
    }

    /**
     * Unboxes the id, so a null Long throws NullPointerException.
     */
    public static JSONObject getParentServer(Long hostId) {
        return getParentServer(hostId.longValue());
    }

    /**
     * A host (hostId, or when 0 the host of the virtual machine): vspherehostid, hostid,
     * hostname, datacentername, serverid, isdeleted, islicensed, parentserverdisabled.
     */
    public static JSONObject getParentHost(long hostId, Long vmId) {
        // A hostId of 0 means "find by machine": the host is reached through the machine's
        // vsphere_host_id, and limit 1 keeps a single row. The left join keeps a host whose server
        // row is gone; SERVER_DISABLED is then JSON null and optBoolean reads it as false.
        JSONArray found = hostId != 0
                ? rows("select h.*, s.\"is_disabled\" as \"server_disabled\" from \"rmpvspheredetails\" h left join \"rmpvirtualserverdetails\" s on s.\"server_id\" = h.\"server_id\" where h.\"vsphere_host_id\" = ?", hostId)
                : rows("select h.*, s.\"is_disabled\" as \"server_disabled\" from \"rmpvspheredetails\" h join \"rmpvmdetails\" v on v.\"vsphere_host_id\" = h.\"vsphere_host_id\""
                        + " left join \"rmpvirtualserverdetails\" s on s.\"server_id\" = h.\"server_id\" where v.\"vm_id\" = ? limit 1", vmId);
        JSONObject host = new JSONObject();
        if (found.length() == 0) {
            return host;
        }
        JSONObject row = found.getJSONObject(0);
        host.put("vspherehostid", row.optLong("VSPHERE_HOST_ID"));
        host.put("hostid", row.optString("HOST_ID"));
        host.put("hostname", row.optString("HOST_NAME"));
        host.put("datacentername", row.optString("DATACENTER"));
        host.put("serverid", row.optLong("SERVER_ID"));
        host.put("isdeleted", row.optBoolean("IS_DELETED"));
        host.put("islicensed", row.optBoolean("IS_LICENSED"));
        host.put("parentserverdisabled", row.optBoolean("SERVER_DISABLED"));
        return host;
    }

    public static JSONObject getParentHost(Long hostId, Long vmId) {
        // A null hostId is treated as 0, so the lookup goes through the virtual machine id.
        return getParentHost(hostId == null ? 0L : hostId.longValue(), vmId);
    }

    public static boolean isServerExists(Long hostId) {
        // True only for a host row not marked deleted; the argument is a vsphere_host_id, not a
        // server id.
        return rows("select 1 from \"rmpvspheredetails\" where \"vsphere_host_id\" = ? and coalesce(\"is_deleted\", false) = false", hostId).length() > 0;
    }

    /** Hosts of the server (all servers when 0): vsphereid, hostname, serverid, islicensed. */
    public static JSONArray getVspheres(long serverId) {
        JSONArray hosts = new JSONArray();
        // A serverId of 0 selects the hosts of every server. Deleted hosts are left out in both
        // cases.
        JSONArray found = serverId == 0
                ? rows("select * from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false order by \"vsphere_host_id\"")
                : rows("select * from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false and \"server_id\" = ? order by \"vsphere_host_id\"", serverId);
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = found.getJSONObject(i);
            JSONObject host = new JSONObject();
            host.put("vsphereid", row.optLong("VSPHERE_HOST_ID"));
            host.put("hostname", row.optString("HOST_NAME"));
            host.put("serverid", row.optLong("SERVER_ID"));
            host.put("islicensed", row.optBoolean("IS_LICENSED"));
            hosts.put(host);
        }
        return hosts;
    }

    /** Total, safe (backed up at least once) and unsafe virtual machines. */
    public static JSONObject getDashboardData() {
        // One row carries both counts, where "safe" counts machines with any row in
        // RMPVMBackedUpDetails. Machines or hosts marked deleted are left out of both counts. The
        // FILTER clause is PostgreSQL syntax.
        JSONArray counts = rows("select count(*) as \"total\", count(*) filter (where exists (select 1 from \"rmpvmbackedupdetails\" b where b.\"vm_id\" = v.\"vm_id\")) as \"safe\""
                + " from \"rmpvmdetails\" v join \"rmpvspheredetails\" h on h.\"vsphere_host_id\" = v.\"vsphere_host_id\""
                + " where coalesce(v.\"is_deleted\", false) = false and coalesce(h.\"is_deleted\", false) = false");
        long total = counts.length() == 0 ? 0 : counts.getJSONObject(0).optLong("TOTAL");
        long safe = counts.length() == 0 ? 0 : counts.getJSONObject(0).optLong("SAFE");
        JSONObject data = new JSONObject();
        data.put("totalvmcount", total);
        data.put("safevmcount", safe);
        // Unsafe is the remainder; for example, total 10 and safe 7 give 3. A failed query makes
        // all three 0.
        data.put("unsafevmcount", total - safe);
        return data;
    }

    /** Usage of the virtual environment for the product tracker. */
    public static JSONObject updateMETracker(int virtualEnvironment) {
        JSONObject data = new JSONObject();
        // Each figure is one count for the given environment. All counts skip deleted rows except
        // license_subscribed, which also looks at deleted hosts.
        data.put("no_of_servers", count("select count(*) from \"rmpvirtualserverdetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ?", virtualEnvironment));
        data.put("vcenters", count("select count(*) from \"rmpvirtualserverdetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ? and \"host_type\" = 1", virtualEnvironment));
        data.put("hosts", count("select count(*) from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ?", virtualEnvironment));
        data.put("unconfigured_hosts", count("select count(*) from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ? and coalesce(\"configurationstatus\", 0) = 0", virtualEnvironment));
        data.put("datacenter", count("select count(distinct \"datacenter\") from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ?", virtualEnvironment));
        // Clusters are counted as distinct resourcepool_info values, so machines with the same
        // stored pool text count once. vApp is always reported as 0.
        data.put("cluster", count("select count(distinct \"resourcepool_info\") from \"rmpvmdetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ?", virtualEnvironment));
        data.put("vApp", 0);
        data.put("vms", count("select count(*) from \"rmpvmdetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ?", virtualEnvironment));
        data.put("license_subscribed", count("select count(*) from \"rmpvspheredetails\" where \"virtual_environment\" = ? and \"is_licensed\" = true", virtualEnvironment) > 0);
        data.put("licensed_hosts", count("select count(*) from \"rmpvspheredetails\" where coalesce(\"is_deleted\", false) = false and \"virtual_environment\" = ? and \"is_licensed\" = true", virtualEnvironment));
        return data;
    }

    /** Virtual machines backed up by the given backups: [{vmid}]. */
    public static JSONArray getTopVMIDList(ArrayList backupIdentifiers) {
        JSONArray vms = new JSONArray();
        if (backupIdentifiers == null || backupIdentifiers.isEmpty()) {
            return vms;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("select distinct \"vm_id\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = any (?)")) {
            // Identifiers are read through toString and parsed, so numbers and numeric strings
            // both work. A non-numeric one makes the method log and return an empty array, since
            // the query has not run yet.
            Long[] ids = new Long[backupIdentifiers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Long.parseLong(backupIdentifiers.get(i).toString());
            }
            // All identifiers are bound as one bigint array matched with = any, so a single query
            // serves any list length.
            ps.setArray(1, con.createArrayOf("bigint", ids));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    vms.put(new JSONObject().put("vmid", rs.getLong(1)));
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("VirtualConfigurationServerUtil.getTopVMIDList " + e);
        }
        return vms;
    }

    /** Virtual machines (with their host) that meet the criteria, under "rowArray". */
    public static JSONObject getAllVMs(Criteria criteria) {
        JSONArray rowArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            query.addSelectColumn(Column.getColumn("RMPVMDetails", "*"));
            query.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "*"));
            // The inner join drops machines whose host row is missing. The criteria may refer to
            // columns of either table.
            query.addJoin(new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[] {"VSPHERE_HOST_ID"}, new String[] {"VSPHERE_HOST_ID"}, Join.INNER_JOIN));
            query.setCriteria(criteria);
            DataObject dobj = DataAccess.get(query);
            // Only RMPVMDetails values are read, giving each entry the machine id, name and host
            // id. Entries added before an error are still returned.
            Iterator<Row> rows = dobj.getRows("RMPVMDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject vm = new JSONObject();
                vm.put("vmid", row.get("VM_ID"));
                vm.put("nameOfVm", row.get("VM_NAME"));
                vm.put("vspherehostid", row.get("VSPHERE_HOST_ID"));
                rowArray.put(vm);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("VirtualConfigurationServerUtil.getAllVMs " + LogWriter.getStackTrace(e));
        }
        return new JSONObject().put("rowArray", rowArray);
    }

    /** Checks every configured server can be reached and stores its status. */
    public static void updateServerStatus() {
        // Servers are checked one after another, and each VMware one gets a full log-in and
        // inventory rewrite through checkServer.
        JSONArray servers = rows("select \"server_id\" from \"rmpvirtualserverdetails\" where coalesce(\"is_deleted\", false) = false");
        for (int i = 0; i < servers.length(); i++) {
            checkServer(servers.getJSONObject(i).getLong("SERVER_ID"));
        }
    }

    /** Status of the server (serverid) of the given details. */
    public static void updateServerStatus(JSONObject serverDetails) {
        // Null details, or details without serverid, change nothing.
        if (serverDetails != null && serverDetails.has("serverid")) {
            checkServer(serverDetails.getLong("serverid"));
        }
    }

    /** Status of the servers of the given virtual machines ({"vmid": ...} each). */
    public static void updateServerStatus(JSONArray vmIds) {
        for (int i = 0; i < vmIds.length(); i++) {
            // Each machine id leads through its host to a server, so a server shared by several
            // given machines is checked once per machine.
            JSONArray servers = rows("select distinct h.\"server_id\" from \"rmpvmdetails\" v join \"rmpvspheredetails\" h on h.\"vsphere_host_id\" = v.\"vsphere_host_id\" where v.\"vm_id\" = ?",
                    Long.parseLong(vmIds.getJSONObject(i).get("vmid").toString()));
            for (int j = 0; j < servers.length(); j++) {
                checkServer(servers.getJSONObject(j).getLong("SERVER_ID"));
            }
        }
    }

    /** Whether the first of the given virtual machines ({"vmid": ...} each) is a Hyper-V one (environment 2). */
    public static boolean isHyperV(JSONArray vmIds) {
        // Only the first entry decides. An empty array or an unknown machine id gives false.
        JSONObject vm = vmIds.length() == 0 ? null : rows("select \"virtual_environment\" from \"rmpvmdetails\" where \"vm_id\" = ?",
                Long.parseLong(vmIds.getJSONObject(0).get("vmid").toString())).optJSONObject(0);
        return vm != null && vm.optInt("VIRTUAL_ENVIRONMENT") == 2;
    }

    private static void checkServer(long serverId) {
        JSONObject server = rows("select * from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId).optJSONObject(0);
        if (server == null) {
            return;
        }
        // Any environment other than 2, including a missing value read as 0, takes the VMware
        // path.
        if (server.optInt("VIRTUAL_ENVIRONMENT") != 2) {
            // a VMware server's status is its log-in result
            VMConfigurationServer.refreshServerDetails(new JSONArray().put(serverId));
            return;
        }
        String status;
        // A Hyper-V server is only probed by opening a TCP connection, on port 5985 when none is
        // stored. A refused or timed-out connect, or a name that does not resolve, records "Not
        // Reachable". The socket is closed either way by try-with-resources.
        int port = server.optInt("PORT") > 0 ? server.optInt("PORT") : 5985;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.optString("SERVER_NAME"), port), CONNECT_TIMEOUT);
            status = "Connected";
        } catch (Exception e) {
            status = "Not Reachable";
        }
        update("update \"rmpvirtualserverdetails\" set \"status\" = ? where \"server_id\" = ?", status, serverId);
    }

    private static long count(String sql, Object... params) {
        JSONArray result = rows(sql, params);
        if (result.length() == 0) {
            return 0;
        }
        JSONObject row = result.getJSONObject(0);
        // The queries passed here select one column, so the first key of the first row holds the
        // count. A JSON null or a failed query gives 0.
        return row.optLong(row.keys().next());
    }

    /** Rows of the query (values as parameters), each a JSONObject keyed by column label in upper case. */
    public static JSONArray rows(String sql, Object... params) {
        JSONArray rows = new JSONArray();
        // Parameters bind in order to the ? placeholders, starting at 1. The connection, statement
        // and result set are all closed by try-with-resources.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        // Labels are upper-cased so callers read "SERVER_ID" whatever case the
                        // database uses. SQL NULL becomes JSONObject.NULL, so the key stays
                        // present and optString or optLong return their defaults for it.
                        row.put(md.getColumnLabel(c).toUpperCase(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
            }
        } catch (Exception e) {
            // Any error, even one partway through reading, is logged and the rows read so far are
            // returned. An empty array can therefore mean either no rows or a failure.
            LogWriter.virtual.severe("VirtualConfigurationServerUtil " + e);
        }
        return rows;
    }

    /** Runs the statement (values as parameters); the number of rows changed, 0 when it fails. */
    public static int update(String sql, Object... params) {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // Returns the rows changed, but 0 on failure too, so a caller cannot tell a failed
            // statement from one that matched nothing.
            return ps.executeUpdate();
        } catch (Exception e) {
            LogWriter.virtual.severe("VirtualConfigurationServerUtil " + e);
            return 0;
        }
    }
}
