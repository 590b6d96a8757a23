/*
 * Covers two parts of /VMRestoreClient.do. getLastMigrationIdentifier is checked against two
 * seeded migration rows of restore 88001. createRestore is checked as a new machine, restoring
 * from a backup that QuickVMwareBackup sets up. The restore test checks three files on disk: the
 * repository copy, the new machine's disk and the original disk.
 */
package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.QuickVMwareBackup;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMRestoreClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Two migrations of restore 88001. Of the two, 880015 is the larger identifier and the one
        // expected back.
        ProgramRunning.sql("insert into \"rmpvmmigrationdetails\" (\"migration_identifier\", \"restore_id\") values (?, ?), (?, ?)", 880011L, 88001L, 880015L, 88001L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvmmigrationdetails\" where \"restore_id\" = ?", 88001L);
    }

    private static long lastMigration(long restoreId) throws Exception {
        String req = URLEncoder.encode("{\"restoreid\":" + restoreId + "}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/VMRestoreClient.do?methodToCall=getLastMigrationIdentifier&req=" + req).body()).getLong("migrationidentifier");
    }

    @Test
    void getLastMigrationIdentifierAnswersTheNewestMigrationOfTheRestore() throws Exception {
        assertEquals(880015L, lastMigration(88001L));
    }

    @Test
    void aRestoreWithoutMigrationsAnswersMinusOne() throws Exception {
        // Restore 88002 has no migration rows, so the answer falls back to -1.
        assertEquals(-1L, lastMigration(88002L));
    }

    @Test
    void aQuickBackupStoresTheDisksInTheRepositoryAndARestoreAsANewMachineWritesThemIntoItsOwnDisks() throws Exception {
        QuickVMwareBackup vm = new QuickVMwareBackup(88);
        try {
            // The backed-up disk sits at <identifier>/<vmId>/[ds88] web88_web88.vmdk in the
            // repository and must equal vm.disk.
            assertArrayEquals(vm.disk, Files.readAllBytes(vm.repository.resolve(vm.identifier + "/" + vm.vmId + "/[ds88] web88_web88.vmdk")));
            // Zeroing the source disk shows that the restored bytes come from the backup, not from
            // the original file.
            Files.write(vm.datastore.resolve("web88.vmdk"), new byte[300000]);
            Object backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", vm.identifier);
            // resType 1 restores on the same host under the new name web88r with power left off.
            JSONObject restored = QuickVMwareBackup.call("/VMRestoreClient.do", "createRestore", "{\"resLabel\":\"Restore88\",\"resType\":1,\"isSameHost\":true,\"resHostId\":" + vm.hostId
                    + ",\"selVMList\":[{\"backupVmId\":" + backupVmId + ",\"nameOfVm\":\"web88r\",\"resPointofVM\":\"" + vm.identifier + "\"}],\"vhdPathLocation\":\"\",\"powerstatus\":false}");
            assertTrue(restored.optBoolean("isSuccess"), restored.toString());
            // The new machine's disk is in a folder named web88r beside the datastore folder.
            assertArrayEquals(vm.disk, Files.readAllBytes(vm.datastore.resolveSibling("web88r/web88r.vmdk")));
            // The original disk still holds zeros, so restoring as a new machine left it
            // untouched.
            assertArrayEquals(new byte[300000], Files.readAllBytes(vm.datastore.resolve("web88.vmdk")));
        } finally {
            // Removing in finally cleans up the backup even when an assertion fails.
            vm.remove();
        }
    }
}
