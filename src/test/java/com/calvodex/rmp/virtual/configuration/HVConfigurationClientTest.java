/*
 * Exercises /HVConfigurationClient.do in four cases: deleting a seeded server, adding a server
 * from a loaded inventory after a refused password, adding and refreshing a host, and deleting an
 * unknown id. The class setup seeds server 44001 and a host row 44011 with the same name. The
 * delete test reads the effect back through the credential lookup of /HVRestoreClient.do. The
 * inventory test finds its generated server_id in the add answer and deletes its VM, host and
 * server rows before asserting.
 */
package com.calvodex.rmp.virtual.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.vmware.vim25.VimService;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Hyper-V is not reachable here: the configured host below needs no remote clean-up (configuration status 0). */
class HVConfigurationClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Server 44001 with host_type 1 in environment 2.
        ProgramRunning.sql("insert into \"rmpvirtualserverdetails\" (\"server_id\", \"server_name\", \"host_type\", \"is_deleted\", \"virtual_environment\") values (?, ?, ?, ?, ?)",
                44001L, "hv-parent.test", 1L, false, 2);
        // A host row tied to 44001 by server_id and carrying the server's name. This gives
        // deleteServer a host to mark and gives the credential lookup something to find before the
        // delete. The Java literal CORP\\hv is the text CORP\hv.
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"vsphere_host_id\", \"server_id\", \"host_name\", \"username\", \"password\", \"configurationstatus\", \"is_deleted\", \"is_licensed\") values (?, ?, ?, ?, ?, ?, ?, ?)",
                44011L, 44001L, "hv-parent.test", "CORP\\hv", "pw", 0, false, true);
    }

    @AfterAll
    static void clean() throws Exception {
        // Host rows are deleted before the server row they refer to.
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"server_id\" = ?", 44001L);
        ProgramRunning.sql("delete from \"rmpvirtualserverdetails\" where \"server_id\" = ?", 44001L);
    }

    private static JSONObject delete(long serverId) throws Exception {
        // The server type is sent as the string "1", not as a number.
        String req = URLEncoder.encode("{\"serverid\":" + serverId + ",\"servertype\":\"1\"}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/HVConfigurationClient.do?methodToCall=deleteServer&req=" + req).body());
    }

    @Test
    void deleteServerMarksTheServerAndItsHostsDeleted() throws Exception {
        // A successful delete answers status true.
        assertTrue(delete(44001L).getBoolean("status"));
        String req = URLEncoder.encode("{\"desHostName\":\"hv-parent.test\"}", StandardCharsets.UTF_8);
        // a deleted host no longer gives credentials
        JSONObject credentials = new JSONObject(ProgramRunning.get("/HVRestoreClient.do?methodToCall=checkDBForUsername&req=" + req).body());
        assertEquals(0, credentials.getJSONObject("credentials").length());
    }

    @Test
    void addNewServerAfterAWrongPasswordStoresAVmwareServerWithItsHostAndVms() throws Exception {
        // The inventory has one datacenter and one host, esx22, carrying two VMs.
        Path inventory = Files.createTempFile("vcenter", ".json");
        // Account u22's password is "right". VM web22 has one disk of 1073741824 bytes, and db22
        // has no disks.
        Files.writeString(inventory, "{\"accounts\":{\"u22\":\"right\"},\"datacenters\":[{\"name\":\"dc22\",\"hosts\":[{\"name\":\"esx22\",\"uuid\":\"u22-esx\","
                + "\"vms\":[{\"name\":\"web22\",\"instanceUuid\":\"u22-web\",\"disks\":[{\"capacityInBytes\":1073741824}]},{\"name\":\"db22\",\"instanceUuid\":\"u22-db\"}]}]}]}");
        // Loads the inventory for host name localhost, which matches servername in the request
        // below.
        VimService.loadInventory("localhost", inventory.toFile());
        // The port comes from the vim.https.port system property; this request template holds the
        // correct password.
        String req = "{\"serverdetails\":{\"username\":\"u22\",\"password\":\"right\",\"servername\":\"localhost\",\"isScvmmChildHost\":false,"
                + "\"connectionType\":\"VMware\",\"port\":" + System.getProperty("vim.https.port") + "}}";
        // The only "right" in the request is the password, so the replace yields the refused
        // attempt. The same request with the correct password is sent next.
        JSONObject refused = new JSONObject(ProgramRunning.post("/HVConfigurationClient.do", "methodToCall=addNewServer&req=" + URLEncoder.encode(req.replace("right", "wrong"), StandardCharsets.UTF_8)).body());
        JSONObject added = new JSONObject(ProgramRunning.post("/HVConfigurationClient.do", "methodToCall=addNewServer&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        long serverId = added.getLong("serverid");
        // Joins VMs to hosts through vsphere_host_id, limited to esx22 of the new server and
        // web22's instance uuid. 1073741824 bytes is 2^30, and the expected "web22 1" shows that
        // size stored as 1.
        Object vm = ProgramRunning.value("select v.\"vm_name\" || ' ' || v.\"vm_provisioned_size\" from \"rmpvmdetails\" v join \"rmpvspheredetails\" h on h.\"vsphere_host_id\" = v.\"vsphere_host_id\""
                + " where h.\"server_id\" = ? and h.\"host_name\" = 'esx22' and v.\"instance_uuid\" = 'u22-web'", serverId);
        // Expected to be 2, counting web22 and db22.
        Object vmCount = ProgramRunning.value("select \"vm_count\" from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId);
        // Clean-up runs from VMs to hosts to server, because each subquery or later delete depends
        // on rows that the next step removes.
        ProgramRunning.sql("delete from \"rmpvmdetails\" where \"vsphere_host_id\" in (select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ?)", serverId);
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"server_id\" = ?", serverId);
        ProgramRunning.sql("delete from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId);
        // A wrong password is expected to answer errorCode 10.
        assertEquals(10, refused.getInt("errorCode"));
        assertEquals("Connected", added.getString("status"));
        assertEquals("web22 1", vm);
        assertEquals(2L, vmCount);
    }

    @Test
    void anAddedHyperVHostShowsReachable() throws Exception {
        // Creates a share folder for hv1.corp.test under server.home before the add; the host name
        // in the path matches servername in the request.
        Files.createDirectories(Path.of(System.getProperty("server.home"), "winhost/shares/hv1.corp.test/Hyper-V/app01"));
        // The Java text "CORP\\\\hv" becomes CORP\\hv in the JSON, which parses to CORP\hv.
        String server = "{\"serverdetails\":{\"username\":\"CORP\\\\hv\",\"password\":\"pw\",\"servername\":\"hv1.corp.test\",\"isScvmmChildHost\":\"false\",\"connectionType\":\"Standalone\"}}";
        assertTrue(new JSONObject(ProgramRunning.get("/HVConfigurationClient.do?methodToCall=addNewServer&req=" + URLEncoder.encode(server, StandardCharsets.UTF_8)).body()).getBoolean("status"));
        // The answer is read only for status, so the generated server_id is looked up by name.
        Object serverId = ProgramRunning.value("select \"server_id\" from \"rmpvirtualserverdetails\" where \"server_name\" = 'hv1.corp.test'");
        // The refresh takes a list of {serverid, type} entries; type "2" is used here.
        ProgramRunning.get("/HVConfigurationClient.do?methodToCall=refreshServerDetails&req=" + URLEncoder.encode("{\"serverdetails\":[{\"serverid\":" + serverId + ",\"type\":\"2\"}]}", StandardCharsets.UTF_8));
        assertEquals("Connected", ProgramRunning.value("select \"status\" from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId));
    }

    @Test
    void deletingAnUnknownServerAnswersTheWriteError() throws Exception {
        // Server 44002 was never seeded, so the delete answers this error message.
        assertEquals("Db write failed", delete(44002L).getString("errorMsg"));
    }
}
