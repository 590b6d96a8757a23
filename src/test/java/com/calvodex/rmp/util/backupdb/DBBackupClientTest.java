/*
 * Deletes every DB_BACKUP system parameter, so no database backup is configured, and makes sure
 * conf/database_params.conf exists under server.dir. It then asks the DBBackupClient action for
 * the backup details and for whether a backup is running. The file is created only when it is
 * absent, and the written flag makes clean() delete only a file this class created.
 */
package com.calvodex.rmp.util.backupdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBBackupClientTest {

    private static Path params;
    private static boolean written;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The LIKE pattern removes all parameters whose names begin with DB_BACKUP, not just one.
        ProgramRunning.sql("delete from \"systemparams\" where \"param_name\" like 'DB_BACKUP%'");
        // the database backup settings name the database from conf/database_params.conf, which a fresh home lacks
        params = Path.of(System.getProperty("server.dir"), "conf", "database_params.conf");
        if (!Files.exists(params)) {
            Files.createDirectories(params.getParent());
            Files.writeString(params, "drivername=org.postgresql.Driver\n");
            written = true;
        }
    }

    @AfterAll
    static void clean() throws Exception {
        if (written) {
            Files.delete(params);
        }
    }

    @Test
    void withoutAScheduleTheDetailsAreTheDisabledDefaults() throws Exception {
        JSONObject details = new JSONObject(ProgramRunning.get("/DBBackupClient.do?methodToCall=getDBBackupDetails").body());
        assertEquals("postgres", details.getString("dbname"));
        assertFalse(details.getBoolean("isEnabled"));
        // With no schedule the frequency comes back as an empty string, not as a missing key.
        assertEquals("", details.getString("frequency"));
        // isBackupRunning answers with a JSON object whose RESULT must be false when nothing runs.
        assertFalse(new JSONObject(ProgramRunning.get("/DBBackupClient.do?methodToCall=isBackupRunning").body()).getBoolean("RESULT"));
    }
}
