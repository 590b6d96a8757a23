/*
 * Stores one backup schedule with status 3 and reads it back through getLastRunStatus of
 * /O365BackupClient.do. It also checks the answers for an unknown backup id and for a request
 * without one.
 */
package com.calvodex.rmp.office365.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class O365BackupClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpo365backupschedule\" (\"backup_id\", \"backup_schedule_name\", \"status\", \"is_deleted\") values (?, ?, ?, ?)",
                940701L, "s04-nightly", 3, false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpo365backupschedule\" where \"backup_id\" = ?", 940701L);
    }

    /**
     * The req JSON is URL-encoded into the query. The body is returned untrimmed, so an empty
     * answer must be exactly empty.
     */
    private static String lastRunStatus(String req) throws Exception {
        return ProgramRunning.get("/O365BackupClient.do?methodToCall=getLastRunStatus&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body();
    }

    @Test
    void answersTheStoredLastRunStatusOfTheBackup() throws Exception {
        assertEquals(3, new JSONObject(lastRunStatus("{\"backupId\":940701}")).getInt("status"));
        // Backup id 940799 has no row, and its status comes back as 0.
        assertEquals(0, new JSONObject(lastRunStatus("{\"backupId\":940799}")).getInt("status"));
    }

    @Test
    void answersNothingWithoutABackupId() throws Exception {
        assertEquals("", lastRunStatus("{}"));
    }
}
