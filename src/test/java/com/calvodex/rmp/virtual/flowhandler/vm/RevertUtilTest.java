package com.calvodex.rmp.virtual.flowhandler.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The change ids of one machine's disks in a backup run that covered two machines. */
class RevertUtilTest {

    @Test
    void theChangeIdsOfABackupRunAreThoseOfTheAskedMachine() throws Exception {
        ProgramRunning.start();
        try {
            ProgramRunning.sql("insert into \"rmpvmbackedupdetails\" (\"backup_identifier\", \"vm_id\", \"change_info\") values (961001, 961001, '[{\"DISK_ID\":2000,\"CHANGE_ID\":\"52 a1/7\"}]')");
            ProgramRunning.sql("insert into \"rmpvmbackedupdetails\" (\"backup_identifier\", \"vm_id\", \"change_info\") values (961001, 961002, '[{\"DISK_ID\":2000,\"CHANGE_ID\":\"52 b2/9\"}]')");
            Hashtable changeIds = RevertUtil.getAppropriateChangeDetails(961002L, 961001L);
            assertEquals(Map.of(2000L, "52 b2/9"), changeIds);
        } finally {
            ProgramRunning.sql("delete from \"rmpvmbackedupdetails\" where \"backup_identifier\" = 961001");
        }
    }
}
