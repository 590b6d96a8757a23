package com.calvodex.rmp.virtual.flowhandler.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.vmware.vim25.VimService;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * A scheduled run of a VMware backup stops at the licence check of BackupCollector.doBackup (the product has no
 * licence). Behind it the collector reads the backup's machines and repository and runs a backup thread per machine
 * of the schedule's type: that is run here, an incremental run after the first (quick, full) backup.
 */
class VirtualMachineBackupThreadTest {

    private static Object collected(BackupCollector collector, String method, Class<?> type, Object value) throws Exception {
        Method m = BackupCollector.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(collector, value);
    }

    @Test
    void aScheduledIncrementalRunStoresTheChangedDiskInTheRepository() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(89);
        try {
            byte[] changed = vm.disk.clone();
            changed[100] ^= 1;
            Files.write(vm.datastore.resolve("web89.vmdk"), changed);
            VimService.writeDisk(vm.address, "web89", 2000, 0, 4096);

            BackupCollector collector = new BackupCollector(BackupCollectionManager.getCollectionManager().getBackupObject(vm.backupId), 0L);
            Hashtable server = (Hashtable) ((Hashtable) collected(collector, "getBackupVMDetails", long.class, vm.backupId)).values().iterator().next();
            Hashtable vmDetails = (Hashtable) ((ArrayList) server.get("VM_LIST")).get(0);
            Hashtable repoDetails = (Hashtable) collected(collector, "getRepositoryDetails", Long.class, vm.repositoryId);
            repoDetails.put("IS_ENCRYPTED", false);
            repoDetails.put("SECRETKEY", "");
            repoDetails.put("IS_ENCRYPTED_INT", 0);
            long identifier = VirtualBackupServerUtil.populateBackupOperation(vm.backupId, vm.repositoryId, "Scheduler");
            new VirtualMachineBackupThread(vmDetails, new Hashtable((Map) vmDetails.get("SERVER_DETAILS")), repoDetails, vm.backupId, "IncrBackup", identifier, false).run();

            assertEquals("IncrBackup", ProgramRunning.value("select \"backup_type\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", identifier));
            assertArrayEquals(changed, Files.readAllBytes(vm.repository.resolve(identifier + "/" + vm.vmId + "/[ds89] web89_web89.vmdk")));
        } finally {
            vm.remove();
        }
    }
}
