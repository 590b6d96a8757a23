package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VirtualRestoreServerUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvmrestore\" (\"restore_identifier\", \"restore_label\", \"restore_type_int\", \"restore_host_id\", \"virtual_environment\", \"restore_status\") values (?, 'Restore88401', 1, 0, 1, 'Failed')", 88401L);
        ProgramRunning.sql("insert into \"rmpvmbackedupdetails\" (\"backup_vm_identifier\", \"vm_id\") values (?, ?)", 884011L, 884012L);
        ProgramRunning.sql("insert into \"rmpvmsrestoredlist\" (\"restore_identifier\", \"backup_vm_identifier\", \"new_vm_name\", \"restored_point\") values (?, ?, 'web', '1')", 88401L, 884011L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvmsrestoredlist\" where \"restore_identifier\" = ?", 88401L);
        ProgramRunning.sql("delete from \"rmpvmbackedupdetails\" where \"backup_vm_identifier\" = ?", 884011L);
        ProgramRunning.sql("delete from \"rmpvmrestore\" where \"restore_identifier\" = ?", 88401L);
    }

    @Test
    void aRestoreThatRecordedNoStepsReportsAllItsMachinesAsFailed() {
        assertEquals(List.of(884012L), VirtualRestoreServerUtil.getFailedVMs(88401L).get("failedVMs"));
    }
}
