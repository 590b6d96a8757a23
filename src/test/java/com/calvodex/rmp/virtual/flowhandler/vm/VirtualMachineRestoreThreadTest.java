package com.calvodex.rmp.virtual.flowhandler.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VirtualMachineRestoreThreadTest {

    @Test
    void aDiskRestoreWhoseBackedUpDiskIsGoneIsNotRecordedAsRestoredNorPoweredOn() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(141);
        try {
            // the efficient restore and its full-plus-incrementals fallback both miss the disk file
            Files.delete(vm.repository.resolve(vm.identifier + "/" + vm.vmId + "/[ds141] web141_web141.vmdk"));
            Object backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", vm.identifier);
            JSONObject restored = QuickVMwareBackup.call("/VMRestoreClient.do", "createRestore", new JSONObject().put("resLabel", "Restore141").put("resType", 2).put("isSameHost", true)
                    .put("resHostId", 0).put("selVMList", new JSONArray().put(new JSONObject().put("backupVmId", backupVmId).put("nameOfVm", "web141").put("resPointofVM", String.valueOf(vm.identifier))))
                    .put("selectedDisks", new JSONArray().put(new JSONObject().put("DISK_ID", 2000))).put("vhdPathLocation", "").put("powerstatus", true).toString());
            long restoreId = (Long) ProgramRunning.value("select \"restore_identifier\" from \"rmpvmrestore\" where \"restore_label\" = 'Restore141'");
            assertEquals(0L, ProgramRunning.value("select count(*) from \"rmpvirtualrestoresteps\" where \"restore_identifier\" = ? and (\"restore_step\" like 'Disk restoration success%' or \"restore_step\" like 'Attempting to power on%')", restoreId), restored.toString());
        } finally {
            vm.remove();
        }
    }

    @Test
    void aFullBackupWrittenDiskByDiskInFullIsRestoredAsANewMachine() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(142);
        try {
            // not a "*" backup, so each disk is written back in full
            ProgramRunning.sql("update \"rmpvmbackedupdetails\" set \"is_star_backup\" = false where \"backup_identifier\" = ?", vm.identifier);
            Object backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", vm.identifier);
            JSONObject restored = QuickVMwareBackup.call("/VMRestoreClient.do", "createRestore", new JSONObject().put("resLabel", "Restore142").put("resType", 1).put("isSameHost", true)
                    .put("resHostId", vm.hostId).put("selVMList", new JSONArray().put(new JSONObject().put("backupVmId", backupVmId).put("nameOfVm", "web142r").put("resPointofVM", String.valueOf(vm.identifier))))
                    .put("vhdPathLocation", "").put("powerstatus", false).toString());
            assertTrue(restored.optBoolean("isSuccess"), restored.toString());
            assertArrayEquals(vm.disk, Files.readAllBytes(vm.datastore.resolveSibling("web142r/web142r.vmdk")));
        } finally {
            vm.remove();
        }
    }
}
