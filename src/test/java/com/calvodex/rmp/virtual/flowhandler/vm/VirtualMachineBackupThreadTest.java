package com.calvodex.rmp.virtual.flowhandler.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * A scheduled run of a VMware backup stops at the licence check of BackupCollector.doBackup (the product has no
 * licence). Behind it the collector reads the backup's machines and repository and runs a backup thread per machine
 * of the schedule's type: that is run here, an incremental run after the first (quick, full) backup and a plain
 * change of the machine's disk file.
 */
class VirtualMachineBackupThreadTest {

    private static Object collected(BackupCollector collector, String method, Class<?> type, Object value) throws Exception {
        Method m = BackupCollector.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(collector, value);
    }

    /** Changes a byte (at) of the machine's first disk file and runs an incremental backup; its identifier. */
    private static long changeAndRunIncremental(QuickVMwareBackup vm, byte[] changed, int at) throws Exception {
        changed[at]++;
        Files.write(vm.datastore.resolve(vm.datastore.getFileName() + ".vmdk"), changed);
        BackupCollector collector = new BackupCollector(BackupCollectionManager.getCollectionManager().getBackupObject(vm.backupId), 0L);
        Hashtable server = (Hashtable) ((Hashtable) collected(collector, "getBackupVMDetails", long.class, vm.backupId)).values().iterator().next();
        Hashtable vmDetails = (Hashtable) ((ArrayList) server.get("VM_LIST")).get(0);
        Hashtable repoDetails = (Hashtable) collected(collector, "getRepositoryDetails", Long.class, vm.repositoryId);
        repoDetails.put("IS_ENCRYPTED", false);
        repoDetails.put("SECRETKEY", "");
        repoDetails.put("IS_ENCRYPTED_INT", 0);
        long identifier = VirtualBackupServerUtil.populateBackupOperation(vm.backupId, vm.repositoryId, "Scheduler");
        new VirtualMachineBackupThread(vmDetails, new Hashtable((Map) vmDetails.get("SERVER_DETAILS")), repoDetails, vm.backupId, "IncrBackup", identifier, false).run();
        return identifier;
    }

    @Test
    void aScheduledIncrementalRunStoresOnlyTheChangedBlockOfTheDisk() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(89);
        try {
            byte[] changed = vm.disk.clone();
            long identifier = changeAndRunIncremental(vm, changed, 100);
            assertEquals("IncrBackup", ProgramRunning.value("select \"backup_type\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", identifier));
            // byte 100 lies in the first 64 KB block
            assertArrayEquals(Arrays.copyOf(changed, 65536), Files.readAllBytes(vm.repository.resolve(identifier + "/" + vm.vmId + "/[ds89] web89_web89.vmdk")));

            // the next one holds the second block only
            identifier = changeAndRunIncremental(vm, changed, 100000);
            assertArrayEquals(Arrays.copyOfRange(changed, 65536, 131072), Files.readAllBytes(vm.repository.resolve(identifier + "/" + vm.vmId + "/[ds89] web89_web89.vmdk")));
            String areas = Files.readString(vm.repository.resolve(identifier + "/" + vm.vmId + "/[ds89] web89_web89.vmdk__incrementalDetails.txt"));
            assertEquals("[{LENGTH=65536, OFFSET=65536}]", areas);
        } finally {
            vm.remove();
        }
    }

    @Test
    void theSyntheticFullRunAfterFourIncrementalsHoldsTheLatestDisk() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(87);
        try {
            ProgramRunning.sql("update \"rmpvirtualbackupschedule\" set \"options\" = '{\"IS_SYNTHETIC\":true}' where \"backup_id\" = ?", vm.backupId);
            byte[] changed = vm.disk.clone();
            long identifier = 0;
            for (int run = 0; run < 7 && !"FullBackup".equals(ProgramRunning.value("select \"backup_type\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", identifier)); run++) {
                identifier = changeAndRunIncremental(vm, changed, 100);
            }

            assertEquals(0L, ProgramRunning.value("select count(*) from \"rmpvirtualbackupsteps\" where \"backup_identifier\" = ? and \"backup_step\" like 'Synthetic full backup for % failed.'", identifier));
            assertArrayEquals(changed, Files.readAllBytes(vm.repository.resolve(identifier + "/" + vm.vmId + "/[ds87] web87_web87.vmdk")));
        } finally {
            vm.remove();
        }
    }
}
