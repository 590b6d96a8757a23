/*
 * Checks getLastBackupIdentifier of /VirtualBackupClientUtil.do against two seeded operation rows
 * of backup 77001, and against a backup id that has no rows.
 */
package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VirtualBackupClientUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Two runs of backup 77001. Of the two, 770012 is the larger identifier and the one the
        // first test expects back.
        ProgramRunning.sql("insert into \"rmpvirtualbackupoperation\" (\"backup_identifier\", \"backup_id\") values (?, ?), (?, ?)", 770011L, 77001L, 770012L, 77001L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?", 77001L);
    }

    /**
     * Sends {"backupid": id} and reads backupidentifier from the JSON answer.
     */
    private static long lastBackupIdentifier(long backupId) throws Exception {
        String req = URLEncoder.encode("{\"backupid\":" + backupId + "}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/VirtualBackupClientUtil.do?methodToCall=getLastBackupIdentifier&req=" + req).body()).getLong("backupidentifier");
    }

    @Test
    void getLastBackupIdentifierAnswersTheNewestRunOfTheBackup() throws Exception {
        assertEquals(770012L, lastBackupIdentifier(77001L));
    }

    @Test
    void aBackupThatNeverRanAnswersMinusOne() throws Exception {
        // Backup 77002 has no operation rows, so the answer falls back to -1.
        assertEquals(-1L, lastBackupIdentifier(77002L));
    }
}
