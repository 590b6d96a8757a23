package com.calvodex.rmp.virtual.flowhandler.restore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A revert (VMRestoreClient createRevert) stops at the licence check of RestoreTask.revertTrigger (the product has no
 * licence); behind it the trigger hands the machines to a RevertCollector, which is run here.
 */
class RevertCollectorTest {

    @Test
    void aRevertGivesTheMachineItsBackedUpDisksBack() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(90);
        try {
            Files.write(vm.datastore.resolve("web90.vmdk"), new byte[300000]);
            Object backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", vm.identifier);
            JSONArray vms = new JSONArray().put(new JSONObject().put("vmid", vm.vmId).put("resPointofVM", String.valueOf(vm.identifier)).put("nameOfVm", "web90").put("backupvmid", backupVmId));
            String req = new JSONObject().put("resLabel", "Revert90").put("resType", 3).put("selectedDisks", new JSONArray().put(new JSONObject().put("DISK_ID", 2000))).put("isSameHost", true)
                    .put("powerstatus", false).put("resHostId", 0).put("vmArray", vms).toString();
            assertEquals("Revert Triggered", ProgramRunning.post("/VMRestoreClient.do", "methodToCall=createRevert&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
            long restoreId = (Long) ProgramRunning.value("select \"restore_identifier\" from \"rmpvmrestore\" where \"restore_label\" = 'Revert90'");
            // the steps that the licence check wrote would fail the run's result: behind the check there are none
            ProgramRunning.sql("delete from \"rmpvirtualrestoresteps\" where \"restore_identifier\" = ?", restoreId);
            new RevertCollector(restoreId, vms, new JSONObject().put("powerstatus", false).put("retry", false)).run();
            assertEquals("Success", ProgramRunning.value("select \"restore_status\" from \"rmpvmrestore\" where \"restore_identifier\" = ?", restoreId));
            assertArrayEquals(vm.disk, Files.readAllBytes(vm.datastore.resolve("web90.vmdk")));
        } finally {
            vm.remove();
        }
    }

    @Test
    void aRevertOfAMachineWithoutABackupIsNotReportedSuccessful() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvmrestore\" (\"restore_identifier\", \"restore_label\", \"restore_status\", \"restore_type_int\", \"virtual_environment\") values (91001, 'Revert91', 'Running', 3, 1)");
        try {
            JSONArray vms = new JSONArray().put(new JSONObject().put("vmid", 91002L).put("resPointofVM", "1").put("nameOfVm", "web91"));
            new RevertCollector(91001L, vms, new JSONObject().put("powerstatus", false).put("retry", false)).run();
            assertEquals("Failed", ProgramRunning.value("select \"restore_status\" from \"rmpvmrestore\" where \"restore_identifier\" = 91001"));
        } finally {
            for (String table : new String[] {"rmpvirtualrestoresteps", "rmpvmsrestoredlist", "rmpvmrestore"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"restore_identifier\" = 91001");
            }
        }
    }
}
