package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HVRestoreClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"host_name\", \"is_deleted\", \"username\", \"password\") values (?, ?, ?, ?)", "hv1.restore.test", false, "CORP\\hvadmin", "pw1");
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"host_name\", \"is_deleted\", \"username\", \"password\") values (?, ?, ?, ?)", "hv3.restore.test", false, "hvlocal", "pw3");
        // migration destinations (2012 R2 and 2016) and the sources of their VMs (2008 R2 and 2012 R2)
        String host = "insert into \"rmpvspheredetails\" (\"vsphere_host_id\", \"host_name\", \"is_deleted\", \"username\", \"password\", \"version\", \"virtual_environment\") values (?, ?, ?, ?, ?, ?, ?)";
        ProgramRunning.sql(host, 46001L, "hvdest63.restore.test", false, "CORP\\hv", "pw", "6.3.9600", 2L);
        ProgramRunning.sql(host, 46002L, "hvdest10.restore.test", false, "CORP\\hv", "pw", "10.0.14393", 2L);
        ProgramRunning.sql(host, 46003L, "hvsrc61.restore.test", false, "CORP\\hv", "pw", "6.1.7601", 2L);
        ProgramRunning.sql(host, 46004L, "hvsrc63.restore.test", false, "CORP\\hv", "pw", "6.3.9600", 2L);
        String vm = "insert into \"rmpvmdetails\" (\"vm_id\", \"vm_name\", \"vsphere_host_id\", \"is_deleted\", \"virtual_environment\") values (?, ?, ?, ?, ?)";
        ProgramRunning.sql(vm, 46011L, "old61", 46003L, false, 2);
        ProgramRunning.sql(vm, 46012L, "new63", 46004L, false, 2);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"host_name\" in (?, ?)", "hv1.restore.test", "hv3.restore.test");
        ProgramRunning.sql("delete from \"rmpvmdetails\" where \"vm_id\" in (?, ?)", 46011L, 46012L);
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"vsphere_host_id\" between ? and ?", 46001L, 46004L);
    }

    private static JSONObject migrate(String label, long destination, long vmId, String vmName, String server) throws Exception {
        JSONObject req = new JSONObject().put("resLabel", label).put("resType", 3).put("isSameHost", false).put("resHostId", destination)
                .put("selVMList", new JSONArray().put(new JSONObject().put("vmid", vmId).put("nameOfVm", vmName).put("vmname", vmName).put("servername", server)))
                .put("powerstatus", false).put("vhdPathLocation", "D:\\VMs").put("deleteVMForMigration", false);
        return QuickVMwareBackup.call("/HVRestoreClient.do", "createRestore", req.toString());
    }

    private static Object restoreStatus(String label) throws Exception {
        return ProgramRunning.value("select \"restore_status\" from \"rmpvmrestore\" where \"restore_label\" = ?", label);
    }

    private static JSONObject check(String host) throws Exception {
        String req = URLEncoder.encode("{\"desHostName\":\"" + host + "\"}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/HVRestoreClient.do?methodToCall=checkDBForUsername&req=" + req).body());
    }

    @Test
    void checkDBForUsernameAnswersTheStoredUserSplitIntoDomainAndUserWithoutThePassword() throws Exception {
        JSONObject answer = check("hv1.restore.test");
        assertTrue(answer.getBoolean("isPresent"));
        assertEquals("CORP", answer.getJSONObject("credentials").getString("DOMAINNAME"));
        assertEquals("hvadmin", answer.getJSONObject("credentials").getString("USERNAME"));
        assertEquals("", answer.getJSONObject("credentials").getString("PASSWORD"));
    }

    @Test
    void aLocalAccountWithoutDomainIsTheHostsOwnAccount() throws Exception {
        JSONObject answer = check("hv3.restore.test");
        assertTrue(answer.getBoolean("isPresent"));
        assertEquals("hv3.restore.test\\hvlocal", answer.getJSONObject("credentials").getString("DOMAINNAME") + "\\" + answer.getJSONObject("credentials").getString("USERNAME"));
    }

    @Test
    void anUnknownHostHasNoCredentials() throws Exception {
        assertFalse(check("hv2.restore.test").getBoolean("isPresent"));
    }

    @Test
    void aMigrationOfA2008R2VmWhoseRepositoryCannotBeReachedFailsForThatVm() throws Exception {
        JSONObject answer = migrate("hvmig61", 46001L, 46011L, "old61", "hvsrc61.restore.test");
        assertEquals(38, answer.getInt("errorCode"));
        assertEquals("Failed", restoreStatus("hvmig61"));
        assertEquals(1L, ProgramRunning.value("select count(*) from \"rmpvirtualrestoresteps\" s join \"rmpvmrestore\" r on r.\"restore_identifier\" = s.\"restore_identifier\""
                + " where r.\"restore_label\" = ? and s.\"vm_id\" = ? and s.\"restore_step_message\" = 'Could not connect to repository'", "hvmig61", 46011L));
    }

    @Test
    void aMigrationWhoseVmsCanOnlyBeMovedWithoutLeaveToDeleteThemIsNotASuccess() throws Exception {
        JSONObject answer = migrate("hvmig10", 46002L, 46012L, "new63", "hvsrc63.restore.test");
        assertEquals(38, answer.getInt("errorCode"));
        assertEquals("Failed", restoreStatus("hvmig10"));
    }
}
