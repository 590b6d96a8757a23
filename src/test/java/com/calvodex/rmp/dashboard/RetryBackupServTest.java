/*
 * Seeds a backup-configured domain 9409 stored in mixed case, a sync record under the lower-case
 * name, and two sync results, user and computer. It then calls RetryBackupServ with object type 1
 * and reads back which sync results remain. The test expects the names to match despite case: the
 * user result is dropped, the computer result is kept and the backup request is refused. Cleanup
 * deletes the results before their sync record and the domain row last.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.adventnet.db.api.RelationalAPI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RetryBackupServTest {

    /**
     * Inserts one sync result row; the calls below add "user" and "computer" under sync id 940901.
     */
    private static final String RESULT = "insert into \"adsadsyncresults\" (\"ad_sync_id\", \"object_type\") values (?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, ?, ?)", 9409L, "S04Retry.test", true);
        ProgramRunning.sql("insert into \"adsadsynchronization\" (\"ad_sync_id\", \"domain_name\") values (?, ?)", 940901L, "s04retry.test");
        ProgramRunning.sql(RESULT, 940901L, "user");
        ProgramRunning.sql(RESULT, 940901L, "computer");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsadsyncresults\" where \"ad_sync_id\" = 940901");
        ProgramRunning.sql("delete from \"adsadsynchronization\" where \"ad_sync_id\" = 940901");
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = 9409");
    }

    private static String syncedTypes() throws Exception {
        // Reads the table directly over a database connection, and try-with-resources closes the
        // result set, statement and connection in reverse order.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select string_agg(\"object_type\", ',' order by \"object_type\") from \"adsadsyncresults\" where \"ad_sync_id\" = 940901")) {
            // An aggregate without GROUP BY always returns exactly one row, so the result of
            // next() need not be checked.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void dropsTheSyncResultOfTheObjectTypeThenAsksForABackup() throws Exception {
        String req = URLEncoder.encode("{\"domainId\":9409,\"objectType\":1,\"tempId\":\"t1\"}", StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(ProgramRunning.get("/RetryBackupServ?req=" + req).body());
        // Only "computer" left means the request for object type 1 removed the "user" row.
        assertEquals("computer", syncedTypes());
        // the program runs as the free edition, so the backup itself is refused
        assertEquals(-1, answer.getInt("status"));
    }
}
