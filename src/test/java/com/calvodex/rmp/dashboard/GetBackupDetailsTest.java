/*
 * Seeds five operation rows across two domains that differ in type, status and count, then calls
 * GetBackupDetails to check which rows are listed for domain 9404. A second test checks that a
 * request missing a field gets an empty body. All seeded rows are deleted after the tests.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetBackupDetailsTest {

    /**
     * Shared insert for rmpoperationinfo, whose parameters are domain, operation type, status,
     * count and start time, in the order the calls below pass them.
     */
    private static final String OP = "insert into \"rmpoperationinfo\" (\"domain_id\", \"operation_type\", \"status\", \"counts\", \"start_time\") values (?, ?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        Timestamp at = Timestamp.valueOf("2024-03-01 10:00:00");
        ProgramRunning.sql(OP, 9404L, 0, 3, 12, at);  // backup, completed, 12 objects
        ProgramRunning.sql(OP, 9404L, 0, 2, 5, at);   // backup still processing: not listed
        ProgramRunning.sql(OP, 9404L, 0, 3, 0, at);   // backup of no objects: not listed
        ProgramRunning.sql(OP, 9404L, 1, 3, 4, at);   // restore: not listed
        ProgramRunning.sql(OP, 9405L, 0, 3, 8, at);   // other domain
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpoperationinfo\" where \"domain_id\" in (9404, 9405)");
    }

    private static String call(String req) throws Exception {
        return ProgramRunning.get("/GetBackupDetails?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body();
    }

    @Test
    void listsTheFinishedBackupsOfTheDomainThatTouchedObjects() throws Exception {
        // Asks for page 0, of size 10, of domain 9404 with index 3.
        JSONArray answer = new JSONArray(call("{\"index\":3,\"id\":9404,\"pageNo\":0,\"pageSize\":10}"));
        // The answer's first two elements are expected to be 3 and 0, and its third the list of
        // backup rows.
        assertEquals(3, answer.getInt(0));
        assertEquals(0, answer.getInt(1));
        JSONArray backups = answer.getJSONArray(2);
        assertEquals(1, backups.length(), backups.toString());
        // Of the five seeded rows, only the completed backup of domain 9404 with 12 objects
        // qualifies, so the single row's second column is 12.
        assertEquals(12, backups.getJSONArray(0).getInt(1));
    }

    @Test
    void answersNothingWhenAFieldIsMissing() throws Exception {
        // With pageSize left out, the body is expected to be the empty string rather than JSON.
        assertEquals("", call("{\"index\":3,\"id\":9404,\"pageNo\":0}"));
    }
}
