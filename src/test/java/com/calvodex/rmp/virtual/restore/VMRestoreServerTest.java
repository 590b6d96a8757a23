package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.VMOperations;
import com.vmware.vim25.VimService;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMRestoreServerTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aFolderTheGuestDoesNotCreateEndsTheCopyInsteadOfTryingAgainForever() throws Exception {
        Path inventory = Files.createTempFile("vcenter", ".json");
        Files.writeString(inventory, "{\"accounts\":{\"u22\":\"right\"},\"datacenters\":[{\"name\":\"dc31\",\"hosts\":[{\"name\":\"esx31\",\"vms\":[{\"name\":\"app31\",\"instanceUuid\":\"u31-app\"}]}]}]}");
        VimService.loadInventory("localhost", inventory.toFile());
        VMOperations vmOp = new VMOperations(new URL("https://localhost:" + System.getProperty("vim.https.port") + "/sdk"), "u22", "right");
        Path folder = Files.createTempDirectory("flr-docs");
        Files.writeString(folder.resolve("a.txt"), "a");
        Exception failed = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(Exception.class,
                () -> VMRestoreServer.copyFilesToVMPath(vmOp, folder.toFile(), new File("/restore/docs"), false, "user", "pw", true)));
        assertEquals("Folder restoration failed", failed.getMessage());
    }

    @Test
    void aFinishedMigrationStoresItsWholeDuration() throws Exception {
        ProgramRunning.sql("insert into \"rmpvmmigrationdetails\" (\"migration_identifier\", \"restore_id\", \"migration_start_time\", \"migration_duration\", \"migration_status\") values (?, ?, ?, 0, -1)",
                883101L, 88310L, System.currentTimeMillis() - 125_000L);
        try {
            VMRestoreServer.finalizeMigrationDetails(883101L, 1L);
            long duration = (Long) ProgramRunning.value("select \"migration_duration\" from \"rmpvmmigrationdetails\" where \"migration_identifier\" = ?", 883101L);
            assertTrue(duration >= 125 && duration < 185, "duration " + duration);
        } finally {
            ProgramRunning.sql("delete from \"rmpvmmigrationdetails\" where \"migration_identifier\" = ?", 883101L);
        }
    }

    @Test
    void aRestoreToTheOriginalHostsComparesEachNameOnlyWithTheMachinesOfItsOwnHost() throws Exception {
        ProgramRunning.sql("insert into \"rmpvmdetails\" (\"vm_id\", \"vm_name\", \"vsphere_host_id\", \"is_deleted\", \"virtual_environment\") values (?, 'web32', ?, false, 1), (?, 'app32', ?, false, 1), (?, 'app32', ?, false, 1)",
                883201L, 883211L, 883202L, 883212L, 883203L, 883211L);
        try {
            JSONObject answer = VMRestoreServer.checkVMName(0L, new ArrayList<>(List.of("web32", "app32")), new ArrayList<>(List.of("883201", "883202")), false);
            assertFalse(answer.getBoolean("status"), answer.toString());
        } finally {
            ProgramRunning.sql("delete from \"rmpvmdetails\" where \"vm_id\" in (?, ?, ?)", 883201L, 883202L, 883203L);
        }
    }

    @Test
    void aRetriedFileLevelRestoreLosesTheStepsOfItsEarlierRun() throws Exception {
        Path mounted = Files.createTempDirectory("flr-mounted");
        Files.writeString(mounted.resolve("report.txt"), "numbers");
        Path target = Files.createTempDirectory("flr-target");
        String files = new JSONArray().put(new JSONObject().put("mountedPath", mounted.resolve("report.txt").toString()).put("name", mounted.resolve("report.txt").toString())
                .put("folderPath", mounted.resolve("report.txt").toString()).put("folderUncPath", mounted.resolve("report.txt").toString()).put("size", 7)).toString();
        ProgramRunning.sql("insert into \"rmpvmrestore\" (\"restore_identifier\", \"restore_label\", \"restore_type_int\", \"restore_type\", \"restore_host_id\", \"restore_status\", \"restore_duration\", \"virtual_environment\", \"initiator\", \"restore_time\") "
                + "values (?, 'flr33', 5, false, 2, 'Failed', 0, 1, 'admin', now())", 883301L);
        ProgramRunning.sql("insert into \"rmpfilelevelrestorelist\" (\"flr_identifier\", \"restore_identifier\", \"files_list\", \"destination_path\", \"backup_vm_identifier\") values (?, ?, ?, ?, ?)",
                883311L, 883301L, files, target + "\\", 883321L);
        ProgramRunning.sql("insert into \"rmpvmbackedupdetails\" (\"backup_vm_identifier\", \"backup_identifier\", \"vm_id\") values (?, ?, ?)", 883321L, 883331L, 883341L);
        ProgramRunning.sql("insert into \"rmpvirtualrestoresteps\" (\"restore_identifier\", \"restore_step\", \"restore_step_message\", \"restore_step_status\", \"restore_step_duration\", \"time_stamp\", \"vm_id\", \"determinate\") "
                + "values (?, 'File Level Restore failed', 'earlier run', 0, 0, ?, 0, false)", 883301L, System.currentTimeMillis());
        try {
            VMRestoreServer.retryRestore(883301L, "admin");
            assertNull(ProgramRunning.value("select \"unique_id\" from \"rmpvirtualrestoresteps\" where \"restore_identifier\" = ? and \"restore_step_message\" = 'earlier run'", 883301L));
        } finally {
            ProgramRunning.sql("delete from \"rmpvirtualrestoresteps\" where \"restore_identifier\" = ?", 883301L);
            ProgramRunning.sql("delete from \"rmpvmbackedupdetails\" where \"backup_vm_identifier\" = ?", 883321L);
            ProgramRunning.sql("delete from \"rmpfilelevelrestorelist\" where \"restore_identifier\" = ?", 883301L);
            ProgramRunning.sql("delete from \"rmpvmrestore\" where \"restore_identifier\" = ?", 883301L);
        }
    }
}
