package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMRestoreClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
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
        assertEquals(-1L, lastMigration(88002L));
    }
}
