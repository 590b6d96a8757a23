package com.calvodex.rmp.virtual.flowhandler.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RestoreCollectorTest {

    @Test
    void aMachineMovedInAMigrationGetsTheNewNameItWasGiven() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"vsphere_host_id\", \"host_name\", \"username\", \"password\", \"is_deleted\", \"virtual_environment\") values (77001, 'hv77.corp.test', 'CORP\\hv', 'pw', false, 2)");
        try {
            JSONArray vms = new JSONArray().put(new JSONObject().put("vmid", 77002L).put("vmname", "web77").put("servername", "hv77.corp.test").put("newvmname", "web77-moved"));
            Hashtable hosts = RestoreCollector.getMigrationVMDetailsFromVMList(vms);
            JSONObject host = (JSONObject) hosts.get("hv77.corp.test");
            assertEquals("web77-moved", host.getJSONArray("VM_DETAILS").getJSONObject(0).getString("NEW_VM_NAME"));
        } finally {
            ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"vsphere_host_id\" = 77001");
        }
    }
}
